/*
 * Sets up the main screen of a question-and-answer game. It loads saved high scores and option
 * bits from stored records, creates shared sprites and the menu screens, and lays out the
 * question, answer, info and dialog boxes from the screen and font sizes. It also chooses a sound
 * from the game state and level. loadMenus calls loadCommonSprites and loadBackground first, and
 * initGameLayout reads the font height, label panel and timer sprite that those calls and its own
 * first step set. Many fields are static and shared by every instance. Most loading steps swallow
 * exceptions and keep their defaults.
 */


// The game's main screen. It holds the gameplay state and the menu screens.
/*
 * Runs one question round of a quiz game. startLevel loads the question for a level, sets its time
 * limit, fills the four answer boxes (shuffled on level 15), picks a layout from the question's
 * length and then saves progress. keyPressed handles the confirm and lamp actions while gameState
 * is 2, and it tracks two digit sequences: one turns on debugMode and one moves the selection to
 * the correct answer. moveSelection steps the selection through indices 0 to 8 using setItemState.
 * Several static fields, such as gameState, currentLevel and animDelay, are shared state.
 */
/*
 * Draws one frame of a 15-level question round and keeps the answer buttons and the row of item
 * targets in the right states. paint is the per-frame entry point: it reads the static
 * gameState and the display-mode flags (ladderShown, gameOver, chartShown, phoneUsed) and hands off to
 * drawScreen, drawLifelines, drawMoneyLadder, drawLevelInfo, paintGame and drawSoftKey. The other
 * helpers change button states between frames. State is shared through static fields such as
 * gameState, currentLevel and markedAnswer. needsRepaint gates the background and text, and paint
 * clears it at the end, so a caller must set it again whenever those parts change.
 */

/**
 * Fields marked static, such as gameState, currentLevel, markedAnswer and several sprites, are shared
 * by every instance and read by name from other classes in this file.
 */
/*
 * Runs a quiz game session: loadLevel reads one question with four answers and, outside level 15,
 * two mark bytes, either from a bundled resource stream or from a chunk of GameCanvas.questionPack.
 * When no index is given, it draws entries without repeats by replaying a seed kept in the "qqq"
 * record. reset starts a fresh session and loadGame restores a saved one; both end by reshuffling
 * friendOrder and rebuilding the options menu. State is shared through static fields such as
 * gameState, currentLevel and lampKeyShown, and through GameCanvas.questionSource and questionPack, which
 * decide where question data comes from.
 */
/*
 * Routes every callback from the game's menus and dialogs to a reaction. It compares the calling
 * MenuScreen reference against the menus held in the fields, then branches on the action code and
 * often on which title string was selected. Most reactions switch the visible screen through
 * GameCanvas.setScreen, play feedback through BaseCanvas, or build a fresh MenuScreen, fill it and
 * show it with the current screen as its parent. Much of the state is static and shared (Clock
 * phase, NameEntry profile arrays, BaseCanvas.enabledChannels), so many reactions only take effect
 * when another screen or the game loop next reads that state. Each change to the first three
 * channels is saved as a one-byte bitmask in the "settings" record store.
 */

/**
 * Main game screen; also handles the actions of its menus.
 */
/*
 * Keeps a ten-row high-score table in memory, inserts new scores in rank order, saves it to the
 * "hiscore" record store and shows it as a two-column list form. It also ranks player statistics
 * from NameEntry into a rotating top-three display, moves a cursor between the board positions in
 * Drawable.positions, and runs a gate-opening animation with a particle burst. That animation ends
 * by switching gameState and the stage. The methods share their state through fields: the score
 * rows, the static activeForm, the particle pool and itemIndex, which holds the current phase of
 * the gate animation.
 */


/**
 * The class is its own listener: every form built here passes this, so command and soft-key events
 * from those forms come back to commandAction.
 */
/*
 * Builds menu screens and draws a level-info panel on top of chequeSprite. buildMainMenu and
 * showConfirmMenu each create an alert screen with a two-item list submenu and make it the current
 * screen. showConfirmMenu falls back to changeState(0, 1) when the camera is unsupported.
 * changeState clears confirmShown and then either opens the profile chooser or resets the
 * avatar presets.
 * updateTimer keeps its vibration counters in static fields, so its pulse pattern carries over
 * between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Options implements Renderable, CommandListener {
    /** While set, menus do not draw the game screen behind them. */
    public static boolean hidden;
    /**
     * Read by MenuScreen. Nothing in the game sets these flags or builds these screens, so the
     * flags stay false, the screens and views stay null and the menu branches that use them never
     * run; showHint and prepare are the empty stand-ins those branches call.
     */
    public static boolean hintPending;
    public static boolean cheatsPending;
    public static boolean hasFeedbackFlag;
    public static Options screenB;
    public static Options screenC;
    public static Options screenD;
    public static Options screenE;
    public static Options gameView;
    public static Picture mapView;

    public static void showHint(int kind, int row) {
    }

    public static void prepare() {
    }

    /** 0 when MessageBox uses the recoloured lozenge, 1 for the classic one. */
    public static int lozengeStyle;
    /** Whether the next profile chooser lets the back key return to its parent. */
    public static boolean dialogFlag;
    /** The card whose height the inverted box layout leaves for its picture. */
    public MessageBox selectedItem;
    /** A box whose wide flag narrows the text MessageBox wraps; nothing builds it. */
    public MessageBox panel;
    /** Dropped with the texts by GameCanvas.resetToTitle; nothing fills it. */
    public MenuScreen menuCache;
    /** Lowered by GameCanvas.setScreen on every screen change; nothing raises it. */
    public static boolean transitionActive;
    /** Set while a phone call's portrait shows in gameState 6; MessageBox fits the call's text beside it. */
    public static boolean modeActive;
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
    private MessageBox[] activeBoxes = new MessageBox[0];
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
    private int answerIndex;
    private int endReason;
    public static int scrollOffset;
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
    /**
     * A slot number, not an index: 5 selects answerBoxes[0], so lockAnswer needs it to stay in the
     * range 5 to 8.
     */
    private int selectedIndex = 5;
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
    private static MenuScreen helpTopicAlert;
    private static MenuScreen resultMenu;
    private MenuScreen lifelineMenu;
    public MenuScreen profilesMenu;
    public MenuScreen helpMenu;
    private MenuScreen aboutMenu; 
	private static MenuScreen confirmMenu;
    private MenuScreen quitMenu;
    private MenuScreen scoreMenu;
    private MenuScreen nameMenu;
    public MenuScreen highScoreMenu;
	
    private MenuScreen levelMenu;
    private MenuScreen walkAwayMenu;
    public static MenuScreen answerMenu;
    public static MenuScreen lifelineConfirmMenu;
    public static MenuScreen choiceMenu;
    public static MenuScreen finalAnswerMenu;
    /**
     * Lists the channel toggles; its entries are refreshed with BaseCanvas.strings and enabledChannels
     * each time it is opened or a toggle changes.
     */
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
    private MenuScreen exitAlert;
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
     * Each row is a frame sequence; startGateAnimation gives every spark animation a randomly chosen row.
     */
    private static byte[][] sparkFrames;
    private Picture hostPicture;
    private int hostFrame;
    private static boolean[] usedLifelines;
    private boolean waiting;
    private byte pendingAction;
    private int actionDelay;
    private static int speedStep;
    private int scoreTotal = 0;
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
    private boolean ladderShown = false;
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
    /**
     * Holds the lastPrize recorded when each score was inserted; it is shown instead of the
     * score when refreshScoreLabels is called with convert true.
     */
    private int[][] highScorePrizes;
    private Command okCommand;
    private int textCursor;
    private String lastName;
    private byte inputMode;
    private MenuScreen nameEntryMenu;
    private static MenuScreen resumeMenu;
    public static MenuScreen messageMenu;
    private static MenuScreen afterMessageMenu;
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
    private static int fallAcceleration;
    public Animation leftArrow;
    public Animation rightArrow;
    /**
     * Two rows of three soft-key indices, each in descending order.
     */
    private static byte[][] glowFrames;
    private static int softKeyIndex;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    private static int pressedKey;
    private static boolean keysLocked;

    static {
        settingsChanged = false;
        sparkFrames = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {3, 2, 1, 0}, {7, 6, 5, 4}, {11, 10, 9, 8}};
        speedStep = GameCanvas.fixedRatio(256, 1024);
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
        fallAcceleration = GameCanvas.fixedRatio(2304, 512);
        glowFrames = new byte[][]{{2, 1, 0}, {5, 4, 3}};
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
     * Creates its command only; sprites, menus and layout come later from loadMenus and
     * initGameLayout. In MIDP, Command type 4 is OK, and the label is a single space.
     */
    public GameData(GameCanvas canvas) {
        super(canvas);
        okCommand = new Command(" ", Command.OK, 1);
        lastName = "";
    }

    /**
     * Resets introStep to 0 each time the background is reloaded, and registers this screen as the
     * shared MenuScreen backdrop.
     */
    public final void loadBackground() {
        background = new Picture("bg.png");
        introStep = 0;
        MenuScreen.background = this;
    }

    /**
     * Runs its body only while MessageBox.sprites is still null, so the sprites load once per run.
     * fontHeight is therefore set only on the call that creates the font. MenuScreen gets its own
     * Animation objects built from confirmIcon and backIcon, while MessageBox shares the ellipsis
     * sprite itself.
     */
    public final void loadCommonSprites() {
        if (MessageBox.sprites == null) {
            MessageBox.loadSprites();
            fontHeight = MessageBox.sprites.getHeight();
            labelPanel = new Animation("label_panel");
            lampSprite = new Animation("menu");
            confirmIcon = new Animation("confirm");
            deleteIcon = new Animation("delete");
            exitIcon = new Animation("exit");
            backIcon = new Animation("back");
            MenuScreen.toggleFeedback = new Animation("toggle");
            ellipsisIcon = new Animation("ellipse");
            twinkleAnim = new Animation("twinkle");
            MessageBox.captionIcon = ellipsisIcon;
            MenuScreen.confirmFeedback = new Animation(confirmIcon);
            MenuScreen.backFeedback = new Animation(backIcon);
        }
    }

    /**
     * Builds the settings list from the sound and vibration features the device reports, so with
     * neither present the menu has no items.
     */
    private void buildSettingsMenu() {
        Vector labels = new Vector();
        if (GameCanvas.soundAllowed) {
            labels.addElement(GameCanvas.texts[30]);
        }
        if (GameCanvas.vibrationAllowed) {
            labels.addElement(GameCanvas.texts[32]);
        }
        // Copies the Vector into a String array because setItems and BaseCanvas.strings take
        // arrays.
        String[] names = new String[labels.size()];
        for (int i = 0; i < labels.size(); i++) {
            names[i] = (String) labels.elementAt(i);
        }
        BaseCanvas.strings = names;
        (settingsMenu = new MenuScreen(Main.instance.game)).initList(GameCanvas.texts[17], null, BaseCanvas.strings, true, 0, this);
        int count = BaseCanvas.strings.length;
        settingsMenu.optionChecked = new boolean[count];
        for (int i = 0; i < count; i++) {
            // The == test compares references, which matches here because the labels were added
            // from these same GameCanvas.texts entries. The sound row shows channel 0, the
            // vibration row channel 1.
            if (BaseCanvas.strings[i] == GameCanvas.texts[30] || BaseCanvas.strings[i] == GameCanvas.texts[32]) {
                settingsMenu.showOptionState(i, BaseCanvas.strings[i], BaseCanvas.enabledChannels[BaseCanvas.strings[i] == GameCanvas.texts[32] ? 1 : 0]);
                settingsMenu.optionEnabled[i] = false;
            }
        }
    }

    public final void loadMenus() {
        // Default name, kept when the record below is missing or ends before the name field.
        lastName = GameCanvas.texts[36];
        highScoreNames = new String[2][10];
        highScoreValues = new int[2][10];
        highScorePrizes = new int[2][10];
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
            ByteArrayInputStream input = new ByteArrayInputStream(GameCanvas.loadRecordStore("hiscore"));
            DataInputStream data = new DataInputStream(input);
            for (int i = 0; i < 10; i++) {
                highScorePrizes[0][i] = data.readInt();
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
        helpTopicAlert = new MenuScreen(Main.instance.game);
        resultMenu = new MenuScreen(Main.instance.game);
        noticeMenu = new MenuScreen(Main.instance.game);
        soundQuestionMenu = new MenuScreen(Main.instance.game);
        soundQuestionMenu.initList(GameCanvas.texts[129], null, new String[]{GameCanvas.texts[134], GameCanvas.texts[135]}, true, 0, this);
        (choiceMenu = new MenuScreen(Main.instance.game)).setBottomAligned(true);
        choiceMenu.initList(null, null, new String[]{GameCanvas.texts[24], GameCanvas.texts[208]}, true, 0, this);
        messageMenu = new MenuScreen(Main.instance.game);
        messageMenu.initMessageBox(GameCanvas.texts[171], GameCanvas.texts[247], this, true);
        // The message menu is modal and has a hidden placeholder submenu, so it shows text without
        // a selectable item.
        messageMenu.attachOverlay(this, Options.display);
        messageMenu.subMenu = new MenuScreen(Main.instance.game);
        messageMenu.subMenu.initList(null, null, new String[]{" "}, true, 0, this);
        messageMenu.subMenu.items[0].hidden = true;
        // GameCanvas.scaleUp(100) sets the submenu's top margin.
        messageMenu.subMenu.fixedHeight = GameCanvas.scaleUp(100);
        messageMenu.subMenu.parentMenu = afterMessageMenu;
        messageMenu.subMenu.centered = true;
        // Soft keys 0 and 1 are turned off on the message menu, whereas the avatar picker below
        // turns both on.
        messageMenu.setActionEnabled((byte) 0, false);
        messageMenu.setActionEnabled((byte) 1, false);
        (avatarMenu = new MenuScreen(Main.instance.game)).setActionEnabled((byte) 0, true);
        avatarMenu.setActionEnabled((byte) 1, true);
        avatarMenu.releaseItems();
        // The rows sit at the bottom, below the avatar that is drawn in the middle of the screen.
        avatarMenu.setBottomAligned(true);
        avatarMenu.initList(GameCanvas.texts[230], null, new String[]{GameCanvas.texts[232], GameCanvas.texts[231]}, true, 0, this);
        (confirmDialog = new MenuScreen(Main.instance.game)).initMessageBox(GameCanvas.getText(167), GameCanvas.getText(251), this, true);
        confirmDialog.setActionEnabled((byte) 0, true);
        // With the camera, two more screens are built: the photo prompt has a single hidden item,
        // and the photo choice offers to use the photo or to take it again.
        if (GameCanvas.cameraSupported) {
            (photoPrompt = new MenuScreen(Main.instance.game)).releaseItems();
            photoPrompt.initList(GameCanvas.texts[235], null, new String[]{GameCanvas.texts[232]}, true, 0, this);
            photoPrompt.items[0].hidden = true;
            (photoChoiceMenu = new MenuScreen(Main.instance.game)).releaseItems();
            // Its rows sit at the bottom, below the photo drawn in the middle of the screen.
            photoChoiceMenu.setBottomAligned(true);
            photoChoiceMenu.initList(GameCanvas.texts[235], null, new String[]{GameCanvas.texts[236], GameCanvas.texts[237]}, true, 0, this);
        } else {
            avatarMenu.initList(GameCanvas.texts[230], null, new String[]{GameCanvas.texts[232], GameCanvas.texts[231]}, true, 0, this);
        }
        (cameraPrompt = new MenuScreen(Main.instance.game)).setActionEnabled((byte) 1, true);
        // The name entry screen: SoftKeys draws the typed name into its one row.
        nameInputMenu = new MenuScreen(Main.instance.game);
        nameInputMenu.initList(GameCanvas.texts[170], null, new String[]{" "}, false, 0, this);
        helpMenu = new MenuScreen(Main.instance.game);
        helpMenu.initList(GameCanvas.texts[18], null, new String[]{GameCanvas.texts[26], GameCanvas.texts[27], GameCanvas.texts[28], GameCanvas.texts[29]}, true, 0, this);
        // The first byte of the settings record holds one bit per option.
        try {
            byte[] settings = GameCanvas.loadRecordStore("settings");
            for (int i = 0; i < 3; i++) {
                BaseCanvas.enabledChannels[i] = (settings[0] & 1 << i) != 0;
            }
        } catch (Exception ignored) {}
        // Built after the flags load so the toggles show the saved state.
        buildSettingsMenu();
        initGameLayout();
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
            dialogBoxes[0].hidden = true;
            dialogBoxes[1].hidden = true;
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
            // The info box covers the same top as the question box but extends down to 2 pixels
            // above the label panel, taking the whole area between.
            infoBox = new MessageBox(null, null, 0, contentTop, 0, (byte) 1, screenHeight - labelPanel.getHeight() - contentTop - 2, this);
            infoBox.setState((byte) 0);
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
                ladderRow.setState((byte) 1);
            }
            if (ladderMode == 0) {
                // Ladder height is fifteen rows minus the font descent, plus the icon row and its
                // offset. Example: rows of 16, descent 3, icon 24 and offset 12 give 240 - 3 + 24
                // + 12 = 273. When this reaches the screen height, ladderScrolls becomes true.
                // Mode 1 uses the device font height per row instead of a ladder-row box.
                ladderHeight = ladderRow.getHeight() * MAX_LEVEL - BaseCanvas.ladderDescent + lifelineIcons[0].getHeight() + lifelineOffsetY;
            } else {
                ladderHeight = BaseCanvas.ladderRowHeight * MAX_LEVEL - BaseCanvas.ladderDescent + lifelineIcons[0].getHeight() + lifelineOffsetY;
            }
            if (ladderHeight >= screenHeight) {
                ladderScrolls = true;
            }
            try {
                if (yesIcon == null) {
                    yesIcon = new Animation("yes");
                    yesCenteredIcon = new Animation("yes");
                    noIcon = new Animation("no");
                    handSprite = new Animation("hand");
                }
            } catch (Exception ignored) {}
            // The yes and no icons sit 3 pixels above the question box's bottom, 4 pixels either
            // side of its horizontal center. The centered yes icon straddles the center line.
            int iconY = questionBox.posY + questionBox.getHeight() - yesIcon.getHeight() - 3;
            int centerX = questionBox.posX + questionBox.getWidth() / 2;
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
     * by 3. flipped (the top prize) pins the second box three title-line spacings above the display
     * bottom, so the portrait in the middle lies between the boxes.
     */
    private void layoutDialogBoxes(boolean twoRows) {
        int margin = Font.getLineHeight(0) + MessageBox.sprites.getHeight() + 1 << 1;
        int gap;
        int firstY;
        if (twoRows) {
            if (flipped) {
                gap = (screenHeight - margin - Font.getLineHeight(0)) / 4;
                firstY = Font.getLineHeight(0) << 2;
            } else {
                // Parsed as ((gap + titleHeight) * 2) + 2. This also assigns gap, which secondY
                // below needs.
                firstY = ((gap = (screenHeight - margin - Font.getLineHeight(0)) / 4) + Font.getLineHeight(0) << 1) + 2;
            }
        } else {
            firstY = (gap = (screenHeight - margin) / 3) + Font.getLineHeight(0) + 1;
        }
        dialogBoxes[0].setPosition(0, firstY);
        // Second box goes one message line, one gap and one title line plus 1 below the first.
        int secondY = firstY + (MessageBox.sprites.getHeight() + gap + Font.getLineHeight(0) + 1);
        if (flipped) {
            dialogBoxes[1].setPosition(0, BaseCanvas.screenHeight - Font.getLineHeight(0) * 3);
        } else {
            dialogBoxes[1].setPosition(0, secondY);
        }
    }

    public final void onShow() {
        needsRepaint = true;
    }

    public final void setVisible(boolean focused) {}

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
        // The upsell entry is added whenever the property is "true". pendingMode drops back to 0
        // when no URL property is present, but the entry stays.
        if ((upsellFlag = GameCanvas.getStringProperty("Glu-Upsell-Enabled")) != null && upsellFlag.equals("true")) {
            pendingMode = 2;
            pendingLink = GameCanvas.getStringProperty("Glu-Upsell-URL");
            if (pendingLink == null) {
                pendingMode = 0;
            }
            entries.addElement(GameCanvas.texts[104]);
        }
        // Practice (texts[23]): the handlers start it with practiceMode set.
        entries.addElement(GameCanvas.texts[23]);
        entries.addElement(GameCanvas.texts[168]);
        entries.addElement(GameCanvas.texts[15]);
        if (GameCanvas.soundAllowed || GameCanvas.vibrationAllowed) {
            entries.addElement(GameCanvas.texts[17]);
        }
        entries.addElement(GameCanvas.texts[18]);
        entries.addElement(GameCanvas.texts[19]);
        entries.addElement(GameCanvas.texts[20]);
        String[] items = new String[entries.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) entries.elementAt(i);
        }
        mainMenu.initList(GameCanvas.texts[127], null, items, true, -18, this);
        if (upsellFlag != null && upsellFlag.equals("true")) {
            // Finds the upsell entry by comparing its first line with texts[104] and highlights
            // it.
            for (int i = 0; i < mainMenu.items.length; i++) {
                if (mainMenu.items[i].lines[0].equals(GameCanvas.texts[104])) {
                    mainMenu.items[i].highlighted = true;
                }
            }
        }
        GameCanvas.initMainMenu();
        // License state 1 shows a notice with texts 254 and 255. State 2 disables the first
        // main-menu entry.
        if (License.state == 1) {
            noticeMenu.initMessage(GameCanvas.texts[254], GameCanvas.texts[255], this);
        } else if (License.state == 2) {
            mainMenu.optionEnabled[0] = false;
        }
        Vector extras = new Vector();
        extras.addElement(GameCanvas.texts[173]);
        extras.addElement(GameCanvas.texts[174]);
        extras.addElement(GameCanvas.texts[210]);
        extras.addElement(GameCanvas.texts[245]);
        extras.addElement(GameCanvas.texts[176]);
        String[] extraItems = new String[extras.size()];
        for (int i = 0; i < extraItems.length; i++) {
            extraItems[i] = (String) extras.elementAt(i);
        }
        // The profiles menu lists five fixed entries, is anchored to mainMenu, and has both soft
        // keys on.
        profilesMenu = new MenuScreen(Main.instance.game);
        profilesMenu.initList(GameCanvas.texts[168], null, extraItems, true, 0, this);
        profilesMenu.attachOverlay(mainMenu, Options.display);
        profilesMenu.setActionEnabled((byte) 0, true);
        profilesMenu.setActionEnabled((byte) 1, true);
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
                    BaseCanvas.runAction(3, 2);
                }
                return;
            }
            if (!timedOut) {
                BaseCanvas.runAction(3, 1);
                return;
            }
            BaseCanvas.runAction(3, 8);
            return;
        }
        // State 6 with endReason 2 plays sound 1, and every other state 6 or 7 case plays sound 7.
        if (gameState == 6 && endReason == 2) {
            BaseCanvas.runAction(3, 1);
            return;
        }
        BaseCanvas.runAction(3, 7);
    }
    private MessageBox practiceLabel;
    public Picture boardImage;
    private Picture tileImage;
    public static Animation lampSprite;
    public static boolean isPaused = false;
    private LevelInfo currentQuestion;
    private int elapsed;
    private static boolean confirmKeyShown;
    private static boolean lampKeyShown;
    private int totalTime;
    private int timeRemaining;
    public int score;
    private int totalScore;
    private boolean longQuestion;
    private MenuScreen soundQuestionMenu;
    private static Animation arrowSprite;
    public static Animation chequeSprite;
    private static Animation cardSprite;
    private static Animation digitFont;
    private static Animation[] sparks;
    private static int chequeAppearTime;
    private Picture backdrop;
    private static boolean[] digitFlags;
    private int choiceIndex;
    private byte[] choiceResults;
    private byte[] choiceSlots;
    private String[] choiceNames;
    private MessageBox orderPrompt;
    private boolean firstLevelDone = false;
    private static boolean practiceMode;
    private int practiceLevel;
    /**
     * Digits compared against key - '0', with cheatKeyIndex as the position reached; cornerKeys
     * plays the same role for cornerKeyIndex.
     */
    private int cheatKeyIndex;
    private boolean cheatUsed;
    private int cornerKeyIndex;
    public static boolean debugMode;
    private boolean lampAnimating;
    /**
     * Set to 4 by the confirm and lamp actions; keyPressed ignores those actions until it is zero
     * or less.
     */
    public static int animDelay;
    private boolean inGameMenuOpen = false;
    private int numOfExtraLives;
    private static int markedAnswer;
    private static boolean lostGame;

    private void startLevel(int level, int col) {
        // Cheque and card state is cleared on every question, so nothing from the last round is
        // drawn.
        markedAnswer = -1;
        lostGame = false;

        backdrop = null;
        chequeSprite = null;
        cardSprite = null;
        sparks = null;
        digitFlags = null;
        digitFont = null;
        arrowSprite = null;
        chequeAppearTime = 0;

        firstLevelDone = false;
        Clock.running = true;

        // time allowed for the question grows with the level
        if (level < 5) {
            // For example, level 3 gets 20000, level 7 gets 30000 and level 12 gets 40000; later steps
            // override this for practice levels and for level 15.
            totalTime = 20000;
        } else if (level >= 5 && level <= 10) {
            totalTime = 30000;
        } else {
            totalTime = 40000;
        }
        currentLevel = level;

        // Item 3 is the extra lifeline. It stays in state 3 before level extraLifelineParam and becomes
        // state 0 at that level, unless it is already in state 2. With extraLifelineParam 5, levels 0 to 4
        // give state 3 and level 5 gives state 0.
        if (hasExtraLifeline && currentLevel < extraLifelineParam && extraLifelineType == 0 && lifelineIcons[3].state != 2) {
            lifelineIcons[3].setState(3);
        } else if (hasExtraLifeline && currentLevel == extraLifelineParam && extraLifelineType == 0 && lifelineIcons[3].state != 2) {
            lifelineIcons[3].setState(0);
        }

        if (practiceMode) {
            // In a practice round, the level becomes practiceLevel with a 10000 limit, so practiceLevel 2 plays
            // level 2 and is labelled 3. The label sits above the question box, where the
            // lifelines would be.
            totalTime = 10000;
            if (practiceLabel == null) {
                practiceLabel = new MessageBox(null, null, 0, 0, 0, (byte) 0, 0, this);
                practiceLabel.setPosition(0, (questionBox.posY - practiceLabel.height) / 2);
                practiceLabel.setState((byte) 1);
            }
            practiceLabel.setText(null, GameCanvas.texts[219] + " " + (practiceLevel + 1), 0);
            level = currentLevel = practiceLevel;
        }
        currentQuestion = loadLevel(currentLevel, -1);                       // load current question

        // Level 15 shows the answers in a random order; choiceSlots[e] records which displayed
        // slot holds original answer e.
        if (level == 15) {
            totalTime = 20000;
            choiceResults = new byte[answerBoxes.length];
            choiceSlots = new byte[answerBoxes.length];
            choiceNames = new String[answerBoxes.length];
            choiceIndex = 0;
            // initialize menu words
            boolean[] choiceUsed = new boolean[4];

            for (int slot = 0; slot < 4; slot++) {
                answerTexts[slot] = "" + (char) ('A' + slot);
                int skip = GameCanvas.randomInt(4 - slot);
                // pick a random one of the answers still unused
                int answer;
                // Passes skip unused indices and stops at the next one. For example, with answer 1 used
                // and skip = 2, it skips 0 (skip becomes 1), passes 1, skips 2 (skip becomes 0) and stops
                // at 3.
                for (answer = 0; answer < 4; answer++) {
                    if (!choiceUsed[answer]) {
                        if (skip <= 0) {
                            break;
                        }
                        --skip;
                    }
                }

                answerBoxes[slot].setText(answerTexts[slot], LevelInfo.answers[answer], 0);
                choiceUsed[answer] = true;
                choiceSlots[answer] = (byte) slot;
            }

            // Built only once for level 15 and centred vertically above questionBox at (posY -
            // height) / 2; other levels set it to null, so it is built again.
            if (orderPrompt == null) {
                orderPrompt = new MessageBox(null, GameCanvas.texts[96], 0, 0, 0, (byte) 0, 0, this);
                orderPrompt.setPosition(0, (questionBox.posY - orderPrompt.height) / 2);
                orderPrompt.setState((byte) 1);
            }
        } else {
            orderPrompt = null;
            for (int slot = 0; slot < 4; ++slot) {
                answerTexts[slot] = "" + (char) ('A' + slot);
                answerBoxes[slot].setText(answerTexts[slot], LevelInfo.answers[slot], 0);
                // cheat profiles see the correct answer marked
                if (NameEntry.isCheatProfile() && slot == currentQuestion.answerIndex && !practiceMode) {
                    answerBoxes[slot].setText("X", LevelInfo.answers[slot], 0);
                }
            }
        }
        timeRemaining = totalTime;

        questionBox.setText(null, currentQuestion.question, 0);
        infoBox.setText(null, currentQuestion.question, 0);

        // a question too long for the box switches to the small button layout
        if (questionBox.lines.length > questionBox.visibleLines) {
            longQuestion = true;
            activeBoxes = infoBoxes;
            gameState = 1;
            confirmKeyShown = true;
        } else {
            longQuestion = false;
            activeBoxes = gameBoxes;
            gameState = 2;
        }

        selectedIndex = getSelectedSlot();

        // Level 15 sets up through setAllItemStates(0), while other levels use resetActiveStates.
        if (level == 15) {
            setAllItemStates((byte) 0);
        } else {
            resetActiveStates();
        }

        answerLocked = false;
        // Saving comes last, so the record holds the new level and the lifeline states just set.
        // A practice game saves nothing.
        if (!practiceMode) {
            saveProgress();
        }
    }


    /**
     * Saves only when the clock is inactive or the level is below safeLevels[0]. The record
     * holds level, extra lives, a lifeline bitmask, score, elapsed and questionSource, in that
     * order; loadGame reads it back in the same order. Any exception ends the save quietly and skips GameCanvas.saveProgress(0).
     */
    private void saveProgress() {
        if (!Clock.isActive() || currentLevel < safeLevels[0]) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bos);
                data.writeByte(currentLevel);
                data.writeByte(numOfExtraLives);
                // one bit per lifeline that is still available
                byte lifeLines = 0;
                for (int i = 0; i < lifelineIcons.length; ++i) {
                    // State 1 is reset to 0 on the live items before the mask is built. States 0
                    // and 3 count as available, so items 0 and 2 available gives 0b101 = 5.
                    if (lifelineIcons[i].state == 1)
                        lifelineIcons[i].state = 0;
                    if (lifelineIcons[i].state == 0 || lifelineIcons[i].state == 3)
                        lifeLines |= (1 << i);
                }

                data.writeByte(lifeLines);
                data.writeInt(score);               //score
                data.writeInt(elapsed);
                data.writeUTF(GameCanvas.questionSource);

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
        for(int i=0; i<text.length(); ++i){
            c = text.charAt(i);
            if(!((c >= '0' && c <= '9') || c == ',' || c == ' ' || c == '.'))
                return true;
        }
        return false;
    }

    public final void keyPressed(int key, int action) {
        // GameCanvas passes every key on; the confirm and the lamp only count while the question
        // is on screen, not under a menu.
        if (gameState == 2 && animDelay <= 0 && GameCanvas.currentScreen == this) {
            switch (action) {
                // Actions 16 and 64 both start the confirm animation.
                case 16:
                case 64:
                    GameCanvas.clearKeys();
                    confirmIcon.setState(1);
                    animating = true;
                    animDelay = 4;
                    break;
                case 128:
                    // The key time is updated for every action 128, but the lamp starts only when
                    // lampKeyShown is set and inGameMenuOpen is false.
                    Clock.lastKeyTime = System.currentTimeMillis();
                    if (lampKeyShown && !inGameMenuOpen) {
                        GameCanvas.clearKeys();
                        lampSprite.setState(1);
                        lampAnimating = true;
                        animDelay = 4;
                    }
                    break;
            }
        }

        // digit sequence that turns debug mode on
        if (GameCanvas.cheatsEnabled) {
            // Each matching digit moves cornerKeyIndex forward, and any other key sends it back to 0
            // without checking that key as a new start. Finishing the sequence sets debugMode and
            // starts over.
            if (key - '0' == cornerKeys[cornerKeyIndex]) {

                if (++cornerKeyIndex >= cornerKeys.length) {
                    cornerKeyIndex = 0;
                    debugMode = true;       //cheat on!
                }

            } else {          //reset
                cornerKeyIndex = 0;
            }
        }
        // digit sequence that selects the correct answer
        if (gameState == 2 && currentLevel != 15) {
            if (key - '0' != answerKeys[cheatKeyIndex]) {
                cheatKeyIndex = 0;
                return;
            }
            ++cheatKeyIndex;
            if (cheatKeyIndex >= answerKeys.length) {
                cheatKeyIndex = 0;
                setItemState(selectedIndex, false);
                // For example, answerIndex 2 selects index 7, which is answer C.
                selectedIndex = currentQuestion.answerIndex + 5;
                setItemState(selectedIndex, true);
                GameCanvas.consumePendingKey(16);
                cheatUsed = true;
            }
        }
    }

    private void moveSelection(int step) {
        // deselect the current item, then move on to the next selectable one in the step's direction
        int old = selectedIndex;
        setItemState(selectedIndex, false);
        do {
            selectedIndex = selectedIndex + step;
            // Wraps after 8 and before 0. The loop stops at the first index that setItemState
            // accepts, or after coming back around to the starting index.
            if (selectedIndex > 8) selectedIndex = 0;
            if (selectedIndex < 0) selectedIndex = 8;
        } while ((selectedIndex != old) && !setItemState(selectedIndex, true));
    }

    public final void showPendingScreen() {
        // Switches the display to soundQuestionMenu.
        GameCanvas.setScreen(soundQuestionMenu);
    }

    /** Without sound on the device, the sound channel stays off and no question is asked. */
    public final void disableSound() {
        BaseCanvas.enabledChannels[0] = false;
    }

    /** With no new picture taken, the profile keeps the one it has and goes on to its name. */
    public static void savePhoto() {
        SoftKeys.reset();
        SoftKeys.entryTarget = 0;
        GameCanvas.setScreen(nameInputMenu);
    }

    /** With no picture taken, the choice between camera and preset avatar comes back. */
    public static void discardPhoto() {
        showConfirmMenu();
    }

    /**
     * Builds the in-game menu that the right soft key opens: resume, settings (as in the main menu,
     * only with sound or vibration), help, back to the main menu and, outside practice and the
     * fastest-finger round (which has no prize yet), walk away. Its handlers drop it, so it is
     * built again each time it opens.
     */
    private void buildOptionsMenu() {
        Vector entries = new Vector();
        entries.addElement(GameCanvas.texts[24]);
        if (GameCanvas.soundAllowed || GameCanvas.vibrationAllowed) {
            entries.addElement(GameCanvas.texts[17]);
        }
        entries.addElement(GameCanvas.texts[18]);
        entries.addElement(GameCanvas.texts[127]);
        if (!practiceMode && currentLevel != 15) {
            entries.addElement(GameCanvas.texts[21]);
        }
        String[] items = new String[entries.size()];
        entries.copyInto(items);
        inGameMenu = new MenuScreen(Main.instance.game);
        inGameMenu.initList(GameCanvas.texts[24], null, items, true, 0, this);
        inGameMenu.attachOverlay(this, Options.display);
    }

    /** While the trial clock runs, the profile and score entries lead to its result menu. */
    private void handleRunningClock(MenuScreen from) {
        Clock.resultMenu.attachOverlay(from, Options.display);
        GameCanvas.setScreen(Clock.resultMenu);
    }

    /**
     * Ends the game with its result: the amount won (the name of currentLevel) and the score in
     * the two dialog boxes, state 10 with a 40-tick delay, the end sound, and the profile
     * statistics updated and saved. The saved game is deleted, so a finished game cannot be
     * continued.
     */
    private void showResult() {
        dialogBoxes[0].setText(null, levelNames[currentLevel], 0);
        dialogBoxes[1].setText(null, "" + score, 0);
        layoutDialogBoxes(false);
        activeBoxes = dialogBoxes;
        setAllItemStates((byte) 0);
        gameState = 10;
        frameDelay = 40;
        lampKeyShown = false;
        phoneUsed = true;
        gameOver = true;
        confirmKeyShown = true;
        GameCanvas.setScreen(this);
        BaseCanvas.runAction(3, 8);
        GameCanvas.deleteRecordStore(GameCanvas.texts[102] + "save" + NameEntry.getSelectedName());
        // Profile statistics are updated only when cheatUsed is false; the best score is replaced
        // only by a higher score.
        if (!cheatUsed) {
            if (score > NameEntry.topWins[NameEntry.selected])
                NameEntry.topWins[NameEntry.selected] = score;
            NameEntry.gamesPlayed[NameEntry.selected]++;
            NameEntry.totalWinnings[NameEntry.selected] += prizeValues[currentLevel];
            NameEntry.totalScores[NameEntry.selected] += score;
            NameEntry.timePlayed[NameEntry.selected] += elapsed;
            lastPrize = prizeValues[currentLevel];
            // Seconds per level from this game's milliseconds: 90000 ms over level 3 gives 30. A
            // stored best of 0 counts as unset and is always replaced. A game that ends at the
            // first question has no level to divide by and leaves the best as it is.
            if (currentLevel > 0) {
                int timePerLevel = elapsed / 1000 / currentLevel;
                if (NameEntry.fastestAnswers[NameEntry.selected] == 0)
                    NameEntry.fastestAnswers[NameEntry.selected] = timePerLevel;
                else if (timePerLevel < NameEntry.fastestAnswers[NameEntry.selected])
                    NameEntry.fastestAnswers[NameEntry.selected] = timePerLevel;
            }
            // The current streak is kept as best if larger, then reset to 0 before the profiles
            // are saved.
            if (NameEntry.currentStreaks[NameEntry.selected] > NameEntry.bestStreaks[NameEntry.selected])
                NameEntry.bestStreaks[NameEntry.selected] = NameEntry.currentStreaks[NameEntry.selected];
            NameEntry.currentStreaks[NameEntry.selected] = 0;
            NameEntry.saveProfiles();
        }
    }

    /**
     * One tick of the round, run by GameCanvas while this screen is shown; each tick is taken as
     * 60 ms. The boxes animate and the whole screen is redrawn every tick. Then by gameState:
     * 9 a new game starts its first question; 15 the question comes in, then the answers one by
     * one; 1 a question too long for the answer layout is shown whole and confirm shows the
     * answers; 2 the answers: once every box is in, the timer counts down, the arrow keys move
     * between the lifelines, the question (1 only) and the answers, and the confirm and lamp
     * animations that keyPressed starts end in their action; 3 the final answer waits answerDelay
     * ticks, the right answer flashes, then the game goes up the ladder or ends; 4 the money
     * ladder between questions; 6 a lifeline's call or vote; 17 the celebration of the top
     * prize; 10 the result; 13 the cheque, after which a score that ranks goes into the high
     * scores.
     */
    public final void update() {
        needsRepaint = true;
        for (int i = 0; i < activeBoxes.length; i++) {
            activeBoxes[i].advanceFrame();
        }
        if (animDelay > 0) {
            animDelay--;
        }
        switch (gameState) {
            case 9:
                startLevel(currentLevel, -1);
                break;
            case 15:
                for (int i = 0; i < activeBoxes.length; i++) {
                    if (activeBoxes[i].state == 0) {
                        return;
                    }
                }
                // The question is in first (resetActiveStates), then each answer in turn.
                if (nextBoxIndex < activeBoxes.length && activeBoxes[nextBoxIndex].state == 7) {
                    activeBoxes[nextBoxIndex++].setState((byte) 0);
                } else if (activeBoxes == infoBoxes) {
                    gameState = 1;
                } else {
                    gameState = 2;
                }
                break;
            case 1:
            case 2:
                if (!confirmKeyShown) {
                    // Play starts once every box is in; keys pressed before are dropped.
                    for (int i = 0; i < activeBoxes.length; i++) {
                        if (activeBoxes[i].state == 0) {
                            return;
                        }
                    }
                    confirmKeyShown = true;
                    lampKeyShown = true;
                    timedOut = false;
                    clearState();
                    GameCanvas.clearKeys();
                    setItemState(selectedIndex, true);
                    playStateSound();
                    return;
                }
                elapsed += 60;
                timeRemaining -= 60;
                if (timeRemaining <= 0) {
                    // Time is up: no answer counts as a wrong one.
                    timeRemaining = 0;
                    timedOut = true;
                    playStateSound();
                    answerResult = 0;
                    confirmKeyShown = false;
                    answerLocked = true;
                    itemIndex = 0;
                    answerDelay = 1;
                    gameState = 3;
                    return;
                }
                if (gameState == 1) {
                    if (GameCanvas.consumePendingKey(16 | 64)) {
                        activeBoxes = gameBoxes;
                        setAllItemStates((byte) 0);
                        confirmKeyShown = false;
                        gameState = 2;
                    }
                    return;
                }
                if (GameCanvas.consumePendingKey(1 | 4)) {
                    moveSelection(-1);
                } else if (GameCanvas.consumePendingKey(2 | 8)) {
                    moveSelection(1);
                }
                if (animDelay <= 0 && lampAnimating) {
                    // The lamp opens the in-game menu; inGameMenuOpen keeps the lamp off while it is up.
                    lampAnimating = false;
                    lampSprite.setState(0);
                    inGameMenuOpen = true;
                    buildOptionsMenu();
                    GameCanvas.setScreen(inGameMenu);
                } else if (animDelay <= 0 && animating) {
                    animating = false;
                    confirmIcon.setState(0);
                    if (selectedIndex < 4) {
                        useLifeline(selectedIndex);
                    } else if (selectedIndex == 4) {
                        // The question box shows the whole question again.
                        activeBoxes = infoBoxes;
                        infoBox.setState((byte) 0);
                        gameState = 1;
                    } else if (currentLevel == 15) {
                        // Fastest finger: each answer taken is the next in the player's order.
                        // choiceSlots[k] is the slot of the file's answer k, and the file lists
                        // them in the right order.
                        choiceResults[choiceIndex] = (byte) (selectedIndex - 5);
                        if (++choiceIndex < 4) {
                            answerBoxes[selectedIndex - 5].setState((byte) 3);
                            moveSelection(1);
                        } else {
                            answerResult = 1;
                            for (int k = 0; k < 4; k++) {
                                if (choiceResults[k] != choiceSlots[k]) {
                                    answerResult = 0;
                                }
                            }
                            lockAnswer();
                        }
                    } else {
                        // The final answer.
                        markedAnswer = selectedIndex - 5;
                        answerResult = markedAnswer == currentQuestion.answerIndex ? 1 : 0;
                        lockAnswer();
                    }
                }
                break;
            case 3:
                if (--answerDelay > 0) {
                    break;
                }
                if (itemIndex == 0) {
                    // The reveal: the right answer flashes, in the fastest-finger round every
                    // answer when the order is right.
                    itemIndex = 1;
                    answerDelay = 40;
                    for (int i = 0; i < answerBoxes.length; i++) {
                        if (currentLevel == 15 ? answerResult == 1 : i == currentQuestion.answerIndex) {
                            answerBoxes[i].setState((byte) 4);
                        }
                    }
                    break;
                }
                if (answerResult == 0 && practiceMode) {
                    selectedRow = 1;
                    buildPracticeMenu();
                } else if (answerResult == 0) {
                    // The game ends with the prize of the last safe level passed; the
                    // fastest-finger round has passed none.
                    int safe = 0;
                    for (int i = 0; i < safeLevels.length; i++) {
                        if (currentLevel != 15 && safeLevels[i] <= currentLevel) {
                            safe = safeLevels[i];
                        }
                    }
                    currentLevel = safe;
                    score = prizeValues[currentLevel];
                    lostGame = true;
                    showResult();
                } else if (practiceMode) {
                    // Practice goes on to the first safe level.
                    if (++practiceLevel < safeLevels[0]) {
                        startLevel(practiceLevel, -1);
                    } else {
                        selectedRow = 0;
                        buildPracticeMenu();
                    }
                } else {
                    // Up the ladder; the fastest-finger round leads to the first question.
                    if (currentLevel == 15) {
                        currentLevel = 0;
                    } else {
                        currentLevel++;
                        score = prizeValues[currentLevel];
                        if (!cheatUsed) {
                            NameEntry.currentStreaks[NameEntry.selected]++;
                        }
                    }
                    activeBoxes = new MessageBox[0];
                    if (currentLevel == MAX_LEVEL) {
                        // The top prize: the celebration first, and updateGates ends it with the
                        // result.
                        showResult();
                        activeBoxes = new MessageBox[0];
                        phoneUsed = false;
                        gameOver = false;
                        confirmKeyShown = false;
                        gameState = 17;
                        startGateAnimation();
                    } else {
                        // The ladder shows the new level until its delay ends or confirm.
                        ladderShown = true;
                        confirmKeyShown = true;
                        frameDelay = 40;
                        gameState = 4;
                    }
                }
                break;
            case 4:
                if (--frameDelay <= 0 || GameCanvas.consumePendingKey(16 | 64)) {
                    ladderShown = false;
                    confirmKeyShown = false;
                    startLevel(currentLevel, -1);
                }
                break;
            case 6:
                updateLifeline();
                break;
            case 17:
                updateGates();
                break;
            case 10:
                if (frameDelay > 0) {
                    frameDelay--;
                } else if (GameCanvas.consumePendingKey(16 | 64)) {
                    // The cheque comes in from the left.
                    chequeSprite = new Animation("cheque");
                    chequeSprite.setPosition(-chequeSprite.getWidth(), (screenHeight - chequeSprite.getHeight()) / 2);
                    activeBoxes = new MessageBox[0];
                    phoneUsed = false;
                    gameOver = false;
                    flipped = false;
                    confirmKeyShown = false;
                    hintShown = false;
                    gameState = 13;
                }
                break;
            case 13: {
                // hintShown marks the cheque in place, waiting for confirm to move on to the right.
                int target = (screenWidth - chequeSprite.getWidth()) / 2;
                if (!hintShown) {
                    chequeSprite.x = Math.min(target, chequeSprite.x + 20);
                    hintShown = chequeSprite.x == target;
                } else if (chequeSprite.x > target || GameCanvas.consumePendingKey(16 | 64)) {
                    chequeSprite.x += 20;
                    if (chequeSprite.x >= screenWidth) {
                        gameState = 0;
                        // A cheated game stays out of the table, as out of the statistics.
                        if (!cheatUsed && insertScore(score)) {
                            // The table opens with the new row selected.
                            showScreenFull((byte) 0, mainMenu, false, true, false);
                            activeForm.cursor = insertedRank << 1;
                            if (activeForm.cursor >= activeForm.scrollOffset + activeForm.visibleCount) {
                                activeForm.scrollOffset = activeForm.cursor - activeForm.visibleCount + 1;
                                activeForm.scrolled = true;
                            }
                        } else {
                            GameCanvas.setScreen(mainMenu);
                            BaseCanvas.runAction(3, 0);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Uses the lifeline in slot 0 to 3 of the lifeline row, once a game: 0 is 50:50, 1 phone a
     * friend, 2 ask the audience and 3 the extra lifeline, which swaps the question for another of
     * the same level. A used lifeline is marked with frame 2 and saved at once.
     */
    private void useLifeline(int slot) {
        // setItemState refuses a used lifeline, the extra one before its level and every lifeline
        // on level 15, so choosing one of those does nothing.
        if (!setItemState(slot, true)) {
            return;
        }
        if (slot == 1) {
            // The friend is chosen first; the friendAlert branch of onAction makes the call and
            // only then marks the lifeline used.
            GameCanvas.loadCornerIcons();
            friendAlert = new MenuScreen(Main.instance.game);
            friendAlert.initMessage(GameCanvas.texts[192], GameCanvas.texts[194 + friendOrder[friendIndex]], this);
            friendAlert.attachOverlay(this, Options.display);
            friendAlert.setActionEnabled((byte) 0, true);
            friendAlert.setActionEnabled((byte) 1, true);
            friendAlert.helpAllowed = true;
            friendAlert.infoMode = true;
            GameCanvas.setScreen(friendAlert);
            return;
        }
        lifelineIcons[slot].setFrame(2);
        if (slot == 3) {
            confirmKeyShown = false;
            startLevel(currentLevel, -1);
            return;
        }
        if (slot == 0) {
            // Two wrong answers, picked at random, lose their text and close.
            for (int removed = 0; removed < 2; ) {
                int i = GameCanvas.randomInt(4);
                if (i != currentQuestion.answerIndex && answerBoxes[i].title != null) {
                    answerBoxes[i].setText(null, null, 0);
                    answerBoxes[i].setState((byte) 6);
                    removed++;
                }
            }
        } else {
            // The audience votes in gameState 6 without a portrait (audienceVoting set).
            if (barImage == null) {
                barImage = new Picture("poll_bar.png");
                cornerImages = new Picture("poll_corners.png").split(4);
                capImage = new Picture("poll_cap.png");
                iconImage = new Picture("poll_icon.png");
            }
            audienceVoting = true;
            modeActive = false;
            questionBox.setText(null, GameCanvas.texts[47], 0);
            itemIndex = 0;
            delayCounter = 30;
            confirmKeyShown = false;
            gameState = 6;
        }
        needsRepaint = true;
        saveProgress();
    }

    /**
     * gameState 6 is a phone call, or the audience voting while audienceVoting is set. After
     * delayCounter frames itemIndex becomes 2: the friend's answer, or the audience's favourite,
     * is marked as markedAnswer, and the vote's chart (chartShown) takes the place of the answers. Sixty
     * frames later the question comes back in gameState 2.
     */
    private void updateLifeline() {
        if (--delayCounter > 0) {
            return;
        }
        if (itemIndex == 0) {
            pollShares();
            markedAnswer = 0;
            if (audienceVoting) {
                for (int i = 1; i < 4; i++) {
                    if (audienceShares[i] > audienceShares[markedAnswer]) {
                        markedAnswer = i;
                    }
                }
                chartShown = true;
                activeBoxes = new MessageBox[]{questionBox};
            } else {
                // The friend names each answer as often as the audience would vote for it.
                int pick = GameCanvas.randomInt(100);
                while (pick >= audienceShares[markedAnswer]) {
                    pick -= audienceShares[markedAnswer++];
                }
            }
            itemIndex = 2;
            delayCounter = 60;
        } else {
            chartShown = false;
            audienceVoting = false;
            activeBoxes = gameBoxes;
            gameState = 2;
            questionBox.setText(null, currentQuestion.question, 0);
        }
        needsRepaint = true;
    }

    /**
     * Fills audienceShares (and chartShares, for the other chart layout) with the audience's shares
     * in percent. The level picks a group of bonusPoints: below safeLevels[0], below
     * safeLevels[1], or above. The correct answer gets the group's first value less a random
     * part of pollBias for that group, which goes with the second value to one wrong answer; the
     * third value goes to another and the last wrong answer gets 0. A share of an answer taken
     * away by 50:50 goes to the correct answer, so the shares always add up to 100.
     */
    private void pollShares() {
        int group = currentLevel < safeLevels[0] ? 0 : currentLevel < safeLevels[1] ? 1 : 2;
        int shift = GameCanvas.randomInt(pollBias[group] + 1);
        int correct = currentQuestion.answerIndex;
        int first = GameCanvas.randomInt(4);
        int rank = 1;
        audienceShares[correct] = bonusPoints[group * 3] - shift;
        for (int k = 0; k < 4; k++) {
            int answer = (first + k) % 4;
            if (answer != correct) {
                int share = rank < 3 ? bonusPoints[group * 3 + rank] : 0;
                if (rank++ == 1) {
                    share += shift;
                }
                if (answerBoxes[answer].title == null) {
                    audienceShares[correct] += share;
                    share = 0;
                }
                audienceShares[answer] = share;
            }
        }
        for (int k = 0; k < 4; k++) {
            chartShares[k] = audienceShares[k];
        }
    }
    private Animation handSprite;
    private Picture barImage;
    private Picture[] cornerImages;
    private Picture capImage;
    private Picture iconImage;
    /** In gameState 6, set while the audience votes and clear for a phone call, whose portrait shows. */
    public boolean audienceVoting;
    private int answerDelay;
    private int itemIndex;
    private int ladderBottomMargin;
    private int ladderScrollY;
    /**
     * Percentages from 0 to 100. The chart turns each one into a bar height as barHeight * value /
     * 100.
     */
    private int[] audienceShares = new int[4];
    private int[] chartShares = new int[4];
    private boolean chartShown;
    private boolean gameOver;
    private boolean phoneUsed;
    private boolean flipped;
    private int frameCounter2;
    public static MessageBox chequeOverlay;
    private static MessageBox pollBox;
    private int lifelineGap = 0;
    private static Animation bonusItem;
    private static int chequeStage;
    private int flashFrames;
    private static int nextBoxIndex;
    public byte[] friendOrder;
    private boolean isBusy;
    private boolean hintShown = false;
    private boolean allPlayersReady;
    private boolean active;
    public int friendIndex = 0;
    public Animation leftGlow;
    public Animation rightGlow;

    /**
     * Puts the selected answer button into state 3, where setItemState refuses to change it. It
     * sets answerDelay to 30, or to 30 + 15 = 45 once currentLevel is above 8, then moves to
     * gameState 3 and locks the answer. selectedIndex must be 5..8 or the answerBoxes lookup fails.
     */
    private void lockAnswer() {
        confirmKeyShown = false;
        itemIndex = 0;
        answerBoxes[selectedIndex - 5].setState((byte) 3);
        answerDelay = 30;
        if (currentLevel > 8) {
            answerDelay += answerDelay >> 1;
        }
        gameState = 3;
        answerLocked = true;
        needsRepaint = true;
    }

    /**
     * Also clears allPlayersReady and active, so the gameState 13 check in paint no longer
     * chooses Timeline.draw for the background.
     */
    private void setAllItemStates(byte state) {
        allPlayersReady = false;
        active = false;
        for (int i = 0; i < activeBoxes.length; i++) {
            activeBoxes[i].setState(state);
        }
    }

    /**
     * Every active item first gets state 7. questionBox and infoBox are then overwritten with 0,
     * so they end in a different state from the rest. The method finishes in gameState 15 with
     * nextBoxIndex reset to 0.
     */
    private void resetActiveStates() {
        allPlayersReady = false;
        active = false;

        for(int i=0;i<activeBoxes.length;i++) {
            activeBoxes[i].setState((byte)7);
            if(activeBoxes[i]==questionBox || activeBoxes[i]==infoBox) {
                activeBoxes[i].setState((byte)0);
            }
        }

        gameState = 15;
        nextBoxIndex = 0;
    }

    /**
     * Returns a slot number from 5 to 8. An explicit markedAnswer wins, so markedAnswer 2 gives 7. Otherwise
     * it picks the first button that has a title, and falls back to 5 even when no button has one.
     */
    private int getSelectedSlot() {
        if(markedAnswer!=-1) {
            return 5+markedAnswer;
        }
        for(int i=0;i<answerBoxes.length;i++) {
            if(answerBoxes[i].title!=null) {
                return i+5;
            }
        }
        return 5;
    }

    /**
     * Slots 4 and up are answer buttons: slot 4 is questionBox, which only works in longQuestion, and
     * 5..8 are answerBoxes. Indices below 4 are lifelineIcons, which are shown with frame 1 when
     * highlighted and frame 0 when not. The method returns false when it changed nothing, so
     * callers can skip targets that cannot be selected.
     */
    private boolean setItemState(int index, boolean highlight) {
        if (index >= 4) {
            int state;
            if (highlight) {
                state = 2;
            } else {
                state = 1;
            }
            if (index == 4) {
                if (!longQuestion) {
                    return false;
                }
                questionBox.setState((byte) state);
            } else {
                index -= 5;
                // Buttons without a title, or already in state 3 after lockAnswer, cannot be
                // highlighted.
                if (answerBoxes[index].title == null || answerBoxes[index].state == 3) {
                    return false;
                }
                answerBoxes[index].setState((byte) state);
                // When the chosen answer loses its highlight, its entrance animation 9 is
                // restarted rather than left in the plain state.
                if (!highlight && index == markedAnswer && markedAnswer != -1) {
                    answerBoxes[markedAnswer].playEntrance((byte) 9);
                }
            }
            return true;
        }
        // At the top level no target can be selected at all. drawLifelines also skips the row at
        // this level.
        if (currentLevel == 15) {
            return false;
        }
        // Target 3 is blocked only while all of these hold together: the extra lifeline exists,
        // currentLevel is below extraLifelineParam, gameState is 2 and extraLifelineType is 0.
        if (hasExtraLifeline && currentLevel < extraLifelineParam && gameState == 2 && index == 3 && extraLifelineType == 0) {
            return false;
        }
        if (index < lifelineIcons.length) {
            // A target in state 2 keeps its look and refuses selection.
            if (lifelineIcons[index].state == 2) {
                return false;
            }
            if (highlight) {
                lifelineIcons[index].setFrame(1);
            } else {
                lifelineIcons[index].setFrame(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Lays the targets out side by side, 1 px apart, centred on the width of the first target. For
     * example, with screenWidth 176, four targets 30 px wide: x = (176 - 120 - 2) / 2 = 27, so the
     * targets sit at 27, 58, 89 and 120. With the extra lifeline, the row is shifted left by half
     * of timerAnim's width.
     */
    public final void drawLifelines(Graphics graphics, int unused) {
        if (practiceMode || currentLevel == 15) {
            return;
        }
        int top = lifelineGap;
        int x = (screenWidth - lifelineIcons[0].getWidth() * lifelineIcons.length - 2) / 2;
        if (hasExtraLifeline) {
            x -= timerAnim.getWidth() >> 1;
        }
        for (int k = 0; k < lifelineIcons.length; k++) {
            lifelineIcons[k].draw(graphics, x, top);
            x += lifelineIcons[k].getWidth() + 1;
        }
    }

    /**
     * When there is no background, it fills with a plain colour. When backdrop is set and 3D is
     * not supported, backdrop replaces the background.
     */
    public final void drawScreen(Graphics graphics) {
        if (background == null) {
            GameCanvas.fillScreen(graphics, 0x4F6D);
            return;
        }
        if (backdrop != null && !GameCanvas.supports3D) {
            backdrop.draw(graphics, 0, 0);
            return;
        }
        background.draw(graphics, 0, 0);
    }

    /**
     * Linear scan. safeLevels must be assigned before the ladder is drawn.
     */
    private static boolean isLevelThreshold(int level) {
        for (int index = 0; index < safeLevels.length; index++) {
            if (safeLevels[index] == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws levels MAX_LEVEL down to 1 as rows of number, marker and name, centred as a block and
     * scrolled by ladderScrollY. The column widths come from the top level's name and the number
     * MAX_LEVEL, on the assumption that every other row fits inside them. The current level gets a
     * highlight bar, a hand and a colour change. Levels reached so far get an ellipse marker, and
     * scroll indicators appear when ladderScrolls is set.
     */
    private void drawMoneyLadder(Graphics graphics) {
        String levelName;
        // The "pl" locale keeps names in their own case. Every other locale upper-cases them, and
        // the rows below and the level name in paint do the same.
        if ("pl".equals(GameCanvas.locale)) {
            levelName = levelNames[MAX_LEVEL];
        } else {
            levelName = levelNames[MAX_LEVEL].toUpperCase();
        }
        int labelWidth = Font.stringWidth(11, levelName);
        int numberWidth = Font.stringWidth(11, new StringBuffer().append("").append(MAX_LEVEL).toString());
        int totalWidth = labelWidth + numberWidth + ellipsisIcon.getWidth() + 4;
        int startX = (screenWidth - totalWidth) / 2;
        int top = ladderScrollY;
        drawLifelines(graphics, 0);
        // The first row starts below the target row drawn just before it, offset by the scroll
        // position ladderScrollY.
        int y = top + (lifelineIcons[0].getHeight() + lifelineGap + BaseCanvas.ladderRowHeight - 10);
        // Levels are listed from the top prize down to the first question
        for (int level = MAX_LEVEL; level > 0; level--) {
            // The clip top sits just above the first row, so rows scrolled upward vanish under the
            // target row instead of drawing over it. It is reapplied on every row because the
            // sprite draws may change the clip.
            graphics.setClip(0, lifelineIcons[0].getHeight() + lifelineGap + BaseCanvas.ladderRowHeight - 10 - 4, screenWidth, screenHeight);
            // Rows only move further down, so the first row past the bottom ends the loop.
            if (y >= screenHeight) {
                break;
            }
            // Rows entirely above the screen are not drawn, but y still advances for them.
            if (y - 1 + BaseCanvas.ladderRowHeight >= 0) {
                if (level == currentLevel) {
                    GameCanvas.applyColor(graphics, 0xF2BC0E);
                    int markY = y + 1;
                    // In mode 0 the current row is marked by ladderRow, with leftGlow and
                    // rightGlow centred vertically on it and placed side by side from x 0. In
                    // other modes it is a filled rectangle 5 px wider than the block on each side.
                    if (ladderMode == 0) {
                        ladderRow.setPosition(0, markY - 4);
                        ladderRow.draw(graphics);
                        if (leftGlow != null && ladderRow.state == 1) {
                            leftGlow.setPosition(0, markY - 4 - (leftGlow.getHeight() - ladderRow.getHeight() >> 1));
                            leftGlow.draw(graphics, 0, 0);
                            rightGlow.setPosition(leftGlow.getWidth(), markY - 4 - (rightGlow.getHeight() - ladderRow.getHeight() >> 1));
                            rightGlow.draw(graphics, 0, 0);
                        }
                    } else {
                        graphics.fillRect(startX - 5, markY, totalWidth + 10, BaseCanvas.ladderRowHeight + BaseCanvas.ladderDescent - 1);
                    }
                }
                // Font 13 is used for ordinary rows, 12 for the current row and 11 for threshold
                // levels. The current row's text colour is set to 0 when texts[12] is "1".
                int fontSize = 13;
                int color = 0xF2BC0E;
                if (level == currentLevel) {
                    GameCanvas.applyColor(graphics, 0xFFFFFF);
                    color = 0xFFFFFF;
                    fontSize = 12;
                    if (GameCanvas.texts[12].equals("1")) {
                        color = 0;
                    }
                } else if (isLevelThreshold(level)) {
                    fontSize = 11;
                    color = 0xFFFFFF;
                } else {
                    GameCanvas.applyColor(graphics, 0xF2BC0E);
                }
                graphics.setClip(0, lifelineIcons[0].getHeight() + lifelineGap + BaseCanvas.ladderRowHeight - 10 - 4, screenWidth, screenHeight);
                // The number ends at startX + numberWidth, and the name starts at startX +
                // totalWidth - labelWidth. The 2 px after the number, plus the ellipse width, lie
                // between them.
                Font.drawStringColor(fontSize, graphics, new StringBuffer().append("").append(level).toString(), startX + numberWidth, y, Graphics.TOP | Graphics.RIGHT, color);
                if ("pl".equals(GameCanvas.locale)) {
                    Font.drawStringColor(fontSize, graphics, levelNames[level], startX + totalWidth - labelWidth, y, Graphics.TOP | Graphics.LEFT, color);
                } else {
                    Font.drawStringColor(fontSize, graphics, levelNames[level].toUpperCase(), startX + totalWidth - labelWidth, y, Graphics.TOP | Graphics.LEFT, color);
                }
                if (level <= currentLevel) {
                    ellipsisIcon.draw(graphics, 0, startX + numberWidth + 2, BaseCanvas.ladderDescent + y + (Font.getBaseline(11) - ellipsisIcon.getHeight()) / 2);
                }
                if (level == currentLevel) {
                    // The hand is centred horizontally over the first frame of the ellipse marker
                    // and vertically on the font-11 baseline.
                    handSprite.draw(graphics, startX + numberWidth + 2 + ellipsisIcon.frames[0].width / 2 - handSprite.frames[0].width / 2, BaseCanvas.ladderDescent + y + (Font.getBaseline(11) - handSprite.getHeight()) / 2);
                }
            }
            if (ladderMode == 0) {
                y += ladderRow.getHeight();
            } else {
                y += BaseCanvas.ladderRowHeight;
            }
        }
        // The clip is restored to the whole screen before the scroll indicators, which lie above
        // the ladder's clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (ladderScrolls) {
            if (this.ladderScrollY < 0) {
                GameCanvas.hudSprites[3].draw(graphics, screenWidth - GameCanvas.hudSprites[3].width - 1, 0);
            }
            // The lower indicator appears once ladderScrollY passes the bottom limit: the screen height
            // minus ladderBottomMargin, minus labelPanel's height, minus 5. It is stacked under the upper
            // indicator's height.
            int limit = screenHeight - ladderBottomMargin - labelPanel.getHeight() - 5;
            if (this.ladderScrollY > limit) {
                GameCanvas.hudSprites[2].draw(graphics, screenWidth - GameCanvas.hudSprites[2].width - 1, GameCanvas.hudSprites[3].height);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // The chosen answer restarts its entrance animation 9 on every frame while it is in state
        // 1.
        if(markedAnswer!=-1) {
            if(this.answerBoxes[markedAnswer].state==1) {
                this.answerBoxes[markedAnswer].playEntrance((byte) 9);
            }
        }
        // In state 0 nothing is drawn, and needsRepaint is not cleared.
        if (gameState == 0) {
            return;
        }
        // The timer ring is placed 1 px in from the right edge.
        int timerX = (screenWidth - timerAnim.getWidth()) - 1;
        if (needsRepaint) {
            if (GameCanvas.supports3D && gameState == 13 && (allPlayersReady || active)) {
                Timeline.draw(graphics);
            } else {
                drawScreen(graphics);
            }
        }
        // The targets, timer and next-level caption are hidden while the ladder is shown and in
        // states 10 to 13 and 17.
        if (!ladderShown && gameState != 10 && gameState != 11 && gameState != 12 && gameState != 13 && gameState != 17) {
            if (currentLevel == 15 && orderPrompt != null) {
                orderPrompt.draw(graphics);
            }
            if (!chartShown && currentLevel != 15) {
                drawLifelines(graphics, 0);
            }
            if (practiceMode && (gameState == 1 || gameState == 2 || gameState == 3)) {
                practiceLabel.draw(graphics);
            }
            if (gameState != 8 && gameState != 4 && gameState != 9) {
                if (!chartShown && needsRepaint) {
                    int textOffset = 0;
                    // Narrow screens of 132 px or less lift the caption by 1 px instead of 3.
                    if (BaseCanvas.width <= 132) {
                        textOffset = 2;
                    }
                    textOffset -= 3;
                    if (currentLevel != 15 && !practiceMode) {
                        if ("pl".equals(GameCanvas.locale)) {
                            // Shows the name of the level being played for, one above
                            // currentLevel, centred at the bottom.
                            GameCanvas.drawLabel(graphics, levelNames[currentLevel + 1], screenWidth >> 1, (screenHeight - 1) + textOffset, 33);
                        } else {
                            GameCanvas.drawLabel(graphics, levelNames[currentLevel + 1].toUpperCase(), screenWidth >> 1, (screenHeight - 1) + textOffset, 33);
                        }
                    }
                }

                if (!chartShown) {
                    // Chooses a ring frame from elapsed time. For example, with totalTime 30000, timeRemaining
                    // 15000 and 9 frames, the frame is 15000 * 8 / 30000 = 4. Frame 0 is drawn
                    // first as the base, and the chosen frame goes on top. totalTime must not be 0.
                    int ringFrame = (totalTime - timeRemaining) * (timerAnim.frames.length - 1) / totalTime;
                    timerAnim.draw(graphics, 0, timerX, 4);
                    timerAnim.draw(graphics, ringFrame, timerX, 4);
                    // The seconds shown round up: timeRemaining 1500 shows 2, timeRemaining 1 shows 1 and timeRemaining 0
                    // shows 0.
                    Font.drawString(4, graphics, new StringBuffer().append("").append((timeRemaining + 999) / 1000).toString(), timerX + (timerAnim.getWidth() >> 1), 4 + (timerAnim.getHeight() >> 1), Graphics.VCENTER | Graphics.HCENTER);
                    // Once the running clock has gone past limit * 1300 ms plus its offset, simple
                    // action 1 runs and the clock restarts with 3. This check is made only while
                    // the timer is being drawn.
                    if (Clock.isRunning() && Clock.limit > 0L && System.currentTimeMillis() - Clock.startTime > (Clock.limit * 1300L) + Clock.offset) {
                        BaseCanvas.runSimpleAction(1);
                        Clock.start(3);
                    }
                }
            }
        }
        if (gameState == 13) {
            // While chequeSprite is still left of the right edge, the screen is filled with a
            // solid colour for flashFrames frames, counting down. After that it draws the 3D timeline
            // or backdrop behind the cheque.
            if (backdrop != null && chequeSprite.x < screenWidth) {
                if (flashFrames > 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    flashFrames--;
                } else {
                    if (GameCanvas.supports3D) {
                        Timeline.draw(graphics);
                    } else if (backdrop != null) {
                        backdrop.draw(graphics, 0, 0);
                    }
                }
            }
            chequeSprite.draw(graphics, 0, 0);
            if (chequeOverlay != null) {
                chequeOverlay.draw(graphics);
            }
            drawLevelInfo(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // In chequeStage 1 an overlay goes on top: Timeline.drawAlt on 3D devices, bonusItem
            // otherwise.
            if (chequeStage == 1) {
                if (GameCanvas.supports3D) {
                    Timeline.drawAlt(graphics);
                } else {
                    bonusItem.draw(graphics, 0, 0);
                }
            }
            if (hintShown) {
                GameCanvas.drawHud(graphics, 8);
            }
        }
        // Only one of the ladder, the two-line message or the chart is drawn in a frame, in that
        // order of priority. Each also needs needsRepaint.
        if (ladderShown && needsRepaint) {
            drawMoneyLadder(graphics);
        } else if (gameOver && needsRepaint) {
            if (flipped) {
                Font.drawString(0, graphics, GameCanvas.texts[50], super.centerX, Font.getLineHeight(0), Graphics.TOP | Graphics.HCENTER);
            }
            // The caption is centred over the first cheque item, one line above it.
            Font.drawString(0, graphics, GameCanvas.texts[49], dialogBoxes[0].posX + (dialogBoxes[0].getWidth() / 2), (dialogBoxes[0].posY - Font.getLineHeight(0)) - 1, Graphics.TOP | Graphics.HCENTER);
        } else if (chartShown && needsRepaint) {
            // Audience poll chart, in one of two layouts
            if (GameCanvas.texts[10].equals("0")) {
                if (pollBox != null) {
                    pollBox.draw(graphics);
                }
                int step;
                // step is the bar image width minus 4, and the chart is 8 steps wide, with bar k
                // centred at (2k + 1) * step. For example, a width of 14 gives step 10 and
                // barWidth 80, with bars centred 10, 30, 50 and 70 px from startX.
                int barWidth = (step = barImage.width - 4) << 3;
                int barHeight = barImage.height;
                int startX = (screenWidth - barWidth) / 2;
                // Places the chart above whichever bottom reserve is taller: confirmIcon or a
                // font-4 line plus 4 px.
                int startY = (screenHeight - Math.max(confirmIcon.getHeight(), Font.getBaseline(4) + 4)) - barHeight - step;
                // The framed box starts 2 steps above the bars and is barHeight + 3 * step - 1
                // tall. The fills cover its body and edges, and cornerImages 0 to 3 draw its four
                // corners.
                int boxHeight = barHeight + (step * 3) - 1;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GameCanvas.applyColor(graphics, 0);
                graphics.fillRect(startX + (cornerImages[0].width / 2), (startY - (step << 1)) + (cornerImages[0].width / 2), barWidth - cornerImages[0].height, boxHeight - cornerImages[0].height);
                graphics.fillRect(startX + cornerImages[0].width, startY - (step << 1), barWidth - (cornerImages[0].width << 1), cornerImages[0].height);
                graphics.fillRect(startX + cornerImages[0].width, (startY - (step << 1)) + boxHeight - cornerImages[0].height, barWidth - (cornerImages[0].width << 1), cornerImages[0].height);
                graphics.fillRect(startX, (startY - (step << 1)) + cornerImages[0].height, 20, boxHeight - (cornerImages[0].height << 1));
                graphics.fillRect((startX + barWidth) - cornerImages[0].width, (startY - (step << 1)) + cornerImages[0].height, cornerImages[0].width, boxHeight - (cornerImages[0].height << 1));
                cornerImages[0].draw(graphics, startX, startY - (step << 1));
                cornerImages[1].draw(graphics, (startX + barWidth) - cornerImages[0].width, startY - (step << 1));
                cornerImages[2].draw(graphics, startX, (startY - (step << 1)) + boxHeight - cornerImages[0].height);
                cornerImages[3].draw(graphics, (startX + barWidth) - cornerImages[0].width, (startY - (step << 1)) + boxHeight - cornerImages[0].height);
                GameCanvas.applyColor(graphics, 0x58595B);
                int lineY = startY;
                // Eleven grid lines, barImage.height / 10 apart, from the top to the bottom of the
                // bar area.
                for (int row = 0; row < 11; row++) {
                    graphics.fillRect(startX, lineY, barWidth - 1, 1);
                    lineY += barImage.height / 10;
                }
                GameCanvas.applyColor(graphics, 0x9AD2C3);
                graphics.fillRect(startX + cornerImages[0].width, startY - (step << 1), barWidth - (cornerImages[0].width << 1), 2);
                graphics.fillRect(startX + cornerImages[0].width, ((startY - (step << 1)) + boxHeight) - 2, barWidth - (cornerImages[0].width << 1), 2);
                graphics.fillRect(startX, (startY - (step << 1)) + cornerImages[0].height, 2, (boxHeight - (cornerImages[0].height << 1)) + 1);
                graphics.fillRect((startX + barWidth) - 2, (startY - (step << 1)) + cornerImages[0].height, 2, (boxHeight - (cornerImages[0].height << 1)) + 1);
                for (int row = 0; row < 4; row++) {
                    // Each bar is the full barImage clipped to its bottom fill pixels. For
                    // example, barHeight 50 at 40 % shows the lowest 20 px. The clip is restored
                    // before the cap and icon, which lie outside the bar.
                    int fill = (barHeight * chartShares[row]) / 100;
                    int barX = startX + (row * 2 * step) + step - (barImage.width / 2);
                    graphics.setClip(barX, (startY + barHeight) - fill, barImage.width, fill);
                    barImage.draw(graphics, barX, startY);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    capImage.draw(graphics, barX, ((startY + barHeight) - fill) - capImage.height);
                    iconImage.draw(graphics, barX, startY + barHeight);
                    GameCanvas.applyColor(graphics, 0xF2BC0E);
                    int labelX = barX + (barImage.width / 2);
                    Font.drawString(4, graphics, answerTexts[row], labelX, (startY + barHeight) + 4, Graphics.TOP | Graphics.HCENTER);
                    GameCanvas.applyColor(graphics, 0xFFFFFF);
                    // Percent labels appear only when itemIndex is 2, so the bars can be shown
                    // before the numbers.
                    if (itemIndex == 2) {
                        Font.drawString(4, graphics, new StringBuffer().append("").append(chartShares[row]).append("%").toString(), labelX, (startY - 2) - capImage.height, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            else {
                int step;
                int barWidth = (step = barImage.width - 4) << 3;
                int barHeight = barImage.height;
                int startX = (screenWidth - barWidth) / 2;
                // This layout sits 2 px lower than the other one. Its box is widened by one 'W'
                // width on each side and grows with two text lines.
                int startY = ((((screenHeight - Math.max(confirmIcon.getHeight(), Font.getBaseline(4) + 4)) - barHeight) - step) + 3) - 5;
                int lineX = (startX + step) - 1;
                int lineY = ((startY + (barImage.height / 10)) - 1);
                int wWidth = Font.charWidth(0, 'W');
                int doubleWWidth = Font.charWidth(0, 'W') << 1;
                int boxHeight = barHeight + (Font.getLineHeight(0) << 1) + 4;
                int baseY = ((startY + (step << 1)) - Font.getLineHeight(0)) - 1;
                int boxWidth = barWidth + doubleWWidth;
                int baseX = startX - wWidth;
                GameCanvas.applyColor(graphics, 0);
                graphics.fillRect(baseX + (this.cornerImages[0].width / 2), (baseY - (step << 1)) + (this.cornerImages[0].width / 2), boxWidth - this.cornerImages[0].height, boxHeight - this.cornerImages[0].height);
                graphics.fillRect(baseX + this.cornerImages[0].width, baseY - (step << 1), boxWidth - (this.cornerImages[0].width << 1), this.cornerImages[0].height);
                graphics.fillRect(baseX + this.cornerImages[0].width, (baseY - (step << 1)) + boxHeight - this.cornerImages[0].height, boxWidth - (this.cornerImages[0].width << 1), this.cornerImages[0].height);
                graphics.fillRect(baseX, (baseY - (step << 1)) + this.cornerImages[0].height, 20, boxHeight - (this.cornerImages[0].height << 1));
                graphics.fillRect((baseX + boxWidth) - this.cornerImages[0].width, (baseY - (step << 1)) + this.cornerImages[0].height, this.cornerImages[0].width, boxHeight - (this.cornerImages[0].height << 1));
                this.cornerImages[0].draw(graphics, baseX, baseY - (step << 1));
                this.cornerImages[1].draw(graphics, (baseX + boxWidth) - this.cornerImages[0].width, baseY - (step << 1));
                this.cornerImages[2].draw(graphics, baseX, (baseY - (step << 1)) + boxHeight - this.cornerImages[0].height);
                this.cornerImages[3].draw(graphics, (baseX + boxWidth) - this.cornerImages[0].width, (baseY - (step << 1)) + boxHeight - this.cornerImages[0].height);
                GameCanvas.applyColor(graphics, 0x9AD2C3);
                graphics.fillRect(baseX + this.cornerImages[0].width, baseY - (step << 1), boxWidth - (this.cornerImages[0].width << 1), 2);
                graphics.fillRect(baseX + this.cornerImages[0].width, ((baseY - (step << 1)) + boxHeight) - 2, boxWidth - (this.cornerImages[0].width << 1), 2);
                graphics.fillRect(baseX, (baseY - (step << 1)) + this.cornerImages[0].height, 2, (boxHeight - (this.cornerImages[0].height << 1)) + 1);
                graphics.fillRect((baseX + boxWidth) - 2, (baseY - (step << 1)) + this.cornerImages[0].height, 2, (boxHeight - (this.cornerImages[0].height << 1)) + 1);
                GameCanvas.applyColor(graphics, 0x7497D1);
                // Seven vertical lines, one step apart, split the 8-step width into columns.
                for (int i = 1; i < 8; i++) {
                    graphics.fillRect(lineX, startY, 2, barHeight);
                    lineX += step;
                }
                for (int i = 1; i < 11; i++) {
                    graphics.fillRect(startX, lineY, barWidth, 2);
                    lineY += barImage.height / 10;
                }
                graphics.drawRect(startX, startY, barWidth - 1, barHeight - 1);
                // Uses audienceShares instead of chartShares. The bars are clipped as in the other
                // layout, and frame 1 of the ellipse is drawn between neighbouring columns.
                for (int col = 0; col < 4; col++) {
                    int fill = (barHeight * audienceShares[col]) / 100;
                    int barX = startX + (col * 2 * step) + step - (barImage.width / 2);
                    graphics.setClip(barX, (startY + barHeight) - fill, barImage.width, fill);
                    barImage.draw(graphics, barX, startY);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.applyColor(graphics, 0xF2BC0E);
                    int labelX = barX + (barImage.width / 2);
                    int labelY = (startY + barHeight) + 2;
                    Font.drawString(0, graphics, answerTexts[col], labelX, labelY, Graphics.TOP | Graphics.HCENTER);
                    if (col != 0) {
                        ellipsisIcon.draw(graphics, 1, (startX + (2 * col * step)) - (ellipsisIcon.getWidth() / 2), labelY + ((Font.getBaseline(4) - ellipsisIcon.getHeight()) / 2));
                    }
                    GameCanvas.applyColor(graphics, 0xFFFFFF);
                    Font.drawString(0, graphics, new StringBuffer().append(audienceShares[col]).append("%").toString(), labelX, startY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        if (phoneUsed && needsRepaint) {
            if (!gameOver) {
                Font.drawString(0, graphics, GameCanvas.texts[48], dialogBoxes[0].posX + (dialogBoxes[0].getWidth() / 2), (dialogBoxes[0].posY - Font.getLineHeight(0)) - 1, Graphics.TOP | Graphics.HCENTER);
            }
            Picture picture = null;
            // The centred picture is the selected entry's preview when it has one. Otherwise it is
            // one of three sprite variants: 1 when score is non-zero, lostGame is unset and hintShown
            // or isBusy is set; 0 when score is non-zero and lostGame is unset without those; 2 when
            // score is 0 or lostGame is set.
            if(NameEntry.hasImage[NameEntry.selected]) {
                picture = NameEntry.previews[NameEntry.selected];
            } else if (score != 0 && !lostGame) {
                if (hintShown || isBusy) {
                    if(!NameEntry.hasImage[NameEntry.selected]) {
                        picture = NameEntry.sprites[NameEntry.spriteSlot[NameEntry.selected]][1];
                    }
                } else if(!NameEntry.hasImage[NameEntry.selected]) {
                    picture = NameEntry.sprites[NameEntry.spriteSlot[NameEntry.selected]][0];
                }
            } else {
                if(!NameEntry.hasImage[NameEntry.selected]) {
                    picture = NameEntry.sprites[NameEntry.spriteSlot[NameEntry.selected]][2];
                }
            }
            if (picture != null) {
                int left = (BaseCanvas.width - picture.width) / 2;
                int top = (BaseCanvas.height - picture.height) / 2;
                NameEntry.drawFrameWithBand(graphics, left, top, picture.width, picture.height, false);
                picture.draw(graphics, left, top);
            }
            Font.drawString(0, graphics, GameCanvas.texts[42], dialogBoxes[1].posX + (dialogBoxes[1].getWidth() / 2), (dialogBoxes[1].posY - Font.getLineHeight(0)) - 1, Graphics.TOP | Graphics.HCENTER);
        }
        // The whole-screen clip is restored so no clip left from the drawing above cuts the active
        // items.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < activeBoxes.length; index++) {
            if (index != 4 && gameState == 14 && activeBoxes[index].state != 3) {
                activeBoxes[index].draw(graphics);
            } else {
                activeBoxes[index].draw(graphics);
            }
        }
        // Overlays for some states: the frame and noIcon in state 5, and in state 6 the icon
        // picked through friendOrder for the game screen's friendIndex.
        if (gameState == 5) {
            yesIcon.draw(graphics, 0, 0);
            noIcon.draw(graphics, 0, 0);
        } else if (gameState == 6) {
            if (itemIndex == 2) {
                answerBoxes[markedAnswer].playEntrance((byte) 9);
            }
            if (!audienceVoting && GameCanvas.cornerIcons != null) {
                NameEntry.drawFrame(graphics, 20, 70, 52, 70);
                GameCanvas.cornerIcons[friendOrder[GameCanvas.gameScreen.friendIndex]].draw(graphics, 20, 70);
            }
        } else if (gameState == 17) {
            if (GameCanvas.supports3D) {
                Timeline.draw(graphics);
            }
            if (needsRepaint) {
                paintGame(graphics);
            }
        }
        // The confirm soft key is hidden in state 3 and in state 6 when itemIndex is 2, even when
        // confirmKeyShown is set.
        if (confirmKeyShown && (gameState != 6 || itemIndex != 2) && gameState != 3) {
            drawSoftKey(graphics, 64, confirmIcon);
        }
        if (lampKeyShown) {
            drawSoftKey(graphics, 128, lampSprite);
        }
        // Clearing this means the next frames skip the background and text until something sets it
        // again.
        needsRepaint = false;
    }
    private static boolean isDemo;
    private MenuScreen menuAlert;
    private MenuScreen helpAlert;
    private boolean isFinished;
    private int lastPrize = 0;
    private int entryIndex;
    private int answerCount;
    public static byte languageIndex;

    /**
     * Draws a soft-key background frame and its label at a bottom corner. Key 64 goes left and key
     * 128 goes right, unless GameCanvas.softkeysReversed swaps the sides; any other key draws
     * nothing. The right corner always uses frame 1 of labelPanel and the left corner frame 0, and
     * in the reversed layout the label sits 1 pixel in and flush with the bottom instead of 4 in
     * and 2 up.
     */
    public static void drawSoftKey(Graphics g, int key, Animation label) {
        if (key == 64) {
            if (GameCanvas.softkeysReversed) {
                labelPanel.drawFrame(g, 1, BaseCanvas.width - labelPanel.getWidth() - GameCanvas.softLabelOffset, BaseCanvas.height - labelPanel.getHeight());
                label.draw(g, BaseCanvas.width - label.getWidth() - 1 - GameCanvas.softLabelOffset, BaseCanvas.height - label.getHeight());
            } else {
                labelPanel.drawFrame(g, 0, GameCanvas.softLabelOffset, BaseCanvas.height - labelPanel.getHeight());
                label.draw(g, 4 + GameCanvas.softLabelOffset, BaseCanvas.height - label.getHeight() - 2);
            }
        } else if (key == 128) {
            if (GameCanvas.softkeysReversed) {
                labelPanel.drawFrame(g, 0, GameCanvas.softLabelOffset, BaseCanvas.height - labelPanel.getHeight());
                label.draw(g, 1 + GameCanvas.softLabelOffset, BaseCanvas.height - label.getHeight());
            } else {
                labelPanel.drawFrame(g, 1, BaseCanvas.width - labelPanel.getWidth() - GameCanvas.softLabelOffset, BaseCanvas.height - labelPanel.getHeight());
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
        // Whenever questionPack is null, questionSource becomes texts[180] whatever it held before, so
        // the resource-file branch below is taken.
        if (GameCanvas.questionSource == "-1" && GameCanvas.questionPack == null)
            GameCanvas.questionSource = GameCanvas.texts[180];
        else if (GameCanvas.questionSource != "-1" && GameCanvas.questionPack == null)
            GameCanvas.questionSource = GameCanvas.texts[180];

        // With texts[180] in questionSource, the name is tried first with the texts[102] prefix and
        // then without it. Otherwise the data is a chunk of questionPack: chunk 0 for level 15,
        // chunk n+1 for level n. For example, level 3 reads "<prefix>_q3.bin", then "q3.bin", or
        // else chunk 4.
        if (GameCanvas.questionSource.indexOf(GameCanvas.texts[180]) != -1) {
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
            chunk = GameCanvas.extractChunk(0, GameCanvas.questionPack);
        else
            chunk = GameCanvas.extractChunk(level + 1, GameCanvas.questionPack);

        try {
            DataInputStream in;
            if (GameCanvas.questionSource.indexOf(GameCanvas.texts[180]) != -1)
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
                                entryIndex = j;
                                taken[j] = true;
                                break;
                            }

                            ++counter;
                        }
                    }
                }

                ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
                DataOutputStream recordOut = new DataOutputStream(recordBytes);
                recordOut.writeInt(seed);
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
                entryIndex = questionIndex;

            // Skips the earlier entries: each is five UTF strings, plus two bytes outside level
            // 15.
            for (int j = 0; j < entryIndex; ++j) {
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
        lastPrize = 0;
        hintShown = false;
        cheatUsed = false;
        isBusy = false;
        menuAlert = null;
        helpAlert = null;
        answerMenu = null;
        isDemo = false;
        inGameMenuOpen = false;

        int i;
        // Every item returns to frame 0, or to frame 2 when practiceMode is set.
        for (i = 0; i < lifelineIcons.length; ++i) {
            lifelineIcons[i].setFrame(0);
            if (practiceMode)
                lifelineIcons[i].setFrame(2);
        }

        elapsed = 0;
        score = 0;
        practiceLevel = 0;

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
        lampKeyShown = false;
        confirmKeyShown = false;
        isFinished = false;
        phoneUsed = false;
        gameOver = false;
        flipped = false;
        chartShown = false;
        ladderShown = false;
        activeBoxes = new MessageBox[0];
        if (GameCanvas.supports3D) {
            Timeline.start(6);
            GameCanvas.state = 41;
        }

        shuffleOrder();
        buildOptionsMenu();
    }

    // Fills friendOrder with a random permutation of 0..6.
    private void shuffleOrder() {
        byte[] pool = new byte[7];
        friendOrder = new byte[7];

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
                friendOrder[filled] = pool[pick];
                pool[pick] = -1;
                ++filled;
            }

            if (filled == friendOrder.length)
                done = true;
        }

    }

    /**
     * Restores a session from the record named by the texts[102] prefix, "save" and the selected
     * name. The record holds the level, extra lives, a mask of still-available items, score,
     * elapsed time and the data-source string, as saveProgress writes them. Any failure shows an error MenuScreen instead, but
     * ladderShown is still cleared and the options menu rebuilt.
     */
    private void loadGame() {
        try {
            byte[] saved = GameCanvas.loadRecordStore(new StringBuffer().append(GameCanvas.texts[102]).append("save").append(NameEntry.getSelectedName()).toString());
            ByteArrayInputStream savedStream = new ByteArrayInputStream(saved);
            DataInputStream in = new DataInputStream(savedStream);
            currentLevel = in.readByte();
            numOfExtraLives = in.readByte();
            byte availableMask = in.readByte();

            int i;
            // A clear bit i marks item i as used with frame 2, a set bit as available with frame
            // 0, so nothing is left from a game played before. For example, with three items,
            // mask 5 (binary 101) disables only item 1.
            for (i = 0; i < lifelineIcons.length; ++i) {
                lifelineIcons[i].setFrame((availableMask & 1 << i) == 0 ? 2 : 0);
            }

            this.score = in.readInt();
            elapsed = in.readInt();
            GameCanvas.questionSource = in.readUTF();
            in.close();
            // A source string without texts[180] names an asset that is loaded into questionPack,
            // so loadLevel reads chunks from it rather than from resource files. This load is done
            // before startLevel runs.
            if (GameCanvas.questionSource.indexOf(GameCanvas.texts[180]) == -1) {
                String assetName = GameCanvas.questionSource;
                GameCanvas.questionPack = GameCanvas.loadAsset(assetName);
            }

            inGameMenuOpen = false;
            startLevel(currentLevel, -1);
            shuffleOrder();
            GameCanvas.setScreen(this);
            // playStateSound runs only for levels from 1 up to one below safeLevels[0].
            if (currentLevel < safeLevels[0] && currentLevel > 0) {
                playStateSound();
            }

            lampKeyShown = true;
            isFinished = false;
            confirmKeyShown = false;
        } catch (Exception e) {
            MenuScreen errorScreen = new MenuScreen(Main.instance.game);
            errorScreen.initMessage(GameCanvas.texts[24], GameCanvas.texts[51], this);
            errorScreen.attachOverlay(mainMenu, Options.display);
            GameCanvas.setScreen(errorScreen);
        }

        ladderShown = false;
        buildOptionsMenu();
    }

    /**
     * Resets the per-question flags and animDelay, and returns confirmIcon and lampSprite to
     * frame 0.
     */
    public final void clearState() {
        inGameMenuOpen = false;
        animating = false;
        isFinished = false;
        animDelay = 0;
        confirmIcon.setFrame(0);
        lampSprite.setFrame(0);
    }
  private MessageBox infoItem;
  private Picture cursorImage;
  private int delayCounter;
  private int frameDelay;
  private int cursorFlag;
  private MenuScreen inGameMenu;
  private MenuScreen confirmForm;
  public MenuScreen recordsMenu;
  private MenuScreen backMenu;
  private MenuScreen practiceOverMenu;
  public static MenuScreen yesNoMenu;
  public static MenuScreen nextMenu;
  public static MenuScreen fallbackAlert;
  public static MenuScreen profileChooser;
  private static boolean initialized;
  private static MenuScreen newGameAlert;
  private static MenuScreen clearCounters;
  private MenuScreen friendAlert;
  private MenuScreen scoresMenu;
  private MenuScreen introAlert;
  private MenuScreen nameTakenForm;
  private Picture previewPicture;
  private static boolean[] digitVisible;
  private int pendingMode=0;

  private String pendingLink;
  private MenuScreen loginMenu;
  private MenuScreen storeMenu;

  private byte[] choiceOrder;
  public static MenuScreen scoreAlert;
  private MenuScreen volumeMenu;
  private MenuScreen mainMenuAlert;
  private MenuScreen walkAwayAlert;
  /**
   * At -1 the profile chooser takes its first path; values 1 and 3 change what choosing a profile
   * with the texts[169] name does.
   */
  public int profileAction=-1;

  /**
   * True when the options list was opened from a screen other than mainMenu; leaving the options
   * list then clears state instead of returning to the main menu music.
   */
  private boolean settingsInGame=false;

  private int chosenFriend;
  /**
   * Flipped by action 4 in the score list and passed to refreshScoreLabels, so each press switches
   * between the two list forms.
   */
  private boolean confirmFlag=false;
  private Command menuCommand;
  /**
   * Shifted left by one to select a score list row, so the list holds two items per row.
   */
  private int rowIndex;
  private MenuScreen pendingMenu;
  public static MenuScreen nameInputMenu;
  public static MenuScreen avatarMenu;
  private static MenuScreen cameraPrompt;
  public static MenuScreen photoPrompt;
  public static MenuScreen photoChoiceMenu;
  private static boolean waitingFlag;
  private static boolean cancelFlag;
  private static boolean isLoggedIn;
  /**
   * Together with scrollPos, decides when the intro tips wrap around; paging only moves while the
   * two are equal.
   */
  private int scrollStart;
  private int scrollPos;
  /**
   * 0 on the intro's first page; the first select moves to page 1 and the next select starts the
   * round.
   */
  private int introPage;
  public static boolean settingsOpen;
  /**
   * Raised when the sub menu entry texts[245] is chosen, before the dialog opens.
   */
  public static boolean resumeRequested;

  
  /**
  * Handles a menu action.
  */
  public final void onAction(final MenuScreen component, // source component
                            final int index,     // index of selected item
                            final String title,          // text of selected item.
                            final byte action)            // kind of action
    {
    if (component==null)
      {
      loginMenu=null;
      GameCanvas.stopRunning();
      return;
      }
    if (component==null)
      {
      storeMenu=null;
      if(action!=0)
        GameCanvas.stopRunning();
      return;
      }
    // Branches match by reference identity against the stored menus, so a menu field that has been
    // set to null no longer matches its old screen. Action 0 is the select action, as the code's
    // own comments mark it. Titles are mostly compared with ==, so they must be the same String
    // objects as the GameCanvas.texts entries, not equal copies.
    if (component==scoreAlert)  
      {
      // Selecting on the score alert discards it and returns to the game screen with its sound.
      if(action==0)
        {
        scoreAlert=null;
        BaseCanvas.runAction(3,3);
        GameCanvas.setScreen(this);
        return;
        }
      }
    else if (component==null)   
      {
      volumeMenu=null;
      showScreenFull((byte)1,null,false,false,false);
      return;
      }
    else if (component==exitAlert)
      {
      if(action==0)
        {
        // Both the exit alert and practiceLabel are dropped before the run stops, so neither keeps
        // a reference to the old texts.
        exitAlert=null;
        practiceLabel=null;
        GameCanvas.stopRunning();
        return;
        }
      }
    else if (component==null)
      {
      return;
      }
    else if (component==friendAlert)
      {
      // Set to 1 by the two cycling actions, which means the alert must be rebuilt to show the
      // newly chosen option.
      int rebuild=0;
      if(action==0)
        {
        // Select makes the call: the lifeline is marked used and saved, then state 6 with a 30-tick
        // delay counter, the item index back to 0 and confirmKeyShown cleared, and two sounds.
        isPaused=false;
        lifelineIcons[1].setFrame(2);
        saveProgress();
        gameState=6;
        modeActive=true;
        questionBox.setText(null,GameCanvas.texts[193],0);
        itemIndex=0;
        delayCounter=30;
        confirmKeyShown=false;
        BaseCanvas.runAction(3,7);
        BaseCanvas.runAction(3,11);
        GameCanvas.setScreen(this);
        clearState();
        GameCanvas.clearKeys();
        }
      else if(action==1)
        {
        // Back keeps the current round as it is and only returns to the game screen with state and
        // keys cleared.
        clearState();
        GameCanvas.clearKeys();
        GameCanvas.setScreen(this);
        }
      else if (action==2)
        {
        rebuild=1;
        // Wraps downward through the three choices: from 0 the index becomes -1 and is set to 2.
        if (--friendIndex < 0)
          friendIndex = 2;
        }
      else if (action==3)
        {
        rebuild=1;
        // Wraps upward: from 2 the index becomes 3 and is set back to 0.
        if (++friendIndex > 2)
          friendIndex = 0;
        }
      if(rebuild!=0)
        {
        chosenFriend=friendIndex;
        // A new alert replaces the old one so its message matches the new choice; the old
        // component stays its parent.
        friendAlert=new MenuScreen(Main.instance.game);
        // The message index is 194 plus friendOrder of the choice; with friendIndex 1 and friendOrder[1]
        // equal to 2, texts[196] is shown.
        friendAlert.initMessage(GameCanvas.texts[192],GameCanvas.texts[194 + friendOrder[friendIndex]],this);
        friendAlert.attachOverlay(component, Options.display);
        friendAlert.setActionEnabled((byte)0,true);
        friendAlert.setActionEnabled((byte)1,true);
        friendAlert.state=1;
        friendAlert.helpAllowed=true;
        friendAlert.infoMode=true;
        GameCanvas.setScreen(friendAlert);
        // Ten update steps are run on the new alert before this handler returns, so it is already
        // advanced when first drawn.
        for(int i=0;i<10;i++)
          friendAlert.update();
        return;
        }
      }
    else if (component==yesNoMenu)
      {
      if (action==0)     
        {
        // Confirming deletion with texts[134] clears and saves the selected profile slot, then
        // opens a notice over the main menu; any other select returns to the profile menu.
        if(title==GameCanvas.texts[134])
          {
          NameEntry.resetSlot(NameEntry.selected);
          NameEntry.saveProfiles();
          GameCanvas.openDialog(-1,mainMenu,GameCanvas.texts[170]);
          }
        else
          GameCanvas.setScreen(profilesMenu);
        }
      if(action==1)
        GameCanvas.setScreen(profilesMenu);
      // skipDraw, raised when this menu was built, is lowered for every outcome.
      MenuScreen.skipDraw=false;
      return;
      }
    else if (component==mainMenuAlert)
      {
      if (action==0)
        {
        // Select drops the main menu alert together with its preview picture, then either advances a
        // running Clock to phase 4 or returns to the main menu.
        mainMenuAlert=null;
        previewPicture=null;
        chartShown=false;
        if(Clock.isRunning())
          Clock.setPhase(4);
        else
          {
          GameCanvas.setScreen(mainMenu);
          BaseCanvas.runAction(3,0);
          }
        if(isLoggedIn&&!practiceMode)
          {
          // The login flag is cleared once and the method returns; when practiceMode is set,
          // control continues to the end of the method instead.
          isLoggedIn=false;
          return;
          }
        }
      }
    else if (component==Clock.promptMenu) //the menu under clock
      {
      if (action==0)     
        {
        // Choosing texts[135] under the clock returns to the main menu; otherwise mode 1 opens the
        // high score menu and any other mode resets the clock stage.
        if(title==GameCanvas.texts[135])
          {
          GameCanvas.setScreen(mainMenu);
          BaseCanvas.runAction(3,0);
          return;            
          }
        if(Clock.mode==1)
          {
          highScoreMenu.attachOverlay(mainMenu, Options.display);
          GameCanvas.setScreen(highScoreMenu);
          return;
          }
        Clock.setStage(0);
        return;
        }
      // Every action except select also returns to the main menu.
      GameCanvas.setScreen(mainMenu);
      BaseCanvas.runAction(3,0);
      return;
      }
    else if (component==settingsMenu)  //options menu is opened
      {
      if (action==0)     //'Select'
        {
        // These titles are built at run time by joining two texts with a space, so they are
        // compared with equals rather than by identity.
        if (title.equals(new StringBuffer().append(GameCanvas.texts[30]).append(" ").append(GameCanvas.texts[34]).toString())
            ||(title.equals(new StringBuffer().append(GameCanvas.texts[30]).append(" ").append(GameCanvas.texts[35]).toString()))
            ||(title.equals(new StringBuffer().append(GameCanvas.texts[32]).append(" ").append(GameCanvas.texts[34]).toString()))
            ||(title.equals(new StringBuffer().append(GameCanvas.texts[32]).append(" ").append(GameCanvas.texts[35]).toString())))
        {
        // The row's channel: 0 for sound, 1 for vibration (row 0 when the device has no sound).
        int channel=BaseCanvas.strings[index]==GameCanvas.texts[32]?1:0;
        // When vibration is allowed, choosing the texts[32] plus texts[35] entry gives a 100 ms
        // vibration before the toggle.
        if(GameCanvas.vibrationAllowed&&title.equals(new StringBuffer().append(GameCanvas.texts[32]).append(" ").append(GameCanvas.texts[35]).toString()))
          BaseCanvas.vibrate(100);
        BaseCanvas.enabledChannels[channel] = !BaseCanvas.enabledChannels[channel];
        // When sound and vibration are both allowed, channels 0 and 1 may not be on together:
        // turning on one switches the other off, refreshes that other row and stops its output.
        if((GameCanvas.soundAllowed)&&(GameCanvas.vibrationAllowed)&&(BaseCanvas.enabledChannels[0])&&(BaseCanvas.enabledChannels[1]))
          {
          if(index==0)
            {
            BaseCanvas.enabledChannels[1] = false; // turn off vibration
            component.showOptionState((index + 1), BaseCanvas.strings[(index + 1)], // update the option that changes automatically
            BaseCanvas.enabledChannels[channel + 1]);
            BaseCanvas.vibrate(0);
            }
          else if (index == 1)
            {
            BaseCanvas.enabledChannels[0] = false; // turn off sound
            component.showOptionState((index - 1), BaseCanvas.strings[(index - 1)],BaseCanvas.enabledChannels[channel - 1]);
            BaseCanvas.runSimpleAction(1);
            }
          }
          // The toggled row's own check mark is redrawn after any automatic change to its
          // neighbour.
          component.setOptionState(index, BaseCanvas.strings[index],BaseCanvas.enabledChannels[channel]);
          // Animation for the new value: channel 0 on starts sound 5 and off calls
          // runSimpleAction(1); channel 1 on vibrates for 500 ms and off stops vibrating.
          if((GameCanvas.soundAllowed)&&(channel==0))
            {
            if (BaseCanvas.enabledChannels[channel])
              {
              if(channel==0)
                BaseCanvas.runAction(3,5);
              }
            else
              BaseCanvas.runSimpleAction(1); 
            }
          else if(channel==1)
            {
            if (BaseCanvas.enabledChannels[channel])
              BaseCanvas.vibrate(500);
            else
              BaseCanvas.vibrate(0);
            }

          // Bit i is set when channel i is on, for channels 0 to 2; with channels 0 and 2 on, the
          // byte is 1 | 4 = 5.
          byte[] record = new byte[1];
          for (int i = 0; i < 3; i++)
              if (BaseCanvas.enabledChannels[i])
                  record[0] = (byte) (record[0] | 1 << i);
          try
            {
            GameCanvas.saveRecordStore("settings", record);
            }
          catch (Exception e) {}
          return;
          }
        }
      else if (action==1)
        {
        // Back also saves the bitmask, so the stored settings match the channels even if no toggle
        // was changed.
        settingsOpen=false;
        byte[] record = new byte[1];
        for (int i = 0; i < 3; i++)
          if (BaseCanvas.enabledChannels[i])
            record[0] = (byte) (record[0] | 1 << i);
        try
          {
          GameCanvas.saveRecordStore("settings", record);
          }
        catch (Exception e) {}
        // From the main menu with sound on, the menu music restarts; when opened from elsewhere,
        // state is cleared instead.
        if(GameCanvas.soundAllowed&&BaseCanvas.enabledChannels[0]&&!settingsInGame)
          {
          BaseCanvas.runAction(3,0);
          return;
          }
        if(settingsInGame)
          {
          clearState();
          BaseCanvas.runSimpleAction(1);
          return;
          }
        }
      }
    else if (component==null)
      {
      return;
      }
    else if (component==null)  //for record deletion
      {
      if (action==0)
        {
        GameCanvas.deleteAsset(playerName);
        buildSettingsMenu();
        settingsMenu.attachOverlay(mainMenu, Options.display);
        settingsInGame=false;
        GameCanvas.deleteRecordStore(new StringBuffer().append(GameCanvas.texts[102]).append("save").append(NameEntry.getSelectedName()).toString());
        GameCanvas.questionSource="-1";
        GameCanvas.saveProgress(0);      
        GameCanvas.setScreen(settingsMenu);
        return;
        }
      }
    else if (component==null)  //confirmation for record deletion
      {
      if (action==0)
        {
        if(title==GameCanvas.texts[134])
          {
          GameCanvas.deleteAsset(playerName);
          buildSettingsMenu();
          settingsMenu.attachOverlay(mainMenu, Options.display);
          settingsInGame=false;
          GameCanvas.setScreen(settingsMenu);
          return;
          }
        GameCanvas.setScreen((Options)null);
        return;
        }
      return;
      }
    else if (component==profileChooser)
      {
      // Profile chooser; showNotice set to 1 means a notice must be shown instead of continuing.
      int showNotice=0;
      if(action==1)
        {
        GameCanvas.setScreen(profilesMenu);
        }
      if (action==0)
        {
        // Selecting a row makes it the current profile before any check, so the checks below read
        // the new choice.
        NameEntry.selected=index;
        GameCanvas.questionSource=GameCanvas.texts[180];
        // With profileAction -1, a profile named texts[169] goes to showConfirmMenu and any other
        // returns to the main menu.
        if(profileAction==-1)
          {
          if(NameEntry.names[NameEntry.selected].equals(GameCanvas.texts[169]))
            showConfirmMenu();
          else
            GameCanvas.setScreen(mainMenu);
          }
        else if(profileAction != 0)
          {
          // With profileAction 1, a texts[169] profile gets the notice and any other sets
          // GameCanvas.state to 11; with profileAction 3, only a texts[169] profile gets the notice.
          if(profileAction == 1)
            {
            if(NameEntry.getSelectedName().equals(GameCanvas.texts[169]))
              showNotice=1;
            else
              GameCanvas.state=11;
            }
          else if(profileAction != 2 && profileAction == 3 && NameEntry.getSelectedName().equals(GameCanvas.texts[169]))
            showNotice=1;
          }
        if(showNotice!=0)
          {
          // The notice has only its second soft key enabled.
          MenuScreen menu=new MenuScreen(Main.instance.game);
          menu.initMessage(GameCanvas.texts[169],GameCanvas.texts[178],this);
          menu.attachOverlay(component, Options.display);
          menu.setActionEnabled((byte)0, false);
          menu.setActionEnabled((byte)1, true);
          GameCanvas.setScreen(menu);
          }
        }
      return;
      }
    else if (confirmMenu!=null&&(component==confirmMenu||component==confirmMenu.subMenu))
      {
      // Camera or preset avatar: select takes the highlighted row, back returns to the chooser.
      if (action==0)
        changeState(0,confirmMenu.subMenu.cursor);
      if (action==1)
        changeState(1,0);
      return;
      }
    else if(component==avatarMenu)
      {
      if (action==1)
        {
        // Back from the avatar menu turns centred layout off, then goes to showConfirmMenu on
        // camera devices, otherwise to the profile chooser (opened anew, so it lists the current
        // names) or, if none exists, the main menu.
        MenuScreen.touchMode=false;
        if (GameCanvas.cameraSupported)
          {
          showConfirmMenu();
          }
        else
          {
          if(profileChooser==null)
            GameCanvas.setScreen(mainMenu);
          else
            GameCanvas.openDialog(-1,mainMenu,GameCanvas.texts[170]);
          }
        }
      if (action==0)     //'Select'
        {
        MenuScreen.touchMode=false;
        // Row 0 loads the two sprite images for the profile's slot; row 1 shows the camera prompt
        // with a message chosen by that slot.
        if (component.cursor==0)
          {
          int slot=NameEntry.spriteSlot[NameEntry.selected];
          // Image ids are 65637 plus three per slot plus 1 or 2; slot 2 loads 65644 and 65645.
          NameEntry.sprites[slot][1]=new Picture(ResourceLoader.loadImage(65637 + slot*3+1));
          NameEntry.sprites[slot][2]=new Picture(ResourceLoader.loadImage(65637 + slot*3+2));
          SoftKeys.reset();
          SoftKeys.entryTarget = 0;
          GameCanvas.setScreen(nameInputMenu);
          }
        else if (component.cursor==1)
          {
          cameraPrompt.initMessage(GameCanvas.texts[231],GameCanvas.texts[238 + NameEntry.spriteSlot[NameEntry.selected] ],this);
          GameCanvas.setScreen(cameraPrompt);
          }
        }
      if(action==3)
        {
        // The slot cycles through 0 to 4: from 4 the next step gives 0, and from 0 the previous
        // step gives 4.
        NameEntry.spriteSlot[NameEntry.selected]++;
        if(NameEntry.spriteSlot[NameEntry.selected]>4)
          NameEntry.spriteSlot[NameEntry.selected]=0;
        }
      if(action==2)
        {
        NameEntry.spriteSlot[NameEntry.selected]--;
        if(NameEntry.spriteSlot[NameEntry.selected]<0)
          {
          NameEntry.spriteSlot[NameEntry.selected]=4;
          return;
          }
        }
      }
    else if(component==cameraPrompt)
      {
      // Back on the camera prompt's first row restores centred layout and returns to the avatar
      // menu.
      if (action==1&&component.cursor==0)
        {
        MenuScreen.touchMode=true;
        GameCanvas.setScreen(avatarMenu);
        return;
        }
      }
    else if(component==photoPrompt)
      {
      if (action==0)
        {
        // Command 24 takes the picture; doneTakingPhoto then shows photoChoiceMenu, or the camera
        // or avatar choice again when there is no picture.
        BaseCanvas.handleCommand(24, null);
        return;
        }
      }
    else if(component==photoChoiceMenu)
      {
      if (action==0)
        {
        // Row 0 accepts the captured photo: the game or nameInputMenu is shown, all five
        // slots' sprite images are dropped, and the photo becomes the profile preview with its
        // image flag set.
        if(component.cursor==0)
          {
          if(Clock.isRunning())
            GameCanvas.gameScreen.showSaveDialog(mainMenu);
          else
            {
            SoftKeys.reset();
            SoftKeys.entryTarget = 0;
            GameCanvas.setScreen(nameInputMenu);
            }
          for(int i=0;i<5;i++)
            {
            NameEntry.sprites[i][0]=null;
            NameEntry.sprites[i][1]=null;
            NameEntry.sprites[i][2]=null;
            }
          NameEntry.previews[NameEntry.selected]=GameCanvas.capturedPhoto;
          NameEntry.hasImage[NameEntry.selected]=true;
          return;
          }
        // Any other row discards the photo and starts a new capture.
        GameCanvas.capturedPhoto=null;
        GameCanvas.startCamera();
        return;
        }
      }
    else if(component==fallbackAlert)
      {
      if (action==0)
        {
        // Row 0 returns to the game screen and puts chequeOverlay in state 6; row 1 shows the walk
        // away alert, creating it on first use only.
        if (component.cursor==0)
          {
          GameCanvas.setScreen(this);
          initialized=true;
          chequeOverlay.setState((byte)6);
          return;
          }
        if (component.cursor==1)
          {
          if(walkAwayAlert==null)
            {
            walkAwayAlert=new MenuScreen(Main.instance.game);
            walkAwayAlert.initMessage(GameCanvas.texts[21],GameCanvas.texts[209],this);
            walkAwayAlert.attachOverlay(this, Options.display);
            walkAwayAlert.setActionEnabled((byte)0, true);
            walkAwayAlert.setActionEnabled((byte)1, true);
            }
          GameCanvas.setScreen(walkAwayAlert);
          return;
          }
        }
      }
    else if (component==newGameAlert)
      {
      // Any action drops the new game alert first; back then returns to the confirm form,
      // select resets the game.
      newGameAlert = null;
      if (action==1)
        GameCanvas.setScreen(confirmForm);
      if (action==0)
        {
        // A collection is requested before reset so the old screens can be freed first.
        System.gc();
        reset();
        return;
        }
      }
    else if (component==clearCounters)
      {
      if (action==0)
        {
        showConfirmMenu();
        return;
        }
      }
    else if (component==Clock.resultMenu)
      {
      if (action==0)
        {
        // Select acts by Clock phase: 2 goes to showConfirmMenu, 3 and 4 open the high score menu
        // in mode 1 or restart the clock, 5 checks the limit, 6 shows high scores or resets the
        // stage; Clock.active is cleared in every case.
        switch (Clock.phase)
          {
          case 2:
            GameCanvas.state=100;
            showConfirmMenu();
            break;
          case 3:
          case 4:
            if(Clock.mode==1)
              {
              highScoreMenu.attachOverlay(mainMenu, Options.display);
              GameCanvas.setScreen(highScoreMenu);
              GameCanvas.state=100;
              break;
              }
            Clock.restart();
            break;
          case 5:
            // A limit of -1 means no limit; with limit 7, 8 elapsed days give -1 and move to phase
            // 6, while 7 days give 0 and start a new game.
            if(Clock.limit!=-1&&Clock.limit-GameCanvas.elapsedDays<0)
              {
              Clock.setPhase(6);
              break;
              }
            showSaveDialog(component);
            break;
          case 6:
            if(Clock.mode==1)
              {
              highScoreMenu.attachOverlay(mainMenu, Options.display);
              GameCanvas.setScreen(highScoreMenu);
              break;
              }
            Clock.setStage(0);
            break;
          default:
            break;
          }
        Clock.active=false;
        return;
        }
      if (action==1)
        {
        // Back in phases 3 and 4 cancels the clock; in phases 5 and 6 it returns to the main menu;
        // in any other phase the run stops.
        if(Clock.phase!=3&&Clock.phase!=4)
          {
          if(Clock.phase!=5&&Clock.phase!=6)
            {
            GameCanvas.stopRunning();
            return;
            }
          GameCanvas.setScreen(mainMenu);
          BaseCanvas.runAction(3,0);
          return;
          }
        Clock.cancel(true);
        GameCanvas.setScreen(mainMenu);
        GameCanvas.state=100;
        return;
        }
      }
    else if (component==nextMenu)
      {
      if (action==0)
        {
        nextMenu=null;
        // The score screen is rebuilt first, then the row is selected in it.
        showScreenFull((byte)0,mainMenu,false,true,false);
        // With rowIndex 3 the item is 6; if scrollOffset is 0 and five rows are visible, 6 is past
        // the view, so scrollOffset becomes 6 - 5 + 1 = 2 and item 6 is the last visible row.
        activeForm.cursor=rowIndex<<1;
        if(activeForm.cursor>=activeForm.scrollOffset+activeForm.visibleCount)
          {
          activeForm.scrollOffset=activeForm.cursor-activeForm.visibleCount+1;
          activeForm.scrolled=true;
          }
        return;
        }
      }
    else if (component==activeForm)
      {
      if (action==0)
        {
        activeForm=null;
        int goBack=1;
        // With hintShown set, or when isBusy is set, select returns to the list's parent with the
        // menu sound; otherwise showPageMenu is used.
        if(hintShown)
          {
          goBack=0;
          if(BaseCanvas.enabledChannels[0])
            BaseCanvas.runAction(3,0);
          GameCanvas.setScreen(component.overlay);
          previewPicture=null;
          }
        if(goBack!=0)
          {
          if(isBusy)
            {
            if(BaseCanvas.enabledChannels[0])
              BaseCanvas.runAction(3,0);
            GameCanvas.setScreen(component.overlay);
            return;
            }
          showPageMenu();
          }
        return;
        }
      if (action==4&&screenMode!=1)
        {
        // The list is rebuilt in its other form and advanced ten steps, then the old selected
        // index is restored.
        confirmFlag=!confirmFlag;
        refreshScoreLabels((byte)0,confirmFlag);
        for(int i=0;i<10;i++)
          activeForm.update();
        activeForm.cursor=index;
        return;
        }
      if (action==1)
        {
        // Back empties the pending items; the menu music restarts only when the list belongs to
        // the main menu.
        GameCanvas.pendingList.removeAllElements();
        activeForm=null;
        if(BaseCanvas.enabledChannels[0]&&component.overlay==mainMenu)
          {
          BaseCanvas.runAction(3,0);
          return;
          }
        }
      }
    else if (component==soundQuestionMenu)
      {
      // Row 0 turns sound on and vibration off, so the two stay exclusive; any other row turns
      // sound off.
      if (component.cursor==0)
        {
        BaseCanvas.enabledChannels[0]=true;
        if(BaseCanvas.enabledChannels[1])
          BaseCanvas.enabledChannels[1]=false;
        }
      else
        BaseCanvas.enabledChannels[0]=false;
      byte[] record = new byte[1];
      for (int i = 0; i < 3; i++)
        if (BaseCanvas.enabledChannels[i])
          record[0] = (byte) (record[0] | 1 << i);
      // A failed save is only printed, so the intro still continues with the channels set in
      // memory.
      try
        {
        GameCanvas.saveRecordStore("settings", record);
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }
      // The options list's sound row is updated so it agrees with the choice made here.
      settingsMenu.setOptionState(0, BaseCanvas.strings[0], BaseCanvas.enabledChannels[0]);
      if (action==0)
        {
        // Resources are freed before startIntro; pendingFlag is raised first when there are
        // pending items, so the game resumes from them.
        soundQuestionMenu=null;
        System.gc();
        GameCanvas.unloadCornerIcons();
        GameCanvas.state=3;
        BaseCanvas.runSimpleAction(0);
        System.gc();
        if(GameCanvas.pendingList.size()>0)
          GameCanvas.pendingFlag=true;
        GameCanvas.instance.startIntro();
        GameCanvas.redrawNow();
        return;
        }
      }
    else if (component==helpMenu)
      {
      // A new help alert is created for every action; only select fills and shows it.
      helpTopicAlert=null;
      helpTopicAlert=new MenuScreen(Main.instance.game);
      System.gc();
      if (action==0)
        {
        String keyName;
        // The key name used in the help texts depends on whether alternative keys are active.
        if(GameCanvas.keyTransEnabled)
          keyName=GameCanvas.texts[101];
        else
          keyName=GameCanvas.texts[100];
        if(title==GameCanvas.texts[27])
          {
          String text=GameCanvas.formatText(109, new String[]{keyName, keyName, keyName});
          helpTopicAlert.initMessage(title, text, this);
          }
        else
          {
          String text;
          if(title==GameCanvas.texts[26])
            {
            // The count shown is "4" with the extra lifeline and "3" without it.
            text=GameCanvas.formatText(108, new String[]{hasExtraLifeline ? "4" : "3"});
            helpTopicAlert.initMessage(title, text, this);
            }
          else if(title==GameCanvas.texts[29])
            {
            text=GameCanvas.getText(113);
            helpTopicAlert.initMessage(title, text, this);
            }
          else if(title==GameCanvas.texts[28])
            {
            text="";
            // Three cases: no extra lifeline uses text 110 with "3"; with it, mode 0 uses 111 and
            // mode 1 uses 112, both with "4".
            if(!hasExtraLifeline)
              text=GameCanvas.formatText(110, new String[]{"3"});
            else if(hasExtraLifeline&&extraLifelineType==0)
              text=GameCanvas.formatText(111, new String[]{"4"});
            else if(hasExtraLifeline&&extraLifelineType==1)
              text=GameCanvas.formatText(112, new String[]{"4"});
            helpTopicAlert.initMessage(title, text, this);
            }
          }
        helpTopicAlert.attachOverlay(component, Options.display);
        GameCanvas.setScreen(helpTopicAlert);
        return;
        }
      }
    else if (component==helpTopicAlert)
      {
      // Any action on the help alert only drops it; the screen change happens elsewhere.
      helpTopicAlert=null;
      return;
      }
    else if (component==null)
      {
      reset();
      return;
      }
    else if (component==null)
      {
      reset();
      GameCanvas.setScreen(this);
      return;
      }
    else if (component==null)
      {
      if (action==0)
        {
        if(waitingFlag)
          return;
        }
      else if(waitingFlag)
        {
        waitingFlag=false;
        showScreen((byte)0,null,false);
        pendingMenu=null;
        return;
        }
      }
    else if (component==confirmForm)
      {
      if (action==0)
        {
        // Choosing texts[248] clears phoneUsed and continues the current question.
        if(title==GameCanvas.texts[248])
          {
          phoneUsed=false;
          confirmForm=null;
          loadGame();
          return;
          }
        // When the question pool is empty, the new game alert is shown instead.
        if(GameCanvas.deletedAssets.size()<=0)
          {
          newGameAlert=new MenuScreen(Main.instance.game);
          newGameAlert.initMessage(GameCanvas.getText(249),GameCanvas.getText(250),this);
          newGameAlert.setActionEnabled((byte)0, true);
          newGameAlert.setActionEnabled((byte)1, true);
          GameCanvas.setScreen(newGameAlert);
          return;
          }
        }
      }
    else if (component==null)
      {
      if (action==0)
        {
        GameCanvas.setScreen(mainMenu);
        BaseCanvas.runAction(3,0);
        return;
        }
      }
    else if (component!=null&&component!=null)
      {
      if (component==null)
        {
        if (action==0)
          {
          return;
          }
        }
      else if (component==null)
        {
        if (action==0)
          {
          GameCanvas.questionSource=title;
          if(index==0)
            {
            BaseCanvas.runSimpleAction(1);
            GameCanvas.questionPack=null;
            System.gc();
            reset();
            return;
            }
          GameCanvas.questionPack=GameCanvas.loadAsset(title);
          System.gc();
          reset();
          return;
          }
        }
      else if (component!=mainMenu&&component!=inGameMenu)
        {
        if (component==upsellMenu&&action==0)
          {
          // In link mode 2 with a link stored, select opens that link and empties the stored
          // value.
          if(pendingMode==2&&pendingLink!=null&&pendingLink!="")
            {
            executeCommand(pendingLink);
            pendingLink="";
            return;
            }
          }
        else if (component==helpMenu&&action==0)
          {
          Clock.setStage(0);
          return;
          }
        else if (component==profilesMenu)
          {
          // Back from the profile menu returns to the main menu.
          if (action==1)
            {
            GameCanvas.setScreen(mainMenu);
            return;
            }
          if (action==0)
            {
            // openDialog stays 1 for texts[245] and for any title not matched below, which then
            // open dialog -1; the matched profile entries clear it and do their own work.
            int dialog=-1;
            int openDialog=1;
            // While the Clock runs, every profile entry is passed to handleRunningClock.
            if(Clock.isRunning())
              {
              handleRunningClock(component);
              return;
              }
            if(title==GameCanvas.texts[173])
              {
              dialog=0;
              openDialog=0;
              NameEntry.showSlotDialog(NameEntry.selected);
              }
            else if(title==GameCanvas.texts[174])
              {
              dialog=1;
              openDialog=0;
              // A new profile is refused with a notice when every slot is taken.
              if(NameEntry.isFull())
                {
                MenuScreen menu=new MenuScreen(Main.instance.game);
                menu.attachOverlay(component, Options.display);
                menu.initMessage(GameCanvas.texts[174],GameCanvas.getText(224),this);
                GameCanvas.setScreen(menu);
                return;
                }
              // Otherwise the first free slot gets the new profile.
              for(int i=2;i>=0;i--)
                if(NameEntry.names[i].equals(GameCanvas.texts[169]))
                  NameEntry.selected=i;
              showConfirmMenu();
              }
            else if(title==GameCanvas.texts[175])
              {
              dialog=2;
              openDialog=0;
              GameCanvas.state=11;
              BaseCanvas.runSimpleAction(1);
              }
            else if(title==GameCanvas.texts[176])
              {
              // skipDraw stays raised until the yes/no menu answers; its header shows the selected
              // profile's name.
              MenuScreen.skipDraw=true;
              dialog=4;
              openDialog=0;
              yesNoMenu=new MenuScreen(Main.instance.game);
              yesNoMenu.releaseItems();
              yesNoMenu.attachOverlay(component, Options.display);
              yesNoMenu.footerItem=new MessageBox(null,NameEntry.names[NameEntry.selected],0,38,0,(byte)0,0,this);
              yesNoMenu.initList(GameCanvas.texts[177],null,new String[]{GameCanvas.texts[134],GameCanvas.texts[135]},true,0,this);
              GameCanvas.setScreen(yesNoMenu);
              }
            else if(title==GameCanvas.texts[245])
              {
              resumeRequested=true;
              openDialog=1;
              }
            else if(title==GameCanvas.texts[210])
              {
              openDialog=0;
              // The records screen is an input screen with an embedded three-row list as its child;
              // categoryIndex and animTick start at 0 and the preview is drawn before showing it.
              recordsMenu=new MenuScreen(Main.instance.game);
              categoryTitle=" ";
              categoryValues=new String[3];
              rankOrder=new int[3];
              categoryIndex=0;
              recordsMenu.compact=true;
              recordsMenu.initMessageBox(GameCanvas.texts[210]," ",this,true);
              recordsMenu.subMenu=new MenuScreen(Main.instance.game);
              recordsMenu.subMenu.compact=true;
              recordsMenu.subMenu.initList(GameCanvas.texts[210],new String[]{"","",""},new String[]{"","",""},false,0,this);
              recordsMenu.subMenu.parentMenu=recordsMenu;
              recordsMenu.subMenu.noBackground=true;
              recordsMenu.setActionEnabled((byte)0, false);
              recordsMenu.setActionEnabled((byte)1, true);
              recordsMenu.attachOverlay(profilesMenu, Options.display);
              animTick=0;
              showCategoryStats();
              GameCanvas.setScreen(recordsMenu);
              }
            if(openDialog!=0)
              GameCanvas.openDialog(dialog,component,title);
            return;
            }
          }
        else if (component==null)
          {
          if (action==0)
            {
            GameCanvas.state=11;
            BaseCanvas.runSimpleAction(1);
            return;
            }
          if (action==1)
            {
            GameCanvas.setScreen(profilesMenu);
            return;
            }
          }
        else if (component==null)
          {
          return;
          }
        else if (component==null)
          {
          if (action!=0)
            {
            cancelFlag=false;
            waitingFlag=false;
            showScreen((byte)0,null,false);
            pendingMenu=null;
            return;
            }
          }
        else if (component==null)
          {
          return;
          }
        else if (component==walkAwayAlert)
          {
          if (action==0)
            {
            // Select ends the game: both alerts are dropped and the result with the amount won
            // follows, then the cheque.
            walkAwayAlert=null;
            inGameMenu=null;
            isBusy=true;
            showResult();
            return;
            }
          if (action==1)
            {
            // Back at cheque stage 2 returns to the fallback alert; otherwise it returns to the
            // in-game menu with inGameMenuOpen set. Both set animDelay to 4.
            if(chequeStage==2)
              {
              walkAwayAlert=null;
              GameCanvas.setScreen(fallbackAlert);
              animDelay=4;
              return;
              }
            walkAwayAlert=null;
            inGameMenuOpen=true;
            GameCanvas.setScreen(inGameMenu);
            animDelay=4;
            return;
            }
          }
        else if (recordsMenu!=null&&(component==recordsMenu||recordsMenu.subMenu!=null&&component==recordsMenu.subMenu))
          {
          if (action==2)
            {
            // From 0 the previous step gives 7, and from 7 the next step gives 0; animTick
            // restarts so the preview starts over.
            if(--categoryIndex<0)
              categoryIndex=7;
            animTick=0;
            showCategoryStats();
            return;
            }
          if (action==3)
            {
            if(++categoryIndex>=8)
              categoryIndex=0;
            animTick=0;
            showCategoryStats();
            return;
            }
          // Any other action on the screen or its list closes both and returns to the profile
          // menu.
          recordsMenu.subMenu=null;
          recordsMenu=null;
          GameCanvas.setScreen(profilesMenu);
          return;
          }
        else if (backMenu!=null&&(component==backMenu||backMenu.subMenu!=null&&component==backMenu.subMenu))
          {
          if (action==0)
            {
            backMenu=null;
            // texts[134] starts a new game with practiceMode set, texts[135] returns to the main
            // menu, and any other title acts like texts[134].
            if(title==GameCanvas.texts[134])
              {
              practiceMode=true;
              showSaveDialog(component);
              return;
              }
            if(title==GameCanvas.texts[135])
              {
              if(BaseCanvas.enabledChannels[0])
                BaseCanvas.runAction(3,0);
              GameCanvas.setScreen(mainMenu);
              return;
              }
            practiceMode=true;
            showSaveDialog(component);
            return;
            }
          if (action==1)
            {
            backMenu=null;
            if(BaseCanvas.enabledChannels[0])
              BaseCanvas.runAction(3,0);
            GameCanvas.setScreen(mainMenu);
            return;
            }
          }
        else if (practiceOverMenu!=null&&(component==practiceOverMenu||practiceOverMenu.subMenu!=null&&component==practiceOverMenu.subMenu))
          {
          if (action==0)
            {
            practiceOverMenu=null;
            // texts[134] and any unmatched title reset the game with practiceMode cleared;
            // texts[135] returns to the main menu.
            if(title==GameCanvas.texts[134])
              {
              practiceMode=false;
              BaseCanvas.runSimpleAction(1);
              System.gc();
              reset();
              return;
              }
            if(title==GameCanvas.texts[135])
              {
              GameCanvas.setScreen(mainMenu);
              BaseCanvas.runAction(3,0);
              return;
              }
            practiceMode=false;
            BaseCanvas.runSimpleAction(1);
            System.gc();
            reset();
            return;
            }
          if (action==1)
            {
            GameCanvas.setScreen(mainMenu);
            BaseCanvas.runAction(3,0);
            return;
            }
          }
        else if (component==scoresMenu)
          {
          if (action==1)
            {
            scoresMenu=null;
            GameCanvas.setScreen(mainMenu);
            return;
            }
          // texts[211] opens the score screen with its second soft key enabled; texts[16] sets
          // GameCanvas.state to 11. While the Clock runs, both go to handleRunningClock.
          if(title==GameCanvas.texts[211])
            {
            if(Clock.isRunning())
              {
              handleRunningClock(component);
              return;
              }
            showScreenFull((byte)0,mainMenu,true,true,false);
            activeForm.setActionEnabled((byte)1, true);
            return;
            }
          if(title==GameCanvas.texts[16])
            {
            if(Clock.isRunning())
              {
              handleRunningClock(component);
              return;
              }
            BaseCanvas.runSimpleAction(1);
            GameCanvas.state=11;
            return;
            }
          }
        else if (component==introAlert)
          {
          if (action==0)
            {
            // The first select only turns the page; the second writes texts[47] to the answer bar
            // and starts a round in state 6.
            if(introPage==0)
              {
              introPage=1;
              infoItem.setState((byte)0);
              cursorFlag=1;
              return;
              }
            questionBox.setText(null,GameCanvas.texts[47],0);
            itemIndex=0;
            delayCounter=30;
            gameState=6;
            lockAnswer();
            clearState();
            GameCanvas.clearKeys();
            GameCanvas.setScreen(this);
            return;
            }
          if (action==1)
            {
            // Back skips the intro: lockAnswer runs and audienceVoting is cleared, without the
            // gameState 6 round that select starts.
            lockAnswer();
            audienceVoting=false;
            clearState();
            GameCanvas.clearKeys();
            GameCanvas.setScreen(this);
            return;
            }
          if (action==2)
            {
            // Paging moves only when scrollPos equals scrollStart. With three pages, going back
            // from 0 gives 2 with scrollStart 0; going forward from 2 gives 0 with scrollStart 2.
            if(scrollPos==scrollStart)
              {
              scrollPos--;
              if(scrollPos<0)
                {
                scrollPos=Tips.pages.length-1;
                scrollStart=0;
                return;
                }
              }
            }
          else if (action==3&&scrollPos==scrollStart)
            {
            scrollPos++;
            if(scrollPos>=Tips.pages.length)
              {
              scrollPos=0;
              scrollStart=Tips.pages.length-1;
              return;
              }
            }
          }
        else if (component==NameEntry.dialog)
          {
          // Back from the profile detail drops it and returns to the profile menu.
          if (action==1)
            {
            NameEntry.dialog=null;
            GameCanvas.setScreen(profilesMenu);
            return;
            }
          }
        else if (component==aboutMenu)
          {
          if (action==0)
            {
            aboutMenu=null;
            GameCanvas.setScreen(mainMenu);
            BaseCanvas.runAction(3,0);
            return;
            }
          }
        else if (component==nameTakenForm&&action==0)
          {
          // Select drops the name-taken form and shows nameInputMenu again with soft keys reset.
          nameTakenForm=null;
          SoftKeys.reset();
          SoftKeys.entryTarget = 0;
          GameCanvas.setScreen(nameInputMenu);
          }
        }
      else if (action==1)
        {
        // Back on the in-game menu drops it and resumes the game with state and keys cleared.
        if(component==inGameMenu)
          {
          inGameMenu=null;
          inGameMenuOpen=false;
          clearState();
          GameCanvas.clearKeys();
          GameCanvas.unpause();
          return;
          }
        }
      else if (action==0)
        {
        // With the Clock running and its first option chosen, the high score menu or help alert is
        // shown; there is no return, so the title checks below still run.
        if(Clock.isRunning()&&title==(String)Clock.getOption(0))
          {
          if(Clock.mode==1)
            {
            highScoreMenu.attachOverlay(component, Options.display);
            GameCanvas.setScreen(highScoreMenu);
            }
          else
            {
            helpMenu.initMessage(title,GameCanvas.texts[105],this);
            helpMenu.attachOverlay(component, Options.display);
            helpMenu.setActionEnabled((byte)0, true);
            helpMenu.setActionEnabled((byte)1, true);
            GameCanvas.setScreen(helpMenu);
            }
          }
        // texts[25] starts a new game with practiceMode cleared.
        if(title==GameCanvas.texts[25])
          {
          practiceMode=false;
          showSaveDialog(component);
          return;
          }
        if(title==GameCanvas.texts[256]||title==GameCanvas.texts[125])
          {
          if(Clock.isRunning())
            {
            // With a limit set, the clock ends once elapsed days reach it: limit 7 and 7 days give
            // 7 > 6, so phase 6.
            if(Clock.limit!=-1&&GameCanvas.elapsedDays>Clock.limit-1)
              {
              Clock.setPhase(6);
              return;
              }
            BaseCanvas.runSimpleAction(1);
            Clock.setPhase(5);
            return;
            }
          showSaveDialog(component);
          return;
          }
        if(title==GameCanvas.texts[24])
          {
          // Resuming from the in-game menu adds the pause length to Clock.pausedTime: paused at
          // 10000 ms and resumed at 13500 ms adds 3500, and pauseStart returns to 0.
          if(component==inGameMenu)
            {
            clearState();
            GameCanvas.setScreen(this);
            GameCanvas.unpause();
            GameCanvas.clearKeys();
            if(Clock.pauseStart!=0L)
              {
              Clock.pausedTime+=System.currentTimeMillis()-Clock.pauseStart;
              Clock.pauseStart=0L;
              return;
              }
            }
          }
        else if(title==GameCanvas.texts[15])
          {
          if(Clock.isRunning())
            {
            handleRunningClock(component);
            return;
            }
          showScreenFull((byte)0,mainMenu,true,false,false);
          activeForm.setActionEnabled((byte)1, true);
          return;
          }
        else if(title==GameCanvas.texts[16])
          {
          showScreen((byte)1,component,true);
          return;
          }
        else if(title==GameCanvas.texts[17])
          {
          // The options list is refreshed before it is shown; settingsInGame records whether it was
          // opened outside the main menu.
          buildSettingsMenu();
          settingsMenu.attachOverlay(component, Options.display);
          if(component==mainMenu)
            settingsInGame=false;
          else
            settingsInGame=true;
          GameCanvas.setScreen(settingsMenu);
          settingsOpen=true;
          return;
          }
        else if(title==GameCanvas.texts[168])
          {
          // The profile menu always opens with its first row selected and scrolled to the top.
          profilesMenu.attachOverlay(component, Options.display);
          profilesMenu.cursor=0;
          profilesMenu.scrollOffset=0;
          GameCanvas.setScreen(profilesMenu);
          return;
          }
        else if(title==GameCanvas.texts[18])
          {
          helpMenu.cursor=0;
          helpMenu.attachOverlay(component, Options.display);
          GameCanvas.setScreen(helpMenu);
          return;
          }
        else if(title==GameCanvas.texts[19]&&!debugMode)
          {
          // The version is read from the MIDlet-Version property; any exception leaves it empty
          // and the about text is still shown.
          String version="";
          try
            {
            version=BaseCanvas.midlet.getAppProperty("MIDlet-Version").trim();
            }
          catch (Exception e) {}
          aboutMenu=new MenuScreen(Main.instance.game);
          if(GameCanvas.showBuildName)
            aboutMenu.initMessage(title,GameCanvas.formatText(107, new String[]{version, "$Name:  $"}),this);
          else
            aboutMenu.initMessage(title,GameCanvas.formatText(106, new String[]{version}),this);
          aboutMenu.attachOverlay(component, Options.display);
          GameCanvas.setScreen(aboutMenu);
          return;
          }
        else if(title==GameCanvas.texts[19]&&debugMode)
          {
          String version="";
          try
            {
            version=BaseCanvas.midlet.getAppProperty("MIDlet-Version").trim();
            }
          catch (Exception e) {}
          MenuScreen menu=new MenuScreen(Main.instance.game);
          menu.initMessage(title,GameCanvas.formatText(268, new String[]{version}),this);
          menu.attachOverlay(component, Options.display);
          GameCanvas.setScreen(menu);
          return;
          }
        else if(title==GameCanvas.texts[104])
          {
          upsellMenu=new MenuScreen(Main.instance.game);
          upsellMenu.initMessage(title,GameCanvas.texts[105],this);
          upsellMenu.attachOverlay(component, Options.display);
          upsellMenu.setActionEnabled((byte)0, true);
          upsellMenu.setActionEnabled((byte)1, true);
          GameCanvas.setScreen(upsellMenu);
          return;
          }
        else if(title==GameCanvas.texts[20])
          {
          exitAlert=new MenuScreen(Main.instance.game);
          exitAlert.initMessage(GameCanvas.texts[20],GameCanvas.texts[99],this);
          exitAlert.attachOverlay(component, Options.display);
          exitAlert.setActionEnabled((byte)0, true);
          exitAlert.setActionEnabled((byte)1, true);
          GameCanvas.setScreen(exitAlert);
          return;
          }
        else if(title==GameCanvas.texts[127])
          {
          mainMenuAlert=new MenuScreen(Main.instance.game);
          mainMenuAlert.initMessage(GameCanvas.texts[127],GameCanvas.texts[103],this);
          mainMenuAlert.attachOverlay(component, Options.display);
          mainMenuAlert.setActionEnabled((byte)0, true);
          mainMenuAlert.setActionEnabled((byte)1, true);
          GameCanvas.setScreen(mainMenuAlert);
          return;
          }
        else if(title==GameCanvas.texts[21])
          {
          // The walk away alert is opened directly over the game screen with both soft keys enabled
          // and inGameMenuOpen set.
          BaseCanvas.runSimpleAction(1);
          walkAwayAlert=new MenuScreen(Main.instance.game);
          walkAwayAlert.initMessage(GameCanvas.texts[21],GameCanvas.texts[209],this);
          walkAwayAlert.attachOverlay(this, Options.display);
          walkAwayAlert.setActionEnabled((byte)0, true);
          walkAwayAlert.setActionEnabled((byte)1, true);
          GameCanvas.setScreen(walkAwayAlert);
          inGameMenuOpen=true;
          animDelay=4;
          return;
          }
        else if(title==GameCanvas.texts[23])
          {
          // texts[23] starts a new game with practiceMode set, unless the Clock is running.
          if(Clock.isRunning())
            {
            handleRunningClock(component);
            return;
            }
          practiceMode=true;
          showSaveDialog(component);
          return;
          }
        }
      }
    else if (action==0&&component==null)
      {
      GameCanvas.setScreen(mainMenu);
      BaseCanvas.runAction(3,0);
      return;
      }
    }
    private static Animation backLabel;
    private static MenuScreen sharedMenu;
    private MenuScreen alertDialog;
    private MenuScreen markersMenu;
    private MenuScreen aboutScreen;

    private static Animation sparkTemplate;

    private boolean inputConsumed = false;
    /**
     * Rank at which insertScore last placed a score; commandAction writes the typed name into that
     * slot.
     */
    private int insertedRank;
    private byte screenMode;

    private static MenuScreen activeForm;

    /**
     * Selects which NameEntry statistic showCategoryStats ranks, from 0 to 7; other values leave the
     * previous title and values in place.
     */
    private int categoryIndex;
    private String categoryTitle;
    /**
     * Holds the three display strings, kept in step with the first three entries of rankOrder.
     */
    private String[] categoryValues;
    /**
     * After sortTopThree this holds indices into the NameEntry arrays in ranked order; its length
     * sets how many entries are sorted and must be at least 3.
     */
    private int[] rankOrder;

    /**
     * Carousel clock: names are shown at 0, values at 40, and the cycle restarts after 80.
     */
    private int animTick;

    /**
     * currentCell is the index in Drawable.positions where the cursor rests or starts a move,
     * targetCell is the target index, and moveProgress runs from 0 to 100 during a move.
     */
    private int currentCell;
    private int targetCell;
    private int moveProgress;
    /**
     * 0 means the cursor moves freely; 1 means the info overlay is shown and keys toggle
     * cursorFlag instead.
     */
    private int boardMode;

    /**
     * A particle whose 8.8 fixed-point y goes above this value is freed by updateParticles.
     */
    public static int particleLimit;
    private int[] particleData;

    private MessageBox[] buttonList;
    /**
     * Number of gate buttons that have landed; button openedGates is the one currently falling.
     */
    private int openedGates;
    private int[] gateTargets;
    private boolean[] landed;
    /**
     * Fall speed in 8.8 fixed point: 1792 is 7 pixels per frame, it grows by fallAcceleration up to 6912
     * (27 pixels) and resets to 1024 (4 pixels) after each landing.
     */
    private int fallSpeed;
    /**
     * Counts down from 245 in steps of 12 during phase 2 and is drawn into the top byte of the
     * colour strip.
     */
    private int fadeAlpha;

    /**
     * Acts only on okCommand. An empty name returns at once, so nothing is saved and the form
     * stays up. Otherwise the name goes into rank insertedRank, each row is written as the prize int, an
     * int score and a UTF name, as insertScore writes them, then the name again, and the bytes are
     * saved. Save failures are ignored, and the table then reopens with mainMenu as its parent.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == okCommand) {
            try {
                if (lastName.length() <= 0) {
                    return;
                }
                highScoreNames[0][insertedRank] = lastName;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream ds = new DataOutputStream(bos);
                for (byte i = 0; i < 10; i++) {
                    ds.writeInt(highScorePrizes[0][i]);
                    ds.writeInt(highScoreValues[0][i]);
                    ds.writeUTF(highScoreNames[0][i]);
                }
                ds.writeUTF(lastName);
                byte[] data = bos.toByteArray();
                // DataOutputStream does not buffer, so every byte is already in bos when
                // toByteArray runs before close.
                ds.close();
                GameCanvas.saveRecordStore("hiscore", data);
            } catch (Exception e) { }
            showScreenFull((byte) 0, mainMenu, false, false, false);
            ((BaseCanvas)display).setScreen(display);
        }
    }

    /**
     * Scans ranks from the top for the first stored score strictly below newScore, so ties keep the older
     * entry above. With scores 900, 500, 500, 100 and newScore = 500, the scan stops at rank 3: ranks 3
     * to 8 move down one, the old rank 9 is lost, and newScore takes rank 3. Returns false when newScore beats
     * no row. The table must already be sorted in descending order.
     */
    private boolean insertScore(int newScore) {
        for (byte i = 0; i < 10; i++) {
            if (newScore > highScoreValues[0][i]) {
                // Copies from the bottom upward so that each row is moved before the row above
                // overwrites it.
                for (byte j = 9; j > i; j--) {
                    highScoreValues[0][j] = highScoreValues[0][j - 1];
                    highScoreNames[0][j] = highScoreNames[0][j - 1];
                    highScorePrizes[0][j] = highScorePrizes[0][j - 1];
                }
                insertedRank = i;
                highScoreValues[0][i] = newScore;
                highScorePrizes[0][i] = lastPrize;
                try {
                    highScoreNames[0][insertedRank] = NameEntry.getSelectedName();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream ds = new DataOutputStream(bos);
                    // In this record each row holds the prize int, then the score int, then the UTF
                    // name, followed by lastName.
                    for (byte j = 0; j < 10; j++) {
                        ds.writeInt(highScorePrizes[0][j]);
                        ds.writeInt(highScoreValues[0][j]);
                        ds.writeUTF(highScoreNames[0][j]);
                    }
                    ds.writeUTF(lastName);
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
        String[] labels = new String[highScoreNames[mode].length + highScoreValues[mode].length];
        String[] values = new String[highScoreNames[mode].length + highScoreValues[mode].length];
        for (int i = 0; i < 10; i++) {
            int idx = i << 1;
            labels[idx] = "" + (i + 1);
            values[idx] = highScoreNames[mode][i];
            values[idx + 1] = "" + highScoreValues[mode][i];
        }
        // Replaces the shared static activeForm, which refreshScoreLabels then edits, so it must
        // run before that call.
        activeForm = new MenuScreen(Main.instance.game);
        activeForm.initList(title, labels, values, dynamicLayout, -17, this);
        refreshScoreLabels(mode, false);
        activeForm.attachOverlay(parent, display);
        if (!fromGame) {
            activeForm.setActionEnabled((byte) 0, true);
            activeForm.setActionEnabled((byte) 1, false);
        } else {
            activeForm.setActionEnabled((byte) 0, false);
            activeForm.setActionEnabled((byte) 1, true);
        }
        activeForm.rowStep = 2;
        activeForm.noCancel = true;
        activeForm.repeatCounter = 0;
        GameCanvas.setScreen(activeForm);
    }

    /**
     * Rewrites only the odd items, which are the score slots built by showScreenFull. convert
     * picks the formatted prize amount with one text, or the raw score with another.
     */
    private void refreshScoreLabels(byte mode, boolean convert) {
        for (int i = 0; i < 10; i++) {
            int idx = i << 1;
            if (convert) {
                activeForm.items[idx + 1].setText(GameCanvas.texts[183], formatNumber(highScorePrizes[mode][i]), 0);
            } else {
                activeForm.items[idx + 1].setText(GameCanvas.texts[186], "" + highScoreValues[mode][i], 0);
            }
        }
    }

    /**
     * An Exception from handleCommand is swallowed and any other Throwable is caught as well, so
     * stopRunning is always reached once the action has run.
     */
    public static void executeCommand(String url) {
        BaseCanvas.runSimpleAction(1);
        try {
            try {
                BaseCanvas.handleCommand(0, url);
            } catch (Exception e) { }
        } catch (Throwable t) {
            GameCanvas.stopRunning();
        }
        GameCanvas.stopRunning();
    }

    private void clearCounters() {
        for (int i = 0; i < 4; i++) {
            chartShares[i] = 0;
        }
    }

    /**
     * Sets the title and the ranked top three for categoryIndex through sortTopThree, then puts
     * them into recordsMenu when it exists. At animTick 0 the three rows show player names, at 40
     * they show the values, and at any other tick only the title is refreshed. Keys are cleared in
     * every case.
     */
    private void showCategoryStats() {
        switch (categoryIndex) {
            case 0:
                categoryTitle = GameCanvas.texts[181];
                sortTopThree(NameEntry.gamesPlayed, null, false);
                break;
            case 1:
                categoryTitle = GameCanvas.texts[182];
                sortTopThree(NameEntry.bestStreaks, null, false);
                break;
            case 2:
                categoryTitle = GameCanvas.texts[183];
                sortTopThree(NameEntry.totalWinnings, GameCanvas.texts[52], false);
                break;
            case 3:
                categoryTitle = GameCanvas.texts[185];
                sortTopThree(NameEntry.fastestAnswers, null, false);
                break;
            case 4:
                categoryTitle = GameCanvas.texts[187];
                sortTopThree(NameEntry.currentStreaks, null, false);
                // For this category the three values are rebuilt as plain numbers straight from
                // NameEntry.currentStreaks.
                for (int i = 0; i < 3; i++) {
                    int v = NameEntry.currentStreaks[rankOrder[i]];
                    categoryValues[i] = "" + v;
                }
                break;
            case 5:
                categoryTitle = GameCanvas.texts[188];
                sortTopThree(NameEntry.averages, GameCanvas.texts[52], false);
                break;
            case 6:
                categoryTitle = GameCanvas.texts[189];
                sortTopThree(NameEntry.topWins, GameCanvas.texts[52], false);
                break;
            case 7:
                categoryTitle = GameCanvas.texts[190];
                sortTopThree(NameEntry.timePlayed, null, false);
                break;
        }
        if (recordsMenu != null) {
            recordsMenu.cursor = 0;
            recordsMenu.setActionEnabled((byte) 1, true);
            recordsMenu.items[0].setText(null, categoryTitle, 0);
            for (int i = 0; i < 3; i++) {
                if (animTick == 0) {
                    recordsMenu.subMenu.items[i].setText(null, NameEntry.names[rankOrder[i]], 0);
                } else if (animTick == 40) {
                    recordsMenu.subMenu.items[i].setText(null, categoryValues[i], 0);
                }
            }
        }
        GameCanvas.clearKeys();
    }

    /**
     * Each call moves animTick on by one. When it reaches 80 it is set to -1 and then incremented
     * to 0, so one full cycle takes 81 calls and the names reappear on the next call. Nothing
     * happens while recordsMenu is null.
     */
    public final void advanceCarousel() {
        if (recordsMenu != null) {
            if (animTick == 0) {
                showCategoryStats();
            } else if (animTick == 40) {
                showCategoryStats();
            } else if (animTick >= 80) {
                animTick = -1;
            }
            animTick++;
        }
    }

    /**
     * Copies the first rankOrder.length values and bubble-sorts them in descending order,
     * swapping rankOrder the same way. For values 3, 7, 5 the first pass gives order 1, 0, 2 and
     * then 1, 2, 0, and the second pass makes no swap. The comparison is strict, so equal values
     * keep their lower index first. A non-null currency makes the value go through formatNumber; the
     * currency text itself is never appended.
     */
    private void sortTopThree(int[] values, String currency, boolean dynamicLayout) {
        for (int i = 0; i < rankOrder.length; i++) {
            rankOrder[i] = -1;
        }
        int[] sorted = new int[rankOrder.length];
        for (int i = 0; i < rankOrder.length; i++) {
            sorted[i] = values[i];
            rankOrder[i] = i;
        }
        int sortMode = 0;
        for (int i = 1; i < sorted.length; i++) {
            for (int j = 0; j < sorted.length - i; j++) {
                boolean swap;
                if (sortMode == 0) {
                    swap = sorted[j] < sorted[j + 1];
                } else {
                    swap = sorted[j] > sorted[j + 1];
                }
                if (swap) {
                    int t = sorted[j];
                    sorted[j] = sorted[j + 1];
                    sorted[j + 1] = t;
                    int s = rankOrder[j];
                    rankOrder[j] = rankOrder[j + 1];
                    rankOrder[j + 1] = s;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            if (currency == null) {
                categoryValues[i] = "" + values[rankOrder[i]];
            } else {
                categoryValues[i] = formatNumber(values[rankOrder[i]]);
            }
        }
    }

    /**
     * Shows a two-choice confirm form whose listener is GameCanvas.gameScreen. Reset is taken
     * instead when practiceMode or isLoggedIn is set (which also sets isLoggedIn), or when Clock
     * has expired. A failure while loading or building also resets, but only if
     * GameCanvas.deletedAssets is empty. The per-player save record is loaded unless the parent is
     * inGameMenu.
     */
    private void showSaveDialog(MenuScreen parent) {
        if (!practiceMode && !isLoggedIn) {
            if (Clock.isExpired()) {
                BaseCanvas.runSimpleAction(1);
                System.gc();
                reset();
                return;
            }
            try {
                if (parent != inGameMenu) {
                    GameCanvas.loadRecordStore(GameCanvas.texts[102] + "save" + NameEntry.getSelectedName());
                    GameCanvas.loadRecordStore(GameCanvas.texts[102] + "save" + NameEntry.getSelectedName());
                }
                confirmForm = new MenuScreen(Main.instance.game);
                String[] choices = {GameCanvas.texts[248], GameCanvas.texts[249]};
                confirmForm.initList(GameCanvas.texts[25], null, choices, true, 0, GameCanvas.gameScreen);
                confirmForm.attachOverlay(parent, display);
                confirmForm.setActionEnabled((byte) 0, true);
                confirmForm.setActionEnabled((byte) 1, true);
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
        int baseX = (BaseCanvas.width >> 1) - (boardImage.width >> 1);
        if (boardMode == 0) {
            if (currentCell == targetCell) {
                if (GameCanvas.consumePendingKey(2)) {
                    if (currentCell >= 5 && currentCell <= 10) {
                        targetCell += 6;
                    } else {
                        targetCell += 5;
                    }
                    if (targetCell >= Drawable.positions.length) {
                        targetCell = targetCell % Drawable.positions.length;
                    }
                    GameCanvas.clearKeys();
                }
                else if (GameCanvas.consumePendingKey(1)) {
                    if (currentCell >= 5 && currentCell <= 10) {
                        targetCell -= 6;
                    } else {
                        targetCell -= 5;
                    }
                    if (targetCell < 0) {
                        targetCell = Drawable.positions.length - 1 + targetCell + 1;
                    }
                    GameCanvas.clearKeys();
                }
                cursorX = baseX + Drawable.positions[currentCell][0];
                cursorY = 48 + Drawable.positions[currentCell][1];
            } else {
                // 25600 is 100 in 8.8 form, matching the 0 to 100 range of moveProgress.
                // currentCell stays the start cell until arrival, so dx and dy always measure the
                // whole move.
                int stepX = 0;
                int stepY = 0;
                int dx = Drawable.positions[targetCell][0] - Drawable.positions[currentCell][0];
                int dy = Drawable.positions[targetCell][1] - Drawable.positions[currentCell][1];
                if (dx != 0) {
                    stepX = GameCanvas.toFixedScale(dx << 8, 25600);
                }
                if (dy != 0) {
                    stepY = GameCanvas.toFixedScale(dy << 8, 25600);
                }
                // Progress runs 16, 32, 48, 64, 80, 96, then 112; the seventh call snaps the
                // cursor onto the target and makes it the new resting cell.
                moveProgress += 16;
                if (moveProgress >= 100) {
                    currentCell = targetCell;
                    moveProgress = 0;
                    cursorX = baseX + Drawable.positions[currentCell][0];
                    cursorY = 48 + Drawable.positions[currentCell][1];
                } else {
                    int offsetX = GameCanvas.fixedMultiply(stepX, moveProgress << 8);
                    int px = baseX + Drawable.positions[currentCell][0] + (offsetX >> 8);
                    int offsetY = GameCanvas.fixedMultiply(stepY, moveProgress << 8);
                    int py = 48 + Drawable.positions[currentCell][1] + (offsetY >> 8);
                    cursorX = px;
                    cursorY = py;
                }
            }
        } else {
            cursorX = baseX + Drawable.positions[currentCell][0];
            cursorY = 48 + Drawable.positions[currentCell][1];
            infoItem.advanceFrame();
            // || short-circuits, so key 8 is only tested when key 4 was not found.
            if (GameCanvas.consumePendingKey(4) || GameCanvas.consumePendingKey(8)) {
                if (cursorFlag == 0) {
                    cursorFlag = 1;
                } else {
                    cursorFlag = 0;
                }
                yesIcon.advance();
                noIcon.advance();
            }
            else if (!GameCanvas.consumePendingKey(16384) && (GameCanvas.consumePendingKey(16) || GameCanvas.consumePendingKey(64))) {
                inputConsumed = false;
                if (cursorFlag == 0) {
                    soundQuestionMenu.infoMode = false;
                    GameCanvas.pendingKeys |= 16;
                } else {
                    boardMode = 0;
                    soundQuestionMenu.stateChanged = true;
                    soundQuestionMenu.needsRedraw = true;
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
        int baseX = (BaseCanvas.width >> 1) - (boardImage.width >> 1);
        g.setClip(0, 48, super.screenWidth, boardImage.height);
        boardImage.draw(g, baseX, 48);
        int cx = cursorX - (cursorImage.width >> 1);
        int cy = cursorY - (cursorImage.height >> 1);
        cursorImage.draw(g, cx, cy);
        // Tiles cover the board everywhere except the rectangle around the cursor
        g.setClip(baseX, 48, super.screenWidth, cy - 48);
        paintTiles(g, baseX, 48);
        g.setClip(baseX, cy, cx - baseX, cursorImage.height);
        paintTiles(g, baseX, 48);
        g.setClip(cx + cursorImage.width, cy, super.screenWidth, cursorImage.height);
        paintTiles(g, baseX, 48);
        // The clip height runs from the cursor image's bottom edge to the board's bottom edge at
        // 48 plus the board height.
        g.setClip(baseX, cy + cursorImage.height, super.screenWidth, (48 + boardImage.height) - (cy + cursorImage.height));
        paintTiles(g, baseX, 48);
        // Widens the clip again so the mode 1 overlays can draw anywhere below y = 48.
        g.setClip(0, 48, super.screenWidth, super.screenHeight);
        if (boardMode == 1) {
            infoItem.draw(g);
            yesIcon.draw(g, 0, 0);
            noIcon.draw(g, 0, 0);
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
                int baseX = (BaseCanvas.width >> 1) - (boardImage.width >> 1);
                int x = baseX + Drawable.positions[i][0];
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
        for (int i = 0; i < (boardImage.height / tileImage.height) + 1; i++) {
            for (int j = 0; j < (boardImage.width / tileImage.width) + 1; j++) {
                tileImage.draw(g, ox + j * tileImage.width, 48 + i * tileImage.height);
            }
        }
    }

    // Each particle takes six ints; x and y are 8.8 fixed point, the last one is the colour
    private void updateParticles() {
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

    public final void showNameTakenDialog() {
        // Closes the name entry (entryTarget -1) before the message form takes the screen; only
        // soft key 0 is enabled.
        SoftKeys.entryTarget = -1;
        nameTakenForm = new MenuScreen(Main.instance.game);
        nameTakenForm.initMessage(GameCanvas.texts[170], GameCanvas.texts[223], this);
        nameTakenForm.setActionEnabled((byte) 0, true);
        nameTakenForm.setActionEnabled((byte) 1, false);
        GameCanvas.setScreen(nameTakenForm);
    }

    /**
     * Builds MAX_LEVEL gate buttons above the screen at minus twice a button height. Their targets
     * stack upward from mid-screen by the button height plus 4. With a screen height of 320 and
     * buttons 20 high, the targets are 160, 136, 112 and so on. It then prepares phase 0 and a
     * 300-int pool of 50 six-int particles with one spark animation each. If loading fails, the
     * sparks are left partial.
     */
    private void startGateAnimation() {
        int i;
        buttonList = new MessageBox[MAX_LEVEL];
        gateTargets = new int[buttonList.length];
        landed = new boolean[buttonList.length];
        for (i = 0; i < buttonList.length; i++) {
            buttonList[i] = new MessageBox(null, levelNames[i + 1], 0, 0 - (gameBoxes[0].getHeight() << 1), 0, (byte) 0, 0, this);
            buttonList[i].setState((byte) 1);
            gateTargets[i] = (super.screenHeight >> 1) - (i * (buttonList[i].getHeight() + 4));
            landed[i] = false;
        }
        openedGates = 0;
        fallSpeed = 1792;
        loadGlowSprites();
        frameDelay = 5;
        itemIndex = 0;
        BaseCanvas.pixelBuffer = new int[BaseCanvas.width * BaseCanvas.height];
        fadeAlpha = 245;
        BaseCanvas.runAction(3, 0);
        particleData = new int[300];
        // Counts down over every slot and fills each with -1, which marks all particles free.
        for (i = particleData.length; i-- != 0;) {
            particleData[i] = -1;
        }
        try {
            sparkTemplate = new Animation("spark");
            sparks = new Animation[50];
            for (i = 0; i < 50; i++) {
                sparks[i] = new Animation(sparkTemplate);
                sparks[i].setFrames(sparkFrames[GameCanvas.randomInt(sparkFrames.length)]);
            }
        } catch (Exception e) { }
    }

    /**
     * Both sprites use the same resource with frame rows 0 and 1. A load failure leaves them null,
     * and most drawing checks that.
     */
    public final void loadGlowSprites() {
        try {
            leftGlow = new Animation("lozenge_glow");
            leftGlow.setFrames(glowFrames[0]);
            rightGlow = new Animation("lozenge_glow");
            rightGlow.setFrames(glowFrames[1]);
        } catch (Exception e) { }
    }

    public final void clearGlowSprites() {
        leftGlow = null;
        rightGlow = null;
    }

    /**
     * Steps the gate animation by itemIndex. In phase 0 buttons fall and land, in phase 1 the glow
     * plays on the newest button, in phase 2 the screen fades and particles fly, in phase 3 a
     * 60-call countdown runs, and at its end the animation data is freed and the game switches to
     * state 10. Every call marks the screen for repaint.
     */
    private void updateGates() {
        int justLanded = 0;
        if (itemIndex == 0) {
            if (fallSpeed < 6912) {
                fallSpeed += fallAcceleration;
            }
            for (int i = 0; i < buttonList.length; i++) {
                // Only buttons up to openedGates move, so exactly one button is falling at a time.
                if (i <= openedGates) {
                    if (buttonList[i].posY < gateTargets[i]) {
                        if (buttonList[i].posY + (fallSpeed >> 8) > gateTargets[i]) {
                            // Overshooting puts the button 3 pixels below its target. The next
                            // call finds posY no longer below the target and snaps it back, which
                            // gives a small bounce.
                            buttonList[i].setPosition(0, gateTargets[i] + 3);
                        } else {
                            buttonList[i].setPosition(0, buttonList[i].posY + (fallSpeed >> 8));
                        }
                    } else {
                        buttonList[i].setPosition(0, gateTargets[i]);
                        // The first arrival counts the landing, resets the speed, and hands over
                        // to the glow phase with a short vibration.
                        if (!landed[i]) {
                            landed[i] = true;
                            justLanded = 1;
                            fallSpeed = 1024;
                            itemIndex = 1;
                            if (GameCanvas.vibrationAllowed && BaseCanvas.enabledChannels[1]) {
                                BaseCanvas.vibrate(250);
                            }
                            if (openedGates < buttonList.length) {
                                openedGates++;
                            }
                        }
                    }
                }
            }
            if (justLanded != 0) {
                // From the second landing onward every target moves down by the button height
                // minus 4, so the stack scrolls down to make room.
                if (openedGates > 1) {
                    for (int i = 0; i < gateTargets.length; i++) {
                        gateTargets[i] += (buttonList[0].getHeight() + 4) - 8;
                    }
                }
            }
            if (leftGlow != null && openedGates > 0) {
                // Centres both glow sprites vertically on the newest landed button: y = posY -
                // (glowHeight - buttonHeight) / 2.
                leftGlow.setPosition(0, buttonList[openedGates - 1].posY - ((leftGlow.getHeight() - buttonList[0].getHeight()) >> 1));
                rightGlow.setPosition(leftGlow.x, buttonList[openedGates - 1].posY - ((leftGlow.getHeight() - buttonList[0].getHeight()) >> 1));
            }
            // This runs in the same call as the final landing. The next call is in phase 1 and
            // moves straight to phase 2, so the burst is spawned only once.
            if (openedGates == MAX_LEVEL) {
                int baseX = (super.screenWidth >> 1) << 8;
                int baseY = buttonList[gateTargets.length - 1].posY << 8;
                int sparkColor = 16737405;
                int spawns = 50;
                for (int i = 0; i < particleData.length; i += 6) {
                    if (particleData[i] == -1) {
                        particleData[i] = baseX;
                        particleData[i + 1] = baseY;
                        particleData[i + 2] = 1 + GameCanvas.randomIndex(2);
                        // Spawns 50 particles from the screen centre, at the top of the last
                        // button in 8.8 fixed point. The first 25 get a positive x speed of
                        // screenWidth / 3 + 20 + rand(400), the rest the negative of it. All start
                        // with an upward y speed of 20 to 619.
                        if (spawns > 25) {
                            particleData[i + 3] = super.screenWidth / 3 + 20 + GameCanvas.randomIndex(400);
                        } else {
                            particleData[i + 3] = -(super.screenWidth / 3 + 20 + GameCanvas.randomIndex(400));
                        }
                        particleData[i + 4] = -20 - GameCanvas.randomIndex(600);
                        particleData[i + 5] = sparkColor;
                        spawns--;
                        if (spawns == 0) {
                            break;
                        }
                    }
                }
                BaseCanvas.runAction(3, 8);
                if (GameCanvas.vibrationAllowed && BaseCanvas.enabledChannels[1]) {
                    BaseCanvas.vibrate(2000);
                }
            }
        } else if (itemIndex == 1) {
            // The glow advances only on frames where bit 0 or bit 2 of tickCount is set. Once its
            // frame reaches 2, falling resumes and the newest button gets state 3.
            if ((GameCanvas.tickCount & 5) != 0) {
                leftGlow.advance();
                rightGlow.advance();
                if (leftGlow.frameIndex >= 2) {
                    itemIndex = 0;
                    buttonList[openedGates - 1].setState((byte) 3);
                }
            }
            // Once every gate has opened this overrides the switch back to phase 0 made above.
            if (openedGates == MAX_LEVEL) {
                itemIndex = 2;
            }
        } else if (itemIndex == 2) {
            if (buttonList[gateTargets.length - 1].state == 1 && (GameCanvas.tickCount & 5) != 0) {
                leftGlow.advance();
                rightGlow.advance();
                if (leftGlow.frameIndex >= 2) {
                    buttonList[gateTargets.length - 1].setState((byte) 3);
                }
            }
            // From 245 the value drops by 12 a call to 5 after 20 calls, then becomes 0 on the
            // 21st call, which starts the countdown.
            if (fadeAlpha - 12 > 0) {
                fadeAlpha -= 12;
            } else {
                fadeAlpha = 0;
                answerCount = 60;
                itemIndex = 3;
            }
            updateParticles();
        } else if (itemIndex == 3) {
            updateParticles();
            answerCount--;
            // Drops every animation array for garbage collection, then sets the end flags, lays
            // out the cheque buttons and makes them the active items before returning to stage 0.
            if (answerCount <= 0) {
                itemIndex = 4;
                buttonList = null;
                backdrop = null;
                clearGlowSprites();
                gateTargets = null;
                particleData = null;
                sparks = null;
                sparkTemplate = null;
                System.gc();
                gameState = 10;
                frameDelay = 60;
                flipped = true;
                lampKeyShown = false;
                phoneUsed = true;
                gameOver = true;
                confirmKeyShown = true;
                layoutDialogBoxes(true);
                activeBoxes = dialogBoxes;
                setAllItemStates((byte) 0);
            }
        }
        needsRepaint = true;
        if (GameCanvas.supports3D) {
            Timeline.tick();
        }
    }

    /**
     * Draws the background only without 3D support, then all gate buttons. In phases 2 and 3 it
     * draws particle k with spark k, so the spark array must match the 50 particles. The fading
     * colour strip is drawn in phase 2, and the HUD always comes last.
     */
    private void paintGame(Graphics g) {
        if (backdrop != null && !GameCanvas.supports3D) {
            backdrop.draw(g, 0, 0);
        }
        for (int i = 0; i < buttonList.length; i++) {
            buttonList[i].draw(g);
        }
        if (itemIndex == 2 || itemIndex == 3) {
            for (int i = 0, ci = 0; i < particleData.length; i += 6, ci++) {
                if (particleData[i] != -1) {
                    g.setColor(particleData[i + 5]);
                    sparks[ci].setPosition(particleData[i] >> 8, particleData[i + 1] >> 8);
                    sparks[ci].advance();
                    sparks[ci].draw(g, 0, 0);
                }
            }
        }
        if (itemIndex == 2) {
            if (leftGlow != null && buttonList[gateTargets.length - 1].state == 1) {
                leftGlow.draw(g, 0, 0);
                rightGlow.draw(g, 0, 0);
            }
            // fadeAlpha is shifted into the top byte over the low 24 bits of the constant, so the
            // strip changes as fadeAlpha counts down.
            BaseCanvas.drawColorStrip(g, 16777215 + (fadeAlpha << 24), 0, 0, BaseCanvas.width, BaseCanvas.height);
        } else if (itemIndex == 1 && leftGlow != null && openedGates > 0) {
            leftGlow.draw(g, 0, 0);
            rightGlow.draw(g, 0, 0);
        }
        GameCanvas.drawHud(g, 8);
    }

    /**
     * Opens a message form whose back target is previous; only soft key 1 is enabled.
     */
    private void showDialogAfter(MenuScreen previous) {
        MenuScreen dlg = new MenuScreen(Main.instance.game);
        dlg.initMessage(GameCanvas.texts[221], GameCanvas.texts[222], this);
        dlg.attachOverlay(previous, display);
        dlg.setActionEnabled((byte) 0, false);
        dlg.setActionEnabled((byte) 1, true);
        GameCanvas.setScreen(dlg);
    }
	private Animation sprite;
	public Picture bg2F;
	private int mode;
	private static boolean alternateFormat = false;
	private int position;
	public int selectedRow;
	private static int chequeMode;
	private static int vibrationProgress;
	private static int cycleCount;
	public static boolean confirmShown;
	
	private void buildPracticeMenu()
	{
		BaseCanvas.runSimpleAction(1);
		
		this.practiceOverMenu = new MenuScreen(Main.instance.game);
		this.practiceOverMenu.padding = 80;
		// Row 0 picks message texts[226]; any other row picks texts[227].
		this.practiceOverMenu.initMessageBox(GameCanvas.texts[225], (this.selectedRow == 0) ? GameCanvas.texts[226] : GameCanvas.texts[227], this, true);
		this.practiceOverMenu.attachOverlay(this, Options.display);
		
		this.practiceOverMenu.subMenu = new MenuScreen(Main.instance.game);
		this.practiceOverMenu.subMenu.initList(GameCanvas.texts[23], null, new String[] { GameCanvas.texts[134], GameCanvas.texts[135] }, true, 0, this);
		
		this.practiceOverMenu.subMenu.fixedHeight = GameCanvas.scaleUp(100);
		this.practiceOverMenu.subMenu.parentMenu = this.practiceOverMenu;
		this.practiceOverMenu.subMenu.noBackground = true;
		
		this.practiceOverMenu.setActionEnabled((byte) 0, true);
		this.practiceOverMenu.setActionEnabled((byte) 1, false);
		this.practiceOverMenu.subMenu.cursor = 0;
		GameCanvas.setScreen(this.practiceOverMenu);
	}
	
	public static void drawLevelInfo(Graphics g)
	{
		// Clamps the substring end so it never exceeds the string length; a 40-character player
		// name is drawn whole, and a longer one is cut to 1000 characters.
		int max = 1000;
		if (max > NameEntry.getSelectedName().length())
		{
			max = NameEntry.getSelectedName().length();
		}
		int safeLevelIndex;
		Font.drawStringColor(14, g, NameEntry.getSelectedName().substring(0, max), GameData.chequeSprite.x + 59, GameData.chequeSprite.y + 50, Graphics.BOTTOM | Graphics.HCENTER, Renderable.fontColors[14]);
		//DATE
		Font.drawStringColor(14, g, GameCanvas.currentDateString(), GameData.chequeSprite.x + 145, GameData.chequeSprite.y + 44, Graphics.BOTTOM | Graphics.LEFT, Renderable.fontColors[14]);
		//LEVEL AMOUNT
		safeLevelIndex = -1;
		// Finds the first index whose entry equals currentLevel; for entries {5, 10, 15} and
		// level 10, safeLevelIndex is 1, giving texts[88]. Other levels have no words, so their level name
		// (the amount in figures) is written.
		for(int i=0;i<safeLevels.length;i++)
			if(currentLevel == safeLevels[i])
			{
				safeLevelIndex = i;
				break;
			}
		String amountText = safeLevelIndex < 0 ? levelNames[currentLevel] : GameCanvas.texts[87 + safeLevelIndex];
		
		// When containsNonNumeric reports true, the text is drawn with font 14, centred on
		// chequeSprite.x + 155 like the digits below, and the digit-frame path is skipped.
		if (containsNonNumeric(amountText))
		{
			Font.drawStringColor(14, g, amountText, GameData.chequeSprite.x + 155 - Font.stringWidth(14, amountText) / 2, GameData.chequeSprite.y + 52, Graphics.TOP | Graphics.LEFT, Renderable.fontColors[14]);
			return;
		}
		
		// draw the text with the digit font, one frame per character
		int width = Font.stringWidth(14, amountText);
		// Centres on chequeSprite.x + 155 using font 14's measured width.
		int x = GameData.chequeSprite.x + 155 - width / 2;
		int y = GameData.chequeSprite.y + 52;
		for (int i = 0; i < amountText.length(); ++i)
		{
			// Digits '0' to '9' map to frames 0 to 9, so '7' gives frame 7; any code outside the
			// frame range falls back to the last frame.
			int frame = amountText.charAt(i) - 48;
			if (frame >= GameData.digitFont.frames.length || frame < 0)
			{
				frame = GameData.digitFont.frames.length - 1;
			}
			// A space only advances the pen, leaving a gap.
			if (amountText.charAt(i) == ' ')
			{
				x += GameData.digitFont.getWidth();
			}
			else
			{
				// A comma overrides the fallback with the second-to-last frame.
				if (amountText.charAt(i) == ',')
				{
					frame = GameData.digitFont.frames.length - 2;
				}
				
				GameData.digitFont.drawFrame(g, frame, x, y);
				x += GameData.digitFont.getWidth();
			}
		}
	}
	
	public static void updateTimer()
	{
		if (GameCanvas.vibrationAllowed && BaseCanvas.enabledChannels[1])
		{
			// Counts only while both vibration flags are on. It pulses at counts 15 and 19, then
			// resets, so each 19 counted calls give two 120 pulses four calls apart and add one to
			// cycleCount.
			++GameData.vibrationProgress;
			if (GameData.vibrationProgress == 15)
			{
				BaseCanvas.vibrate(120);
				return;
			}
			
			if (GameData.vibrationProgress == 19)
			{
				BaseCanvas.vibrate(120);
				GameData.vibrationProgress = 0;
				++GameData.cycleCount;
			}
		}
	}
	
	/**
	 * For 5, the false setting yields texts[52] + "5" and the true setting yields "5" + texts[52].
	 */
	public static String formatNumber(int amount)
	{
		if (alternateFormat)
			return String.valueOf(amount) + GameCanvas.texts[52];
		else
			return GameCanvas.texts[52] + String.valueOf(amount);
	}
	
	public static void showPageMenu()
	{
		GameCanvas.setScreen(clearCounters);
	}
	
	public static void showConfirmMenu()
	{
		if (GameCanvas.cameraSupported)
		{
			// Built only on the first call; later calls reuse the same screen and its submenu.
			if (confirmMenu == null)
			{
				confirmMenu = new MenuScreen(Main.instance.game);
				confirmMenu.padding = 80;
				confirmMenu.initMessageBox(GameCanvas.texts[230], GameCanvas.texts[243], GameCanvas.gameScreen, true);
				confirmMenu.attachOverlay(mainMenu, Options.display);
				confirmMenu.subMenu = new MenuScreen(Main.instance.game);
				confirmMenu.subMenu.initList(null, null, new String[] { GameCanvas.texts[235], GameCanvas.texts[244] }, true, 0, GameCanvas.gameScreen);
				confirmMenu.subMenu.fixedHeight = GameCanvas.scaleUp(100);
				confirmMenu.subMenu.parentMenu = confirmMenu;
				confirmMenu.subMenu.noBackground = true;
				confirmMenu.setActionEnabled((byte)0, true);
				confirmMenu.setActionEnabled((byte)1, true);
			}
			GameCanvas.setScreen(confirmMenu);
			// Stays true until changeState runs, which resets it first thing.
			confirmShown = true;
		}
		else
		{
			changeState(0, 1);
		}
	}
	
	/**
	 @param state 1 opens the profile chooser anew, 0 resets the preset images
	 @param option 0 clears the presets and starts photo capture, otherwise loads the presets from resources
	*/
	public static final void changeState(int state, int option)
	{
		confirmShown = false;
		// States other than 0 and 1 only clear confirmShown.
		if (state == 1)
		{
			GameCanvas.openDialog(-1, mainMenu, GameCanvas.texts[170]);
		}
		
		if (state == 0)
		{
			if (option == 0) //camera    
			{
				// Clears all three slots of the five presets; the return skips the
				// resource-loading branch.
				for (int i = 0; i < 5; ++i)
				{
					NameEntry.sprites[i][0] = null; 
					NameEntry.sprites[i][1] = null; 
					NameEntry.sprites[i][2] = null; 
				}
				GameCanvas.startCamera();
				return;
			}
			//file
			for (int i = 0; i < 5; ++i)
				NameEntry.sprites[i][0] = new Picture(ResourceLoader.loadImage(65637 + i*3));
			NameEntry.hasImage[NameEntry.selected] = false;
			MenuScreen.touchMode = true;
			GameCanvas.setScreen(avatarMenu);
		}
	}
}
