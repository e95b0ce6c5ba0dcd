/*
 * Renders text in either device fonts or bitmap fonts cut from a sprite sheet, picking the path
 * per font id from BaseCanvas.fontTypes (-1 draws nothing or uses the default font, 1 uses a device
 * font, 0 uses bitmap glyphs). The static block fills line height, baseline and space width for
 * device-font ids; loadFont fills the same arrays plus character table, spacing and glyph pictures
 * for bitmap ids. Other methods take a priority, map it through BaseCanvas.priorities to a font
 * id, and index the shared per-font arrays with it. loadFont must have succeeded for a bitmap font
 * before it can be drawn, otherwise drawing returns silently.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class Font implements Renderable
{
	private static boolean loaded = false;
	
    /**
     * Per-font glyph pictures, parallel to charTable; stays null for a font until loadFont
     * completes, and drawing checks for null.
     */
    private static Picture[][] glyphs = new Picture[16][];
	private static char[][] charTable = new char[16][];
	private static int[] charSpacing = new int[16];
	/**
	 * Stored as the width of 'W' (or the file value); every space advance uses half of it, e.g. 10
	 * gives 5 pixels.
	 */
	public static int[] spaceWidth = new int[16];
	public static int[] lineHeight = new int[16];
	/**
	 * Distance from the top of a line to the baseline, used by the baseline anchor.
	 */
	private static int[] baseline = new int[16];
	
    static
    {
    	// Device-font ids get metrics from the lcdui font padded by the two offsets, e.g. offsets
    	// 1 and 2, height 14 and baseline position 11 give lineHeight 17 and baseline 13.
    	for (int i = 0; i < 16; i++) {
    		if (BaseCanvas.fontTypes[i] != 1) continue;
    		int font = BaseCanvas.fontVariants[i << 1];
    		int padBottom = BaseCanvas.offsets[font << 1];
    		int padTop = BaseCanvas.offsets[(font << 1) + 1];
    		lineHeight[i] = padBottom + padTop + BaseCanvas.fonts[font].getHeight();
    		baseline[i] = padTop + BaseCanvas.fonts[font].getBaselinePosition();
    		spaceWidth[i] = BaseCanvas.fonts[font].charWidth('W');
    	}
    	
    	char[] replaceableChars = {
    			'\u010d','\u010c',
    			'\u017e','\u017d',
    			'\u016f','\u016e',
    			'\u0159','\u0158',
    			'\u00e9','\u00c9',
    			'\u00e0','\u00c0',
    			'\u00f3','\u00d3',
    			'\u00e7','\u00c7',
    			'\u00e3','\u00c3',
    			'\u00e1','\u00c1',
    			'\u00fa','\u00da',
    			'\u00ed','\u00cd',
    			'\u00f1','\u00d1',
    			'\u00e2','\u00c2',
    			'\u00ea','\u00ca',
    			'\u00ee','\u00cd',
    			'\u00f4','\u00d4',
    			'\u00fb','\u00db',
    			'\u00f6','\u00d6',
    			'\u00e8','\u00c8',
    			'\u00f2','\u00d2',
    			'\u00fc','\u00dc',
    			'\u00e4','\u00c4',
    			'\u00f5','\u00d5',
    			'\u00f9','\u00d9',
    	};
    }
    
    /**
     * Parses a bitmap font: four header bytes, an unsigned glyph count, a UTF string of covered
     * characters, one width byte per glyph, then an x,y short pair per glyph locating it on the
     * sheet. Any failure is swallowed and leaves glyphs null, so the font simply never draws.
     */
    public static void loadFont(int fontId) {
		if (BaseCanvas.fontTypes[fontId] != 0) return;
		// Already loaded, so repeated calls do no work.
		if (glyphs[fontId] != null) return;
		try {
			int id = BaseCanvas.fontVariants[fontId << 1];
			int dataKey = BaseCanvas.fontResources[(id << 1) + 1];
			byte[] fontData = ResourceLoader.loadResource(dataKey);

			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(fontData));

			charSpacing[fontId] = dis.readByte();
			spaceWidth[fontId] = dis.readByte();
			lineHeight[fontId] = dis.readByte();
			byte base = dis.readByte();
			// The file stores the distance from the bottom, e.g. lineHeight 12 and value 3 give
			// baseline 9.
			baseline[fontId] = lineHeight[fontId] - base;
			// Masked so counts above 127 are not read as negative.
			int charCount = dis.readByte() & 0xFF;
			String fontChars = dis.readUTF();
			charTable[fontId] = fontChars.toCharArray();

			byte[] widths = new byte[charCount];
			short[] positions = new short[charCount << 1];

			for (int i = 0; i < charCount; i++) {
				widths[i] = dis.readByte();
			}
			for (int i = 0; i < charCount << 1; i++) {
				positions[i] = dis.readShort();
			}

			// Load sprite
			Picture sheet;
			byte[] spriteData = ResourceLoader.loadResource(
					BaseCanvas.fontResources[id << 1]);
			// -1 means the sheet is used as is; any other key names a palette spliced into the PNG
			// before decoding, giving a recoloured copy of the same glyphs.
			int paletteKey = BaseCanvas.fontVariants[(fontId << 1) + 1];
			if (paletteKey == -1) {
				sheet = new Picture(spriteData);
			} else {
				byte[] pngPalette = ResourceLoader.loadResource(paletteKey);
				sheet = new Picture(
						GameCanvas.replacePngPalette(spriteData, pngPalette));
			}
			

			Picture[] glyphList = new Picture[charCount];

			for (int i = 0; i < glyphList.length; i++) {
				byte width = widths[i];
				short x = positions[i << 1];
				short y = positions[(i << 1) + 1];
				// Every glyph cell is its own width wide and a full line tall.
				glyphList[i] = new Picture(sheet, x, y, width, lineHeight[fontId]);
			}

			// Published only after every glyph is built, so a partial load is never visible.
			glyphs[fontId] = glyphList;

			dis.close();

		} catch (Exception e) {
		}
	}
	
    /**
     * Linear search of the font's character table; the index matches glyphs, and -1 means no
     * glyph. Callers pass a font id, already mapped from its priority.
     */
    private static int findGlyphIndex(int fontId, char c) {
		// This character is looked up as '{'
		if (c == '\u0402') {
			c = '{';
		}

		if (!BaseCanvas.bitmapFonts) return -1;
		for (int i = 0; i < charTable[fontId].length; i++) {
			if (c == charTable[fontId][i])
				return i;
		}

		return -1;
	}
    
    public static int charWidth(int priority, char c) {
		int fontId = BaseCanvas.priorities[priority];

		if (BaseCanvas.fontTypes[fontId] == -1) {
			return javax.microedition.lcdui.Font.getDefaultFont().charWidth('W');
		}

		if (!BaseCanvas.bitmapFonts || (BaseCanvas.fontTypes[fontId] != 0)) {
			int fid = BaseCanvas.fontVariants[fontId << 1];
			javax.microedition.lcdui.Font font = BaseCanvas.fonts[fid];
			return font.charWidth('W');
		}

		int charIndex = findGlyphIndex(fontId, 'W');
		
		if (charIndex == -1)
			return spaceWidth[fontId] >> 1;

		return glyphs[fontId][charIndex].width + charSpacing[fontId];
	}
    
    /**
     * Bitmap width adds each glyph width plus spacing and drops the final spacing, e.g. glyphs 6
     * and 7 with spacing 1 give 7+8-1=14; spaces and missing glyphs add half spaceWidth.
     */
    public static int stringWidth(int priority, String s) {
		int fontId = BaseCanvas.priorities[priority];

		if (BaseCanvas.fontTypes[fontId] == -1) {
			return javax.microedition.lcdui.Font.getDefaultFont().stringWidth(s);
		}

		if (!BaseCanvas.bitmapFonts || (BaseCanvas.fontTypes[fontId] != 0)) {
			int fid = BaseCanvas.fontVariants[fontId << 1];
			javax.microedition.lcdui.Font font = BaseCanvas.fonts[fid];
			return font.stringWidth(s);
		}

		char chars[] = s.toCharArray();
		int width = 0;
		int charIndex = 0;
		char ch = '\0';

		for (int i = 0; i < chars.length; i++) {
			ch = chars[i];

			if (ch == ' ') {
				width += spaceWidth[fontId] >> 1;
				continue;
			}

			charIndex = findGlyphIndex(fontId, ch);

			if (charIndex == -1) {
				width += spaceWidth[fontId] >> 1;
			} else {
				width += glyphs[fontId][charIndex].width + charSpacing[fontId];
			}
		}

		// Removes the spacing after the last glyph; an empty string therefore yields minus the
		// spacing.
		width -= charSpacing[fontId];
		return width;
	}
    
    public static int prefixWidth(int unused, String str, int offset, int stringIndex) {
        return stringWidth(0, str.substring(0, stringIndex));
    }
	
    /**
     * Colour -1 tells drawStringColor to use the font's own colour.
     */
    public static void drawString(int priority, Graphics g, String str, int x, int y,
                                  int anchor) {
        int color = -1;
        drawStringColor(priority, g, str, x, y, anchor, color);
    }
    
    /**
     * Anchor bits match the Graphics constants: 1 centres, 8 right-aligns, 32 lifts by a line
     * height, 64 lifts to the baseline, 2 centres vertically. E.g. centring a 40-pixel string at x
     * 100 starts it at 80.
     */
    public static void drawStringColor(int priority, Graphics g, String str, int x, int y,
	                                   int anchor, int color) {
	int fontId = BaseCanvas.priorities[priority];
	
	if (BaseCanvas.fontTypes[fontId] == -1) return;
	
	if (!BaseCanvas.bitmapFonts || (BaseCanvas.fontTypes[fontId] != 0)) {
		int fid = BaseCanvas.fontVariants[fontId << 1];
		javax.microedition.lcdui.Font realFont = BaseCanvas.fonts[fid];
		
		if ((anchor & Graphics.HCENTER) > 0) {
			x -= realFont.stringWidth(str) >> 1;
		} else if ((anchor & Graphics.RIGHT) > 0) {
			x -= realFont.stringWidth(str);
		}
		
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= lineHeight[fontId];
		}
		
		if ((anchor & Graphics.BASELINE) > 0) {
			y -= baseline[fontId];
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y -= lineHeight[fontId] >> 1;
		}
		
		if (color == -1) {
			g.setColor(Renderable.fontColors[fontId]);
		} else {
			g.setColor(color);
		}
		
		g.setFont(realFont);
		// Anchoring is already applied by hand, so the text is drawn TOP|LEFT, shifted down by the
		// font's second offset.
		g.drawString(str, x, y + BaseCanvas.offsets[1 + (fid << 1)], Graphics.TOP | Graphics.LEFT);
		return;
	}
	
	if (glyphs[fontId] == null) {
		return;
	}
	
	int charIndex = 0;
	char ch = '\0';
	int length = str.length();
	char[] chars = str.toCharArray();
	
	if ((anchor & Graphics.HCENTER) > 0) {
		x -= stringWidth(priority, str) >> 1;
	} else if ((anchor & Graphics.RIGHT) > 0) {
		x -= stringWidth(priority, str);
	}
	
	if ((anchor & Graphics.BOTTOM) > 0) {
		y -= lineHeight[fontId];
	}
	
	if ((anchor & Graphics.BASELINE) > 0) {
		y -= baseline[fontId];
	} else if ((anchor & Graphics.VCENTER) > 0) {
		y -= lineHeight[fontId] >> 1;
	}
	
	// Saved because each glyph narrows the clip and it must be restored afterwards.
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipWidth = g.getClipWidth();
	int clipHeight = g.getClipHeight();
	
	for (int i = 0; i < length; i++) {
		ch = chars[i];
		// Ordinary and non-breaking spaces both advance half spaceWidth and draw nothing.
		if ((ch == ' ') || (ch == (char) 160)) {
			x += spaceWidth[fontId] >> 1;
			continue;
		}
		
		if ((charIndex = findGlyphIndex(fontId, ch)) == -1) {
			char upper = Character.toUpperCase(ch);
			if (upper != '\u0457') {
				ch = upper;
			}
			charIndex = findGlyphIndex(fontId, ch);
		}
		
		if (charIndex == -1) {
			// A missing glyph becomes a white box inset by one pixel; the colour is left white
			// afterwards.
			g.setColor(16777215);
			g.fillRect(x + 1, y + 1, (spaceWidth[fontId] >> 1) - 1, lineHeight[fontId] - 1);
			x += spaceWidth[fontId] >> 1;
			continue;
		}
		
		Picture glyph = glyphs[fontId][charIndex];
		// Clip drawing to the glyph's cell
		g.clipRect(x, y, glyph.width, lineHeight[fontId]);
		glyph.draw(g, x, y);
		// clipRect only intersects, so without restoring the saved clip each glyph's cell would
		// shrink the area for every following glyph.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		x += glyph.width + charSpacing[fontId];
	}
}

    /**
     * Draws centred lines with the bitmap font of the priority, in two passes: the first measures
     * each line and records its start x, the second draws. Device fonts and unloaded fonts draw
     * nothing.
     */
    public static void drawMultilineString(int priority, Graphics g, String text, int x, int y) {
	int fontId = BaseCanvas.priorities[priority];
	
	if (BaseCanvas.fontTypes[fontId] == -1) {
		return;
	}
	
	if (!BaseCanvas.bitmapFonts || (BaseCanvas.fontTypes[fontId] != 0)) {
		return;
	}
	
	if (glyphs[fontId] == null) {
		return;
	}
	
	int charIndex = 0;
	
	char ch = '\0';
	int length = text.length();
	char[] chars = text.toCharArray();
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipWidth = g.getClipWidth();
	int clipHeight = g.getClipHeight();
	
	// Starting x of each line, centred on the screen; every line after the first follows a newline
	int[] lineStarts = new int[length + 1];
	int i = 0;
	int j = 0;
	
	int lineCount = 0;
	for (j = 0; j < length; j++) {
        ch = chars[j];
        if (ch == ' ') {
            x += spaceWidth[fontId] >> 1;
        } else {
        	if (ch != '\n') {
                if ((charIndex = findGlyphIndex(fontId, ch)) == -1) {
                    char upper = Character.toUpperCase(ch);
                    if (upper != '\u0457') {
                        ch = upper;
                    }
                    charIndex = findGlyphIndex(fontId, ch);
                }

                if (charIndex == -1) {
                	g.setColor(16777215);
                    g.fillRect(x + 1, y + 1, (spaceWidth[fontId] >> 1) - 1, lineHeight[fontId] - 1);
                    x += spaceWidth[fontId] >> 1;
                 } else {
                     Picture glyph = glyphs[fontId][charIndex];
                     x += glyph.width + charSpacing[fontId];
                 }
        	}

            if ((ch == '\n') || (j == length - 1)) {
                // Start x centres the measured line, e.g. screen width 240 and a 100-pixel line
                // give 70.
                lineStarts[lineCount] = (BaseCanvas.width - x) >> 1;
                x = 0;
                lineCount++;
            }
        }
    }
	
	int count = 0;
	x = lineStarts[count];
	
	for (i = 0; i < length; i++) {
		ch = chars[i];
		
		if (ch == ' ') {
            x += spaceWidth[fontId] >> 1;
            continue;
        } else if (ch == '\n') {
        	// Each newline moves down a full line and switches to that line's measured start.
        	y += lineHeight[fontId];
            count += 1;
            x = lineStarts[count];
            continue;
        }
        
        if ((charIndex = findGlyphIndex(fontId, ch)) == -1) {
            char upper = Character.toUpperCase(ch);
            if (upper != '\u0457') {
                ch = upper;
            }
            charIndex = findGlyphIndex(fontId, ch);
        }
		
		if (charIndex == -1) {
			g.setColor(16777215);
			g.fillRect(x + 1, y + 1, (spaceWidth[fontId] >> 1) - 1, lineHeight[fontId] - 1);
			x += spaceWidth[fontId] >> 1;
			continue;
		} else {
			Picture glyph = glyphs[fontId][charIndex];
			// Clip drawing to the glyph's cell
			g.clipRect(x, y, glyph.width, lineHeight[fontId]);
			glyph.draw(g, x, y);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			x += glyph.width + charSpacing[fontId];
		}
	}
}
    
    /**
     * Both getters map priority to a font id first, matching the draw methods.
     */
    public static int getLineHeight(int priority) {
		int font = BaseCanvas.priorities[priority];
		return lineHeight[font];
	}
    
    public static int getBaseline(int priority) {
		int font = BaseCanvas.priorities[priority];
		return baseline[font];
	}
}
