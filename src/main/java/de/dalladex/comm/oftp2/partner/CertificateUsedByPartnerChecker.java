package de.dalladex.comm.oftp2.partner;

import de.dalladex.comm.oftp2.partner.clientserver.PartnerListRequest;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListResponse;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.clientserver.GUIClient;
import de.dalladex.util.security.cert.CertificateInUseChecker;
import de.dalladex.util.security.cert.CertificateInUseInfo;
import de.dalladex.util.security.cert.KeystoreCertificate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Check to identify if a certificate is part of an OFTP2 partner entry
 */
public class CertificateUsedByPartnerChecker implements CertificateInUseChecker {

	/**
	 * Contains the used resourcebundle
	 */
	private final MecResourceBundle rb;

	/**
	 * The client to send synchronous requests to the server
	 */
	private final GUIClient guiClient;

	/**
	 * Maps a fingerprint string to its usage. It is filled once by the constructor, so later
	 * partner changes are not seen.
	 */
	private final Map<String, CertificateInUseInfo> infoMap = new ConcurrentHashMap<String, CertificateInUseInfo>();

	/**
	 * Sends a synchronous partner list request to the server. Throws a RuntimeException if the
	 * resource bundle is missing.
	 */
	public CertificateUsedByPartnerChecker(GUIClient guiClient) {
		//load resource bundle
		try {
			this.rb = (MecResourceBundle) ResourceBundle.getBundle(
					ResourceBundleCertificateUsedByPartnerChecker.class.getName());
		} catch (MissingResourceException e) {
			throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
		}
		this.guiClient = guiClient;
		this.loadCertificateInUseInformation();
	}

	/**
	 * Reads all information regarding used certificates from the partner objects
	 */
	private void loadCertificateInUseInformation() {
		List<Partner> partnerList = ((PartnerListResponse) this.guiClient.sendSync(
				new PartnerListRequest(PartnerListRequest.LIST_ALL), Partner.TIMEOUT_PARTNER_REQUEST)).getList();
		//get all used fingerprints of partner objects
		List<String> fingerprintList = new ArrayList<String>();
		// The order of this array sets the order in which usages are added for each partner.
		int[] certificateTypes = new int[]{3, 2, 1, 4};
		for (Partner singlePartner : partnerList) {
			for (int certificateType : certificateTypes) {
				// A failure for one certificate type skips only that type for that partner.
				try {
					byte[] fingerprintBinary = singlePartner.getCertificateFingerprintSHA1(certificateType);
					if (fingerprintBinary != null && fingerprintBinary.length > 0) {
						String fingerPrintSHA1 = KeystoreCertificate.fingerprintBytesToStr(fingerprintBinary);
						// Keeps one entry per fingerprint, even when several partners or types
						// share it.
						if (!fingerprintList.contains(fingerPrintSHA1)) {
							fingerprintList.add(fingerPrintSHA1);
						}
					}
				} catch (Exception e) {
					//nop
				}
			}
		}
		for (String fingerPrintSHA1 : fingerprintList) {
			//build the usage information for that specific certificate
			CertificateInUseInfo info = new CertificateInUseInfo(fingerPrintSHA1);
			for (Partner singlePartner : partnerList) {
				for (int certificateType : certificateTypes) {
					try {
						byte[] fingerprintBinary = singlePartner.getCertificateFingerprintSHA1(certificateType);
						if (fingerprintBinary != null && fingerprintBinary.length > 0) {
							String currentFingerPrintSHA1 = KeystoreCertificate.fingerprintBytesToStr(fingerprintBinary);
							if (fingerPrintSHA1.equals(currentFingerPrintSHA1)) {
								// The checks run in order, so a gateway that is also a local
								// station counts as 2. Anything that matches none of them stays 1.
								int partnerType = 1;
								if (singlePartner.isGateway()) {
									partnerType = 2;
								} else if (singlePartner.isLocalStation()) {
									partnerType = 4;
								} else if (singlePartner.isLocalIdentity()) {
									partnerType = 5;
								} else if (singlePartner.getGatewayOdetteId() != null) {
									partnerType = 3;
								}
								// The resource key is built from the type, for example "used.3".
								info.addUsage(partnerType, singlePartner.getName(),
										rb.getResourceString("used." + certificateType));
							}
						}
					} catch (Exception e) {
						//nop
					}
				}
			}
			this.infoMap.put(fingerPrintSHA1, info);
		}
	}

	/**
	 * Returns the usage information of the given certificate; if it is not
	 * used by any partner, an empty usage information is returned
	 */
	@Override
	public CertificateInUseInfo checkUsed(KeystoreCertificate certificate) {
		String fingerPrintSHA1 = certificate.getFingerPrintSHA1();
		if (this.infoMap.containsKey(fingerPrintSHA1)) {
			return (this.infoMap.get(fingerPrintSHA1));
		} else {
			// An unknown fingerprint gets a new empty info object on each call, and that object is
			// not stored.
			return (new CertificateInUseInfo(fingerPrintSHA1));
		}
	}

}
