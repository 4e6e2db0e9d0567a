/*
 * Drives the MANUFOOTBALL MIDlet in Phone's headless emulator to check the match loop: kickoff,
 * score text, clock, the strength and length options, goals with vibration, pausing, resuming,
 * quitting and full time. Each test starts with Phone.startGame, which clears the record store,
 * then walks the menu by screen numbers. The tests read and set GameCanvas and SquadMenu statics
 * directly, since the game runs on this JVM's classes. Helpers bound every wait in frames, so a
 * stuck state fails an assertion rather than hanging.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Kick-off, play, pause, resume, quit and full time, through the real MIDlet.
 */
public class MatchTest {

    /** From the main menu: Play, the team under the cursor, the toss, then Kick off. */
    private static void kickOff() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5);
        Phone.press(Phone.FIRE);
        // The toss animates before screen 17 appears, so this waits up to 400 frames (20 s),
        // longer than waitForScreen's 200.
        for (int i = 0; i < 400 && SquadMenu.currentScreen != 17; i++) {
            Phone.frames(1);
        }
        Phone.waitForScreen(17);
        Phone.press(Phone.FIRE);
        waitForMatch();
    }

    private static void waitForMatch() throws Exception {
        // enterMatch runs only on the frame after the passage state is set, so the match state
        // shows up a frame or more after the kickoff key.
        for (int i = 0; i < 100 && GameCanvas.gameState != GameCanvas.STATE_MATCH; i++) {
            Phone.frames(1);
        }
        assertEquals(GameCanvas.STATE_MATCH, GameCanvas.gameState);
    }

    private static String score() {
        // Byte 0 of scoreText is the length that updateScoreText stores.
        return new String(GameCanvas.scoreText, 1, GameCanvas.scoreText[0]);
    }

    /** Waits for the clock to run out and the menu to come back. */
    private static void fullTime() throws Exception {
        // With a kickoff clock of 12000 ms at the shortest length, a match lasts 24000 ms, about
        // 480 frames, so 800 frames leaves room.
        for (int i = 0; i < 800 && GameCanvas.gameState != GameCanvas.STATE_MENU; i++) {
            Phone.frames(1);
        }
        // Full time is expected to end on screen 15, the statistics screen that the pause test
        // also opens.
        Phone.waitForScreen(15);
    }

    @Test
    public void kickOffShowsTheTeamsInTheTossOrderAndTheClockRuns() throws Exception {
        Phone.startGame();
        kickOff();
        // The toss sets homeSide, which decides whether the club or the opponent is named first in
        // the text.
        assertEquals(SquadMenu.tossResult == 0 ? "YOU  0 - 0  PIN" : "PIN  0 - 0  YOU", score());
        int clock = GameCanvas.elapsedSeconds;
        // Twenty frames are about 1000 ms, and over a 24000 ms match that is 1000 × 5400 / 24000 =
        // 225 seconds of play.
        Phone.frames(20);
        assertTrue(GameCanvas.elapsedSeconds > clock);
    }

    @Test
    public void optionsSetStrengthAndLength() throws Exception {
        Phone.startGame();
        // Three UPs from item 0 wrap round the six items to item 3, the options screen.
        Phone.press(new int[] {Phone.UP, Phone.UP, Phone.UP, Phone.FIRE});
        // RIGHT raises difficulty to Hard. DOWN then LEFT wraps the length from index 0 to 2, and
        // SOFT_RIGHT goes back.
        Phone.press(new int[] {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.SOFT_RIGHT});
        Phone.waitForScreen(0);
        kickOff();
        // Team 19 is under the cursor on a new phone, and Hard adds (2 - 1) × 40 to its table
        // strength.
        assertEquals((SquadMenu.teamStrengths[19] & 255) + 40, GameCanvas.teamInfo[1][0]);
        int ratings = 0;
        for (int slot = 0; slot < 6; slot++) {
            ratings += GameCanvas.playerRatings[GameCanvas.teamSheet[slot]];
        }
        // Ratings are 16.16 fractions, so a mean of 0x8000 (one half) gives 0x8000 >> 8 = 128.
        assertEquals(ratings / 6 >> 8, GameCanvas.teamInfo[0][0]);
        // The longest length multiplies the 12000 ms kickoff clock by MATCH_LENGTHS[2], which is
        // 8.
        assertEquals(12000 * 8, GameCanvas.matchMillis);
    }

    @Test
    public void goalsChangeTheScoreAndVibrate() throws Exception {
        Phone.startGame();
        kickOff();
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = {0};
        // The proxy forwards every Device call to the real device and counts the vibrate calls.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations[0]++;
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            // a far stronger club, and a seed with which it scores within six actions wherever the ball is
            GameCanvas.teamInfo[0][0] = 5000;
            GameCanvas.teamInfo[1][0] = 1;
            GameCanvas.randomSeed = 550;
            // Stops at the club's first goal, or after 300 frames.
            for (int i = 0; i < 300 && GameCanvas.teamInfo[0][4] == 0; i++) {
                Phone.frames(1);
            }
        } finally {
            // The real device is restored even when the loop throws.
            DeviceFactory.setDevice(device);
        }
        assertTrue(GameCanvas.teamInfo[0][4] > 0);
        // The goal count stands between spaces in the score text.
        assertTrue(score().indexOf(" " + GameCanvas.teamInfo[0][4] + " ") >= 0);
        assertEquals(GameCanvas.teamInfo[0][4], SquadMenu.matchStats[0]);
        // Phone.start set vibration to 0, and playMatch vibrates only when that option is 0.
        assertTrue(vibrations[0] > 0);
    }

    @Test
    public void pauseShowsStatisticsThenResumesOrQuits() throws Exception {
        Phone.startGame();
        kickOff();
        Phone.frames(20);
        // The left softkey sets key bit 0x10, which playMatch's 0x30 test turns into pause screen
        // 8.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(8);
        int clock = GameCanvas.elapsedSeconds;
        String score = score();
        // DOWN then FIRE on the pause menu opens statistics screen 15.
        Phone.press(new int[] {Phone.DOWN, Phone.FIRE});
        Phone.waitForScreen(15);
        // Entries 8 and 9 of the match statistics are expected to split 100 between them.
        assertEquals(100, SquadMenu.matchStats[8] + SquadMenu.matchStats[9]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8);
        // The clock stands still because playMatch runs only in the match state.
        assertEquals(clock, GameCanvas.elapsedSeconds);

        Phone.press(Phone.FIRE);
        waitForMatch();
        // Resuming keeps the clock, and 200 seconds of play is under 900 ms of a 24000 ms match.
        assertTrue(GameCanvas.elapsedSeconds - clock < 200);
        // The first three characters are the first name, so the toss order survives the pause.
        assertEquals(score.substring(0, 3), score().substring(0, 3));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8);
        // UP from the first pause item wraps to quit.
        Phone.press(new int[] {Phone.UP, Phone.FIRE});
        Phone.waitForScreen(0);
        Phone.frames(20);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
        assertEquals(0, SquadMenu.clearedMask);
        // A quit match counts as no win, so the best streak stays 0.
        assertEquals(0, SquadMenu.progressStats[2]);
    }

    @Test
    public void fullTimeRecordsWinsAndLosses() throws Exception {
        Phone.startGame();
        // the bottom row's other two teams are beaten already: beating the first unlocks the row above
        SquadMenu.clearedMask = 3 << 20;
        kickOff();
        // Twenty goals make full time a win by more than five.
        GameCanvas.teamInfo[0][4] = 20;
        fullTime();
        assertTrue((SquadMenu.clearedMask & 1 << 19) != 0);
        // Entry 1 is the current streak, now one win.
        assertEquals(1, SquadMenu.progressStats[1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(18);
        // a win by more than five: the first four reports
        assertEquals(0, ((SquadMenu.menuData[SquadMenu.rowsOffset] & 255) - 65) >> 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);

        kickOff();
        // The win is expected to unlock bits 16 to 18 and set owned bit 11.
        assertEquals(0x70000, SquadMenu.unlockedMask & 0x70000);
        assertTrue((SquadMenu.ownedMask & 1 << 11) != 0);
        GameCanvas.teamInfo[1][4] = 20;
        fullTime();
        // The loss ends the streak, while entry 2 keeps the best of 1.
        assertEquals(0, SquadMenu.progressStats[1]);
        assertEquals(1, SquadMenu.progressStats[2]);
    }
}
