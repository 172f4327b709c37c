/*
 * Draws the OFTP2 partner connections as a read-only JGraphX diagram with four columns: local
 * identities, one local station, directly connected stations and gateways, and stations routed
 * through a gateway. The constructor renders the vertex images to temporary PNG files and
 * registers named vertex styles that point at them. displayGraph narrows the passed lists to the
 * selected partner's surroundings, orders the routed stations by gateway, clears the old cells and
 * lays out the new ones, drawing edges in the styles that defineEdgeStyles sets up. The nested
 * PartnerGraph shortens labels and builds HTML tooltips with certificate aliases. Clicking a
 * vertex hands its Partner to the tree set by initialize, so initialize must be called before
 * clicks or certificate tooltips.
 */
package de.dalladex.comm.oftp2.partner.gui;

import com.mxgraph.model.mxCell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxStylesheet;

import de.dalladex.comm.oftp2.cert.PartnerCertificateInformation;
import de.dalladex.comm.oftp2.partner.Partner;
import de.dalladex.util.ColorUtil;
import de.dalladex.util.MecResourceBundle;
import de.dalladex.util.DalladexMultiResolutionImage;
import de.dalladex.util.OFTP2Tools;
import de.dalladex.util.security.cert.CertificateManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * JComponent to display the outstation connections in a graphical way
 *
 * 
 */
public class JComponentConnectionOverview extends JPanel implements MouseListener, MouseMotionListener {

    /**
     * Source images for the five vertex kinds. They are only drawn through the PNG files that
     * generateImageURLs writes during construction.
     */
    private final DalladexMultiResolutionImage IMAGE_LOCALSTATION = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/localstation.svg", 24, 96);
    private final DalladexMultiResolutionImage IMAGE_SINGLEPARTNER = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/singlepartner.svg", 24, 96);
    private final DalladexMultiResolutionImage IMAGE_SINGLEPARTNER_ROUTED = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/singlepartner_routed.svg", 24, 96);
    private final DalladexMultiResolutionImage IMAGE_SINGLEPARTNER_GATEWAY = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/singlepartner_gateway.svg", 24, 96);
    private final DalladexMultiResolutionImage IMAGE_LOCALIDENTITY = DalladexMultiResolutionImage.fromSVG("/de/dalladex/comm/oftp2/partner/gui/localidentity.svg", 24, 96);

    /**
     * File URLs of the exported PNGs. Each stays null if the export fails, and defineVertexStyles
     * then leaves the image entry out of that style.
     */
    private URL urlLocalstation = null;
    private URL urlSinglePartner = null;
    private URL urlSinglePartnerRouted = null;
    private URL urlSinglePartnerGateway = null;
    private URL urlLocalIdentity = null;

    /**
     * Keys under which styles are stored in the graph stylesheet. Vertex styles are registered
     * once in the constructor, edge styles again on every displayGraph call.
     */
    private final String STYLENAME_LOCALSTATION = "stylelocalstation";
    private final String STYLENAME_REMOTESTATION_DIRECT = "styleremotestationdirect";
    private final String STYLENAME_REMOTESTATION_ROUTED = "styleremotestationrouted";
    private final String STYLENAME_VIRTUAL_LOCALSTATION = "stylevirtuallocalstation";
    private final String STYLENAME_GATEWAY = "stylegateway";
    private final String STYLENAME_NO_OUTBOUND_CONNECTION = "stylenooutboundconnection";
    private final String STYLENAME_POLL_CONNECTION = "stylepollconnection";
    /**
     * PartnerGraph is an inner class, so its labels and tooltips read rb and
     * certificateManagerEncSign of this instance.
     */
    private final mxGraph graph = new PartnerGraph();
    private final mxGraphComponent graphComponent;
    /**
     * Stays null until initialize runs; mouseClicked dereferences it without a check.
     */
    private JTreePartner partnerTree = null;
    /**
     * Looked up in tooltips to turn certificate fingerprints into aliases; also null until
     * initialize.
     */
    private CertificateManager certificateManagerEncSign = null;

    private final MecResourceBundle rb;

    public JComponentConnectionOverview() {
        try {
            // The cast requires the bundle found for ResourceBundlePartnerPanel to be a
            // MecResourceBundle. A missing bundle becomes an unchecked exception, so the component
            // cannot be constructed without it.
            this.rb = (MecResourceBundle) ResourceBundle.getBundle(
                    ResourceBundlePartnerPanel.class.getName());
        } catch (MissingResourceException e) {
            throw new RuntimeException("Oops..resource bundle " + e.getClassName() + " not found.");
        }
        // Both listeners go on the graph control, the inner drawing surface, so event coordinates
        // are in the same space that getCellAt expects.
        graphComponent = new mxGraphComponent(graph);
        graphComponent.setConnectable(false);
        graphComponent.getGraphControl().addMouseListener(this);
        graphComponent.getGraphControl().addMouseMotionListener(this);
        graphComponent.setToolTips(true);
        // Scrolls 16 pixels per unit step, for when many stations make the diagram taller than the
        // view.
        graphComponent.getVerticalScrollBar().setUnitIncrement(16);
        this.setLayout(new BorderLayout());
        this.add(graphComponent, BorderLayout.CENTER);
        // Must run after graphComponent exists, because the font colors are computed against its
        // viewport background.
        defineVertexStyles();
        // Together with setConnectable(false) and PartnerGraph.isCellSelectable returning false,
        // these calls make the diagram display-only; the sole interaction is the click handler.
        graph.setCellsEditable(false);
        graph.setCellsResizable(false);
        graph.setCellsMovable(false);
        graph.setCellsDisconnectable(false);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Passes the same bounds on to the graph component so it is resized along with the panel.
        super.setBounds(x, y, width, height);
        this.graphComponent.setBounds(x, y, width, height);
    }

    /**
     * Exports the passed image in the scale needed for the current monitor as
     * PNG to the local filesystem and returns its URL. The exported file is not
     * deleted, it is needed for the vertex styles referencing it
     */
    private URL generateImageURL(DalladexMultiResolutionImage image, double scaleX, double scaleY) throws Exception {
        // A new temporary file is created on every call, once per image, and the vertex styles
        // keep pointing at it.
        Path file = OFTP2Tools.createTempFile("image", ".png");
        // Picks the variant for a 24-pixel logical icon at the screen scale. For example, at a 1.5
        // scale a 36x36 image is written, so the icon stays sharp on high-density screens.
        ImageIO.write(image.getResolutionVariant(24 * scaleX, 24 * scaleY), "png", file.toFile());
        return (file.toUri().toURL());
    }

    /**
     * Reads the scale from the default screen device only. On mixed-scale setups, every screen
     * uses the default screen's scale.
     */
    private void generateImageURLs() throws Exception {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = environment.getDefaultScreenDevice();
        AffineTransform transform = device.getDefaultConfiguration().getDefaultTransform();
        double scaleX = transform.getScaleX();
        double scaleY = transform.getScaleY();
        this.urlLocalIdentity = generateImageURL(this.IMAGE_LOCALIDENTITY, scaleX, scaleY);
        this.urlLocalstation = generateImageURL(this.IMAGE_LOCALSTATION, scaleX, scaleY);
        this.urlSinglePartner = generateImageURL(this.IMAGE_SINGLEPARTNER, scaleX, scaleY);
        this.urlSinglePartnerGateway = generateImageURL(this.IMAGE_SINGLEPARTNER_GATEWAY, scaleX, scaleY);
        this.urlSinglePartnerRouted = generateImageURL(this.IMAGE_SINGLEPARTNER_ROUTED, scaleX, scaleY);
    }

    /**
     * Builds three edge styles: the default (gray, solid), the no-outbound style (dashed, stroke
     * based on red) and the poll style (gray, dashed). Each color is adjusted for contrast against
     * the current viewport background. Painting the label background in the viewport color keeps
     * edge labels such as "TLS" readable over the line.
     */
    private void defineEdgeStyles() {
        mxStylesheet stylesheet = graph.getStylesheet();
        Map<String, Object> edgeStyle = new HashMap<>();
        edgeStyle.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_CONNECTOR);
        edgeStyle.put(mxConstants.STYLE_ENDARROW, mxConstants.ARROW_CLASSIC);
        // Read at call time, so a changed background takes effect on the next displayGraph call.
        edgeStyle.put(mxConstants.STYLE_LABEL_BACKGROUNDCOLOR, mxUtils.getHexColorString(graphComponent.getViewport().getBackground()));
        edgeStyle.put(mxConstants.STYLE_STROKECOLOR, computeBestContrastColorAsHex("#808080"));
        edgeStyle.put(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#808080"));
        edgeStyle.put(mxConstants.STYLE_OPACITY, 100);
        edgeStyle.put(mxConstants.STYLE_FONTSIZE, "9");
        stylesheet.setDefaultEdgeStyle(edgeStyle);

        edgeStyle = new HashMap<>();
        edgeStyle.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_CONNECTOR);
        edgeStyle.put(mxConstants.STYLE_ENDARROW, mxConstants.ARROW_CLASSIC);
        edgeStyle.put(mxConstants.STYLE_LABEL_BACKGROUNDCOLOR, mxUtils.getHexColorString(graphComponent.getViewport().getBackground()));
        edgeStyle.put(mxConstants.STYLE_STROKECOLOR, computeBestContrastColorAsHex("#FF0000"));
        edgeStyle.put(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#808080"));
        edgeStyle.put(mxConstants.STYLE_OPACITY, 100);
        edgeStyle.put(mxConstants.STYLE_FONTSIZE, "9");
        edgeStyle.put(mxConstants.STYLE_DASHED, "true");
        stylesheet.putCellStyle(this.STYLENAME_NO_OUTBOUND_CONNECTION, edgeStyle);

        edgeStyle = new HashMap<>();
        edgeStyle.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_CONNECTOR);
        edgeStyle.put(mxConstants.STYLE_ENDARROW, mxConstants.ARROW_CLASSIC);
        edgeStyle.put(mxConstants.STYLE_LABEL_BACKGROUNDCOLOR, mxUtils.getHexColorString(graphComponent.getViewport().getBackground()));
        edgeStyle.put(mxConstants.STYLE_STROKECOLOR, computeBestContrastColorAsHex("#808080"));
        edgeStyle.put(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#808080"));
        edgeStyle.put(mxConstants.STYLE_OPACITY, 100);
        edgeStyle.put(mxConstants.STYLE_FONTSIZE, "9");
        edgeStyle.put(mxConstants.STYLE_DASHED, "true");
        stylesheet.putCellStyle(this.STYLENAME_POLL_CONNECTION, edgeStyle);

    }

    /**
     * Five image vertex styles that differ only in their picture. Each puts the label below the
     * icon in a gray adjusted for contrast.
     */
    private void defineVertexStyles() {
        try {
            // A failed export is only printed. Construction continues, and the affected styles
            // simply lack an image.
            generateImageURLs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mxStylesheet stylesheet = graph.getStylesheet();
        Map<String, Object> style = new HashMap<>();
        style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
        if (this.urlLocalstation != null) {
            style.put(mxConstants.STYLE_IMAGE, this.urlLocalstation);
        }
        style.put(mxConstants.STYLE_VERTICAL_LABEL_POSITION, mxConstants.ALIGN_BOTTOM);
        style.put(mxConstants.STYLE_OPACITY, 100);
        style.put(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#808080"));
        stylesheet.putCellStyle(this.STYLENAME_LOCALSTATION, style);

        style = new HashMap<>();
        style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
        if (this.urlSinglePartner != null) {
            style.put(mxConstants.STYLE_IMAGE, this.urlSinglePartner);
        }
        style.put(mxConstants.STYLE_VERTICAL_LABEL_POSITION, mxConstants.ALIGN_BOTTOM);
        style.put(mxConstants.STYLE_OPACITY, 100);
        style.put(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#808080"));
        stylesheet.putCellStyle(this.STYLENAME_REMOTESTATION_DIRECT, style);

        style = new HashMap<>();
        style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
        if (this.urlSinglePartnerRouted != null) {
            style.put(mxConstants.STYLE_IMAGE, this.urlSinglePartnerRouted);
        }
        style.put(mxConstants.STYLE_VERTICAL_LABEL_POSITION, mxConstants.ALIGN_BOTTOM);
        style.put(mxConstants.STYLE_OPACITY, 100);
        style.put(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#808080"));
        stylesheet.putCellStyle(this.STYLENAME_REMOTESTATION_ROUTED, style);

        style = new HashMap<>();
        style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
        if (this.urlSinglePartnerGateway != null) {
            style.put(mxConstants.STYLE_IMAGE, this.urlSinglePartnerGateway);
        }
        style.put(mxConstants.STYLE_VERTICAL_LABEL_POSITION, mxConstants.ALIGN_BOTTOM);
        style.put(mxConstants.STYLE_OPACITY, 100);
        style.put(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#808080"));
        stylesheet.putCellStyle(this.STYLENAME_GATEWAY, style);

        style = new HashMap<>();
        style.put(mxConstants.STYLE_SHAPE, mxConstants.SHAPE_IMAGE);
        if (this.urlLocalIdentity != null) {
            style.put(mxConstants.STYLE_IMAGE, this.urlLocalIdentity);
        }
        style.put(mxConstants.STYLE_VERTICAL_LABEL_POSITION, mxConstants.ALIGN_BOTTOM);
        style.put(mxConstants.STYLE_OPACITY, 100);
        style.put(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#808080"));
        stylesheet.putCellStyle(this.STYLENAME_VIRTUAL_LOCALSTATION, style);

    }

    /**
     * The lock on the model and the begin/endUpdate pair make the removal one batched change.
     * Edges are removed before the remaining child cells of the default parent.
     */
    private void deleteAllCurrentElements() {
        synchronized (graph.getModel()) {
            //delete all current elements
            Object graphParent = graph.getDefaultParent();
            graph.getModel().beginUpdate();
            try {
                graph.removeCells(graph.getChildEdges(graphParent));
                graph.removeCells(graph.getChildCells(graphParent));
            } finally {
                graph.getModel().endUpdate();
            }
        }
    }

    /**
     * Sorts the gateway connected stations by the order of their gateway in
     * the passed gateway list. The result replaces the content of the passed
     * list of gateway connected stations.
     *
     */
    private void orderGatewayConnectedStationsByGatewayWeight(List<Partner> gatewayStations,
            List<Partner> gatewayConnectedStations) {
        // Groups stations by the index of their gateway in gatewayStations, then writes them back
        // group by group in gateway order, each group sorted by Partner's natural ordering. For
        // example, with gateways [A, B] and stations X via B, Y via A and Z via B, the map becomes
        // {1:[X, Z], 0:[Y]} and the list becomes Y, X, Z. Each station's gateway ID must be
        // non-null, since equals is called on it.
        Map<Integer, List<Partner>> weightMap = new HashMap<>();
        List<Partner> weightList;
        int index;
        //iterate through all gateway connected stations
        Partner gatewayPartner;
        for (Partner gatewayConnectedStation : gatewayConnectedStations) {
            gatewayPartner = null;
            //search the gateway of the current gateway connected partner
            for (Partner gatewayStation : gatewayStations) {
                // The first gateway whose SSID code equals the station's gateway ID wins.
                if (gatewayConnectedStation.getGatewayOdetteId().equals(gatewayStation.getSSIDCODE())) {
                    gatewayPartner = gatewayStation;
                    break;
                }
            }
            //now lets try to determine the index of the partner in the list of gateways
            weightList = null;
            // If no gateway matched, gatewayPartner is null and indexOf gives -1. Such stations
            // land under key -1, which the refill loop starting at 0 never reads, so they drop out
            // of the list.
            index = gatewayStations.indexOf(gatewayPartner);
            //store into the weight map
            if (weightMap.containsKey(index)) {
                weightList = weightMap.get(index);
            } else {
                weightList = new ArrayList<>();
            }
            weightList.add(gatewayConnectedStation);
            weightMap.put(index, weightList);
        }
        //move the map contents to the target list
        gatewayConnectedStations.clear();
        for (int i = 0; i < gatewayStations.size(); i++) {
            if (weightMap.containsKey(i)) {
                weightList = weightMap.get(i);
                //sort the weightlist itself
                Collections.sort(weightList);
                gatewayConnectedStations.addAll(weightList);
            }
        }
    }

    /**
     * Must be called before the user clicks a vertex or a tooltip for a partner with certificates
     * is shown, because both use these references.
     */
    public void initialize(CertificateManager certificateManagerEncSign, JTreePartner partnerTree) {
        this.partnerTree = partnerTree;
        this.certificateManagerEncSign = certificateManagerEncSign;
    }

    /**
     * Computes the best contrast color for a given foreground color around a
     * external background color. Returns this as hex value like "#000000"
     *
     */
    private String computeBestContrastColorAsHex(String foregroundColorHex) {
        // Recomputed against the live viewport background on each call. All styles and highlight
        // colors go through here, so they follow the background's look.
        Color backgroundColor = graphComponent.getViewport().getBackground();
        Color foregroundColor = mxUtils.parseColor(foregroundColorHex);
        Color newForegroundColor = ColorUtil.getBestContrastColorAroundForeground(backgroundColor, foregroundColor);
        return (mxUtils.getHexColorString(newForegroundColor));
    }

    /**
     * Narrows the passed lists (which it changes) to the selected partner's context. A local
     * identity shows only itself in column 1. A direct partner shows only itself in column 3, plus
     * the stations it routes in column 4 if it is a gateway. A routed partner shows only itself in
     * column 4 and its gateway, if found, in column 3. For a partner in none of these lists, such
     * as a local station, the full lists are drawn. currentPartner must be non-null.
     */
    public void displayGraph(Partner currentPartner, List<Partner> localIdentities,
            List<Partner> localStations, List<Partner> directConnectedStations,
            List<Partner> gatewayConnectedStations) throws Exception {
        // Edge styles are rebuilt on every call so their colors match the background at display
        // time.
        defineEdgeStyles();
        if (currentPartner.isLocalIdentity()) {
            localIdentities.clear();
            localIdentities.add(currentPartner);
        } else if (directConnectedStations.contains(currentPartner)) {
            directConnectedStations.clear();
            directConnectedStations.add(currentPartner);
            if (currentPartner.isGateway()) {
                //we need only those gatewayConnectedStations that are routed by this partner in column 4
                List<Partner> connectedRoutedPartner = new ArrayList<>();
                for (Partner gatewayConnectedStation : gatewayConnectedStations) {
                    if (gatewayConnectedStation.getGatewayOdetteId().equals(currentPartner.getSSIDCODE())) {
                        connectedRoutedPartner.add(gatewayConnectedStation);
                    }
                }
                gatewayConnectedStations.clear();
                gatewayConnectedStations.addAll(connectedRoutedPartner);
            } else {
                gatewayConnectedStations.clear();
            }
        } else if (gatewayConnectedStations.contains(currentPartner)) {
            gatewayConnectedStations.clear();
            gatewayConnectedStations.add(currentPartner);
            //select the appropriate gateway to display as well
            Partner gateway = null;
            // No break here, so if several direct stations share the SSID code, the last one found
            // becomes the gateway.
            for (Partner directConnectedStation : directConnectedStations) {
                if (directConnectedStation.getSSIDCODE().equals(currentPartner.getGatewayOdetteId())) {
                    gateway = directConnectedStation;
                }
            }
            directConnectedStations.clear();
            //the gateway of a routed partner may have been deleted
            if (gateway != null) {
                directConnectedStations.add(gateway);
            }
        }
        // Runs after the narrowing, so column 4 is ordered by the gateways actually shown in
        // column 3.
        this.orderGatewayConnectedStationsByGatewayWeight(directConnectedStations, gatewayConnectedStations);
        this.deleteAllCurrentElements();
        Object graphParent = graph.getDefaultParent();
        // Column x positions are 65, 245, 425 and 605. With no local identities, column 2 moves to
        // 65, so the columns are 65, 65, 245 and 425 and no empty column is left on the left.
        final double X_GAP = 180;
        final double COL_X1 = 65;
        double COL_X2 = COL_X1 + X_GAP;
        //there is only one local station in every case - move nearer to X1
        if (localIdentities.isEmpty()) {
            COL_X2 = COL_X1;
        }
        final double COL_X3 = COL_X2 + X_GAP;
        final double COL_X4 = COL_X3 + X_GAP;
        // An alias, not a copy; column 1 is the caller's localIdentities list as narrowed above.
        List<Partner> stationsCol1 = localIdentities;
        List<Partner> stationsCol2 = new ArrayList<>();

        // Column 2 always holds exactly one vertex: the current partner if it is a local station,
        // otherwise the first configured local station, otherwise a placeholder Partner named
        // "<UNDEFINED>".
        if (currentPartner.isLocalStation()) {
            stationsCol2.add(currentPartner);
        } else if (!localStations.isEmpty()) {
            stationsCol2.add(localStations.get(0));
        } else {
            //no partner and no local station configured
            Partner noPartner = new Partner();
            noPartner.setName("<UNDEFINED>");
            stationsCol2.add(noPartner);
        }
        List<Partner> stationsCol3 = directConnectedStations;
        //this map uses the name of the remote station as entry, contains the name of the corresponding gateway
        Map<String, String> stationsCol4Gateways = new HashMap<>();//Map<StationName,GatewayName>
        List<Partner> stationsCol4 = new ArrayList<>();
        for (Partner gatewayConnectedStation : gatewayConnectedStations) {
            stationsCol4.add(gatewayConnectedStation);
            String gatewayOdetteId = gatewayConnectedStation.getGatewayOdetteId();
            String gatewayName = "<UNDEFINED>";
            // Without a break, the last column-3 station with a matching SSID code gives the
            // gateway name. The name is later used as the key into the y-position and vertex maps.
            for (Partner testPartner : stationsCol3) {
                if (testPartner.getSSIDCODE().equals(gatewayOdetteId)) {
                    gatewayName = testPartner.getName();
                }
            }
            stationsCol4Gateways.put(gatewayConnectedStation.getName(), gatewayName);
        }

        //get max row count
        double maxRowCount = Math.max(stationsCol1.size(), stationsCol3.size());
        maxRowCount = Math.max(maxRowCount, stationsCol4.size());
        final double Y_GAP = 50;
        final double CENTER_Y = (maxRowCount * Y_GAP) / 2;
        final double ALL_LINES_HEIGHT = (maxRowCount * Y_GAP);

        synchronized (graph.getModel()) {
            graph.getModel().beginUpdate();
            try {
                //insert the local partner
                String localStationStyle = this.STYLENAME_LOCALSTATION;
                if (currentPartner.isLocalStation()) {
                    localStationStyle = this.STYLENAME_LOCALSTATION;
                }
                // The value is the Partner itself, so PartnerGraph can derive its label and
                // tooltip, and mouseClicked can recover it.
                Object vertexLocalStation = graph.insertVertex(graphParent, null, stationsCol2.get(0),
                        COL_X2, CENTER_Y, 24, 24, localStationStyle);
                // The selected partner is highlighted the same way in every column: bold, in the
                // color with the best contrast starting from black.
                if (currentPartner.isLocalStation()) {
                    graph.setCellStyles(mxConstants.STYLE_FONTSTYLE, String.valueOf(mxConstants.FONT_BOLD),
                            new Object[]{vertexLocalStation});
                    graph.setCellStyles(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#000000"),
                            new Object[]{vertexLocalStation});
                }
                //insert boxes for local identity
                double col1StationYGap = ALL_LINES_HEIGHT / stationsCol1.size();
                double currentY = (col1StationYGap) / 2;
                for (Partner stationCol1 : stationsCol1) {
                    Object vertex = graph.insertVertex(graphParent, null, stationCol1,
                            COL_X1, currentY, 24, 24, this.STYLENAME_VIRTUAL_LOCALSTATION);
                    if (currentPartner.equals(stationCol1)) {
                        graph.setCellStyles(mxConstants.STYLE_FONTSTYLE, String.valueOf(mxConstants.FONT_BOLD),
                                new Object[]{vertex});
                        graph.setCellStyles(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#000000"),
                                new Object[]{vertex});
                    }
                    // Edge from the identity to the local station, in the default edge style with
                    // an empty label.
                    graph.insertEdge(graphParent, null, "", vertex, vertexLocalStation);
                    currentY += col1StationYGap;
                }

                //insert direct connected / gateways, draw arrows into local station
                Map<String, Double> col3StationVertexMapY = new HashMap<>();//Map<Station_Name, Relative_Y_Position_On_Grid>
                Map<String, Object> col3StationVertexMap = new HashMap<>();//Map<Station_Name, Station_Vertex>
                // Same even spread as column 1. With height 250 and 3 stations, y positions are
                // about 41.7, 125 and 208.3.
                double col3StationYGap = ALL_LINES_HEIGHT / stationsCol3.size();
                currentY = col3StationYGap / 2;
                for (Partner stationCol3 : stationsCol3) {
                    String style = this.STYLENAME_REMOTESTATION_DIRECT;
                    if (stationCol3.isGateway()) {
                        style = this.STYLENAME_GATEWAY;
                    }
                    Object vertex = graph.insertVertex(graphParent, null, stationCol3,
                            COL_X3, currentY, 24, 24, style);
                    if (currentPartner.equals(stationCol3)) {
                        graph.setCellStyles(mxConstants.STYLE_FONTSTYLE, String.valueOf(mxConstants.FONT_BOLD),
                                new Object[]{vertex});
                        graph.setCellStyles(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#000000"),
                                new Object[]{vertex});
                    }
                    //is this a connection without SSL or with SSL?
                    String connectionLabel = "";
                    // Only the TLS case gets a label; plain connections stay unlabeled.
                    if (stationCol3.useSSL()) {
                        connectionLabel = "TLS";
                    }
                    //no outbound?
                    if (stationCol3.getConnectionMode() == 3) {
                        graph.insertEdge(graphParent, null, connectionLabel, vertexLocalStation, vertex,
                                this.STYLENAME_NO_OUTBOUND_CONNECTION);
                    } else if (stationCol3.getConnectionMode() == 2) {
                        graph.insertEdge(graphParent, null, connectionLabel, vertexLocalStation, vertex,
                                this.STYLENAME_POLL_CONNECTION);
                    } else {

                        graph.insertEdge(graphParent, null, connectionLabel, vertexLocalStation, vertex);
                    }
                    col3StationVertexMapY.put(stationCol3.getName(), currentY);
                    col3StationVertexMap.put(stationCol3.getName(), vertex);
                    currentY += col3StationYGap;
                }

                //insert remote gateway stations, draw lines from the gateway
                List<Object> col4StationVertex = new ArrayList<>();
                // Each routed station starts at its gateway's y and is pushed down in steps of
                // Y_GAP until it lies below the previously placed one. For example, gateway y 41.7
                // gives the first station 41.7 and a second station of the same gateway 91.7. A
                // next station whose gateway is at 125 stays at 125 because 125 > 91.7. This
                // depends on column 4 being ordered by gateway, as set up above.
                currentY = 0;
                for (Partner stationCol4 : stationsCol4) {
                    String parentGatewayLabel = stationsCol4Gateways.get(stationCol4.getName());
                    // The gateway name must be in the y-position map, because the looked-up value
                    // is unboxed into a double.
                    double col3VertexY = col3StationVertexMapY.get(parentGatewayLabel);
                    //currentY is already at a better position as some routed stations above had more
                    //than one element, these stations have to be considered
                    while (col3VertexY <= currentY) {
                        col3VertexY += Y_GAP;
                    }
                    currentY = col3VertexY;
                    Object vertex = graph.insertVertex(graphParent, null, stationCol4,
                            COL_X4, col3VertexY, 24, 24, this.STYLENAME_REMOTESTATION_ROUTED);
                    if (currentPartner.equals(stationCol4)) {
                        graph.setCellStyles(mxConstants.STYLE_FONTSTYLE, String.valueOf(mxConstants.FONT_BOLD),
                                new Object[]{vertex});
                        graph.setCellStyles(mxConstants.STYLE_FONTCOLOR, computeBestContrastColorAsHex("#000000"),
                                new Object[]{vertex});
                    }
                    col4StationVertex.add(vertex);
                    //gateway vertex could be null
                    Object col3Vertex = col3StationVertexMap.get(parentGatewayLabel);
                    if (col3Vertex != null) {
                        graph.insertEdge(graphParent, null, "", col3Vertex, vertex);
                    }
                }

            } finally {
                // Ending the update in finally makes a failure during layout still close the
                // batched change, so the model stays usable.
                graph.getModel().endUpdate();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Any vertex whose value is a Partner is forwarded to the partner tree, including the
        // "<UNDEFINED>" placeholder. Edges and empty space are ignored.
        Object selectedObject = graphComponent.getCellAt(e.getX(), e.getY());
        if (selectedObject != null && selectedObject instanceof mxCell) {
            mxCell cell = (mxCell) selectedObject;
            //click on a vertex?
            if (cell.isVertex() && (cell.getValue() instanceof Partner)) {
                Partner selectedPartner = (Partner) cell.getValue();
                this.partnerTree.setSelectedPartner(selectedPartner);
            }
        }
    }

    /**
     * The remaining listener methods only satisfy the MouseListener and MouseMotionListener
     * interfaces and do nothing.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Shows a hand cursor over vertices to signal they can be clicked, and the default cursor
        // over empty space. Over an edge, the cursor stays as it was.
        Object detectedObject = graphComponent.getCellAt(e.getX(), e.getY());
        if (detectedObject != null) {
            if (detectedObject instanceof mxCell) {
                mxCell cell = (mxCell) detectedObject;
                if (cell.isVertex()) {
                    graphComponent.getGraphControl().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        } else {
            graphComponent.getGraphControl().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Extension to handle the cell labels and tooltips of the shown partners on
     * the graph
     *
     */
    public final class PartnerGraph extends mxGraph {

        /**
         * Names longer than 19 characters are cut and marked. For example, a 25-character name
         * shows its first 19 characters followed by "[..]".
         */
        final int MAX_LABEL_LENGTH = 19;

        @Override
        public String convertValueToString(Object cell) {
            if (cell instanceof mxCell) {
                Object value = ((mxCell) cell).getValue();
                if (value instanceof Partner) {
                    Partner partner = (Partner) value;
                    String displayLabel = partner.getName();
                    if (displayLabel.length() > MAX_LABEL_LENGTH) {
                        displayLabel = displayLabel.substring(0, MAX_LABEL_LENGTH) + "[..]";
                        return (displayLabel);
                    }
                }
            }
            return super.convertValueToString(cell);
        }

        @Override
        public boolean isCellSelectable(Object cell) {
            return false;
        }

        @Override
        public String getToolTipForCell(Object cell) {
            if (cell instanceof mxCell) {
                Object value = ((mxCell) cell).getValue();
                if (value instanceof Partner) {
                    Partner partner = (Partner) value;
                    StringBuilder label = new StringBuilder();
                    label.append("<HTML>");
                    label.append("<u>").append(partner.getName()).append("</u><br><br>");
                    label.append("SSID: ").append("<strong>").append(partner.getSSIDCODE()).append("</strong><br>");
                    if (!partner.isLocal()) {
                        // Any non-null gateway ID replaces the host:port text, since a routed
                        // partner is reached through its gateway.
                        String host = partner.getHost() + ":" + partner.getPort();
                        if (partner.getGatewayOdetteId() != null) {
                            host = "<i>" + rb.getResourceString("tooltip.routed") + "</i>";
                        }
                        label.append(rb.getResourceString("tooltip.host")).append("<strong>").append(host).append("</strong><br>");
                        String encryption = "--";
                        if (partner.usesOutboundEncryption()) {
                            encryption = partner.getCipher().toUpperCase();
                        }
                        label.append("<br>");
                        label.append(rb.getResourceString("tooltip.encryption")).append("<strong>").append(encryption).append("</strong><br>");
                        if (partner.usesOutboundEncryption()) {
                            // The alias starts as the localized "not found" text and is replaced
                            // only if the certificate information, its SHA-1 fingerprint and an
                            // alias in the certificate manager are all present.
                            String alias = rb.getResourceString("tooltip.not.found");
                            // The information fetched with 3 feeds the encryption alias here and
                            // the decryption alias for local partners; the one fetched with 2
                            // feeds the signature aliases.
                            PartnerCertificateInformation encryptionInfo = partner.getCertificateInformation(3);
                            if (encryptionInfo != null) {
                                byte[] encryptionCertFingerprint = encryptionInfo.getFingerprintSHA1();
                                if (encryptionCertFingerprint != null) {
                                    // certificateManagerEncSign is set by initialize, so this
                                    // lookup needs initialize to have run.
                                    String possibleAlias = certificateManagerEncSign.getAliasByFingerprint(encryptionCertFingerprint);
                                    if (possibleAlias != null) {
                                        alias = possibleAlias;
                                    }
                                }
                            }
                            label.append(rb.getResourceString("tooltip.encryption.alias")).append("<strong>").append(alias).append("</strong><br>");
                        }
                        label.append("<br>");
                        String signature = "--";
                        if (partner.usesOutboundSignature()) {
                            signature = partner.getSignatureAlgorithm().toUpperCase();
                        }
                        label.append(rb.getResourceString("tooltip.signature")).append("<strong>").append(signature).append("</strong><br>");
                        if (partner.usesOutboundSignature()) {
                            String alias = rb.getResourceString("tooltip.not.found");
                            PartnerCertificateInformation signatureInfo = partner.getCertificateInformation(2);
                            if (signatureInfo != null) {
                                byte[] signatureCertFingerprint = signatureInfo.getFingerprintSHA1();
                                if (signatureCertFingerprint != null) {
                                    String possibleAlias = certificateManagerEncSign.getAliasByFingerprint(signatureCertFingerprint);
                                    if (possibleAlias != null) {
                                        alias = possibleAlias;
                                    }
                                }
                            }
                            label.append(rb.getResourceString("tooltip.signature.alias")).append("<strong>").append(alias).append("</strong><br>");
                        }
                    } else if (partner.isLocal()) {
                        label.append("<br>");
                        // Local partners show no host or algorithms, only the aliases of their own
                        // certificates, resolved by the same fingerprint lookup as for remote
                        // partners.
                        String alias = rb.getResourceString("tooltip.not.found");
                        PartnerCertificateInformation encryptionInfo = partner.getCertificateInformation(3);
                        if (encryptionInfo != null) {
                            byte[] encryptionCertFingerprint = encryptionInfo.getFingerprintSHA1();
                            if (encryptionCertFingerprint != null) {
                                String possibleAlias = certificateManagerEncSign.getAliasByFingerprint(encryptionCertFingerprint);
                                if (possibleAlias != null) {
                                    alias = possibleAlias;
                                }
                            }
                        }
                        label.append(rb.getResourceString("tooltip.decryption.alias")).append("<strong>").append(alias).append("</strong><br>");
                        alias = rb.getResourceString("tooltip.not.found");
                        PartnerCertificateInformation signatureInfo = partner.getCertificateInformation(2);
                        if (signatureInfo != null) {
                            byte[] signatureCertFingerprint = signatureInfo.getFingerprintSHA1();
                            if (signatureCertFingerprint != null) {
                                String possibleAlias = certificateManagerEncSign.getAliasByFingerprint(signatureCertFingerprint);
                                if (possibleAlias != null) {
                                    alias = possibleAlias;
                                }
                            }
                        }
                        label.append(rb.getResourceString("tooltip.sign.alias")).append("<strong>").append(alias).append("</strong><br>");
                    }
                    label.append("</HTML>");
                    return label.toString();
                }
                return ("");
            }
            return (super.getToolTipForCell(cell));
        }
    }

}
