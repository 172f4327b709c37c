package de.dalladex.util;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.AbstractMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An image drawn from an SVG resource in every resolution that is asked for. The base size is
 * the width of the image in pixels, its height follows the aspect ratio of the SVG.
 */
public class DalladexMultiResolutionImage extends AbstractMultiResolutionImage {

    private final SVGDocument document;
    private final int[] sizes;

    private DalladexMultiResolutionImage(SVGDocument document, int baseSize, int... moreSizes) {
        this.document = document;
        this.sizes = new int[moreSizes.length + 1];
        this.sizes[0] = baseSize;
        System.arraycopy(moreSizes, 0, this.sizes, 1, moreSizes.length);
    }

    /**
     * Loads the SVG resource; a missing resource gives an empty image
     */
    public static DalladexMultiResolutionImage fromSVG(String resource, int baseSize, int... moreSizes) {
        URL url = DalladexMultiResolutionImage.class.getResource(resource);
        SVGDocument document = url == null ? null : new SVGLoader().load(url);
        return (new DalladexMultiResolutionImage(document, baseSize, moreSizes));
    }

    /**
     * Returns this image with the passed size as its base size
     */
    public Image toMinResolution(int size) {
        return (new DalladexMultiResolutionImage(this.document, size, size * 2));
    }

    private double getAspectRatio() {
        if (this.document == null || this.document.size().width <= 0) {
            return (1.0);
        }
        return (this.document.size().height / this.document.size().width);
    }

    @Override
    protected Image getBaseImage() {
        return (this.getResolutionVariant(this.sizes[0], this.sizes[0] * this.getAspectRatio()));
    }

    @Override
    public BufferedImage getResolutionVariant(double destImageWidth, double destImageHeight) {
        int width = Math.max(1, (int) Math.ceil(destImageWidth));
        int height = Math.max(1, (int) Math.ceil(destImageHeight));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (this.document != null) {
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            this.document.render(null, g, new ViewBox(width, height));
            g.dispose();
        }
        return (image);
    }

    @Override
    public List<Image> getResolutionVariants() {
        List<Image> variants = new ArrayList<>();
        for (int size : this.sizes) {
            variants.add(this.getResolutionVariant(size, size * this.getAspectRatio()));
        }
        return (variants);
    }

}
