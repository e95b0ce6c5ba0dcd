import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Build step: writes the blank placeholder art and silent sounds the MIDlet loads. Run as:
 * java src/build/Art.java <projectBaseDir> <outputDir>
 *
 * Every frame is a flat colour (chosen by frame number, so the states of a sprite differ) with a
 * 1 px light outline, at the size the 240 x 320 layout needs. Formats, as the classes read them:
 * - picture "x.png" (new Picture(String)): a PNG;
 * - animation N (new Animation("N")): N.png, the frames side by side, and N.ani, the frame count
 *   as decimal text;
 * - numeric id (ResourceLoader.loadResource and its aliases): file "<id >>> 16>_<id & 0xFFFF>",
 *   a PNG whose equal frames lie side by side (Picture.split), or a sound.
 * Sounds (MusicPlayer): ids 0..8 a silent one-track MIDI file, ids 9..11 a silent 8-bit WAV.
 * Bitmap fonts (Font.loadFont), drawn from a Java2D bold sans serif without anti-aliasing:
 * - sheet id: a 2-colour indexed PNG (index 0 transparent via tRNS, 1 the glyph colour), rows of
 *   glyph cells one line tall, each as wide as its glyph's advance;
 * - metrics id: bytes char spacing, space width (twice the space advance), line height, baseline
 *   from the bottom, glyph count N; writeUTF of the N chars; N widths; N x (short x, short y);
 * - palette id (BaseCanvas.fontVariants): a whole PLTE chunk with the sheet's 2 entries, which
 *   GameCanvas.replacePngPalette swaps into the sheet; the tRNS chunk stays, so index 0 stays clear.
 */
public class Art {
    /** name, frame width, frame height, frame count. */
    static final Object[][] PICTURES = {
        {"bg.png", 240, 320, 1},     // GameData.loadBackground, drawn at 0, 0
        {"logo.png", 200, 100, 1},   // title logo (texts[102] "uk"), centred at y 4
        {"line.png", 240, 2, 1},     // MessageBox line, as wide as a box
        {"brand0.png", 240, 320, 1}, // brand screens before the splash
        {"brand1.png", 240, 320, 1},
        {"poll_bar.png", 24, 60, 1},    // audience poll bar, clipped to its share; 8 * (24 - 4) wide chart
        {"poll_corners.png", 8, 8, 4},  // poll frame corners: top left, top right, bottom left, bottom right
        {"poll_cap.png", 24, 4, 1},     // cap on a bar (texts[10] "0" chart)
        {"poll_icon.png", 24, 8, 1},    // under a bar (texts[10] "0" chart)
    };

    static final Object[][] ANIMATIONS = {
        {"lozenge_classic", 240, 20, 6}, // boxes: height = BaseCanvas.sizes[2]; frames 2..5 states
        {"lozenge_glow", 120, 28, 6},    // two halves side by side around a 20 px box row
        {"label_panel", 64, 22, 2},      // soft-key corner: 0 left, 1 right
        {"confirm", 56, 16, 2},          // soft-key labels: 0 up, 1 pressed
        {"back", 56, 16, 2},
        {"delete", 56, 16, 2},
        {"exit", 56, 16, 2},
        {"menu", 56, 16, 2},
        {"toggle", 56, 16, 2},
        {"ellipse", 10, 10, 2},          // caption icon and ladder marker
        {"twinkle", 16, 16, 1},
        {"timer", 40, 40, 9},            // 0 base ring, 1..8 fill, at the top right
        {"int_timer", 40, 40, 9},
        {"timer_classic", 40, 40, 9},
        {"lifeline0", 40, 28, 3},        // 0 normal, 1 highlighted, 2 used; row left of the timer
        {"lifeline1", 40, 28, 3},
        {"lifeline2", 40, 28, 3},
        {"lifeline3", 40, 28, 4},        // 3: not yet available (setState(3))
        {"lifeline4", 40, 28, 4},
        {"lifeline0_classic", 40, 28, 3},
        {"lifeline1_classic", 40, 28, 3},
        {"lifeline2_classic", 40, 28, 3},
        {"lifeline3_classic", 40, 28, 4},
        {"lifeline4_classic", 40, 28, 4},
        {"yes", 48, 20, 2},              // at the foot of the question box
        {"no", 48, 20, 2},
        {"spark", 8, 8, 12},             // celebration particles (sequences use frames 0..11)
        {"hand", 12, 12, 1},             // money ladder: marks the current level
        {"cheque", 230, 100, 1, 0xF0E8D0}, // end of a game, under drawLevelInfo's font 14; 5th: one fill
    };

    /** id, frame width, frame height, frame count. */
    static final int[][] IDS = {
        {65558, 52, 70, 7},  // phone-a-friend portraits, split(7)
        {65614, 24, 24, 2},  // status icons, split(2)
        {65655, 16, 16, 9},  // HUD strip, split(9): soft-key icons, arrows
    };

    /** Font sheet id, metrics id, point size (BaseCanvas.fontResources). */
    static final int[][] FONTS = {
        {131072, 131073, 11}, // font ids 0-10, 14, 15: menus, boxes, loading text, cheque
        {131074, 131075, 13}, // font ids 11-13: money ladder rows
    };

    /** Palette id, glyph colour (BaseCanvas.fontVariants, by font priority). */
    static final int[][] PALETTES = {
        {131076, 0xA0D0FF}, // 6: box text, card colour 1
        {131077, 0x000000}, // 5: box text, card colour 2; 12: current ladder row on its gold bar
        {131078, 0x102060}, // 14: cheque
        {131079, 0xF2BC0E}, // 8: box captions, card colour 0; 13: ladder rows
        {131081, 0xFFFFFF}, // 4 (and menus, 0): loading text, box text, card colour 0; 11: ladder steps
        {131083, 0xFFFFFF}, // 7: box text and captions, card colours 3 and 4 (texts[1..5] = 4)
        {131084, 0xFFE060}, // 10: box captions, card colour 1
        {131087, 0x102060}, // 9: box captions, card colour 2
        {131088, 0xC0FFC0}, // 15: box text and captions, card colour 5
    };

    /** Printable ASCII, the pound sign and the accented letters Font lists. */
    static final String CHARS = ascii() + "\u00a3\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158"
        + "\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da"
        + "\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db"
        + "\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9";

    static final int[] FILLS = {0x102040, 0x304870, 0x203080, 0x40C040, 0xF0A020, 0x4070C0, 0x804080, 0x208080, 0x606060};

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        for (Object[] p : PICTURES) {
            png(out.resolve((String) p[0]), (Integer) p[1], (Integer) p[2], (Integer) p[3]);
        }
        for (Object[] a : ANIMATIONS) {
            png(out.resolve(a[0] + ".png"), (Integer) a[1], (Integer) a[2], (Integer) a[3], a.length > 4 ? (Integer) a[4] : -1);
            Files.writeString(out.resolve(a[0] + ".ani"), a[3] + "\n", StandardCharsets.US_ASCII);
        }
        for (int[] r : IDS) {
            png(out.resolve(name(r[0])), r[1], r[2], r[3]);
        }
        for (int id = 65637; id < 65637 + 15; id++) {
            png(out.resolve(name(id)), 52, 70, 1); // avatar set s, face f: id 65637 + 3s + f
        }
        for (int id = 0; id < 12; id++) {
            Files.write(out.resolve(name(id)), id >= 9 ? wav() : midi());
        }
        for (int[] f : FONTS) {
            font(out, f[0], f[1], f[2]);
        }
        for (int[] p : PALETTES) {
            Files.write(out.resolve(name(p[0])), plte(p[1]));
        }
    }

    static String ascii() {
        StringBuilder s = new StringBuilder();
        for (char c = 32; c < 127; c++) {
            s.append(c);
        }
        return s.toString();
    }

    /** Sheet rows up to 256 px wide; the sheet's own glyph colour is white. */
    static void font(Path out, int sheetId, int metricsId, int size) throws IOException {
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, size));
        int line = fm.getAscent() + fm.getDescent();
        int n = CHARS.length();
        int[] xy = new int[n * 2];
        int x = 0;
        int y = 0;
        for (int i = 0; i < n; i++) {
            int w = fm.charWidth(CHARS.charAt(i));
            if (x + w > 256) {
                x = 0;
                y += line;
            }
            xy[i * 2] = x;
            xy[i * 2 + 1] = y;
            x += w;
        }
        IndexColorModel icm = new IndexColorModel(1, 2, entries(0xFFFFFF), 0, false, 0);
        BufferedImage sheet = new BufferedImage(256, y + line, BufferedImage.TYPE_BYTE_BINARY, icm);
        Graphics2D g = sheet.createGraphics();
        g.setFont(fm.getFont());
        g.setColor(Color.WHITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(new byte[] {0, (byte) (fm.charWidth(' ') * 2), (byte) line, (byte) fm.getDescent(), (byte) n});
        o.writeUTF(CHARS);
        for (int i = 0; i < n; i++) {
            g.drawString(CHARS.substring(i, i + 1), xy[i * 2], xy[i * 2 + 1] + fm.getAscent());
            o.write(fm.charWidth(CHARS.charAt(i)));
        }
        for (int v : xy) {
            o.writeShort(v);
        }
        ImageIO.write(sheet, "png", out.resolve(name(sheetId)).toFile());
        Files.write(out.resolve(name(metricsId)), bytes.toByteArray());
    }

    /** The two palette entries as r, g, b bytes: 0 black (shown transparent by tRNS), 1 rgb. */
    static byte[] entries(int rgb) {
        return new byte[] {0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    /** A PLTE chunk of entries(rgb): length, type, data, CRC of type and data. */
    static byte[] plte(int rgb) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(new byte[] {0, 0, 0, 6, 'P', 'L', 'T', 'E'});
        bytes.writeBytes(entries(rgb));
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray(), 4, 10);
        bytes.writeBytes(new byte[] {(byte) (crc.getValue() >> 24), (byte) (crc.getValue() >> 16),
            (byte) (crc.getValue() >> 8), (byte) crc.getValue()});
        return bytes.toByteArray();
    }

    static String name(int id) {
        return (id >>> 16) + "_" + (id & 0xFFFF);
    }

    static void png(Path file, int w, int h, int frames) throws IOException {
        png(file, w, h, frames, -1);
    }

    /** fill -1: each frame's colour comes from FILLS by its number. */
    static void png(Path file, int w, int h, int frames, int fill) throws IOException {
        BufferedImage image = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_RGB);
        for (int f = 0; f < frames; f++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    image.setRGB(f * w + x, y, edge ? 0xC0C0C0 : fill != -1 ? fill : FILLS[f % FILLS.length]);
                }
            }
        }
        ImageIO.write(image, "png", file.toFile());
    }

    /** Format 0, one track: half a beat of nothing, then end of track. */
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x30, (byte) 0xFF, 0x2F, 0};
    }

    /** PCM mono 8 bit 8000 Hz, 0.1 s of the silent level 128. */
    static byte[] wav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeBytes("RIFF");
        o.writeInt(Integer.reverseBytes(36 + samples));
        o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16));
        o.writeShort(Short.reverseBytes((short) 1));    // PCM
        o.writeShort(Short.reverseBytes((short) 1));    // mono
        o.writeInt(Integer.reverseBytes(8000));         // sample rate
        o.writeInt(Integer.reverseBytes(8000));         // bytes per second
        o.writeShort(Short.reverseBytes((short) 1));    // block align
        o.writeShort(Short.reverseBytes((short) 8));    // bits per sample
        o.writeBytes("data");
        o.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            o.write(128);
        }
        return bytes.toByteArray();
    }
}
