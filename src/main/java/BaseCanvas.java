/*
 * Full-screen GameCanvas at a fixed 240 by 320 logical size that holds screen metrics, fonts and
 * lookup tables for the rest of the program. The constructor fills the static dimensions and
 * derived positions that other code reads. The static initializer creates a MusicPlayer when the
 * class loads. showNotify and hideNotify toggle GameCanvas.paused and, unless notifyIgnored is set,
 * hideNotify stops music through runAction. runAction dispatches numbered sound actions,
 * handleCommand dispatches numbered platform requests, and getKeyMask turns key codes into
 * single-bit masks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends javax.microedition.lcdui.game.GameCanvas implements Renderable, Drawable
{
  public static String videoUrl = "capture://video";
  
  public static Main midlet;
  public static int width;
  public static int height;
  public static int drawWidth;
  public static int drawHeight;
  public static int screenWidth;
  public static int screenHeight;
  public static int centerY;
  public static int bottomY;
  public static boolean bitmapFonts = true;
  public static final Font[] fonts =
  {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
  public static final int[] offsets =
  {
    -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 
    0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 
    -1, 0, -1, 0, -1, 0, -1, 0, -1, 0 };
  public static int[] fontTypes =
  { 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static int[] priorities =
  { 4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
  public static final int[] fontResources =
  { 131072, 131073, 131072, 131073, 131072, 131073, 131072, 131073, 131072, 131073, 131072, 131073, 131072, 131073, 131072, 131073, 131072, 131073, 131072, 131073, 131072, 131073, 131074, 131075, 131074, 131075, 131074, 131075, 131072, 131073, 131072, 131073 };
  public static final int[] fontVariants =
  { 0, -1, 1, -1, 2, -1, 3, -1, 4, 131081, 5, 131077, 6, 131076, 7, 131083, 8, 131079, 9, 131087, 10, 131084, 11, 131081, 12, 131077, 13, 131079, 14, 131078, 15, 131088 };
  /**
   * Evaluated during class initialization, so GameCanvas.getMetric is called as soon as this class loads.
   */
  public static final int ladderDescent = GameCanvas.getMetric(0);
  public static final int ladderRowHeight = GameCanvas.getMetric(13);
  public static final byte[] sizes =
  { 6, 14, 20, 20, 20, 20 };
  public static boolean[] enabledChannels =
  { true, true, true, true };
  public static String[] strings;
  private static String[] codes =
  { "2", "8", "4", "6", "1", "3", "7", "9" };
  public static int[] pixelBuffer;
  /**
   * Runs at class load, after the static fields above it have been initialized in textual order.
   */
  static
  {
    new MusicPlayer();
  }
  public static boolean notifyIgnored = false;
  public static int offsetX = -11;
  public static int offsetY = -8;
  public static boolean enabled = true;
  
  public BaseCanvas(Main main)
  {
    super(false);
    setFullScreenMode(true);
    midlet = main;
    width = 240;
    height = 320;
    screenWidth = width;
    screenHeight = height;
    drawWidth = screenWidth;
    drawHeight = screenHeight;
    // For example, if GameCanvas.getMetric(9) returns 10, centerY is 160 + 10 + 5 = 175.
    centerY = height / 2 + GameCanvas.getMetric(9) + 5;
    bottomY = height - 100;
    // Shifting left by 8 scales the height by 256: 320 becomes 81920.
    GameData.particleLimit = (height << 8);
    // The property is only printed, not used further.
    String encodings = System.getProperty("video.snapshot.encodings");
    System.out.println("media " + encodings);
  }
  
  /**
   * Null is ignored, and setCurrent is skipped when d is already shown.
   */
  public final void setScreen(Displayable d)
  {
    if (d == null) {
      return;
    }
    Displayable current = Display.getDisplay(midlet).getCurrent();
    if (current != d) {
      Display.getDisplay(midlet).setCurrent(d);
    }
  }
  
  public void showNotify()
  {
    // While notifyIgnored is set, showing and hiding the canvas changes nothing here.
    if (!notifyIgnored)
    {
      if (GameCanvas.currentScreen != null) {
        GameCanvas.currentScreen.onShow();
      }
      GameCanvas.paused = false;
    }
  }
  
  protected void hideNotify()
  {
    if (!notifyIgnored)
    {
      // Action 1 stops music, but only if GameCanvas.soundAllowed is set, since runAction returns early
      // otherwise.
      runAction(1, 0);
      GameCanvas.idleTriggered = true;
      GameCanvas.paused = true;
    }
  }
  
  public void paint(Graphics g) {}
  
  public static void vibrate(int duration)
  {
    try
    {
      if ((GameCanvas.vibrationAllowed) && (enabledChannels[1])) {
        Display.getDisplay(Main.instance).vibrate(duration);
      }
    }
    catch (Exception ce) {}
  }
  
  public static int runSimpleAction(int action)
  {
    return runAction(action, 0);
  }
  
  /**
   * Codes: 0 initializes players unless GameCanvas.soundInit is set, 1 stops, 2 returns 1 if playback is
   * ready and 0 otherwise, 3 plays data if channel 0 is enabled. Unknown codes and a false
   * GameCanvas.soundAllowed return 0.
   */
  public static int runAction(int action, int data)
  {
    if (!GameCanvas.soundAllowed) {
      return 0;
    }
    switch (action)
    {
    case 0: 
      if (!GameCanvas.soundInit) {
        MusicPlayer.initPlayers();
      }
      break;
    case 1: 
      MusicPlayer.stop();
      break;
    case 3: 
      if (enabledChannels[0]) {
        MusicPlayer.play(data);
      }
      break;
    case 2: 
      return MusicPlayer.isPlaybackReady() ? 1 : 0;
    }
    return 0;
  }
  
  /**
   * Always returns 0; failures of platformRequest are swallowed.
   */
  public static int handleCommand(int action, String url)
  {
    switch (action)
    {
    case 1: 
      bitmapFonts = url.equals("1");
      break;
    case 0: 
      try
      {
        GameCanvas.midlet.platformRequest(url);
      }
      catch (Exception ex) {}
      break;
    case 22: 
      Commands.execute(22);
      break;
    case 23: 
      Commands.execute(23);
      break;
    case 24: 
      Commands.execute(24);
    }
    return 0;
  }
  
  public final int getKeyMask(int keyCode)
  {
    // 6 and 7 are turned into -6 and -7 so they share the soft key checks below.
    if (keyCode == 6) {
      keyCode = -6;
    } else if (keyCode == 7) {
      keyCode = -7;
    }
    // KEY_NUM5 is checked before translation, so keyTransMap cannot redirect it.
    if (keyCode == 53) {
      return 16;
    }
    // Left soft gives 64 and right gives 128, swapped when GameCanvas.softkeysReversed is set.
    if ((keyCode == -6) || ((GameCanvas.leftKeyCode != -1) && (keyCode == GameCanvas.leftKeyCode))) {
      return GameCanvas.softkeysReversed ? 128 : 64;
    }
    if ((keyCode == -7) || ((GameCanvas.rightKeyCode != -1) && (keyCode == GameCanvas.rightKeyCode))) {
      return GameCanvas.softkeysReversed ? 64 : 128;
    }
    // keyTransMap holds from/to pairs and the first match wins; a pair {35, 50} turns 35 into
    // KEY_NUM2 and so into mask 1.
    if (GameCanvas.keyTransEnabled) {
      for (int i = 0; i < GameCanvas.keyTransMap.length; i += 2) {
        if (GameCanvas.keyTransMap[i] == keyCode)
        {
          keyCode = GameCanvas.keyTransMap[(i + 1)];
          break;
        }
      }
    }
    // Number keys 2, 8, 4 and 6 give direction bits 1, 2, 4 and 8, 5 gives 16, corners 1, 3, 7 and
    // 9 give 256 to 2048, and star gives 4096.
    switch (keyCode)
    {
    case 53: 
      return 16;
    case 50: 
      return 1;
    case 56: 
      return 2;
    case 52: 
      return 4;
    case 54: 
      return 8;
    case 49: 
      return 256;
    case 51: 
      return 512;
    case 55: 
      return 1024;
    case 57: 
      return 2048;
    case 42: 
      return 4096;
    }
    // Otherwise the platform game actions UP, DOWN, LEFT, RIGHT and FIRE give the same five bits,
    // and any other key gives 8192.
    switch (getGameAction(keyCode))
    {
    case Canvas.UP: 
      return 1;
    case Canvas.DOWN: 
      return 2;
    case Canvas.LEFT: 
      return 4;
    case Canvas.RIGHT: 
      return 8;
    case Canvas.FIRE: 
      return 16;
    }
    return 8192;
  }
  
  /**
   * pixelBuffer must already hold at least width ints; only its first width entries are set, and
   * drawRGB processes alpha, so the top byte of color acts as transparency.
   */
  public static void drawColorStrip(Graphics g, int color, int x, int y, int width, int height)
  {
    for (int i = 0; i < width; ++i) {
      pixelBuffer[i] = color;
    }
    g.drawRGB(pixelBuffer, 0, 0, x, y, width, height, true);
  }
}
