import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
 */
public class Art {
    /** name, frame width, frame height, frame count. */
    static final Object[][] PICTURES = {
        {"bg.png", 240, 320, 1},     // GameData.loadBackground, drawn at 0, 0
        {"logo.png", 200, 100, 1},   // title logo (texts[102] "uk"), centred at y 4
        {"line.png", 240, 2, 1},     // MessageBox line, as wide as a box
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
        {"spark", 8, 8, 4},              // celebration particles
    };

    /** id, frame width, frame height, frame count. */
    static final int[][] IDS = {
        {65558, 52, 70, 7},  // phone-a-friend portraits, split(7)
        {65614, 24, 24, 2},  // status icons, split(2)
        {65655, 16, 16, 9},  // HUD strip, split(9): soft-key icons, arrows
    };

    static final int[] FILLS = {0x102040, 0x304870, 0x203080, 0x40C040, 0xF0A020, 0x4070C0, 0x804080, 0x208080, 0x606060};

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        for (Object[] p : PICTURES) {
            png(out.resolve((String) p[0]), (Integer) p[1], (Integer) p[2], (Integer) p[3]);
        }
        for (Object[] a : ANIMATIONS) {
            png(out.resolve(a[0] + ".png"), (Integer) a[1], (Integer) a[2], (Integer) a[3]);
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
    }

    static String name(int id) {
        return (id >>> 16) + "_" + (id & 0xFFFF);
    }

    static void png(Path file, int w, int h, int frames) throws IOException {
        BufferedImage image = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_RGB);
        for (int f = 0; f < frames; f++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    image.setRGB(f * w + x, y, edge ? 0xC0C0C0 : FILLS[f % FILLS.length]);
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
