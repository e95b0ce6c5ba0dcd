/*
 * Stand-in for the phone's javax.microedition.media.Manager on a phone with a camera (JSR-135),
 * so that the game's camera path runs on the host, which has no camera. MicroEmulator 2.0.4's own
 * Manager gives no player for "capture://video"; this class takes its place on the classpath of
 * the tests and of the emulator window (the build compiles stubs/ with the tests, whose classes
 * come before MicroEmulator's jars), and never goes into the game's jar. It does what
 * MicroEmulator's Manager does for sounds and tones, and for "capture://video" it gives the
 * camera stand-in (Camera.java here), so the game's own camera code, Commands, runs unchanged.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    private static final PCTone tone = new PCTone();

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) {
            Player camera = new Camera();
            MIDletBridge.addMediaPlayer(camera);
            return camera;
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        tone.play(note, duration, volume);
    }
}
