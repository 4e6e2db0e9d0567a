import javax.microedition.lcdui.Graphics;

/**
 * Sprite-sheet animation; each frame record in frameData gives clip width, clip height, and the x
 * and y of the frame within the image.
 */
public final class AnimatedImage extends ImageWidget {
    /** data describing the frames of the animation or null if not loaded */
    public byte[] frameData = null;
    
  /** current frame to draw; index into the frame records of #frameData */
    public int frame = 0;
    
    /** amount of bytes to skip when proceeding to next frame info */
    public int frameStride = 4;

    /** amount of paints each frame stays before the next one is shown */
    public int frameDelay = 1;

    /** paints counted since the frame last changed */
    public int tick = 0;

    /** whether the frame stays as set by the caller */
    public boolean isStatic = false;

    /**
     * Stops or resumes the animation; a static animation keeps the frame its caller sets.
     *
     * @param flag true to keep the current frame
     */
    public final void setStatic(boolean flag) {
        isStatic = flag;
    }

    /**
	 * Frees the frame data and enables the garbage collector to
	 * actually free the occupied memory during its next sweep.
	 */
    public final void release() {
        // After this, paint must not be called until frame data is loaded again.
        frameData = null;
        // inform garbage collector about unused resources
        System.gc();
    }

    /**
	 * Loads a sprite and its frame data from resources and sets
	 * dimensions and positions. If loading the image fails, the
	 * image is null.
     * 
     * @param   imagePath   path to image, e.g. "/START.PNG"
     * @param   dataPath    path to frame data
     * @param 	size		amount of frame data to read
     * @param 	width		width of image
     * @param 	height		height of image
     * @param x1    x position of image relative to parent canvas
     * @param y1    y position of image relative to parent canvas
     * @param color    configured background color
     * @param initFrame initial frame
     */
public final void load(String imagePath, String dataPath, int size,
	int width, int height, int x1, int y1, int color, int initFrame) {
    // Loads the image and bounds before the frame data so memory from the image load can be
    // reclaimed first.
    super.load(imagePath, width, height, x1, y1, color);
    // inform garbage collector about unused resources
    System.gc();

    // attempt to load frame data
    frameData	= GameCanvas.readResource(dataPath, size);

    // configure frame info
    frame = initFrame;
}

    /**
     * 	Draws current frame of the animation on position (#x, #y) (determined
     * by #load(...)).
     *
     * @param g grahical object to draw upon
     */
public final void paint(Graphics g) {
    // draw background if enabled
    paintBackground(g);

    // clip to the size of the current frame
    g.setClip((x + 1), (y + 1),
    (frameData[((frame * frameStride) + 0)] & 0xFF),
    (frameData[((frame * frameStride) + 1)] & 0xFF));
    // draw segment of sprites within that area
    g.drawImage(image,
    ((x + 1) - (frameData[((frame * frameStride) + 2)] & 0xFF)),
    ((y + 1) - (frameData[((frame * frameStride) + 3)] & 0xFF)),
    (Graphics.LEFT | Graphics.TOP));

    // step to the next frame record, wrapping at the end of the frame data
    if (!isStatic && (++tick >= frameDelay)) {
        tick = 0;
        frame = (frame + 1) % (frameData.length / frameStride);
    }
}
}
