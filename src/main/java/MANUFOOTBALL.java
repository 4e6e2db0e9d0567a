import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet that owns the single game canvas and shows it when the application starts.
 */
public class MANUFOOTBALL extends MIDlet {

    /** main canvas of the game */
    private static GameCanvas mainScreen;

    /** create a new instance of MIDlet */
    public MANUFOOTBALL() {

        // create a main screen to be shown once
        // application is started
        mainScreen = new GameCanvas(this);

        // obtain the display of this MIDlet
        Display.getDisplay(this);
    }

    /**
     * Shows the main canvas and starts its game thread.
     */
    public void startApp() {
        // The canvas is static and created in the constructor, so this check only guards against
        // it being missing.
        if (mainScreen != null) {
            // display main game canvas
            Display.getDisplay(this).setCurrent(mainScreen);
            // start game thread
            mainScreen.startGameThread();
        }
    }
    /**
     * Pausing and destroying do nothing here; subclasses call these through super.
     */
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Loads a resource bundled with the application.
     *
     * @param path path to the resource
     * @return InputStream to read from, or null if not found
     */
    public final InputStream getResourceStream(String path) {
        // Resolves the path through this object's class, so subclasses load from the same bundled
        // resources.
        return this.getClass().getResourceAsStream(path);
    }
}
