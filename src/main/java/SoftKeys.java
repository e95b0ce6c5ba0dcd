/*
 * Multi-tap text entry: key '1' to '9' at index i cycles through the characters of texts[145 + i],
 * writing into a nine-char buffer of which eight positions are used. reset allocates the buffer
 * and must run first. Each update call reads keys, lowers repeatTimer by 60, and returns the
 * trimmed text only when mask 64 is consumed while the entry is not blank. Mask 128 erases
 * characters or, with nothing typed, resets and switches screens. draw shows the trimmed text
 * centered with a blinking caret.
 */
import javax.microedition.lcdui.Graphics;

public final class SoftKeys
{
  public static final int[] digitKeys =
  { '1', '2', '3', '4', '5', '6', '7', '8', '9' };
  static final int[] keyCodes =
  { 'w', 'e', 'r', 's', 'd', 'f', 'z', 'x', 'c' };
  private static String text;
  private static char[] chars;
  private static int textLength;
  private static int cursor;
  private static int charIndex;
  private static int repeatTimer;
  private static int lastKeyIndex;
  public static int entryTarget = -1;
  private static boolean blank = false;
  private static boolean dirty = false;
  private static boolean usingDefault = false;
  
  public static void reset()
  {
    entryTarget = -1;
	text = null;
    chars = new char[9];
    textLength = 0;
    cursor = 0;
    lastKeyIndex = 0;
    repeatTimer = 0;
    charIndex = 0;
    blank = true;
    dirty = true;
    GameCanvas.clearKeys();
  }
  
  public static String update()
  {
    if (dirty)
      text = new String(chars).trim();
    // The entry counts as blank when nothing is typed or the text equals texts[169]; mask 64
    // is accepted only when it is not blank.
    if (dirty && ((textLength == 0) || (text.equals(GameCanvas.texts[169]))))
    {
		blank = true;
		if (text.equals(GameCanvas.texts[169]))
			usingDefault = true;
		else
			usingDefault = false;
    }
    else
      blank = false;
	if (GameCanvas.consumePendingKey(64) && !blank)
	{
		chars = null;
		return text;
	}
    // A key press sets 600, so ten calls later the cursor moves on and the next press starts a new
    // character.
    repeatTimer -= 60;
	GameData.deleteIcon.setState(0);
    if (repeatTimer <= 0)
	{
		if ((cursor < textLength) && (cursor < 8))
			++cursor;
		repeatTimer = 0;
	}
    if ((cursor < 8) && (GameCanvas.lastKey != 0))
    {
      boolean groupHasChars = false;
      for (int i = digitKeys.length; i-- != 0;)
      {
		  // groupHasChars is true only when this key's group has characters, so keys with empty
		  // groups are ignored.
		  if (GameCanvas.texts[145 + i].length() > 0)
			  groupHasChars = true;
		  if ((GameCanvas.lastKey == digitKeys[i]) && (groupHasChars))
		  {
			int keyIndex = i;
			// Pressing the same key again within the window cycles its group; with "abc", three
			// quick presses give a, b and c, and a fourth gives a again.
			if ((repeatTimer > 0) && (keyIndex == lastKeyIndex))
			{
				++charIndex;
				if (charIndex >= GameCanvas.texts[145 + i].length())
					charIndex = 0;
			} else
			{
				charIndex = 0;
				if ((cursor < textLength) && (cursor < 8))
					++cursor;
				if (textLength < 8)
					++textLength;
				if (cursor >= 8)
				{
					repeatTimer = 600;
					break;
				}
			}
			// keyIndex equals i here, so the group of the pressed key is used.
			char c = GameCanvas.texts[145 + keyIndex].charAt(charIndex);
			chars[cursor] = c;
			lastKeyIndex = keyIndex;
			repeatTimer = 600;
			break;
		  }
		  groupHasChars = false;
      }
      dirty = true;
      GameCanvas.lastKey = 0;
    }
    if (GameCanvas.consumePendingKey(128))
    {
		GameData.deleteIcon.setState(1);
		// With text present, one character is erased once repeatTimer has run out (before that the
		// cursor still stands on the new letter); with nothing typed the entry resets, the screen
		// changes and null is returned.
		if ((cursor > 0) || (textLength > 0)) {
		if (cursor >= 0)
		{
			if (repeatTimer == 0)
			if (cursor == chars.length - 1)
			{
				if (chars[cursor] != 0)
				{
				  chars[cursor] = '\000';
				}
				else
				{
				  --cursor;
				  --textLength;
				  chars[cursor] = '\000';
				}
			}
			else
			{
			  if (cursor > 0)
			  {
				--cursor;
				chars[cursor] = '\000';
			  }
			  if (textLength > 0) {
				--textLength;
			  }
			}
			dirty = true;
		  }} else {
			reset();
			if (NameEntry.hasImage[NameEntry.selected]) {
				GameCanvas.setScreen(GameData.photoChoiceMenu);
			} else {
				MenuScreen.touchMode = true;
				GameCanvas.setScreen(GameData.avatarMenu);
			}
			return null;
		}
    }
	return null;
  }
  
  public static void draw(Graphics g, int y)
  {
    String typed = new String(chars).trim();
	if (!blank)
    {
      GameCanvas.drawHud(g, 2);
	  GameCanvas.drawHud(g, 16);
    }
    else
	{
		if (usingDefault)
			GameCanvas.drawHud(g, 16);
		else
			GameCanvas.drawHud(g, 1);
	}
    // Centered: for example a 60 pixel string on a 240 wide screen starts at 120 - 30 = 90.
    int x = (BaseCanvas.width >> 1) - (Font.stringWidth(0, typed) >> 1);
    int caretX = 0;
	if (cursor >= 8)
		caretX = Font.stringWidth(0, typed);
	else
		caretX = Font.prefixWidth(0, typed, 0, cursor);
	g.setColor(0xffffff);
    Font.drawString(GameData.nameInputMenu.items[0].getRowFont(), g, typed, x, y, Graphics.TOP | Graphics.LEFT);
    // Bit 3 of GameCanvas.tickCount blinks the caret, eight ticks shown and eight hidden, and only while
    // the first nameInputMenu item has state 1.
    if (((GameCanvas.tickCount & 8) > 0) && (GameData.nameInputMenu.items[0].state == 1))
    {
	  g.setColor(0xffffff);
      g.fillRect(caretX + x, y + Font.getLineHeight(0), Font.spaceWidth[0], 2);
    }
  }
}
