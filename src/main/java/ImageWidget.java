import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget that draws one image inside a one-pixel margin, optionally over a filled background.
 */
public class ImageWidget extends Widget {

    /**
	 * image being displayed by this element or <code>null</code> if
	 * currently none loaded or not supported
	 */
    public Image image = null;

    /**
	 * hints whether background should be painted or not in #color
	 */
    public boolean backgroundEnabled = false;

    /**
     * Frees all resources belonging to this element and enables the
     * garbage collector to actually free the occupied memory during its
     * next sweep.
     */
    public void release() {
        // Afterward image is null; paint would pass null to drawImage.
        image = null;
        // inform garbage collector about unused resources
        System.gc();
    }

    /**
     * Loads an image from resources and sets dimensions and positions.
     * If loading fails, the image is set to null.
     *
     * @param path     path to image
     * @param width    width of image
     * @param height   height of image
     * @param x1       x position of image relative to parent canvas
     * @param y1       y position of image relative to parent canvas
     * @param color    configured background color
     * @see #image
     */
    public final void load(String path,
    int width, int height, int x1, int y1, int color) {
        // configure attributes
        super.setBounds((width + 2), (height + 2), (x1 - 1), (y1 - 1), color);

        // turn off background for a negative color
        if(color < 0) {
            // A negative color marks no background; a later setBackgroundEnabled(true) replaces it
            // with black.
            backgroundEnabled = false;
        }

        // attempt to load image
        try {
            // Any failure, including a missing resource, leaves image null rather than
            // propagating.
            image = Image.createImage(path);
        } catch (Exception e) {
            // loading failed => be sure to have nothing loaded here
            image = null;
        }
    }

    /**
     * Sets whether the background is painted before the image.
     *
     * @param flag true to paint the background
     */
    public final void setBackgroundEnabled(boolean flag) {
        // store flag internally
        backgroundEnabled = flag;

        // Enabling the background with a negative color would paint an invalid value, so black is
        // used.
        if(color < 0) {
            // no valid background color, so fall back to default (black)
            color = 0;
        }
    }

    /**
     * Paints this widget's background if enabled. Does nothing otherwise.
     *
     * @param g grahical object to draw upon
     * @see #backgroundEnabled
     */
    public final void paintBackground(Graphics g) {
        // should we paint background?
        if(backgroundEnabled) {
            // yes => fill complete bounds with #color
            g.setClip(x, y, width, height);
            // Background fills the full bounds, including the one-pixel margin around the image.
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
    }

    /**
	 * Draws #image on position (x + 1, y + 1) (determined by
	 * #load(String, int, int, int, int, int)).
	 *
	 * @param g grahical object to draw upon
	 */
    public void paint(Graphics g) {
        // draw background if enabled
        paintBackground(g);

        // configure clipping to inside of bounding box
        g.setClip(x, y, width, height);

        // draw image inside of bounding box
        g.drawImage(image, (x + 1), (y + 1), (Graphics.LEFT | Graphics.TOP));
    }
}
