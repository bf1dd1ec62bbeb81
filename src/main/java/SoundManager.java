import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {

    // ===== INDEKS-NAVNE =====
    private static final int TRACK_OVERTURE_SOFT = 1; // /overture_soft.mid
    private static final int TRACK_OVERTURE_LOUD = 2; // /overture_loud.mid
    private static final int TRACK_SFX_HAMMER    = 3; // /hammer.wav
    private static final int TRACK_SFX_DRILL     = 4; // /drill.wav
    private static final int TRACK_SFX_EXPLOSION = 5; // /explosion.wav

    // ===== INTERNE VARIABLE =====
    private Player[] player;
    private OlsenBanden g;
    public boolean sound;
    private String[] tracks = {
        "/theme.mid",         // Main theme (MIDI)
        "/overture_soft.mid", // Overturen blødt (MIDI)
        "/overture_loud.mid", // Overturen hårdt (MIDI)
        "/hammer.wav",        // Hammer (WAV)
        "/drill.wav",         // Drill (WAV)
        "/explosion.wav"      // Explosion (WAV)
    };

    private int tracksIndex; // “hvad vi *burde* spille”
    private int currentlyPlayingIndex; // “hvad der *faktisk* spiller lige nu”
    private boolean isPlayingCurrentTrack;
    private int waitTimer = -1; // Hvor mange ticks vi har ventet
    private int savedTrackBeforePause = 0; // Hvilket track vi havde, inden vi pauserede

    public SoundManager(OlsenBanden g) {
        this.g = g;
        this.sound = true;
    }

    /**
     * Indlæser/opretter alle Player-objekter.
     */
    public final void loadTracks() {
        currentlyPlayingIndex = -1;
        tracksIndex = -1;

        player = new Player[tracks.length];
        // Vi vil allokere dem lige her, så de er klar til afspilning
        for (int i = 0; i < tracks.length; i++) {
            player[i] = createPlayerSafe(tracks[i]);
        }
    }

    /**
     * Slå global sound til/fra.
     */
    public final void toggleEnabled() {
        sound = !sound;
        if (sound) {
            if (!g.inGame) {
            }
        } else {
            // Slår vi det fra, stopper vi bare hovedtracket
            saveAndStopCurrentTrack();
        }
    }

    /**
     * Konverterer tracksIndex → currentlyPlayingIndex.
     */
    public final void applyRequest() {
        if (currentlyPlayingIndex != tracksIndex) {
            if (tracksIndex == -1) {
                if (currentlyPlayingIndex != -1) {
                    stopPlayerSafe(currentlyPlayingIndex);
                }
            } else {
                startNewTrack(tracksIndex);
            }
        }
        checkAndRestartTrack();
    }

    // Venter nogle ticks efter start, og prøver så at starte tracket igen, indtil det kører
    private void checkAndRestartTrack() {
        if (!sound) {
            return;
        }
        if (currentlyPlayingIndex == -1) {
            return;
        }

        if (isPlayingCurrentTrack) {
            if (waitTimer == 5) {
                if (player[currentlyPlayingIndex].getState() == Player.STARTED) {
                    isPlayingCurrentTrack = false; // Det kører; ingen flere forsøg
                } else {
                    try {
                        player[currentlyPlayingIndex].start();
                        isPlayingCurrentTrack = true;
                    } catch (Exception e) {
                    }
                }
            } else {
                waitTimer++;
            }
        }
    }
    // ------ LOAD / CREATE SAFE ------

    // Udregn format/MIME for et enkelt track, og opret + konditionér
    private Player createPlayerSafe(String resourcePath) {
        String mime;
        boolean isAmr = false;

        if (resourcePath.endsWith("mid")) {
            mime = "audio/midi";
        } else if (resourcePath.endsWith("wav")) {
            mime = "audio/x-wav";
        } else if (resourcePath.endsWith("amr")) {
            mime = "audio/amr";
            isAmr = true;
        } else {
            throw new IllegalArgumentException(resourcePath);
        }

        Player p = null;
        InputStream is = getClass().getResourceAsStream(resourcePath);
        try {
            p = Manager.createPlayer(is, mime);
            p.prefetch(); // forbered buffer
            p.setLoopCount(-1); // loop forever

            // AMR-volumen
            if (isAmr) {
                Control c = ((Controllable) p)
                        .getControl("javax.microedition.media.control.VolumeControl");
                if (c != null && (c instanceof VolumeControl)) {
                    ((VolumeControl) c).setLevel(50);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            is = null;
        }
        return p;
    }

    // ------ HJÆLPERE TIL HVER TRACK ------
    public final void requestSoftOverture() {
        tracksIndex = TRACK_OVERTURE_SOFT;
    }

    public final void requestLoudOverture() {
        tracksIndex = TRACK_OVERTURE_LOUD;
    }

    // ------------------------------------------------
    // Privat: starter et nyt track (stopper evt. det gamle)
    // ------------------------------------------------
    private void startNewTrack(int newIndex) {
        if (currentlyPlayingIndex != -1) {
            stopPlayerSafe(currentlyPlayingIndex);
        }
        currentlyPlayingIndex = newIndex;
        isPlayingCurrentTrack = false;

        if (sound && player[newIndex] != null) {
            try {
                isPlayingCurrentTrack = true;
                waitTimer = 0;
                player[newIndex].start();
            } catch (Exception e) {
            }
        }
    }

    // ------------------------------------------------
    // Privat: stopper et enkelt track
    // ------------------------------------------------
    private void stopPlayerSafe(int index) {
        if (player[index] != null) {
            try {
                player[index].stop();
                currentlyPlayingIndex = -1;
            } catch (Exception e) {
            }
        }
    }

    // ------------------------------------------------
    // Privat: deallokér alle Player-objekter
    // ------------------------------------------------
    private void releaseAll() {
        if (currentlyPlayingIndex != -1) {
            stopPlayerSafe(currentlyPlayingIndex);
        }
        for (int i = 0; i < tracks.length; i++) {
            releaseSafe(player[i]);
        }
    }

    private void releaseSafe(Player p) {
        if (p != null) {
            try {
                p.deallocate();
            } catch (Exception e) {
            }
        }
    }

    // ==================================================================================
    // Public helper-API
    // ==================================================================================
    public final void requestDefaultTrack() {
        requestSoftOverture();
    }

    public final void restoreTrack() {
        restoreSaved();
    }

    public final void stopPlayback() {
        saveAndStopCurrentTrack();
    }

    public final void pausePlayback() {
        saveAndStopCurrentTrack();
    }

    public final void disposeAll() {
        releaseAll();
    }

    // Gemmer hvilket track vi var på, og beder om stop
    private void saveAndStopCurrentTrack() {
        // "restoreTrack()" vil starte pågældende savedTrack igen
        tracksIndex = -1;
        savedTrackBeforePause = currentlyPlayingIndex;
    }

    // Genskaber (restore) det track, vi havde lige inden *Pause*
    private void restoreSaved() {
        tracksIndex = savedTrackBeforePause;
    }

    // Vælger et lydeffekt-track ud fra et effekt-id
    public final void requestTrack(int sfxId) {
        switch (sfxId) {
            case 0:
            case 4:
                tracksIndex = TRACK_SFX_HAMMER;
            break;
            case 1:
                tracksIndex = TRACK_SFX_DRILL;
            break;
            case 3:
                tracksIndex = TRACK_SFX_EXPLOSION;
            break;
            default:
            break;
        }
    }
}
