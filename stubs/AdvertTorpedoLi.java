import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the advert library (an ad service, not rebuilt here). It is the screen that
 * ExtendTorpedoMidlet shows first: any key leads on into the game through startOriginApp(), the
 * right softkey leaves through destroyOriginApp() and ends the MIDlet.
 */
public final class AdvertTorpedoLi extends Canvas implements Runnable {

    /** the MIDlet the advert is shown for */
    private final ExtendTorpedoMidlet midlet;

    private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * @return a new advert screen for the MIDlet
     */
    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        return new AdvertTorpedoLi(midlet);
    }

    /**
     * @return whether the advert is shown before the game
     */
    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("ADVERT", getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("Exit", getWidth() - 1, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -7) {
            midlet.destroyOriginApp();
            midlet.notifyDestroyed();
        } else {
            // startOriginApp waits for the screen to change, which the event thread would block
            new Thread(this).start();
        }
    }

    /** leads on into the game */
    public void run() {
        midlet.startOriginApp();
    }
}
