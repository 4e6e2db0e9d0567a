import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. Its one thread runs the frames: in the menu it hands the keys pressed since
 * the last frame to SquadMenu, in the match it plays the clock and draws the pitch. It also holds
 * the squad, the career figures and the match state that the menu reads.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /** the menu is being loaded */
    public static final int STATE_LOADING = 0;
    /** the menu is shown and gets the keys */
    public static final int STATE_MENU = 3;
    /** passage into #nextState on the next frame */
    public static final int STATE_PASSAGE = 4;
    /** the match is played */
    public static final int STATE_MATCH = 5;
    /** the game has ended */
    public static final int STATE_END = 8;

    /** time between two frames in milliseconds */
    public static final int FRAME_MILLIS = 50;

    /** real match length as a multiple of the kickoff clock, one entry a match length choice */
    public static final int[] MATCH_LENGTHS = {2, 4, 8};

    /** the MIDlet that owns this canvas */
    public static MANUFOOTBALL midlet;
    /** current state of the game, one of the STATE_ values */
    public static int gameState;
    /** the state entered by the next passage */
    public static int nextState;
    /** how the next passage enters the match: 3 resumes the paused match, 7 it was quit */
    public static int transitionKind;

    /** the team sheet: player ids, the first six start a match */
    public static byte[] teamSheet;
    /** the reserves: player ids */
    public static byte[] reserves;
    /** role of each player, the first byte of his record in plrstats.bin */
    public static byte[] playerRoles = new byte[20];
    /** rating of each player as a 16.16 fraction of 1 */
    public static int[] playerRatings = new int[20];
    /** roles of the six starters of the match */
    public static byte[] starterRoles = new byte[6];
    /** match records of the six men of each side; entry 32 holds the player id */
    public static int[][][] matchRecords = new int[2][6][33];
    /** career passes of each player */
    public static int[] careerPasses;
    /** career saves of each player (the goalkeeper's figure) */
    public static int[] careerSaves;
    /** career shots of each player */
    public static int[] shotCounts;
    /** per side (0 is the player's club): entry 0 the strength, entry 4 the goals */
    public static int[][] teamInfo = new int[2][5];

    /** role icons (frames 0..3) and the squad summary icon (frame 4) */
    public static AnimatedImage roleIcons;
    /** the referee's hand shown with a card */
    public static Image refHandImage;
    /** metrics of the text font; entry 273 is its line height */
    public static int[] fontMetrics = new int[274];

    /** match clock in seconds of play, 0 to 90 minutes */
    public static int elapsedSeconds;
    /** real milliseconds of play left */
    public static int tickMillis;
    /** real milliseconds the whole match lasts */
    public static int matchMillis;
    /** whether the match waits for its kickoff */
    public static boolean kickoffPending;
    /** side of the player's club in the score text (0 named first, 1 second) */
    public static int homeSide;
    /** length-prefixed score text */
    public static byte[] scoreText = new byte[32];

    /** state of the random number generator */
    public static int randomSeed;
    /** this canvas, for the screen size */
    private static GameCanvas screen;

    /** the thread running the frames, or null before it is started */
    private Thread gameThread;
    /** key bits pressed since the last frame */
    private int keys;

    /**
     * Creates the canvas of the MIDlet, full screen.
     *
     * @param midlet the MIDlet that shows it
     */
    public GameCanvas(MANUFOOTBALL midlet) {
        GameCanvas.midlet = midlet;
        screen = this;
        gameState = STATE_LOADING;
        randomSeed = (int) System.currentTimeMillis();
        // the squad of a new game, until the save record is loaded over it
        teamSheet = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Ids 0..9 start on the sheet and 10..19 in the reserves, so each id 0..19 appears once;
        // ids index the twenty-entry player arrays and must stay below 20.
        reserves = new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        careerPasses = new int[20];
        careerSaves = new int[20];
        shotCounts = new int[20];
        setFullScreenMode(true);
    }

    /**
     * Starts the thread that runs the frames; a second call starts no second thread.
     */
    public void startGameThread() {
        // gameThread is never set back to null, so the canvas runs at most one frame thread in its
        // life.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Loads the menu and its save record, then runs one frame every FRAME_MILLIS until the game
     * ends.
     */
    public void run() {
        roleIcons = new AnimatedImage();
        roleIcons.load("/icons.png", "/icons.bin", 20, 16, 16, 0, 0, -1, 0);
        new SquadMenu(this);
        fontMetrics[273] = SquadMenu.fonts[1].getHeight();
        // The ratings below read SquadMenu.playerStats, so they come only after the menu is built
        // and its resources loaded.
        SquadMenu.loadResources();

        // ratings are the mean of the four skill bytes that follow the role in each record
        for (int player = 0; player < 20; ++player) {
            int sum = 0;
            // Each record is five bytes, the role then four skills, so player p's skills sit at p
            // * 5 + 1 to p * 5 + 4; & 255 reads them as 0..255.
            for (int skill = 1; skill < 5; ++skill) {
                sum += SquadMenu.playerStats[player * 5 + skill] & 255;
            }
            // The highest sum is 1020, so the rating runs 0..65536; skills 255, 255, 0, 0 give
            // (510 << 16) / 1020 = 32768, one half. sum << 16 is at most 66846720 and fits an int.
            playerRatings[player] = (sum << 16) / (4 * 255);
        }
        // paint draws the menu only in this state, so nothing is drawn before the ratings exist.
        gameState = STATE_MENU;

        long last = System.currentTimeMillis();
        while (gameState != STATE_END) {
            long now = System.currentTimeMillis();
            if (gameState == STATE_PASSAGE) {
                enterMatch();
            } else if (gameState == STATE_MATCH) {
                // The match gets the real time since the last frame, so its clock keeps real time
                // however long work and sleep take.
                playMatch((int) (now - last), keys);
                keys = 0;
            }
            // last moves on every frame, menu frames too, so the first match frame after a pause
            // counts no menu time.
            last = now;

            repaint();
            // serviceRepaints waits for paint, so the menu handles its keys within this frame,
            // before the sleep.
            serviceRepaints();
            try {
                // The sleep comes on top of the frame's work, so frames are at least FRAME_MILLIS
                // apart.
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Draws the current frame: the menu, which also takes the keys, or the match.
     */
    protected void paint(Graphics g) {
        if (gameState == STATE_MENU) {
            // Read and cleared together so each press reaches the menu once.
            int pressed = keys;
            keys = 0;
            SquadMenu.paint(g, pressed);
        } else if (gameState == STATE_MATCH) {
            paintMatch(g);
        }
    }

    /**
     * Records a key as its bit: 1 left, 2 right, 4 up, 8 down, 0x10 left softkey, 0x20 right
     * softkey, 0x40 fire.
     */
    protected void keyPressed(int keyCode) {
        // The raw codes -6 and -7 are taken as the softkeys ahead of the game action lookup; keys
        // with none of the five game actions set no bit.
        if (keyCode == -6) {
            keys |= 0x10;
        } else if (keyCode == -7) {
            keys |= 0x20;
        } else {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    keys |= 1;
                    break;
                case RIGHT:
                    keys |= 2;
                    break;
                case UP:
                    keys |= 4;
                    break;
                case DOWN:
                    keys |= 8;
                    break;
                case FIRE:
                    keys |= 0x40;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads up to size bytes of a bundled file.
     *
     * @param path path to the resource
     * @param size most bytes to read
     * @return the bytes read, or null when the resource is missing
     */
    public static byte[] readResource(String path, int size) {
        try {
            InputStream in = midlet.getResourceStream(path);
            byte[] buffer = new byte[size];
            int length = 0;
            int count;
            // read may return fewer bytes than asked, so the loop goes on until size bytes or the
            // end; a longer file is cut at size.
            while (length < size && (count = in.read(buffer, length, size - length)) > 0) {
                length += count;
            }
            in.close();
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            return data;
        } catch (Exception e) {
            // A missing resource leaves in null, so the read throws and lands here too; any
            // failure gives null.
            return null;
        }
    }

    public static int getScreenWidth() {
        // screen is set by the constructor; before a canvas exists this throws.
        return screen.getWidth();
    }

    public static int getScreenHeight() {
        return screen.getHeight();
    }

    /**
     * @return the next pseudo-random number, 0..0x7fff
     */
    public static int nextRandom() {
        // Java int arithmetic wraps, so this is a linear congruential step modulo 2^32.
        randomSeed = randomSeed * 1103515245 + 12345;
        // The high bits are used since the low bits of such a generator repeat in short cycles;
        // bit 31 is dropped, giving 0..32767.
        return (randomSeed >>> 16) & 0x7fff;
    }

    /**
     * Draws length bytes of a length-prefixed text from text[1]; a zero byte ends it early.
     */
    public static void drawText(Graphics g, byte[] text, int font, int length, int x, int y, int anchor) {
        StringBuffer line = new StringBuffer();
        // text[0] is the length, so characters start at 1; length must stay below text.length
        // unless a zero byte comes first.
        for (int i = 1; i <= length && text[i] != 0; ++i) {
            line.append((char) (text[i] & 255));
        }
        g.setFont(SquadMenu.fonts[font]);
        g.drawString(line.toString(), x, y, anchor);
    }

    /**
     * Changes the state of the game; 8 ends the MIDlet.
     */
    public static void setGameState(int state) {
        gameState = state;
        // Set first so the frame loop stops at its next check.
        if (state == STATE_END) {
            // notifyDestroyed does not call destroyApp, so it is called here first.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Sets the strength of a side for the match: the player's club from the ratings of its six
     * starters, the opponent from its table entry and the difficulty option.
     */
    public static void applySkillLevel(int side) {
        int strength = 0;
        if (side == 0) {
            for (int slot = 0; slot < 6; ++slot) {
                strength += playerRatings[teamSheet[slot]];
            }
            // The mean of six 16.16 ratings shifted by 8 gives 0..256: six ratings of 32768 give
            // 128.
            strength = (strength / 6) >> 8;
        } else {
            // A table byte 0..255 plus 40 a difficulty step above 1: difficulty 2 adds 40, 0 takes
            // 40 off.
            strength = (SquadMenu.teamStrengths[SquadMenu.selectedTeam] & 255) + (SquadMenu.difficulty - 1) * 40;
        }
        teamInfo[side][0] = strength;
    }

    /**
     * Starts the score of a new match with the player's club on the given side of the text.
     */
    public static void setHomeSide(int side) {
        homeSide = side;
        teamInfo[0][4] = 0;
        teamInfo[1][4] = 0;
    }

    /**
     * Builds the score text from the short names, in the toss's order, and the goals.
     */
    public static void updateScoreText() {
        byte[] first = SquadMenu.teamNames[0];
        byte[] second = SquadMenu.teamNames[1];
        // teamNames[0] is always named first, but the goals beside it are those of side homeSide,
        // so the two must agree.
        byte[] text = (new String(first, 1, first[0]) + "  " + teamInfo[homeSide][4] + " - "
                + teamInfo[1 - homeSide][4] + "  " + new String(second, 1, second[0])).getBytes();
        // The text must be at most 31 bytes or the copy throws; the length byte is signed when
        // read back.
        scoreText[0] = (byte) text.length;
        System.arraycopy(text, 0, scoreText, 1, text.length);
    }

    /**
     * Frees the match's own art; when the match is over for good, also its clock.
     */
    public static void releaseAssets(boolean dropMatch) {
        refHandImage = null;
        if (dropMatch) {
            elapsedSeconds = 0;
            kickoffPending = false;
        }
        System.gc();
    }

    /**
     * The passage into the match: the menu is unloaded, and unless the paused match goes on, a
     * new match gets its clock.
     */
    private static void enterMatch() {
        // The menu is unloaded before the referee image loads, so both are never held at once.
        SquadMenu.unloadResources();
        try {
            refHandImage = Image.createImage("/ref.png");
        } catch (Exception e) {
            // Nothing in run catches this, so a missing image ends the frame thread.
            throw new RuntimeException(e.toString());
        }
        // transitionKind 3 resumes a paused match with its clock as it was.
        if (transitionKind != 3) {
            // tickMillis holds the base clock on entry: 12000 with choice 2 gives 96000 ms for 90
            // minutes. A base of 0 would make matchMillis 0 and divide by zero in playMatch.
            matchMillis = tickMillis * MATCH_LENGTHS[SquadMenu.matchLength];
            tickMillis = matchMillis;
            elapsedSeconds = 0;
        }
        // Cleared so a later passage starts a new match unless it is set to 3 again.
        transitionKind = 0;
        gameState = nextState;
    }

    /**
     * Plays millis of the match: a softkey pauses it, and when the clock runs out the result is
     * recorded.
     */
    private static void playMatch(int millis, int pressed) {
        // 0x30 is either softkey; returning before the clock moves keeps the paused time exact.
        if ((pressed & 0x30) != 0) {
            SquadMenu.loadResources();
            SquadMenu.openScreen(8, SquadMenu.currentScreen);
            gameState = STATE_MENU;
            return;
        }
        if (kickoffPending) {
            kickoffPending = false;
            MatchEngine.kickOff(homeSide);
        }
        // Vibrates 400 ms when play returns 8 and the vibration option is 0.
        if (MatchEngine.play(millis) == 8 && SquadMenu.vibration == 0) {
            Display.getDisplay(midlet).vibrate(400);
        }
        tickMillis -= millis;
        if (tickMillis <= 0) {
            // Clamped so the clock stops at 90:00 and full time runs on one frame only.
            tickMillis = 0;
        }
        // 90 minutes are 5400 seconds; long keeps the product exact. 48000 of 96000 ms played
        // gives 2700 s, 45:00.
        elapsedSeconds = (int) ((long) (matchMillis - tickMillis) * 5400 / matchMillis);
        if (tickMillis == 0) {
            // false keeps the clock; the menu is reloaded before the result is recorded.
            releaseAssets(false);
            SquadMenu.loadResources();
            SquadMenu.recordMatchResult();
            gameState = STATE_MENU;
        }
    }

    /**
     * Draws the pitch, the ball, the score text, the clock and the event being shown.
     */
    private static void paintMatch(Graphics g) {
        int width = getScreenWidth();
        int height = getScreenHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x2a8a2a);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        // drawRect covers width + 1 pixels, so lines run from x 10 to width - 11 and y 30 to
        // height - 31; at 240 by 320, 10..229 and 30..289.
        g.drawRect(10, 30, width - 21, height - 61);
        g.drawLine(10, height >> 1, width - 11, height >> 1);
        g.drawArc((width >> 1) - 25, (height >> 1) - 25, 50, 50, 0, 360);
        // The 8-pixel ball sits at the centre, moved down by ballPosition.
        g.fillArc((width >> 1) - 4, (height >> 1) - 4 + MatchEngine.ballPosition, 8, 8, 0, 360);

        drawText(g, scoreText, 1, scoreText[0], width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        int minutes = elapsedSeconds / 60;
        g.drawString((minutes < 10 ? "0" : "") + minutes + ":" + (elapsedSeconds % 60 < 10 ? "0" : "")
                + elapsedSeconds % 60, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);

        if (MatchEngine.event != 0) {
            SquadMenu.drawEventMessage(g, MatchEngine.event);
            // Only events of side 0, the player's club, name a player.
            if (MatchEngine.eventSide == 0) {
                SquadMenu.drawPlayerName(g, MatchEngine.eventSlot);
            }
        }
    }
}
