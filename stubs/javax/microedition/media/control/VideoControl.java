/*
 * Stand-in for the phone's javax.microedition.media.control.VideoControl (JSR-135, Mobile Media
 * API), which MicroEmulator 2.0.4 lacks: only the members the game uses, with the phone's
 * signatures, so the game's camera code compiles and runs here unchanged. See Manager.java here.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
