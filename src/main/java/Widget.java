/**
 * Base element holding bounds and a background color; subclasses paint within x, y, width and
 * height.
 */
public class Widget {

    /** size and position of widget */
    public int width , height, x, y;

    /**
     * background color of the widget
     */
    public int color = 0;

    /** resets the widget to uninitialized state */
    public void release() {}

    /**
     * Stores values as given; callers add any margins themselves.
     */
    public final void setBounds(int width, int height, int x1, int y1, int color) {
        // configure attributes
        this.width	= width;
        this.height	= height;
        x 		= x1;
        y    	= y1;
        this.color	= color;
    }

    /**
     * Moves the widget without changing its size or color.
     */
    public final void setPosition(int x1, int y1) {
        x = x1;
        y = y1;
    }
}
