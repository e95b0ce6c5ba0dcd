/*
 * Builds menu screens and draws a level-info panel on top of chequeSprite. buildMainMenu and
 * showConfirmMenu each create an alert screen with a two-item list submenu and make it the current
 * screen. showConfirmMenu falls back to changeState(0, 1) when the camera is unsupported.
 * changeState clears confirmShown and then either shows menuButton or resets the ImageFx presets.
 * updateTimer keeps its vibration counters in static fields, so its pulse pattern carries over
 * between calls.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Options implements Renderable, CommandListener
{
	private Widget widget;
	private Animation sprite;
	public Picture bg2F;
	private int mode;
	private static boolean alternateFormat = false;
	private int position;
	private int selectedRow;
	private MenuScreen soundMenu;
	public static int currentLevel = 0;
	public static int[] nbrlevelsperbat;
	
	//Level info cheque animation
	public static Animation chequeSprite;
	private static Animation digitFont;
	private static int chequeMode;
	private static int vibrationProgress;
	private static int cycleCount;
	public static boolean confirmShown;
	
	public static MenuScreen gameOverMenu; 
	private static MenuScreen confirmMenu;
	private static MenuScreen clearCounters;
	
	public static MenuScreen backButton;
	public static MenuScreen menuButton;
	
	private void buildMainMenu()
	{
		BaseCanvas.runSimpleAction(1);
		
		this.soundMenu = new MenuScreen(Main.instance.game);
		this.soundMenu.extraPadding = 80;
		// Row 0 picks message texts[226]; any other row picks texts[227].
		this.soundMenu.showAlert(GameCanvas.texts[225], (this.selectedRow == 0) ? GameCanvas.texts[226] : GameCanvas.texts[227], this, true);
		this.soundMenu.show(this, Options.okLabel);
		this.soundMenu.overflowed = true;
		
		this.soundMenu.subMenu = new MenuScreen(Main.instance.game);
		this.soundMenu.subMenu.showList(GameCanvas.texts[23], null, new String[] { GameCanvas.texts[134], GameCanvas.texts[135] }, true, 0, this);
		
		this.soundMenu.subMenu.fixedHeight = GameCanvas.scale150Percent(100);
		this.soundMenu.subMenu.parentMenu = this.soundMenu;
		this.soundMenu.subMenu.hideBackdrop = true;
		
		this.soundMenu.setSoftKeyEnabled((byte) 0, true);
		this.soundMenu.setSoftKeyEnabled((byte) 1, false);
		this.soundMenu.subMenu.selectedIndex = 0;
		GameCanvas.setScreen(this.soundMenu);
	}
	
	public static void drawLevelInfo(Graphics g)
	{
		// Clamps the substring end so it never exceeds the string length; a 40-character board
		// state is drawn whole, and a longer one is cut to 1000 characters.
		int max = 1000;
		if (max > ImageFx.boardState().length())
		{
			max = ImageFx.boardState().length();
		}
		int v1;
		Font.drawStringColor(14, g, ImageFx.boardState().substring(0, max), GameData.chequeSprite.x + 59, GameData.chequeSprite.y + 50, 33, Renderable.colors[14]);
		//DATE
		Font.drawStringColor(14, g, GameCanvas.currentDateString(), GameData.chequeSprite.x + 145, GameData.chequeSprite.y + 44, 36, Renderable.colors[14]);
		//LEVEL BATTERY
		v1 = 0;
		// Finds the first index whose entry equals currentLevel; with no match v1 stays 0 and
		// texts[87] is used. For entries {5, 10, 15} and level 10, v1 is 1, giving texts[88].
		for(int i=0;i<nbrlevelsperbat.length;i++)
			if(currentLevel == nbrlevelsperbat[i])
			{
				v1 = i;
				break;
			}
		String sLevelBattery = GameCanvas.texts[87 + v1];
		
		// When containsNonNumeric reports true, the text is drawn with font 14, centred about x
		// 390 regardless of the sprite's x, and the digit-frame path below is skipped.
		if (containsNonNumeric(sLevelBattery))
		{
			Font.drawStringColor(14, g, sLevelBattery, 375 - Font.stringWidth2(14, sLevelBattery) / 2 + 15, GameData.chequeSprite.y + 52, 20, Renderable.colors[14]);
			return;
		}
		
		// draw the text with the digit font, one frame per character
		int width = Font.stringWidth2(14, sLevelBattery);
		// Centres on chequeSprite.x + 155 using font 14's measured width.
		int x = GameData.chequeSprite.x + 155 - width / 2;
		int y = GameData.chequeSprite.y + 52;
		for (int i = 0; i < sLevelBattery.length(); ++i)
		{
			// Digits '0' to '9' map to frames 0 to 9, so '7' gives frame 7; any code outside the
			// frame range falls back to the last frame.
			int frame = sLevelBattery.charAt(i) - 48;
			if (frame >= (short) GameData.digitFont.frames.length || frame < 0)
			{
				frame = (short) GameData.digitFont.frames.length - 1;
			}
			// A space only advances the pen, leaving a gap.
			if (sLevelBattery.charAt(i) == ' ')
			{
				x += GameData.digitFont.getAdvance();
			}
			else
			{
				// A comma overrides the fallback with the second-to-last frame.
				if (sLevelBattery.charAt(i) == ',')
				{
					frame = (short) GameData.digitFont.frames.length - 2;
				}
				
				GameData.digitFont.paintFrame(g, frame, x, y);
				x += GameData.digitFont.getAdvance();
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
				BaseCanvas.vibrate2(120);
				return;
			}
			
			if (GameData.vibrationProgress == 19)
			{
				BaseCanvas.vibrate2(120);
				GameData.vibrationProgress = 0;
				++GameData.cycleCount;
			}
		}
	}
	
	/**
	 * For 5, the false setting yields texts[52] + "5" and the true setting yields "5" + texts[52].
	 */
	public static String formatNumber(int i)
	{
		if (alternateFormat)
			return String.valueOf(i) + GameCanvas.texts[52];
		else
			return GameCanvas.texts[52] + String.valueOf(i);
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
				confirmMenu.extraPadding = 80;
				confirmMenu.showAlert(GameCanvas.texts[230], GameCanvas.texts[243], backButton, true);
				confirmMenu.show(backButton, Options.okLabel);
				confirmMenu.overflowed = true;
				confirmMenu.subMenu = new MenuScreen(Main.instance.game);
				confirmMenu.subMenu.showList(null, null, new String[] { GameCanvas.texts[235], GameCanvas.texts[244] }, true, 0, backButton);
				confirmMenu.subMenu.fixedHeight = GameCanvas.scale150Percent(100);
				confirmMenu.subMenu.parentMenu = confirmMenu;
				confirmMenu.subMenu.hideBackdrop = true;
				confirmMenu.setSoftKeyEnabled((byte)0, true);
				confirmMenu.setSoftKeyEnabled((byte)1, true);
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
	 @param state 1 shows menuButton, 0 resets the preset images
	 @param option 0 clears the presets and starts photo capture, otherwise loads the presets from resources
	*/
	public static final void changeState(int state, int option)
	{
		confirmShown = false;
		// States other than 0 and 1 only clear confirmShown.
		if (state == 1)
		{
			GameCanvas.setScreen(menuButton);
		}
		
		if (state == 0)
		{
			if (option == 0) //camera    
			{
				// Clears all three slots of the five presets; the return skips the
				// resource-loading branch.
				for (int i = 0; i < 5; ++i)
				{
					ImageFx.currentPreset[i][0] = null; 
					ImageFx.currentPreset[i][1] = null; 
					ImageFx.currentPreset[i][2] = null; 
				}
				GameCanvas.beginPhotoCapture();
				return;
			}
			//file
			for (int i = 0; i < 5; ++i)
				ImageFx.currentPreset[i][0] = new Picture(ResourceLoader.loadImage(65637 + i*3));
			ImageFx.maskImage[ImageFx.imgUsedNbr] = false;
			MenuScreen.centeredLayout = true;
			GameCanvas.setScreen(gameOverMenu);
		}
	}
}
