/*
 * Checks the menus through the emulator: the first screen, the advert MIDlet, cursor wrap,
 * options, help pages, the progress screen and quitting. Tests of saving end the MIDlet, reset the
 * statics by hand, then restart with keepSaves true. After that, only the record store can bring
 * the values back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, menu navigation, options, help, progress and quit, through the real MIDlets.
 */
public class MenuTest {

    @Test
    public void startsOnTheMainMenu() throws Exception {
        Phone.startGame();
        // Six items are shown, with the cursor on the first.
        assertEquals(6, SquadMenu.itemCount);
        assertEquals(0, SquadMenu.cursorIndex);
    }

    @Test
    public void advertLeadsIntoTheGameOrEndsIt() throws Exception {
        // The false argument clears the saves, and the advert MIDlet runs before the game.
        Phone.start("ExtendTorpedoMidlet", false);
        Phone.frames(10);
        assertTrue(current() instanceof AdvertTorpedoLi);
        // FIRE on the advert is expected to hand the display to the game's canvas.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        assertTrue(current() instanceof GameCanvas);

        // UP from item 0 wraps to item 5, quit.
        Phone.press(new int[] {Phone.UP, Phone.FIRE});
        assertTrue(Phone.ended());
        Phone.start("ExtendTorpedoMidlet", false);
        Phone.frames(10);
        // The right softkey on the advert ends the MIDlet at once.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.ended());
    }

    private static Object current() {
        // Returns the displayable that the running MIDlet shows.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    @Test
    public void cursorWrapsAndBackReturns() throws Exception {
        Phone.startGame();
        Phone.press(Phone.UP);
        assertEquals(5, SquadMenu.cursorIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, SquadMenu.cursorIndex);
        // Three DOWNs reach item 3, the options screen, and SOFT_RIGHT returns to the main menu.
        Phone.press(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        Phone.waitForScreen(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
        // the options have no left softkey: fire does nothing there
        Phone.press(new int[] {Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE});
        // The second FIRE left the options screen in place.
        Phone.waitForScreen(1);
    }

    @Test
    public void optionsAreSavedAndShownAfterANewStart() throws Exception {
        Phone.startGame();
        Phone.press(new int[] {Phone.UP, Phone.UP, Phone.UP, Phone.FIRE});
        Phone.waitForScreen(1);
        // difficulty wraps from Normal to Easy to Hard; length to Normal; vibration to Off
        Phone.press(new int[] {Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT});
        // selection[0] is the difficulty choice, where index 2 is Hard.
        assertEquals(2, SquadMenu.selection[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
        // difficulty takes the choice when the options screen is left.
        assertEquals(2, SquadMenu.difficulty);

        Phone.press(new int[] {Phone.UP, Phone.FIRE});
        assertTrue(Phone.ended());
        // These are zeroed so that only the saved record can bring them back.
        SquadMenu.matchLength = SquadMenu.vibration = 0;
        Phone.start("MANUFOOTBALL", true);
        Phone.waitForScreen(0);
        Phone.press(new int[] {Phone.UP, Phone.UP, Phone.UP, Phone.FIRE});
        Phone.waitForScreen(1);
        // The values expected are Hard, the Normal length and vibration Off.
        assertArrayEquals(new int[] {2, 1, 1}, new int[] {SquadMenu.selection[0], SquadMenu.selection[1], SquadMenu.selection[2]});
    }

    @Test
    public void everyHelpTopicOpensItsPage() throws Exception {
        Phone.startGame();
        // Two UPs from item 0 wrap to item 4, the help screen.
        Phone.press(new int[] {Phone.UP, Phone.UP, Phone.FIRE});
        Phone.waitForScreen(2);
        int page = 0;
        for (int topic = 0; topic < 7; topic++) {
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(3);
            // The byte at rowsOffset holds the page's id, so topics 0 to 6 map to pages 42 to 48.
            page = SquadMenu.menuData[SquadMenu.rowsOffset] & 255;
            assertEquals(42 + topic, page);
            if (topic == 0) {
                // the first page is longer than its area: down shows the next page, up the first
                Phone.press(Phone.DOWN);
                assertTrue(SquadMenu.firstVisible > 0);
                Phone.press(Phone.UP);
                assertEquals(0, SquadMenu.firstVisible);
            } else if (topic == 6) {
                Phone.press(Phone.DOWN);
                assertEquals(0, SquadMenu.firstVisible);
            }
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(2);
            // Back is expected to put the cursor on the first topic, so topic + 1 DOWNs reach the
            // next one.
            for (int down = 0; down <= topic; down++) {
                Phone.press(Phone.DOWN);
            }
        }
    }

    @Test
    public void progressShowsTheSaveRecord() throws Exception {
        Phone.startGame();
        // eleven teams beaten, a streak of 2 with a best of 5, twelve players owned, nine teams unlocked
        SquadMenu.clearedMask = 0x7ff;
        SquadMenu.progressStats[1] = 2;
        SquadMenu.progressStats[2] = 5;
        SquadMenu.ownedMask = 0xfff;
        SquadMenu.unlockedMask = 0x3f0007;
        // The options are opened and left again, then the game quits, which writes the save
        // record.
        Phone.press(new int[] {Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT});
        Phone.press(new int[] {Phone.UP, Phone.FIRE});
        assertTrue(Phone.ended());
        SquadMenu.clearedMask = SquadMenu.ownedMask = SquadMenu.unlockedMask = 0;
        SquadMenu.progressStats[1] = SquadMenu.progressStats[2] = 0;

        Phone.start("MANUFOOTBALL", true);
        Phone.waitForScreen(0);
        // Two DOWNs reach item 2, the progress screen.
        Phone.press(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE});
        Phone.waitForScreen(14);
        // 12 is the number of bits set in 0xfff, and 9 is the number set in 0x3f0007 (6 + 3).
        assertArrayEquals(new int[] {50, 2, 5, 12, 9}, SquadMenu.progressStats);
    }

    @Test
    public void quitSavesTheSquadAndEnds() throws Exception {
        Phone.startGame();
        // The first starter and the first reserve change places in memory only, before the quit
        // saves them.
        GameCanvas.teamSheet[0] = 10;
        GameCanvas.reserves[0] = 0;
        Phone.press(new int[] {Phone.UP, Phone.FIRE});
        assertTrue(Phone.ended());
        // Undone here, so that after the restart only the record store can show the swap.
        GameCanvas.teamSheet[0] = 0;
        GameCanvas.reserves[0] = 10;

        Phone.start("MANUFOOTBALL", true);
        Phone.waitForScreen(0);
        assertEquals(10, GameCanvas.teamSheet[0]);
        assertEquals(0, GameCanvas.reserves[0]);
    }
}
