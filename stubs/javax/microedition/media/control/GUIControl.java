/*
 * Stand-in for the phone's javax.microedition.media.control.GUIControl (JSR-135, Mobile Media
 * API), which MicroEmulator 2.0.4 lacks: only the members the game uses. See Manager.java here.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
