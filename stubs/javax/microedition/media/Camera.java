/*
 * Stand-in for the phone's camera: the player the phone's Manager gives for "capture://video",
 * with its VideoControl (JSR-135). The host has no camera, so this one shows no view; its
 * snapshot is the game's background picture bg.png as PNG bytes, at the width and height the
 * image type asks for ("encoding=png&width=52&height=70"), otherwise at the display size.
 * Manager.java here says how it gets onto the classpath.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;
import org.microemu.MIDletBridge;

final class Camera implements Player, VideoControl {

    private int state = UNREALIZED;
    private int width = 160;
    private int height = 120;

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.equals("VideoControl") || type.equals(VideoControl.class.getName()) ? this : null;
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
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

    public Object initDisplayMode(int mode, Object canvas) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            int w = size(imageType, "width", width);
            int h = size(imageType, "height", height);
            BufferedImage scene = ImageIO.read(MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream("/bg.png"));
            BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            picture.getGraphics().drawImage(scene, 0, 0, w, h, null);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            return png.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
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
}
