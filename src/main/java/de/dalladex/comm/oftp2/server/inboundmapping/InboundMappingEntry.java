package de.dalladex.comm.oftp2.server.inboundmapping;

import de.dalladex.comm.oftp2.partner.Partner;

import java.io.Serializable;

/**
 * An inbound mapping: files with this virtual filename from this partner are stored in this
 * directory below the inbox
 */
public class InboundMappingEntry implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * -1 as long as the entry is not stored
     */
    private int dbId = -1;
    private Partner partner = null;
    private String virtualFilename = null;
    private String directory = null;

    public int getDBId() {
        return (this.dbId);
    }

    public void setDBId(int dbId) {
        this.dbId = dbId;
    }

    /**
     * The sender of the files
     */
    public Partner getPartner() {
        return (this.partner);
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getVirtualFilename() {
        return (this.virtualFilename);
    }

    public void setVirtualFilename(String virtualFilename) {
        this.virtualFilename = virtualFilename;
    }

    /**
     * The subdirectory of the inbox
     */
    public String getDirectory() {
        return (this.directory);
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

}
