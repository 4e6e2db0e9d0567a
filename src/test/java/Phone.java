import java.awt.image.BufferedImage;
import java.io.File;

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

    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts a MIDlet at 240x320 with a record store kept in files under home (none at first). */
    public static void start(String midlet, boolean keepSaves) throws Exception {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (!keepSaves) {
            // a new phone: no record store, and the menu's tables as the class first holds them
            delete(home);
            SquadMenu.unlockedMask = SquadMenu.clearedMask = SquadMenu.ownedMask = 0;
            SquadMenu.matchLength = SquadMenu.vibration = 0;
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", midlet});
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

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(4);
    }

    /** Presses each key in turn. */
    public static void press(int[] keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    public static void frames(int count) throws Exception {
        Thread.sleep(count * GameCanvas.FRAME_MILLIS);
    }

    /** Waits up to ten seconds for the menu to show a screen. */
    public static void waitForScreen(int screen) throws Exception {
        for (int i = 0; i < 200 && !(GameCanvas.gameState == GameCanvas.STATE_MENU && SquadMenu.currentScreen == screen); i++) {
            frames(1);
        }
        frames(4);
        if (SquadMenu.currentScreen != screen || GameCanvas.gameState != GameCanvas.STATE_MENU) {
            throw new AssertionError("screen " + SquadMenu.currentScreen + " in state " + GameCanvas.gameState + ", not " + screen);
        }
    }

    /** Whether the MIDlet has ended and the emulator went back to its launcher. */
    public static boolean ended() throws Exception {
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
