package de.dalladex.comm.oftp2.server.transmission;

import de.dalladex.comm.oftp2.partner.Partner;

import java.io.Serializable;

/**
 * Filter for the transmission list: which partner, send states and direction are shown, the time
 * range (both start and end must be set, 0 means not set) and the maximum number of rows
 */
public class TransmissionFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Null shows all partners
     */
    private Partner showPartner = null;
    private boolean showFinished = true;
    private boolean showPending = true;
    private boolean showFailed = true;
    /**
     * -1 shows all directions
     */
    private int showDirection = -1;
    private long startTime = 0L;
    private long endTime = 0L;
    private int limit = 1000;

    public Partner getShowPartner() {
        return (this.showPartner);
    }

    public void setShowPartner(Partner showPartner) {
        this.showPartner = showPartner;
    }

    public boolean isShowFinished() {
        return (this.showFinished);
    }


    public boolean isShowPending() {
        return (this.showPending);
    }

    public void setShowPending(boolean showPending) {
        this.showPending = showPending;
    }

    public boolean isShowFailed() {
        return (this.showFailed);
    }

    public void setShowFailed(boolean showFailed) {
        this.showFailed = showFailed;
    }

    public int getShowDirection() {
        return (this.showDirection);
    }


    public long getStartTime() {
        return (this.startTime);
    }


    public long getEndTime() {
        return (this.endTime);
    }


    public int getLimit() {
        return (this.limit);
    }


}
