/*
 * Plays one looping track at a time from six resources, three MIDI and three WAV, through MMAPI
 * players. Callers only set requestedTrack through the select, restore and suspend methods;
 * update, called each tick, stops or starts players until currentTrack matches. Five ticks after a
 * start it checks that the player is really started and tries again each tick until it is.
 * preparePlayers must run before update or any request, since both index players.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class PageSoundController {
    private OlsenBanden game;
    private String[] trackFiles;
    public boolean soundOn;
    /**
     * Index of the playing track, or -1; both it and requestedTrack stay 0 until preparePlayers
     * sets them to -1.
     */
    private int currentTrack;
    private int requestedTrack;
    private Player[] players;
    /**
     * Track remembered by rememberAndStop and asked for again by restoreLast.
     */
    private int savedTrack;
    /**
     * Ticks since the last start; the check in updatePlayback runs when it reaches 5.
     */
    private int settleTicks;
    /**
     * True while a started track still waits for its check.
     */
    private boolean playing;

    public PageSoundController(OlsenBanden game) {
        this.playing = false;
        this.settleTicks = -1;
        this.trackFiles = new String[] { "/theme.mid", "/overture_soft.mid", "/overture_loud.mid", "/hammer.wav", "/drill.wav", "/explosion.wav" };
        this.game = game;
        this.soundOn = true;
    }

    public final void preparePlayers() {
        this.currentTrack = -1;
        this.requestedTrack = -1;
        this.players = new Player[this.trackFiles.length];
        for (int n = 0; n < this.trackFiles.length; ++n) {
            this.players[n] = this.loadPlayer(this.trackFiles[n]);
        }
    }

    /**
     * Turning sound off remembers the current track and asks for silence, which update then
     * applies.
     */
    public final void toggleSound() {
        this.soundOn = !this.soundOn;
        if (this.soundOn) {
            if (!this.game.inGame) {}
        }
        else {
            this.rememberAndStop();
        }
    }

    public final void update() {
        // A request of -1 stops the current track; any other request replaces it.
        if (this.currentTrack != this.requestedTrack) {
            if (this.requestedTrack == -1) {
                if (this.currentTrack != -1) {
                    this.stopPlayer(this.currentTrack);
                }
            }
            else {
                this.startPlayer(this.requestedTrack);
            }
        }
        this.updatePlayback();
    }

    private void updatePlayback() {
        if (!this.soundOn) {
            return;
        }
        if (this.currentTrack == -1) {
            return;
        }
        if (this.playing) {
            // A started player ends the check; otherwise start is tried again and settleTicks
            // stays at 5, so the check repeats the next tick.
            if (this.settleTicks == 5) {
                if (this.players[this.currentTrack].getState() == Player.STARTED) {
                    this.playing = false;
                }
                else {
                    try {
                        this.players[this.currentTrack].start();
                        this.playing = true;
                    }
                    catch (Exception ex) {}
                }
            }
            else {
                ++this.settleTicks;
            }
        }
    }

    /**
     * The content type comes from the file ending, and any other ending throws. Players loop
     * without end (loop count -1). A failed load prints the error and returns null, and start,
     * stop and deallocate skip null players.
     */
    private Player loadPlayer(final String file) {
        final String contentType;
        if (file.endsWith("mid")) {
            contentType = "audio/midi";
        }
        else {
            if (!file.endsWith("wav")) {
                throw new IllegalArgumentException(file);
            }
            contentType = "audio/x-wav";
        }
        Player player = null;
        final InputStream stream = this.getClass().getResourceAsStream(file);
        try {
            player = Manager.createPlayer(stream, contentType);
            player.prefetch();
            player.setLoopCount(-1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex2) {}
        }
        return player;
    }

    public final void selectSoftOverture() {
        this.requestedTrack = 1;
    }

    public final void selectLoudOverture() {
        this.requestedTrack = 2;
    }

    /**
     * The old track stops first, so only one plays. currentTrack is set even when sound is off or
     * the player is missing, so update() does not repeat the request each tick. The old track's
     * check ends here, and only a started player is checked.
     */
    private void startPlayer(final int track) {
        if (this.currentTrack != -1) {
            this.stopPlayer(this.currentTrack);
        }
        this.currentTrack = track;
        this.playing = false;
        if (!this.soundOn || this.players[track] == null) {
            return;
        }
        try {
            this.playing = true;
            this.settleTicks = 0;
            this.players[track].start();
        }
        catch (Exception ex) {}
    }

    /**
     * currentTrack is cleared only when stop succeeds.
     */
    private void stopPlayer(final int track) {
        if (this.players[track] == null) {
            return;
        }
        try {
            this.players[track].stop();
            this.currentTrack = -1;
        }
        catch (Exception ex) {}
    }

    private void deallocateAll() {
        if (this.currentTrack != -1) {
            this.stopPlayer(this.currentTrack);
        }
        for (int n = 0; n < this.trackFiles.length; ++n) {
            this.deallocatePlayer(this.players[n]);
        }
    }

    private void deallocatePlayer(final Player player) {
        if (player != null) {
            try {
                player.deallocate();
            }
            catch (Exception ex) {}
        }
    }

    public final void resetToSoftOverture() {
        this.selectSoftOverture();
    }

    public final void restoreRequested() {
        this.restoreLast();
    }

    public final void suspendPlayback() {
        this.rememberAndStop();
    }

    public final void suspendAndSave() {
        this.rememberAndStop();
    }

    public final void releaseAll() {
        this.deallocateAll();
    }

    private void restoreLast() {
        this.requestedTrack = this.savedTrack;
    }

    /**
     * Remembers the track before asking for silence, so restoreRequested can bring it back.
     */
    private void rememberAndStop() {
        this.requestedTrack = -1;
        this.savedTrack = this.currentTrack;
    }

    /**
     * Cues 0 and 4 ask for track 3, cue 1 for track 4 and cue 3 for track 5; any other cue leaves
     * the request as it was.
     */
    public final void selectMusicCue(final int cue) {
        switch (cue) {
            case 0:
            case 4: {
                this.requestedTrack = 3;
                break;
            }
            case 1: {
                this.requestedTrack = 4;
                break;
            }
            case 3: {
                this.requestedTrack = 5;
                break;
            }
            default: {
                break;
            }
        }
    }
}
