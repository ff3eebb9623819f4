/*
 * Builds one MMAPI player per GameResources.soundNames entry when constructed, choosing its
 * content type from the name's ending, and keeps it prefetched. play restarts a sound from its
 * beginning. The enabled and suspended flags both gate playback, and stopAll halts whatever is
 * running. unload closes the players that loaded.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds (GameResources.soundNames, by index) through MMAPI, only while sound is on.
 * A sound that this phone cannot play is skipped, and an id outside the list plays nothing.
 */
public class SoundPlayer {
    public boolean enabled;

    private Player[] players;

    private boolean suspended;

    public SoundPlayer(GameCanvas canvas) {
        this.players = new Player[GameResources.soundNames.length];
        for (int i = 0; i < this.players.length; i++) {
            try {
                String name = GameResources.soundNames[i];
                // A .mid name is MIDI and a .wav name is WAV; any other name is treated as AMR.
                String type = name.endsWith(".mid") ? "audio/midi" : name.endsWith(".wav") ? "audio/x-wav" : "audio/amr";
                this.players[i] = Manager.createPlayer(canvas.readSound(i), type);
                // Realizing and prefetching here moves loading work out of play, so a sound starts
                // with less delay.
                this.players[i].realize();
                this.players[i].prefetch();
            } catch (Exception e) {
                // A null slot makes play and isPlaying pass over this sound from then on.
                this.players[i] = null;
            }
        }
    }

    public void setSoundEnabled(boolean on) {
        this.enabled = on;
        if (!on) {
            this.stopAll();
        }
    }

    public void play(int id, int loops) {
        // Sound off, the canvas hidden, an id out of range or a sound that failed to load each
        // return without playing.
        if (!this.enabled || this.suspended || id < 0 || id >= this.players.length || this.players[id] == null) {
            return;
        }
        try {
            // Stopping and rewinding first lets a sound that is still running start over from its
            // beginning.
            this.players[id].stop();
            this.players[id].setMediaTime(0);
            // In MMAPI the loop count is the number of plays: 1 plays once and -1 repeats until
            // stopped.
            this.players[id].setLoopCount(loops);
            this.players[id].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying(int id) {
        return id >= 0 && id < this.players.length && this.players[id] != null
                && this.players[id].getState() == Player.STARTED;
    }

    public void stopAll() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.isPlaying(i)) {
                try {
                    this.players[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onPause() {
        this.stopAll();
    }

    // While the canvas is hidden nothing plays.
    public void onSuspend() {
        this.suspended = true;
        this.stopAll();
    }

    public void onResume() {
        // Only the flag is cleared; sounds stopped on suspend stay silent until played again.
        this.suspended = false;
    }

    public void unload() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                // The null keeps play and stopAll from reaching a closed player.
                this.players[i].close();
                this.players[i] = null;
            }
        }
    }
}
