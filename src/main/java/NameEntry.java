/*
 * Keeps three profile slots as parallel static arrays indexed by slot number, with selected naming
 * the current slot. loadProfiles and saveProfiles wrap readProfiles and writeProfiles in byte
 * streams over the record keyed by texts[102] + "profiles". Reading and writing must keep the same
 * field order. Each slot's data ends with either a sprite set index, whose three images are then
 * loaded, or -1 followed by width, height, pixel count and raw pixels for a preview picture.
 * resetSlot and getSprite work on selected, showSlotDialog on the slot it is given, and the
 * drawing helpers paint a gray border with an optional colored band.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class NameEntry
{
	/**
	 * Five sprite sets of three frames each, indexed by a spriteSlot value and then by frame
	 * position; filled by readProfiles.
	 */
	public static Picture[][] sprites = new Picture[5][3];
	/**
	 * Per-slot picture rebuilt from stored pixels, returned by getSprite instead of a sprite frame
	 * when hasImage is set for that slot.
	 */
	public static Picture[] previews = new Picture[2+1];
	public static boolean[] hasImage = new boolean[2+1];
	/**
	 * Index into sprites for each slot; in the stored record a -1 here marks inline pixel data
	 * instead.
	 */
	public static int[] spriteSlot = new int[2+1];
	static String[] names = new String[2+1];
	private static String[] descriptions = new String[2+1];
	public static int[] gamesPlayed = new int[2+1];
	public static int[] bestStreaks = new int[2+1];
	public static int[] totalWinnings = new int[2+1];
	public static int[] bests = new int[2+1];
	public static int[] fastestAnswers = new int[2+1];
	public static int[] totalScores = new int[2+1];
	public static int[] currentStreaks = new int[2+1];
	public static int[] averages = new int[2+1];
	public static int[] topWins = new int[2+1];
	public static int[] timePlayed = new int[2+1];
	public static int[] extras = new int[2+1];
	public static int[] ratios = new int[2+1];
	public static int[] totals = new int[2+1];
	/**
	 * Current slot, 0 to 2; written first in the record and read by most accessors here.
	 */
	public static int selected = 0;
	public static MenuScreen dialog;

	/** True when every slot holds a profile, so no new one can be made. */
	public static boolean isFull()
	{
		for (int i = 0; i < 2+1; ++i)
		{
			if (names[i] == null || names[i].equals(GameCanvas.texts[169]))
				return false;
		}
		return true;
	}
	/** The entry whose text scrolls as a marquee; nothing sets it. */
	public static Object current;

	/**
	 * Gives every slot that no saved record named the empty-slot name, before the chooser lists
	 * the names, and an empty description, since writeProfiles cannot write a missing one.
	 */
	public static void prepare()
	{
		for (int i = 0; i < 2+1; ++i)
		{
			if (names[i] == null)
			{
				names[i] = GameCanvas.texts[169];
				descriptions[i] = "";
			}
		}
	}
	
	public static void loadProfiles()
	{
		try
		{
			// Failures anywhere in loading are swallowed, leaving the arrays as they were.
			byte[] bytes = GameCanvas.loadRecordStore(GameCanvas.texts[102] + "profiles");
			ByteArrayInputStream arrInput = new ByteArrayInputStream(bytes);
			DataInputStream dataInput = new DataInputStream(arrInput);
			NameEntry.readProfiles(dataInput);
			dataInput.close();
			arrInput.close();
		} catch (Exception ex)
		{
		}
	}

	public static void saveProfiles()
	{
		try
		{
			ByteArrayOutputStream arrOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(arrOutput);
			NameEntry.writeProfiles(dataOutput);
			GameCanvas.saveRecordStore(GameCanvas.texts[102] + "profiles", arrOutput.toByteArray());
			dataOutput.close();
			arrOutput.close();
		} catch (Exception ex)
		{
		}
	}
	
	/**
	 * A failure partway through stops reading, so earlier slots keep the new values and later
	 * slots keep the old ones.
	 */
	private static void readProfiles(DataInputStream dataInput)
	{
		try
		{
			selected = dataInput.readInt();
			for (int i = 0; i < 2+1; ++i)
			{
				names[i] = dataInput.readUTF();
				descriptions[i] = dataInput.readUTF();
				gamesPlayed[i] = dataInput.readInt();
				bestStreaks[i] = dataInput.readInt();
				totalWinnings[i] = dataInput.readInt();
				bests[i] = dataInput.readInt();
				fastestAnswers[i] = dataInput.readInt();
				totalScores[i] = dataInput.readInt();
				currentStreaks[i] = dataInput.readInt();
				averages[i] = dataInput.readInt();
				topWins[i] = dataInput.readInt();
				timePlayed[i] = dataInput.readInt();
				ratios[i] = dataInput.readInt();
				totals[i] = dataInput.readInt();
				spriteSlot[i] = dataInput.readInt();
				// Marker -1 is followed by width, height, pixel count and then that many ARGB
				// ints.
				if (spriteSlot[i] == -1)
				{
					if (GameCanvas.cameraSupported)
					{
						hasImage[i] = true;
						int imageWidth = dataInput.readInt();
						int imageHeight = dataInput.readInt();
						int bufferLength = dataInput.readInt();
						int[] pixelBuffer = new int[bufferLength];
						for (int j = 0; j < bufferLength; ++j)
							pixelBuffer[j] = dataInput.readInt();
						// processAlpha is false, so the stored pixels are treated as fully opaque.
						previews[i] = new Picture(Image.createRGBImage(pixelBuffer, imageWidth, imageHeight, false));
					}
				} else
				{
					hasImage[i] = false;
					// Each sprite set uses three consecutive resource ids; for example slot 2
					// loads 65643, 65644 and 65645.
					sprites[spriteSlot[i]][0] = new Picture(ResourceLoader.loadImage(65637 + spriteSlot[i]*3));
					sprites[spriteSlot[i]][1] = new Picture(ResourceLoader.loadImage(65637 + spriteSlot[i]*3 + 1));
					sprites[spriteSlot[i]][2] = new Picture(ResourceLoader.loadImage(65637 + spriteSlot[i]*3 + 2));
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	private static void writeProfiles(DataOutputStream dataOutput)
	{
		try
		{
			dataOutput.writeInt(selected);
			for (int i = 0; i < 2+1; ++i)
				try
				{
					dataOutput.writeUTF(names[i]);
					dataOutput.writeUTF(descriptions[i]);
					dataOutput.writeInt(gamesPlayed[i]);
					dataOutput.writeInt(bestStreaks[i]);
					dataOutput.writeInt(totalWinnings[i]);
					dataOutput.writeInt(bests[i]);
					dataOutput.writeInt(fastestAnswers[i]);
					dataOutput.writeInt(totalScores[i]);
					dataOutput.writeInt(currentStreaks[i]);
					// The average is recomputed at save time with integer division, for example
					// totalWinnings 1000 and gamesPlayed 3 give 333; with gamesPlayed 0 the previous value is kept,
					// which avoids dividing by zero.
					if (gamesPlayed[i] != 0)
						averages[i] = totalWinnings[i]/gamesPlayed[i];
					dataOutput.writeInt(averages[i]);
					dataOutput.writeInt(topWins[i]);
					dataOutput.writeInt(timePlayed[i]);
					dataOutput.writeInt(ratios[i]);
					dataOutput.writeInt(totals[i]);
					if (hasImage[i])
					{
						if (GameCanvas.cameraSupported)
						{
							dataOutput.writeInt(-1);
							Picture pic = previews[i];
							// One int per pixel, so a 40 by 40 preview writes 1600 ints after
							// width, height and count.
							int bufferLength = pic.width * pic.height;
							int[] pixelBuffer = new int[bufferLength];
							// Scanlength equal to width fills the buffer row by row with no gaps.
							pic.image.getRGB(pixelBuffer, 0, pic.width, 0, 0, pic.width, pic.height);
							dataOutput.writeInt(pic.width);
							dataOutput.writeInt(pic.height);
							dataOutput.writeInt(bufferLength);
							for (int j = 0; j < bufferLength; ++j)
								dataOutput.writeInt(pixelBuffer[j]);
						}
					} else
						dataOutput.writeInt(spriteSlot[i]);
				} catch (Exception ex)
				{
				}
		} catch (Exception ex)
		{
		}
	}
	
	public static String getSelectedName()
	{ return names[selected]; }
	
	/**
	 * resetSlot moves selected to each slot in turn, so selected ends at 2.
	 */
	public static void resetAll()
	{
		selected = 0;
		for (int i = 0; i < 2+1; ++i)
			resetSlot(i);
	}
	
	public static void resetSlot(int slot)
	{
		selected = slot;
		// The record key is built from the current name, so the delete must run before the name is
		// replaced with texts[169].
		GameCanvas.deleteRecordStore(GameCanvas.texts[102] + "save" + names[selected]);
		names[selected] = GameCanvas.texts[169];
		descriptions[selected] = "";
		gamesPlayed[selected] = 0;
		bestStreaks[selected] = 0;
		totalWinnings[selected] = 0;
		fastestAnswers[selected] = 0;
		totalScores[selected] = 0;
		averages[selected] = 0;
		timePlayed[selected] = 0;
		currentStreaks[selected] = 0;
		topWins[selected] = 0;
		extras[selected] = 0;
		ratios[selected] = 0;
		bests[selected] = 0;
		totals[selected] = 0;
		previews[selected] = null;
		hasImage[selected] = false;
		// Back to sprite set 0 with no preview.
		spriteSlot[selected] = 0;
	}
	
	public static void showSlotDialog(int slot)
	{
		dialog = new MenuScreen(Main.instance.game);
		dialog.setCentered();
		dialog.twoColumn = true;
		// Pairs of label and value, title and values both from slot.
		String[] formatData = {
			GameCanvas.texts[181], "" + gamesPlayed[slot],
			GameCanvas.texts[182], "" + bestStreaks[slot],
			GameCanvas.texts[183], GameData.formatNumber(totalWinnings[slot]),
			GameCanvas.texts[185], "" + fastestAnswers[slot],
			GameCanvas.texts[186], "" + totalScores[slot],
			GameCanvas.texts[187], currentStreaks[slot] + "",
			GameCanvas.texts[188], GameData.formatNumber(averages[slot]),
			GameCanvas.texts[189], GameData.formatNumber(topWins[slot]),
			GameCanvas.texts[190], "" + timePlayed[slot] };
		dialog.initCompactList(NameEntry.names[slot], null, formatData, false, 0, GameCanvas.gameScreen, true);
		// Every even-indexed item is hidden and marked selected.
		for (int i = 0; i < dialog.items.length; i += 2)
		{
			dialog.items[i].hidden = true;
			dialog.items[i].selected = true;
		}
		dialog.setActionEnabled((byte)0, false);
		dialog.setActionEnabled((byte)1, true);
		GameCanvas.setScreen(dialog);
	}
	
	public static boolean hasProfile(String name)
	{
		for (int i = 0; i < 2+1; ++i)
			if (name.equals(NameEntry.names[i]))
				return true;
		return false;
	}
	
	public static boolean isCheatProfile()
	{
		// Exact, case-sensitive match of the selected name against "CHEAT".
		if (names[NameEntry.selected].equals("CHEAT"))
			return true;
		return false;
	}
	
	/**
	 * position picks frame 0 to 2 of the sprite set; a preview ignores position.
	 */
	public static Picture getSprite(int position)
	{
		if (hasImage[selected])
			return previews[selected];
		else
			return sprites[spriteSlot[selected]][position];
	}
	
	public static void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		drawFrameWithBand(g, x, y, width, height, false);
	}
	
	/**
	 * With drawBand, a full-width band is painted 12 pixels above and below the box, colored by the
	 * integer parsed from GameCanvas.getText(1); values outside 0 to 5 keep the current color.
	 */
	public static void drawFrameWithBand(Graphics g, int x, int y, int width, int height, boolean drawBand)
	{
		if (drawBand)
		{
			int border = 12;
			int top = y - border;
			int bottom = y + height + border;
			final int bandColor = Integer.parseInt(GameCanvas.getText(1));
			switch (bandColor)
			{
				case 0:
					GameCanvas.applyColor(g, 0x000000);
					break;
				case 1:
					GameCanvas.applyColor(g, 0xabcd35);
					break;
				case 2:
					GameCanvas.applyColor(g, 0xf8b113);
					break;
				case 3:
					GameCanvas.applyColor(g, 0x008fd4);
					break;
				case 4:
					GameCanvas.applyColor(g, 0x00488b);
					break;
				case 5:
					GameCanvas.applyColor(g, 0x3c2966);
					break;
			}
			// Example: y 100 and height 50 give top 88 and bottom 162, so the band covers 74 rows
			// and lines are drawn at 88 and 162.
			g.fillRect(0, top, BaseCanvas.screenWidth, height + 2 * border);
			MessageBox.lineImage.draw(g, 0, top);
			MessageBox.lineImage.draw(g, 0, bottom);
		}
		// The gray rectangle extends one pixel past each side of the given box.
		g.setColor(0x888888);
		g.fillRect(x - 1, y - 1, width + 2, height + 2);
	}
}
