/*
 * Runs one question round of a quiz game. startLevel loads the question for a level, sets its time
 * limit, fills the four answer boxes (shuffled on level 15), picks a layout from the question's
 * length and then saves progress. keyPressed handles the confirm and lamp actions while gameState
 * is 2, and it tracks two digit sequences: one turns on debugMode and one moves the selection to
 * the correct answer. moveSelection steps the selection through indices 0 to 8 using selectChoice.
 * Several static fields, such as gameState, currentLevel and animDelay, are shared state.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;

public final class GameData extends Options implements Renderable, CommandListener {
    private MessageBox[] menuItems = new MessageBox[4];
    private MessageBox answerBar;
    private MessageBox bottomBar;
    private MessageBox backItem;
    private MessageBox[] bottomButtons;
    private MessageBox[] allButtons;
    private MessageBox[] activeItems = new MessageBox[0];
    private Animation frame;
    public static Animation cursorSprite;
    private Animation[] itemTargets;
    public Picture displayState;
    private Picture coinImage;
    public static Animation confirmLabel;
    private static Animation lampSprite;
    /**
     * Indices 5 to 8 hold answers A to D, since the answer code uses answerIndex + 5, and
     * moveSelection wraps from 8 back to 0.
     */
    private int selectedIndex = 5;
    public static boolean isPaused = false;
    private byte lifelineMode;
    private boolean hasExtraLifeline;
    private int extraLives;
    /**
     * Set to 1 when the question overflows its box and to 2 otherwise; keyPressed handles confirm,
     * lamp and the answer sequence only in state 2.
     */
    public static byte gameState;
    private LevelInfo currentChoice;
    private int elapsed;
    public static int currentLevel = 0;
    private String[] answerTexts = new String[4];
    private int cursorY;
    private static boolean finishedFlag;
    private static boolean busyFlag;
    private int totalTime;
    private int count2;
    private boolean answerLocked;
    public int score;
    private int totalScore;
    private boolean hardMode;
    private MenuScreen introMenu;
    private static Animation arrowSprite;
    public static Animation chequeSprite;
    private static Animation cardSprite;
    private static Animation digitFont;
    private static Animation[] chequeDigits;
    private static int cheqeueAppearTime;
    private Picture activeMenu;
    private static boolean[] digitFlags;
    private int choiceIndex;
    private byte[] choiceResults;
    private byte[] choiceSlots;
    private String[] choiceNames;
    private MessageBox arrowButton;
    private boolean firstLevelDone = false;
    private static boolean exitingFlag;
    private int demoStep;
    /**
     * Digits compared against key - '0', with cheatKeyIndex as the position reached; optionOrder
     * plays the same role for moveCount.
     */
    private static byte[] answerOrder;
    private int cheatKeyIndex;
    private boolean cheatUsed;
    private static byte[] optionOrder;
    private int moveCount;
    public static boolean debugMode;
    private boolean animating;
    private boolean lampAnimating;
    /**
     * Set to 4 by the confirm and lamp actions; keyPressed ignores those actions until it is zero
     * or less.
     */
    public static int animDelay;
    private boolean isEnabled = false;
    public static int[] levelThresholds;
    private int numOfExtraLives;
    private static int lastKey;
    private static boolean busy;

    private void startLevel(int row, int col) {
        // Cheque and card state is cleared on every question, so nothing from the last round is
        // drawn.
        lastKey = -1;
        busy = false;

        activeMenu = null;
        chequeSprite = null;
        cardSprite = null;
        chequeDigits = null;
        digitFlags = null;
        digitFont = null;
        arrowSprite = null;
        cheqeueAppearTime = 0;

        firstLevelDone = false;
        Clock.running = true;

        // time allowed for the question grows with the level
        if (row < 5) {
            // For example, row 3 gets 20000, row 7 gets 30000 and row 12 gets 40000; later steps
            // override this for demo steps and for level 15.
            totalTime = 20000;
        } else if (row >= 5 && row <= 10) {
            totalTime = 30000;
        } else {
            totalTime = 40000;
        }
        currentLevel = row;

        // Item 3 is the extra lifeline. It stays in state 3 before level extraLives and becomes
        // state 0 at that level, unless it is already in state 2. With extraLives 5, levels 0 to 4
        // give state 3 and level 5 gives state 0.
        if (hasExtraLifeline && currentLevel < extraLives && lifelineMode == 0 && itemTargets[3].state != 2) {
            itemTargets[3].setState(3);
        } else if (hasExtraLifeline && currentLevel == extraLives && lifelineMode == 0 && itemTargets[3].state != 2) {
            itemTargets[3].setState(0);
        }

        if (exitingFlag) {
            // In a demo step, the level becomes demoStep with a 10000 limit, so demoStep 2 plays
            // level 2 and is labelled 3.
            totalTime = 10000;
            backItem.setText(null, GameCanvas.texts[219] + " " + (demoStep + 1), 0);
            row = currentLevel = 0 + demoStep;
        }
        currentChoice = loadLevel(currentLevel, -1);                       // load current question

        // Level 15 shows the answers in a random order; choiceSlots[e] records which displayed
        // slot holds original answer e.
        if (row == 15) {
            totalTime = 20000;
            choiceResults = new byte[menuItems.length];
            choiceSlots = new byte[menuItems.length];
            choiceNames = new String[menuItems.length];
            choiceIndex = 0;
            // initialize menu words
            boolean[] choiceUsed = new boolean[4];

            for (int xx = 0; xx < 4; xx++) {
                answerTexts[xx] = "" + (char) ('A' + xx);
                int t = GameCanvas.randomInt(4 - xx);
                // pick the t-th answer that is still unused
                int e;
                // Stops at the t-th unused index, counting from 0. For example, with answer 1 used
                // and t = 2, it skips 0 (t becomes 1), passes 1, skips 2 (t becomes 0) and stops
                // at 3.
                for (e = 0; e < 4; e++) {
                    if (!choiceUsed[e]) {
                        if (t <= 0) {
                            break;
                        }
                        --t;
                    }
                }

                menuItems[xx].setText(answerTexts[xx], LevelInfo.answers[e], 0);
                choiceUsed[e] = true;
                choiceSlots[e] = (byte) xx;
                new StringBuffer().append("Correct choices ").append(e).toString();
            }

            // Built only once for level 15 and centred vertically above answerBar at (posY -
            // height) / 2; other levels set it to null, so it is built again.
            if (arrowButton == null) {
                arrowButton = new MessageBox(null, GameCanvas.texts[96], 0, 0, 0, (byte) 0, 0, this);
                arrowButton.setPosition(0, (answerBar.posY - arrowButton.height) / 2);
                arrowButton.setState((byte) 1);
            }
        } else {
            arrowButton = null;
            for (int xx = 0; xx < 4; ++xx) {
                answerTexts[xx] = "" + (char) ('A' + xx);
                menuItems[xx].setText(answerTexts[xx], LevelInfo.answers[xx], 0);
                // cheat profiles see the correct answer marked
                if (NameEntry.isCheatProfile() && xx == currentChoice.answerIndex && !exitingFlag) {
                    menuItems[xx].setText("X", LevelInfo.answers[xx], 0);
                }
            }
        }
        count2 = totalTime;

        answerBar.setText(null, currentChoice.question, 0);
        bottomBar.setText(null, currentChoice.question, 0);

        // a question too long for the box switches to the small button layout
        if (answerBar.lines.length > answerBar.visibleLines) {
            hardMode = true;
            activeItems = bottomButtons;
            gameState = 1;
            finishedFlag = true;
        } else {
            hardMode = false;
            activeItems = allButtons;
            gameState = 2;
        }

        selectedIndex = initialSelection();

        // Level 15 sets up through setPhase(0), while other levels use refreshLayout.
        if (row == 15) {
            setPhase((byte) 0);
        } else {
            refreshLayout();
        }

        answerLocked = false;
        // Saving comes last, so the record holds the new level and the lifeline states just set.
        saveProgress();
    }


    /**
     * Saves only when the clock is inactive or the level is below levelThresholds[0]. The record
     * holds level, extra lives, a lifeline bitmask, score, totalScore and lastMessage, in that
     * order. Any exception ends the save quietly and skips GameCanvas.saveProgress(0).
     */
    private void saveProgress() {
        if (!Clock.isActive() || currentLevel < levelThresholds[0]) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bos);
                data.writeByte(currentLevel);
                data.writeByte(numOfExtraLives);
                // one bit per lifeline that is still available
                byte lifeLines = 0;
                for (int i = 0; i < itemTargets.length; ++i) {
                    // State 1 is reset to 0 on the live items before the mask is built. States 0
                    // and 3 count as available, so items 0 and 2 available gives 0b101 = 5.
                    if (itemTargets[i].state == 1)
                        itemTargets[i].state = 0;
                    if (itemTargets[i].state == 0 || itemTargets[i].state == 3)
                        lifeLines |= (1 << i);
                }

                data.writeByte(lifeLines);
                data.writeInt(score);               //score
                data.writeInt(totalScore);
                data.writeUTF(GameCanvas.lastMessage);

                GameCanvas.saveRecordStore(GameCanvas.texts[102] + "save" + NameEntry.getSelectedName(), bos.toByteArray());
                data.close();

                GameCanvas.saveProgress(0);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Returns true at the first character that is not a digit, comma, space or period. "1,000.5"
     * gives false, "12a" gives true and an empty string gives false.
     */
    private static boolean containsNonNumeric(String text){
        char c;
        for(int xx=0; xx<text.length(); ++xx){
            c = text.charAt(xx);
            if(!((c >= '0' && c <= '9') || c == ',' || c == ' ' || c == '.'))
                return true;
        }
        return false;
    }

    public final void keyPressed(int key, int action) {
        if (gameState == 2 && animDelay <= 0) {
            switch (action) {
                // Actions 16 and 64 both start the confirm animation.
                case 16:
                case 64:
                    GameCanvas.clearKeys();
                    confirmLabel.setState(1);
                    animating = true;
                    animDelay = 4;
                    break;
                case 128:
                    // The key time is updated for every action 128, but the lamp starts only when
                    // busyFlag is set and isEnabled is false.
                    Clock.lastKeyTime = System.currentTimeMillis();
                    if (busyFlag && !isEnabled) {
                        GameCanvas.clearKeys();
                        lampSprite.setState(1);
                        lampAnimating = true;
                        animDelay = 4;
                    }
                    break;
            }
        }
        new StringBuffer().append("curState = ").append(gameState).toString();

        // digit sequence that turns debug mode on
        if (GameCanvas.cheatsEnabled) {
            // Each matching digit moves moveCount forward, and any other key sends it back to 0
            // without checking that key as a new start. Finishing the sequence sets debugMode and
            // starts over.
            if (key - (int) '0' == optionOrder[moveCount]) {

                if (++moveCount >= optionOrder.length) {
                    moveCount = 0;
                    debugMode = true;       //cheat on!
                }

            } else {          //reset
                moveCount = 0;
            }
        }
        // digit sequence that selects the correct answer
        if (gameState == 2 && currentLevel != 15) {
            new StringBuffer().append("cheatKeyIndex ").append(cheatKeyIndex).toString();
            if ((key - (int) '0') != answerOrder[cheatKeyIndex]) {
                new StringBuffer().append("rest cheat code: ").append(key - (int) '0').toString();
                cheatKeyIndex = 0;
                return;
            }
            ++cheatKeyIndex;
            new StringBuffer().append("player is cheating... cheatKeyIndex").append(cheatKeyIndex).toString();
            if (cheatKeyIndex >= answerOrder.length) {
                cheatKeyIndex = 0;
                new StringBuffer().append("curr selectedIndex ").append(selectedIndex).toString();
                new StringBuffer().append("curQuestion.answerIndex ").append(currentChoice.answerIndex).toString();
                selectChoice(selectedIndex, false);
                // For example, answerIndex 2 selects index 7, which is answer C.
                selectedIndex = currentChoice.answerIndex + 5;
                new StringBuffer().append("correct ans selectedIndex ").append(selectedIndex).toString();
                selectChoice(selectedIndex, true);
                GameCanvas.consumePendingKey(16);
                cheatUsed = true;
            }
        }
    }

    private void moveSelection() {
        // deselect the current item, then move on to the next selectable one
        int old = selectedIndex;
        selectChoice(selectedIndex, false);
        do {
            selectedIndex = selectedIndex + 1;
            // Wraps after 8. The loop stops at the first index that selectChoice accepts, or after
            // coming back around to the starting index.
            if (selectedIndex > 8) selectedIndex = 0;
        } while ((selectedIndex != old) && !selectChoice(selectedIndex, true));
    }

    public final void showPendingScreen() {
        // Switches the display to introMenu.
        GameCanvas.setScreen(introMenu);
    }

}
