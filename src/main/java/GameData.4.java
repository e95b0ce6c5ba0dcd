/*
 * Runs a quiz game session: loadLevel reads one question with four answers and, outside level 15,
 * two mark bytes, either from a bundled resource stream or from a chunk of GameCanvas.spareBuffer.
 * When no index is given, it draws entries without repeats by replaying a seed kept in the "qqq"
 * record. reset starts a fresh session and loadGame restores a saved one; both end by reshuffling
 * mapData and rebuilding the options menu. State is shared through static fields such as
 * gameState, currentLevel and busyFlag, and through GameCanvas.lastMessage and spareBuffer, which
 * decide where question data comes from.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Options implements Renderable, CommandListener {
    private static boolean isDemo;
    private static boolean exitingFlag;
    private Animation frame;
    public Picture backgroundImage;
    public static Animation confirmLabel;
    private static Animation lampSprite;
    public static Animation detailItem;
    private static Animation[] chequeDigits;
    private MessageBox bottomBar;
    private MessageBox[] menuItems = new MessageBox[4];
    private MessageBox[] activeItems = new MessageBox[0];
    private MessageBox[] chequeItems;
    private Animation[] itemTargets;
    private int cursorX2;
    public static Animation cursorSprite;
    public static MenuScreen backButton;
    private MenuScreen menuAlert;
    private MenuScreen helpAlert;
    public byte[] mapData;
    private MenuScreen answerMenu;
    public static byte gameState;
    private boolean animating;
    private boolean isBusy;
    private boolean active;
    private boolean paused;
    private boolean fiftyUsed;
    private boolean phoneUsed;
    private boolean gameOver;
    private boolean flipped;
    private boolean isFinished;
    private int bonusAmount = 0;
    private int count;
    private int elapsed;
    private int ringY;
    public static int animDelay;
    private static boolean busyFlag;
    private static boolean finishedFlag;
    private int prizeIndex;
    private int demoStep;
    private boolean isEnabled = false;
    public int score;
    private int answerCount;
    public static int currentLevel = 0;
    private boolean hintShown = false;
    private boolean cheatUsed;
    public static byte languageIndex;
    public static int[] levelThresholds;

    /**
     * Draws a soft-key background frame and its label at a bottom corner. Key 64 goes left and key
     * 128 goes right, unless GameCanvas.softkeysReversed swaps the sides; any other key draws
     * nothing. The right corner always uses frame 1 of detailItem and the left corner frame 0, and
     * in the reversed layout the label sits 1 pixel in and flush with the bottom instead of 4 in
     * and 2 up.
     */
    public static void drawSoftKey(Graphics g, int key, Animation label) {
        if (key == 64) {
            if (GameCanvas.softkeysReversed) {
                detailItem.drawFrame(g, 1, BaseCanvas.width - detailItem.getWidth() - GameCanvas.softLabelOffset, BaseCanvas.height - detailItem.getHeight());
                label.draw(g, BaseCanvas.width - label.getWidth() - 1 - GameCanvas.softLabelOffset, BaseCanvas.height - label.getHeight());
            } else {
                detailItem.drawFrame(g, 0, GameCanvas.softLabelOffset, BaseCanvas.height - detailItem.getHeight());
                label.draw(g, 4 + GameCanvas.softLabelOffset, BaseCanvas.height - label.getHeight() - 2);
            }
        } else if (key == 128) {
            if (GameCanvas.softkeysReversed) {
                detailItem.drawFrame(g, 0, GameCanvas.softLabelOffset, BaseCanvas.height - detailItem.getHeight());
                label.draw(g, 1 + GameCanvas.softLabelOffset, BaseCanvas.height - label.getHeight());
            } else {
                detailItem.drawFrame(g, 1, BaseCanvas.width - detailItem.getWidth() - GameCanvas.softLabelOffset, BaseCanvas.height - detailItem.getHeight());
                label.draw(g, BaseCanvas.width - label.getWidth() - GameCanvas.softLabelOffset - 4, BaseCanvas.height - label.getHeight() - 2);
            }
        }
    }

    /**
     * Returns the entry at questionIndex for the level, or a randomly drawn unused one when
     * questionIndex is negative. Level 15 reads the "ff" data, whose records have no mark bytes.
     * Any read failure, including a missing stream or chunk, makes it return null.
     */
    private LevelInfo loadLevel(int level, int questionIndex) {
        InputStream resource = null;
        byte[] chunk = null;
        // Whenever spareBuffer is null, lastMessage becomes texts[180] whatever it held before, so
        // the resource-file branch below is taken.
        if (GameCanvas.lastMessage == "-1" && GameCanvas.spareBuffer == null)
            GameCanvas.lastMessage = GameCanvas.texts[180];
        else if (GameCanvas.lastMessage != "-1" && GameCanvas.spareBuffer == null)
            GameCanvas.lastMessage = GameCanvas.texts[180];

        // With texts[180] in lastMessage, the name is tried first with the texts[102] prefix and
        // then without it. Otherwise the data is a chunk of spareBuffer: chunk 0 for level 15,
        // chunk n+1 for level n. For example, level 3 reads "<prefix>_q3.bin", then "q3.bin", or
        // else chunk 4.
        if (GameCanvas.lastMessage.indexOf(GameCanvas.texts[180]) != -1) {
            String name;
            if (level == 15)
                name = new StringBuffer().append(GameCanvas.texts[102]).append("_").append("ff.bin").toString();
            else
                name = new StringBuffer().append(GameCanvas.texts[102]).append("_").append("q").append(level).append(".bin").toString();

            resource = ResourceLoader.openStream(name);
            if (resource == null) {
                if (level == 15)
                    name = "ff.bin";
                else
                    name = new StringBuffer().append("q").append(level).append(".bin").toString();

                resource = ResourceLoader.openStream(name);
            }
        } else if (level == 15)
            chunk = GameCanvas.extractChunk(0, GameCanvas.spareBuffer);
        else
            chunk = GameCanvas.extractChunk(level + 1, GameCanvas.spareBuffer);

        try {
            Object unusedObject = null;
            DataInputStream in;
            if (GameCanvas.lastMessage.indexOf(GameCanvas.texts[180]) != -1)
                in = new DataInputStream(resource);
            else {
                ByteArrayInputStream chunkStream = new ByteArrayInputStream(chunk);
                in = new DataInputStream(chunkStream);
            }

            // Under the time limit only the first three entries can be picked.
            int entryCount = in.readInt();
            if (Clock.isTimeLimited())
                entryCount = 3;

            System.gc();
            if (questionIndex < 0) {
                // The "qqq" record keeps the random seed and how many entries were drawn with it,
                // so that entries are not repeated until all of them have been used.
                int seed = -1;
                byte drawn = 0;

                try {
                    ByteArrayInputStream recordStream = new ByteArrayInputStream(GameCanvas.loadRecord("qqq", level));
                    DataInputStream recordIn = new DataInputStream(recordStream);
                    seed = recordIn.readInt();
                    drawn = recordIn.readByte();
                    recordIn.close();
                    // Once as many draws as entries have been made, the seed is dropped and a new
                    // sequence begins. An absent or unreadable record also leaves seed at -1, with
                    // the same result.
                    if (drawn >= entryCount)
                        seed = -1;
                } catch (Exception ignored) {
                }

                if (seed == -1) {
                    seed = (int) System.currentTimeMillis();
                    drawn = 0;
                }

                boolean[] taken = new boolean[entryCount];
                GameCanvas.seedRandom(seed);

                // Replaying the draws from the same seed re-marks every earlier pick as taken, so
                // the last pass, at i == drawn, lands on a fresh entry. Each pick indexes the
                // still-free entries: with 5 entries and entries 1 and 3 taken, pick 2 counts past
                // 0 and 2 and selects entry 4.
                for (int i = 0; i <= drawn; ++i) {
                    int counter = 0;
                    int pick = GameCanvas.randomInt(entryCount - i);

                    for (int j = 0; j < entryCount; ++j) {
                        if (!taken[j]) {
                            if (pick == counter) {
                                prizeIndex = j;
                                taken[j] = true;
                                break;
                            }

                            ++counter;
                        }
                    }
                }

                ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
                DataOutputStream recordOut;
                (recordOut = new DataOutputStream(recordBytes)).writeInt(seed);
                // The saved count includes this draw. If saving fails, the old record stays, so
                // the next call replays to the same entry.
                ++drawn;
                recordOut.writeByte(drawn);

                try {
                    GameCanvas.saveRecord("qqq", level, recordBytes.toByteArray());
                } catch (Exception ignored) {
                }

                recordOut.close();
            } else
                prizeIndex = questionIndex;

            // Skips the earlier entries: each is five UTF strings, plus two bytes outside level
            // 15.
            for (int j = 0; j < prizeIndex; ++j) {
                in.readUTF();
                in.readUTF();
                in.readUTF();
                in.readUTF();
                in.readUTF();
                if (level != 15) {
                    in.readByte();
                    in.readByte();
                }
            }

            String question = in.readUTF();
            String answerA = in.readUTF();
            String answerB = in.readUTF();
            String answerC = in.readUTF();
            String answerD = in.readUTF();
            byte markA = 0;
            byte markB = 0;
            if (level != 15) {
                markA = in.readByte();
                markB = in.readByte();
                // Marks above 4 are shifted down by 32, so a stored 35 becomes 3.
                if (markA > 4)
                    markA = (byte) (markA - 32);

                if (markB > 4)
                    markB = (byte) (markB - 32);
            }

            in.close();
            return new LevelInfo(question, answerA, answerB, answerC, answerD, markA, markB, level);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Starts a new session. It clears the hint, cheat and alert state, zeroes score and timer, and
     * starts at level 15 when BaseCanvas.enabledChannels[2] is set, otherwise at level 0. It then
     * shows this screen in gameState 9.
     */
    private void reset() {
        bonusAmount = 0;
        hintShown = false;
        cheatUsed = false;
        isBusy = false;
        menuAlert = null;
        helpAlert = null;
        answerMenu = null;
        isDemo = false;
        helpAlert = null;
        isEnabled = false;

        int i;
        // Every item returns to frame 0, or to frame 2 when exitingFlag is set.
        for (i = 0; i < itemTargets.length; ++i) {
            itemTargets[i].setFrame(0);
            if (exitingFlag)
                itemTargets[i].setFrame(2);
        }

        elapsed = 0;
        score = 0;
        demoStep = 0;

        if (BaseCanvas.enabledChannels[2])
            currentLevel = 15;
        else
            currentLevel = 0;

        answerCount = 1;
        // Under the time limit the clock restarts with the session.
        if (Clock.isTimeLimited()) {
            Clock.startTime = System.currentTimeMillis();
        }

        gameState = 9;
        GameCanvas.setScreen(this);
        BaseCanvas.runAction(3, 3);
        active = true;
        busyFlag = false;
        finishedFlag = false;
        isFinished = false;
        phoneUsed = false;
        gameOver = false;
        flipped = false;
        paused = false;
        fiftyUsed = false;
        activeItems = new MessageBox[0];
        if (GameCanvas.supports3D) {
            Timeline.start(6);
            GameCanvas.state = 41;
        }

        shuffleOrder();
        buildOptionsMenu();
    }

    // Fills mapData with a random permutation of 0..6.
    private void shuffleOrder() {
        byte[] pool = new byte[7];
        mapData = new byte[7];

        for (byte value = 0; value < pool.length; ++value) {
            pool[value] = value;
        }

        boolean done = false;
        int filled = 0;

        // A pick that hits a slot already marked -1 is simply retried, so the loop runs until all
        // seven values have been placed.
        while (!done) {
            int pick = GameCanvas.randomIndex(7);
            if (pool[pick] >= 0) {
                mapData[filled] = pool[pick];
                pool[pick] = -1;
                ++filled;
            }

            if (filled == mapData.length)
                done = true;
        }

    }

    /**
     * Restores a session from the record named by the texts[102] prefix, "save" and the selected
     * name. The record holds the level, question index, a mask of still-available items, score,
     * elapsed time and the data-source string. Any failure shows an error MenuScreen instead, but
     * fiftyUsed is still cleared and the options menu rebuilt.
     */
    private void loadGame() {
        try {
            byte[] saved = GameCanvas.loadRecordStore(new StringBuffer().append(GameCanvas.texts[102]).append("save").append(NameEntry.getSelectedName()).toString());
            ByteArrayInputStream savedStream = new ByteArrayInputStream(saved);
            DataInputStream in = new DataInputStream(savedStream);
            currentLevel = in.readByte();
            prizeIndex = in.readByte();
            byte availableMask = in.readByte();

            int i;
            // A clear bit i marks item i as used by setting frame 2. For example, with three
            // items, mask 5 (binary 101) disables only item 1.
            for (i = 0; i < itemTargets.length; ++i) {
                if ((availableMask & 1 << i) == 0)
                    itemTargets[i].setFrame(2);
            }

            this.score = in.readInt();
            elapsed = in.readInt();
            GameCanvas.lastMessage = in.readUTF();
            in.close();
            // A source string without texts[180] names an asset that is loaded into spareBuffer,
            // so loadLevel reads chunks from it rather than from resource files. This load is done
            // before startLevel runs.
            if (GameCanvas.lastMessage.indexOf(GameCanvas.texts[180]) == -1) {
                String assetName = GameCanvas.lastMessage;
                GameCanvas.spareBuffer = GameCanvas.loadAsset(assetName);
            }

            isEnabled = false;
            startLevel(currentLevel, -1);
            shuffleOrder();
            GameCanvas.setScreen(this);
            // updateSound runs only for levels from 1 up to one below levelThresholds[0].
            if (currentLevel < levelThresholds[0] && currentLevel > 0) {
                updateSound();
            }

            busyFlag = true;
            isFinished = false;
            finishedFlag = false;
        } catch (Exception e) {
            MenuScreen errorScreen = new MenuScreen(Main.instance.game);
            errorScreen.showMessage(GameCanvas.texts[24], GameCanvas.texts[51], this);
            errorScreen.show(backButton, Options.animating);
            GameCanvas.setScreen(errorScreen);
        }

        fiftyUsed = false;
        buildOptionsMenu();
    }

    /**
     * Resets the per-question flags and animDelay, and returns confirmLabel and lampSprite to
     * frame 0.
     */
    public final void clearState() {
        isEnabled = false;
        animating = false;
        isFinished = false;
        animDelay = 0;
        confirmLabel.setFrame(0);
        lampSprite.setFrame(0);
    }
}
