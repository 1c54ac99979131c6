package martha;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a sound source.
 */
public final class SoundPlayer {

    private Player player;

    private boolean muted = false;

    private boolean playable = true;

    private int volume;

    private VolumeControl volumeControl;

    public SoundPlayer() {
        volume = 50;
    }

    /**
     * Loads the audio resource at the given path as the given sound type.
     */
    public final void load(String path, byte soundType) {

        // Any earlier player is released first, so only one is held.
        if (player != null) {
            release();
        }

        try {
            // 0 is MIDI at volume 40, 1 WAV and 2 AMR at volume 100. Any other value leaves player
            // null and load returns.
            switch (soundType) {
            case 0:
                // MIDI type
                volume = 40;
                player = Manager.createPlayer(this.getClass()
                        .getResourceAsStream(path), "audio/midi");
                break;

            case 1:
                // WAV type
                volume = 100;
                player = Manager.createPlayer(this.getClass()
                        .getResourceAsStream(path), "audio/x-wav");
                break;

            case 2:
                // AMR type
                volume = 100;

                player = Manager.createPlayer(this.getClass()
                        .getResourceAsStream(path), "audio/amr");
                break;
            }
            this.playable = true;

        } catch (Exception err) {
            // When creation fails, play does nothing until a later load succeeds.
            this.playable = false;
        }

        if (player == null) {
            return;
        }

        try {
            // Failures here are ignored; isReady shows whether the player reached the prefetched
            // state.
            player.realize();
        } catch (MediaException err) {
        }
        try {
            player.prefetch();
        } catch (MediaException err) {
        }

        this.volumeControl = (VolumeControl) player.getControl("VolumeControl");

    }

    /**
     * Whether the loaded sound is prefetched and ready to play.
     */
    public final boolean isReady() {
        // A started player reports false.
        if (player.getState() == Player.PREFETCHED) {
            return true;
        }

        return false;
    }

    /**
     * Use the MIDP 2.0 method to start the player.
     */
    public final void play(int loopCount) {
        if ((this.playable) && (player != null)) {
            try {
                if (volumeControl != null) {
                    // The level is reapplied on every play; VolumeControl levels run 0 to 100.
                    this.volumeControl.setLevel(this.volume);
                }
                // A loop count of -1 repeats without end; 1 plays once.
                this.player.setLoopCount(loopCount);
                this.player.start();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Release the sound and stop playing.
     */
    public final void release() {
        if (player != null) {
            try {
                // Stop and deallocate are attempted only when the player is STARTED.
                if ((playable) && (player != null)
                        && (player.getState() == Player.STARTED)) {

                    try {
                        player.stop();
                    } catch (Exception e) {
                    }

                    try {
                        player.deallocate();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            // Busy-waits until the player leaves the STARTED state before closing it.
            while (player.getState() == Player.STARTED) {
            }

            try {
                player.close();
            } catch (Exception e) {

            }
            player = null;
        }

    }
}
