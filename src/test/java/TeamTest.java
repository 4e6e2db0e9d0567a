import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Choosing the opponent, the team sheet, substitutes and the coin toss, through the real MIDlet.
 */
public class TeamTest {

    @Test
    public void chooseAnOpponent() throws Exception {
        Phone.startGame();
        // Team 20 counts as beaten.
        SquadMenu.clearedMask = 1 << 20;
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        // the bottom row is under the cursor and four rows are in view
        assertEquals(9, SquadMenu.cursorIndex);
        // With the cursor on row 9 and four rows in view, rows 6 to 9 show.
        assertEquals(6, SquadMenu.topItem);
        assertEquals(19, SquadMenu.selectedTeam);
        // left walks the row round to its last team; a beaten team is marked
        Phone.press(Phone.LEFT);
        assertEquals(21, SquadMenu.selectedTeam);
        // Team 20, one 65-pixel column right of team 19, carries the beaten mark; team 19 does
        // not.
        assertEquals(0x28c828, Phone.screen().getRGB(34 + 65 + 9, 231 + 11) & 0xffffff);
        assertEquals(0x28c828 == (Phone.screen().getRGB(34 + 9, 231 + 11) & 0xffffff), false);

        // a locked team cannot be chosen
        Phone.press(Phone.UP);
        assertEquals(16, SquadMenu.selectedTeam);
        // Fire on a locked team keeps the opponent screen, 10.
        Phone.press(Phone.FIRE);
        assertEquals(10, SquadMenu.currentScreen);
        // the rows scroll once the cursor passes the top of the view
        Phone.press(new int[] {Phone.UP, Phone.UP, Phone.UP});
        // The cursor passing above row 6 makes the view start at row 5.
        assertEquals(5, SquadMenu.topItem);

        Phone.press(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        Phone.waitForScreen(5);
        assertEquals(21, SquadMenu.selectedTeam);
    }

    @Test
    public void teamSheetSwapsAndShowsPlayers() throws Exception {
        Phone.startGame();
        Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
        Phone.waitForScreen(9);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(11);
        // Fire, two downs and fire swap sheet slots 0 and 2.
        Phone.press(new int[] {Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        assertEquals(2, GameCanvas.teamSheet[0]);
        assertEquals(0, GameCanvas.teamSheet[2]);
        // the summary bar shows the rating of the player under the cursor
        assertEquals(GameCanvas.playerRatings[0] * 100 >> 16, SquadMenu.gauge.percent);

        Phone.press(Phone.RIGHT);
        // The right softkey closes the info panel before it leaves the screen.
        assertTrue(SquadMenu.showInfo);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(SquadMenu.showInfo);
        assertEquals(11, SquadMenu.currentScreen);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(9);
    }

    @Test
    public void substitutesChangePlacesWithOwnedReserves() throws Exception {
        Phone.startGame();
        Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
        Phone.waitForScreen(9);
        Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
        Phone.waitForScreen(12);
        // pick the sheet's third player, then step back and pick him again
        Phone.press(new int[] {Phone.RIGHT, Phone.RIGHT, Phone.FIRE});
        Phone.waitForScreen(13);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(12);
        // Stepping back clears the pick.
        assertEquals(0, SquadMenu.swapStage);
        Phone.press(new int[] {Phone.RIGHT, Phone.RIGHT, Phone.FIRE});
        Phone.waitForScreen(13);

        // the second reserve is not owned yet: refused, and the grid starts again at the first
        Phone.press(new int[] {Phone.RIGHT, Phone.FIRE});
        assertEquals(1, SquadMenu.swapStage);
        Phone.press(Phone.FIRE);
        // The first reserve is owned: fire picks him, a second fire makes the swap.
        assertEquals(2, SquadMenu.swapStage);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(12);
        // Player 10 takes slot 2, player 2 the first reserve place.
        assertEquals(10, GameCanvas.teamSheet[2]);
        assertEquals(2, GameCanvas.reserves[0]);
    }

    @Test
    public void coinTossSettlesOnAFace() throws Exception {
        Phone.startGame();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        int highest = 0;
        for (int i = 0; i < 200 && SquadMenu.currentScreen == 16; i++) {
            // The slide offset must pass 100 during the toss before it settles on screen 17.
            highest = Math.max(highest, SquadMenu.slideOffset);
            Phone.frames(1);
        }
        assertTrue(highest > 100);
        Phone.waitForScreen(17);
        assertTrue(SquadMenu.tossDone);
        assertEquals(1, SquadMenu.itemCount);
    }
}
