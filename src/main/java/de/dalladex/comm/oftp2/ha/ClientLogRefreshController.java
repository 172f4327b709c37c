package de.dalladex.comm.oftp2.ha;

/**
 * HA Implementation
 *
 * Client side refresh controller
 */
public class ClientLogRefreshController {

	/**
	 * Both parameters are typed as Object and no reference to them is kept.
	 */
	public ClientLogRefreshController(Object gui, Object guiClient) throws Exception {
	}

	/**
	 * Returns at once and schedules no work.
	 */
	public void startHALogRefreshControl() {
	}

}
