/*
 * Stand-in for the phone's camera: the player the phone's Manager gives for "capture://video",
 * with its VideoControl (JSR-135). The host has no camera, so this one looks at an image it
 * reads: the game's background picture bg.png, seen mirrored as a front camera shows it and lit
 * from one corner, so that its pixels vary. Shown with USE_DIRECT_VIDEO, the view is drawn over
 * the game's canvas at the display location and size after each repaint of the emulator's
 * display, as a phone draws direct video over a Canvas. getSnapshot gives the same picture as PNG
 * bytes, at the width and height the image type asks for ("encoding=png&width=52&height=70"),
 * otherwise at the display size. Manager.java here says how it gets onto the classpath.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

final class Camera implements Player, VideoControl, DisplayRepaintListener {

    private int state = UNREALIZED;
    private int x;
    private int y;
    private int width = 160;
    private int height = 120;
    private Image view;
    private DisplayComponent display;

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.equals("VideoControl") || type.equals(VideoControl.class.getName()) ? this : null;
    }

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        setVisible(false);
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    /** Direct video over the Canvas given; nothing to hand back. */
    public Object initDisplayMode(int mode, Object canvas) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
        view = null;
    }

    public void setVisible(boolean visible) {
        try {
            if (visible && display == null) {
                // The emulator's display component, kept by its device display.
                Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
                Field context = deviceDisplay.getClass().getDeclaredField("context");
                context.setAccessible(true);
                display = (DisplayComponent) Class.forName("org.microemu.EmulatorContext")
                        .getMethod("getDisplayComponent").invoke(context.get(deviceDisplay));
                display.addDisplayRepaintListener(this);
            } else if (!visible && display != null) {
                display.removeDisplayRepaintListener(this);
                display = null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            return picture(size(imageType, "width", width), size(imageType, "height", height));
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /** Draws the view over the canvas just painted. */
    public void repaintInvoked(MutableImage screen) {
        try {
            if (view == null) {
                byte[] png = picture(width, height);
                view = Image.createImage(png, 0, png.length);
            }
            screen.getGraphics().drawImage(view, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static int size(String imageType, String name, int otherwise) {
        int at = imageType == null ? -1 : imageType.indexOf(name + "=");
        if (at < 0) {
            return otherwise;
        }
        int end = imageType.indexOf('&', at);
        return Integer.parseInt(imageType.substring(at + name.length() + 1, end < 0 ? imageType.length() : end));
    }

    /** What the camera sees, w x h, as PNG bytes. */
    private static byte[] picture(int w, int h) throws IOException {
        BufferedImage scene = ImageIO.read(MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream("/bg.png"));
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int rgb = scene.getRGB((w - 1 - px) * scene.getWidth() / w, py * scene.getHeight() / h);
                int light = 255 * (px + py) / (w + h);
                int r = (((rgb >> 16) & 255) + light) / 2;
                int g = (((rgb >> 8) & 255) + light) / 2;
                int b = ((rgb & 255) + light) / 2;
                picture.setRGB(px, py, r << 16 | g << 8 | b);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        return png.toByteArray();
    }
}
