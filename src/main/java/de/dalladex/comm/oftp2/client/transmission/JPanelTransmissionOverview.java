/*
 * Shows the server's transmissions in a table, with the client's log below it in a split pane. On
 * construction, and again whenever the server sends RefreshClientTransmissionOverviewList, refresh
 * queues a TransmissionListRequest on a single background thread. The TransmissionListResponse's
 * list is then passed to TableModelTransmission on the event dispatch thread. A double click on a
 * row opens JDialogTransmissionLog for that transmission, which gets the same logging handler that
 * feeds the log pane.
 */
package de.dalladex.comm.oftp2.client.transmission;

import de.dalladex.comm.oftp2.client.transmission.log.JDialogTransmissionLog;
import de.dalladex.comm.oftp2.clientserver.message.RefreshClientTransmissionOverviewList;
import de.dalladex.comm.oftp2.server.transmission.Transmission;
import de.dalladex.comm.oftp2.server.transmission.TransmissionFilter;
import de.dalladex.util.NamedThreadFactory;
import de.dalladex.util.clientserver.BaseClient;
import de.dalladex.util.clientserver.messages.ClientServerResponse;
import de.dalladex.util.log.JTextPaneLoggingHandler;
import de.dalladex.util.uinotification.UINotification;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Transmission overview of the main window: the transmissions of the server, reloaded whenever
 * the server announces a change, and below them the log of the client. A double click shows the
 * details and the log of a transmission.
 */
public class JPanelTransmissionOverview extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Logger.getLogger returns one shared logger per name, so any client code that logs to this
     * name also writes into this panel's log pane once the handler is attached.
     */
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2.client");
    private final BaseClient baseClient;
    private final TransmissionFilter filter = new TransmissionFilter();
    private final TableModelTransmission tableModel = new TableModelTransmission();
    private final JTable jTableTransmission = new JTable(this.tableModel);
    private final JTextPane jTextPaneLog = new JTextPane();
    /**
     * Writes log records into jTextPaneLog. It is also passed to the details dialog.
     */
    private final JTextPaneLoggingHandler loggingHandler = new JTextPaneLoggingHandler(this.jTextPaneLog);
    /**
     * Loads the list one request after the other, neither in the event dispatch thread nor in the
     * thread that receives the messages of the server
     */
    private final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("transmission-overview"));

    public JPanelTransmissionOverview(BaseClient baseClient) {
        super(new BorderLayout());
        this.baseClient = baseClient;
        this.logger.addHandler(this.loggingHandler);
        this.jTextPaneLog.setEditable(false);
        this.jTableTransmission.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.jTableTransmission.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // rowAtPoint yields -1 when the click is below the last row, which the row >= 0
                // check filters out.
                int row = jTableTransmission.rowAtPoint(evt.getPoint());
                if (evt.getClickCount() == 2 && row >= 0) {
                    // The view row is converted to the model row, so the right transmission is
                    // picked even if the table view is sorted or filtered.
                    displayTransmissionLog(tableModel.getTransmission(jTableTransmission.convertRowIndexToModel(row)));
                }
            }
        });
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(this.jTableTransmission), new JScrollPane(this.jTextPaneLog));
        // The table gets three quarters of any extra height and the log gets one quarter.
        jSplitPane.setResizeWeight(0.75);
        this.add(jSplitPane, BorderLayout.CENTER);
        // The listener runs on the thread that receives server messages. refresh only queues work
        // there, so that thread never waits for the list request.
        baseClient.addMessageListener(message -> {
            if (message instanceof RefreshClientTransmissionOverviewList) {
                this.refresh();
            }
        });
        // Loads the first list at once, without waiting for a server change message.
        this.refresh();
    }

    /**
     * Reloads the transmission list from the server in the background
     */
    private void refresh() {
        // One thread runs the tasks in order, so responses reach invokeLater in request order, and
        // the list from the last queued request is the one left in the table.
        this.refreshExecutor.execute(() -> {
            try {
                // Each refresh sends the same filter object, so a change to its settings applies
                // to every later request.
                ClientServerResponse response = this.baseClient.sendSync(new TransmissionListRequest(this.filter));
                // A server side failure travels inside the response. It is rethrown here, so it is
                // reported by the same catch as a failure of sendSync itself.
                if (response.getException() != null) {
                    throw response.getException();
                }
                // The cast expects the server to answer a TransmissionListRequest with a
                // TransmissionListResponse. Any other type ends in the catch as a
                // ClassCastException.
                List<Transmission> list = ((TransmissionListResponse) response).getList();
                // The model is only touched on the event dispatch thread, as passNewData requires.
                SwingUtilities.invokeLater(() -> this.tableModel.passNewData(list));
            } catch (Throwable e) {
                // On any failure the table keeps its previous rows and the error is shown as a UI
                // notification.
                UINotification.instance().addNotification(e);
            }
        });
    }

    private void displayTransmissionLog(Transmission transmission) {
        // Gives null when the panel is not inside a JFrame; the dialog is then built with a null
        // parent.
        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
        try {
            new JDialogTransmissionLog(parent, this.baseClient, transmission, this.loggingHandler).setVisible(true);
        } catch (Exception e) {
            UINotification.instance().addNotification(e);
        }
    }

}
