/*
 * Runs a MIDlet's game thread and draws its canvas. The constructor starts run(), which advances a
 * state machine on the static state field about every 60 ms and then forces a synchronous repaint;
 * paint() draws by the same state. Key events set bit masks in heldKeys and pendingKeys, and the
 * tick reads them through consumeAnyKey and consumePendingKey. init, reached from state 0 on the
 * first tick, reads application properties, the saved record, GameData and the text table, then
 * moves on to the brand splash, the title and the menu screens. The remaining static helpers cover
 * record stores, text lookup and wrapping, random numbers, 8.8 fixed-point arithmetic and PNG
 * palette swapping, and most state is static so other classes read and set it directly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so its own thread runs the loop; commandAction is empty, so commands sent to
 * the canvas have no effect.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    /** Read by MenuScreen; nothing sets it, so the tip overlay is never shown. */
    public static boolean tipVisible;

    /**
     * While true, each portrait tick calls runSimpleAction(2) and keeps the flag set until that
     * call returns something other than 0.
     */
    private boolean pendingReset;

    /**
     * Set by the tick when the gap between two ticks exceeds idleThreshold; the next pass through
     * run() turns it into the resume prompt, state 4.
     */
    public static boolean idleTriggered;

    /**
     * Absorbs one idle trigger. updateIntro sets it when the 3D timeline starts, and it is cleared
     * by the trigger it cancels or by several moves into state 100.
     */
    public static boolean idleSuppressed;

    private static boolean transitionPending;

    /**
     * The loop runs while this is true; stopRunning clears it, and the thread then destroys the
     * MIDlet after its current pass.
     */
    public static boolean running;

    /**
     * While true, each pass skips both the update and the repaint but still sleeps.
     */
    public static boolean paused;

    /**
     * Time of the previous tick's idle check, so the idle test measures the gap between two ticks
     * rather than the time since the last key.
     */
    private long lastIdleCheck;
    /**
     * -1 means no track; otherwise leaving state 4 restarts this track with runAction(3, track).
     */
    public static int loopingTrack = -1;
    /**
     * Written to and read from the saved record as its boolean; init first resets it from
     * vibrationAllowed and then lets the record override it.
     */
    private static boolean vibrateEnabled = true;
    public static boolean soundEnabled = true;

    public static Display display;
    public static Main midlet;
    public static GameCanvas instance;
    /**
     * A separate generator used only by randomIndex, so reseeding seedSource through seedRandom
     * leaves this sequence unchanged.
     */
    private static Random keyRand = new Random();

    /**
     * Most tick branches add one; paint reads its bits to blink the title prompt, and updateIntro
     * reads them to pace the glow animation.
     */
    public static int tickCount;
    /** Days since the trial clock started, compared with Clock.limit. */
    public static int elapsedDays;
    /** Whether the about text also names the build. */
    public static boolean showBuildName;
    private int lastBrandAttempt;

    /**
     * Nine frames split from packed resource 65655 in init; drawHud reads frames 0, 1, 2 and 6.
     */
    public static Picture[] hudSprites;
    /**
     * Two frames, loaded when the title screen is left.
     */
    public static Picture[] statusSprites;
    /**
     * Seven frames, present only between loadCornerIcons and unloadCornerIcons.
     */
    public static Picture[] cornerIcons;

    /**
     * -1 until run starts, and 0 runs init. paint and run handle 2 as the title, 3 as the loading
     * text, 4 as the resume prompt, 5 as the brand splash, 41 as the timeline, 100 as the current
     * Options screen and 200 as the camera wait.
     */
    public static int state = -1;
    /**
     * The state to return to when a key dismisses the state 4 prompt.
     */
    public static int savedState;

    public static Picture capturedPhoto;
    public static boolean usePhotoSave = false;

    private static boolean isFrench = false;

    public static String locale = null;

    /**
     * Set from a property in init; when true, paint draws into bufferImage and copies it to the
     * screen at the end.
     */
    private static boolean doubleBuffer = false;
    /**
     * Created on the first buffered paint at screenWidth by screenHeight and reused afterwards.
     */
    private Image bufferImage = null;
    /**
     * Created with the dimensions swapped, screenHeight by screenWidth, and used only for the
     * landscape message.
     */
    private Image landscapeBuffer = null;

    /**
     * Changed through setScreen; state 100 updates and paints it on each tick.
     */
    public static Options currentScreen;

    private static int spareCounter = 0;

    public static boolean cheatsEnabled = false;
    public static boolean cameraSupported = false;
    public static boolean supports3D;

    public static boolean vibrationAllowed;
    public static boolean soundAllowed;
    public static int soundVolume;

    /**
     * -1 means not configured; init sets these three codes from properties.
     */
    public static int rightKeyCode = -1;
    public static int leftKeyCode = -1;
    private static int backKeyCode = -1;

    /**
     * Set once the key translation property is present and non-empty, even if its list then fails
     * to parse.
     */
    public static boolean keyTransEnabled = false;
    /**
     * When true, any key release clears pending input instead of clearing that key's held bit.
     */
    private static boolean releaseAllKeys = false;
    /**
     * Milliseconds between two ticks that count as an idle gap; 0 turns the check off.
     */
    public static int idleThreshold = 0;
    public static int clockSpeed = 0;

    public static boolean soundInit = false;
    /**
     * Extra milliseconds slept after every tick, on top of the 60 ms frame pacing.
     */
    private static int tickSleep = 0;
    /**
     * Pixels by which drawHud moves soft key art inward from both screen edges.
     */
    public static int softLabelOffset = 0;

    /**
     * Index of the next brand image to load. It is already incremented while an image is shown, so
     * brand0 is displayed while this is 1.
     */
    private static int brandIndex;
    private static Picture brandImage;
    private static Picture tflImage;
    private static Picture presentsImage;
    /**
     * Keeps the splash background white until a second brand image starts loading.
     */
    private boolean firstDraw = true;
    private Picture logoImage;
    private Picture splashStrip;
    private MessageBox titleBox;

    private String[] cachedTexts;
    static GameData gameScreen;

    /**
     * Set from a property; swaps the side on which drawHud places the label panel and the soft key
     * art.
     */
    public static boolean softkeysReversed;

    /**
     * Saved with savedScore and vibrateEnabled; a finished name entry also writes into it.
     */
    private static String playerName = "";
    /**
     * The first int of the saved record; stopRunning adds one when Clock.gameFinished is set.
     */
    public static int savedScore;
    private static Random seedSource;
    public static String[] texts;

    /**
     * Bits set on press and cleared on release; isKeyHeld tests them.
     */
    private static int heldKeys;
    /**
     * Bits set on press. Any consumer that takes a key clears all of them, so each press is seen
     * by at most one consumer.
     */
    public static int pendingKeys;
    public static int lastKey;
    /**
     * While true, the tick does no game work and paint shows only texts[269].
     */
    private static boolean landscape;

    /**
     * Starts as 50 zeros, which match no keypad code; init replaces it with the parsed property
     * list when that list has an even count.
     */
    public static int[] keyTransMap;
    static boolean pendingFlag;
    static Vector pendingList;
    public static Vector deletedAssets;

    public static String questionSource;
    public static byte[] questionPack;
    public static int photoDelay;
    public static int photoAction;

    static {
        // Seeded from the clock so each run differs; seedRandom can set a fixed seed to repeat a
        // sequence.
        seedSource = new Random(System.currentTimeMillis());
        landscape = false;
        keyTransMap = new int[50];
        pendingFlag = false;
        pendingList = new Vector();
        deletedAssets = new Vector();
        questionSource = "";
    }

    /**
     * instance is set before the thread starts, because repaintNow and loadTextResource go through
     * it.
     */
    public GameCanvas(Main midletInstance) {
        super(midletInstance);
        GameCanvas.midlet = midletInstance;
        GameCanvas.instance = this;
        transitionPending = false;
        (GameCanvas.display = Display.getDisplay(midletInstance)).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Each pass first handles a pending idle trigger, then, unless paused, runs one tick and
     * repaints synchronously. Exceptions from a tick are swallowed so the loop keeps running.
     */
    public final void run() {
        running = true;
        state = 0;
        while (running) {
            long tickStart = System.currentTimeMillis();
            try {
                // An idle gap pauses play. Keys and gameScreen state are dropped, and, unless the
                // state is already 4 or texts are not loaded yet, the current state is saved and
                // the resume prompt is shown. State 11 is left untouched.
                if (idleTriggered) {
                    idleTriggered = false;
                    if (state != 11) {
                        clearKeys();
                        transitionPending = false;
                        if (gameScreen != null) {
                            gameScreen.clearState();
                        }
                        if (state != 4) {
                            BaseCanvas.runSimpleAction(1);
                            if (texts != null) {
                                savedState = state;
                                if (Clock.startTime == 0L) {
                                    Clock.startTime = System.currentTimeMillis();
                                } else {
                                    Clock.startTime = System.currentTimeMillis() + (System.currentTimeMillis() - Clock.startTime);
                                }
                                state = 4;
                            }
                        }
                    }
                }
                if (!paused) {
                    try {
                        // In landscape the whole update is skipped and only the repaint runs,
                        // which shows the landscape message.
                        if (!landscape) {
                            // photoDelay counts ticks down, and the chosen camera command runs
                            // once when it reaches exactly 0. startCamera sets it to 1, so command
                            // 22 runs on the next portrait tick.
                            if (cameraSupported && --photoDelay == 0) {
                                photoDelay = 0;
                                switch (photoAction) {
                                    case 0: {
                                        BaseCanvas.handleCommand(22, null);
                                        break;
                                    }
                                    case 1: {
                                        BaseCanvas.handleCommand(23, null);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            // With a threshold of 3000, a tick arriving 5000 ms after the previous
                            // one, as when the thread did not run for a while, sets the trigger.
                            // States 0, 3 and 4 never trigger.
                            if (idleThreshold > 0) {
                                long now = System.currentTimeMillis();
                                if (!idleTriggered && state != 3 && state != 4 && state != 0) {
                                    idleTriggered = now - lastIdleCheck > idleThreshold;
                                    // While idleSuppressed is set, one trigger is cancelled, and
                                    // that also clears the flag.
                                    if (idleSuppressed && idleTriggered) {
                                        idleTriggered = false;
                                        idleSuppressed = false;
                                    }
                                }
                                lastIdleCheck = now;
                            }
                            if (pendingReset) {
                                pendingReset = BaseCanvas.runSimpleAction(2) == 0;
                            }
                            switch (state) {
                                // init runs again on the next tick if it throws before the state
                                // changes. Here a square screen counts as landscape, because the
                                // test is width >= height.
                                case 0: {
                                    init();
                                    if (getWidth() >= getHeight()) {
                                        landscape = true;
                                        hideNotify();
                                        showNotify();
                                    }
                                    ++tickCount;
                                    break;
                                }
                                case 2: {
                                    updateIntro();
                                    ++tickCount;
                                    break;
                                }
                                case 4: {
                                    // clearKeys also drops lastKey, which consumeAnyKey leaves
                                    // set, so the key that resumes play is not read again by the
                                    // restored screen.
                                    if (consumeAnyKey()) {
                                        state = savedState;
                                        if (loopingTrack != -1) {
                                            BaseCanvas.runAction(3, loopingTrack);
                                        }
                                        clearKeys();
                                        if (gameScreen != null) {
                                            gameScreen.clearState();
                                            gameScreen.needsRepaint = true;
                                        }
                                        GameData.animDelay = 4;
                                    }
                                    ++tickCount;
                                    break;
                                }
                                case 5: {
                                    // Each tick lets showBrandOrSplash either skip or load the
                                    // next brand image once its 2-second interval is up.
                                    showBrandOrSplash(false);
                                    ++tickCount;
                                    break;
                                }
                                case 40: {
                                    // While Clock is active, mode 3 is set again on every tick;
                                    // once it is inactive, the state moves to 10, which this
                                    // switch handles only by counting the tick.
                                    if (Clock.isActive()) {
                                        Clock.setMode(3);
                                        ++tickCount;
                                        break;
                                    }
                                    state = 10;
                                    ++tickCount;
                                    break;
                                }
                                case 41: {
                                    // Moves to state 100 when the timeline finishes, on any key or
                                    // on pending bit 16384. Because of the && chain, no key is
                                    // consumed once the timeline is done. Without 3D support the
                                    // state stays 41.
                                    if (supports3D) {
                                        transitionPending = false;
                                        if (!Timeline.isDone() && !consumeAnyKey() && !consumePendingKey(16384)) {
                                            ++tickCount;
                                            break;
                                        }
                                        state = 100;
                                        idleSuppressed = false;
                                    }
                                    ++tickCount;
                                    break;
                                }
                                case 100: {
                                    if (currentScreen != null) {
                                        currentScreen.update();
                                        gameScreen.advanceCarousel();
                                        String typed;
                                        // Name entry is finished when SoftKeys.update returns a
                                        // string. For target 0 the name replaces the selected
                                        // profile slot, the profiles are saved and the main menu
                                        // is shown.
                                        if (SoftKeys.entryTarget != -1 && (typed = SoftKeys.update()) != null) {
                                            playerName = typed;
                                            // A name another slot has is refused: the error
                                            // screen closes the entry and its select opens it
                                            // again.
                                            if (NameEntry.hasProfile(playerName)) {
                                                gameScreen.showNameTakenDialog();
                                                // This break skips SoftKeys.reset and the tick
                                                // count, so entry stays open behind the error
                                                // dialog.
                                                break;
                                            }
                                            switch (SoftKeys.entryTarget) {
                                                case 0: {
                                                    NameEntry.names[NameEntry.selected] = playerName;
                                                    NameEntry.saveProfiles();
                                                    setScreen(GameData.mainMenu);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            SoftKeys.reset();
                                        }
                                    }
                                    ++tickCount;
                                    break;
                                }
                                default: {
                                    ++tickCount;
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {}
                    // The repaint runs even when the tick threw, so paint shows whatever state the
                    // tick left.
                    repaintNow();
                }
                long elapsed;
                // Frame pacing: a tick that took 25 ms sleeps 35 ms, and one that took 60 ms or
                // more does not sleep. Paused passes also sleep, so a paused loop still cycles
                // about every 60 ms.
                if ((elapsed = System.currentTimeMillis() - tickStart) < 60L) {
                    Thread.sleep(60L - elapsed);
                }
                if (tickSleep > 0) {
                    Thread.sleep(tickSleep);
                }
            } catch (Exception ex) {
            }
        }
        // After the loop ends, the same runSimpleAction(1) call used for the idle pause runs
        // before the MIDlet is destroyed and reports itself destroyed.
        BaseCanvas.runSimpleAction(1);
        GameCanvas.midlet.destroyApp(true);
        GameCanvas.midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // Draws straight to the screen, or, with double buffering, into the full-size bufferImage,
        // which is copied to the screen once everything is drawn.
        final Graphics target = (!doubleBuffer) ? g : (this.bufferImage == null ? (this.bufferImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight)).getGraphics() : this.bufferImage.getGraphics());
        // Landscape draws only texts[269] on black and returns before super.paint. The y centres
        // three lines against screenWidth; for example, a width of 240 with 16-pixel lines gives
        // (240 - 48) >> 1 = 96.
        if (landscape) {
            if (doubleBuffer) {
                if (landscapeBuffer == null) {
                    landscapeBuffer = Image.createImage(BaseCanvas.screenHeight, BaseCanvas.screenWidth);
                }
                Graphics gfx;
                (gfx = landscapeBuffer.getGraphics()).setColor(0x000000);
                gfx.setClip(0, 0, getWidth(), getHeight());
                gfx.fillRect(0, 0, getWidth(), getHeight());
                Font.drawMultilineString(4, gfx, texts[269], 0, BaseCanvas.screenWidth - Font.lineHeight[0] * 3 >> 1);
                g.drawImage(landscapeBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            target.setColor(0x000000);
            target.setClip(0, 0, getWidth(), getHeight());
            target.fillRect(0, 0, getWidth(), getHeight());
            Font.drawMultilineString(4, target, texts[269], 0, BaseCanvas.screenWidth - Font.lineHeight[0] * 3 >> 1);
            return;
        }
        try {
            switch (GameCanvas.state) {
                case 2: {
                    // Both branches draw the strip along the bottom edge, the logo centred 4
                    // pixels from the top and then the title box; only the backdrop differs.
                    if (gameScreen.background != null) {
                        gameScreen.background.draw(target, 0, 0);
                        if (splashStrip != null) {
                            splashStrip.draw(target, 0, BaseCanvas.screenHeight - splashStrip.height);
                        }
                        logoImage.draw(target, BaseCanvas.screenWidth - logoImage.width >> 1, 4);
                        titleBox.draw(target);
                    } else {
                        fillScreen(target, 20333);
                        if (splashStrip != null) {
                            splashStrip.draw(target, 0, BaseCanvas.screenHeight - splashStrip.height);
                        }
                        logoImage.draw(target, BaseCanvas.screenWidth - logoImage.width >> 1, 4);
                        titleBox.draw(target);
                    }
                    // The glow sprites show only while the title box is in state 2; updateIntro
                    // switches the box to 1 once the glow reaches frame 2, which also starts the
                    // blinking prompt.
                    if (gameScreen.leftGlow != null && titleBox.state == 2) {
                        gameScreen.leftGlow.draw(target, 0, 0);
                        gameScreen.rightGlow.draw(target, 0, 0);
                    }
                    final int lineHeight = Font.getLineHeight(0);
                    // texts[43] blinks with bit 2 of tickCount: four ticks on and four off, about
                    // 240 ms each at 60 ms per tick.
                    if (titleBox.state == 1 && (GameCanvas.tickCount & 0x4) != 0x0) {
                        Font.drawString(0, target, texts[43], BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - (lineHeight << 1) - 15, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (Clock.isActive()) {
                        // 250 is a fixed pixel row and is not scaled to the screen height.
                        Font.drawString(0, target, texts[125], BaseCanvas.screenWidth >> 1, 250, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
                case 3:
                case 40:
                case 200: {
                    // States 3, 40 and 200 all show the loading text texts[41], or "..." before
                    // texts are loaded; redrawNow depends on state 3 drawing this.
                    if (GameCanvas.state == 3 && this.getWidth() > this.getHeight()) {
                        g.setColor(0x000000);
                        g.setClip(0, 0, this.getWidth(), this.getHeight());
                        g.fillRect(0, 0, this.getWidth(), this.getHeight());
                        target.setColor(0x000000);
                        target.fillRect(0, 0, BaseCanvas.screenHeight, BaseCanvas.screenWidth);
                        Font.loadFont(4);
                        Font.drawString(4, target, texts == null ? "..." : texts[41], BaseCanvas.screenHeight >> 1, BaseCanvas.screenWidth - Font.lineHeight[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    fillScreen(target, 0);
                    Font.loadFont(4);
                    // The shift binds looser than the minus, so y is (screenHeight - lineHeight) /
                    // 2; for example, (320 - 16) >> 1 = 152.
                    Font.drawString(4, target, texts == null ? "..." : texts[41], BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - Font.lineHeight[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 4: {
                    fillScreen(target, 0);
                    // With bitmap fonts the prompt uses priority 4; otherwise it uses priority 1,
                    // with white set first.
                    if (BaseCanvas.bitmapFonts) {
                        Font.drawString(4, target, texts[43], BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - Font.lineHeight[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    target.setColor(0xFFFFFF);
                    Font.drawString(1, target, texts[43], BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - Font.lineHeight[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 5: {
                    if (firstDraw) {
                        fillScreen(target, 16777215);
                    } else {
                        fillScreen(target, 0);
                    }
                    // The French layout stacks the tfl, brand and presents images, centred
                    // vertically. For heights 100, 40 and 20 on a 320-pixel screen, tflY = (320 -
                    // 100 - 40 - 10) >> 1 = 85, brandY = 125 and presentsY = 125 + 100 + 10 = 235.
                    if (isFrench && brandIndex == 1) {
                        if (brandImage != null && tflImage != null && presentsImage != null) {
                            final int tflY = BaseCanvas.screenHeight - brandImage.height - tflImage.height - (presentsImage.height >> 1) >> 1;
                            tflImage.draw(target, BaseCanvas.screenWidth - tflImage.width >> 1, tflY);
                            final int brandY = tflY + tflImage.height;
                            brandImage.draw(target, BaseCanvas.screenWidth - brandImage.width >> 1, brandY);
                            final int presentsY = brandY + (brandImage.height + (presentsImage.height >> 1));
                            presentsImage.draw(target, BaseCanvas.screenWidth - presentsImage.width >> 1, presentsY);
                        }
                    } else if (brandImage != null) {
                        brandImage.draw(target, BaseCanvas.screenWidth - brandImage.width >> 1, BaseCanvas.screenHeight - brandImage.height >> 1);
                    }
                    // Flag 8 draws the label panel and HUD frame 6 on the soft key side.
                    drawHud(target, 8);
                    break;
                }
                case 11: {
                    fillScreen(target, 0);
                    Font.drawString(4, target, texts[126], BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - Font.lineHeight[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 30: {
                    Clock.paint(target);
                    break;
                }
                case 41: {
                    if (supports3D) {
                        Timeline.paint(target);
                        drawHud(target, 8);
                    }
                    break;
                }
                case 100: {
                    if (GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.paint(target);
                        // While a name is typed, its text sits centred in the first item; an item
                        // 30 pixels high with 14-pixel lines gives 15 - 7 = 8, so it is drawn at
                        // posY + 9.
                        if (SoftKeys.entryTarget != -1) {
                            GameData.nameInputMenu.inputActive = true;
                            final int textOffset = GameData.nameInputMenu.items[0].getHeight() / 2 - Font.getLineHeight(4) / 2;
                            SoftKeys.draw(target, GameData.nameInputMenu.items[0].posY + textOffset + 1);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // The debug overlay draws only when cheats are enabled by property and all its data is
            // present; it is filled afresh on each frame it draws.
            if (GameCanvas.cheatsEnabled && GameData.debugMode) {
                Cheats.update();
            }
            // The title sits at y 0, and each following line is 15 pixels lower than the one
            // before.
            if (GameCanvas.cheatsEnabled && GameData.debugMode && Cheats.title != null && Cheats.values != null) {
                target.setColor(16711680);
                target.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                target.drawString(Cheats.title, 0, 0, 0);
                for (int k = 0; k < Cheats.lines.length; ++k) {
                    target.drawString(Cheats.lines[k], 0, (k + 1) * 15, 0);
                }
            }
        } catch (Exception ex) {}
        // BaseCanvas's paint draws over the state's content on the same target before the buffer,
        // if any, is copied to the screen.
        super.paint(target);
        if (doubleBuffer) {
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The order matters. Screen size and fonts come first, so the loading text can be drawn, then
     * the properties, the saved record and GameData. The text table comes next, because loadTexts
     * uses gameScreen, and finally the sound prompt or the intro.
     */
    private void init() {
        if (getIntProperty("Glu-Canvas-Variance") != -1) {
            // The variance moves every height by the same amount and centerY by half of it; -20 on
            // a 320-pixel screen gives 300 and moves centerY up by 10. particleLimit is the new
            // height in 8.8 fixed point.
            final int newHeight = BaseCanvas.screenHeight + getIntProperty("Glu-Canvas-Variance");
            BaseCanvas.screenHeight = newHeight;
            BaseCanvas.drawHeight = newHeight;
            BaseCanvas.height = newHeight;
            BaseCanvas.centerY += getIntProperty("Glu-Canvas-Variance") / 2;
            GameData.particleLimit = BaseCanvas.screenHeight << 8;
        }
        // Shows the loading text before the fonts and HUD art load.
        redrawNow();
        hudSprites = new Picture(ResourceLoader.loadPacked(65655)).split(9);
        for (int i = 0; i < 16; ++i) {
            Font.loadFont(i);
        }
        if (getIntProperty("Glu-Right-Key-Code") != -1) {
            rightKeyCode = getIntProperty("Glu-Right-Key-Code");
        }
        if (getIntProperty("Glu-Left-Key-Code") != -1) {
            leftKeyCode = getIntProperty("Glu-Left-Key-Code");
        }
        if (getIntProperty("Glu-Back-Key-Code") != -1) {
            backKeyCode = getIntProperty("Glu-Back-Key-Code");
        }
        final String text;
        // Elements are read as pairs of a device key code followed by a keypad code. For each
        // element equal to KEY_NUM1 through KEY_NUM9, the element before it goes into
        // SoftKeys.keyCodes for that digit; for example, "-6 49" stores -6 in keyCodes[0].
        if ((text = getStringProperty("Glu-Key-Trans")) != null && !text.equals("")) {
            keyTransEnabled = true;
            try {
                // space separated list of key codes, used only when it has an even count
                final Vector parts = new Vector();
                int start;
                int space;
                // Splits on single spaces, so two spaces in a row give an empty part, whose
                // parseInt throws and leaves the default map in place.
                for (start = 0; (space = text.indexOf(' ', start)) != -1; start = space + 1) {
                    parts.addElement(text.substring(start, space));
                }
                parts.addElement(text.substring(start));
                final String[] codes = new String[parts.size()];
                parts.copyInto(codes);
                if ((codes.length & 0x1) == 0x0) {
                    final int[] map = new int[codes.length];
                    for (int i = 0; i < map.length; ++i) {
                        map[i] = Integer.parseInt(codes[i]);
                    }
                    keyTransMap = map;
                }
            } catch (Exception ex) {}
            for (int i = 0; i < keyTransMap.length; ++i) {
                switch (keyTransMap[i]) {
                    case KEY_NUM1: {
                        SoftKeys.keyCodes[0] = keyTransMap[i - 1];
                        break;
                    }
                    case KEY_NUM2: {
                        SoftKeys.keyCodes[1] = keyTransMap[i - 1];
                        break;
                    }
                    case KEY_NUM3: {
                        SoftKeys.keyCodes[2] = keyTransMap[i - 1];
                        break;
                    }
                    case KEY_NUM4: {
                        SoftKeys.keyCodes[3] = keyTransMap[i - 1];
                        break;
                    }
                    case KEY_NUM5: {
                        SoftKeys.keyCodes[4] = keyTransMap[i - 1];
                        break;
                    }
                    case KEY_NUM6: {
                        SoftKeys.keyCodes[5] = keyTransMap[i - 1];
                        break;
                    }
                    case KEY_NUM7: {
                        SoftKeys.keyCodes[6] = keyTransMap[i - 1];
                        break;
                    }
                    case KEY_NUM8: {
                        SoftKeys.keyCodes[7] = keyTransMap[i - 1];
                        break;
                    }
                    case KEY_NUM9: {
                        SoftKeys.keyCodes[8] = keyTransMap[i - 1];
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        final String softkeyReverse;
        if ((softkeyReverse = getStringProperty("Glu-Softkey-Reverse")) != null) {
            softkeysReversed = softkeyReverse.equals("true");
        }
        final String cheatsEnable;
        // Only the exact value true turns these on; any other value leaves them at their defaults.
        if ((cheatsEnable = getStringProperty("Glu-Cheats-Enable")) != null && cheatsEnable.equals("true")) {
            cheatsEnabled = true;
        }
        final String useDoubleBuffer;
        if ((useDoubleBuffer = getStringProperty("Glu-Use-Double-Buffer")) != null && useDoubleBuffer.equals("true")) {
            doubleBuffer = true;
        }
        // Only a positive value is taken, so an absent property keeps the idle check off.
        if (getIntProperty("Glu-Idle-Threshold") > 0) {
            idleThreshold = getIntProperty("Glu-Idle-Threshold");
        }
        if (getIntProperty("Glu-Clock-Speed") != 0) {
            clockSpeed = getIntProperty("Glu-Clock-Speed");
        }
        tickSleep = 0;
        if (getIntProperty("Glu-Tick-Sleep") > 0) {
            tickSleep = getIntProperty("Glu-Tick-Sleep");
        }
        final String ignoreNotify;
        if ((ignoreNotify = getStringProperty("Glu-Ignore-Notify")) != null && ignoreNotify.equals("true")) {
            BaseCanvas.notifyIgnored = true;
        }
        final String supportCamera;
        // Only the exact value true turns the camera on. false or an absent property turns it off,
        // and any other value leaves it unchanged, false by default.
        if ((supportCamera = getStringProperty("Glu-Suport-Camera")) != null && supportCamera.equals("true")) {
            cameraSupported = true;
        } else if (supportCamera != null && supportCamera.equals("false")) {
            cameraSupported = false;
        } else if (supportCamera == null) {
            cameraSupported = false;
        }
        final String noVibration;
        // Vibration and sound are allowed unless their property is exactly true; the matching
        // enabled flags start from these.
        if ((noVibration = getStringProperty("Glu-No-Vibration")) != null && noVibration.equals("true")) {
            vibrationAllowed = false;
        } else {
            vibrationAllowed = true;
        }
        vibrateEnabled = vibrationAllowed;
        final String noSound;
        if ((noSound = getStringProperty("Glu-No-Sound")) != null && noSound.equals("true")) {
            soundAllowed = false;
        } else {
            soundAllowed = true;
        }
        soundEnabled = soundAllowed;
        final String initSound;
        if ((initSound = getStringProperty("Glu-Sound-Init")) != null && initSound.equals("true")) {
            soundInit = true;
        } else {
            soundInit = false;
        }
        // An absent property gives a volume of 100.
        if (getIntProperty("Glu-Sound-Volume-Initial") != -1) {
            soundVolume = getIntProperty("Glu-Sound-Volume-Initial");
        } else {
            soundVolume = 100;
        }
        final String support3D;
        // 3D is on when the property is absent or true and off when it is false; any other value
        // leaves the static default, false.
        if ((support3D = getStringProperty("Glu-Suport-3D")) != null && support3D.equals("false")) {
            supports3D = false;
        } else if (support3D == null || support3D.equals("true")) {
            supports3D = true;
        }
        final String releaseAll;
        if ((releaseAll = getStringProperty("Glu-Release-All-Keys")) != null && releaseAll.equals("true")) {
            releaseAllKeys = true;
        }
        if (getIntProperty("Glu-Soft-Lable") != -1) {
            softLabelOffset = getIntProperty("Glu-Soft-Lable");
        }
        // Reads record 1 as an int, a boolean and a UTF string, the same order and store name
        // saveProgress writes. An empty store keeps the defaults, and any read error is ignored.
        String storeName = "WWTBAM2010";
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                final ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                final DataInputStream in;
                savedScore = (in = new DataInputStream(bytes)).readInt();
                vibrateEnabled = in.readBoolean();
                playerName = in.readUTF();
                in.close();
                bytes.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
        try {
            (gameScreen = new GameData(Main.instance.game)).loadBackground();
            gameScreen.loadCommonSprites();
            state = 100;
            idleSuppressed = false;
        } catch (Exception ex) {}
        redrawNow();
        locale = getStringProperty("Glu-Locale");
        // The text file is lang.dat when the locale is absent or uk, and <locale>.dat otherwise,
        // such as fr.dat, which also turns on the French splash layout.
        String textFile = "lang.dat";
        if (locale != null && !locale.equals("uk")) {
            textFile = new StringBuffer().append(locale).append(".dat").toString();
            if (locale.equals("fr")) {
                isFrench = true;
            }
        }
        loadTexts(textFile);
        initGameState();
        startAfterLoad();
        // Resetting the check time keeps the time spent in init from counting as an idle gap on
        // the next tick.
        lastIdleCheck = System.currentTimeMillis();
    }

    /**
     * Restarts the brand sequence from brand0; the forced call loads the first image at once
     * instead of waiting for the 2-second interval.
     */
    public final void startIntro() {
        brandIndex = 0;
        clearKeys();
        state = 5;
        showBrandOrSplash(true);
    }

    /**
     * Called each tick in state 5 with forceAdvance false. Pending bit 64 ends the sequence at
     * once; otherwise, every 2000 ms the next brandN.png is loaded, and a missing or failing image
     * ends it. Ending frees the brand art, shows the loading text, builds the title screen and
     * moves to state 2.
     */
    private void showBrandOrSplash(boolean forceAdvance) {
        boolean needSkip = false;
        if (!forceAdvance && consumePendingKey(64)) {
            needSkip = true;
        } else if ((int) System.currentTimeMillis() - lastBrandAttempt > 2000 || forceAdvance) {
            try {
                if (brandImage != null) {
                    firstDraw = false;
                }
                brandImage = null;
                byte[] brandImg;
                // Only brand0 and brand1 are tried; from index 2 on, the image is null, which ends
                // the sequence.
                if (brandIndex >= 2) {
                    brandImg = null;
                } else {
                    brandImg = ResourceLoader.loadFile(new StringBuffer().append("brand").append(brandIndex).append(".png").toString());
                }
                if (brandImg != null) {
                    brandImage = new Picture(brandImg);
                }
                // The French extra images load together with brand0 and are drawn only while
                // brandIndex is 1, which is the frame brand0 occupies.
                if (isFrench && brandIndex == 0) {
                    byte[] tflImg;
                    if ((tflImg = ResourceLoader.loadFile("tfl.png")) != null) {
                        tflImage = new Picture(tflImg);
                    }
                    byte[] presentsImg;
                    if ((presentsImg = ResourceLoader.loadFile("presents.png")) != null) {
                        presentsImage = new Picture(presentsImg);
                    }
                }
                if (brandImage == null) {
                    needSkip = true;
                }
                brandIndex++;
                lastBrandAttempt = (int) System.currentTimeMillis();
            } catch (Exception ex) {
                needSkip = true;
            }
        }
        if (needSkip) {
            brandImage = null;
            if (isFrench && brandIndex > 0) {
                tflImage = null;
                presentsImage = null;
            }
            System.gc();
            idleSuppressed = false;
            state = 3;
            redrawNow();
            BaseCanvas.runAction(3, 0);
            clearKeys();
            byte[] stripImg;
            if (isFrench) {
                stripImg = ResourceLoader.loadFile("splash_glu_strip_fr.png");
            } else {
                stripImg = ResourceLoader.loadFile("splash_glu_strip.png");
            }
            if (stripImg != null) {
                splashStrip = new Picture(stripImg);
            }
            byte[] logoImg;
            // texts[102] selects the logo: uk uses logo.png, and any other value uses
            // logo_<value>.png.
            if (texts[102].equals("uk")) {
                logoImg = ResourceLoader.loadFile("logo.png");
            } else {
                logoImg = ResourceLoader.loadFile(new StringBuffer().append("logo_").append(texts[102]).append(".png").toString());
            }
            logoImage = new Picture(logoImg);
            titleBox = new MessageBox(null, texts[166], 0, BaseCanvas.centerY, 0, (byte) 0, 0, gameScreen);
            // On screens 160 pixels wide or less, with a locale set and a text language other than
            // en, the title box lines are moved by 2.
            if (locale != null && BaseCanvas.screenWidth <= 160 && !texts[102].equals("en")) {
                titleBox.lineOffset = 2;
            }
            titleBox.setState((byte) 2);
            gameScreen.loadGlowSprites();
            // Both glows are centred on the title box around centerY; with centerY 160, glow
            // height 60 and box height 40, y = 160 - ((60 - 40) >> 1) = 150.
            gameScreen.leftGlow.setPosition(0, BaseCanvas.centerY - (gameScreen.leftGlow.getHeight() - titleBox.getHeight() >> 1));
            gameScreen.rightGlow.setPosition(gameScreen.leftGlow.getWidth(), BaseCanvas.centerY - (gameScreen.leftGlow.getHeight() - titleBox.getHeight() >> 1));
            state = 2;
            clearKeys();
        }
    }

    /**
     * Fills the whole logical screen, limited by whatever clip the Graphics already has.
     */
    public static void fillScreen(final Graphics g, final int color) {
        g.setColor(color);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * With sound allowed, GameData shows its pending screen and the intro does not start from
     * here; without sound, sound is turned off in GameData and the brand sequence starts at once.
     */
    private void startAfterLoad() {
        if (soundAllowed) {
            state = 100;
            gameScreen.showPendingScreen();
            return;
        }
        state = 100;
        try {
            gameScreen.disableSound();
        }
        catch (Exception ex) {}
        startIntro();
    }

    /**
     * Any key leaves the title. It frees the title art, may start the 3D timeline, builds the main
     * menu and opens the profile chooser over it in state 100.
     */
    private void updateIntro() {
        if (consumeAnyKey()) {
            logoImage = null;
            titleBox = null;
            gameScreen.clearGlowSprites();
            splashStrip = null;
            // With 3D support, the loading text shows while Timeline starts, and, when idle checks
            // are on, the first idle trigger after that is absorbed.
            if (supports3D) {
                System.gc();
                state = 3;
                redrawNow();
                Timeline.start();
                System.gc();
                if (idleThreshold > 0) {
                    idleSuppressed = true;
                }
            }
            else {
                System.gc();
            }
            statusSprites = new Picture(ResourceLoader.loadPacked(65614)).split(2);
            gameScreen.buildMainMenu();
            if (gameScreen.background == null) {
                try {
                    gameScreen.loadBackground();
                }
                catch (Exception ex) {}
            }
            clearKeys();
            // Opens the profile chooser titled texts[170] over the main menu; -1 is stored as
            // gameScreen.profileAction.
            openDialog(-1, GameData.mainMenu, texts[170]);
            state = 100;
            redrawNow();
            System.gc();
            state = 100;
            return;
        }
        // (tickCount & 0xA) is zero for 4 of every 16 ticks (those ending 0, 1, 4 and 5 mod 16),
        // so the glow advances on the other 12.
        if (gameScreen.leftGlow != null && titleBox.state == 2 && (tickCount & 0xA) != 0x0) {
            gameScreen.leftGlow.advance();
            gameScreen.rightGlow.advance();
            if (gameScreen.leftGlow.frameIndex >= 2) {
                titleBox.setState((byte) 1);
            }
        }
    }

    /**
     * Loads the text table and sets up everything built from it. A parse failure stops the level
     * setup part way, and the later steps still run.
     */
    private static void loadTexts(final String fileName) {
        redrawNow();
        loadTextResource(new StringBuffer().append("/").append(fileName).toString());
        SoftKeys.reset();
        NameEntry.loadProfiles();
        try {
            // texts[90] gives MAX_LEVEL, and prize values come from texts[70] onward; MAX_LEVEL 15
            // gives 16 prizes read from texts[70] to texts[85]. texts[91] to texts[93] are the
            // three safe levels.
            GameData.prizeValues = new int[(GameData.MAX_LEVEL = Integer.parseInt(texts[90])) + 1];
            GameData.levelNames = new String[GameData.MAX_LEVEL + 1];
            GameData.safeLevels[0] = Integer.parseInt(texts[91]);
            GameData.safeLevels[1] = Integer.parseInt(texts[92]);
            GameData.safeLevels[2] = Integer.parseInt(texts[93]);
            gameScreen.loadMenus();
            setScreen(gameScreen);
            for (int i = 0; i < GameData.prizeValues.length; ++i) {
                GameData.prizeValues[i] = Integer.parseInt(texts[i + 70]);
            }
        }
        catch (Exception ex) {}
        try {
            BaseCanvas.handleCommand(1, texts[164]);
        }
        catch (Exception ex) {}
        Clock.setMode(1);
    }

    /**
     * Flags select the soft key art. Bit 1 or bit 16 moves the label panel to the opposite side,
     * bit 2 or bit 8 shows it on the usual side, bits 1 and 4 pick frame 1 or 2 on one corner, bit
     * 2 draws the confirm key and bit 8 draws frame 6 on the other corner, and bit 16 draws the
     * delete key.
     */
    public static void drawHud(final Graphics g, final int flags) {
        // With a 240-pixel screen, 20-pixel sprites and no label offset, the corners are x 1 and x
        // 219; y leaves the sprite's bottom one pixel past the screen edge.
        final int leftX = 1 + softLabelOffset;
        final int rightX = BaseCanvas.screenWidth - hudSprites[0].width - 1 - softLabelOffset;
        final int y = BaseCanvas.screenHeight - hudSprites[0].height + 1;
        if ((flags & 1) == 0 && (flags & 0x10) == 0) {
            if ((flags & 8) != 0 || (flags & 2) != 0) {
                if (softkeysReversed) {
                    GameData.labelPanel.drawFrame(g, 1, BaseCanvas.screenWidth - GameData.labelPanel.getWidth() - softLabelOffset, BaseCanvas.screenHeight - GameData.labelPanel.getHeight());
                } else {
                    GameData.labelPanel.drawFrame(g, 0, softLabelOffset, BaseCanvas.screenHeight - GameData.labelPanel.getHeight());
                }
            }
        } else if (gameScreen != null) {
            if (!softkeysReversed) {
                GameData.labelPanel.drawFrame(g, 1, BaseCanvas.screenWidth - GameData.labelPanel.getWidth() - softLabelOffset, BaseCanvas.screenHeight - GameData.labelPanel.getHeight());
            } else {
                GameData.labelPanel.drawFrame(g, 0, softLabelOffset, BaseCanvas.screenHeight - GameData.labelPanel.getHeight());
            }
        }
        if ((flags & 1) != 0) {
            hudSprites[1].draw(g, softkeysReversed ? leftX : rightX, y);
        } else if ((flags & 4) != 0) {
            hudSprites[2].draw(g, softkeysReversed ? leftX : rightX, y);
        }
        if ((flags & 2) != 0) {
            GameData.drawSoftKey(g, 64, GameData.confirmIcon);
        } else if ((flags & 8) != 0) {
            hudSprites[6].draw(g, softkeysReversed ? rightX : leftX, y);
        }
        if ((flags & 0x10) != 0) {
            GameData.drawSoftKey(g, 128, GameData.deleteIcon);
        }
    }

    /**
     * paint reads the static state, so it is switched to 3 only for one synchronous repaint,
     * showing the loading text, and then restored; it must be called where blocking until the
     * paint ends is acceptable.
     */
    public static void redrawNow() {
        final int oldState = GameCanvas.state;
        GameCanvas.state = 3;
        repaintNow();
        GameCanvas.state = oldState;
    }

    /**
     * If the packed resource is missing, cornerIcons keeps its previous value.
     */
    public static void loadCornerIcons() {
        byte[] data;
        if ((data = ResourceLoader.loadPacked(65558)) != null) {
            cornerIcons = new Picture(data).split(7);
        }
    }

    public static void unloadCornerIcons() {
        GameCanvas.cornerIcons = null;
    }

    /**
     * Runs the same load tail as init, then drops cachedTexts and gameScreen.menuCache before
     * restarting through startAfterLoad.
     */
    public final void resetToTitle(final int n) {
        loadTexts(null);
        initGameState();
        cachedTexts = null;
        gameScreen.menuCache = null;
        startAfterLoad();
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
    }

    /**
     * Writes the int, boolean and UTF string in the order init reads them. The first save adds
     * record 1, and later saves overwrite it; any failure returns false.
     */
    public static boolean saveProgress(final int n) {
        final String storeName = "WWTBAM2010";
        try {
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(savedScore);
            out.writeBoolean(vibrateEnabled);
            out.writeUTF(playerName);
            final byte[] record = bytes.toByteArray();
            out.close();
            bytes.close();
            if (store.getNumRecords() <= 0) {
                store.addRecord(record, 0, record.length);
            }
            else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static void seedRandom(final long seed) {
        seedSource.setSeed(seed);
    }

    /**
     * A bound of 0 returns 0 instead of throwing.
     */
    public static int randomInt(final int bound) {
        if (bound == 0) {
            return 0;
        }
        // Math.abs keeps the remainder non-negative; nextInt() % bound lies in (-bound, bound), so the result
        // lies in [0, |bound|).
        return Math.abs(seedSource.nextInt() % bound);
    }

    /**
     * Returns the full int range, including negative values.
     */
    public static int nextRawRandom() {
        return seedSource.nextInt();
    }

    public static void applyColor(final Graphics g, final int color) {
        g.setColor(color);
    }

    /**
     * Any failure is ignored, including a store that does not exist.
     */
    public static void deleteRecordStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }

    /**
     * Deletes the store first so it is rewritten as a single record. The setRecord branch is
     * reached only when the delete failed but the store opened with records in it.
     */
    public static void saveRecordStore(final String name, final byte[] data) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
        final RecordStore store;
        if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        }
        else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Opens without creating, so a missing store throws, which loadAsset turns into null.
     */
    public static byte[] loadRecordStore(final String name) throws Exception {
        final RecordStore store;
        final byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        store.closeRecordStore();
        return record;
    }

    public static byte[] loadRecord(final String name, final int index) throws Exception {
        final RecordStore store;
        // Entry index is stored in record index + 1, as record ids start at 1.
        final byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(index + 1);
        store.closeRecordStore();
        return record;
    }

    // entry index lives in record index + 1; missing records before it are padded with empty ones
    public static void saveRecord(final String name, final int index, final byte[] data) throws Exception {
        final RecordStore store;
        int numRecords;
        // Adds empty records until entry index is next, so the new record receives id index + 1.
        if ((numRecords = (store = RecordStore.openRecordStore(name, true)).getNumRecords()) <= index) {
            // With one record present and index 3, two empty records become ids 2 and 3, and the
            // data lands at id 4. This holds only while the store's ids run from 1 with no gaps.
            for (; numRecords < index; ++numRecords) {
                store.addRecord(null, 0, 0);
            }
            store.addRecord(data, 0, data.length);
        }
        else {
            store.setRecord(index + 1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * The resource holds an int count followed by that many UTF strings. A read error leaves texts
     * null or partly filled.
     */
    private static void loadTextResource(final String name) {
        try {
            final InputStream resourceAsStream = instance.getClass().getResourceAsStream(name);
            final DataInputStream in;
            texts = new String[(in = new DataInputStream(resourceAsStream)).readInt()];
            for (int i = 0; i < texts.length; ++i) {
                texts[i] = in.readUTF();
            }
            in.close();
        }
        catch (Exception ex) {}
    }

    /**
     * An id at or past the end gives a "No text" string instead of throwing; a negative id still
     * throws.
     */
    public static String getText(final int id) {
        if (id < texts.length) {
            return texts[id];
        }
        return new StringBuffer().append("No text: ").append(id).toString();
    }

    /**
     * Each argument replaces the next remaining %U in order, so "Win %U of %U" with 5 and 15 gives
     * "Win 5 of 15". Extra arguments with no %U left change nothing.
     */
    public static String formatText(final int id, final String[] args) {
        String text = new String(getText(id));
        if (args.length == 1) {
            text = replacePlaceholder(text, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; ++i) {
                text = replacePlaceholder(text, "%U", args[i]);
            }
        }
        return text;
    }

    /**
     * Only the first occurrence is replaced; text without the placeholder comes back as it is.
     */
    private static String replacePlaceholder(final String text, final String placeholder, final String value) {
        final int index;
        final String result;
        if ((index = text.indexOf(placeholder)) != -1) {
            result = new StringBuffer().append(text.substring(0, index)).append(value)
                    .append(text.substring(index + placeholder.length())).toString();
        } else {
            result = text;
        }
        return result;
    }

    /**
     * Greedy wrapping: pieces from nextWrapIndex are added to the line until it gets too wide, and
     * the line then falls back to the last width that fit. With one width unit per character and
     * maxWidth 5, "ab cd ef" gives "ab cd" and "ef"; empty text gives one empty line.
     */
    public static String[] wrapText(final String text, final int maxWidth, final int priority) {
        final Vector lineList = new Vector();
        int lineStart = 0;
        final int length = text.length();
        String line = null;
        while (true) {
            int end = lineStart;
            final int newline = text.indexOf('\n', end);
            while (true) {
                final int lastEnd = end;
                final String previousLine = line;
                end = nextWrapIndex(text, end);
                // The first newline after the line start ends the line even if more would fit.
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(lineStart, end).trim();
                if (Font.stringWidth(priority, line) > maxWidth) {
                    // lastEnd == lineStart means this is the first piece tried on the line, so there is no
                    // shorter earlier line to fall back to.
                    if (lastEnd == lineStart) {
                        // a single word is too wide: cut it to the longest prefix that fits
                        int i = line.length() - 1;
                        while (true) {
                            // If not even one character fits, the too-wide line is kept whole and
                            // the wrap moves past it.
                            if (i <= 0) {
                                break;
                            }
                            final String part = line.substring(0, i);
                            if (Font.stringWidth(priority, part) <= maxWidth) {
                                end = lastEnd + i;
                                line = part;
                                break;
                            }
                            --i;
                        }
                    }
                    else {
                        end = lastEnd;
                        line = previousLine;
                    }
                }
                else if (end == newline) {
                    // The newline itself is skipped, so the next line starts after it.
                    ++end;
                }
                else if (end < length) {
                    // The line still fits and text remains, so the next piece is tried.
                    continue;
                }
                lineList.addElement(line);
                lineStart = end;
                // More text remains: start a new line from lineStart.
                if (end < length) {
                    break;
                }
                final String[] lines = new String[lineList.size()];
                lineList.copyInto(lines);
                return lines;
            }
        }
    }

    /**
     * Returns the end of the next piece. That is just past the next space, just before a wide
     * character, or one past start when the character at start is wide, so each wide character is
     * its own piece.
     */
    private static int nextWrapIndex(final String text, int start) {
        if (start < text.length() && isWideChar(text.charAt(start))) {
            return start + 1;
        }
        int space;
        // indexOf returns 0 only when the space is at the very start of the string, so this skips
        // leading spaces only when start is 0.
        while ((space = text.indexOf(' ', start)) == 0) {
            ++start;
        }
        int end;
        if ((end = space) == -1) {
            end = text.length();
        }
        else {
            ++end;
        }
        for (int j = start + 1; j < end; ++j) {
            if (isWideChar(text.charAt(j))) {
                return j;
            }
        }
        return end;
    }

    // CJK, Hangul and full-width ranges, where a line may break after any character
    private static boolean isWideChar(final int c) {
        // Upper bounds are exclusive; text without these characters breaks only at spaces.
        if ((c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the trimmed value, or null when the property is absent.
     */
    public static String getStringProperty(final String name) {
        final String value;
        if ((value = GameCanvas.midlet.getAppProperty(name)) != null) {
            return value.trim();
        }
        return null;
    }

    /**
     * Returns -1 when the property is absent, so a property set to -1 cannot be told apart from a
     * missing one; a value that is not an integer throws NumberFormatException to the caller.
     */
    private static int getIntProperty(final String name) {
        final String value;
        if ((value = GameCanvas.midlet.getAppProperty(name)) != null) {
            return Integer.parseInt(value.trim());
        }
        return -1;
    }

    public static int randomIndex(final int bound) {
        // Unlike randomInt, a bound of 0 throws ArithmeticException here.
        return Math.abs(keyRand.nextInt() % bound);
    }

    public static boolean isKeyHeld(final int mask) {
        if ((heldKeys & mask) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * A match clears every pending bit, not only the masked ones, so other keys pressed in the
     * same tick are lost.
     */
    public static boolean consumePendingKey(final int mask) {
        if ((pendingKeys & mask) != 0x0) {
            pendingKeys = 0;
            return true;
        }
        return false;
    }

    public static boolean consumeAnyKey() {
        if (pendingKeys != 0) {
            pendingKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * heldKeys is left as it is; only key releases clear it.
     */
    public static void clearKeys() {
        lastKey = 0;
        pendingKeys = 0;
    }

    /**
     * Key -10 sets bit 0x40, which showBrandOrSplash treats as a skip. The configured back key and
     * keys -11 and -8 set bit 0x80, and other keys get their mask from getKeyMask.
     */
    public final synchronized void keyPressed(final int keyCode) {
        if (keyCode == -10) {
            heldKeys |= 0x40;
            pendingKeys |= 0x40;
            lastKey = keyCode;
            return;
        }
        if (backKeyCode != -1 && keyCode == backKeyCode) {
            heldKeys |= 0x80;
            pendingKeys |= 0x80;
            lastKey = keyCode;
            return;
        }
        if (keyCode != -11 && keyCode != -8) {
            try {
                // While BaseCanvas.enabled is set, a key equal to BaseCanvas.offsetX or offsetY
                // clears input instead of being recorded.
                if (BaseCanvas.enabled && (keyCode == BaseCanvas.offsetX || keyCode == BaseCanvas.offsetY)) {
                    clearKeys();
                    return;
                }
                final int mask = getKeyMask(keyCode);
                heldKeys |= mask;
                pendingKeys |= mask;
                lastKey = keyCode;
                // In state 100 gameScreen also gets the press at once, on the event thread,
                // besides the bits the tick reads later.
                if (GameCanvas.state == 100 && GameCanvas.gameScreen != null) {
                    GameCanvas.gameScreen.keyPressed(keyCode, mask);
                }
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
        heldKeys |= 0x80;
        pendingKeys |= 0x80;
        lastKey = keyCode;
    }

    public final synchronized void keyReleased(final int keyCode) {
        try {
            if (BaseCanvas.enabled && (keyCode == BaseCanvas.offsetX || keyCode == BaseCanvas.offsetY)) {
                clearKeys();
                return;
            }
            // With this option, held bits are never cleared by a release.
            if (releaseAllKeys) {
                clearKeys();
                return;
            }
            final int mask = getKeyMask(keyCode);
            heldKeys &= ~mask;
        }
        catch (Exception ex) {}
    }

    /**
     * Ignored until init has moved the state past 0. Wider than tall enters landscape, and taller
     * than wide leaves it; a square size changes nothing here.
     */
    public final void sizeChanged(final int width, final int height) {
        if (GameCanvas.state > 0) {
            if (width > height) {
                landscape = true;
                hideNotify();
                showNotify();
                return;
            }
            if (width < height && GameCanvas.landscape) {
                landscape = false;
                hideNotify();
                showNotify();
            }
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so callers see the frame drawn
     * before they go on.
     */
    private static void repaintNow() {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    // swaps the PNG's PLTE chunk (length, type, data and CRC) for the given chunk bytes
    public static byte[] replacePngPalette(final byte[] png, final byte[] chunk) {
        // If no PLTE type is found, start keeps its initial value.
        int start = 37;
        for (int i = 0; i < png.length - 4; ++i) {
            if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
                start = i;
                break;
            }
        }
        // The 4-byte big-endian chunk length sits just before the type, so chunkStart points at the start
        // of the whole chunk.
        final int chunkStart = start - 4;
        int chunkLength = (png[chunkStart] & 0xFF) << 24 | (png[chunkStart + 1] & 0xFF) << 16 | (png[chunkStart + 2] & 0xFF) << 8 | png[chunkStart + 3] & 0xFF;
        // Adds 12 for length, type and CRC fields, so chunkLength spans the whole old chunk; e.g. a
        // 768-byte palette gives 780 bytes replaced.
        chunkLength += 12;
        // The caller's chunk must already hold its own length, type and CRC, since it is copied as
        // it is. A 1000-byte PNG with a 48-byte palette (60 bytes replaced) and a 72-byte new
        // chunk gives 1012 bytes.
        final byte[] result = new byte[png.length - chunkLength + chunk.length];
        System.arraycopy(png, 0, result, 0, chunkStart);
        System.arraycopy(chunk, 0, result, chunkStart, chunk.length);
        System.arraycopy(png, chunkStart + chunkLength, result, chunkStart + chunk.length, png.length - (chunkStart + chunkLength));
        return result;
    }

    /**
     * For example, 25 on a 320-pixel screen gives 80.
     */
    public static int percentOfHeight(final int value) {
        return value * BaseCanvas.screenHeight / 100;
    }

    public static int toFixedScale(final int value, final int scale) {
        // The scale argument is ignored; the result is value*256/25600, i.e. value as a fraction of 100 in
        // 8.8 fixed point, value itself in 8.8 form, so 50 (12800) gives 128.
        return (value << 8) / 25600;
    }

    public static int fixedRatio(final int value, final int divisor) {
        // Returns value/divisor in 8.8 fixed point, e.g. 3 and 4 give 192.
        return (value << 8) / divisor;
    }

    public static int fixedMultiply(final int value, final int multiplier) {
        // Multiplies by an 8.8 fixed-point factor, e.g. value=200 with 128 (0.5) gives 100.
        return multiplier * value >> 8;
    }

    /**
     * Clearing idleTriggered too keeps a trigger from before the pause from pausing play again at
     * once.
     */
    public static void unpause() {
        GameCanvas.paused = false;
        GameCanvas.idleTriggered = false;
    }

    /**
     * The loop notices the cleared flag at the end of its current pass.
     */
    public static void stopRunning() {
        if (Clock.gameFinished) {
            ++savedScore;
            Clock.gameFinished = false;
        }
        running = false;
    }

    /**
     * Setting the screen that is already current changes nothing beyond clearing
     * GameData.transitionActive; keys are cleared only on a real change.
     */
    public static void setScreen(final Options screen) {
        GameData.transitionActive = false;
        if (GameCanvas.currentScreen != screen) {
            if (GameCanvas.currentScreen != null) {
                GameCanvas.currentScreen.setVisible(false);
            }
            if (screen == GameData.mainMenu) {
                initMainMenu();
                System.gc();
            }
            else if (screen == GameCanvas.gameScreen.profilesMenu) {
                GameCanvas.gameScreen.profilesMenu.cursor = 0;
            }
            screen.show();
            GameCanvas.currentScreen = screen;
            clearKeys();
        }
    }

    /**
     * With Clock active, the cursor goes to the last item whose first line equals texts[256]; if
     * none matches, the cursor is left where it was.
     */
    public static void initMainMenu() {
        if (Clock.isActive()) {
            for (int i = 0; i < GameData.mainMenu.items.length; ++i) {
                if (GameData.mainMenu.items[i].lines[0].equals(texts[256])) {
                    GameData.mainMenu.cursor = i;
                }
            }
        }
        else {
            GameData.mainMenu.cursor = 0;
        }
        GameData.scrollOffset = 0;
        GameData.mainMenu.scrollOffset = 0;
        GameData.mainMenu.setActionEnabled((byte) 0, true);
    }

    /**
     * Draws with font priority 13 in white, with its bottom centred on x and y.
     */
    public static void drawLabel(final Graphics g, final String text, final int x, final int y, final int anchor) {
        g.setColor(16777215);
        Font.drawString(13, g, text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // the data holds up to 16 length-prefixed chunks; returns the requested one
    public static byte[] extractChunk(final int index, final byte[] data) {
        byte[] chunk = null;
        try {
            final ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            final DataInputStream in = new DataInputStream(bytes);
            for (int i = 0; i < 16; ++i) {
                final int length = in.readInt();
                if (index == i) {
                    chunk = new byte[length];
                    in.read(chunk, 0, chunk.length);
                    break;
                }
                in.skip(length);
                chunk = null;
            }
            bytes.close();
            return chunk;
        }
        catch (Exception ex) {}
        return chunk;
    }

    /**
     * The store name is texts[102] followed by the name, so each language keeps its own assets.
     */
    public static byte[] loadAsset(final String name) {
        try {
            return loadRecordStore(new StringBuffer().append(texts[102]).append(name).toString());
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Removes the name from deletedAssets, deletes its store and saves progress, ignoring any
     * failure.
     */
    public static void deleteAsset(final String name) {
        try {
            GameCanvas.deletedAssets.removeElement(name);
            deleteRecordStore(new StringBuffer().append(texts[102]).append(name).toString());
            saveProgress(0);
        }
        catch (Exception ex) {}
    }

    /**
     * A new chooser is built on each call from NameEntry.names. GameData.dialogFlag enables action
     * 1 for this one dialog and is then reset to false.
     */
    public static void openDialog(final int returnTo, final MenuScreen parent, final String title) {
        gameScreen.profileAction = returnTo;
        GameData.profileChooser = new MenuScreen(Main.instance.game);
        NameEntry.prepare();
        GameData.profileChooser.initList(title, null, NameEntry.names, true, 0, gameScreen);
        GameData.profileChooser.attachOverlay(parent, Main.instance.game);
        GameData.profileChooser.setActionEnabled((byte) 1, GameData.dialogFlag);
        GameData.dialogFlag = false;
        setScreen(GameData.profileChooser);
    }

    public static int scaleUp(final int value) {
        // Integer division truncates, so 7 gives 10.
        return value * 150 / 100;
    }

    /**
     * A font metric that BaseCanvas reads while its class loads: 0 is the descent of the ladder's
     * font (priority 13), which its callers add as a small offset; any other number is the line
     * height of that font priority.
     */
    public static int getMetric(final int metric) {
        final int priority = metric == 0 ? 13 : metric;
        Font.loadFont(BaseCanvas.priorities[priority]);
        return metric == 0 ? Font.getLineHeight(priority) - Font.getBaseline(priority) : Font.getLineHeight(priority);
    }

    /**
     * Reloads the background. When texts[0] is "0", texts[1] to texts[5] are parsed as sprite ids
     * for MessageBox slots 2 to 6.
     */
    private static void initGameState() {
        try {
            gameScreen.background = null;
            gameScreen.loadBackground();
        }
        catch (Exception ex) {}
        if (texts[0].equals("0")) {
            for (int i = 0; i < 5; ++i) {
                MessageBox.setSprite(i + 2, Integer.parseInt(getText(i + 1)));
            }
        }
        System.gc();
    }

    /**
     * Gives day/month/year with no zero padding and only the last two digits of the year; Calendar
     * months start at 0, hence the +1.
     */
    public static String currentDateString() {
        final Calendar calendar = Calendar.getInstance();
        final String year = new StringBuffer().append("").append(calendar.get(Calendar.YEAR)).toString();
        return new StringBuffer().append("").append(calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(calendar.get(Calendar.MONTH) + 1)
                .append("/").append(year.substring(year.length() - 2, year.length())).toString();
    }

    /**
     * Makes the same runSimpleAction(1) call as the idle pause, shows the loading text in state
     * 200, and makes the next portrait tick issue camera command 22.
     */
    public static void startCamera() {
        BaseCanvas.runSimpleAction(1);
        loopingTrack = -1;
        state = 200;
        redrawNow();
        photoDelay = 1;
        photoAction = 0;
    }

    /**
     * With no captured photo it saves or discards according to usePhotoSave; otherwise it opens
     * the photo choice menu. Either way control returns to state 100.
     */
    public static void doneTakingPhoto() {
        System.out.println("doneTakingPhoto");
        if (capturedPhoto == null) {
            if (usePhotoSave) {
                GameData.savePhoto();
            } else {
                GameData.discardPhoto();
            }
        } else {
            setScreen(GameData.photoChoiceMenu);
        }
        state = 100;
    }
}
