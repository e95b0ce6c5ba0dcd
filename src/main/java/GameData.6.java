/*
 * Keeps a ten-row high-score table in memory, inserts new scores in rank order, saves it to the
 * "hiscore" record store and shows it as a two-column list form. It also ranks player statistics
 * from NameEntry into a rotating top-three display, moves a cursor between the board positions in
 * Drawable.positions, and runs a gate-opening animation with a particle burst. That animation ends
 * by switching gameState and the stage. The methods share their state through fields: the score
 * rows, the static activeForm, the particle pool and itemIndex, which holds the current phase of
 * the gate animation.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The class is its own listener: every form built here passes this, so command and soft-key events
 * from those forms come back to commandAction.
 */
public final class GameData extends Options implements Renderable, CommandListener {
    private MessageBox[] menuItems = new MessageBox[4];
    private MessageBox answerBar;
    private MessageBox bottomBar;
    private MessageBox infoItem;
    private MessageBox backItem;
    private MessageBox[] allButtons;
    private MessageBox[] chequeItems;
    private MessageBox[] activeItems = new MessageBox[0];
    private Animation frame;
    private Animation noLabel;
    private Animation centerSprite;
    public static Animation cursorSprite;
    private Animation[] itemTargets;
    public Picture backgroundImage;
    public Picture displayState;
    private Picture creditImage;
    private Picture coinImage;
    private static Animation backLabel;

    private int extraLives;
    public static byte gameState;
    private int itemIndex;
    private int frameDelay;

    /**
     * Sets how many gate buttons aboutMenu builds, and the openedGates count at which updateGates
     * fires the finale.
     */
    public static int MAX_LEVEL = 15;
    /**
     * Sized MAX_LEVEL + 1 because aboutMenu reads indices 1 to MAX_LEVEL, so this code never reads
     * slot 0.
     */
    public static String[] levelNames = new String[15 + 1];

    private int cursorFlag;
    private int[] counters = new int[4];
    private int answerCount;
    private boolean gameOver;
    private boolean phoneUsed;
    private boolean flipped;
    private static boolean finishedFlag;
    private static boolean busyFlag;
    private int ringY;

    // Menus
    public static MenuScreen backButton;
    private MenuScreen confirmMenu2;
    private MenuScreen confirmForm;
    public MenuScreen musicMenu;
    private static MenuScreen sharedMenu;
    private MenuScreen alertDialog;
    private MenuScreen markersMenu;
    private MenuScreen introMenu;
    private MenuScreen aboutScreen;
    private MenuScreen gameOverForm;

    public boolean needsRepaint = true;

    private static Animation pauseItem;
    private static Animation[] chequeDigits;

    /**
     * Each row is a frame sequence; aboutMenu gives every spark animation a randomly chosen row.
     */
    private static byte[][] keyMap;
    private Picture activeMenu;
    private byte[] choiceOrder;
    private static boolean exitingFlag;

    private boolean inputConsumed = false;
    private int bonusAmount = 0;

    private boolean confirmFlag = false;

    // High score rows
    private String[][] highScoreNames;
    /**
     * Together with highScoreNames and highScoreIds this forms parallel arrays indexed
     * [mode][rank], with rank 0 the best. insertScore and commandAction only ever write row 0, and
     * showScreenFull reads the row given by its mode.
     */
    private int[][] highScoreScores;
    /**
     * Holds the bonusAmount recorded when each score was inserted; it is shown instead of the
     * score when refreshScoreLabels is called with convert true.
     */
    private int[][] highScoreIds;

    private Command commandStack;
    /**
     * Rank at which insertScore last placed a score; commandAction writes the typed name into that
     * slot.
     */
    private int levelIndex;
    private String lastPlayerName;
    private byte screenMode;

    private static MenuScreen activeForm;

    /**
     * Selects which NameEntry statistic confirmAlert ranks, from 0 to 7; other values leave the
     * previous title and values in place.
     */
    private int categoryIndex;
    private String categoryTitle;
    /**
     * Holds the three display strings, kept in step with the first three entries of hintCounts.
     */
    private String[] categoryValues;
    /**
     * After sortTopThree this holds indices into the NameEntry arrays in ranked order; its length
     * sets how many entries are sorted and must be at least 3.
     */
    private int[] hintCounts;

    /**
     * Carousel clock: names are shown at 0, values at 40, and the cycle restarts after 80.
     */
    private int animTick;
    private static boolean isLoggedIn;

    // Cursor
    private int cursorX;
    /**
     * cursorX and cursorY are the pixel centre of the cursor, set by updateCursor and read by
     * paintBoard.
     */
    private int cursorY;

    /**
     * currentCell is the index in Drawable.positions where the cursor rests or starts a move,
     * moveStep is the target index, and moveProgress runs from 0 to 100 during a move.
     */
    private int currentCell;
    private int moveStep;
    private int moveProgress;
    /**
     * 0 means the cursor moves freely; 1 means the info overlay is shown and keys toggle
     * cursorFlag instead.
     */
    private int boardMode;

    /**
     * A particle whose 8.8 fixed-point y goes above this value is freed by introAlert.
     */
    public static int particleLimit;
    private int[] particleData;

    private MessageBox[] buttonList;
    /**
     * Number of gate buttons that have landed; button openedGates is the one currently falling.
     */
    private int openedGates;
    private int[] gateTargets;
    private boolean[] enabledFlags;
    /**
     * Fall speed in 8.8 fixed point: 1792 is 7 pixels per frame, it grows by gateStep up to 6912
     * (27 pixels) and resets to 1024 (4 pixels) after each landing.
     */
    private int centerX;
    /**
     * Counts down from 245 in steps of 12 during phase 2 and is drawn into the top byte of the
     * colour strip.
     */
    private int centerY;
    private static int gateStep;
    public Animation glowSprite;
    public Animation glowSpriteTwo;
    private static byte[][] glowFrames;

    /**
     * Acts only on commandStack. An empty name returns at once, so nothing is saved and the form
     * stays up. Otherwise the name goes into rank levelIndex, each row is written as an int score
     * plus a UTF name, then the name again, and the bytes are saved. Save failures are ignored,
     * and the table then reopens with backButton as its parent.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == commandStack) {
            try {
                if (lastPlayerName.length() <= 0) {
                    return;
                }
                highScoreNames[0][levelIndex] = lastPlayerName;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream ds = new DataOutputStream(bos);
                for (byte i = 0; i < 10; i++) {
                    ds.writeInt(highScoreScores[0][i]);
                    ds.writeUTF(highScoreNames[0][i]);
                }
                ds.writeUTF(lastPlayerName);
                byte[] data = bos.toByteArray();
                // DataOutputStream does not buffer, so every byte is already in bos when
                // toByteArray runs before close.
                ds.close();
                GameCanvas.saveRecordStore("hiscore", data);
            } catch (Exception e) { }
            showScreenFull((byte) 0, backButton, false, false, false);
            ((BaseCanvas)canvas).setScreen(canvas);
        }
    }

    /**
     * Scans ranks from the top for the first stored score strictly below s, so ties keep the older
     * entry above. With scores 900, 500, 500, 100 and s = 500, the scan stops at rank 3: ranks 3
     * to 8 move down one, the old rank 9 is lost, and s takes rank 3. Returns false when s beats
     * no row. The table must already be sorted in descending order.
     */
    private boolean insertScore(int s) {
        for (byte i = 0; i < 10; i++) {
            if (s > highScoreScores[0][i]) {
                // Copies from the bottom upward so that each row is moved before the row above
                // overwrites it.
                for (byte j = 9; j > i; j--) {
                    highScoreScores[0][j] = highScoreScores[0][j - 1];
                    highScoreNames[0][j] = highScoreNames[0][j - 1];
                    highScoreIds[0][j] = highScoreIds[0][j - 1];
                }
                levelIndex = i;
                highScoreScores[0][i] = s;
                highScoreIds[0][i] = bonusAmount;
                try {
                    highScoreNames[0][levelIndex] = NameEntry.getSelectedName();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream ds = new DataOutputStream(bos);
                    // In this record each row holds the id int, then the score int, then the UTF
                    // name, followed by lastPlayerName.
                    for (byte j = 0; j < 10; j++) {
                        ds.writeInt(highScoreIds[0][j]);
                        ds.writeInt(highScoreScores[0][j]);
                        ds.writeUTF(highScoreNames[0][j]);
                    }
                    ds.writeUTF(lastPlayerName);
                    byte[] data = bos.toByteArray();
                    ds.close();
                    GameCanvas.saveRecordStore("hiscore", data);
                } catch (Exception e) { }
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 1 first runs action (3, 0) and clears confirmFlag; any other mode shows row 0 of the
     * table.
     */
    private void showScreen(byte mode, Options parent, boolean fromGame) {
        screenMode = mode;
        if (screenMode == 1) {
            BaseCanvas.runAction(3, 0);
            showScreenFull((byte) 1, parent, fromGame, false, false);
            confirmFlag = false;
        } else {
            showScreenFull((byte) 0, parent, fromGame, false, false);
        }
    }

    /**
     * Each table rank takes two list slots. For i = 3, idx = 6: labels[6] = "4", values[6] holds
     * that name and values[7] holds the score, while labels[7] stays null. The arrays have 20
     * slots because each name row and each score row has 10 entries. A form opened from the game
     * enables only soft key 1; otherwise only soft key 0 is enabled.
     */
    private void showScreenFull(byte mode, Options parent, boolean fromGame, boolean dynamicLayout, boolean wrapText) {
        screenMode = mode;
        String title;
        if (mode == 0) {
            title = GameCanvas.texts[15];
        } else {
            title = GameCanvas.texts[16];
        }
        String[] labels = new String[highScoreNames[mode].length + highScoreScores[mode].length];
        String[] values = new String[highScoreNames[mode].length + highScoreScores[mode].length];
        for (int i = 0; i < 10; i++) {
            int idx = i << 1;
            labels[idx] = "" + (i + 1);
            values[idx] = highScoreNames[mode][i];
            values[idx + 1] = "" + highScoreScores[mode][i];
        }
        // Replaces the shared static activeForm, which refreshScoreLabels then edits, so it must
        // run before that call.
        activeForm = new MenuScreen(Main.instance.game);
        activeForm.showList(title, labels, values, dynamicLayout, -17, this);
        refreshScoreLabels(mode, false);
        activeForm.show(parent, canvas);
        if (!fromGame) {
            activeForm.setSoftKeyEnabled((byte) 0, true);
            activeForm.setSoftKeyEnabled((byte) 1, false);
        } else {
            activeForm.setSoftKeyEnabled((byte) 0, false);
            activeForm.setSoftKeyEnabled((byte) 1, true);
        }
        activeForm.step = 2;
        activeForm.timed = true;
        activeForm.tickCounter = 0;
        GameCanvas.setScreen(activeForm);
    }

    /**
     * Rewrites only the odd items, which are the score slots built by showScreenFull. convert
     * picks the formatted bonus id with one text, or the raw score with another.
     */
    private void refreshScoreLabels(byte mode, boolean convert) {
        for (int i = 0; i < 10; i++) {
            int idx = i << 1;
            activeForm.items[idx + 1].stateChanged = true;
            if (convert) {
                activeForm.items[idx + 1].setText(GameCanvas.texts[183], formatNumber(highScoreIds[mode][i]), 0);
            } else {
                activeForm.items[idx + 1].setText(GameCanvas.texts[186], "" + highScoreScores[mode][i], 0);
            }
        }
    }

    /**
     * An Exception from handleCommand is swallowed and any other Throwable is caught as well, so
     * stopRunning is always reached once the action has run.
     */
    public static void executeCommand(String s) {
        BaseCanvas.runSimpleAction(1);
        try {
            try {
                BaseCanvas.handleCommand(0, s);
            } catch (Exception e) { }
        } catch (Throwable t) {
            GameCanvas.stopRunning();
        }
        GameCanvas.stopRunning();
    }

    private void clearCounters() {
        for (int i = 0; i < 4; i++) {
            counters[i] = 0;
        }
    }

    /**
     * Sets the title and the ranked top three for categoryIndex through sortTopThree, then puts
     * them into musicMenu when it exists. At animTick 0 the three rows show player names, at 40
     * they show the values, and at any other tick only the title is refreshed. Keys are cleared in
     * every case.
     */
    private void confirmAlert() {
        switch (categoryIndex) {
            case 0:
                categoryTitle = GameCanvas.texts[181];
                sortTopThree(NameEntry.scores, null, false);
                break;
            case 1:
                categoryTitle = GameCanvas.texts[182];
                sortTopThree(NameEntry.counts, null, false);
                break;
            case 2:
                categoryTitle = GameCanvas.texts[183];
                sortTopThree(NameEntry.times, GameCanvas.texts[52], false);
                break;
            case 3:
                categoryTitle = GameCanvas.texts[185];
                sortTopThree(NameEntry.steps, null, false);
                break;
            case 4:
                categoryTitle = GameCanvas.texts[187];
                sortTopThree(NameEntry.hints, null, false);
                // For this category the three values are rebuilt as plain numbers straight from
                // NameEntry.hints.
                for (int i = 0; i < 3; i++) {
                    int v = NameEntry.hints[hintCounts[i]];
                    categoryValues[i] = "" + v;
                }
                break;
            case 5:
                categoryTitle = GameCanvas.texts[188];
                sortTopThree(NameEntry.averages, GameCanvas.texts[52], false);
                break;
            case 6:
                categoryTitle = GameCanvas.texts[189];
                sortTopThree(NameEntry.bonuses, GameCanvas.texts[52], false);
                break;
            case 7:
                categoryTitle = GameCanvas.texts[190];
                sortTopThree(NameEntry.limits, null, false);
                break;
        }
        if (musicMenu != null) {
            musicMenu.selectedIndex = 0;
            musicMenu.setSoftKeyEnabled((byte) 1, true);
            musicMenu.items[0].setText(null, categoryTitle, 0);
            for (int i = 0; i < 3; i++) {
                if (animTick == 0) {
                    musicMenu.subMenu.items[i].setText(null, NameEntry.names[hintCounts[i]], 0);
                } else if (animTick == 40) {
                    musicMenu.subMenu.items[i].setText(null, categoryValues[i], 0);
                }
            }
        }
        GameCanvas.clearKeys();
    }

    /**
     * Each call moves animTick on by one. When it reaches 80 it is set to -1 and then incremented
     * to 0, so one full cycle takes 81 calls and the names reappear on the next call. Nothing
     * happens while musicMenu is null.
     */
    public final void advanceCarousel() {
        if (musicMenu != null) {
            if (animTick == 0) {
                confirmAlert();
            } else if (animTick == 40) {
                confirmAlert();
            } else if (animTick >= 80) {
                animTick = -1;
            }
            animTick++;
        }
    }

    /**
     * Copies the first hintCounts.length values and bubble-sorts them in descending order,
     * swapping hintCounts the same way. For values 3, 7, 5 the first pass gives order 1, 0, 2 and
     * then 1, 2, 0, and the second pass makes no swap. The comparison is strict, so equal values
     * keep their lower index first. A non-null suffix makes the value go through formatNumber; the
     * suffix text itself is never appended.
     */
    private void sortTopThree(int[] values, String suffix, boolean dynamicLayout) {
        for (int i = 0; i < hintCounts.length; i++) {
            hintCounts[i] = -1;
        }
        int[] sorted = new int[hintCounts.length];
        for (int i = 0; i < hintCounts.length; i++) {
            sorted[i] = values[i];
            hintCounts[i] = i;
        }
        // order is the same array as hintCounts, so the swaps sort hintCounts in place.
        int[] order = hintCounts;
        int[] vals = sorted;
        int sortMode = 0;
        for (int i = 1; i < vals.length; i++) {
            for (int j = 0; j < vals.length - i; j++) {
                boolean swap;
                if (sortMode == 0) {
                    swap = vals[j] < vals[j + 1];
                } else {
                    swap = vals[j] > vals[j + 1];
                }
                if (swap) {
                    int t = vals[j];
                    vals[j] = vals[j + 1];
                    vals[j + 1] = t;
                    int s = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = s;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            if (suffix == null) {
                categoryValues[i] = "" + values[hintCounts[i]];
            } else {
                categoryValues[i] = formatNumber(values[hintCounts[i]]);
            }
        }
    }

    /**
     * Shows a two-choice confirm form whose listener is GameCanvas.gameScreen. Reset is taken
     * instead when exitingFlag or isLoggedIn is set (which also sets isLoggedIn), or when Clock
     * has expired. A failure while loading or building also resets, but only if
     * GameCanvas.deletedAssets is empty. The per-player save record is loaded unless the parent is
     * confirmMenu2.
     */
    private void showSaveDialog(MenuScreen dropzoneParent) {
        if (!exitingFlag && !isLoggedIn) {
            if (Clock.isExpired()) {
                BaseCanvas.runSimpleAction(1);
                System.gc();
                reset();
                return;
            }
            try {
                if (dropzoneParent != confirmMenu2) {
                    GameCanvas.loadRecordStore(GameCanvas.texts[102] + "save" + NameEntry.getSelectedName());
                    GameCanvas.loadRecordStore(GameCanvas.texts[102] + "save" + NameEntry.getSelectedName());
                }
                confirmForm = new MenuScreen(Main.instance.game);
                String[] choices = {GameCanvas.texts[248], GameCanvas.texts[249]};
                confirmForm.showList(GameCanvas.texts[25], null, choices, true, 0, GameCanvas.gameScreen);
                confirmForm.show(dropzoneParent, canvas);
                confirmForm.setSoftKeyEnabled((byte) 0, true);
                confirmForm.setSoftKeyEnabled((byte) 1, true);
                GameCanvas.setScreen(confirmForm);
            } catch (Exception e) {
                if (GameCanvas.deletedAssets.size() <= 0) {
                    BaseCanvas.runSimpleAction(1);
                    System.gc();
                    reset();
                }
            }
        } else {
            BaseCanvas.runSimpleAction(1);
            System.gc();
            reset();
            isLoggedIn = true;
        }
    }

    /**
     * In mode 0 a new move can only start when the cursor is at rest. Key 2 moves forward by 6
     * inside cells 5 to 10 and by 5 elsewhere, and key 1 moves back by the same amount, both
     * wrapping around the position list. With 16 positions, moving forward from cell 12 gives 17 %
     * 16 = 1, and moving back from cell 2 gives -3 + 16 = 13.
     */
    public final void updateCursor() {
        int baseX = (BaseCanvas.width >> 1) - (displayState.width >> 1);
        if (boardMode == 0) {
            if (currentCell == moveStep) {
                if (GameCanvas.consumePendingKey(2)) {
                    if (currentCell >= 5 && currentCell <= 10) {
                        moveStep += 6;
                    } else {
                        moveStep += 5;
                    }
                    if (moveStep >= Drawable.positions.length) {
                        moveStep = 0 + (moveStep % Drawable.positions.length);
                    }
                    GameCanvas.clearKeys();
                }
                else if (GameCanvas.consumePendingKey(1)) {
                    if (currentCell >= 5 && currentCell <= 10) {
                        moveStep -= 6;
                    } else {
                        moveStep -= 5;
                    }
                    if (moveStep < 0) {
                        moveStep = Drawable.positions.length - 1 + moveStep + 1;
                    }
                    GameCanvas.clearKeys();
                }
                cursorX = baseX + Drawable.positions[currentCell][0];
                cursorY = 48 + Drawable.positions[currentCell][1];
            } else {
                // 25600 is 100 in 8.8 form, matching the 0 to 100 range of moveProgress.
                // currentCell stays the start cell until arrival, so dx and dy always measure the
                // whole move.
                int nx = 0;
                int ny = 0;
                int dx = Drawable.positions[moveStep][0] - Drawable.positions[currentCell][0];
                int dy = Drawable.positions[moveStep][1] - Drawable.positions[currentCell][1];
                if (dx != 0) {
                    nx = GameCanvas.toFixedScale(dx << 8, 25600);
                }
                if (dy != 0) {
                    ny = GameCanvas.toFixedScale(dy << 8, 25600);
                }
                // Progress runs 16, 32, 48, 64, 80, 96, then 112; the seventh call snaps the
                // cursor onto the target and makes it the new resting cell.
                moveProgress += 16;
                if (moveProgress >= 100) {
                    currentCell = moveStep;
                    moveProgress = 0;
                    cursorX = baseX + Drawable.positions[currentCell][0];
                    cursorY = 48 + Drawable.positions[currentCell][1];
                } else {
                    int ox = GameCanvas.fixedMultiply(nx, moveProgress << 8);
                    int px = baseX + Drawable.positions[currentCell][0] + (ox >> 8);
                    int oy = GameCanvas.fixedMultiply(ny, moveProgress << 8);
                    int py = 48 + Drawable.positions[currentCell][1] + (oy >> 8);
                    cursorX = px;
                    cursorY = py;
                }
            }
        } else {
            cursorX = baseX + Drawable.positions[currentCell][0];
            cursorY = 48 + Drawable.positions[currentCell][1];
            infoItem.draw();
            // || short-circuits, so key 8 is only tested when key 4 was not found.
            if (GameCanvas.consumePendingKey(4) || GameCanvas.consumePendingKey(8)) {
                if (cursorFlag == 0) {
                    cursorFlag = 1;
                } else {
                    cursorFlag = 0;
                }
                frame.advance();
                noLabel.advance();
            }
            else if (!GameCanvas.consumePendingKey(16384) && (GameCanvas.consumePendingKey(16) || GameCanvas.consumePendingKey(64))) {
                inputConsumed = false;
                if (cursorFlag == 0) {
                    introMenu.showInfo = false;
                    GameCanvas.pendingKeys |= 16;
                } else {
                    boardMode = 0;
                    MenuScreen.focusImage.setFrame(0);
                    introMenu.stateChanged = true;
                    introMenu.needsRepaint = true;
                }
            }
        }
    }

    /**
     * Draws the board image centred horizontally at y = 48 and the cursor image centred on cursorX
     * and cursorY, then covers the rest with tiles through four clips: above, left of, right of
     * and below the cursor image. The board therefore shows only through the cursor image's
     * rectangle.
     */
    public final void paintBoard(Graphics g) {
        int baseX = (BaseCanvas.width >> 1) - (displayState.width >> 1);
        g.setClip(0, 48, super.screenWidth, displayState.height);
        displayState.draw(g, baseX, 48);
        int cx = cursorX - (creditImage.width >> 1);
        int cy = cursorY - (creditImage.height >> 1);
        creditImage.draw(g, cx, cy);
        // Tiles cover the board everywhere except the rectangle around the cursor
        g.setClip(baseX, 48, super.screenWidth, cy - 48);
        paintTiles(g, baseX, 48);
        g.setClip(baseX, cy, cx - baseX, creditImage.height);
        paintTiles(g, baseX, 48);
        g.setClip(cx + creditImage.width, cy, super.screenWidth, creditImage.height);
        paintTiles(g, baseX, 48);
        // The clip height runs from the cursor image's bottom edge to the board's bottom edge at
        // 48 plus the board height.
        g.setClip(baseX, cy + creditImage.height, super.screenWidth, (48 + displayState.height) - (cy + creditImage.height));
        paintTiles(g, baseX, 48);
        // Widens the clip again so the mode 1 overlays can draw anywhere below y = 48.
        g.setClip(0, 48, super.screenWidth, super.screenHeight);
        if (boardMode == 1) {
            infoItem.draw(g);
            frame.draw(g, 0, 0);
            noLabel.draw(g, 0, 0);
        }
    }

    /**
     * Sends command 200, then one command 205 per board position with the string "x y 20 20",
     * describing a 20 by 20 rectangle centred on that position. Exceptions are ignored.
     */
    private void drawMarkers() {
        try {
            BaseCanvas.handleCommand(200, "");
            for (int i = 0; i < Drawable.positions.length; i++) {
                int baseX = (BaseCanvas.width >> 1) - (displayState.width >> 1);
                int x = 0 + baseX + Drawable.positions[i][0];
                int y = 48 + Drawable.positions[i][1];
                BaseCanvas.handleCommand(205, "" + (x - 10) + " " + (y - 10) + " " + 20 + " " + 20);
            }
        } catch (Exception e) { }
    }

    /**
     * Draws (h / tileH) + 1 rows and (w / tileW) + 1 columns, so a partial last tile still covers
     * the edge. A board 100 wide with 30-wide tiles gets 4 columns, which is 120 pixels.
     */
    private void paintTiles(Graphics g, int ox, int oy) {
        for (int i = 0; i < (displayState.height / coinImage.height) + 1; i++) {
            for (int j = 0; j < (displayState.width / coinImage.width) + 1; j++) {
                coinImage.draw(g, ox + j * coinImage.width, 48 + i * coinImage.height);
            }
        }
    }

    // Each particle takes six ints; x and y are 8.8 fixed point, the last one is the colour
    private void introAlert() {
        // Slot 0 being -1 marks a free particle. Each step the last slot grows by 512, x moves by
        // twice slot 3, y moves by slot 4, and slot 4 gains 60. A particle starting with slot 4 at
        // -300 therefore rises for 5 steps before it falls.
        for (int i = 0; i < particleData.length; i += 6) {
            if (particleData[i] != -1) {
                particleData[i + 5] += 512;
                particleData[i] += particleData[i + 3] << 1;
                particleData[i + 1] += particleData[i + 4];
                particleData[i + 4] += 60;
                if (particleData[i + 1] > particleLimit) {
                    particleData[i] = -1;
                }
            }
        }
    }

    public final void showGameOverDialog() {
        // Clears the pending soft key before the message form takes the screen; only soft key 0 is
        // enabled.
        SoftKeys.pendingKey = -1;
        gameOverForm = new MenuScreen(Main.instance.game);
        gameOverForm.showMessage(GameCanvas.texts[170], GameCanvas.texts[223], this);
        gameOverForm.setSoftKeyEnabled((byte) 0, true);
        gameOverForm.setSoftKeyEnabled((byte) 1, false);
        GameCanvas.setScreen(gameOverForm);
    }

    /**
     * Builds MAX_LEVEL gate buttons above the screen at minus twice a button height. Their targets
     * stack upward from mid-screen by the button height plus 4. With a screen height of 320 and
     * buttons 20 high, the targets are 160, 136, 112 and so on. It then prepares phase 0 and a
     * 300-int pool of 50 six-int particles with one spark animation each. If loading fails, the
     * sparks are left partial.
     */
    private void aboutMenu() {
        int i;
        buttonList = new MessageBox[MAX_LEVEL];
        gateTargets = new int[buttonList.length];
        enabledFlags = new boolean[buttonList.length];
        for (i = 0; i < buttonList.length; i++) {
            buttonList[i] = new MessageBox(null, levelNames[i + 1], 0, 0 - (allButtons[0].getHeight() << 1), 0, (byte) 0, 0, this);
            buttonList[i].setState((byte) 1);
            gateTargets[i] = (super.screenHeight >> 1) - (i * (buttonList[i].getHeight() + 4));
            enabledFlags[i] = false;
        }
        openedGates = 0;
        centerX = 1792;
        loadGlowSprites();
        frameDelay = 5;
        itemIndex = 0;
        BaseCanvas.pixelBuffer = new int[BaseCanvas.width * BaseCanvas.height];
        centerY = 245;
        BaseCanvas.runAction(3, 0);
        particleData = new int[300];
        new StringBuffer().append("<<<<<<<<< PARTICLES ").append(particleData.length).toString();
        // Counts down over every slot and fills each with -1, which marks all particles free.
        for (i = particleData.length; i-- != 0;) {
            particleData[i] = -1;
        }
        try {
            pauseItem = new Animation("spark");
            chequeDigits = new Animation[50];
            for (i = 0; i < 50; i++) {
                chequeDigits[i] = new Animation(pauseItem);
                chequeDigits[i].setFrames(keyMap[GameCanvas.randomInt(keyMap.length)]);
            }
        } catch (Exception e) { }
    }

    /**
     * Both sprites use the same resource with frame rows 0 and 1. A load failure leaves them null,
     * and most drawing checks that.
     */
    public final void loadGlowSprites() {
        try {
            glowSprite = new Animation("lozenge_glow");
            glowSprite.setFrames(glowFrames[0]);
            glowSpriteTwo = new Animation("lozenge_glow");
            glowSpriteTwo.setFrames(glowFrames[1]);
        } catch (Exception e) { }
    }

    public final void clearGlowSprites() {
        glowSprite = null;
        glowSpriteTwo = null;
    }

    /**
     * Steps the gate animation by itemIndex. In phase 0 buttons fall and land, in phase 1 the glow
     * plays on the newest button, in phase 2 the screen fades and particles fly, in phase 3 a
     * 60-call countdown runs, and at its end the animation data is freed and the game switches to
     * state 10. Every call marks the screen for repaint.
     */
    private void updateGates() {
        int i2 = 0;
        if (itemIndex == 0) {
            if (centerX < 6912) {
                centerX += gateStep;
            }
            for (int i = 0; i < buttonList.length; i++) {
                // Only buttons up to openedGates move, so exactly one button is falling at a time.
                if (i <= openedGates) {
                    if (buttonList[i].posY < gateTargets[i]) {
                        if (buttonList[i].posY + (centerX >> 8) > gateTargets[i]) {
                            // Overshooting puts the button 3 pixels below its target. The next
                            // call finds posY no longer below the target and snaps it back, which
                            // gives a small bounce.
                            buttonList[i].setPosition(0, gateTargets[i] + 3);
                        } else {
                            buttonList[i].setPosition(0, buttonList[i].posY + (centerX >> 8));
                        }
                    } else {
                        buttonList[i].setPosition(0, gateTargets[i]);
                        // The first arrival counts the landing, resets the speed, and hands over
                        // to the glow phase with a short vibration.
                        if (!enabledFlags[i]) {
                            enabledFlags[i] = true;
                            i2 = 1;
                            centerX = 1024;
                            itemIndex = 1;
                            if (GameCanvas.vibrationAllowed && BaseCanvas.enabledChannels[1]) {
                                BaseCanvas.vibrate2(250);
                            }
                            if (openedGates < buttonList.length) {
                                openedGates++;
                            }
                        }
                    }
                }
            }
            if (i2 != 0) {
                // From the second landing onward every target moves down by the button height
                // minus 4, so the stack scrolls down to make room.
                if (openedGates > 1) {
                    for (int i = 0; i < gateTargets.length; i++) {
                        gateTargets[i] += (buttonList[0].getHeight() + 4) - 8;
                    }
                }
            }
            if (glowSprite != null && openedGates > 0) {
                // Centres both glow sprites vertically on the newest landed button: y = posY -
                // (glowHeight - buttonHeight) / 2.
                glowSprite.setPosition(0, buttonList[openedGates - 1].posY - ((glowSprite.getHeight() - buttonList[0].getHeight()) >> 1));
                glowSpriteTwo.setPosition(glowSprite.getX(), buttonList[openedGates - 1].posY - ((glowSprite.getHeight() - buttonList[0].getHeight()) >> 1));
            }
            // This runs in the same call as the final landing. The next call is in phase 1 and
            // moves straight to phase 2, so the burst is spawned only once.
            if (openedGates == MAX_LEVEL) {
                int px = (super.screenWidth >> 1) << 8;
                int py = buttonList[gateTargets.length - 1].posY << 8;
                int colorMask = 16737405;
                int baseX = px;
                int baseY = py;
                GameData lc = this;
                int spawns = 50;
                for (int i = 0; i < lc.particleData.length; i += 6) {
                    if (lc.particleData[i] == -1) {
                        lc.particleData[i] = baseX;
                        lc.particleData[i + 1] = baseY;
                        lc.particleData[i + 2] = 1 + GameCanvas.randomIndex(2);
                        // Spawns 50 particles from the screen centre, at the top of the last
                        // button in 8.8 fixed point. The first 25 get a positive x speed of
                        // screenWidth / 3 + 20 + rand(400), the rest the negative of it. All start
                        // with an upward y speed of 20 to 619.
                        if (spawns > 25) {
                            lc.particleData[i + 3] = ((Options)lc).screenWidth / 3 + 20 + GameCanvas.randomIndex(400);
                        } else {
                            lc.particleData[i + 3] = -(((Options)lc).screenWidth / 3 + 20 + GameCanvas.randomIndex(400));
                        }
                        lc.particleData[i + 4] = -20 - GameCanvas.randomIndex(600);
                        lc.particleData[i + 5] = colorMask;
                        spawns--;
                        if (spawns == 0) {
                            break;
                        }
                    }
                }
                BaseCanvas.runAction(3, 8);
                if (GameCanvas.vibrationAllowed && BaseCanvas.enabledChannels[1]) {
                    BaseCanvas.vibrate2(2000);
                }
            }
        } else if (itemIndex == 1) {
            // The glow advances only on frames where bit 0 or bit 2 of frameCount is set. Once its
            // frame reaches 2, falling resumes and the newest button gets state 3.
            if ((GameCanvas.frameCount & 5) != 0) {
                glowSprite.advance();
                glowSpriteTwo.advance();
                if (glowSprite.frameIndex >= 2) {
                    itemIndex = 0;
                    buttonList[openedGates - 1].setState((byte) 3);
                }
            }
            // Once every gate has opened this overrides the switch back to phase 0 made above.
            if (openedGates == MAX_LEVEL) {
                itemIndex = 2;
            }
        } else if (itemIndex == 2) {
            if (buttonList[gateTargets.length - 1].state == 1 && (GameCanvas.frameCount & 5) != 0) {
                glowSprite.advance();
                glowSpriteTwo.advance();
                if (glowSprite.frameIndex >= 2) {
                    buttonList[gateTargets.length - 1].setState((byte) 3);
                }
            }
            // From 245 the value drops by 12 a call to 5 after 20 calls, then becomes 0 on the
            // 21st call, which starts the countdown.
            if (centerY - 12 > 0) {
                centerY -= 12;
            } else {
                centerY = 0;
                answerCount = 60;
                itemIndex = 3;
            }
            introAlert();
        } else if (itemIndex == 3) {
            introAlert();
            answerCount--;
            // Drops every animation array for garbage collection, then sets the end flags, lays
            // out the cheque buttons and makes them the active items before returning to stage 0.
            if (answerCount <= 0) {
                itemIndex = 4;
                buttonList = null;
                activeMenu = null;
                clearGlowSprites();
                gateTargets = null;
                particleData = null;
                chequeDigits = null;
                pauseItem = null;
                particleData = null;
                System.gc();
                gameState = 10;
                frameDelay = 60;
                flipped = true;
                busyFlag = false;
                phoneUsed = true;
                gameOver = true;
                finishedFlag = true;
                layoutButtons(true);
                activeItems = chequeItems;
                setStage((byte) 0);
            }
        }
        needsRepaint = true;
        if (GameCanvas.supports3D) {
            TimeLine.tick();
        }
    }

    /**
     * Draws the background only without 3D support, then all gate buttons. In phases 2 and 3 it
     * draws particle k with spark k, so the spark array must match the 50 particles. The fading
     * colour strip is drawn in phase 2, and the HUD always comes last.
     */
    private void paintGame(Graphics g) {
        if (activeMenu != null && !GameCanvas.supports3D) {
            activeMenu.draw(g, 0, 0);
        }
        for (int i = 0; i < buttonList.length; i++) {
            buttonList[i].draw(g);
        }
        if (itemIndex == 2 || itemIndex == 3) {
            Graphics gr = g;
            GameData lc = this;
            for (int i = 0, ci = 0; i < lc.particleData.length; i += 6, ci++) {
                if (lc.particleData[i] != -1) {
                    gr.setColor(lc.particleData[i + 5]);
                    chequeDigits[ci].setPosition(lc.particleData[i] >> 8, lc.particleData[i + 1] >> 8);
                    chequeDigits[ci].advance();
                    chequeDigits[ci].draw(gr, 0, 0);
                }
            }
        }
        if (itemIndex == 2) {
            if (glowSprite != null && buttonList[gateTargets.length - 1].state == 1) {
                glowSprite.draw(g, 0, 0);
                glowSpriteTwo.draw(g, 0, 0);
            }
            // centerY is shifted into the top byte over the low 24 bits of the constant, so the
            // strip changes as centerY counts down.
            BaseCanvas.drawColorStrip(g, 16777215 + (centerY << 24), 0, 0, BaseCanvas.width, BaseCanvas.height);
        } else if (itemIndex == 1 && glowSprite != null && openedGates > 0) {
            glowSprite.draw(g, 0, 0);
            glowSpriteTwo.draw(g, 0, 0);
        }
        GameCanvas.drawHud(g, 8);
    }

    /**
     * Opens a message form whose back target is previous; only soft key 1 is enabled.
     */
    private void showDialogAfter(MenuScreen previous) {
        MenuScreen dlg = new MenuScreen(Main.instance.game);
        dlg.showMessage(GameCanvas.texts[221], GameCanvas.texts[222], this);
        dlg.show(previous, canvas);
        dlg.setSoftKeyEnabled((byte) 0, false);
        dlg.setSoftKeyEnabled((byte) 1, true);
        GameCanvas.setScreen(dlg);
    }
}
