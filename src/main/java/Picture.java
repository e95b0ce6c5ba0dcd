/*
 * An image, or a rectangle of one. A part of a sheet shares the sheet's Image and keeps the
 * offset of its rectangle, so split and the sheet constructor copy no pixels. split(n) cuts a
 * picture into n equal frames lying side by side from left to right. Drawing is anchored at the
 * top-left corner unless an anchor is given.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Picture {
    public Image image;
    public int width;
    public int height;
    private int left;
    private int top;

    /** Decodes PNG bytes; the bytes must not be null. */
    public Picture(byte[] png) {
        this(Image.createImage(png, 0, png.length));
    }

    /** Loads the PNG resource called name (no leading '/'). */
    public Picture(String name) {
        this(ResourceLoader.loadFile(name));
    }

    public Picture(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /** The w x h rectangle at x, y of sheet. */
    public Picture(Picture sheet, int x, int y, int w, int h) {
        this.image = sheet.image;
        this.left = sheet.left + x;
        this.top = sheet.top + y;
        this.width = w;
        this.height = h;
    }

    /** n frames of width / n, side by side. */
    public Picture[] split(int n) {
        Picture[] frames = new Picture[n];
        int w = width / n;
        for (int i = 0; i < n; i++) {
            frames[i] = new Picture(this, i * w, 0, w, height);
        }
        return frames;
    }

    public void draw(Graphics g, int x, int y) {
        drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnchored(Graphics g, int x, int y, int anchor) {
        g.drawRegion(image, left, top, width, height, Sprite.TRANS_NONE, x, y, anchor);
    }
}
