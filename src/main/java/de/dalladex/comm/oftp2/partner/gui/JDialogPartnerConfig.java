/*
 * A modal Swing dialog for editing the OFTP2 partner configuration held on the server. The
 * constructor fills a partner tree from the server, keeps the returned partners in partnerList and
 * shows whichever tree node is selected in an embedded JPanelPartner editor. The new, clone,
 * delete and OK actions first ask every registered AllowModificationCallback, and the first three
 * change only the tree and the local lists. OK checks the local stations, then on a worker thread
 * locks the dialog and saves to the server in a fixed order: poll updates and deletions, partners,
 * new polls, inbound mappings. It then sends a PartnerConfigurationChanged signal and disposes the
 * dialog, while Cancel and window close dispose it without sending anything.
 */
package de.dalladex.comm.oftp2.partner.gui;

import de.dalladex.comm.oftp2.client.OFTP2StatusBar;
import de.dalladex.comm.oftp2.clientserver.message.PartnerConfigurationChanged;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListRequest;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerListResponse;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerModificationRequest;
import de.dalladex.comm.oftp2.partner.clientserver.PartnerModificationResponse;
import de.dalladex.comm.oftp2.partner.gui.inboundmapping.InboundMappingListRequest;
import de.dalladex.comm.oftp2.partner.gui.inboundmapping.InboundMappingListResponse;
import de.dalladex.comm.oftp2.partner.gui.inboundmapping.InboundMappingModificationMessage;
import de.dalladex.comm.oftp2.partner.gui.newpartner.WizardNewPartner;
import de.dalladex.comm.oftp2.partner.gui.poll.DirPollRowModificationMessage;
import de.dalladex.comm.oftp2.partner.gui.poll.PollListRequest;
import de.dalladex.comm.oftp2.partner.gui.poll.PollListResponse;
import de.dalladex.comm.oftp2.server.inboundmapping.InboundMappingEntry;
import de.dalladex.comm.oftp2.server.poll.DirPollRow;
import de.dalladex.util.ColorUtil;
import de.dalladex.util.LayoutManagerJToolbar;
import de.dalladex.util.LockingGlassPane;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.DalladexMultiResolutionImage;
import de.dalladex.util.clientserver.AllowModificationCallback;
import de.dalladex.util.clientserver.GUIClient;
import de.dalladex.util.clientserver.messages.ClientServerResponse;
import de.dalladex.util.modulelock.LockClientInformation;
import de.dalladex.util.modulelock.ModuleLock;
import de.dalladex.util.security.cert.CertificateManager;
import de.dalladex.util.uinotification.UINotification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Dialog to configure OFTP 2 partners
 *
 */
public class JDialogPartnerConfig extends JDialog {

    /**
     * The module whose lock the partner management needs to allow changes
     */
    public static final String MODULE_NAME = "Partner management";

    /**
     * Each icon path is built from this class's package, with dots turned into slashes, as an
     * absolute classpath resource. The 24 passed to fromSVG matches the 24 that
     * setMultiresolutionIcons requests with toMinResolution.
     */
    private static final DalladexMultiResolutionImage IMAGE_DELETE = DalladexMultiResolutionImage.fromSVG("/" + JDialogPartnerConfig.class.getPackageName().replace(".", "/") + "/delete.svg", 24);
    private static final DalladexMultiResolutionImage IMAGE_COPY = DalladexMultiResolutionImage.fromSVG("/" + JDialogPartnerConfig.class.getPackageName().replace(".", "/") + "/copypartner.svg", 24);
    private static final DalladexMultiResolutionImage IMAGE_ADD = DalladexMultiResolutionImage.fromSVG("/" + JDialogPartnerConfig.class.getPackageName().replace(".", "/") + "/add.svg", 24);

    /**
     * Holds all dialog texts. It is assigned in the constructor before initComponents runs,
     * because initComponents reads every title and button label from it.
     */
    private MecResourceBundle rb = null;
    /**
     * The local working set of partners. It starts as the list returned by buildTree and is
     * changed by create, clone and delete. On OK it is compared with the server's list, where a DB
     * id below zero marks a partner that has never been stored.
     */
    private final List<Partner> partnerList = new ArrayList<>();
    /**
     * The editor on the right side of the split pane. It also supplies the poll and inbound
     * mapping lists that are saved on OK.
     */
    private final JPanelPartner panelEditPartner;
    private final JTreePartner jTreePartner;
    private final CertificateManager certificateManagerEncSign;
    private final CertificateManager certificateManagerSSL;
    /**
     * Reference to the local connection
     */
    private final GUIClient guiClient;
    /**
     * Passed to JPanelPartner, which receives it as its logger.
     */
    private final Logger logger = Logger.getLogger("de.dalladex.oftp2.client");
    private final OFTP2StatusBar statusbar;
    /**
     * With no callbacks registered, isOperationAllowed returns true, so every action is permitted.
     */
    private final List<AllowModificationCallback> allowModificationCallbackList = new ArrayList<>();
    /**
     * Only used by the module lock info button, to show who holds the lock.
     */
    private final LockClientInformation lockKeeper;
    /**
     * Warning color - adjusted to the label background for the best contrast
     */
    private Color colorWarning = Color.red.darker();
    /**
     * Never null after construction, because a null argument is stored as an empty string.
     */
    private final String activatedPlugins;

    /**
     * The order of the steps matters. rb must be loaded before initComponents reads texts from it,
     * and initComponents must create the components before their colours, viewport and the OK
     * button reference given to JPanelPartner are used. If buildTree throws, the constructor shows
     * a notification and returns early. In that case the selection listener, gateway state,
     * toolbar layout, lock warning visibility and SVG icons are never set up.
     */
    public JDialogPartnerConfig(final JFrame parent, final GUIClient guiClient, final OFTP2StatusBar statusbar, final boolean changesAllowed, final LockClientInformation lockKeeper,
            final CertificateManager certificateManagerEncSign, final CertificateManager certificateManagerSSL, final String activatedPlugins) {
        // Created as a modal dialog, so a caller's setVisible(true) blocks until the dialog is
        // hidden or disposed.
        super(parent, true);
        if (activatedPlugins == null) {
            this.activatedPlugins = "";
        } else {
            this.activatedPlugins = activatedPlugins;
        }
        this.statusbar = statusbar;
        this.guiClient = guiClient;
        this.lockKeeper = lockKeeper;
        this.certificateManagerEncSign = certificateManagerEncSign;
        this.certificateManagerSSL = certificateManagerSSL;
        try {
            // The bundle is looked up by the class name of ResourceBundlePartnerConfig and cast to
            // MecResourceBundle, which provides getResourceString with arguments. A missing bundle
            // turns into an unchecked RuntimeException that names the missing class.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePartnerConfig.class.getName());
        } catch (final MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        this.jTreePartner = new JTreePartner(guiClient);
        this.jTreePartner.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.initComponents();
        // The contrast is computed against the label's background, so the warning stays readable
        // under light and dark themes.
        this.colorWarning = ColorUtil.getBestContrastColorAroundForeground(this.jLabelModuleLockedWarning.getBackground(), this.colorWarning);
        this.jLabelModuleLockedWarning.setForeground(this.colorWarning);
        this.jPanelModuleLockWarning.setBorder(BorderFactory.createLineBorder(this.colorWarning));
        this.jScrollPaneTree.setViewportView(this.jTreePartner);
        // The editor receives the OK button and the changesAllowed flag, so it can affect the OK
        // button and editing outside this class.
        this.panelEditPartner = new JPanelPartner(this.logger, guiClient.getBaseClient(), this.jTreePartner,
                this.certificateManagerEncSign, this.certificateManagerSSL, this.jButtonOk,
                this.statusbar, changesAllowed, activatedPlugins);
        this.jPanelPartner.add(this.panelEditPartner);
        // Pressing Enter anywhere in the dialog triggers OK.
        this.getRootPane().setDefaultButton(jButtonOk);
        try {
            //add the partners into the tree and retrieve the partner list
            this.partnerList.addAll(this.jTreePartner.buildTree());
        } catch (final Exception e) {
            UINotification.instance().addNotification(e);
            return;
        }
        // Every later selection change reloads the editor with the newly selected partner.
        this.jTreePartner.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(final TreeSelectionEvent evt) {
                JDialogPartnerConfig.this.displayPartnerValues();
            }
        });
        // Selects the first row and then fills the editor directly. This way the editor is
        // populated even if the selection call does not fire an event.
        this.jTreePartner.setSelectionInterval(0, 0);
        this.displayPartnerValues();
        //must be done after the gui setup
        this.panelEditPartner.recomputeAllPartnersGatewayState();
        this.jToolBar.setLayout(new LayoutManagerJToolbar());
        // The lock warning bar is shown only when the caller does not allow changes.
        this.jPanelModuleLockWarning.setVisible(!changesAllowed);
        // Replaces the icons that initComponents set from a GIF resource.
        this.setMultiresolutionIcons();
    }

    /**
     * Each button gets the best image of at least 24 pixels from its SVG.
     */
    private void setMultiresolutionIcons() {
        this.jButtonDeletePartner.setIcon(new ImageIcon(IMAGE_DELETE.toMinResolution(24)));
        this.jButtonNewPartner.setIcon(new ImageIcon(IMAGE_ADD.toMinResolution(24)));
        this.jButtonClonePartner.setIcon(new ImageIcon(IMAGE_COPY.toMinResolution(24)));
    }

    /**
     * An unknown name leaves the selection unchanged, so the first row set by the constructor
     * stays selected. A match changes the selection, and the tree listener then loads that partner
     * into the editor.
     */
    public void setPreselectedPartner(final String partnerName) {
        final Partner partner = this.jTreePartner.getPartnerByName(partnerName);
        if (partner != null) {
            this.jTreePartner.setSelectedPartner(partner);
        }
    }

    /**
     * Adds a callback that controls if modifications are allowed. All of these
     * callbacks must return "true" if editing is allows.
     */
    public void addAllowModificationCallback(final AllowModificationCallback callback) {
        // Duplicates are not filtered out, so a callback added twice is asked twice.
        this.allowModificationCallbackList.add(callback);
    }

    /**
     * Calls the allow modification callback. Checks if the user is allowed to
     * edit/modify the partner
     */
    private boolean isOperationAllowed(final boolean silent) {
        // Stops at the first callback that refuses, so later callbacks are not asked at all. Every
        // caller in this class passes silent=false, which lets a callback interact with the user
        // when it refuses.
        for (final AllowModificationCallback callback : this.allowModificationCallbackList) {
            final boolean modificationAllowed = callback.allowModification(silent);
            if (!modificationAllowed) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Locks the dialog
     */
    public void lock() {
        // A LockingGlassPane is installed only once, and later calls reuse it. Requesting focus
        // moves keyboard input away from the components underneath while the glass pane is
        // visible.
        if (!(this.getGlassPane() instanceof LockingGlassPane)) {
            this.setGlassPane(new LockingGlassPane());
        }
        this.getGlassPane().setVisible(true);
        this.getGlassPane().requestFocusInWindow();
    }

    /**
     * Unlocks the dialog
     */
    public void unlock() {
        // Hides the current glass pane, whatever its type.
        this.getGlassPane().setVisible(false);
    }

    /**
     * Displays the selected partner in the main dialog - puts the values into
     * the components - the entire dialog is affected
     */
    private void displayPartnerValues() {
        // With no selection the editor keeps showing the previous partner. Every node's user
        // object must be a Partner, or the cast below throws ClassCastException.
        final DefaultMutableTreeNode selectedNode = this.jTreePartner.getSelectedNode();
        if (selectedNode == null) {
            return;
        }
        final Partner selectedPartner = (Partner) selectedNode.getUserObject();
        this.panelEditPartner.setPartner(selectedPartner, selectedNode);
    }

    /**
     * The user confirms once for any partner and a second time, with a warning icon, for a partner
     * that is a gateway. Answering anything but Yes to either prompt leaves everything unchanged.
     * The deletion only reaches the server on OK, when handlePartnerDBUpdate no longer finds the
     * partner's DB id in partnerList.
     */
    private void deleteSelectedPartner() {
        Partner partnerToDelete = this.jTreePartner.getSelectedPartner();
        if (partnerToDelete != null) {
            int requestValue = JOptionPane.showConfirmDialog(JDialogPartnerConfig.this,
                    this.rb.getResourceString("dialog.partner.delete.message",
                            partnerToDelete.getName()),
                    this.rb.getResourceString("dialog.partner.delete.title"),
                    JOptionPane.YES_NO_OPTION);
            if (requestValue != JOptionPane.YES_OPTION) {
                return;
            }
            if (partnerToDelete.isGateway()) {
                requestValue = JOptionPane.showConfirmDialog(JDialogPartnerConfig.this,
                        this.rb.getResourceString("dialog.partner.deletegateway.message",
                                partnerToDelete.getName()),
                        this.rb.getResourceString("dialog.partner.deletegateway.title"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (requestValue != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // The tree returns the partner it actually removed. Only when that is non-null are
            // partnerList and the editor updated, which keeps all three in step.
            partnerToDelete = this.jTreePartner.deleteSelectedPartner();
            if (partnerToDelete != null) {
                this.partnerList.remove(partnerToDelete);
                this.panelEditPartner.partnerHasBeenRemoved(partnerToDelete);
            }
        }
    }

    /**
     * Checks if all certs configured for all local stations have a matching
     * private key
     */
    private boolean checkAllLocalStationsHavePrivateKeys() {
        // Returns false when no local station exists, and also as soon as any station fails any
        // category. It is true only when every local station passes all three categories.
        final List<Partner> localStations = this.jTreePartner.getLocalStations();
        //no local stations configured - return false here
        if (localStations == null || localStations.isEmpty()) {
            return (false);
        }
        for (final Partner localStation : localStations) {
            //check all certs as we need a matching key to it!
            int[] categories = new int[]{3, 2, 1};
            for (final int category : categories) {
                // The return value of the key lookup is not examined. Only an exception from
                // getting the fingerprint or from the lookup counts as a missing key.
                try {
                    final byte[] fingerprintSHA1 = localStation.getCertificateFingerprintSHA1(category);
                    this.certificateManagerEncSign.getPrivateKeyByFingerprintSHA1(fingerprintSHA1);
                } catch (final Exception e) {
                    e.printStackTrace();
                    return (false);
                }
            }
        }
        return (true);
    }

    /**
     * Sends modified mapping entries to the server
     */
    private boolean handleInboundMappingDBUpdate() {
        // Reconciles by DB id: entries with id -1 are added, all other entries are updated, and
        // server entries whose id no longer appears locally are deleted. For example, with ids 4
        // and 7 on the server and a local list holding id 4 and one new entry, it sends UPDATE 4,
        // ADD new and DELETE 7. The messages are sent asynchronously, so true only means they were
        // handed to the client. The server list is fetched before the try, so a failure while
        // fetching it propagates to the caller.
        final List<InboundMappingEntry> newMappingList = this.panelEditPartner.getNewMappingEntryList();
        //get the old entries - perhaps some have been deleted
        final List<InboundMappingEntry> tempOldMappingList = ((InboundMappingListResponse) this.guiClient.sendSync(new InboundMappingListRequest(), Partner.TIMEOUT_PARTNER_REQUEST)).getList();
        final List<InboundMappingEntry> oldMappingList = new ArrayList<>();
        // A null list from the server is treated like an empty one, which means no entry gets
        // deleted.
        if (tempOldMappingList != null) {
            oldMappingList.addAll(tempOldMappingList);
        }
        try {
            for (final InboundMappingEntry newEntry : newMappingList) {
                //has a db id > not new, so its an update
                if (newEntry.getDBId() != -1) {
                    final InboundMappingModificationMessage message = new InboundMappingModificationMessage(InboundMappingModificationMessage.UPDATE);
                    message.setData(newEntry);
                    this.guiClient.sendAsync(message);
                } else {
                    //has no db id > create new entry
                    final InboundMappingModificationMessage message = new InboundMappingModificationMessage(InboundMappingModificationMessage.ADD);
                    message.setData(newEntry);
                    this.guiClient.sendAsync(message);
                }
            }
            //now handle entries that are in the database but not longer in the gui list. They must be deleted
            for (final InboundMappingEntry oldEntry : oldMappingList) {
                boolean doesStillExist = false;
                for (final InboundMappingEntry newEntry : newMappingList) {
                    if (newEntry.getDBId() == oldEntry.getDBId()) {
                        doesStillExist = true;
                        break;
                    }
                }
                if (!doesStillExist) {
                    final InboundMappingModificationMessage message = new InboundMappingModificationMessage(InboundMappingModificationMessage.DELETE);
                    message.setData(oldEntry);
                    this.guiClient.sendAsync(message);
                }
            }
        } catch (final Exception e) {
            UINotification.instance().addNotification(e);
            return (false);
        }
        return (true);
    }

    /**
     * Compares the partners with the database content and updates, adds and
     * deletes them
     */
    private boolean handlePartnerDBUpdate() {
        // Unlike the other save steps, every request here is synchronous, and any exception
        // carried in a response is rethrown. The catch shows it to the user and returns false.
        // Requests already completed before the failure stay applied on the server. Partners with
        // a DB id of zero or above are updated, partners with a negative id are added, and server
        // partners whose id is missing from partnerList are deleted.
        try {
            final List<Partner> newPartnerList = this.partnerList;
            final PartnerListResponse partnerListResponse = (PartnerListResponse) this.guiClient.sendSync(new PartnerListRequest(PartnerListRequest.LIST_ALL), Partner.TIMEOUT_PARTNER_REQUEST);
            if (partnerListResponse.getException() != null) {
                throw partnerListResponse.getException();
            }
            final List<Partner> tempOldPartnerList = partnerListResponse.getList();
            final List<Partner> oldPartnerList = new ArrayList<>();
            if (tempOldPartnerList != null) {
                oldPartnerList.addAll(tempOldPartnerList);
            }
            for (final Partner newPartner : newPartnerList) {
                if (newPartner.getDBId() >= 0) {
                    final PartnerModificationRequest message = new PartnerModificationRequest(PartnerModificationRequest.UPDATE);
                    message.setData(newPartner);
                    final ClientServerResponse serverResponse = this.guiClient.sendSync(message, Partner.TIMEOUT_PARTNER_REQUEST);
                    if (serverResponse.getException() != null) {
                        throw serverResponse.getException();
                    }
                } else {
                    final PartnerModificationRequest message = new PartnerModificationRequest(PartnerModificationRequest.ADD);
                    message.setData(newPartner);
                    final PartnerModificationResponse response = (PartnerModificationResponse) this.guiClient.sendSync(message, Partner.TIMEOUT_PARTNER_REQUEST);
                    if (response.getException() != null) {
                        throw response.getException();
                    }
                    // Copies the id the server assigned into the local partner, so that partner no
                    // longer counts as new (id below zero) from here on.
                    newPartner.setDBId(response.getPartner().getDBId());
                }
            }
            //now handle entries that are in the database but not longer in the gui list. They must be deleted
            for (final Partner oldPartner : oldPartnerList) {
                boolean doesStillExist = false;
                for (final Partner newPartner : newPartnerList) {
                    if (newPartner.getDBId() == oldPartner.getDBId()) {
                        doesStillExist = true;
                        break;
                    }
                }
                if (!doesStillExist) {
                    final PartnerModificationRequest message = new PartnerModificationRequest(PartnerModificationRequest.DELETE);
                    message.setData(oldPartner);
                    final ClientServerResponse serverResponse = this.guiClient.sendSync(message, Partner.TIMEOUT_PARTNER_REQUEST);
                    if (serverResponse.getException() != null) {
                        throw serverResponse.getException();
                    }
                }
            }
        } catch (final Throwable e) {
            UINotification.instance().addNotification(e);
            return (false);
        }
        return (true);
    }

    /**
     * Compares the poll content with the database content and updates and
     * deletes the modified ones.
     */
    private boolean handlePollDBUpdateAndDel() {
        //get the new items
        final List<DirPollRow> newPolls = this.panelEditPartner.getNewPollList();
        //get the old items - perhaps some have been deleted
        final List<DirPollRow> tempOldPolls = ((PollListResponse) this.guiClient.sendSync(new PollListRequest(), Partner.TIMEOUT_PARTNER_REQUEST)).getList();
        final List<DirPollRow> oldPolls = new ArrayList<>();
        if (tempOldPolls != null) {
            oldPolls.addAll(tempOldPolls);
        }
        try {
            for (final DirPollRow newPoll : newPolls) {
                if (newPoll.getDBId() != -1) {
                    final DirPollRowModificationMessage message = new DirPollRowModificationMessage(DirPollRowModificationMessage.UPDATE);
                    message.setData(newPoll);
                    this.guiClient.sendAsync(message);
                }
            }
            //now handle entries that are in the database but not longer in the new list. They must be deleted
            for (final DirPollRow oldPoll : oldPolls) {
                boolean doesStillExist = false;
                for (final DirPollRow newPoll : newPolls) {
                    if (newPoll.getDBId() == oldPoll.getDBId()) {
                        doesStillExist = true;
                        break;
                    }
                }
                if (!doesStillExist) {
                    final DirPollRowModificationMessage message = new DirPollRowModificationMessage(DirPollRowModificationMessage.DELETE);
                    message.setData(oldPoll);
                    this.guiClient.sendAsync(message);
                }
            }
        } catch (final Exception e) {
            UINotification.instance().addNotification(e);
            return (false);
        }
        return (true);
    }

    /**
     * Sends all polls that have no database id yet to the server to add them
     */
    private boolean handlePollDBAdd() {
        //get the new items
        final List<DirPollRow> newPolls = this.panelEditPartner.getNewPollList();
        // Sends ADD only for rows whose DB id is still -1, which are exactly the rows that
        // handlePollDBUpdateAndDel skipped.
        try {
            for (final DirPollRow newPoll : newPolls) {
                if (newPoll.getDBId() == -1) {
                    final DirPollRowModificationMessage message = new DirPollRowModificationMessage(DirPollRowModificationMessage.ADD);
                    message.setData(newPoll);
                    this.guiClient.sendAsync(message);
                }
            }
        } catch (final Exception e) {
            UINotification.instance().addNotification(e);
            return (false);
        }
        return (true);
    }

    /**
     * OK button pressed, do all changes
     */
    private void okPressed() {
        // Two preconditions are checked on the calling thread before anything is sent: a local
        // station must exist, and every local station needs a private key. If either fails, a
        // notification is shown and the dialog stays open for correction.
        if (!this.jTreePartner.localStationIsSet()) {
            UINotification.instance().addNotification(null, 3,
                 this.rb.getResourceString("nolocalstation.title"),
                     this.rb.getResourceString("nolocalstation.message"));
            return;
        }
        if (!this.checkAllLocalStationsHavePrivateKeys()) {
            UINotification.instance().addNotification(null, 3,
                  this.rb.getResourceString("localstation.noprivatekey.title"),
                         this.rb.getResourceString("localstation.noprivatekey.message"));
            return;
        }
        // The class name plus the current time labels this save's progress entry, so
        // stopProgressIfExists stops only this entry.
        final String uniqueId = this.getClass().getName() + ".okPressed." + System.currentTimeMillis();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The glass pane blocks the dialog's input until the finally block unlocks it.
                    JDialogPartnerConfig.this.lock();
                    JDialogPartnerConfig.this.statusbar.startProgressIndeterminate(JDialogPartnerConfig.this.rb.getResourceString("saving"), uniqueId);

                    //poll
                    JDialogPartnerConfig.this.handlePollDBUpdateAndDel();

                    //partner
                    JDialogPartnerConfig.this.handlePartnerDBUpdate();

                    //add the new polls
                    JDialogPartnerConfig.this.handlePollDBAdd();

                    //inbound mapping
                    JDialogPartnerConfig.this.handleInboundMappingDBUpdate();

                    //signalize that something has changed
                    final PartnerConfigurationChanged signal = new PartnerConfigurationChanged();
                    JDialogPartnerConfig.this.guiClient.sendAsync(signal);

                } catch (final Exception e) {
                    JDialogPartnerConfig.this.statusbar.stopProgressIfExists(uniqueId);
                    UINotification.instance().addNotification(e);
                } finally {
                    JDialogPartnerConfig.this.statusbar.stopProgressIfExists(uniqueId);
                    JDialogPartnerConfig.this.unlock();
                    JDialogPartnerConfig.this.setVisible(false);
                    JDialogPartnerConfig.this.dispose();
                }
            }
        };
        // A single-thread executor runs the save off the calling thread. shutdown() lets that one
        // submitted task finish and then allows the thread to end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(runnable);
        executor.shutdown();
    }

    /**
     * Returns the partner by its odette id - does not consider
     * incoming/outgoing - so the odette id has to be unique
     */
    private Partner getPartnerByOdetteId(final List<Partner> list, final String odetteId) {
        // Returns the first partner whose SSIDCODE matches, or null if none does. Every partner in
        // the list needs a non-null SSIDCODE, because equals is called on the partner's value.
        for (Partner partner : list) {
            if (partner.getSSIDCODE().equals(odetteId)) {
                return (partner);
            }
        }
        return (null);
    }

    /**
     * Add a new partner to partner list
     */
    private void createNewPartner() {
        // Both objects are created before the wizard opens and are passed in for it to fill.
        // isCanceled is read right after setVisible returns, and when it reports a cancel, neither
        // object is added anywhere.
        final Partner finalReceiver = Partner.generate();
        final Partner gateway = Partner.generate();
        final JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, JDialogPartnerConfig.this);
        WizardNewPartner newPartnerDialog = new WizardNewPartner(parent, this.certificateManagerEncSign,
                finalReceiver, gateway);
        newPartnerDialog.setVisible(true);
        //user canceled the "new partner" dialog - finish this procedure
        if (newPartnerDialog.isCanceled()) {
            return;
        }
        //new partner that uses a gateway
        if (finalReceiver.usesGateway()) {
            //check if the gateway already exists
            Partner existingGateway = getPartnerByOdetteId(this.partnerList, gateway.getSSIDCODE());
            if (existingGateway != null) {
                existingGateway.setIsGateway(true);
            } else {
                this.jTreePartner.addNewPartner(gateway);
                this.partnerList.add(gateway);
                //add a dir poll row for this new partner
                final DirPollRow dirPoll = new DirPollRow();
                dirPoll.setTransmissionReceiver(gateway);
                this.panelEditPartner.newPartnerCreated(dirPoll);
            }
        }
        // The final receiver is always added, together with a new poll row whose DB id is still
        // unset, so that row is stored by handlePollDBAdd on OK.
        this.jTreePartner.addNewPartner(finalReceiver);
        this.partnerList.add(finalReceiver);
        //add a dir poll row for this new partner
        final DirPollRow dirPoll = new DirPollRow();
        dirPoll.setTransmissionReceiver(finalReceiver);
        this.panelEditPartner.newPartnerCreated(dirPoll);
    }

    /**
     * Clones the currently active partner
     */
    private void clonePartner() {
        Partner selectedPartner = this.jTreePartner.getSelectedPartner();
        if (selectedPartner == null) {
            return;
        }
        // Nothing happens when no partner is selected or when clone returns null.
        Partner newPartner = (Partner) selectedPartner.clone();
        if (newPartner == null) {
            return;
        }
        //set the name and check if this new name is still unique
        String rawName = selectedPartner.getName();
        boolean alreadyUsed = true;
        int counter = 0;
        while (alreadyUsed) {
            String testName = rawName + String.valueOf(counter);
            alreadyUsed = false;
            for (final Partner checkPartner : this.partnerList) {
                if (checkPartner.getName().equals(testName)) {
                    alreadyUsed = true;
                    break;
                }
            }
            if (!alreadyUsed) {
                newPartner.setName(testName);
            }
            counter++;
        }
        //set the station id and check if this new id is still unique
        String rawId = "O";
        alreadyUsed = true;
        counter = 0;
        while (alreadyUsed) {
            String testId = rawId + String.valueOf(counter);
            alreadyUsed = false;
            for (final Partner checkPartner : this.partnerList) {
                if (checkPartner.getSSIDCODE().equals(testId)) {
                    alreadyUsed = true;
                    break;
                }
            }
            if (!alreadyUsed) {
                newPartner.setSSIDCODE(testId);
            }
            counter++;
        }
        // The clone only enters the tree and partnerList here, and is stored on the server when OK
        // runs handlePartnerDBUpdate.
        this.jTreePartner.addNewPartner(newPartner);
        this.partnerList.add(newPartner);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Every component is created first, because the listeners and layout code below refer to
        // these fields.
        jToolBar = new JToolBar();
        jButtonNewPartner = new JButton();
        jButtonClonePartner = new JButton();
        jButtonDeletePartner = new JButton();
        jPanelMain = new JPanel();
        jPanelPartnerMain = new JPanel();
        jSplitPane = new JSplitPane();
        jScrollPaneTree = new JScrollPane();
        jPanelPartner = new JPanel();
        jPanelModuleLockWarning = new JPanel();
        jLabelModuleLockedWarning = new JLabel();
        jButtonModuleLockInfo = new JButton();
        jPanelButton = new JPanel();
        jButtonCancel = new JButton();
        // The OK button is a JButtonPartnerConfigOk rather than a plain JButton, and the
        // constructor passes it to JPanelPartner.
        jButtonOk = new JButtonPartnerConfigOk();

        setTitle(this.rb.getResourceString( "title" ));
        // Closing the window is handled the same way as Cancel: the dialog is disposed and nothing
        // is saved.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jToolBar.setFloatable(false);
        jToolBar.setRollover(true);

        // This GIF icon is replaced by the SVG image when the constructor calls
        // setMultiresolutionIcons.
        jButtonNewPartner.setIcon(new ImageIcon(getClass().getResource("/de/dalladex/comm/oftp2/partner/gui/missing_image24x24.gif"))); // NOI18N
        jButtonNewPartner.setText(this.rb.getResourceString( "button.new" ));
        jButtonNewPartner.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonNewPartner.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonNewPartner.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNewPartnerActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonNewPartner);

        jButtonClonePartner.setIcon(new ImageIcon(getClass().getResource("/de/dalladex/comm/oftp2/partner/gui/missing_image24x24.gif"))); // NOI18N
        jButtonClonePartner.setText(this.rb.getResourceString( "button.clone" ));
        // Of the three toolbar buttons, only the clone button is made non-focusable.
        jButtonClonePartner.setFocusable(false);
        jButtonClonePartner.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonClonePartner.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonClonePartner.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClonePartnerActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonClonePartner);

        jButtonDeletePartner.setIcon(new ImageIcon(getClass().getResource("/de/dalladex/comm/oftp2/partner/gui/missing_image24x24.gif"))); // NOI18N
        jButtonDeletePartner.setText(this.rb.getResourceString( "button.delete" ));
        jButtonDeletePartner.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonDeletePartner.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonDeletePartner.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeletePartnerActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonDeletePartner);

        getContentPane().add(jToolBar, BorderLayout.NORTH);

        jPanelMain.setLayout(new GridBagLayout());

        jPanelPartnerMain.setLayout(new GridBagLayout());

        // The tree starts out 200 pixels wide, and the partner editor takes the rest of the split
        // pane.
        jSplitPane.setDividerLocation(200);
        jSplitPane.setLeftComponent(jScrollPaneTree);

        jPanelPartner.setLayout(new BorderLayout());
        jSplitPane.setRightComponent(jPanelPartner);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanelPartnerMain.add(jSplitPane, gridBagConstraints);

        // The partner area goes in row 1 of the main panel, and weighty 1.0 gives it all the extra
        // vertical space when the dialog is resized.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMain.add(jPanelPartnerMain, gridBagConstraints);

        // The border and label colour set here are overridden in the constructor with the
        // contrast-adjusted warning colour.
        jPanelModuleLockWarning.setBorder(BorderFactory.createLineBorder(new Color(204, 51, 0)));
        jPanelModuleLockWarning.setLayout(new GridBagLayout());

        jLabelModuleLockedWarning.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabelModuleLockedWarning.setForeground(new Color(204, 51, 0));
        jLabelModuleLockedWarning.setText(this.rb.getResourceString( "module.locked" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        jPanelModuleLockWarning.add(jLabelModuleLockedWarning, gridBagConstraints);

        jButtonModuleLockInfo.setText("...");
        jButtonModuleLockInfo.setMargin(new Insets(2, 5, 2, 5));
        jButtonModuleLockInfo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModuleLockInfoActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        jPanelModuleLockWarning.add(jButtonModuleLockInfo, gridBagConstraints);

        // The lock warning takes row 0, above the partner area. The constructor hides it when
        // changes are allowed.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 9.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMain.add(jPanelModuleLockWarning, gridBagConstraints);

        jPanelButton.setLayout(new GridBagLayout());

        jButtonCancel.setText(this.rb.getResourceString( "button.cancel" ));
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });
        // Cancel sits in column 1. OK sits in column 0 with weightx 1.0 and an EAST anchor, so it
        // is pushed right against Cancel and both end up at the right edge.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelButton.add(jButtonCancel, gridBagConstraints);

        jButtonOk.setText(this.rb.getResourceString( "button.ok" ));
        jButtonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelButton.add(jButtonOk, gridBagConstraints);

        // The button row is row 2, the bottom of the main panel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanelMain.add(jPanelButton, gridBagConstraints);

        getContentPane().add(jPanelMain, BorderLayout.CENTER);

        // Sets a fixed starting size, and the null argument centres the dialog on the screen
        // rather than over the parent.
        setSize(new Dimension(1092, 744));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Like new, clone and OK, deleting first asks the callbacks non-silently. If any callback
     * refuses, nothing changes.
     */
    private void jButtonDeletePartnerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeletePartnerActionPerformed
        if (!this.isOperationAllowed(false)) {
            return;
        }
        deleteSelectedPartner();
    }//GEN-LAST:event_jButtonDeletePartnerActionPerformed

    private void jButtonNewPartnerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonNewPartnerActionPerformed
        if (!this.isOperationAllowed(false)) {
            return;
        }
        this.createNewPartner();
    }//GEN-LAST:event_jButtonNewPartnerActionPerformed

    private void jTreePartnerValueChanged(TreeSelectionEvent evt) {//GEN-FIRST:event_jTreePartnerValueChanged
    }//GEN-LAST:event_jTreePartnerValueChanged

    /**
     * Discards all local edits, because no server request is sent on this path.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        this.setVisible(false);
        this.dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
        this.setVisible(false);
        this.dispose();
    }//GEN-LAST:event_closeDialog

    private void jButtonOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOkActionPerformed
        if (!this.isOperationAllowed(false)) {
            return;
        }
        this.okPressed();
    }//GEN-LAST:event_jButtonOkActionPerformed

    private void jButtonClonePartnerActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClonePartnerActionPerformed
        if (!this.isOperationAllowed(false)) {
            return;
        }
        this.clonePartner();
    }//GEN-LAST:event_jButtonClonePartnerActionPerformed

    /**
     * Shows the lock holder recorded in lockKeeper for MODULE_NAME, in a dialog owned by the
     * enclosing frame.
     */
    private void jButtonModuleLockInfoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModuleLockInfoActionPerformed
        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
        ModuleLock.displayDialogModuleLocked(parent, this.lockKeeper, MODULE_NAME);
    }//GEN-LAST:event_jButtonModuleLockInfoActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonCancel;
    private JButton jButtonClonePartner;
    private JButton jButtonDeletePartner;
    private JButton jButtonModuleLockInfo;
    private JButton jButtonNewPartner;
    /**
     * This button is shared with JPanelPartner.
     */
    private JButtonPartnerConfigOk jButtonOk;
    private JLabel jLabelModuleLockedWarning;
    private JPanel jPanelButton;
    private JPanel jPanelMain;
    /**
     * Visible only when the constructor was called with changesAllowed false.
     */
    private JPanel jPanelModuleLockWarning;
    /**
     * Uses BorderLayout and receives panelEditPartner in the constructor.
     */
    private JPanel jPanelPartner;
    private JPanel jPanelPartnerMain;
    /**
     * Its viewport is set to jTreePartner in the constructor, once initComponents has created it.
     */
    private JScrollPane jScrollPaneTree;
    private JSplitPane jSplitPane;
    private JToolBar jToolBar;
    // End of variables declaration//GEN-END:variables

}
