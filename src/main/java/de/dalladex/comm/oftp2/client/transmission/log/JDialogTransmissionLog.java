/*
 * Builds a modal dialog that shows one transmission: a header panel with the partner chain, the
 * virtual file data, the algorithms, a coloured state line and a large state picture, and below it
 * a styled text log of the entries fetched from the server. The constructor loads the resource
 * bundle, builds the widgets in initComponents, fills the header through
 * displayTransmissionOverview and the log through displayTransmissionLog, and only then chooses
 * the state text, colours and picture from the send state and direction. The order matters:
 * initComponents reads label texts from the bundle, and the success text reads back the partner
 * names that the overview step has already written into the sender and receiver labels. Colours
 * are adjusted for contrast against the backgrounds of the details label and the log pane before
 * they are used.
 */
package de.dalladex.comm.oftp2.client.transmission.log;

import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.gui.ListCellRendererPartner;
import de.dalladex.comm.oftp2.server.transmission.ErrorAnalysis;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionLogEntry;
import de.dalladex.util.ColorUtil;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.DalladexMultiResolutionImage;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.log.ANSI;
import de.dalladex.util.log.JTextPaneLoggingHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Display a transmission detail log as icons / graphical information.
 *
 *
 */
public class JDialogTransmissionLog extends JDialog {

    /**
     * Loaded in the constructor before initComponents, which takes its label texts from it; if the
     * bundle is missing, construction stops with a RuntimeException.
     */
    private MecResourceBundle rb = null;
    /**
     * Used only by displayTransmissionLog, to send the synchronous request for the log entries.
     */
    private final BaseClient baseClient;
    /**
     * The constructor passes this same object to both display methods, so checks that read the
     * field and checks that read the parameter see the same transmission.
     */
    private final Transmission transmission;

    //icons
    private static final ImageIcon ICON_REMOTESTATION = new ImageIcon(ListCellRendererPartner.IMAGE_REMOTESTATION.toMinResolution(24));
    /**
     * Partner icons at a minimum resolution of 24, created once when the class is initialized and
     * shared by every dialog; getIcon picks one per partner role.
     */
    private static final ImageIcon ICON_REMOTESTATION_ROUTED = new ImageIcon(ListCellRendererPartner.IMAGE_REMOTESTATION_ROUTED.toMinResolution(24));
    private static final ImageIcon ICON_LOCALSTATION = new ImageIcon(ListCellRendererPartner.IMAGE_LOCALSTATION.toMinResolution(24));
    private static final ImageIcon ICON_GATEWAY = new ImageIcon(ListCellRendererPartner.IMAGE_GATEWAY.toMinResolution(24));
    private static final ImageIcon ICON_LOCAL_IDENTITY = new ImageIcon(ListCellRendererPartner.IMAGE_LOCALIDENTITY.toMinResolution(24));
    /**
     * Large state pictures built from SVG resources for jLabelIconOverview; every branch of the
     * constructor's state logic puts one of the failed, ok or pending pictures there, replacing
     * the placeholder PNG set in initComponents.
     */
    public static final ImageIcon OVERVIEWSTATE_OUTBOUND_OK = new ImageIcon(DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/transmission/log/comm_ok_outbound.svg", 170, 230));
    public static final ImageIcon OVERVIEWSTATE_OUTBOUND_FAILED = new ImageIcon(DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/transmission/log/comm_failed_outbound.svg", 170, 230));
    public static final ImageIcon OVERVIEWSTATE_INBOUND_FAILED = new ImageIcon(DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/transmission/log/comm_failed_inbound.svg", 170, 230));
    public static final ImageIcon OVERVIEWSTATE_INBOUND_OK = new ImageIcon(DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/transmission/log/comm_ok_inbound.svg", 170, 230));
    public static final ImageIcon OVERVIEWSTATE_OUTBOUND_CONN_FAILED = new ImageIcon(DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/transmission/log/comm_failed_outbound_conn.svg", 170, 230));
    public static final ImageIcon OVERVIEWSTATE_INBOUND_ANSWER_FAILED = new ImageIcon(DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/transmission/log/comm_failed_inbound_answer.svg", 170, 230));
    public static final ImageIcon OVERVIEWSTATE_PENDING = new ImageIcon(DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/transmission/log/comm_pending.svg", 170, 230));
    /**
     * Warning sign shown at minimum resolution 16 on the details label when user-defined
     * postprocessing did not report the no-error state.
     */
    public static final DalladexMultiResolutionImage IMAGE_WARNING = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/client/transmission/log/warning_sign.svg", 16, 32);
    /**
     * Starting colours only: the constructor replaces each of the three with ColorUtil's
     * best-contrast variant against the details label background, which is why they are reassigned
     * after initComponents.
     */
    private Color COLOR_RED = Color.RED.darker();
    private Color COLOR_GREEN = Color.GREEN.darker().darker();
    private Color COLOR_YELLOW = Color.YELLOW.darker();
    /**
     * HTML texts for the TLS indicator above the middle arrow; displayTransmissionOverview uses
     * the secure one when the transmission reports SSL and the insecure one otherwise.
     */
    private final String TEXT_SECURE_LOCK = "<html>&#128274;</html>";
    private final String TEXT_INSECURE_LOCK = "<html>&#128275;</html>";

    /**
     * Builds and fills the dialog in a single pass. The log entries are fetched through
     * baseClient.sendSync during construction, and a failing bundle lookup aborts the constructor
     * before any widget exists.
     */
    public JDialogTransmissionLog(JFrame parent, BaseClient baseClient, Transmission transmission, JTextPaneLoggingHandler handler) {
        // The true flag makes the dialog modal, so a caller's setVisible(true) blocks until the OK
        // button or the window close hides it.
        super(parent, true);
        this.baseClient = baseClient;
        this.transmission = transmission;
        try {
            // The bundle is looked up by the class name of ResourceBundleTransmissionLog and cast
            // to MecResourceBundle, whose getResourceString is used for every text below.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundleTransmissionLog.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        // Only DIRECTION_INBOUND gets the inbound title; every other direction, including the
        // routed DIRECTION_BOTH, gets the outbound title.
        if (transmission.getDirection() == Transmission.DIRECTION_INBOUND) {
            this.setTitle(this.rb.getResourceString("title.inbound"));
        } else {
            this.setTitle(this.rb.getResourceString("title.outbound"));
        }
        // Must run before the colour adjustment, because jLabelErrorDetails, whose background is
        // the contrast reference, is created here.
        this.initComponents();
        // Each colour is tuned against the same label background so the three state colours stay
        // readable under the current look and feel.
        this.COLOR_RED = ColorUtil.getBestContrastColorAroundForeground(this.jLabelErrorDetails.getBackground(), this.COLOR_RED);
        this.COLOR_GREEN = ColorUtil.getBestContrastColorAroundForeground(this.jLabelErrorDetails.getBackground(), this.COLOR_GREEN);
        this.COLOR_YELLOW = ColorUtil.getBestContrastColorAroundForeground(this.jLabelErrorDetails.getBackground(), this.COLOR_YELLOW);
        // Must precede the state branch below: the success texts are formatted with the sender and
        // receiver label texts that this call sets.
        this.displayTransmissionOverview(transmission);
        // Makes Enter trigger the OK button, which hides and disposes the dialog.
        this.getRootPane().setDefaultButton(this.jButtonOk);
        this.displayTransmissionLog(handler, transmission);
        // Clears any icon first so that only the postprocessing-warning branches leave an icon on
        // the details label.
        this.jLabelErrorDetails.setIcon(null);
        // Three cases: failed, pending, and everything else, which is treated as success.
        if (transmission.getSendState() == Transmission.SEND_STATE_FAILED) {
            // ErrorAnalysis has to analyze the transmission before its category and details texts
            // are read.
            final ErrorAnalysis analysis = new ErrorAnalysis();
            analysis.analyze(transmission);
            this.jLabelErrorOkText.setForeground(this.COLOR_RED);
            this.jLabelErrorOkText.setText(analysis.getCategoryText());
            // When the analysis has no details text the second line is hidden, so the
            // "<ErrorText>" placeholder from initComponents never shows.
            if (analysis.getDetailsText() != null) {
                this.jLabelErrorDetails.setForeground(this.COLOR_RED);
                this.jLabelErrorDetails.setText(analysis.getDetailsText());
            } else {
                this.jLabelErrorDetails.setVisible(false);
            }
            // Only inbound gets the inbound failure picture; outbound and routed transmissions
            // both get the outbound one.
            if (this.transmission.getDirection() == Transmission.DIRECTION_INBOUND) {
                this.jLabelIconOverview.setIcon(OVERVIEWSTATE_INBOUND_FAILED);
            } else {
                this.jLabelIconOverview.setIcon(OVERVIEWSTATE_OUTBOUND_FAILED);
            }
        } else if (transmission.getSendState() == Transmission.SEND_STATE_PENDING) {
            // Pending shows the localized process state in yellow with no details line, and the
            // pending picture is used for any direction.
            this.jLabelErrorOkText.setForeground(this.COLOR_YELLOW);
            this.jLabelErrorOkText.setText(this.transmission.getProcessStateLocalized());
            this.jLabelErrorDetails.setVisible(false);
            this.jLabelIconOverview.setIcon(OVERVIEWSTATE_PENDING);
        } else {
            // The details line starts hidden on success and only reappears when postprocessing
            // reports a problem.
            this.jLabelErrorDetails.setVisible(false);
            this.jLabelErrorOkText.setForeground(this.COLOR_GREEN);
            if (this.transmission.getDirection() == Transmission.DIRECTION_INBOUND) {
                this.jLabelIconOverview.setIcon(OVERVIEWSTATE_INBOUND_OK);
                // The sender name is read back from the label filled by
                // displayTransmissionOverview and passed as the format argument of the inbound
                // success text.
                this.jLabelErrorOkText.setText(this.rb.getResourceString(
                        "transmission.ok.inbound", this.jLabelTransmissionSender.getText()));
                // Any postprocessing state other than USER_DEFINED_POSTPROCESSING_NO_ERROR turns
                // the details line into a yellow warning, while the main line stays green.
                if (transmission.getUserdefinedPostprocessStateInbound() != Transmission.USER_DEFINED_POSTPROCESSING_NO_ERROR) {
                    this.jLabelErrorDetails.setForeground(this.COLOR_YELLOW);
                    this.jLabelErrorDetails.setText(this.rb.getResourceString("warning.postprocessing.problem.inbound"));
                    this.jLabelErrorDetails.setVisible(true);
                    // A fresh ImageIcon is made from the shared multi-resolution warning image at
                    // minimum resolution 16.
                    this.jLabelErrorDetails.setIcon(new ImageIcon(IMAGE_WARNING.toMinResolution(16)));
                }
            } else {
                // Outbound and routed transmissions name the receiver from the receiver label in
                // the success text and use the outbound postprocessing state.
                this.jLabelErrorOkText.setText(this.rb.getResourceString(
                        "transmission.ok.outbound", this.jLabelTransmissionReceiver.getText()));
                this.jLabelIconOverview.setIcon(OVERVIEWSTATE_OUTBOUND_OK);
                if (transmission.getUserdefinedPostprocessStateOutbound() != Transmission.USER_DEFINED_POSTPROCESSING_NO_ERROR) {
                    this.jLabelErrorDetails.setForeground(this.COLOR_YELLOW);
                    this.jLabelErrorDetails.setText(this.rb.getResourceString("warning.postprocessing.problem.outbound"));
                    this.jLabelErrorDetails.setVisible(true);
                    this.jLabelErrorDetails.setIcon(new ImageIcon(IMAGE_WARNING.toMinResolution(16)));

                }
            }
        }
    }

    /**
     * Checks roles in a fixed order, and the first match wins: local identity, local station,
     * gateway, routed remote station, plain remote station. A partner that is a gateway and also
     * uses a gateway therefore gets the gateway icon.
     */
    private ImageIcon getIcon(Partner p) {
        ImageIcon icon = null;
        if (p.isLocalIdentity()) {
            icon = ICON_LOCAL_IDENTITY;
        } else if (p.isLocalStation()) {
            icon = ICON_LOCALSTATION;
        } else if (p.isGateway()) {
            icon = ICON_GATEWAY;
        } else if (p.usesGateway()) {
            icon = ICON_REMOTESTATION_ROUTED;
        } else {
            icon = ICON_REMOTESTATION;
        }
        return (icon);
    }

    /**
     * The text of the partner shows as it is, its markup is not rendered
     */
    private String toHTMLText(String text) {
        // The ampersand must be replaced first; otherwise the ampersands just produced in "&lt;"
        // and "&gt;" would be escaped again. Example: "a<b & c" becomes "a&lt;b &amp; c", which an
        // HTML label shows literally.
        return (text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    /**
     * Fills the header panel from the transmission: file data, the partner chain with role icons,
     * the TLS indicator and the algorithm names. It hides the outer chain members when they are
     * the session partners themselves.
     */
    private void displayTransmissionOverview(Transmission t) {
        // Filename, date and time are joined with "|" into one line of the read-only text field,
        // in that order.
        this.jTextFieldVirtualFilenameDateTimeContent.setText(t.getVirtualFilename() + "|" + t.getVirtualFileDate() + "|" + t.getVirtualFileTime());
        //file description
        StringBuilder fileDescription = new StringBuilder("<HTML>");
        // A null or whitespace-only description shows the bundle's "none" text instead.
        if (t.getFileDescription() != null && !t.getFileDescription().trim().isEmpty()) {
            // Descriptions shorter than 200 characters are shown whole; a 200-character one is
            // shown whole plus "[..]", and a 250-character one is cut to its first 200 characters
            // plus "[..]". Cutting happens before escaping, so an escaped entity is never split.
            if (t.getFileDescription().length() < 200) {
                fileDescription.append(this.toHTMLText(t.getFileDescription()));
            } else {
                fileDescription.append(this.toHTMLText(t.getFileDescription().substring(0, 200)));
                fileDescription.append("[..]");
            }
        } else {
            fileDescription.append(this.rb.getResourceString("label.filedescription.none"));
        }
        // Wrapping the text in HTML lets the label render it as HTML, which is why the partner
        // text has to be escaped first.
        fileDescription.append("</HTML>");
        this.jLabelFileDescriptionContent.setText(fileDescription.toString());
        this.jLabelFileDescription.setText(this.rb.getResourceString("label.filedescription"));
        //transmission sender, transmission receiver
        this.jLabelTransmissionSender.setIcon(getIcon(t.getTransmissionSender()));
        this.jLabelTransmissionSender.setText(t.getTransmissionSender().getName());
        this.jLabelTransmissionReceiver.setIcon(getIcon(t.getTransmissionReceiver()));
        this.jLabelTransmissionReceiver.setText(t.getTransmissionReceiver().getName());
        //session sender, session receiver
        this.jLabelSessionSender.setIcon(getIcon(t.getSessionSender()));
        this.jLabelSessionSender.setText(t.getSessionSender().getName());
        //show if the session uses TLS encryption
        if (t.isSsl()) {
            this.jLabelTLSIcon2.setText(this.TEXT_SECURE_LOCK);
        } else {
            this.jLabelTLSIcon2.setText(this.TEXT_INSECURE_LOCK);
        }
        this.jLabelSessionReceiver.setIcon(getIcon(t.getSessionReceiver()));
        this.jLabelSessionReceiver.setText(t.getSessionReceiver().getName());
        //hide the transmission sender/receiver if they are the session partners
        if (t.getTransmissionSender().equals(t.getSessionSender())) {
            this.jPanelArrow1.setVisible(false);
            this.jLabelTransmissionSender.setVisible(false);
        }
        if (t.getTransmissionReceiver().equals(t.getSessionReceiver())) {
            this.jPanelArrow3.setVisible(false);
            this.jLabelTransmissionReceiver.setVisible(false);
        }
        //algorithms
        this.jLabelDataSignatureContent.setText(
                this.transmission.getDataSignatureAlgorithm() == null ?
                        "--" : this.transmission.getDataSignatureAlgorithm().toUpperCase());
        // A missing signature or encryption algorithm is shown as "--"; otherwise the name is
        // upper-cased, so "abc" would display as "ABC".
        this.jLabelDataEncryptionContent.setText(
                this.transmission.getDataEncryptionAlgorithm() == null ?
                        "--" : this.transmission.getDataEncryptionAlgorithm().toUpperCase());
    }

    /**
     * Requests the log entries for the transmission and appends them to the text pane. It adds a
     * bold general chapter for certificate exchanges and routings, bold headers whenever the
     * process-state group changes (except for routings), and one timestamped line per entry
     * coloured by its log level.
     */
    private void displayTransmissionLog(JTextPaneLoggingHandler handler, Transmission transmission) {
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        // A JTextPane document is a StyledDocument, which allows the per-range bold and colour
        // attributes used below.
        StyledDocument doc = (StyledDocument) this.jTextPaneLog.getDocument();
        StyleContext context = StyleContext.getDefaultStyleContext();
        // The style comes from the default StyleContext; the loop sets its foreground for each
        // entry and puts the handler's default colour back afterwards, so every insert starts from
        // the default colour.
        Style currentStyle = context.getStyle(StyleContext.DEFAULT_STYLE);
        // The default colour comes from the logging handler rather than the pane, so entries
        // without a level colour match the handler's own output.
        Color defaultForegroundColor = handler.getDefaultForegroundColor();
        TransmissionLogRequest request = new TransmissionLogRequest(transmission);
        // The response is cast to TransmissionLogResponse; any other response type would raise a
        // ClassCastException in the constructor.
        List<TransmissionLogEntry> list = ((TransmissionLogResponse) this.baseClient.sendSync(request)).getList();
        StringBuilder buffer = new StringBuilder();
        // Medium date and medium time in the default locale, applied to each entry's millisecond
        // timestamp.
        DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);

        // Starts at -1 so the first entry always counts as a state change, unless its state is
        // itself -1.
        int lastProcessState = -1;
        // Holds the last header text written, so that different process states mapping to the same
        // header do not repeat it.
        String lastProcessStateStr = "";

        //general chapter to highlight that this is the certificate exchange or a routed exchange
        StringBuilder generalChapter = new StringBuilder();
        // A certificate exchange and a routed transmission can each add a paragraph, ending in a
        // blank line; both can appear together.
        if (transmission.getTransmissionType() == Transmission.TRANSMISSIONTYPE_CERTIFICATE) {
            generalChapter.append(this.rb.getResourceString("state.certificateexchange")).append("\n\n");
        }
        if (transmission.getDirection() == Transmission.DIRECTION_BOTH) {
            generalChapter.append(this.rb.getResourceString("state.routing")).append("\n\n");
        }
        // Text is inserted only when there is a chapter. The bold range is the just-inserted tail:
        // with an empty document and a 30-character chapter, characters 0 to 29 become bold.
        if (generalChapter.length() > 0) {
            try {
                doc.insertString(doc.getLength(), generalChapter.toString(), currentStyle);
                //make the general chapter bold in the text area
                doc.setCharacterAttributes(doc.getLength() - generalChapter.length(), generalChapter.length(), bold, true);
            } catch (Exception e) {
                // A failed insert is only printed, and the log below is still built.
                e.printStackTrace();
            }
        }

        //display log
        for (TransmissionLogEntry entry : list) {
            // Resets the foreground so any header inserted for this entry is drawn in the default
            // colour.
            currentStyle.removeAttribute(StyleConstants.Foreground);
            currentStyle.addAttribute(StyleConstants.Foreground, defaultForegroundColor);
            // Header work runs only when the state differs from the previous entry's, and
            // lastProcessState is updated even for routings.
            if (lastProcessState != entry.getProcessState()) {
                try {
                    lastProcessState = entry.getProcessState();
                    String state = "";

                    // Routed transmissions get no per-state headers because the general chapter
                    // already marks them, and lastProcessStateStr stays empty for them.
                    if (transmission.getDirection() == Transmission.DIRECTION_BOTH) {
                        //dont add a special process state header for routings;
                        //it is shown in the general chapter
                    } else {
                        // The four pre-transfer states share one preprocessing header. Example:
                        // PREPROCESSED then PREPARE_TRANSFER both map to that header, so the
                        // second is suppressed by the comparison below.
                        if (lastProcessState == Transmission.PROCESS_STATE_WAITING_FOR_PICK_UP
                                || lastProcessState == Transmission.PROCESS_STATE_PREPROCESSED
                                || lastProcessState == Transmission.PROCESS_STATE_PREPARE_TRANSFER
                                || lastProcessState == Transmission.PROCESS_STATE_PICKED_UP_FOR_PREPROCESSING) {
                            state = state + this.rb.getResourceString("state.preprocessing");
                        } else if (lastProcessState == Transmission.PROCESS_STATE_IN_TRANSFER) {
                            state = state + this.rb.getResourceString("state.transmission");
                        } else if (lastProcessState == Transmission.PROCESS_STATE_TRANSMITTED
                                || lastProcessState == Transmission.PROCESS_STATE_PICKED_UP_FOR_POSTPROCESSING) {
                            // After transfer, an outbound transmission waits for acknowledgement,
                            // while inbound and routed ones go into postprocessing; POSTPROCESSED
                            // always maps to the acknowledgement header.
                            if (this.transmission.getDirection() == Transmission.DIRECTION_OUTBOUND) {
                                state = state + this.rb.getResourceString("state.ack");
                            } else {
                                state = state + this.rb.getResourceString("state.postprocessing");
                            }
                        } else if (lastProcessState == Transmission.PROCESS_STATE_POSTPROCESSED) {
                            state = state + this.rb.getResourceString("state.ack");
                        } else if (lastProcessState == Transmission.PROCESS_STATE_COMPLETE) {
                            state = state + this.rb.getResourceString("state.finish");
                        }
                        // The newline is added in every case, so a state matching none of the
                        // branches yields a header of just "\n", which is still written unless the
                        // previous header was the same.
                        state = state + "\n";
                        //this is just a sub group of the different preprocessing steps: dont display the same processstate over and
                        //over again
                        if (!lastProcessStateStr.equals(state)) {
                            //empty line between the headlines
                            if (doc.getLength() != 0) {
                                // A blank line separates headers, except when the document is
                                // still empty, so the first header starts at the top.
                                doc.insertString(doc.getLength(), "\n", currentStyle);
                            }
                            doc.insertString(doc.getLength(), state, currentStyle);
                            //make it bold
                            doc.setCharacterAttributes(doc.getLength() - state.length(), state.length(), bold, true);
                        }
                        // Example trace: states PREPROCESSED, PREPARE_TRANSFER, IN_TRANSFER write
                        // the preprocessing header once, skip it for the second entry, then write
                        // a blank line and the transmission header.
                        lastProcessStateStr = state;
                    }
                } catch (Throwable e) {
                    // Header failures are printed, and the entry's own line is still written
                    // below.
                    e.printStackTrace();
                }
            }
            //add time to the overall log
            buffer.append("[").append(format.format(entry.getMillis())).append("] ");
            // The bracketed timestamp is inserted in the default colour before the level colour is
            // applied.
            try {
                doc.insertString(doc.getLength(), buffer.toString(), currentStyle);
            } catch (Throwable e) {
                //nop
            }
            // The buffer is reused for the message, so it is emptied after each insert.
            buffer.setLength(0);
            Color foregroundColor = null;
            // A null ANSI colour for the level means the default foreground; otherwise the ANSI
            // code is converted to a Color.
            String ansiColor = handler.getColorAsANSI(entry.getLevel());
            if (ansiColor == null) {
                foregroundColor = defaultForegroundColor;
            } else {
                foregroundColor = ANSI.toColor(ansiColor);
            }
            // Every entry colour, the default included, is adjusted for contrast against the log
            // pane background.
            foregroundColor = ColorUtil.getBestContrastColorAroundForeground(this.jTextPaneLog.getBackground(), foregroundColor);
            currentStyle.addAttribute(StyleConstants.Foreground, foregroundColor);
            // Each message ends with its own newline, so every entry takes one line after its
            // timestamp.
            buffer.append(entry.getMessage()).append("\n");
            try {
                doc.insertString(doc.getLength(), buffer.toString(), currentStyle);
            } catch (Throwable e) {
                //nop
            }
            buffer.setLength(0);
            // Restores the default colour so later inserts, including the next header, do not
            // inherit this entry's level colour.
            currentStyle.removeAttribute(StyleConstants.Foreground);
            currentStyle.addAttribute(StyleConstants.Foreground, defaultForegroundColor);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All widgets are created before any layout step, because later constraints place
        // components that must already exist.
        this.jPanelTransmissionOverview = new JPanel();
        this.jLabelSessionSender = new JLabel();
        this.jLabelTransmissionReceiver = new JLabel();
        this.jLabelTransmissionInfo = new JLabel();
        this.jLabelIconOverview = new JLabel();
        this.jPanelSepVert = new JPanel();
        this.jSeparator1 = new JSeparator();
        this.jLabelFileDescriptionContent = new JLabel();
        this.jLabelVirtualFilenameDateTime = new JLabel();
        this.jLabelFileDescription = new JLabel();
        this.jLabelErrorOk = new JLabel();
        this.jLabelErrorOkText = new JLabel();
        this.jLabelErrorDetails = new JLabel();
        this.jLabelSessionReceiver = new JLabel();
        this.jLabelTransmissionSender = new JLabel();
        this.jLabelDataSignature = new JLabel();
        this.jLabelDataEncryption = new JLabel();
        this.jLabelDataEncryptionContent = new JLabel();
        this.jLabelDataSignatureContent = new JLabel();
        this.jPanel1 = new JPanel();
        this.jSeparator2 = new JSeparator();
        this.jTextFieldVirtualFilenameDateTimeContent = new JTextField();
        this.jPanelArrow1 = new JPanel();
        this.jLabelArrow1 = new JLabel();
        this.jLabelTLSIcon1 = new JLabel();
        this.jPanelArrow2 = new JPanel();
        this.jLabelArrow2 = new JLabel();
        this.jLabelTLSIcon2 = new JLabel();
        this.jPanelArrow3 = new JPanel();
        this.jLabelArrow3 = new JLabel();
        this.jLabelTLSIcon3 = new JLabel();
        this.jPanelVerticalSpace1 = new JPanel();
        this.jPanelVerticalSpace2 = new JPanel();
        this.jPanelLog = new JPanel();
        this.jScrollPaneLog = new JScrollPane();
        this.jTextPaneLog = new JTextPane();
        this.jPanelButtons = new JPanel();
        this.jButtonOk = new JButton();

        // Closing the window disposes the dialog, just like the OK button.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());

        // An empty titled border draws a frame around the header panel with no title text.
        this.jPanelTransmissionOverview.setBorder(BorderFactory.createTitledBorder(""));
        this.jPanelTransmissionOverview.setLayout(new GridBagLayout());

        // Placeholder texts here are overwritten by displayTransmissionOverview. The partner chain
        // sits in row 1: transmission sender at column 3, arrows at 4, 6 and 8, session sender at
        // 5, session receiver at 7, transmission receiver at 9.
        this.jLabelSessionSender.setText("<SessionSender>");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelSessionSender, gridBagConstraints);

        this.jLabelTransmissionReceiver.setText("<TransmissionReceiver>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 9;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelTransmissionReceiver, gridBagConstraints);

        // Style value 1 is Font.BOLD, so all the caption labels are bold 11-point.
        this.jLabelTransmissionInfo.setFont(new Font("Tahoma", 1, 11));
        this.jLabelTransmissionInfo.setText(this.rb.getResourceString("label.transmission"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelTransmissionInfo, gridBagConstraints);

        this.jLabelIconOverview.setHorizontalAlignment(SwingConstants.CENTER);
        // A placeholder PNG; every constructor branch replaces it with one of the SVG state
        // pictures.
        this.jLabelIconOverview.setIcon(new ImageIcon(getClass().getResource("/de/dalladex/comm/oftp2/client/transmission/log/comm_ok_outbound.png"))); // NOI18N
        this.jLabelIconOverview.setFocusable(false);
        // Equal minimum, maximum and preferred sizes keep the picture area fixed at 190 by 90.
        this.jLabelIconOverview.setMaximumSize(new Dimension(190, 90));
        this.jLabelIconOverview.setMinimumSize(new Dimension(190, 90));
        this.jLabelIconOverview.setPreferredSize(new Dimension(190, 90));
        this.jLabelIconOverview.setRequestFocusEnabled(false);
        this.jLabelIconOverview.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 11;
        gridBagConstraints.gridy = 0;
        // Column 11 with a height of 11 rows spans rows 0 to 10, to the right of the vertical
        // separator in column 10.
        gridBagConstraints.gridheight = 11;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 15, 10, 5);
        this.jPanelTransmissionOverview.add(this.jLabelIconOverview, gridBagConstraints);

        this.jPanelSepVert.setLayout(new GridBagLayout());

        this.jSeparator1.setOrientation(SwingConstants.VERTICAL);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        this.jPanelSepVert.add(this.jSeparator1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 11;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        this.jPanelTransmissionOverview.add(this.jPanelSepVert, gridBagConstraints);

        this.jLabelFileDescriptionContent.setText("Description Content");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        // Description content in row 7 spans columns 3 to 9, as do the filename and algorithm rows
        // 3, 4 and 5.
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelFileDescriptionContent, gridBagConstraints);

        this.jLabelVirtualFilenameDateTime.setFont(new Font("Tahoma", 1, 11));
        this.jLabelVirtualFilenameDateTime.setText(this.rb.getResourceString("label.virtualfilenamedatetime"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelVirtualFilenameDateTime, gridBagConstraints);

        this.jLabelFileDescription.setFont(new Font("Tahoma", 1, 11));
        this.jLabelFileDescription.setText(this.rb.getResourceString("label.filedescription"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelFileDescription, gridBagConstraints);

        this.jLabelErrorOk.setFont(new Font("Tahoma", 1, 11));
        this.jLabelErrorOk.setText(this.rb.getResourceString("label.state"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        // The state caption spans rows 15 and 16, next to the main state line in row 15 and the
        // details line in row 16.
        gridBagConstraints.gridy = 15;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 10, 10, 5);
        this.jPanelTransmissionOverview.add(this.jLabelErrorOk, gridBagConstraints);

        this.jLabelErrorOkText.setFont(new Font("Tahoma", 1, 11));
        // This placeholder colour is always replaced: the constructor sets red, yellow or green in
        // each of its three branches.
        this.jLabelErrorOkText.setForeground(new Color(204, 51, 0));
        this.jLabelErrorOkText.setText("<ErrorText>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.gridwidth = 9;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 0, 5);
        this.jPanelTransmissionOverview.add(this.jLabelErrorOkText, gridBagConstraints);

        this.jLabelErrorDetails.setFont(new Font("Tahoma", 1, 11));
        this.jLabelErrorDetails.setForeground(new Color(204, 51, 0));
        this.jLabelErrorDetails.setText("<ErrorText>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 9;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 10, 5);
        this.jPanelTransmissionOverview.add(this.jLabelErrorDetails, gridBagConstraints);

        this.jLabelSessionReceiver.setText("<SessionReceiver>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelSessionReceiver, gridBagConstraints);

        this.jLabelTransmissionSender.setText("<VTransmissionSender>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelTransmissionSender, gridBagConstraints);

        this.jLabelDataSignature.setFont(new Font("Tahoma", 1, 11));
        this.jLabelDataSignature.setText(this.rb.getResourceString("label.datasignature"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelDataSignature, gridBagConstraints);

        this.jLabelDataEncryption.setFont(new Font("Tahoma", 1, 11));
        this.jLabelDataEncryption.setText(this.rb.getResourceString("label.dataencryption"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelDataEncryption, gridBagConstraints);

        this.jLabelDataEncryptionContent.setText("Data Enc Content");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelDataEncryptionContent, gridBagConstraints);

        this.jLabelDataSignatureContent.setText("Data Signature Content");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.jPanelTransmissionOverview.add(this.jLabelDataSignatureContent, gridBagConstraints);

        this.jPanel1.setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        this.jPanel1.add(this.jSeparator2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        // The horizontal separator in row 11 runs across columns 2 to 11, under both the data rows
        // and the picture.
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        this.jPanelTransmissionOverview.add(this.jPanel1, gridBagConstraints);

        // A non-editable, borderless text field looks like a label, but its text can still be
        // selected.
        this.jTextFieldVirtualFilenameDateTimeContent.setEditable(false);
        this.jTextFieldVirtualFilenameDateTimeContent.setText("VFN content");
        this.jTextFieldVirtualFilenameDateTimeContent.setBorder(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        this.jPanelTransmissionOverview.add(this.jTextFieldVirtualFilenameDateTimeContent, gridBagConstraints);

        this.jPanelArrow1.setLayout(new GridBagLayout());

        this.jLabelArrow1.setFont(new Font("Dialog", 0, 18));
        // Each arrow panel stacks a lock label in row 1 above an arrow label in row 2.
        this.jLabelArrow1.setText("<HTML>&#x27F6;</HTML>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        // The negative insets pull the lock and the arrow closer together vertically.
        gridBagConstraints.insets = new Insets(-5, 0, 0, 0);
        this.jPanelArrow1.add(this.jLabelArrow1, gridBagConstraints);

        // Starting text; this outer lock label is not changed by displayTransmissionOverview.
        this.jLabelTLSIcon1.setText("<html>&#128274;</html>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints.insets = new Insets(0, 0, -5, 0);
        this.jPanelArrow1.add(this.jLabelTLSIcon1, gridBagConstraints);

        // The first arrow, between the transmission sender and the session sender, is hidden
        // together with the sender when both are the same partner.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 5, 0, 10);
        this.jPanelTransmissionOverview.add(this.jPanelArrow1, gridBagConstraints);

        this.jPanelArrow2.setLayout(new GridBagLayout());

        this.jLabelArrow2.setFont(new Font("Dialog", 0, 18));
        this.jLabelArrow2.setText("<HTML>&#x27F6;</HTML>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(-5, 0, 0, 0);
        this.jPanelArrow2.add(this.jLabelArrow2, gridBagConstraints);

        this.jLabelTLSIcon2.setText("<html>&#128275;</html>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints.insets = new Insets(0, 0, -5, 0);
        this.jPanelArrow2.add(this.jLabelTLSIcon2, gridBagConstraints);

        // The middle arrow between the session partners carries the lock that
        // displayTransmissionOverview updates from the TLS flag.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 5, 0, 10);
        this.jPanelTransmissionOverview.add(this.jPanelArrow2, gridBagConstraints);

        this.jPanelArrow3.setLayout(new GridBagLayout());

        this.jLabelArrow3.setFont(new Font("Dialog", 0, 18));
        this.jLabelArrow3.setText("<HTML>&#x27F6;</HTML>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(-5, 0, 0, 0);
        this.jPanelArrow3.add(this.jLabelArrow3, gridBagConstraints);

        this.jLabelTLSIcon3.setText("<html>&#128275;</html>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints.insets = new Insets(0, 0, -5, 0);
        this.jPanelArrow3.add(this.jLabelTLSIcon3, gridBagConstraints);

        // The last arrow, before the transmission receiver, is hidden with the receiver when it
        // equals the session receiver.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 8;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 5, 0, 10);
        this.jPanelTransmissionOverview.add(this.jPanelArrow3, gridBagConstraints);

        // Empty spacer panels in rows 0 and 10 add space above the chain and below the
        // description.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        this.jPanelTransmissionOverview.add(this.jPanelVerticalSpace1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        this.jPanelTransmissionOverview.add(this.jPanelVerticalSpace2, gridBagConstraints);

        // The content pane stacks the overview in row 1, the log in row 2 and the buttons in row
        // 3; only the log has a vertical weight, so it alone grows when the dialog is resized.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        getContentPane().add(this.jPanelTransmissionOverview, gridBagConstraints);

        this.jPanelLog.setLayout(new GridBagLayout());

        // The log pane is read-only; its content is built entirely by displayTransmissionLog.
        this.jTextPaneLog.setEditable(false);
        this.jScrollPaneLog.setViewportView(this.jTextPaneLog);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        this.jPanelLog.add(this.jScrollPaneLog, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        getContentPane().add(this.jPanelLog, gridBagConstraints);

        this.jPanelButtons.setLayout(new GridBagLayout());

        // The listener forwards to jButtonOkActionPerformed, which the constructor also makes the
        // default button.
        this.jButtonOk.setText(this.rb.getResourceString("button.ok"));
        this.jButtonOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        this.jPanelButtons.add(this.jButtonOk, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(this.jPanelButtons, gridBagConstraints);

        // The fixed starting size is centred on the screen because the location is relative to
        // null.
        this.setSize(new Dimension(956, 706));
        this.setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Hiding first ends the modal wait in the caller, then dispose releases the window's
     * resources.
     */
    private void jButtonOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOkActionPerformed
        this.setVisible(false);
        this.dispose();
    }//GEN-LAST:event_jButtonOkActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonOk;
    private JLabel jLabelArrow1;
    private JLabel jLabelArrow2;
    private JLabel jLabelArrow3;
    private JLabel jLabelDataEncryption;
    private JLabel jLabelDataEncryptionContent;
    private JLabel jLabelDataSignature;
    private JLabel jLabelDataSignatureContent;
    /**
     * Its background is the contrast reference for the three state colours, and it serves as the
     * second state line, hidden unless there are error details or a postprocessing warning.
     */
    private JLabel jLabelErrorDetails;
    private JLabel jLabelErrorOk;
    private JLabel jLabelErrorOkText;
    private JLabel jLabelFileDescription;
    private JLabel jLabelFileDescriptionContent;
    private JLabel jLabelIconOverview;
    private JLabel jLabelSessionReceiver;
    private JLabel jLabelSessionSender;
    private JLabel jLabelTLSIcon1;
    /**
     * The only lock label whose text follows the transmission's TLS flag.
     */
    private JLabel jLabelTLSIcon2;
    private JLabel jLabelTLSIcon3;
    private JLabel jLabelTransmissionInfo;
    private JLabel jLabelTransmissionReceiver;
    /**
     * Its text, the sender name, is read back by the constructor to format the inbound success
     * message.
     */
    private JLabel jLabelTransmissionSender;
    private JLabel jLabelVirtualFilenameDateTime;
    private JPanel jPanel1;
    /**
     * Hidden along with jLabelTransmissionSender when the transmission sender is also the session
     * sender.
     */
    private JPanel jPanelArrow1;
    private JPanel jPanelArrow2;
    private JPanel jPanelArrow3;
    private JPanel jPanelButtons;
    private JPanel jPanelLog;
    private JPanel jPanelSepVert;
    private JPanel jPanelTransmissionOverview;
    private JPanel jPanelVerticalSpace1;
    private JPanel jPanelVerticalSpace2;
    private JScrollPane jScrollPaneLog;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JTextField jTextFieldVirtualFilenameDateTimeContent;
    /**
     * Filled only through its StyledDocument, one insert per header, timestamp and message.
     */
    private JTextPane jTextPaneLog;
    // End of variables declaration//GEN-END:variables
}
