/*
 * Runs the front-end menus of a football game. Every screen's layout, text and actions come from
 * one binary resource, menuData, which is found through a small chunk table and is also patched at
 * run time. The canvas calls paint once per frame: while the redraw counter is positive it redraws
 * fully into an off-screen buffer and onto the display, then it does a partial pass for animated
 * badges, handles the pressed keys and starts a match if one is pending. Selections go through
 * handleSelect and applyAction, which change squad state and reopen screens via openScreen;
 * openScreen runs a per-screen enter hook before it lays out wrapped text and item positions.
 * Custom rows such as team grids, squad lists, the coin toss and statistics are drawn in
 * drawCustomItem. Progress lives in a single-record store that loadProgress and saveProgress read
 * and write in the same 292-byte order; loadResources must run before the first paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SquadMenu {
    public static Image bgImage;
    public static Image bottomImage;
    public static Image speechImage;
    /**
     * Whole menu resource, read as little-endian ints: a chunk table at offset 0 leads to text
     * records (chunk 0), string groups (chunk 1), screen headers (chunk 2) and area layouts (chunk
     * 4). Screen headers are written at run time: byte 4 holds the back screen, byte 5 the saved
     * cursor, and some screens get the text id of their first row replaced.
     */
    public static byte[] menuData;
    /**
     * Output of formatInt, ended by a zero byte that drawStringBytes stops at.
     */
    public static byte[] numberText;
    public static byte[] digitBuf;
    /**
     * Scratch characters for drawing and measuring; wrapText also builds the current line here,
     * indexed from the line start.
     */
    public static char[] charBuf;
    /**
     * Shared per-screen array: entries hold the chosen index of each choice item, but once
     * refreshMenu wraps a text row the low entries hold that row's line lengths, with bit 16 set
     * on lines that end in a newline. openScreen zeroes all 100 entries before the enter hook
     * runs.
     */
    public static int[] selection;
    public static int currentScreen;
    public static int scrollX;
    public static int scrollMax;
    /**
     * When true the cursor jumps from the first item to the last and back; bit 0 of the layout
     * flag byte clears it.
     */
    public static boolean cursorWraps;
    public static boolean startMatchPending;
    /**
     * Coin height above its base position in pixels; slideVelocity is added to it once per
     * animated frame and then lowered by one.
     */
    public static int slideOffset;
    public static int slideVelocity;
    /**
     * Either 0 or 1; refreshScreen puts the selected team first and passes side 1 to setHomeSide
     * when it is 1.
     */
    public static int tossResult = 0;
    public static int tossCountdown = 0;
    public static boolean slideArrived = false;
    public static boolean tossDone = false;
    /**
     * Read and then cleared by openScreen; it is set right before reopening a screen whose stored
     * back link must stay.
     */
    public static boolean keepBackScreen;
    public static byte[][] playerNames;
    public static byte[][] eventMessages;
    public static byte[][] teamNames;
    public static byte[][] sideLabels;
    public static int clubTeam;
    public static int selectedTeam;
    public static GameCanvas canvas;
    public static Font[] fonts;
    public static int[] fontHeights;
    /**
     * Back target of the current screen, read from byte 4 of its header; some enter hooks and
     * actions overwrite it afterwards.
     */
    public static int backScreen;
    public static int topItem;
    public static int cursorIndex;
    /**
     * First row shown in the layout's scrolling area, used only on screens that have neither items
     * nor a wrapped text row.
     */
    public static int scrollRow;
    /**
     * Set to 1 when text or items exceed their area; drawScreen then shows the scroll marker in
     * the bottom strip.
     */
    public static int overflow;
    public static int targetScreen;
    public static int itemCount;
    /**
     * Offset of the 4-byte item records (text id, type, choice group or target, action or custom
     * kind), which follow the row records.
     */
    public static int instructionOffset;
    public static int itemArea;
    /**
     * Offset of the 18-byte area record that holds the items.
     */
    public static int itemAreaOffset;
    /**
     * Top of each item relative to the item area, plus the total height stored at index itemCount.
     */
    public static short[] itemTops;
    public static int rowCount;
    /**
     * Offset of the 4-byte row records (text id, type, hint, custom kind), which start 18 bytes
     * into the screen header.
     */
    public static int rowsOffset;
    public static Image mysImage;
    public static Image[] headImages;
    public static Image[] badgeImages;
    public static Image[] badgeFrames;
    public static Graphics[] badgeGraphics;
    /**
     * Six bytes per animation frame: width, height, source x, source y, x offset and y offset.
     */
    public static byte[][] badgeData;
    /**
     * Current animation frame of each badge; drawScreen cycles it through 16 values.
     */
    public static byte[] badgeFrameIdx;
    /**
     * First wrapped line shown; handleKeys moves it a page at a time.
     */
    public static int firstVisible;
    /**
     * Number of lines that the latest wrapText call produced.
     */
    public static int lineTotal;
    /**
     * Every drawScreen call lowers this by one, and paint does a full redraw only while it is
     * positive, so animating custom rows set it again on each full draw to keep the redraws
     * coming.
     */
    public static int redraw;
    public static int tossDelay;
    /**
     * Fourteen counters in pairs, first team at the even index and second team at the odd one;
     * they are cleared when a match starts, and entries 8 and 9 are computed from 10 and 11 when
     * screen 15 opens.
     */
    public static int[] matchStats;
    /**
     * Entry 0 is the cleared-team percentage, 1 the current run of wins, 2 the best run, 3 the
     * owned player count and 4 the unlocked team count; only 1 and 2 are saved.
     */
    public static int[] progressStats;
    /**
     * Together with matchLength and vibration, edited on screen 1 and saved when that screen is
     * left.
     */
    public static int difficulty;
    public static int matchLength;
    public static int vibration;
    /**
     * Frame of teamSprite for each of the 22 teams, used only while that team is unlocked; locked
     * teams show frame 2.
     */
    public static byte[] teamSpriteFrames = {12, 0, 7, 12, 5, 7, 3, 10, 7, 6, 12, 3, 9, 5, 4, 11, 4, 3, 13, 14, 8, 1};
    public static byte[] teamStrengths = {-56, -61, -66, -71, -76, -81, -86, -88, -91, -91, -98, -101, -104, -105, -106, -108,
            -110, -112, -126, 125, 125, 125};
    public static byte[] playerStats;
    /**
     * Bit per team that can be picked; unlockedMask, clearedMask and ownedMask are all saved and
     * only ever gain bits through setBit.
     */
    public static int unlockedMask = 0;
    /**
     * Bit per team beaten with that team selected, set in recordMatchResult.
     */
    public static int clearedMask = 0;
    /**
     * Bit per player id; unowned players are shown as a blank block and named with entry 20.
     */
    public static int ownedMask = 0;
    public static ProgressBar gauge;
    public static ImageWidget scrollTrack;
    public static ImageWidget scrollThumb;
    public static ImageWidget teamCursor;
    public static ImageWidget focusMark;
    public static ImageWidget clearedTick;
    public static SlidingImage panelCursor;
    public static SlidingImage panelFill;
    public static SlidingImage scrollArrows;
    public static SlidingImage panelTitle;
    public static SlidingImage insetFrame;
    public static AnimatedImage squadSprite;
    public static AnimatedImage teamSprite;
    public static AnimatedImage coinSprite;
    public static boolean benchMode;
    public static boolean showInfo;
    public static boolean pickingFirst;
    public static boolean teamAvailable;
    /**
     * Step of a multi-select swap: 0 means nothing chosen, 1 the first slot chosen, 2 waiting for
     * confirmation; reaching 3 performs the swap and goes back to 0.
     */
    public static int swapStage;
    public static int swapFirst;
    public static int swapSecond;
    /**
     * Word count and line index of the word-by-word reveal on screen 18, advanced from lastTimeMs
     * in 200 ms steps.
     */
    public static int revealedWords;
    public static int revealLine;
    public static int lastTimeMs;
    /**
     * Font index of the area being drawn, set by drawScreen and read by the speech bubble.
     */
    public static int currentFont;

    /**
     * Sets up fonts and per-match buffers, then loads saved progress. The defaults set just before
     * loadProgress stay in place when no store exists, because loadProgress ignores its failures.
     */
    public SquadMenu(GameCanvas canvas) {
        fonts = new Font[3];
        fontHeights = new int[3];
        matchStats = new int[14];
        progressStats = new int[5];
        playerNames = new byte[6][17];
        eventMessages = new byte[6][16];
        sideLabels = new byte[2][16];
        teamNames = new byte[2][6];
        SquadMenu.canvas = canvas;
        clubTeam = 22;
        teamAvailable = false;
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        for (int loop = 0; loop < 3; ++loop) {
            fontHeights[loop] = fonts[loop].getHeight();
        }

        System.gc();
        progressStats[1] = 0;
        progressStats[2] = 0;
        difficulty = 1;
        loadProgress();
        // Teams 19 to 21 are unlocked and player ids 0 to 10 owned on every start, ORed over
        // whatever was loaded.
        unlockedMask = setBit(unlockedMask, 21, 1);
        unlockedMask = setBit(unlockedMask, 20, 1);
        unlockedMask = setBit(unlockedMask, 19, 1);

        for (int loop = 0; loop < 11; ++loop) {
            ownedMask = setBit(ownedMask, loop, 1);
        }
    }

    /**
     * Loads everything the menus need and opens screen 0; any failure is rethrown as a
     * RuntimeException that carries only the message text. It must run before paint, because
     * drawing and openScreen read menuData, selection and itemTops.
     */
    public static void loadResources() {
        System.gc();

        try {
            menuData = GameCanvas.readResource("/menu_en.bin", 9428);
            playerStats = GameCanvas.readResource("/plrstats.bin", 100);

            // plrstats.bin holds 20 records of 5 bytes; only byte 0 of each is copied, into
            // playerRoles.
            for (int i = 0; i < 20; ++i) {
                GameCanvas.playerRoles[i] = playerStats[i * 5 + 0];
            }

            createSprites();
            itemTops = new short[100];
            selection = new int[100];
            headImages = new Image[2];
            charBuf = new char[128];
            numberText = new byte[32];
            digitBuf = new byte[16];
            bgImage = Image.createImage("/bg.png");
            mysImage = Image.createImage("/mys.png");
            headImages[0] = Image.createImage("/hd.png");
            bottomImage = Image.createImage("/fge.png");
            speechImage = Image.createImage("/spe.png");
            System.gc();
            badgeImages = new Image[1];
            badgeFrames = new Image[1];
            badgeGraphics = new Graphics[1];
            badgeData = new byte[1][];
            badgeFrameIdx = new byte[1];

            for (int j = 0; j >= 0; --j) {
                badgeFrameIdx[j] = 0;
            }

            badgeImages[0] = Image.createImage("/bdgs.png");
            // A 48x48 mutable image whose Graphics receives the first full drawScreen pass of each
            // redraw; row type 11 draws it under the animated badge.
            badgeFrames[0] = Image.createImage(48, 48);
            badgeGraphics[0] = badgeFrames[0].getGraphics();
            badgeData[0] = GameCanvas.readResource("/bdgs.bin", 96);
            GameCanvas.roleIcons.tick = 0;
            // Opens screen 0 with itself as back target; needs selection and itemTops, which were
            // allocated above.
            openScreen(0, 0);
            System.gc();
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Drops every resource reference so the garbage collector can reclaim the memory; it
     * dereferences headImages and the sprites, so loadResources must have run first.
     */
    public static void unloadResources() {
        menuData = null;
        playerStats = null;
        bgImage = null;
        mysImage = null;
        headImages[0] = null;
        headImages[1] = null;
        headImages = null;
        itemTops = null;
        selection = null;
        charBuf = null;
        numberText = null;
        digitBuf = null;
        bottomImage = null;
        speechImage = null;
        releaseSprites();

        for (int loop = 0; loop < 1; ++loop) {
            badgeImages[loop] = null;
            badgeFrames[loop] = null;
            badgeGraphics[loop] = null;
        }

        badgeImages = null;
        badgeFrames = null;
        badgeGraphics = null;
        badgeData = null;
        badgeFrameIdx = null;
        System.gc();
    }

    /**
     * Releases and clears the same fourteen objects that createSprites builds.
     */
    private static void releaseSprites() {
        panelCursor.release();
        panelFill.release();
        gauge.release();
        squadSprite.release();
        focusMark.release();
        teamSprite.release();
        scrollArrows.release();
        scrollThumb.release();
        scrollTrack.release();
        teamCursor.release();
        clearedTick.release();
        coinSprite.release();
        insetFrame.release();
        panelTitle.release();
        panelCursor = null;
        panelFill = null;
        gauge = null;
        squadSprite = null;
        focusMark = null;
        teamSprite = null;
        scrollArrows = null;
        scrollThumb = null;
        scrollTrack = null;
        teamCursor = null;
        clearedTick = null;
        coinSprite = null;
        insetFrame = null;
        panelTitle = null;
        System.gc();
    }

    private static void createSprites() {
        gauge = new ProgressBar();
        focusMark = new ImageWidget();
        scrollThumb = new ImageWidget();
        scrollTrack = new ImageWidget();
        teamCursor = new ImageWidget();
        clearedTick = new ImageWidget();
        insetFrame = new SlidingImage();
        panelTitle = new SlidingImage();
        scrollArrows = new SlidingImage();
        panelCursor = new SlidingImage();
        panelFill = new SlidingImage();
        coinSprite = new AnimatedImage();
        teamSprite = new AnimatedImage();
        squadSprite = new AnimatedImage();
        squadSprite.load("/squad.png", "/squad.bin", 80, 28, 42, 0, 0, 0, -1);
        squadSprite.setStatic(true);
        System.gc();
        gauge.configure(160, 10, 68, 34, 16769792, 14979605, 0);
        focusMark.load("/mghl.png", 39, 54, 0, 0, -1);
        scrollArrows.load("/sbr.png", 13, 13, 0, 0, 0, -1);
        scrollTrack.load("/sb.png", 9, 12, 0, 0, -1);
        scrollThumb.load("/sbb.png", 11, 27, 0, 0, -1);
        teamCursor.load("/fgh.png", 51, 31, 0, 0, -1);
        clearedTick.load("/tk.png", 27, 20, 0, 0, -1);
        insetFrame.load("/p_ins.png", 8, 4, 0, 0, 0, -1);
        panelTitle.load("/pup.png", 8, 4, 0, 0, 0, -1);
        panelCursor.load("/sg.png", 5, 13, 0, 0, 0, -1);
        panelFill.load("/sy.png", 5, 13, 0, 0, 0, -1);
        teamSprite.load("/tf.png", "/tf.bin", 60, 33, 28, 0, 0, 0, -1);
        coinSprite.load("/ct.png", "/ct.bin", 48, 28, 42, 0, 0, 0, -1);
        coinSprite.frameDelay = 6;
    }

    public static void drawEventMessage(Graphics g, int event) {
        // Text is centred at x 120 with anchor 17 (TOP|HCENTER); events 8 to 13 use eventMessages
        // slots 0 to 5, which refreshScreen fills from group 17.
        int textY = 160 - (GameCanvas.fontMetrics[273] + 2);
        if (event == 11 || event == 12) {
            // 11 shows a red card, 12 a yellow one
            if (event == 11) {
                g.setColor(16711680);
            } else {
                g.setColor(16776960);
            }

            // The card case resets the clip to the whole 240x320 screen and moves the text 45 px
            // down, below the card shape.
            g.setClip(0, 0, 240, 320);
            textY += 45;
            g.fillRoundRect(108, 97, 45, 60, 10, 10);
            g.drawImage(GameCanvas.refHandImage, 98, 145, 20);
        }

        GameCanvas.drawText(g, eventMessages[event - 8], 1, eventMessages[event - 8][0] & 255, 120, textY, 17);
    }

    // Copies a length-prefixed string of the menu data into dst; dst[0] receives the length.
    private static void loadEntry(int group, int index, byte[] dst) {
        int pos = findSubItem(group, index);
        // dst must hold the length plus one byte, and the stored length byte keeps only the low 8
        // bits.
        int length = menuData[pos + 0] & 255 | (menuData[pos + 1] & 255) << 8;
        System.arraycopy(menuData, pos + 2, dst, 1, length);
        dst[0] = (byte) length;
    }

    /**
     * Reads four bytes as a little-endian int; the save record uses big-endian readBigInt instead.
     */
    private static int readIntAt(int pos) {
        return menuData[pos] & 255 | (menuData[pos + 1] & 255) << 8 | (menuData[pos + 2] & 255) << 16
                | (menuData[pos + 3] & 255) << 24;
    }

    /**
     * Chunk directory: a count at offset 0, then 8-byte entries of id and offset, searched in
     * order; an unknown id gives -1.
     */
    private static int findChunk(int id) {
        int count = readIntAt(0);
        int entry = 0;
        int pos = 4;
        while (entry < count) {
            if (readIntAt(pos) == id) {
                return readIntAt(pos + 4);
            }

            entry++;
            pos += 8;
        }

        return -1;
    }

    /**
     * Each chunk starts with an entry count followed by 4-byte offsets, so item index sits at
     * chunk + 4 + 4*index; index 2, for example, reads the int at chunk+12. An index at or past
     * the count yields -1.
     */
    private static int findItem(int index, int chunkId) {
        int chunk = findChunk(chunkId);
        if (index < readIntAt(chunk)) {
            return readIntAt(chunk + (index << 2) + 4);
        }

        return -1;
    }

    /**
     * An entry of chunk 1 is itself a counted list of offsets; this returns the offset of its
     * index-th length-prefixed string, or -1 past the end.
     */
    private static int findSubItem(int group, int index) {
        int list = findItem(group, 1);
        if (index < readIntAt(list)) {
            return readIntAt(list + (index << 2) + 4);
        }

        return -1;
    }

    /**
     * Number of strings in a chunk 1 group, used as the choice count of type 4 and 9 items and as
     * the team count of a grid row.
     */
    private static int getCount(int group) {
        return readIntAt(findItem(group, 1));
    }

    // Returns the area offset of the last scrollable text row, with the row index in the upper 16 bits.
    private static int findSelectable(int chunk) {
        int found = -1;
        int row = 0;

        // Rows are numbered across all four areas in order, matching the row records at
        // rowsOffset, and header bytes 6 to 9 give each area's row count. Type 1 marks a wrapped
        // text row; a later match overwrites an earlier one.
        for (int area = 0; area < 4; ++area) {
            int rows = menuData[chunk + 6 + area] & 255;
            int k = 0;
            while (k < rows) {
                if ((menuData[rowsOffset + (row << 2) + 1] & 255) == 1) {
                    // Area records are 18 bytes each after an 8-byte layout prefix, so row 5 lying
                    // in area 1 gives (layout + 26) | 5 << 16.
                    found = findItem(menuData[chunk + 2] & 255, 4) + 8 + area * 18 | row << 16;
                }

                k++;
                row++;
            }
        }

        return found;
    }

    /**
     * Saves the cursor of the screen being left, then loads the layout of screen id. Unless
     * keepBackScreen is set, the back target of the new screen is recorded as state. Every
     * callback that reopens a screen passes through here.
     */
    public static void openScreen(int id, int state) {
        int previous = findItem(state, 2);
        menuData[previous + 5] = (byte) cursorIndex;
        int chunk = findItem(id, 2);
        // keepBackScreen marks navigation that returns or redirects, which must keep the back link
        // already stored. It is cleared again at the end of this method.
        if (!keepBackScreen) {
            menuData[chunk + 4] = (byte) state;
        }

        // The back target is read back as a signed byte, so it is whatever byte 4 held, whether or
        // not it was just written.
        backScreen = menuData[chunk + 4];
        currentScreen = id;
        cursorIndex = 0;
        firstVisible = 0;
        topItem = 0;
        scrollRow = 0;
        scrollX = 0;
        scrollMax = 0;
        // Header bytes: 0 row count, 1 item count, 2 layout id in chunk 4, 3 index of the area
        // that holds the items, then the row and item records from byte 18 on.
        int header = findItem(id, 2);
        rowCount = menuData[header + 0] & 255;
        rowsOffset = header + 18;
        itemCount = menuData[header + 1] & 255;
        instructionOffset = header + 18 + rowCount * 4;
        itemArea = menuData[header + 3] & 255;
        int areas = findItem(menuData[header + 2] & 255, 4) + 8;
        cursorWraps = true;
        // Bit 0 of the flag byte four bytes before the area records turns wrapping off.
        if ((menuData[areas - 4] & 1) != 0) {
            cursorWraps = false;
        }

        itemAreaOffset = areas + itemArea * 18;
        redraw = 1;

        // Clearing comes before the enter hook, so choices that a hook presets (screen 1) survive;
        // refreshMenu may then overwrite low entries with line lengths.
        for (int loop = 0; loop < 100; ++loop) {
            selection[loop] = 0;
        }

        // The hook may call refreshScreen or change the canvas state before the layout below is
        // computed.
        onScreenEnter(id, 2);
        refreshMenu();
        keepBackScreen = false;
    }

    /**
     * Recomputes overflow, the wrapped line table and the item positions for currentScreen;
     * openScreen calls it after the enter hook.
     */
    private static void refreshMenu() {
        overflow = 0;
        lineTotal = 0;
        int chunk = findItem(currentScreen, 2);
        int found;
        if ((found = findSelectable(chunk)) >= 0) {
            int row = found >> 16;
            int area = found & 0xffff;
            wrapText(fonts[menuData[area + 13]], findItem(menuData[rowsOffset + (row << 2) + 0] & 255, 0),
                    menuData[area + 16] & 255);
            int height;
            // A stored height of 255 stands for 300 px, and handleKeys reads it the same way.
            if ((height = menuData[area + 17] & 255) == 255) {
                height = 300;
            }

            // Each line takes font height plus one: with height 150 and a 14 px font, 10 lines
            // fit, so an 11th wrapped line sets overflow.
            int lines = height / (fontHeights[menuData[area + 13]] + 1);
            if (lineTotal > lines) {
                overflow = 1;
            }
        }

        int top = 0;
        byte fonti = menuData[itemAreaOffset + 13];

        // Each item takes font height plus 4 px, and a type 4 item one more font height for its
        // choice line; with a 14 px font, a normal, a type 4 and a normal item start at 0, 18 and
        // 50.
        for (int item = 0; item < itemCount; ++item) {
            measureRecord(fonts[fonti], findItem(menuData[instructionOffset + (item << 2) + 0] & 255, 0));
            itemTops[item] = (short) top;
            if ((menuData[instructionOffset + (item << 2) + 1] & 255) == 4) {
                top += fontHeights[fonti];
            }

            top += fontHeights[fonti] + 4;
        }

        if (top > (menuData[itemAreaOffset + 17] & 255) + 1) {
            overflow = 1;
        }

        // The total height is stored after the last item so handleKeys can read any item's bottom
        // edge from the next entry.
        itemTops[itemCount] = (short) top;
    }

    /**
     * Turns each byte into the char of the same value 0-255 and draws the result; a zero byte ends
     * the string early, and empty text draws nothing.
     */
    private static void drawStringBytes(Graphics g, byte[] data, int pos, int len, int x, int y, int anchor) {
        int count = 0;
        while (count < len) {
            if (data[pos] == 0) {
                len = count;
                break;
            }

            charBuf[count] = (char) (data[pos] & 255);
            count++;
            pos++;
        }

        if (len > 0) {
            g.drawChars(charBuf, 0, len, x, y, anchor);
        }
    }

    private static void drawTextItem(Graphics g, int id, int x, int y, int anchor) {
        drawTextRecord(g, findItem(id, 0), x, y, anchor);
    }

    /**
     * Text records are a 2-byte little-endian length followed by the bytes.
     */
    private static void drawTextRecord(Graphics g, int pos, int x, int y, int anchor) {
        int length = menuData[pos + 0] & 255 | (menuData[pos + 1] & 255) << 8;
        drawStringBytes(g, menuData, pos + 2, length, x, y, anchor);
    }

    /**
     * Same copy as drawStringBytes but returns the pixel width in the given font, with a zero byte
     * ending the text.
     */
    private static int measureBytes(Font font, byte[] data, int pos, int len) {
        int count = 0;
        while (count < len) {
            if (data[pos] == 0) {
                len = count;
                break;
            }

            charBuf[count] = (char) (data[pos] & 255);
            count++;
            pos++;
        }

        return font.charsWidth(charBuf, 0, len);
    }

    private static int measureRecord(Font font, int pos) {
        int length = menuData[pos + 0] & 255 | (menuData[pos + 1] & 255) << 8;
        return measureBytes(font, menuData, pos + 2, length);
    }

    /**
     * Draws 1-px-wide rectangles whose height drops by 2 while x moves by dir and y by 1, which
     * forms a small triangle pointing toward dir; h 7 gives heights 7, 5, 3 and 1.
     */
    private static void drawDottedVLine(Graphics g, int x, int y, int h, int dir) {
        for (; h > 0; h -= 2) {
            g.drawRect(x, y, 1, h);
            x += dir;
            ++y;
        }
    }

    // Splits a text record into lines that fit the width; the line lengths go to selection[].
    private static void wrapText(Font font, int pos, int width) {
        // Two pixels are kept as margin.
        width -= 2;
        int length = menuData[pos + 0] & 255 | (menuData[pos + 1] & 255) << 8;
        pos += 2;
        int lineStart = 0;
        int breakAt = -1;
        int lines = 0;
        int mustBreak = 0;

        for (int i = 0; i < length; ++i) {
            char ch = (char) (menuData[pos + i] & 255);
            // At each space, newline or last character the text since lineStart is measured: a
            // fitting width makes this position the break candidate, and an overlong one forces a
            // break.
            if (i == length - 1 || ch == ' ' || ch == '\n') {
                int lineWidth = font.charsWidth(charBuf, 0, i - lineStart);
                if (i == length - 1) {
                    if (lineWidth >= width) {
                        mustBreak = 1;
                    }
                } else if (lineWidth < width) {
                    breakAt = i;
                } else {
                    mustBreak = 1;
                }
            }

            if (ch == '\n') {
                mustBreak = 1;
            }

            // charBuf is filled after measuring, so the width taken above covers only the
            // characters before i.
            charBuf[i - lineStart] = ch;
            if (mustBreak != 0) {
                // Without a candidate a single word is too wide, so i steps back until the
                // characters up to i fit and the line is cut mid-word there.
                if (breakAt == -1) {
                    for (; font.charsWidth(charBuf, 0, i - lineStart + 1) >= width; i--) {
                    }
                    breakAt = i;
                }

                selection[lines] = breakAt - lineStart + 1;
                if (ch == '\n') {
                    selection[lines] |= 0x10000;
                }

                lineStart = breakAt + 1;
                // Scanning resumes right after the break because the loop increments i.
                i = breakAt;
                lines++;
                breakAt = -1;
                mustBreak = 0;
            }
        }

        if (length - lineStart > 0) {
            selection[lines] = length - lineStart;
            lines++;
        }

        lineTotal = lines;
    }

    /**
     * Draws currentScreen area by area. A full pass paints backgrounds and lets drawCustomItem
     * draw custom rows; a partial pass skips everything except type 11 rows and items (the badge),
     * the bottom strip and the softkeys. animate lets the coin toss advance and is true only for
     * the on-screen full pass.
     */
    private static void drawScreen(Graphics g, boolean full, boolean animate) {
        --redraw;
        int chunk = findItem(currentScreen, 2);
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        g.setColor(0);
        if (full) {
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            g.drawImage(bgImage, 0, 20, 20);
        }

        // Layout prefix: an int area count, then flags, the row scroll step and the index of the
        // scrolling area, right before the 18-byte records. Each record holds a background colour
        // (negative for none), text colour, cursor colour, anchor, font, x, y, width and height.
        int area = findItem(menuData[chunk + 2] & 255, 4);
        int areaCount = readIntAt(area);
        area += 8;
        byte scrollArea = menuData[area - 2];
        int rowsPtr = rowsOffset;
        int areaIndex = 0;

        while (areaIndex < areaCount) {
            int anchor = menuData[area + 12] & 255;
            int fontIndex;
            currentFont = fontIndex = menuData[area + 13] & 255;
            int x = menuData[area + 14] & 255;
            int y = menuData[area + 15] & 255;
            int width = menuData[area + 16] & 255;
            int height = menuData[area + 17] & 255;
            g.setClip(x, y, width, height);
            int background;
            if ((background = readIntAt(area + 0)) >= 0 && full) {
                g.setColor(background);
                g.fillRect(x, y, width, height);
            }

            g.setColor(readIntAt(area + 4));
            g.setFont(fonts[fontIndex]);
            int textX = x;
            // Anchor 17 (TOP|HCENTER) starts text at the area centre, 24 (TOP|RIGHT) at its right
            // edge, and any other anchor 1 px in from the left.
            if (anchor == 17) {
                textX += width >> 1;
            } else if (anchor == 24) {
                textX += width;
            } else {
                ++textX;
            }

            int textY = y + 1;
            int rows = menuData[chunk + 6 + areaIndex] & 255;
            int drawX = textX - scrollX;
            int rowIndex = 0;

            while (rowIndex < rows) {
                if (textY > height) {
                    overflow = 1;
                }

                // In the scrolling area, rows before scrollRow are skipped, but rowsPtr still
                // advances so the row records stay in step.
                if (areaIndex != scrollArea || rowIndex >= scrollRow) {
                    int rowType = menuData[rowsPtr + 1] & 255;
                    int itemHint = menuData[rowsPtr + 2] & 255;
                    int text = findItem(menuData[rowsPtr + 0] & 255, 0);
                    int handled;
                    // Custom drawing happens only in full passes; type 11 is marked handled there
                    // and unhandled in partial passes, so the badge is drawn only by the per-frame
                    // pass.
                    if (full) {
                        handled = drawCustomItem(g, currentScreen, menuData[rowsPtr + 3] & 255, text, drawX, textY,
                                false, animate);
                        if (rowType == 11) {
                            handled = 1;
                        }
                    } else if (rowType == 11) {
                        handled = 0;
                    } else {
                        handled = 1;
                    }

                    if (rowType == 1) {
                        if (handled == 0) {
                            // The text offset moves past the lines above firstVisible by summing
                            // their lengths without the newline flag.
                            for (int skipped = 0; skipped < firstVisible; ++skipped) {
                                text += selection[skipped] & 0xffff;
                            }

                            int linesLeft = height / (fontHeights[fontIndex] + 1);
                            for (int line = firstVisible; line < lineTotal && linesLeft != 0; line++, linesLeft--) {
                                int lineLength;
                                // A line that ends in a newline is drawn one character shorter.
                                if (((lineLength = selection[line]) & 0x10000) != 0) {
                                    lineLength = (lineLength & 0xffff) - 1;
                                }

                                drawStringBytes(g, menuData, text + 2, lineLength, drawX, textY, anchor);
                                text += selection[line] & 0xffff;
                                textY += fontHeights[fontIndex] + 1;
                            }
                        }
                    } else if (rowType == 2) {
                        if (handled == 0) {
                            if (itemHint == 0) {
                                // the header image is tiled across the screen width
                                int imageWidth = headImages[itemHint].getWidth();
                                // One extra tile covers the remainder: a 50 px image needs 240/50
                                // + 1 = 5 tiles.
                                int tiles = 240 / (imageWidth > 0 ? imageWidth : 1);
                                tiles++;
                                g.setClip(0, 1, 240, headImages[itemHint].getHeight() + 1);
                                drawX = 0;
                                for (rowIndex = 0; rowIndex < tiles; rowIndex++) {
                                    g.drawImage(headImages[itemHint], rowIndex * imageWidth, textY, anchor);
                                }
                            } else {
                                g.drawImage(headImages[itemHint], drawX, textY, anchor);
                            }
                        }
                    } else if (rowType == 11) {
                        if (handled == 0) {
                            --drawX;
                            --textY;
                            --textY;
                            g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                            // The 48x48 image filled by the first full pass is drawn first,
                            // anchored bottom-centre (33).
                            g.drawImage(badgeFrames[itemHint], drawX, textY, 33);
                            // The index advances on every call and the post-increment test resets
                            // it after 15, so frames run 1 to 15 and then 0; 16 frames of 6 bytes
                            // fill the 96-byte badge data.
                            if ((badgeFrameIdx[itemHint]++ & 15) >= 15) {
                                badgeFrameIdx[itemHint] = 0;
                            }

                            int frame = badgeFrameIdx[itemHint] * 6;
                            drawX -= badgeData[itemHint][frame + 4] & 255;
                            textY -= badgeData[itemHint][frame + 5] & 255;
                            // Clips to the frame's width and height and shifts the strip image so
                            // only that frame shows.
                            g.setClip(drawX, textY, badgeData[itemHint][frame + 0] & 255,
                                    badgeData[itemHint][frame + 1] & 255);
                            g.drawImage(badgeImages[itemHint], drawX - (badgeData[itemHint][frame + 2] & 255),
                                    textY - (badgeData[itemHint][frame + 3] & 255), 20);
                        }
                    } else {
                        if (handled == 0) {
                            g.setColor(readIntAt(area + 4));
                            drawTextRecord(g, text, drawX, textY, anchor);
                        }

                        // Plain text rows move down one line whether or not they were drawn here,
                        // which keeps later rows in place.
                        textY += fontHeights[fontIndex] + 1;
                    }
                }

                ++rowIndex;
                rowsPtr += 4;
            }

            if (areaIndex == itemArea) {
                int itemPtr = instructionOffset + (topItem << 2);
                int itemIndex = topItem;

                while (itemIndex < itemCount) {
                    int itemType = menuData[itemPtr + 1] & 255;
                    int text = menuData[itemPtr + 0] & 255;
                    int choices = menuData[itemPtr + 2] & 255;
                    int colorOffset;
                    // The cursor item uses the cursor colour at area+8 instead of the text colour
                    // at area+4.
                    if (itemIndex == cursorIndex) {
                        g.setColor(14483456);
                        colorOffset = 8;
                    } else {
                        colorOffset = 4;
                    }

                    // Type 9 shows only its current choice, on the item's own line; type 4 shows
                    // its label with the choice on the next line. Both are centred and have arrows
                    // on either side.
                    if (itemType == 9) {
                        text = findSubItem(choices, 0);
                    }

                    int handled;
                    if (full) {
                        handled = drawCustomItem(g, currentScreen, menuData[itemPtr + 3] & 255, text, drawX, textY,
                                itemIndex == cursorIndex, animate);
                        if (itemType == 11) {
                            handled = 1;
                        }
                    } else if (itemType == 11) {
                        handled = 0;
                    } else {
                        handled = 1;
                    }

                    if (handled == 0 && itemType != 9 && itemType != 10) {
                        // drop shadow first, then the label itself
                        g.setColor(0);
                        drawTextItem(g, text, drawX + 1, textY + 1, anchor);
                        g.setColor(readIntAt(area + colorOffset));
                        drawTextItem(g, text, drawX, textY, anchor);
                    }

                    if (handled == 0 && (itemType == 4 || itemType == 9)) {
                        if (itemType == 4) {
                            textY += fontHeights[fontIndex];
                        }

                        g.setColor(readIntAt(area + colorOffset));
                        int choice = findSubItem(choices, selection[itemIndex]);
                        // The width of one "x" pads the arrows away from the choice text; the left
                        // arrow points left (dir -1) and the right one right.
                        int choiceWidth = measureRecord(fonts[fontIndex], choice) + fonts[fontIndex].stringWidth("x");
                        drawTextRecord(g, choice, drawX, textY + 1, 17);
                        g.setGrayScale(255);
                        drawDottedVLine(g, drawX - ((choiceWidth >> 1) + 2), textY + (fontHeights[fontIndex] - 7) / 2, 7, -1);
                        drawDottedVLine(g, drawX + ((choiceWidth >> 1) + 1), textY + (fontHeights[fontIndex] - 7) / 2, 7, 1);
                    }

                    g.setClip(x, y, width, height);
                    // Stops after the item whose next line would start below the area's bottom
                    // edge.
                    if ((textY += fontHeights[fontIndex] + 4) > y + height) {
                        break;
                    }

                    ++itemIndex;
                    itemPtr += 4;
                }
            }

            ++areaIndex;
            area += 18;
        }

        // The bottom 20-px strip is cleared for the softkeys; with overflow the scroll marker
        // image is drawn bottom-centred there, clipped to the 9-px column at x 115 unless
        // horizontal scrolling is possible.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 300, 240, 20);
        if (overflow != 0) {
            g.setColor(0);
            g.fillRect(0, 300, 240, 20);
            if (scrollMax == 0) {
                g.setClip(115, 0, 9, 320);
            }

            g.drawImage(mysImage, 120, 320, 33);
            g.setClip(0, 0, 240, 320);
        }

        g.setColor(255, 255, 255);
        g.setFont(fonts[0]);

        for (int softkey = 0; softkey < 2; ++softkey) {
            byte label;
            // Softkey labels are the first bytes of the action records at header bytes 10 and 14;
            // a negative one means none. The left label is anchored BOTTOM|LEFT (36) and the right
            // one BOTTOM|RIGHT (40).
            if ((label = menuData[chunk + 10 + (softkey << 2)]) >= 0) {
                if (softkey == 0) {
                    drawTextItem(g, label, 1, GameCanvas.getScreenHeight() - 2, 36);
                } else {
                    drawTextItem(g, label, GameCanvas.getScreenWidth() - 1, GameCanvas.getScreenHeight() - 2, 40);
                }
            }
        }
    }

    /**
     * Runs a 4-byte action record (label, type, target, action id). A negative type does nothing,
     * and type 8 uses the record of the item under the cursor instead. Type 3 runs the action, the
     * leave hook (phase 3) and then opens targetScreen with this screen as back link; applyAction
     * may change targetScreen first, which is how actions 15 and 5 turn navigation into a return.
     */
    private static void handleSelect(int id, int off) {
        byte itemType;
        if ((itemType = menuData[off + 1]) >= 0) {
            if (itemType == 8) {
                off = instructionOffset + (cursorIndex << 2);
                itemType = menuData[off + 1];
            }

            int nextId = menuData[off + 3] & 255;
            if (itemType == 3) {
                targetScreen = menuData[off + 2];
                applyAction(id, nextId, 0);
                onScreenEnter(id, 3);
                openScreen(targetScreen, id);
                return;
            }

            applyAction(id, nextId, 0);
            redraw = 1;
        }
    }

    /**
     * Key bits as used here: 0x40 or 0x10 fire the header's first action record and 0x20 the
     * second; 1 and 2 move left and right, 4 and 8 up and down.
     */
    private static void handleKeys(int keys) {
        int chunk = findItem(currentScreen, 2);
        if ((keys & 0x50) != 0) {
            handleSelect(currentScreen, chunk + 10);
        }

        if ((keys & 0x20) != 0) {
            handleSelect(currentScreen, chunk + 14);
        }

        // When content is wider than the screen, left and right move scrollX by 120 px and clamp
        // it to 0..scrollMax.
        if (scrollMax > 0) {
            if ((keys & 1) != 0) {
                scrollX -= 120;
                if (scrollX < 0) {
                    scrollX = 0;
                }

                redraw = 1;
            }

            if ((keys & 2) != 0) {
                scrollX += 120;
                if (scrollX > scrollMax) {
                    scrollX = scrollMax;
                }

                redraw = 1;
            }
        }

        if (itemCount != 0) {
            int itemPtr = instructionOffset + (cursorIndex << 2);
            // On a choice item, left and right cycle its selection through the group's string
            // count and call applyAction with type 1 or 4; with 3 choices, left from 0 gives 2.
            if ((menuData[itemPtr + 1] & 255) == 4 || (menuData[itemPtr + 1] & 255) == 9) {
                int choices = getCount(menuData[itemPtr + 2] & 255);
                int action = menuData[itemPtr + 3] & 255;
                if ((keys & 1) != 0) {
                    selection[cursorIndex]--;
                    if (selection[cursorIndex] < 0) {
                        selection[cursorIndex] = choices - 1;
                    }

                    applyAction(currentScreen, action, 1);
                    redraw = 1;
                }

                if ((keys & 2) != 0) {
                    selection[cursorIndex]++;
                    if (selection[cursorIndex] >= choices) {
                        selection[cursorIndex] = 0;
                    }

                    applyAction(currentScreen, action, 4);
                    redraw = 1;
                }
            }

            int wrapUp;
            int wrapDown;
            if (cursorWraps) {
                wrapUp = itemCount - 1;
                wrapDown = 0;
            } else {
                wrapUp = 0;
                wrapDown = itemCount - 1;
            }

            if ((keys & 0xc) != 0) {
                if ((keys & 4) != 0) {
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = wrapUp;
                    }
                } else {
                    ++cursorIndex;
                    if (cursorIndex > itemCount - 1) {
                        cursorIndex = wrapDown;
                    }
                }

                // keep the cursor inside the visible part of the item list
                if (cursorIndex < topItem) {
                    topItem = cursorIndex;
                }

                while (itemTops[cursorIndex + 1] - itemTops[topItem] > (menuData[itemAreaOffset + 17] & 255) + 1) {
                    topItem = topItem + 1;
                }

                redraw = 1;
            }
        } else {
            // Screens without items scroll either the rows of the scrolling area (no wrapped text
            // row) or pages of wrapped text.
            int found = findSelectable(chunk);
            if (found < 0) {
                int maxRow = 0;
                int area = findItem(menuData[chunk + 2] & 255, 4);
                int areaCount = readIntAt(area);
                area += 8;
                byte step = menuData[area - 3];
                byte scrollArea = menuData[area - 2];
                int areaIndex = 0;

                while (areaIndex < areaCount) {
                    int fontIndex = menuData[area + 13] & 255;
                    int height;
                    if ((height = menuData[area + 17] & 255) == 255) {
                        height = 300;
                    }

                    int rows = menuData[chunk + 6 + areaIndex] & 255;
                    // Only the scrolling area sets maxRow, to its row count minus the lines that
                    // fit: 20 rows, height 150 and a 14 px font give 10 visible lines and a maxRow
                    // of 10. The step comes from the layout prefix.
                    if (areaIndex == scrollArea && (maxRow = rows - height / (fontHeights[fontIndex] + 1)) < 0) {
                        maxRow = 0;
                    }

                    ++areaIndex;
                    area += 18;
                }

                if ((keys & 4) != 0) {
                    scrollRow -= step;
                    redraw = 1;
                }

                if ((keys & 8) != 0) {
                    scrollRow += step;
                    redraw = 1;
                }

                if (scrollRow < 0) {
                    scrollRow = 0;
                }

                if (scrollRow > maxRow) {
                    scrollRow = maxRow;
                }
            } else {
                int area = found & 0xffff;
                int height;
                if ((height = menuData[area + 17] & 255) == 255) {
                    height = 300;
                }

                // Pages by a screenful of lines: 25 lines with a page of 10 move 0, 10, 20, and
                // another down does nothing because 20 is not below 15.
                int page = height / (fontHeights[menuData[area + 13]] + 1);
                if ((keys & 4) != 0 && firstVisible > 0) {
                    firstVisible -= page;
                    redraw = 1;
                }

                if ((keys & 8) != 0 && firstVisible < lineTotal - page) {
                    firstVisible += page;
                    redraw = 1;
                }
            }
        }

        // On screen 11, left and right toggle the stats overlay, except while a swap waits for
        // confirmation.
        if ((keys & 3) != 0 && currentScreen == 11 && swapStage != 2) {
            showInfo = !showInfo;
            redraw = 1;
        }
    }

    /**
     * Order matters: when redraw is positive there are two full passes, the first into the badge
     * buffer without animation and the second on screen with it; then come the badge-only pass,
     * input, and a pending match start. nextRandom advances the shared random sequence once per
     * frame.
     */
    public static void paint(Graphics g, int keys) {
        GameCanvas.nextRandom();
        if (redraw > 0) {
            drawScreen(badgeGraphics[0], true, false);
            drawScreen(g, true, true);
        }

        drawScreen(g, false, false);
        handleKeys(keys);
        if (startMatchPending) {
            refreshScreen(true);
        }
    }

    /**
     * Loads the texts that depend on the chosen pairing: tossResult 1 puts the selected team first
     * with home side 1, otherwise clubTeam goes first. With startMatch it also resets the match
     * counters, fills the team names and side labels and switches the canvas to the passage state
     * with the match state queued; without it only the texts and skill levels are refreshed.
     */
    private static void refreshScreen(boolean startMatch) {
        int side;
        int firstTeam;
        int secondTeam;
        if (tossResult == 1) {
            side = 1;
            firstTeam = selectedTeam;
            secondTeam = clubTeam;
        } else {
            side = 0;
            firstTeam = clubTeam;
            secondTeam = selectedTeam;
        }

        for (int slot = 0; slot < 6; ++slot) {
            loadEntry(17, slot, eventMessages[slot]);

            // Zeroing first leaves a terminator after the name for drawPlayerName.
            for (int pos = 0; pos < 17; ++pos) {
                playerNames[slot][pos] = 0;
            }

            loadEntry(14, GameCanvas.teamSheet[slot], playerNames[slot]);
            // playerRoles holds the first stat byte of each of the 20 players, copied from
            // plrstats.bin.
            GameCanvas.starterRoles[slot] = GameCanvas.playerRoles[GameCanvas.teamSheet[slot]];
            GameCanvas.matchRecords[0][slot][32] = GameCanvas.teamSheet[slot];
        }

        if (startMatch) {
            for (int stat = 13; stat >= 0; --stat) {
                matchStats[stat] = 0;
            }

            GameCanvas.kickoffPending = true;
            GameCanvas.tickMillis = 12000;
            GameCanvas.setHomeSide(side);

            for (int pos = 0; pos < 5; ++pos) {
                // Bytes 1 to 4 of the first name become spaces (32) before loading, so a name
                // shorter than four characters is padded; byte 0 is overwritten by the length.
                teamNames[0][pos] = 32;
            }

            loadEntry(13, firstTeam, teamNames[0]);
            loadEntry(13, secondTeam, teamNames[1]);
            GameCanvas.updateScoreText();

            for (int label = 0; label < 2; ++label) {
                loadEntry(18, label, sideLabels[label]);
            }

            GameCanvas.nextState = GameCanvas.STATE_MATCH;
            GameCanvas.setGameState(GameCanvas.STATE_PASSAGE);
        }

        GameCanvas.applySkillLevel(0);
        GameCanvas.applySkillLevel(1);
        startMatchPending = false;
    }

    /**
     * True only when the bit is set.
     */
    private static boolean testBit(int mask, int bitIndex) {
        if ((mask & 1 << bitIndex) == 1 << bitIndex) {
            return true;
        }

        return false;
    }

    /**
     * ORs value shifted into place; value 0 leaves the mask unchanged, so this never clears a bit.
     */
    private static int setBit(int mask, int bitIndex, int value) {
        return mask | value << bitIndex;
    }

    /**
     * Phase 2 runs from openScreen after a screen opens, phase 3 from handleSelect just before the
     * current screen is left by type 3 navigation.
     */
    private static void onScreenEnter(int screen, int phase) {
        if (phase == 2) {
            if (screen == 1) {
                // Screen 1 shows the stored settings as choices, and leaving it (phase 3) writes
                // them back and saves.
                selection[0] = difficulty;
                selection[1] = matchLength;
                selection[2] = vibration;
            }

            if (screen == 6) {
                refreshScreen(true);
            }

            if (screen == 7) {
                refreshScreen(false);
                GameCanvas.transitionKind = 3;
                GameCanvas.setGameState(GameCanvas.STATE_PASSAGE);
            }

            if (screen == 10) {
                // Screen 10 always returns to screen 0 and opens with item 9 under the cursor and
                // item 6 at the top of the list.
                backScreen = 0;
                topItem = 6;
                cursorIndex = 9;
            }

            if (screen == 16) {
                // Resets the coin toss so the coin starts at its base and rises at 17 px per
                // frame.
                slideOffset = 0;
                slideVelocity = 17;
                slideArrived = false;
                tossDone = false;
                tossResult = 0;
            }

            if (screen == 5 || screen == 8 || screen == 9) {
                swapStage = 0;
                showInfo = false;
            }

            if (screen == 11) {
                pickingFirst = true;
            }

            if (screen == 14) {
                int count = 0;
                for (int bit = 0; bit < 22; ++bit) {
                    if (testBit(unlockedMask, bit)) {
                        ++count;
                    }
                }

                progressStats[4] = count;
                count = 0;
                for (int bit = 0; bit < 22; ++bit) {
                    if (testBit(clearedMask, bit)) {
                        ++count;
                    }
                }

                // Percentage in 16.16 fixed point: 11 of 22 cleared gives (11 << 16) / 22 = 32768,
                // times 100, shifted down 16 = 50.
                progressStats[0] = (count << 16) / 22 * 100 >> 16;
                count = 0;
                for (int bit = 0; bit < 20; ++bit) {
                    if (testBit(ownedMask, bit)) {
                        ++count;
                    }
                }

                progressStats[3] = count;
            }

            if (screen == 15) {
                int total;
                // Entries 8 and 9 become the percentage shares of entries 10 and 11, so 30 and 10
                // give 75 and 25. Both are zero unless the total is positive and the clock has run
                // or a kickoff is pending.
                if ((total = matchStats[10] + matchStats[11]) > 0
                        && (GameCanvas.elapsedSeconds > 0 || GameCanvas.kickoffPending)) {
                    matchStats[8] = matchStats[10] * 100 / total;
                    matchStats[9] = 100 - matchStats[8];
                } else {
                    matchStats[8] = 0;
                    matchStats[9] = 0;
                }
            }

            if (screen == 18) {
                // Class from the difference of field 4 of the two teamInfo rows: above 5 gives 0,
                // 1 to 5 gives 1, level with nonzero values 2, level at zero 3, -1 to -4 gives 4
                // and -5 or less 5.
                int diff = GameCanvas.teamInfo[0][4] - GameCanvas.teamInfo[1][4];
                int result;
                if (diff < 0) {
                    if (diff <= -5) {
                        result = 5;
                    } else {
                        result = 4;
                    }
                } else if (diff == 0) {
                    if (GameCanvas.teamInfo[0][4] == 0) {
                        result = 3;
                    } else {
                        result = 2;
                    }
                } else if (diff > 5) {
                    result = 0;
                } else {
                    result = 1;
                }

                backScreen = 0;
                revealedWords = 0;
                revealLine = 0;
                lastTimeMs = (int) System.currentTimeMillis();
                int chunk = findItem(18, 2);
                // The first row of screen 18 gets one of four texts per class, id 65 + 4 * class +
                // a random 0..3; class 4 picks one of 81 to 84.
                menuData[chunk + 18 + 0] = (byte) (65 + result * 4 + (GameCanvas.nextRandom() & 3));
            }
        }

        if (phase == 3 && screen == 1) {
            difficulty = selection[0];
            matchLength = selection[1];
            vibration = selection[2];
            saveProgress();
        }
    }

    /**
     * itemType 0 is a selection coming from handleSelect; 1 and 4 come from left and right on a
     * choice item.
     */
    private static void applyAction(int screenId, int itemId, int itemType) {
        boolean swap = false;
        if (itemType == 0) {
            // Action 37 goes back one step: it closes the info overlay first, then undoes a swap
            // stage (at stage 1 on screen 13 it returns to grid 12), and otherwise opens
            // backScreen and leaves bench mode.
            if (itemId != 15 && itemId != 5) {
                if (itemId == 37) {
                    if (showInfo) {
                        showInfo = false;
                    } else if (swapStage > 0) {
                        if (screenId == 13 && swapStage == 1) {
                            targetScreen = 12;
                            keepBackScreen = true;
                            openScreen(targetScreen, screenId);
                        }

                        --swapStage;
                    } else {
                        keepBackScreen = true;
                        openScreen(backScreen, screenId);
                        benchMode = false;
                    }

                    pickingFirst = true;
                } else if (itemId == 13) {
                    saveProgress();
                    GameCanvas.setGameState(GameCanvas.STATE_END);
                } else if (itemId != 38 && itemId != 39) {
                    // Actions 27 to 36 are the squad list rows; the row index is the action id
                    // minus 27.
                    if (itemId >= 27 && itemId <= 36) {
                        if (benchMode) {
                            if (swapStage == 0) {
                                swapFirst = itemId - 27;
                            } else if (swapStage == 1) {
                                // An unowned reserve sets the stage to -1 so the increment below
                                // restarts the selection at 0.
                                if (!testBit(ownedMask, GameCanvas.reserves[itemId - 27])) {
                                    swap = false;
                                    showInfo = false;
                                    swapStage = -1;
                                }

                                swapSecond = itemId - 27;
                            }

                            // Stage 2 hides the info overlay while the confirmation panel shows,
                            // and the third selection performs the swap.
                            ++swapStage;
                            if (swapStage > 2) {
                                swap = true;
                                swapStage = 0;
                            } else if (swapStage == 2) {
                                showInfo = false;
                            }

                            redraw = 1;
                        } else if (pickingFirst) {
                            pickingFirst = false;
                            swapFirst = itemId - 27;
                        } else {
                            swapSecond = itemId - 27;
                            pickingFirst = true;
                            swap = true;
                        }

                        if (swap) {
                            if (benchMode) {
                                byte player = GameCanvas.teamSheet[swapFirst];
                                GameCanvas.teamSheet[swapFirst] = GameCanvas.reserves[swapSecond];
                                GameCanvas.reserves[swapSecond] = player;
                            } else {
                                byte player = GameCanvas.teamSheet[swapFirst];
                                GameCanvas.teamSheet[swapFirst] = GameCanvas.teamSheet[swapSecond];
                                GameCanvas.teamSheet[swapSecond] = player;
                            }
                        }
                    } else if (itemId == 16) {
                        // Action 16 releases the canvas's game assets, sets screen 0 as target and
                        // sets transition kind 7.
                        GameCanvas.releaseAssets(true);
                        targetScreen = 0;
                        GameCanvas.transitionKind = 7;
                    } else if (itemId >= 17 && itemId <= 26) {
                        // Team grid rows open screen 5 only when the team under the cursor is
                        // unlocked; teamAvailable is set while that row is drawn.
                        if (teamAvailable) {
                            openScreen(5, screenId);
                        }
                    } else if (itemId >= 6 && itemId <= 12) {
                        backScreen = 2;
                        // Actions 6 to 12 set the first row text of screen 3 to ids 42 to 48.
                        int chunk = findItem(3, 2);
                        menuData[chunk + 18 + 0] = (byte) (42 + (itemId - 6));
                    }
                } else {
                    // The grid rows 38 and 39 name slot selection[0] or 5 + selection[1]; a pick
                    // on grid 12 continues to the reserve grid 13.
                    if (screenId == 12) {
                        targetScreen = 13;
                    }

                    if (swapStage == 0) {
                        swapFirst = itemId == 38 ? selection[0] : 5 + selection[1];
                    } else if (swapStage == 1) {
                        swapSecond = itemId == 38 ? selection[0] : 5 + selection[1];
                        // An unowned reserve keeps the stage at 1, since the decrement cancels the
                        // increment below.
                        if (!testBit(ownedMask, GameCanvas.reserves[swapSecond])) {
                            swap = false;
                            --swapStage;
                        }
                    }

                    ++swapStage;
                    // The third selection swaps the chosen team sheet slot with the reserve slot
                    // and returns to grid 12.
                    if (swapStage > 2) {
                        swap = true;
                        swapStage = 0;
                        targetScreen = 12;
                    }

                    redraw = 1;
                    if (swap) {
                        byte player = GameCanvas.teamSheet[swapFirst];
                        GameCanvas.teamSheet[swapFirst] = GameCanvas.reserves[swapSecond];
                        GameCanvas.reserves[swapSecond] = player;
                    }

                    // Reopens with the existing back link kept.
                    keepBackScreen = true;
                    openScreen(targetScreen, screenId);
                }
            } else {
                // On screen 11 the first back press only closes the overlay.
                if (screenId == 11 && showInfo) {
                    showInfo = false;
                    return;
                }

                targetScreen = backScreen;
                keepBackScreen = true;
            }
        }

        // Grid rows 38 and 39 share one column index, so changing one copies it to the other.
        if (itemType == 1 || itemType == 4) {
            if (itemId == 38) {
                selection[1] = selection[0];
            } else {
                if (itemId != 39) {
                    return;
                }

                selection[0] = selection[1];
            }
        }
    }

    // Draws rows that need more than plain text; returns 1 when the row was drawn here.
    private static int drawCustomItem(Graphics g, int screen, int kind, int text, int x, int y, boolean selected,
            boolean animate) {
        boolean allCleared = true;
        int result = 0;
        // Speech bubble: a black-rimmed white rounded box three small-font lines tall, with a tail
        // image and a picture at the bottom.
        if (kind == 53) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRoundRect(x - 4, y - 4, 240 - (x - 4 << 1), fontHeights[0] * 3 + 8, 5, 5);
            g.setColor(16777215);
            g.fillRoundRect(x - 2, y - 2, 240 - (x - 2 << 1), fontHeights[0] * 3 + 4, 5, 5);
            g.setColor(0);
            g.drawImage(speechImage, 35, fontHeights[0] * 3 + y + 2, 20);
            g.drawImage(bottomImage, 0, 230, 20);
            int now;
            // One more word is revealed every 200 ms.
            if ((now = (int) System.currentTimeMillis()) - lastTimeMs > 200) {
                revealedWords++;
                lastTimeMs = now;
            }

            for (int skipped = 0; skipped < firstVisible; ++skipped) {
                text += selection[skipped] & 0xffff;
            }

            // the text is revealed word by word, at most three lines at once
            int linesLeft = g.getClipHeight() / (fontHeights[currentFont] + 1);
            int line = firstVisible;
            int shown = 0;
            while (line < lineTotal && linesLeft != 0) {
                int lineLength = selection[line];
                int visible;
                // On the reveal line, characters are counted up to and including the space that
                // completes word revealedWords + 1, so 0 shows the first word and its space. At
                // the line end the next line becomes the reveal line and the word count restarts.
                if (line == revealLine) {
                    int words = 0;
                    visible = 0;
                    for (int c = 0; c < lineLength && words <= revealedWords; c++) {
                        visible++;
                        if (menuData[text + 2 + c] == 32) {
                            words++;
                        }

                        if (c == lineLength - 1) {
                            revealedWords = -1;
                            revealLine++;
                        }
                    }
                } else {
                    visible = line < revealLine ? lineLength : 0;
                }

                if ((visible & 0x10000) != 0) {
                    visible = (visible & 0xffff) - 1;
                }

                // Only the reveal line and the two lines before it are drawn.
                if (shown > revealLine - 3 && shown <= revealLine) {
                    drawStringBytes(g, menuData, text + 2, visible, x, y, 20);
                    y += fontHeights[currentFont] + 1;
                }

                text += selection[line] & 0xffff;
                line++;
                linesLeft--;
                shown++;
            }

            // Setting redraw to 2 keeps the bubble redrawing while it reveals.
            redraw = 2;
            result = 1;
        }

        if (kind == 38 || kind == 39) {
            int slot = 0;
            if (kind == 38) {
                // Ten portraits in two rows of five, 40 px apart from x 25, at y 65 and 119;
                // screen 13 shows reserves and screen 12 the team sheet, with unowned players as a
                // plain 30x43 block.
                for (int k = 0; k < 10; ++k) {
                    int px;
                    int py;
                    if (k < 5) {
                        px = 25 + k * 40;
                        py = 65;
                    } else {
                        px = 25 + (k - 5) * 40;
                        py = 119;
                    }

                    if (screen == 12 || screen == 13) {
                        byte player = (screen == 13 ? GameCanvas.reserves : GameCanvas.teamSheet)[k];
                        if (testBit(ownedMask, player)) {
                            squadSprite.setPosition(px, py);
                            squadSprite.frame = player;
                            squadSprite.paint(g);
                        } else {
                            g.setColor(4544103);
                            g.setClip(0, 0, 240, 320);
                            g.fillRect(px, py, 30, 43);
                        }
                    }
                }
            }

            // The focus mark sits 4 px up and left of the chosen portrait; slots 0 to 4 form the
            // top row and 5 to 9 the bottom one.
            if (swapStage != 2) {
                if (kind == 38 && selected) {
                    focusMark.setPosition(21 + selection[0] * 40, 61);
                    focusMark.paint(g);
                    slot = selection[0];
                } else if (kind == 39 && selected) {
                    focusMark.setPosition(21 + selection[1] * 40, 115);
                    focusMark.paint(g);
                    slot = 5 + selection[1];
                }
            }

            int rowHeight = fontHeights[2];
            g.setColor(0);
            g.setFont(fonts[0]);
            // The header panel names the chosen slot (entry 20 for an unowned or empty slot) and
            // shows its role icon.
            if (selected) {
                g.setClip(0, 0, 240, 320);
                drawPanel(g, insetFrame, 48, 30, 8, 4, 178, 18, 11211059);
                byte player = (screen == 12 ? GameCanvas.teamSheet : GameCanvas.reserves)[slot];
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                int nameIndex;
                if (player != -1 && testBit(ownedMask, player)) {
                    nameIndex = player;
                } else {
                    nameIndex = 20;
                }

                drawTextRecord(g, findSubItem(15, nameIndex), 74, 30 + (rowHeight - fontHeights[0] >> 1) - 5, 20);
                GameCanvas.roleIcons.setStatic(true);
                GameCanvas.roleIcons.frame = GameCanvas.playerRoles[player];
                GameCanvas.roleIcons.setPosition(207, 31);
                GameCanvas.roleIcons.paint(g);
            }

            // The confirmation panel, centred vertically for six lines, interleaves the two labels
            // of group 19 with the two player names.
            if (swapStage == 2) {
                int top = 320 - (fontHeights[2] + 1) * 6 >> 1;
                drawPanel(g, panelTitle, 10, top, 8, 4, 220, (fontHeights[2] + 1) * 6, 11211059);
                g.setColor(16777215);
                g.setFont(fonts[2]);
                drawTextRecord(g, findSubItem(15, GameCanvas.teamSheet[swapFirst]), 120, top + fontHeights[2] * 2, 17);
                drawTextRecord(g, findSubItem(15, GameCanvas.reserves[swapSecond]), 120, top + fontHeights[2] * 4, 17);
                drawTextRecord(g, findSubItem(19, 0), 120, top + fontHeights[2], 17);
                drawTextRecord(g, findSubItem(19, 1), 120, top + fontHeights[2] * 3, 17);
            }

            result = 1;
        }

        // Squad list row: a black band, then a bar built from a left cap, 5-px tiles and a right
        // cap.
        if (kind >= 27 && kind <= 36) {
            int rowHeight = fontHeights[2];
            g.setColor(0);
            g.setClip(2, y - 1, 236, rowHeight + 3);
            g.fillRect(2, y - 1, 236, rowHeight + 3);
            SlidingImage bar;
            int edgeColor;
            int fillColor;
            // The second bar style marks rows 6 to 9 outside bench mode and every row during bench
            // stages 1 and 2.
            if (kind > 32 && !benchMode || benchMode && (swapStage == 1 || swapStage == 2)) {
                bar = panelFill;
                edgeColor = 16574612;
                fillColor = 15374592;
            } else {
                bar = panelCursor;
                edgeColor = 15527148;
                fillColor = 10724259;
            }

            g.setColor(edgeColor);
            g.fillRect(3, y, 234, rowHeight + 1);
            g.setColor(fillColor);
            g.fillRect(4, y + 1, 232, rowHeight - 1);
            bar.frame = 0;
            bar.setPosition(3, y);
            bar.paint(g);
            bar.frame = 1;
            for (int bx = 3; bx <= 230; bx += 5) {
                bar.setPosition(bx, y);
                bar.paint(g);
            }

            bar.frame = 2;
            bar.setPosition(230, y);
            bar.paint(g);
            if (selected) {
                g.setColor(16711680);
            } else {
                g.setColor(0);
            }

            // The name is red for the cursor row and yellow for a first pick that waits for its
            // partner.
            if (!pickingFirst && swapFirst == kind - 27) {
                g.setColor(16776960);
            }

            g.setFont(fonts[0]);
            g.setClip(x - 14, y - 1, 238, rowHeight + 2);
            byte player;
            int nameIndex;
            // During bench stages the rows list reserves instead of the team sheet.
            if ((player = (benchMode && swapStage != 0 ? GameCanvas.reserves : GameCanvas.teamSheet)[kind - 27]) != -1
                    && testBit(ownedMask, player)) {
                nameIndex = player;
            } else {
                nameIndex = 20;
            }

            drawTextRecord(g, findSubItem(14, nameIndex), x, y + (rowHeight - fontHeights[0] >> 1), 20);
            GameCanvas.roleIcons.setStatic(true);
            GameCanvas.roleIcons.frame = GameCanvas.playerRoles[player];
            GameCanvas.roleIcons.setPosition(220, y + ((rowHeight >> 1) - 8));
            GameCanvas.roleIcons.paint(g);
            if (selected) {
                // The rating is a 16.16 fraction turned into a percentage, so 0x8000 gives 50.
                gauge.setValue(GameCanvas.playerRatings[player] * 100 >> 16);
                g.setClip(208, y + (rowHeight >> 1) - 3, 6, 7);
                g.drawImage(mysImage, 208, y + (rowHeight >> 1) - 5, 20);
                g.setClip(214, y + (rowHeight >> 1) - 3, 6, 7);
                g.drawImage(mysImage, 200, y + (rowHeight >> 1) - 5, 20);
            }

            // The header panel, gauge and overlays are drawn by a row near the bottom (less than
            // two rows of space above y 292) or by the last item, so they cover rows drawn before
            // it.
            if (304 - y - 12 < rowHeight << 1 || kind - 27 == itemCount - 1) {
                g.setClip(0, 0, 240, 320);
                drawPanel(g, insetFrame, 48, 30, 8, 4, 182, 18, 11211059);
                GameCanvas.roleIcons.setStatic(false);
                GameCanvas.roleIcons.frame = 4;
                GameCanvas.roleIcons.setPosition(50, 32);
                GameCanvas.roleIcons.paint(g);
                gauge.paint(g);
                if (swapStage == 2) {
                    int top = 320 - (fontHeights[2] + 1) * 6 >> 1;
                    drawPanel(g, panelTitle, 10, top, 8, 4, 220, (fontHeights[2] + 1) * 6, 11211059);
                    g.setColor(16777215);
                    g.setFont(fonts[2]);
                    drawTextRecord(g, findSubItem(19, 0), 120, top + (fontHeights[2] + 1) * 1, 17);
                    drawTextRecord(g, findSubItem(15, GameCanvas.teamSheet[swapFirst]), 120, top + (fontHeights[2] + 1) * 2, 17);
                    drawTextRecord(g, findSubItem(15, GameCanvas.reserves[swapSecond]), 120, top + (fontHeights[2] + 1) * 4, 17);
                    drawTextRecord(g, findSubItem(19, 1), 120, top + (fontHeights[2] + 1) * 3, 17);
                }

                // The stats overlay describes the cursor row: row 0 shows careerSaves and other
                // rows careerPasses, each with shotCounts, and an unowned player is named with
                // entry 20.
                if (showInfo) {
                    int top = 320 - (fontHeights[2] + 1) * 5 >> 1;
                    drawPanel(g, panelTitle, 10, top, 8, 4, 220, (fontHeights[2] + 1) * 5, 11211059);
                    g.setColor(16777215);
                    g.setFont(fonts[2]);
                    int shots = 0;
                    int passes = 0;
                    byte shown = 0;
                    if (benchMode && swapStage != 0) {
                        if (swapStage == 1) {
                            shown = GameCanvas.reserves[cursorIndex];
                            passes = (cursorIndex == 0 ? GameCanvas.careerSaves : GameCanvas.careerPasses)[shown];
                            shots = GameCanvas.shotCounts[shown];
                        }
                    } else {
                        shown = GameCanvas.teamSheet[cursorIndex];
                        passes = (cursorIndex == 0 ? GameCanvas.careerSaves : GameCanvas.careerPasses)[shown];
                        shots = GameCanvas.shotCounts[shown];
                    }

                    if (!testBit(ownedMask, shown)) {
                        shown = 20;
                    }

                    drawTextRecord(g, findSubItem(15, shown), 120, top + (fontHeights[2] + 1) * 1, 17);
                    g.drawString(" " + passes, 168, top + (fontHeights[2] + 1) * 2, 17);
                    g.drawString(" " + shots, 168, top + (fontHeights[2] + 1) * 3, 17);
                    drawTextRecord(g, findSubItem(19, cursorIndex == 0 ? 4 : 2), 60, top + (fontHeights[2] + 1) * 2, 20);
                    drawTextRecord(g, findSubItem(19, 3), 60, top + (fontHeights[2] + 1) * 3, 20);
                }
            }

            result = 1;
        }

        if (kind >= 17 && kind <= 26) {
            int markY = 65;
            // Rows are laid out relative to the kind of the top visible item, 57 px apart from y
            // 60.
            int firstKind = menuData[instructionOffset + (topItem << 2) + 3] & 255;
            int teams = getCount(menuData[instructionOffset + (kind - 17 << 2) + 2] & 255);
            int rowY = 60 + (kind - firstKind) * 57;
            // Columns are 65 px apart and centred about x 115: 3 teams give rowX 34 and columns at
            // 34, 99 and 164.
            int rowX = 115 - (teams * 33 + (teams - 1) * 32 >> 1);
            // Only four rows from topItem are drawn; later rows return at once, without drawing or
            // unlocking anything.
            if (kind - firstKind > 3) {
                return 1;
            }

            // The top visible row draws the scroll track as 12-px tiles from y 65, stopping at
            // 245.
            do {
                if (kind == firstKind) {
                    scrollTrack.setPosition(225, markY);
                    scrollTrack.paint(g);
                }

                markY += 12;
            } while (markY < 245);

            if (kind == firstKind) {
                scrollArrows.frame = 0;
                scrollArrows.setPosition(223, 52);
                scrollArrows.paint(g);
                scrollArrows.frame = 1;
                scrollArrows.setPosition(223, markY);
                scrollArrows.paint(g);
            }

            // the item text holds the number of the row's first team
            int length = menuData[text + 0] & 255 | (menuData[text + 1] & 255) << 8;
            // The item text holds the team number as one or two ASCII digits, so "19" gives 19.
            int team = menuData[text + 2] - 48;
            if (length > 1) {
                team = team * 10 + (menuData[text + 3] - 48);
            }

            if (selected) {
                // The thumb moves (245 - 12 - 65 - 12) / 9 = 17 px per row.
                scrollThumb.setPosition(224, (kind - 17) * ((markY - 12 - 65 - 12) / 9) + 65);
                scrollThumb.paint(g);
                drawPanel(g, insetFrame, 30, 272, 8, 4, 180, fontHeights[0] + 6, 11211059);
                g.setColor(16777215);
                g.setFont(fonts[0]);
                g.setClip(0, 0, 240, 320);
                int nameIndex;
                // A locked team is named with entry 23.
                if (!testBit(unlockedMask, team + selection[kind - 17])) {
                    nameIndex = 23;
                } else {
                    nameIndex = team + selection[kind - 17];
                }

                drawTextRecord(g, findSubItem(12, nameIndex), 120, 272 + (fontHeights[0] >> 1) - 4, 17);
                selectedTeam = team + selection[kind - 17];
            }

            int column = 0;
            while (column < teams) {
                boolean unlocked = testBit(unlockedMask, team);
                allCleared &= testBit(clearedMask, team);
                teamSprite.frame = unlocked ? teamSpriteFrames[team] : 2;
                teamSprite.setPosition(rowX + column * 65, rowY);
                teamSprite.paint(g);
                // teamAvailable records whether the team under the cursor is unlocked; applyAction
                // checks it for actions 17 to 26.
                if (selected && selection[kind - 17] == column) {
                    teamAvailable = unlocked;
                    teamCursor.setPosition(rowX + column * 65 - 3, rowY - 3);
                    teamCursor.paint(g);
                }

                if (testBit(clearedMask, team)) {
                    clearedTick.setPosition(rowX + column * 65 + 6 + 1, rowY + 8 + 1);
                    clearedTick.paint(g);
                }

                column++;
                team++;
            }

            // When every team of this row is cleared, updateSquad unlocks teams and adds an owned
            // player, based on the row above.
            if (allCleared) {
                updateSquad(kind - 17 - 1, text);
            }

            result = 1;
        }

        // Coin toss: kind 51 moves on to screen 17 once the result has shown, kind 52 keeps
        // showing it.
        if (kind == 51 || kind == 52) {
            int frame = coinSprite.frame;
            if (!tossDone && animate) {
                // The coin rises by 17, 16, ... and falls again; from offset 0 it peaks at 153 and
                // first reaches 34 or less at 33, with velocity -16.
                slideOffset += slideVelocity--;
                if (slideVelocity < 0 && slideOffset <= 34) {
                    slideOffset = 34;
                    if (!slideArrived) {
                        // The spin countdown of 8 to 23 frames is set only on the first landing.
                        tossCountdown = 8 + (GameCanvas.nextRandom() & 0xf);
                    }

                    slideArrived = true;
                    // Each landing bounces with velocity -(v * 73 >> 8): v -16 gives 5; a velocity
                    // whose square is below 16 stops the coin.
                    slideVelocity = slideVelocity * slideVelocity < 16 ? 0 : -(slideVelocity * 73 >> 8);
                }

                if (slideArrived) {
                    // After landing the frame steps down through 7 to 0 until the countdown has
                    // run out and the coin shows frame 0 or 4; frame 0 gives tossResult 1 and
                    // frame 4 gives 0.
                    if (tossCountdown-- < 0 && (frame == 0 || frame == 4)) {
                        tossDone = true;
                        tossResult = frame > 0 && frame <= 4 ? 0 : 1;
                        tossDelay = 0;
                    } else {
                        if (--frame < 0) {
                            frame = 7;
                        }

                        coinSprite.frame = frame & 7;
                    }
                } else {
                    // While the coin moves, its frame follows the speed modulo 8.
                    frame = slideVelocity >= 0 ? slideVelocity : -slideVelocity;
                    coinSprite.frame = frame & 7;
                }

                redraw = 2;
            }

            if (animate) {
                coinSprite.setPosition(102, 302 - slideOffset);
                coinSprite.paint(g);
            }

            if (tossDone) {
                redraw = 2;
                if (animate) {
                    // tossDelay counts down only on the animated pass; once it goes negative, kind
                    // 51 opens screen 17 with this screen as back link.
                    tossDelay--;
                }

                if (tossDelay < 0 && kind == 51) {
                    openScreen(17, screen);
                    tossDelay = 2;
                    redraw = 4;
                } else {
                    int top = 320 - (fontHeights[2] + 1) * 5 >> 1;
                    drawPanel(g, panelTitle, 5, top, 8, 4, 230, fontHeights[2] * 5, 11211059);
                    g.setColor(16777215);
                    g.setClip(0, 0, 240, 320);
                    drawTextRecord(g, findSubItem(16, tossResult), 120, top + fontHeights[2] * 2, 17);
                }
            }

            result = 1;
        }

        if (kind >= 41 && kind <= 45) {
            g.setGrayScale(255);
            // Progress numbers: kind 41 appends '%', kind 44 "/20" and kind 45 "/22", so 7 owned
            // players read "7/20".
            int length = formatInt(progressStats[kind - 41], 0, 3, false, false);
            if (kind == 41) {
                numberText[length] = 37;
                length++;
            }

            if (kind == 44) {
                numberText[length++] = 47;
                length = formatInt(20, length, 3, false, false);
            }

            if (kind == 45) {
                numberText[length++] = 47;
                length = formatInt(22, length, 3, false, false);
            }

            drawStringBytes(g, numberText, 0, length, 120, y, 17);
            result = 1;
        }

        if (kind >= 46 && kind <= 50) {
            g.setGrayScale(255);
            // Each kind shows a pair of counters: the left one right-aligned at x 55, the right
            // one left-aligned at x 185, with a 120-px bar from x 60 between them.
            int stat = kind - 46 << 1;
            for (int side = 0; side < 2; ++side) {
                int length = formatInt(matchStats[stat + side], 0, 3, false, false);
                if (kind == 50) {
                    numberText[length] = 37;
                    length++;
                }

                int anchor = side == 0 ? 24 : 20;
                drawStringBytes(g, numberText, 0, length, 55 + (side << 1) * 55 + side * 5 * 4, y - 2, anchor);
            }

            g.setColor(8786210);
            g.fillRect(59, y - 1, 122, fontHeights[1] + 2);
            g.setColor(16777215);
            g.fillRect(60, y, 120, fontHeights[1]);
            g.setColor(16755217);
            int barWidth;
            // Equal values, including both zero, draw a half bar and avoid dividing by zero.
            if (matchStats[stat + 0] == matchStats[stat + 1]) {
                barWidth = 60;
            } else {
                int percent;
                if (stat != 5) {
                    int total = matchStats[stat + 0] + matchStats[stat + 1];
                    percent = matchStats[stat + 0] * 100 / total;
                } else {
                    percent = matchStats[stat + 0];
                }

                // Scales the first side's share to 120 px: 75 % gives (75 << 8) / 100 = 192, times
                // 120, shifted down 8 = 90.
                barWidth = ((percent << 8) / 100) * 120 >> 8;
            }

            g.fillRect(60, y, barWidth, fontHeights[1]);
            result = 1;
        }

        return result;
    }

    // Writes value as decimal text into numberText at pos; returns the position of the terminating zero.
    private static int formatInt(int value, int pos, int digits, boolean trailingSpace, boolean keepZeros) {
        // A negative value gets a leading '-'. Only the lowest digits are kept, so formatInt(1234,
        // 0, 3, ...) writes "234", while 7 writes "7" and returns 1.
        if (value < 0) {
            numberText[pos++] = 45;
            value = -value;
        }

        for (int i = 0; i < digits; ++i) {
            digitBuf[digits - 1 - i] = (byte) (value % 10);
            value /= 10;
        }

        for (int i = 0; i < digits; ++i) {
            // Leading zeros are skipped until the first nonzero digit, but the last digit is
            // always written, so 0 prints "0".
            if (keepZeros || digitBuf[i] > 0 || i == digits - 1) {
                numberText[pos++] = (byte) (digitBuf[i] + 48);
                keepZeros = true;
            }
        }

        if (trailingSpace) {
            numberText[pos++] = 32;
        }

        numberText[pos] = 0;
        return pos;
    }

    /**
     * row is the item above the fully cleared row and text is the cleared row's label. Example:
     * label "19" with 3 teams in row 1: 19 - 1 - 3 >= 0, so bits 16 to 18 are unlocked, and owned
     * bit 19 - row = 18 is set. For row 0 the bits are set without the check.
     */
    private static void updateSquad(int row, int text) {
        int teams = getCount(menuData[instructionOffset + (row << 2) + 2] & 255);
        int length = menuData[text + 0] & 255 | (menuData[text + 1] & 255) << 8;
        int team = menuData[text + 2] - 48;
        if (length > 1) {
            team = team * 10 + (menuData[text + 3] - 48);
        }

        int k = 0;
        while (k < teams) {
            if (team - 1 - teams >= 0 || row == 0) {
                unlockedMask = setBit(unlockedMask, team - teams, 1);
                redraw = 1;
            }

            k++;
            team++;
        }

        ownedMask = setBit(ownedMask, 19 - row, 1);
    }

    /**
     * Big-endian order, used only by the save record.
     */
    private static int readBigInt(byte[] data, int pos) {
        return (data[pos + 0] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
    }

    private static void writeBigInt(byte[] data, int pos, int value) {
        data[pos + 0] = (byte) (value >> 24 & 255);
        data[pos + 1] = (byte) (value >> 16 & 255);
        data[pos + 2] = (byte) (value >> 8 & 255);
        data[pos + 3] = (byte) (value & 255);
    }

    /**
     * Reads the first record of store "manufb" in the order saveProgress writes it and returns 1
     * when the store could be opened. Any failure is ignored, leaving the fields not yet read as
     * they were.
     */
    private static int loadProgress() {
        RecordStore rs = null;
        int pos = 0;

        try {
            rs = RecordStore.openRecordStore("manufb", false);
            // Record layout: 10 team sheet bytes, 10 reserve bytes, 20 ints each of passes, saves
            // and shots, then 8 ints (difficulty, match length, vibration, the three masks,
            // current run, best run), 292 bytes in all.
            byte[] data = new byte[292];
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            rs.getRecord(re.nextRecordId(), data, 0);
            System.arraycopy(data, 0, GameCanvas.teamSheet, 0, 10);
            pos += 10;
            System.arraycopy(data, 10, GameCanvas.reserves, 0, 10);
            pos += 10;

            for (int player = 0; player < 20; ++player) {
                GameCanvas.careerPasses[player] = readBigInt(data, pos);
                pos += 4;
            }

            for (int player = 0; player < 20; ++player) {
                GameCanvas.careerSaves[player] = readBigInt(data, pos);
                pos += 4;
            }

            for (int player = 0; player < 20; ++player) {
                GameCanvas.shotCounts[player] = readBigInt(data, pos);
                pos += 4;
            }

            difficulty = readBigInt(data, pos + 0);
            matchLength = readBigInt(data, pos + 4);
            vibration = readBigInt(data, pos + 8);
            unlockedMask = readBigInt(data, pos + 12);
            clearedMask = readBigInt(data, pos + 16);
            ownedMask = readBigInt(data, pos + 20);
            progressStats[1] = readBigInt(data, pos + 24);
            progressStats[2] = readBigInt(data, pos + 28);
        } catch (Exception ex) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }

            return 1;
        }

        return 0;
    }

    /**
     * Rewrites the whole store: deleting and re-creating it with one record makes that record the
     * one loadProgress reads. Every failure is ignored.
     */
    private static void saveProgress() {
        RecordStore rs = null;
        int pos = 0;
        System.gc();
        byte[] data = new byte[292];
        System.arraycopy(GameCanvas.teamSheet, 0, data, 0, 10);
        pos += 10;
        System.arraycopy(GameCanvas.reserves, 0, data, 10, 10);
        pos += 10;

        for (int player = 0; player < 20; ++player) {
            writeBigInt(data, pos, GameCanvas.careerPasses[player]);
            pos += 4;
        }

        for (int player = 0; player < 20; ++player) {
            writeBigInt(data, pos, GameCanvas.careerSaves[player]);
            pos += 4;
        }

        for (int player = 0; player < 20; ++player) {
            writeBigInt(data, pos, GameCanvas.shotCounts[player]);
            pos += 4;
        }

        writeBigInt(data, pos + 0, difficulty);
        writeBigInt(data, pos + 4, matchLength);
        writeBigInt(data, pos + 8, vibration);
        writeBigInt(data, pos + 12, unlockedMask);
        writeBigInt(data, pos + 16, clearedMask);
        writeBigInt(data, pos + 20, ownedMask);
        writeBigInt(data, pos + 24, progressStats[1]);
        writeBigInt(data, pos + 28, progressStats[2]);
        pos += 32;

        try {
            // Deleting fails when no store exists yet; that is ignored.
            RecordStore.deleteRecordStore("manufb");
        } catch (Exception ex) {
        }

        try {
            rs = RecordStore.openRecordStore("manufb", true);
            rs.addRecord(data, 0, pos);
        } catch (Exception ex) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Finds the zero that ends the name; the zeroed 17-byte buffer from refreshScreen holds one
     * for names of up to 15 characters.
     */
    public static void drawPlayerName(Graphics g, int slot) {
        int length = 0;

        while (playerNames[slot][length++] != 0) {
        }

        GameCanvas.drawText(g, playerNames[slot], 0, length - 1, 120, 320 - (24 + GameCanvas.fontMetrics[273]), 17);
    }

    // Draws a framed panel from the eight border pieces of the sprite and fills its inside.
    private static void drawPanel(Graphics g, SlidingImage border, int x, int y, int tileW, int tileH, int width,
            int height, int color) {
        // Parts 0 to 7 are top-left, top edge, top-right, left edge, right edge, bottom-left,
        // bottom edge and bottom-right. Edges tile every tileW or tileH and end with one tile
        // flush against the far corner. For x 48, width 178 and tileW 8, top tiles sit at 55 to
        // 215 and the closing tile at 209.
        x--;
        for (int part = 0; part <= 7; ++part) {
            border.frame = part;
            int px;
            int py;
            switch (part) {
                case 0:
                    px = x;
                    py = y;
                    break;
                case 1: {
                    int pos = x + tileW;
                    int end = x + (width - tileW);
                    // The do-while places at least one tile even when the panel is barely wider
                    // than its corners.
                    do {
                        border.setPosition(pos, y);
                        border.paint(g);
                    } while ((pos += tileW) < end);
                    px = end - tileW;
                    py = y;
                    break;
                }
                case 2:
                    px = x + (width - tileW);
                    py = y;
                    break;
                case 3: {
                    int pos = y + tileH;
                    int end = y + (height - tileH);
                    do {
                        border.setPosition(x, pos);
                        border.paint(g);
                    } while ((pos += tileH) < end);
                    px = x;
                    py = end - tileH;
                    break;
                }
                case 4: {
                    int pos = y + tileH;
                    int right = x + (width - tileW);
                    int end = y + (height - tileH);
                    do {
                        border.setPosition(right, pos);
                        border.paint(g);
                    } while ((pos += tileH) < end);
                    px = right;
                    py = end - tileH;
                    break;
                }
                case 5:
                    px = x;
                    py = y + (height - tileH);
                    break;
                case 6: {
                    int pos = x + tileW;
                    int bottom = y + (height - tileH);
                    int end = x + (width - tileW);
                    do {
                        border.setPosition(pos, bottom);
                        border.paint(g);
                    } while ((pos += tileW) < end);
                    px = end - tileW;
                    py = bottom;
                    break;
                }
                case 7:
                    px = x + (width - tileW);
                    py = y + (height - tileH);
                    break;
                default:
                    continue;
            }

            border.setPosition(px, py);
            border.paint(g);
        }

        // The clip stays set to the interior (162 px wide in the example above), so callers reset
        // it before drawing text outside it.
        g.setClip(x + tileW + 1, y + tileH + 1, width - (tileW << 1), height - (tileH << 1));
        g.setColor(color);
        g.fillRect(x + tileW + 1, y + tileH + 1, width - (tileW << 1), height - (tileH << 1));
    }

    /**
     * A higher field 4 for the first teamInfo row counts as a win: it marks selectedTeam cleared
     * and extends the run of wins, updating the best run. Any other result resets the run. It then
     * opens the statistics screen 15 with 18 as back link and saves.
     */
    public static void recordMatchResult() {
        if (GameCanvas.teamInfo[0][4] > GameCanvas.teamInfo[1][4]) {
            clearedMask = setBit(clearedMask, selectedTeam, 1);
            progressStats[1]++;
            if (progressStats[1] > progressStats[2]) {
                progressStats[2] = progressStats[1];
            }
        } else {
            progressStats[1] = 0;
        }

        keepBackScreen = false;
        openScreen(15, 18);
        saveProgress();
    }
}
