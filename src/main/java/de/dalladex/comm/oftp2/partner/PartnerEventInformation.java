/*
 * Holds a partner's event settings as four ProcessingEvent objects, one each for receive success,
 * receive error, send success and send error. Each event carries an enabled flag, a process type
 * and a list of string parameters. The public accessors take one of the TYPE_ constants and route
 * to the matching event. getProcessingEvent, getUseOn, getProcess, getParameter, hasParameter and
 * setProcess throw IllegalArgumentException on any other value, while setUse and setParameter do
 * nothing. toXML writes the settings as an <events> block, and fromXML reads such a block back
 * into the instance the Partner already holds, matching child tags by name. equals and hashCode
 * cover the process types and parameter lists only.
 */
package de.dalladex.comm.oftp2.partner;

import de.dalladex.comm.oftp2.exec.ProcessingEvent;
import de.dalladex.comm.oftp2.partner.gui.event.PartnerEventResource;
import de.dalladex.util.DalladexMultiResolutionImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Container to hold the information about events for a partner. This is a list
 * of events which was configured for a single partner.
 */
public class PartnerEventInformation implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Values stored as an event's process type; getImageForProcess singles out only
     * PROCESS_MOVE_TO_DIR.
     */
    public static final int PROCESS_EXECUTE_SHELL = 1;
    public static final int PROCESS_MOVE_TO_DIR = 2;
    
    /**
     * Event type IDs used as the selector in every per-event accessor below; each value picks
     * exactly one of the four event fields and is also passed to that event's constructor.
     */
    public static final int TYPE_SEND_SUCCESS = 1;
    public static final int TYPE_SEND_ERROR = 2;
    public static final int TYPE_RECEIVE_SUCCESS = 3;
    public static final int TYPE_RECEIVE_ERROR = 4;
    
    /**
     * The four events are final and created with the instance, so setters and fromXML change them
     * in place rather than replacing them, and references handed out by getProcessingEvent stay
     * current.
     */
    private final ProcessingEvent eventOnReceiveSuccess = new ProcessingEvent(TYPE_RECEIVE_SUCCESS);
    private final ProcessingEvent eventOnReceiveError = new ProcessingEvent(TYPE_RECEIVE_ERROR);
    private final ProcessingEvent eventOnSendSuccess = new ProcessingEvent(TYPE_SEND_SUCCESS);
    private final ProcessingEvent eventOnSendError = new ProcessingEvent(TYPE_SEND_ERROR);

    /**
     * All state comes from the field initialisers, so a fresh instance already has its four events
     * ready to be configured.
     */
    public PartnerEventInformation() {
    }


    /**
     * Returns an image that fits to a process type ID
     */
    public static DalladexMultiResolutionImage getImageForProcess( int PROCESS_TYPE ){
        // Any value other than PROCESS_MOVE_TO_DIR, including an unknown one, falls back to the
        // shell image.
        if( PROCESS_TYPE == PROCESS_MOVE_TO_DIR ){
            return( PartnerEventResource.IMAGE_PROCESS_MOVE_TO_DIR);
        }else{
            return( PartnerEventResource.IMAGE_PROCESS_EXECUTE_SHELL);
        }        
    }
    
    /**
     * level is the indent depth in tabs, so the block can be nested inside an enclosing document;
     * the result ends with a newline after </events>.
     */
    public String toXML(final int level) {
        // Example: level 2 gives an offset of two tabs, so <events> sits at two tabs, its child
        // tags at three and each <value> at four.
        String offset = "";
        for (int i = 0; i < level; i++) {
            offset += "\t";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(offset).append("<events>\n");
        
        // For both receive events the values wrapper element is always written, even when empty,
        // so reading it back clears any old parameters.
        builder.append(offset).append("\t<useonreceivesuccess>").append(String.valueOf(this.eventOnReceiveSuccess.isEnabled())).append("</useonreceivesuccess>\n");
        builder.append(offset).append("\t<typeonreceivesuccess>").append(String.valueOf(this.eventOnReceiveSuccess.getProcessType())).append("</typeonreceivesuccess>\n");
        builder.append(offset).append("\t<onreceivesuccessvalues>\n");
        // Each parameter is wrapped in CDATA so that characters such as < or & in a shell command
        // or path survive in the XML.
        if (this.eventOnReceiveSuccess.hasParameter()) {
            for (String value : this.eventOnReceiveSuccess.getParameter()) {
                builder.append(offset).append("\t\t<value>").append(this.toCDATA(value)).append("</value>\n");
            }
        }
        builder.append(offset).append("\t</onreceivesuccessvalues>\n");
        
        builder.append(offset).append("\t<useonreceiveerror>").append(String.valueOf(this.eventOnReceiveError.isEnabled())).append("</useonreceiveerror>\n");
        builder.append(offset).append("\t<typeonreceiveerror>").append(String.valueOf(this.eventOnReceiveError.getProcessType())).append("</typeonreceiveerror>\n");
        builder.append(offset).append("\t<onreceiveerrorvalues>\n");
        if (this.eventOnReceiveError.hasParameter()) {
            for (String value : this.eventOnReceiveError.getParameter()) {
                builder.append(offset).append("\t\t<value>").append(this.toCDATA(value)).append("</value>\n");
            }
        }
        builder.append(offset).append("\t</onreceiveerrorvalues>\n");
        
        builder.append(offset).append("\t<useonsendsuccess>").append(String.valueOf(this.eventOnSendSuccess.isEnabled())).append("</useonsendsuccess>\n");
        builder.append(offset).append("\t<typeonsendsuccess>").append(String.valueOf(this.eventOnSendSuccess.getProcessType())).append("</typeonsendsuccess>\n");
        // For the send events the values wrapper is written only when parameters exist; on
        // reading, an absent wrapper leaves that event's current list untouched.
        if (this.eventOnSendSuccess.hasParameter()) {
            builder.append(offset).append("\t<onsendsuccessvalues>\n");
            for (String value : this.eventOnSendSuccess.getParameter()) {
                builder.append(offset).append("\t\t<value>").append(this.toCDATA(value)).append("</value>\n");
            }
            builder.append(offset).append("\t</onsendsuccessvalues>\n");
        }
        builder.append(offset).append("\t<useonsenderror>").append(String.valueOf(this.eventOnSendError.isEnabled())).append("</useonsenderror>\n");
        builder.append(offset).append("\t<typeonsenderror>").append(String.valueOf(this.eventOnSendError.getProcessType())).append("</typeonsenderror>\n");
        if (this.eventOnSendError.hasParameter()) {
            builder.append(offset).append("\t<onsenderrorvalues>\n");
            for (String value : this.eventOnSendError.getParameter()) {
                builder.append(offset).append("\t\t<value>").append(this.toCDATA(value)).append("</value>\n");
            }
            builder.append(offset).append("\t</onsenderrorvalues>\n");
        }
        builder.append(offset).append("</events>\n");
        return (builder.toString());
    }

    /**
     * The markers are added around the raw text; on reading, getTextContent returns the content
     * without them, so the original string comes back.
     */
    private String toCDATA(final String data) {
        return ("<![CDATA[" + data + "]]>");
    }

    /**
     * Writes into partner.getPartnerEvents() instead of returning a new object. Child tags may
     * come in any order, unknown tags are ignored, and non-element nodes such as whitespace text
     * are skipped.
     */
    public static void fromXML(final Partner partner, final Element element) {
        PartnerEventInformation eventInfo = partner.getPartnerEvents();        
        NodeList propertiesNodeList = element.getChildNodes();
        for (int i = 0; i < propertiesNodeList.getLength(); i++) {
            if (propertiesNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element property = (Element) propertiesNodeList.item(i);
                String key = property.getTagName();
                // For the values wrapper tags this combined text is not used; their entries are
                // read one by one through collectXMLValues.
                String value = property.getTextContent();
                if( key.equals("useonreceivesuccess")){
                    // Boolean.valueOf yields true only for "true" in any letter case; "yes", "1"
                    // or an empty tag all switch the event off.
                    eventInfo.setUse(TYPE_RECEIVE_SUCCESS, Boolean.valueOf(value));
                }
                if( key.equals("useonreceiveerror")){
                    eventInfo.setUse(TYPE_RECEIVE_ERROR, Boolean.valueOf(value));
                }
                if( key.equals("useonsenderror")){
                    eventInfo.setUse(TYPE_SEND_ERROR, Boolean.valueOf(value));
                }                
                if( key.equals("useonsendsuccess")){
                    eventInfo.setUse(TYPE_SEND_SUCCESS, Boolean.valueOf(value));
                }                
                if( key.equals("typeonreceivesuccess")){
                    // Integer.valueOf throws NumberFormatException on text such as "" or " 2".
                    // That exception leaves fromXML, and tags handled before it stay applied.
                    // toXML writes the bare number, so its own output parses.
                    eventInfo.setProcessOnReceiveSuccess(Integer.valueOf(value));
                }
                if( key.equals("typeonreceiveerror")){
                    eventInfo.setProcessOnReceiveError(Integer.valueOf(value));
                }
                if( key.equals("typeonsenderror")){
                    eventInfo.setProcessOnSendError(Integer.valueOf(value));
                }                 
                if( key.equals("typeonsendsuccess")){
                    eventInfo.setProcessOnSendsuccess(Integer.valueOf(value));
                }                                     
                if( key.equals("onreceivesuccessvalues")){
                    // The event's list is fetched, refilled and then set back, so the event ends
                    // up holding the collected values whatever getParameter hands out.
                    List<String> parameter = eventInfo.eventOnReceiveSuccess.getParameter();
                    PartnerEventInformation.collectXMLValues(parameter, property);
                    eventInfo.eventOnReceiveSuccess.setParameter(parameter);
                }
                if( key.equals("onreceiveerrorvalues")){
                    List<String> parameter = eventInfo.eventOnReceiveError.getParameter();
                    PartnerEventInformation.collectXMLValues(parameter, property);
                    eventInfo.eventOnReceiveError.setParameter(parameter);
                }
                if( key.equals("onsenderrorvalues")){
                    List<String> parameter = eventInfo.eventOnSendError.getParameter();
                    PartnerEventInformation.collectXMLValues(parameter, property);
                    eventInfo.eventOnSendError.setParameter(parameter);
                }
                if( key.equals("onsendsuccessvalues")){
                    List<String> parameter = eventInfo.eventOnSendSuccess.getParameter();
                    PartnerEventInformation.collectXMLValues(parameter, property);
                    eventInfo.eventOnSendSuccess.setParameter(parameter);
                }
            }
        }
    }
    
    /**
     * Clears the list first, so reading replaces the parameters instead of appending. Only direct
     * child <value> elements are taken, in document order; other child tags are skipped, and an
     * empty <value/> yields "".
     */
    private static void collectXMLValues( final List<String> list, final Element element ){
        list.clear();
        NodeList propertiesNodeList = element.getChildNodes();
        for (int i = 0; i < propertiesNodeList.getLength(); i++) {
            if (propertiesNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element valueElement = (Element) propertiesNodeList.item(i);
                String valueTag = valueElement.getTagName();
                if( valueTag.equals("value")){
                    String propertyValue = "";
                    // A null text content is stored as an empty string, so the list never receives
                    // null from here.
                    if (valueElement.getTextContent() != null) {
                        propertyValue = valueElement.getTextContent();
                    }                
                    list.add(propertyValue);
                }
            }
        }        
    }
    
    /**
     * Builds a new list on each call, in the order receive success, receive error, send success,
     * send error. It holds the same event objects, so changing an event through it changes this
     * instance; adding to or removing from the list does not.
     */
    public List<ProcessingEvent> getProcessingEventsAsList(){
        List<ProcessingEvent> eventList = new ArrayList<ProcessingEvent>();
        eventList.add( this.eventOnReceiveSuccess );
        eventList.add( this.eventOnReceiveError );
        eventList.add( this.eventOnSendSuccess );
        eventList.add( this.eventOnSendError );
        return(eventList);
    }
    
    /**
     * Returns the live event object itself, so changes made through it are seen by toXML and
     * equals.
     */
    public ProcessingEvent getProcessingEvent( final int EVENT_TYPE ){
        if( EVENT_TYPE == TYPE_SEND_SUCCESS ){
            return( this.eventOnSendSuccess );
        }
        if( EVENT_TYPE == TYPE_SEND_ERROR ){
            return( this.eventOnSendError );
        }
        if( EVENT_TYPE == TYPE_RECEIVE_SUCCESS ){
            return( this.eventOnReceiveSuccess );
        }
        if( EVENT_TYPE == TYPE_RECEIVE_ERROR ){
            return( this.eventOnReceiveError );
        }
        throw new IllegalArgumentException( "PartnerEventInformation.getProcessingEvent(): Undefined event type " + EVENT_TYPE );
    }

    /**
     * The enabled flags take no part, so two instances that differ only in which events are
     * switched on compare as equal.
     */
    @Override
    public boolean equals(Object anObject) {
        if (anObject == this) {
            return true;
        }
        if (anObject == null || !(anObject instanceof PartnerEventInformation)) {
            return false;
        }
        PartnerEventInformation entry = (PartnerEventInformation) anObject;
        return( entry.getProcessOnReceiveSuccess() == this.getProcessOnReceiveSuccess() 
           && entry.getProcessOnReceiveError() == this.getProcessOnReceiveError() 
           && entry.getProcessOnSendError() == this.getProcessOnSendError() 
           && entry.getProcessOnSendSuccess() == this.getProcessOnSendSuccess()

           && this.parameterAreEqual(entry.getParameterOnReceiveSuccess(), this.getParameterOnReceiveSuccess())
           && this.parameterAreEqual(entry.getParameterOnReceiveError(), this.getParameterOnReceiveError())
           && this.parameterAreEqual(entry.getParameterOnSenderror(), this.getParameterOnSenderror())        
           && this.parameterAreEqual(entry.getParameterOnSendsuccess(), this.getParameterOnSendsuccess()));

    }

    @Override
    public int hashCode() {
        // Combines what equals compares, the four process types and the concatenated parameter
        // lists, in a fixed order, starting at 3 with multiplier 47.
        int hash = 3;
        hash = 47 * hash + this.getProcessOnReceiveSuccess();
        hash = 47 * hash + this.getProcessOnReceiveError();
        hash = 47 * hash + this.getProcessOnSendSuccess();
        hash = 47 * hash + this.getProcessOnSendError();
        // Joining with an empty separator matches parameterAreEqual, so lists that equals treats
        // as the same, such as ["ab","c"] and ["a","bc"], also give the same hash.
        hash = 47 * hash + String.join("", this.getParameterOnReceiveSuccess()).hashCode();
        hash = 47 * hash + String.join("", this.getParameterOnReceiveError()).hashCode();
        hash = 47 * hash + String.join("", this.getParameterOnSendsuccess()).hashCode();
        hash = 47 * hash + String.join("", this.getParameterOnSenderror()).hashCode();
        return hash;
    }
    
    /**
     * Concatenates each list without a separator and compares the two strings. So ["ab","c"] and
     * ["a","bc"] both become "abc" and count as equal, and an empty list equals [""].
     */
    private boolean parameterAreEqual( final List<String> listA, final List<String> listB ){
        StringBuilder builderA = new StringBuilder();
        for( String listAStr: listA ){
            builderA.append( listAStr );
        }
        StringBuilder builderB = new StringBuilder();
        for( String listBStr: listB ){
            builderB.append( listBStr );
        }        
        return( builderA.toString().equals(builderB.toString()));
    }

    /**
     * Returns the event's enabled flag; an unknown event type throws IllegalArgumentException.
     */
    public boolean getUseOn( final int EVENT_TYPE ) {
        if (EVENT_TYPE == TYPE_SEND_SUCCESS) {
            return (this.eventOnSendSuccess.isEnabled());
        }
        if (EVENT_TYPE == TYPE_SEND_ERROR) {
            return (this.eventOnSendError.isEnabled());
        }
        if (EVENT_TYPE == TYPE_RECEIVE_SUCCESS) {
            return (this.eventOnReceiveSuccess.isEnabled());
        }
        if (EVENT_TYPE == TYPE_RECEIVE_ERROR) {
            return (this.eventOnReceiveError.isEnabled());
        }
        throw new IllegalArgumentException("PartnerEventInformation.setProcess(): Undefined event type " + EVENT_TYPE);
    }    
    
    /**
     * An unknown event type is ignored without an exception, so the call then changes nothing.
     */
    public void setUse( final int EVENT_TYPE, final boolean flag ){
        if (EVENT_TYPE == TYPE_RECEIVE_SUCCESS) {
            this.eventOnReceiveSuccess.setEnabled(flag);
        } else if (EVENT_TYPE == TYPE_RECEIVE_ERROR) {
            this.eventOnReceiveError.setEnabled(flag);
        } else if (EVENT_TYPE == TYPE_SEND_SUCCESS) {
            this.eventOnSendSuccess.setEnabled(flag);
        } else if (EVENT_TYPE == TYPE_SEND_ERROR) {
            this.eventOnSendError.setEnabled(flag);
        }
    }

    /**
     * Any int is stored as the process type; values other than the PROCESS_ constants are not
     * rejected here.
     */
    public void setProcess(final int EVENT_TYPE, final int PROCESS_TYPE) {
        if (EVENT_TYPE == TYPE_RECEIVE_SUCCESS) {
            this.setProcessOnReceiveSuccess(PROCESS_TYPE);
        } else if (EVENT_TYPE == TYPE_RECEIVE_ERROR) {
            this.setProcessOnReceiveError(PROCESS_TYPE);
        } else if (EVENT_TYPE == TYPE_SEND_SUCCESS) {
            this.setProcessOnSendsuccess(PROCESS_TYPE);
        } else if (EVENT_TYPE == TYPE_SEND_ERROR) {
            this.setProcessOnSendError(PROCESS_TYPE);
        } else {
            throw new IllegalArgumentException("PartnerEventInformation.setProcess(): Undefined event type " + EVENT_TYPE);
        }
    }

    /**
     * Reads the process type back through the private per-event getters; an unknown event type
     * throws.
     */
    public int getProcess(final int EVENT_TYPE) {
        if (EVENT_TYPE == TYPE_RECEIVE_SUCCESS) {
            return (this.getProcessOnReceiveSuccess());
        }
        if (EVENT_TYPE == TYPE_RECEIVE_ERROR) {
            return (this.getProcessOnReceiveError());
        }
        if (EVENT_TYPE == TYPE_SEND_SUCCESS) {
            return (this.getProcessOnSendSuccess());
        }
        if (EVENT_TYPE == TYPE_SEND_ERROR) {
            return (this.getProcessOnSendError());
        }
        throw new IllegalArgumentException("PartnerEventInformation.getProcess(): Undefined event type " + EVENT_TYPE);
    }

    /**
     * The private per-event getters and setters below are shared by the type-dispatching methods,
     * equals, hashCode and fromXML.
     */
    private int getProcessOnReceiveSuccess() {
        return (this.eventOnReceiveSuccess.getProcessType());
    }

    private int getProcessOnReceiveError() {
        return (this.eventOnReceiveError.getProcessType());
    }

    private void setProcessOnReceiveSuccess(final int processonreceipt) {
        this.eventOnReceiveSuccess.setProcessType(processonreceipt);
    }

    private void setProcessOnReceiveError(final int processonreceipt) {
        this.eventOnReceiveError.setProcessType(processonreceipt);
    }

    private int getProcessOnSendError() {
        return (this.eventOnSendError.getProcessType());
    }

    private void setProcessOnSendError(final int processonsenderror) {
        this.eventOnSendError.setProcessType(processonsenderror);
    }

    private int getProcessOnSendSuccess() {
        return (this.eventOnSendSuccess.getProcessType());
    }

    private void setProcessOnSendsuccess(final int processonsendsuccess) {
        this.eventOnSendSuccess.setProcessType(processonsendsuccess);
    }

    /**
     * Returns whatever the matching event's getParameter returns; an unknown event type throws
     * IllegalArgumentException.
     */
    public List<String> getParameter(final int EVENT_TYPE) {
        if (EVENT_TYPE == TYPE_RECEIVE_SUCCESS) {
            return (this.getParameterOnReceiveSuccess());
        }
        if (EVENT_TYPE == TYPE_RECEIVE_ERROR) {
            return (this.getParameterOnReceiveError());
        }
        if (EVENT_TYPE == TYPE_SEND_SUCCESS) {
            return (this.getParameterOnSendsuccess());
        }
        if (EVENT_TYPE == TYPE_SEND_ERROR) {
            return (this.getParameterOnSenderror());
        }
        throw new IllegalArgumentException("PartnerEventInformation.getParameter(): Undefined event type " + EVENT_TYPE);
    }

    private List<String> getParameterOnReceiveSuccess() {
        return (this.eventOnReceiveSuccess.getParameter());
    }

    private List<String> getParameterOnReceiveError() {
        return (this.eventOnReceiveError.getParameter());
    }

    /**
     * Like setUse, an unknown event type is ignored here instead of throwing.
     */
    public void setParameter(final int EVENT_TYPE, final List<String> parameter) {
        if (EVENT_TYPE == TYPE_RECEIVE_SUCCESS) {
            this.setParameterOnReceiveSuccess(parameter);
        } else if (EVENT_TYPE == TYPE_RECEIVE_ERROR) {
            this.setParameterOnReceiveError(parameter);
        } else if (EVENT_TYPE == TYPE_SEND_SUCCESS) {
            this.setParameterOnSendsuccess(parameter);
        } else if (EVENT_TYPE == TYPE_SEND_ERROR) {
            this.setParameterOnSenderror(parameter);
        }
    }

    /**
     * Has the same effect as setParameter with TYPE_RECEIVE_SUCCESS; the receive-error setter
     * below matches TYPE_RECEIVE_ERROR.
     */
    public void setParameterOnReceiveSuccess(final List<String> parameteronreceipt) {
        this.eventOnReceiveSuccess.setParameter(parameteronreceipt);
    }

    public void setParameterOnReceiveError(final List<String> parameteronreceipt) {
        this.eventOnReceiveError.setParameter(parameteronreceipt);
    }

    private List<String> getParameterOnSenderror() {
        return (this.eventOnSendError.getParameter());
    }

    private void setParameterOnSenderror(final List<String> parameteronsenderror) {
        this.eventOnSendError.setParameter(parameteronsenderror);
    }

    private List<String> getParameterOnSendsuccess() {
        return (this.eventOnSendSuccess.getParameter());
    }

    private void setParameterOnSendsuccess(final List<String> parameteronsendsuccess) {
        this.eventOnSendSuccess.setParameter(parameteronsendsuccess);
    }

    /**
     * Delegates to the event; toXML applies the same check when deciding whether to write the send
     * values blocks.
     */
    public boolean hasParameter(final int EVENT_TYPE) {
        if (EVENT_TYPE == TYPE_RECEIVE_SUCCESS) {
            return (this.eventOnReceiveSuccess.hasParameter());
        }
        if (EVENT_TYPE == TYPE_RECEIVE_ERROR) {
            return (this.eventOnReceiveError.hasParameter());
        }
        if (EVENT_TYPE == TYPE_SEND_SUCCESS) {
            return (this.eventOnSendSuccess.hasParameter());
        }
        if (EVENT_TYPE == TYPE_SEND_ERROR) {
            return (this.eventOnSendError.hasParameter());
        }
        throw new IllegalArgumentException("PartnerEventInformation.hasParameter(): Undefined event type " + EVENT_TYPE);
    }

}
