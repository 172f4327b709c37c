package de.dalladex.util.security.cert;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a certificate is used: one entry per partner and usage
 */
public class CertificateInUseInfo {

    private final String fingerprintSHA1;
    private final List<String[]> usageList = new ArrayList<String[]>();

    public CertificateInUseInfo(String fingerprintSHA1) {
        this.fingerprintSHA1 = fingerprintSHA1;
    }

    public void addUsage(int partnerType, String partnerName, String usageText) {
        this.usageList.add(new String[]{String.valueOf(partnerType), partnerName, usageText});
    }

    /**
     * The usages in the order they were added: partner type, partner name, usage text
     */
    public List<String[]> getUsageList() {
        return (this.usageList);
    }

}
