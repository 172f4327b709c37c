package de.dalladex.comm.oftp2.server.poll;

import de.dalladex.comm.oftp2.partner.Partner;

import java.io.Serializable;
import java.util.Objects;

/**
 * A directory poll: the files in the subdirectory of the receiver's outbox become outbound
 * transmissions to the receiver
 */
public class DirPollRow implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * -1 as long as the row is not stored
     */
    private int dbId = -1;
    private Partner transmissionReceiver = null;
    /**
     * null: the local station sends
     */
    private Partner transmissionSender = null;
    /**
     * Below the outbox of the receiver, empty: the outbox itself
     */
    private String subdir = "";
    /**
     * null: the file name is the virtual filename
     */
    private String virtualfilename = null;
    private String recordFormat = "U";
    private int recordFormatLength = 0;
    /**
     * In seconds
     */
    private int pollInterval = 30;
    /**
     * File name patterns (e.g. *.tmp), separated by commas
     */
    private String pollIgnoreList = "";

    public DirPollRow() {
    }

    public int getDBId() {
        return (this.dbId);
    }

    public void setDBId(int dbId) {
        this.dbId = dbId;
    }

    public Partner getTransmissionReceiver() {
        return (this.transmissionReceiver);
    }

    public void setTransmissionReceiver(Partner transmissionReceiver) {
        this.transmissionReceiver = transmissionReceiver;
    }

    public Partner getTransmissionSender() {
        return (this.transmissionSender);
    }

    public void setTransmissionSender(Partner transmissionSender) {
        this.transmissionSender = transmissionSender;
    }

    public String getSubdir() {
        return (this.subdir);
    }

    public void setSubdir(String subdir) {
        this.subdir = subdir;
    }

    public String getVirtualfilename() {
        return (this.virtualfilename);
    }

    public void setVirtualfilename(String virtualfilename) {
        this.virtualfilename = virtualfilename;
    }

    public String getRecordFormat() {
        return (this.recordFormat);
    }

    public void setRecordFormat(String recordFormat) {
        this.recordFormat = recordFormat;
    }

    public int getRecordFormatLength() {
        return (this.recordFormatLength);
    }

    public void setRecordFormatLength(int recordFormatLength) {
        this.recordFormatLength = recordFormatLength;
    }

    public int getPollInterval() {
        return (this.pollInterval);
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public String getPollIgnoreListAsString() {
        return (this.pollIgnoreList);
    }

    public void setPollIgnoreListAsString(String pollIgnoreList) {
        this.pollIgnoreList = pollIgnoreList;
    }

    /**
     * Equal if all values are equal, so an unchanged row needs no restart of its poll
     */
    @Override
    public boolean equals(Object anObject) {
        if (anObject == this) {
            return (true);
        }
        if (!(anObject instanceof DirPollRow)) {
            return (false);
        }
        DirPollRow row = (DirPollRow) anObject;
        return (row.dbId == this.dbId
                && Objects.equals(row.transmissionReceiver, this.transmissionReceiver)
                && Objects.equals(row.transmissionSender, this.transmissionSender)
                && Objects.equals(row.subdir, this.subdir)
                && Objects.equals(row.virtualfilename, this.virtualfilename)
                && Objects.equals(row.recordFormat, this.recordFormat)
                && row.recordFormatLength == this.recordFormatLength
                && row.pollInterval == this.pollInterval
                && Objects.equals(row.pollIgnoreList, this.pollIgnoreList));
    }

    @Override
    public int hashCode() {
        return (this.dbId);
    }

}
