/*
 * Sets up the main screen of a question-and-answer game. It loads saved high scores and option
 * bits from stored records, creates shared sprites and the menu screens, and lays out the
 * question, answer, info and dialog boxes from the screen and font sizes. It also chooses a sound
 * from the game state and level. loadMenus calls loadCommonSprites and loadBackground first, and
 * initGameLayout reads the font height, label panel and timer sprite that those calls and its own
 * first step set. Many fields are static and shared by every instance. Most loading steps swallow
 * exceptions and keep their defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

// The game's main screen. It holds the gameplay state and the menu screens.
public final class GameData extends Options implements Renderable, CommandListener {
    /**
     * Four answer slots, one per answer position; initGameLayout fills them in top-to-bottom
     * order.
     */
    private MessageBox[] answerBoxes = new MessageBox[4];
    private MessageBox questionBox;
    private MessageBox infoBox;
    private MessageBox ladderRow;
    private MessageBox statusBox;
    private MessageBox hintBox;
    private MessageBox[] infoBoxes;
    /**
     * Holds the four answer boxes at indices 0 to 3 and the question box at index 4, so the five
     * can be handled together.
     */
    private MessageBox[] gameBoxes;
    /**
     * Two dialog boxes, created hidden and placed by layoutDialogBoxes.
     */
    private MessageBox[] dialogBoxes;
    private MessageBox[] extraBoxes = new MessageBox[0];
    private Animation yesIcon;
    private Animation noIcon;
    private Animation yesCenteredIcon;
    private Animation ellipsisIcon;
    private Animation twinkleAnim;
    public static Animation timerAnim;
    private Animation[] lifelineIcons;
    public Picture background;
    private Picture logoPicture;
    private Picture[] pictures;
    private Picture titlePicture;
    private Picture framePicture;
    public Picture splashPicture;
    private Picture overlayPicture;
    private Picture panelPicture;
    public static Animation confirmIcon;
    private static Animation backIcon;
    private static Animation menuIcon;
    public static Animation labelPanel;
    public static Animation deleteIcon;
    public static Animation exitIcon;
    private int delayFrames = 5;
    public static boolean gamePaused = false;
    private byte extraLifelineType;
    private boolean hasExtraLifeline;
    private boolean extraLifelineUsed;
    private int extraLifelineParam;
    public static byte gameState;
    private Session session;
    private int answerIndex;
    private int endReason;
    private int scrollOffset;
    private int scrollTarget;
    private int cursorX;
    private int cursorY;
    public static int MAX_LEVEL = 15;
    /**
     * Sized MAX_LEVEL + 1 (16 slots, indices 0 to 15), so level 15 has an entry of its own;
     * initGameLayout fills every slot.
     */
    public static String[] levelNames = new String[15 + 1];
    private int ladderHeight;
    private int ladderScroll;
    private boolean ladderScrolls = false;
    private static boolean altLayout = false;
    public static int currentLevel = 0;
    private int frameCounter;
    /**
     * This array and the two after it have one slot per answer box, matching answerBoxes.
     */
    private int[] answerWidths = new int[4];
    private int[] answerOffsets = new int[4];
    private String[] answerTexts = new String[4];
    private int selectedIndex;
    private boolean answerLocked;
    private boolean showHint;
    private boolean showPoll;
    private boolean showPhone;
    private boolean dialogAtBottom;
    private int loadStep;
    private static boolean musicOn;
    private static boolean effectsOn;
    private int animY;
    private int animX;
    private boolean animating;
    public int answerResult;
    private int timeLeft;
    private boolean timerRunning;
    public static MenuScreen mainMenu;
    private static MenuScreen noticeMenu;
    private static MenuScreen pauseMenu;
    private static MenuScreen resultMenu;
    private MenuScreen lifelineMenu;
    private MenuScreen extrasMenu;
    public MenuScreen helpMenu;
    private MenuScreen aboutMenu;
    private MenuScreen confirmMenu;
    private MenuScreen quitMenu;
    private MenuScreen scoreMenu;
    private MenuScreen nameMenu;
    private MenuScreen modeMenu;
    public MenuScreen highScoreMenu;
    public MenuScreen gameOverMenu;
    private MenuScreen levelMenu;
    private MenuScreen walkAwayMenu;
    public static MenuScreen answerMenu;
    public static MenuScreen lifelineConfirmMenu;
    public static MenuScreen choiceMenu;
    public static MenuScreen finalAnswerMenu;
    private static MenuScreen settingsMenu;
    private static boolean settingsChanged;
    public static MessageBox tooltipBox;
    private static MessageBox popupBox;
    private static MenuScreen exitMenu;
    private static MenuScreen confirmDialog;
    private MenuScreen popupMenu;
    private MenuScreen rulesMenu;
    private MenuScreen creditsMenu;
    private MenuScreen resetMenu;
    private MenuScreen languageMenu;
    private String playerName = "";
    private int fontHeight;
    private int lifelineOffsetY = 0;
    public boolean needsRepaint = true;
    private int lifelineSpacing;
    private int lifelineCount;
    private static Animation arrowUp;
    public static Animation arrowDown;
    private static Animation cursorIcon;
    private static Animation lockIcon;
    private static int timerFrame;
    private static int timerTicks;
    private String statusText;
    private static int blinkTimer;
    private static Animation[] digitIcons;
    private static int digitCount;
    /**
     * Six orderings of four indices; rows 3 to 5 are rows 0 to 2 reversed.
     */
    private static byte[][] answerOrders;
    private Picture hostPicture;
    private int hostFrame;
    private static boolean[] usedLifelines;
    private boolean waiting;
    private byte pendingAction;
    private int actionDelay;
    private static int speedStep;
    private int scoreTotal = 0;
    private int upsellMode = 0;
    private String upsellUrl;
    private MenuScreen upsellMenu;
    private MenuScreen buyMenu;
    private int pollWinner;
    private byte[] pollResults;
    private byte[] phoneAnswers;
    private String[] hintLines;
    private static int pollStep;
    private static int pollMax;
    private static int pollSpeed;
    public static MenuScreen hintMenu;
    private MessageBox hintTextBox;
    private MenuScreen askMenu;
    private MenuScreen phoneMenu;
    private MenuScreen pollMenu;
    private MenuScreen switchMenu;
    private boolean questionShown = false;
    public int correctAnswer = -1;
    public byte[] questionData;
    private boolean answerRevealed;
    private static boolean revealing;
    private int revealTimer;
    private static int revealFrame;
    private static int revealFrames;
    private byte ladderMode;
    public static byte difficulty;
    private static byte timerStyle;
    private static byte introStep;
    private boolean walkedAway = false;
    private boolean timedOut = false;
    /**
     * Seven key codes; cornerKeys below is a subset of them.
     */
    private static byte[] answerKeys;
    private int keyIndex;
    private boolean keyHeld;
    private static byte[] cornerKeys;
    private int hintIndex;
    public static boolean inGame;
    private boolean pollShown;
    private boolean phoneShown;
    public static int lastScore;
    private boolean fiftyUsed = false;
    private boolean switchUsed;
    /**
     * Nine values in three groups of three, and each group sums to 100.
     */
    private static int[] bonusPoints;
    private static int[] pollBias;
    private int pollTimer;
    private boolean pollAnimating = false;
    private int pollFrame = 0;
    private boolean phoneTalking;
    private boolean phoneDone;
    /**
     * Three entries; playStateSound compares currentLevel against entry 0.
     */
    public static int[] safeLevels;
    private int safeIndex;
    /**
     * Sixteen entries, one per level from 0 to 15.
     */
    public static int[] prizeValues;
    public int prizeWon = 0;
    private boolean claimed = false;
    private static int scoreRank;
    /**
     * Two tables of ten entries each. loadMenus fills only table 0 from the stored record, so
     * table 1 keeps its placeholder names and zero scores.
     */
    private String[][] highScoreNames;
    private int[][] highScoreValues;
    private int[][] highScoreLevels;
    private Command okCommand;
    private int textCursor;
    private String lastName;
    private byte inputMode;
    private MenuScreen nameEntryMenu;
    private static MenuScreen resumeMenu;
    public static MenuScreen messageMenu;
    private static MenuScreen afterMessageMenu;
    public static MenuScreen continueMenu;
    private static MenuScreen softKeyMenu;
    private static MenuScreen infoMenu;
    public static MenuScreen infoChoiceMenu;
    private static String scoreRecordName;
    private static boolean recordLoaded;
    private static boolean recordDirty;
    private static boolean recordSaving;
    private int newRank;
    private String editedName;
    private String[] rankLabels;
    private int[] rankScores;
    private int rankCount;
    private static boolean scoresShown;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int rowHeight;
    private int rowCount;
    public static int tickCount;
    private int[] starX;
    private MessageBox[] ladderBoxes;
    private int ladderIndex;
    private int[] starY;
    private boolean[] starVisible;
    private int flashTimer;
    private int flashColor;
    private static int scrollSpeed;
    public Animation leftArrow;
    public Animation rightArrow;
    /**
     * Two rows of three soft-key indices, each in descending order.
     */
    private static byte[][] softKeyOrder;
    private static int softKeyIndex;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    private static int pressedKey;
    private static boolean keysLocked;

    static {
        int[] flags = {0, 262660, 0, 0};
        settingsChanged = false;
        answerOrders = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {3, 2, 1, 0}, {7, 6, 5, 4}, {11, 10, 9, 8}};
        speedStep = GameCanvas.divide(256, 1024);
        new Command(" ", 2, 1);
        revealFrame = 0;
        revealFrames = 5;
        answerKeys = new byte[]{1, 2, 3, 7, 8, 9, 0};
        cornerKeys = new byte[]{1, 3, 7, 9};
        inGame = false;
        bonusPoints = new int[]{85, 10, 5, 75, 20, 5, 60, 30, 10};
        pollBias = new int[]{10, 20, 0};
        safeLevels = new int[3];
        prizeValues = new int[16];
        scoreRank = 0;
        scoreRecordName = "high-score";
        scoresShown = false;
        scrollSpeed = GameCanvas.divide(2304, 512);
        softKeyOrder = new byte[][]{{2, 1, 0}, {5, 4, 3}};
        softKeyIndex = 0;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        pressedKey = -1;
        keysLocked = false;
    }

    /**
     * Creates the commands only; sprites, menus and layout come later from loadMenus and
     * initGameLayout. In MIDP, Command type 4 is OK, and the label is a single space.
     */
    public GameData(GameCanvas canvas) {
        super(canvas);
        new Command(" ", 2, 1);
        okCommand = new Command(" ", 4, 1);
        lastName = "";
    }

    /**
     * Resets introStep to 0 each time the background is reloaded, and registers this screen as the
     * shared MenuScreen backdrop.
     */
    public final void loadBackground() {
        background = new Picture("bg.png");
        introStep = 0;
        MenuScreen.backdrop = this;
    }

    /**
     * Runs its body only while MessageBox.font is still null, so the sprites load once per run.
     * fontHeight is therefore set only on the call that creates the font. MenuScreen gets its own
     * Animation objects built from confirmIcon and backIcon, while MessageBox shares the ellipsis
     * sprite itself.
     */
    public final void loadCommonSprites() {
        if (MessageBox.font == null) {
            MessageBox.initFont();
            fontHeight = MessageBox.font.getHeight();
            labelPanel = new Animation("label_panel");
            menuIcon = new Animation("menu");
            confirmIcon = new Animation("confirm");
            deleteIcon = new Animation("delete");
            exitIcon = new Animation("exit");
            backIcon = new Animation("back");
            MenuScreen.toggleIcon = new Animation("toggle");
            ellipsisIcon = new Animation("ellipse");
            twinkleAnim = new Animation("twinkle");
            MessageBox.ellipsisIcon = ellipsisIcon;
            MenuScreen.confirmIcon = new Animation(confirmIcon);
            MenuScreen.backIcon = new Animation(backIcon);
        }
    }

    /**
     * Builds the settings list from the sound and vibration features the device reports, so with
     * neither present the menu has no items.
     */
    private void buildSettingsMenu() {
        Vector labels = new Vector();
        if (GameCanvas.soundAvailable) {
            labels.addElement(GameCanvas.texts[30]);
        }
        if (GameCanvas.vibraAvailable) {
            labels.addElement(GameCanvas.texts[32]);
        }
        // Copies the Vector into a String array because setItems and Device.optionLabels take
        // arrays.
        String[] names = new String[labels.size()];
        for (int i = 0; i < labels.size(); i++) {
            names[i] = (String) labels.elementAt(i);
        }
        Device.optionLabels = names;
        (settingsMenu = new MenuScreen(Main.instance.game)).setItems(GameCanvas.texts[17], null, Device.optionLabels, true, 0, this);
        int count = Device.optionLabels.length;
        settingsMenu.toggles = new boolean[count];
        for (int i = 0; i < count; i++) {
            // The == test compares references, which matches here because the labels were added
            // from these same GameCanvas.texts entries.
            if (Device.optionLabels[i] == GameCanvas.texts[30] || Device.optionLabels[i] == GameCanvas.texts[32]) {
                settingsMenu.setToggle(i, Device.optionLabels[i], Device.optionFlags[i]);
                settingsMenu.enabled[i] = false;
            }
        }
    }

    public final void loadMenus() {
        // Default name, kept when the record below is missing or ends before the name field.
        lastName = GameCanvas.texts[36];
        highScoreNames = new String[2][10];
        highScoreValues = new int[2][10];
        highScoreLevels = new int[2][10];
        // Fills both tables with placeholders first, so any entries a partial or failed read
        // leaves untouched still show a dash name and a zero score.
        for (int i = 0; i < 10; i++) {
            highScoreValues[0][i] = 0;
            highScoreNames[0][i] = "- - -";
            highScoreValues[1][i] = 0;
            highScoreNames[1][i] = "- - -";
        }
        // Record layout: ten entries of (level, score, name), then the last entered name.
        try {
            // An exception here, such as from a missing or short record, is ignored. Entries read
            // before the failure keep their loaded values, and the rest keep the placeholders.
            ByteArrayInputStream input = new ByteArrayInputStream(GameCanvas.loadRecord("hiscore"));
            DataInputStream data = new DataInputStream(input);
            for (int i = 0; i < 10; i++) {
                highScoreLevels[0][i] = data.readInt();
                highScoreValues[0][i] = data.readInt();
                highScoreNames[0][i] = data.readUTF();
            }
            lastName = data.readUTF();
            data.close();
        } catch (Exception ignored) {}
        // Sprites must load before any menu is built. They set the font that the menus and layout
        // measure.
        loadCommonSprites();
        loadBackground();
        mainMenu = new MenuScreen(Main.instance.game);
        pauseMenu = new MenuScreen(Main.instance.game);
        resultMenu = new MenuScreen(Main.instance.game);
        noticeMenu = new MenuScreen(Main.instance.game);
        modeMenu = new MenuScreen(Main.instance.game);
        modeMenu.setItems(GameCanvas.texts[129], null, new String[]{GameCanvas.texts[134], GameCanvas.texts[135]}, true, 0, this);
        (choiceMenu = new MenuScreen(Main.instance.game)).setOverlay(true);
        choiceMenu.setItems(null, null, new String[]{GameCanvas.texts[24], GameCanvas.texts[208]}, true, 0, this);
        (messageMenu = new MenuScreen(Main.instance.game)).sizePercent = 40;
        messageMenu.setMessage(GameCanvas.texts[171], GameCanvas.texts[247], this, true);
        // The message menu is modal and has a hidden placeholder submenu, so it shows text without
        // a selectable item.
        messageMenu.setParent(this, Options.anchor);
        messageMenu.modal = true;
        messageMenu.subMenu = new MenuScreen(Main.instance.game);
        messageMenu.subMenu.setItems(null, null, new String[]{" "}, true, 0, this);
        messageMenu.subMenu.items[0].visible = false;
        // GameCanvas.scale(100) sets the submenu's top margin.
        messageMenu.subMenu.topMargin = GameCanvas.scale(100);
        messageMenu.subMenu.returnMenu = afterMessageMenu;
        messageMenu.subMenu.centered = true;
        // Soft keys 0 and 1 are turned off on the message menu, whereas continueMenu below turns
        // both on.
        messageMenu.setSoftKey((byte) 0, false);
        messageMenu.setSoftKey((byte) 1, false);
        (continueMenu = new MenuScreen(Main.instance.game)).setSoftKey((byte) 0, true);
        continueMenu.setSoftKey((byte) 1, true);
        continueMenu.reset();
        continueMenu.setItems(GameCanvas.texts[230], null, new String[]{GameCanvas.texts[232], GameCanvas.texts[231]}, true, 0, this);
        (confirmDialog = new MenuScreen(Main.instance.game)).setConfirm(GameCanvas.getText(167), GameCanvas.getText(251), this, true);
        confirmDialog.setSoftKey((byte) 0, true);
        // With extended menus, two extra info menus are built. infoMenu has a single hidden item,
        // and infoChoiceMenu offers two choices.
        if (GameCanvas.extendedMenus) {
            (infoMenu = new MenuScreen(Main.instance.game)).reset();
            infoMenu.setItems(GameCanvas.texts[235], null, new String[]{GameCanvas.texts[232]}, true, 0, this);
            infoMenu.items[0].visible = false;
            (infoChoiceMenu = new MenuScreen(Main.instance.game)).reset();
            infoChoiceMenu.setItems(GameCanvas.texts[235], null, new String[]{GameCanvas.texts[236], GameCanvas.texts[237]}, true, 0, this);
        } else {
            continueMenu.setItems(GameCanvas.texts[230], null, new String[]{GameCanvas.texts[232], GameCanvas.texts[231]}, true, 0, this);
        }
        (softKeyMenu = new MenuScreen(Main.instance.game)).setSoftKey((byte) 1, true);
        helpMenu = new MenuScreen(Main.instance.game);
        helpMenu.setItems(GameCanvas.texts[18], null, new String[]{GameCanvas.texts[26], GameCanvas.texts[27], GameCanvas.texts[28], GameCanvas.texts[29]}, true, 0, this);
        // The first byte of the settings record holds one bit per option.
        try {
            byte[] settings = GameCanvas.loadRecord("settings");
            for (int i = 0; i < 3; i++) {
                Device.optionFlags[i] = (settings[0] & 1 << i) != 0;
            }
        } catch (Exception ignored) {}
        // Built after the flags load so the toggles show the saved state.
        buildSettingsMenu();
    }

    /**
     * The outer try makes any exception silently end the rest of the layout. System.gc still runs
     * at the end.
     */
    public final void initGameLayout() {
        try {
            try {
                // texts[11] selects the timer sprite and timerStyle ("0", "1" or "2"). Any other
                // value leaves timerAnim unset, and the later getHeight calls then throw into the
                // outer catch.
                if (GameCanvas.texts[11].equals("0")) {
                    timerAnim = new Animation("timer");
                    timerStyle = 0;
                } else if (GameCanvas.texts[11].equals("1")) {
                    timerAnim = new Animation("int_timer");
                    timerStyle = 1;
                } else if (GameCanvas.texts[11].equals("2")) {
                    timerAnim = new Animation("timer_classic");
                    timerStyle = 2;
                }
            } catch (Exception ignored) {}
            // Three lifelines by default; texts[6] equal to "1" adds a fourth whose kind comes
            // from texts[7]. Kind 0 also reads a number from texts[8]. parseInt throws on
            // non-numeric text, which ends the layout through the outer catch.
            lifelineCount = 3;
            extraLifelineType = 0;
            hasExtraLifeline = false;
            extraLifelineParam = 0;
            if (GameCanvas.texts[6].equals("1")) {
                lifelineCount = 4;
                hasExtraLifeline = true;
                switch (Integer.parseInt(GameCanvas.texts[7])) {
                    case 0:
                        extraLifelineType = 0;
                        extraLifelineParam = Integer.parseInt(GameCanvas.texts[8]);
                        break;
                    case 1:
                        extraLifelineType = 1;
                        extraLifelineUsed = false;
                        break;
                    default:
                        break;
                }
            }
            try {
                // Icons are built only once per instance. The array length is fixed by
                // lifelineCount on that first call, and slot 3 is filled only when the extra
                // lifeline is enabled.
                if (lifelineIcons == null) {
                    String suffix = "";
                    if (GameCanvas.texts[13].equals("1")) {
                        suffix = "_classic";
                    }
                    lifelineIcons = new Animation[lifelineCount];
                    for (int i = 0; i < 3; i++) {
                        lifelineIcons[i] = new Animation("lifeline" + i + suffix);
                    }
                    extraLifelineUsed = false;
                    if (hasExtraLifeline) {
                        switch (extraLifelineType) {
                            case 0:
                                lifelineIcons[3] = new Animation("lifeline3" + suffix);
                                break;
                            case 1:
                                lifelineIcons[3] = new Animation("lifeline4" + suffix);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ignored) {}
            // Each name uses text id i + 53 (53 to 68 for 16 levels), with texts[52] as its
            // argument.
            for (int i = 0; i < levelNames.length; i++) {
                levelNames[i] = GameCanvas.formatText(i + 53, new String[]{GameCanvas.texts[52]});
            }
            dialogBoxes = new MessageBox[2];
            dialogBoxes[0] = new MessageBox(null, null, 0, 0, 0, (byte) 0, 0, this);
            dialogBoxes[1] = new MessageBox(null, null, 0, 0, 0, (byte) 0, 0, this);
            dialogBoxes[0].visible = false;
            dialogBoxes[1].visible = false;
            gameBoxes = new MessageBox[5];
            int boxIndex = 0;
            // Stacks the four answer rows, each fontHeight + 8 tall, above the label panel, then
            // moves the block by 8 - 12. Example: screenHeight 320, panel 30, fontHeight 14 gives
            // 320 - 30 - 88 + 8 - 12 = 198, so the rows start at 198, 220, 242 and 264.
            int answersTop = screenHeight - labelPanel.getHeight() - answerBoxes.length * (fontHeight + 8) + 8 - 12;
            for (int i = 0; i < 4; i++) {
                answerBoxes[i] = new MessageBox(null, null, 0, answersTop + (fontHeight + 8) * i, 1, (byte) 0, 0, this);
                gameBoxes[boxIndex] = answerBoxes[i];
                boxIndex++;
            }
            // Content starts 9 pixels below the timer sprite. The question box fills the space
            // down to 16 pixels above the first answer row.
            int contentTop = timerAnim.getHeight() + 8 + 1;
            questionBox = new MessageBox(null, null, 0, contentTop, 0, (byte) 1, answersTop - contentTop - 16, this);
            gameBoxes[4] = questionBox;
            GameCanvas.texts[215].equals("1");
            // The info box covers the same top as the question box but extends down to 2 pixels
            // above the label panel, taking the whole area between.
            infoBox = new MessageBox(null, null, 0, contentTop, 0, (byte) 1, screenHeight - labelPanel.getHeight() - contentTop - 2, this);
            infoBox.setStyle((byte) 0);
            infoBoxes = new MessageBox[1];
            infoBoxes[0] = infoBox;
            // Centers the lifeline icons on the timer's height, then lowers them by 3. Example:
            // timer 40 and icon 24 give 1 + 8 + 3 = 12.
            lifelineOffsetY = 1 + (timerAnim.getHeight() - lifelineIcons[0].getHeight()) / 2;
            lifelineOffsetY += 3;
            if (GameCanvas.texts[229].equals("1")) {
                altLayout = true;
            }
            if (GameCanvas.texts[12].equals("0")) {
                ladderMode = 0;
            } else {
                ladderMode = 1;
            }
            if (ladderMode == 0) {
                ladderRow = new MessageBox(null, "", 0, contentTop, 0, (byte) 0, 0, this);
                ladderRow.setStyle((byte) 1);
            }
            if (ladderMode == 0) {
                // Ladder height is fifteen rows minus the font descent, plus the icon row and its
                // offset. Example: rows of 16, descent 3, icon 24 and offset 12 give 240 - 3 + 24
                // + 12 = 273. When this reaches the screen height, ladderScrolls becomes true.
                // Mode 1 uses the device font height per row instead of a ladder-row box.
                ladderHeight = ladderRow.getHeight() * MAX_LEVEL - Device.fontDescent + lifelineIcons[0].getHeight() + lifelineOffsetY;
            } else {
                ladderHeight = Device.fontHeight * MAX_LEVEL - Device.fontDescent + lifelineIcons[0].getHeight() + lifelineOffsetY;
            }
            if (ladderHeight >= screenHeight) {
                ladderScrolls = true;
            }
            try {
                if (yesIcon == null) {
                    yesIcon = new Animation("yes");
                    yesCenteredIcon = new Animation("yes");
                    noIcon = new Animation("no");
                }
            } catch (Exception ignored) {}
            // The yes and no icons sit 3 pixels above the question box's bottom, 4 pixels either
            // side of its horizontal center. The centered yes icon straddles the center line.
            int iconY = questionBox.top + questionBox.getHeight() - yesIcon.getHeight() - 3;
            int centerX = questionBox.left + questionBox.getWidth() / 2;
            yesIcon.setPosition(centerX - yesIcon.getWidth() - 4, iconY);
            noIcon.setPosition(centerX + 4, iconY);
            yesCenteredIcon.setPosition(centerX - yesIcon.getWidth() / 2, iconY);
        } catch (Exception ignored) {}
        System.gc();
    }

    private void releaseImages() {
        splashPicture = null;
        panelPicture = null;
        overlayPicture = null;
    }

    /**
     * margin is (title font height + message font height + 1) * 2, because << binds looser than +.
     * For example, heights 10 and 12 give 46. twoRows divides the remaining height by 4, otherwise
     * by 3. dialogAtBottom pins the second box three title-line spacings above the display bottom.
     */
    private void layoutDialogBoxes(boolean twoRows) {
        int margin = Fonts.getHeight(0) + MessageBox.font.getHeight() + 1 << 1;
        int gap;
        int firstY;
        if (twoRows) {
            if (dialogAtBottom) {
                gap = (screenHeight - margin - Fonts.getHeight(0)) / 4;
                firstY = Fonts.getSpacing(0) << 2;
            } else {
                // Parsed as ((gap + titleHeight) * 2) + 2. This also assigns gap, which secondY
                // below needs.
                firstY = ((gap = (screenHeight - margin - Fonts.getHeight(0)) / 4) + Fonts.getHeight(0) << 1) + 2;
            }
        } else {
            firstY = (gap = (screenHeight - margin) / 3) + Fonts.getHeight(0) + 1;
        }
        dialogBoxes[0].setPosition(0, firstY);
        // Second box goes one message line, one gap and one title line plus 1 below the first.
        int secondY = firstY + (MessageBox.font.getHeight() + gap + Fonts.getHeight(0) + 1);
        if (dialogAtBottom) {
            dialogBoxes[1].setPosition(0, Device.displayHeight - Fonts.getSpacing(0) * 3);
        } else {
            dialogBoxes[1].setPosition(0, secondY);
        }
    }

    public final void requestRepaint() {
        needsRepaint = true;
    }

    public final void onFocusChanged(boolean focused) {}

    /**
     * Clears confirmMenu, quitMenu and scoreMenu and sets gameState to 0 before rebuilding the
     * main menu entries. After the loop, loadStep is 2.
     */
    public final void buildMainMenu() {
        confirmMenu = null;
        quitMenu = null;
        scoreMenu = null;
        gameState = 0;
        loadStep = 0;
        int step = 0;
        try {
            for (; step < 2; step++) {
                loadStep++;
            }
        } catch (Exception ignored) {}
        Vector entries = new Vector();
        // Activated copies list texts 254 and 256 first, and others list text 25 instead. The
        // remaining entries follow in fixed order, with settings only when sound or vibration
        // exists.
        if (License.isActivated()) {
            entries.addElement(GameCanvas.texts[254]);
            GameCanvas.texts[256] = GameCanvas.texts[256];
            entries.addElement(GameCanvas.texts[256]);
        }
        if (!License.isActivated()) {
            entries.addElement(GameCanvas.texts[25]);
        }
        String upsellFlag;
        // The upsell entry is added whenever the property is "true". upsellMode drops back to 0
        // when no URL property is present, but the entry stays.
        if ((upsellFlag = GameCanvas.appProperty("Glu-Upsell-Enabled")) != null && upsellFlag.equals("true")) {
            upsellMode = 2;
            upsellUrl = GameCanvas.appProperty("Glu-Upsell-URL");
            if (upsellUrl == null) {
                upsellMode = 0;
            }
            entries.addElement(GameCanvas.texts[104]);
        }
        entries.addElement(GameCanvas.texts[168]);
        entries.addElement(GameCanvas.texts[15]);
        if (GameCanvas.soundAvailable || GameCanvas.vibraAvailable) {
            entries.addElement(GameCanvas.texts[17]);
        }
        entries.addElement(GameCanvas.texts[18]);
        entries.addElement(GameCanvas.texts[19]);
        entries.addElement(GameCanvas.texts[20]);
        String[] items = new String[entries.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) entries.elementAt(i);
        }
        mainMenu.setItems(GameCanvas.texts[127], null, items, true, -18, this);
        if (upsellFlag != null && upsellFlag.equals("true")) {
            // Finds the upsell entry by comparing its first line with texts[104] and highlights
            // it.
            for (int i = 0; i < mainMenu.items.length; i++) {
                if (mainMenu.items[i].lines[0].equals(GameCanvas.texts[104])) {
                    mainMenu.items[i].highlighted = true;
                }
            }
        }
        GameCanvas.refreshMenus();
        // License state 1 shows a notice with texts 254 and 255. State 2 disables the first
        // main-menu entry.
        if (License.state == 1) {
            noticeMenu.showNotice(GameCanvas.texts[254], GameCanvas.texts[255], this);
        } else if (License.state == 2) {
            mainMenu.enabled[0] = false;
        }
        Vector extras;
        (extras = new Vector()).addElement(GameCanvas.texts[173]);
        extras.addElement(GameCanvas.texts[210]);
        extras.addElement(GameCanvas.texts[245]);
        extras.addElement(GameCanvas.texts[176]);
        String[] extraItems = new String[extras.size()];
        for (int i = 0; i < extraItems.length; i++) {
            extraItems[i] = (String) extras.elementAt(i);
        }
        // The extras menu lists four fixed entries, is anchored to mainMenu, and has both soft
        // keys on.
        extrasMenu = new MenuScreen(Main.instance.game);
        extrasMenu.setItems(GameCanvas.texts[168], null, extraItems, true, 0, this);
        extrasMenu.setParent(mainMenu, Options.anchor);
        extrasMenu.setSoftKey((byte) 0, true);
        extrasMenu.setSoftKey((byte) 1, true);
    }

    // Picks the sound for the current game state and level.
    private void playStateSound() {
        // Outside states 6 and 7, levels at or past the first safe level (except 15) play sound 2,
        // but only in states 1, 2, 5 or 9 with currentLevel within MAX_LEVEL and no timeout;
        // otherwise nothing plays. Below that level, or at 15, sound 1 plays, or sound 8 after a
        // timeout.
        if (gameState != 6 && gameState != 7) {
            if (currentLevel >= safeLevels[0] && currentLevel != 15) {
                if ((gameState == 1 || gameState == 2 || gameState == 5 || gameState == 9) && currentLevel <= MAX_LEVEL && !timedOut) {
                    Device.playSound(3, 2);
                }
                return;
            }
            if (!timedOut) {
                Device.playSound(3, 1);
                return;
            }
            Device.playSound(3, 8);
            return;
        }
        // State 6 with endReason 2 plays sound 1, and every other state 6 or 7 case plays sound 7.
        if (gameState == 6 && endReason == 2) {
            Device.playSound(3, 1);
            return;
        }
        Device.playSound(3, 7);
    }
}
