import javax.microedition.lcdui.Graphics;

/**
 * Horizontal bar whose inner area, one pixel inside the frame, is filled in proportion to percent.
 */
public final class ProgressBar extends Widget {

    /** color of progress line  */
    public int fillColor;
    /** color of background */
    public int backColor;
    /** current percentage of progress towards 100% */
    public int percent;
    /** width of filled area (indicating progress) */
    public int fillWidth;
    /** whether only a frame is drawn instead of a filled box */
    public boolean bordered = false;

    /**
     * Bounds within parent canvas
     *
     * @param width    width of progress bar itself
     * @param height   height of progress bar itself
     * @param x1       x position of progress bar relative to parent canvas
     * @param y1       y position of progress bar relative to parent canvas
     * @param fillColor color of progress line
     * @param color    color of progress rectangle
     * @param backColor color of background
     */
    public final void configure(int width, int height, int x1, int y1, int fillColor, int color, int backColor) {
        // Bounds must be set first because setValue derives fillWidth from width.
        super.setBounds(width, height, x1, y1, color);
        this.fillColor = fillColor;
        this.backColor = backColor;

        // Starts at 1 percent, not 0.
        setValue(1);
    }

    /**
     * Determines current progress between 0% (nothing done) and 100%
     * (just about to be finished). Values outside of that range are
     * automatically cropped.
     * @param percent amount in percent: 0..100
     */
    public final void setValue(int percent) {
        // Values are clamped to 0..100, so fillWidth never exceeds the inner width.
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        this.percent = percent;

        // calculate new width of filled area
        fillWidth = (width - 2);
        // Fixed point with 16 fraction bits avoids overflow of width*percent tricks; e.g. width
        // 102, 50 percent gives (100 * 32768) >> 16 = 50.
        fillWidth = (fillWidth * ((this.percent << 16) / 100)) >> 16;
    }

    /**
     * Paints progress bar on given graphics on previously determined position.
     * @param g grahical object to draw upon
     */
    public final void paint(Graphics g) {
        // configure clipping to be within bounds of progress bar
        g.setClip(x, y, width, height);

        // draw frame or box
        if(bordered) {
            // draw background on all 4 borders
            g.setColor(backColor);
            // Top, bottom, left and right one-pixel lines form the frame.
            g.fillRect(x, y, width, 1);
            g.fillRect(x, (y + (height - 1)), width, 1);
            g.fillRect(x, y, 1, height);
            g.fillRect((x + (width - 1)), y, 1, height);
        } else {
            // draw larger background and smaller colored box within
            g.setColor(backColor);
            // The outer rectangle in backColor shows as a one-pixel border around the inner color
            // box.
            g.fillRect(x, y, width, height);
            g.setColor(color);
            g.fillRect((x + 1), (y + 1), (width - 2), (height - 2));
        }

        // draw progress indication
        g.setColor(fillColor);
        // The fill starts inside the one-pixel border in both modes.
        g.fillRect((x + 1), (y + 1), fillWidth, (height - 2));
    }
}
