package de.dalladex.comm.oftp2.exec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This stores information on a process that should be executed e.g. after a
 * transmission is received/sent
 *
 *
 */
public class ProcessingEvent implements Serializable {

    /**
     * Version UID for this class: 1
     */
    private static final long serialVersionUID = 1L;

    public static final int TYPE_SEND_SUCCESS = 1;
    public static final int TYPE_SEND_ERROR = 2;
    public static final int TYPE_RECEIVE_SUCCESS = 3;
    public static final int TYPE_RECEIVE_ERROR = 4;

    public static final int PROCESS_EXECUTE_SHELL = 1;
    public static final int PROCESS_MOVE_TO_DIR = 2;

    private final List<String> parameter = new ArrayList<String>();
    private int eventType = -1;
    private int processType = PROCESS_EXECUTE_SHELL;
    private boolean enabled = false;

    /**
     * Creates a new event of this type
     */
    public ProcessingEvent(int TYPE) {
        this.eventType = TYPE;
    }

    /**
     * Checks if at least one parameter of this object is not blank
     *
     * @return
     */
    public boolean hasParameter() {
        if (this.parameter.isEmpty()) {
            return (false);
        }
        for (String singleParameter : this.parameter) {
            if (singleParameter != null && !singleParameter.trim().isEmpty()) {
                return (true);
            }
        }
        return (false);
    }

    public List<String> getParameter() {
        List<String> tempList = new ArrayList<String>();
        tempList.addAll(this.parameter);
        return (tempList);
    }

    public void setParameter(List<String> parameter) {
        this.parameter.clear();
        this.parameter.addAll(parameter);
    }

    public int getEventType() {
        return eventType;
    }

    public int getProcessType() {
        return (this.processType);
    }

    public void setProcessType(int processType) {
        this.processType = processType;
    }

    /**
     * Returns if this execution is enabled or not
     *
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled state of this event type
     *
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
