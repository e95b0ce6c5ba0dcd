/*
 * A sprite of equal frames. new Animation("N") reads two resources: N.png, the frames side by
 * side from left to right, and N.ani, the frame count as decimal text (e.g. "7"). Each frame is
 * one part: frames and parts are the same array, so a part replaced in parts (the lozenge states
 * of MessageBox) is what that frame draws, in every copy made from the same sprite.
 *
 * state is the number of the frame draw(g, x, y) shows: lifeline icons use 0 normal,
 * 1 highlighted, 2 used, 3 not yet available; soft-key labels 0 up, 1 pressed. A sequence given
 * to setFrames lists frame numbers to play; frameIndex is the position in it (or the frame number
 * itself while no sequence is set), and advance steps it, starting over at the end. All drawing
 * is offset by the position x, y.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {
    public Picture[] frames;
    public Picture[] parts;
    public int state;
    public int frameIndex;
    public boolean visible = true;
    public int x;
    public int y;
    private byte[] sequence;

    public Animation(String name) {
        int count = Integer.parseInt(new String(ResourceLoader.loadFile(name + ".ani")).trim());
        frames = new Picture(name + ".png").split(count);
        parts = frames;
    }

    /** Shares the frames of original; position, sequence and state are copied. */
    public Animation(Animation original) {
        frames = original.frames;
        parts = original.parts;
        sequence = original.sequence;
        state = original.state;
        frameIndex = original.frameIndex;
        visible = original.visible;
        x = original.x;
        y = original.y;
    }

    public void setFrames(byte[] sequence) {
        this.sequence = sequence;
        setFrame(0);
    }

    public void setFrame(int index) {
        frameIndex = index;
        state = (sequence == null) ? index : sequence[index];
    }

    public void setState(int state) {
        this.state = state;
    }

    public void advance() {
        int length = (sequence == null) ? frames.length : sequence.length;
        setFrame((frameIndex + 1) % length);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return frames[0].width;
    }

    public int getHeight() {
        return frames[0].height;
    }

    public void draw(Graphics g, int x, int y) {
        drawFrame(g, state, x, y);
    }

    public void draw(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        frames[frame].draw(g, this.x + x, this.y + y);
    }
}
