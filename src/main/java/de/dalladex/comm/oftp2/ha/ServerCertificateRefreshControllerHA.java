package de.dalladex.comm.oftp2.ha;

/**
 * Refresh controller for the certificates in HA mode
 *
 * This is an HA implementation
 */
public class ServerCertificateRefreshControllerHA {

	/**
	 * Both parameters are typed as Object and no reference to them is kept.
	 */
	public ServerCertificateRefreshControllerHA(Object context, Object basics) {
	}

	/**
	 * Returns at once and schedules no refresh.
	 */
	public void startRefreshControl(Object compatibilityPrivateKeyManager, Object secureSocketOptionHolder) {
	}

}
