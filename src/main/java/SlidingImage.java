import javax.microedition.lcdui.Graphics;

/**
 * Shows one segment of a wide image, chosen by frame, as in a horizontal strip of equal-width
 * pieces.
 */
public final class SlidingImage extends ImageWidget {
    /**
     * index of the segment to draw; the image is shifted left by
     * this many widths of the visible area.
     */
    public int frame = 0;

    /**
     * Loads an image from resources and sets dimensions and
     * positions. If loading fails, the image is null.
     *
     * @param path   path to image, e.g. "/START.PNG"
     * @param width    width of image
     * @param height   height of image
     * @param x1       x position of image relative to parent canvas
     * @param y1       y position of image relative to parent canvas
     * @param color    configured background color
     * @param offset initial segment index
     */
    public final void load(String path, int width, int height, int x1, int y1, int color,
            int offset) {
        // The bounds include a one-pixel margin, so the visible segment is width - 2 wide.
        super.load(path, width, height, x1, y1, color);
        // Offset 0 shows the leftmost segment.
        this.frame = offset;
    }

    /**
     * Draws the segment selected by #frame of #image
     * onto graphics <code>g</code> at position (#x, #y).
     *
     * @param g grahical object to draw upon
     */
    public final void paint(Graphics g) {
        // draw background if enabled
        paintBackground(g);

        // configure clipping to be within bounds of the widget
        g.setClip((x + 1), (y + 1), (width - 2), (height - 2));

        // draw segment of sprites within that area
        g.drawImage(image, ((x + 1) - (frame * (width - 2))), (y + 1), (Graphics.LEFT | Graphics.TOP));
    }

}
