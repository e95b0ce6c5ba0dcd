/*
 * Plays the game's music and sound tracks through MIDP Players in one of two modes chosen by
 * GameCanvas.soundInit. Without it, initPlayers creates and prefetches a player per slot and play
 * reuses them; with it, play builds a single fresh player each time and stop closes and discards
 * it. play records the last looping track in GameCanvas.loopingTrack even when sound is off or
 * paused, so isPlaybackReady can later restart it once nothing is playing. Player creation and
 * playback errors are swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
    private static Player[] players;
    private static Player currentPlayer;

    /**
     * Resource id for each slot; ids 9, 10 and 11 are WAV, the rest MIDI.
     */
    private static int[] trackIds = {7, 0, 1, 6, 4, 2, 3, 5, 8, 11, 10, 9};
    /**
     * Only the first three slots loop; the rest play once.
     */
    private static boolean[] loopFlags = {true, true, true, false, false, false, false, false, false, false, false, false};
    /**
     * Maps a requested track to its slot; -1 would make play ignore it.
     */
    private static int[] trackIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * Set by the constructor and registered as listener on WAV players, so it is null until a
     * MusicPlayer has been built.
     */
    private static MusicPlayer instance;

    MusicPlayer() {
        instance = this;
    }

    public static void initPlayers() {
        try {
            players = new Player[trackIds.length];

            for (int i = 0; i < players.length; i++) {
                if (trackIds[i] != 11 && trackIds[i] != 10 && trackIds[i] != 9) {
                    byte[] trackData = ResourceLoader.loadResource(trackIds[i]);
                    players[i] = Manager.createPlayer(
                        new ByteArrayInputStream(trackData), "audio/midi");
                } else {
                    byte[] trackData = ResourceLoader.loadResource(trackIds[i]);
                    players[i] = Manager.createPlayer(
                        new ByteArrayInputStream(trackData), "audio/x-wav");
                    players[i].addPlayerListener(instance);
                }
                // Realising and prefetching up front keeps later start calls from loading data.
                players[i].realize();
                players[i].prefetch();
            }
        } catch (Exception e) {
        }
    }

    public final void playerUpdate(Player player, String eventType, Object eventData) {
    }

    public static void play(int track) {
		int playerId = trackIndex[track];

		if (playerId == -1) return;

		// Recorded before the sound check so a looping track is remembered even when muted or
		// paused; one-shot tracks clear it.
		GameCanvas.loopingTrack = (loopFlags[playerId] ? playerId : -1);

		if (!GameCanvas.soundEnabled || GameCanvas.paused) return;

		try {
			stop();

            if (GameCanvas.soundInit) {
				try {
					// This mode replaces the whole array with one new player, so only players[0]
					// is used afterwards.
					players = new Player[1];
					if (trackIds[track] != 11 && trackIds[track] != 10
							&& trackIds[track] != 9) {
						byte[] trackData = ResourceLoader
								.loadResource(trackIds[track]);
						players[0] = Manager.createPlayer(
								new ByteArrayInputStream(trackData),
								"audio/midi");
					} else {
						byte[] trackData = ResourceLoader
								.loadResource(trackIds[track]);
						players[0] = Manager.createPlayer(
								new ByteArrayInputStream(trackData),
								"audio/x-wav");
						players[0].addPlayerListener(instance);
					}
					players[0].realize();
					players[0].prefetch();
				} catch (Exception e) {
				}
				// A loop count of -1 repeats without end.
				players[0].setLoopCount(
						loopFlags[playerId] ? -1 : 1);
				players[0].setMediaTime(0);

				// The control may be missing on some devices, hence the null check.
				VolumeControl vc = (VolumeControl) players[0]
						.getControl("VolumeControl");

				if (vc != null) {
					vc.setLevel(GameCanvas.soundVolume);
				}

				players[0].start();
				return;
			}

			currentPlayer = players[playerId];
			currentPlayer.setLoopCount(loopFlags[playerId] ? -1 : 1);
			currentPlayer.setMediaTime(0);

			VolumeControl vc = (VolumeControl) currentPlayer
					.getControl("VolumeControl");

			if (vc != null) {
				vc.setLevel(GameCanvas.soundVolume);
			}

			currentPlayer.start();
		} catch (Exception e) {
		}
	}

    /**
     * In prefetched mode the player is only stopped, so it stays ready for reuse; in the other
     * mode it is closed, deallocated and dropped.
     */
    public static void stop() {
        try {
            if (!GameCanvas.soundInit) {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                    currentPlayer = null;
                }
                return;
            }

            if (players[0] == null) return;

            players[0].stop();
            players[0].close();
            players[0].deallocate();
            players[0] = null;
            
        } catch (Exception e) {
        }
    }

    /**
     * If sound is on, a looping track is recorded and nothing is playing, it restarts that track
     * and reports whether it started; in every other case it returns true.
     */
    public static boolean isPlaybackReady() {
        int loopingTrack = GameCanvas.loopingTrack;

        if (GameCanvas.soundEnabled && loopingTrack != -1 && !isPlaying()) {
            play(loopingTrack);
            return isPlaying();
        }

        return true;
    }

    /**
     * Checks whichever player the current mode uses for the STARTED state.
     */
    private static boolean isPlaying() {
	    if (GameCanvas.soundInit) {
	        if (players[0] != null && players[0].getState() == Player.STARTED) {
	            return true;
	        }
	        return false;
	    }

	    if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
	        return true;
	    }

	    return false;
	}
	
}
