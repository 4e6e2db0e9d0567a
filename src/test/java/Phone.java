import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs a MIDlet in MicroEmulator's headless phone, sharing this JVM's classes, and
 * presses its keys.
 */
public final class Phone {

    /**
     * -6 and -7 are the codes GameCanvas takes as the left and right softkeys.
     */
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts a MIDlet at 240x320 with a record store kept in files under home (none at first). */
    public static void start(String midlet, boolean keepSaves) throws Exception {
        // Old game threads must stop first: they share the statics with the new MIDlet.
        endGames();
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (!keepSaves) {
            // a new phone: no record store, and the menu's tables as the class first holds them
            delete(home);
            // The statics outlive a MIDlet in this JVM, so a fresh phone resets them by hand.
            SquadMenu.unlockedMask = SquadMenu.clearedMask = SquadMenu.ownedMask = 0;
            SquadMenu.matchLength = SquadMenu.vibration = 0;
        }
        Object previous = MIDletBridge.getCurrentMIDlet();
        // --usesystemclassloader loads the MIDlet from this JVM's classes, so tests read its
        // statics directly.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", midlet});
        // the new MIDlet runs once it has replaced the one before and shows a screen that takes keys
        for (int i = 0; i < 200 && !shows(previous); i++) {
            frames(1);
        }
    }

    private static boolean shows(Object previous) {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return midlet != previous && !(midlet instanceof Launcher) && access != null
                && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null;
    }

    /** Ends the game threads of earlier starts, which would go on sharing the game's statics. */
    private static void endGames() throws Exception {
        // STATE_END stops the frame loop at its next check; each thread still inside
        // GameCanvas.run is then joined for up to two seconds.
        GameCanvas.gameState = GameCanvas.STATE_END;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement call : thread.getValue()) {
                if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
                    thread.getKey().join(2000);
                }
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Starts MANUFOOTBALL afresh and waits for its main menu. */
    public static void startGame() throws Exception {
        start("MANUFOOTBALL", false);
        waitForScreen(0);
    }

    /** Presses and releases a key on the screen shown, then lets the game run a few frames. */
    public static void press(int keyCode) throws Exception {
        // the same screen gets the release: a press may already have ended the MIDlet
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Four frames let the game take the key before the next press.
        frames(4);
    }

    /** Presses each key in turn. */
    public static void press(int[] keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    public static void frames(int count) throws Exception {
        // Only sleeps; the game keeps its own frame thread.
        Thread.sleep(count * GameCanvas.FRAME_MILLIS);
    }

    /** Waits up to ten seconds for the menu to show a screen. */
    public static void waitForScreen(int screen) throws Exception {
        for (int i = 0; i < 200 && !(GameCanvas.gameState == GameCanvas.STATE_MENU && SquadMenu.currentScreen == screen); i++) {
            frames(1);
        }
        // Four more frames and a second check catch a screen that was only passed through.
        frames(4);
        if (SquadMenu.currentScreen != screen || GameCanvas.gameState != GameCanvas.STATE_MENU) {
            throw new AssertionError("screen " + SquadMenu.currentScreen + " in state " + GameCanvas.gameState + ", not " + screen);
        }
    }

    /** Whether the MIDlet has ended and the emulator went back to its launcher. */
    public static boolean ended() throws Exception {
        // Up to 100 frames, five seconds.
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
            frames(1);
        }
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** The phone's screen as last painted. */
    public static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (BufferedImage) image.getImage();
    }
}
