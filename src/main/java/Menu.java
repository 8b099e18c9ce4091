/*
 * Plays the game's sounds through MMAPI players built from WAV resources. The title music and the
 * impact sound are made by init, the fight music and the effects by loadSounds, and each track on
 * its first playTrack call. Every sound goes through play, which applies the current volume,
 * rewinds and starts the player. A player that failed to load is null, and play and stop pass over
 * it. GameCanvas.soundMode lets music and tracks play only at 0, and effects and impact below 2.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound class: plays the game's cues through MMAPI players read from resources. It obeys the
 * sound setting GameCanvas.soundMode: 0 music and effects, 1 effects only, 2 silent.
 */
public class Menu {
    /** Effects 0..8 are the hits of each attack; these follow them. */
    public static final int CUE_START = 9;
    public static final int CUE_HEAVY_HIT = 10;
    public static final int CUE_BLOCKED = 11;
    /** Tracks, /trackN.wav: round call, round numbers 1..3, fight, knock-out, lost, won. */
    public static final int CUE_ROUND = 0;
    /**
     * Round numbers take ids 1..3, so the fight call comes next at 4.
     */
    public static final int CUE_ROUND_NUMBER = 1;
    public static final int CUE_FIGHT = 4;
    public static final int CUE_KO = 5;
    public static final int CUE_LOST = 6;
    public static final int CUE_WON = 7;

    /**
     * Holds ids 0..11: the nine attack hits 0..8, then the start, heavy-hit and blocked cues.
     */
    private final Player[] effects = new Player[CUE_BLOCKED + 1];
    /**
     * Holds tracks 0..7. Each one stays null until playTrack first asks for it.
     */
    private final Player[] tracks = new Player[CUE_WON + 1];
    private Player title;
    private Player impact;
    private Player music;
    /**
     * A VolumeControl level from 0 to 100. It is applied on the next play, so a player that is
     * already sounding keeps its old level.
     */
    private int volume = 60;

    public void init() {
        // A loop count of -1 repeats the title music until it is stopped. The impact sound plays
        // once.
        title = create("/title.wav", -1);
        impact = create("/impact.wav", 1);
    }

    public void setVolume(int level) {
        // Clamps the level, so volumeUp at 95 gives 105, which is stored as 100.
        volume = level < 0 ? 0 : level > 100 ? 100 : level;
    }

    public int getVolume() {
        return volume;
    }

    public void volumeUp() {
        setVolume(volume + 10);
    }

    public void volumeDown() {
        setVolume(volume - 10);
    }

    /** Title music. */
    public void start() {
        if (GameCanvas.soundMode == 0) {
            play(title);
        }
    }

    public void stopAll() {
        stop(title);
        stop(impact);
        stop(music);
        for (int i = 0; i < effects.length; i++) {
            stop(effects[i]);
        }
        for (int i = 0; i < tracks.length; i++) {
            stop(tracks[i]);
        }
    }

    /** Loads the fight music of the fighter and the effects that are not loaded yet. */
    public void loadSounds(int fighter) {
        // Closes the previous fighter's music before its player is replaced.
        if (music != null) {
            music.close();
        }
        music = create("/music" + fighter + ".wav", -1);
        for (int i = 0; i < effects.length; i++) {
            // Effects are loaded once and kept across fights. An entry whose create failed stays
            // null and is tried again on the next loadSounds.
            if (effects[i] == null) {
                effects[i] = create("/fx" + i + ".wav", 1);
            }
        }
    }

    /** Called on each fight frame: keeps the fight music playing. */
    public void update(int fighter) {
        // Starts the music again whenever it is not playing, for example after stopAll.
        if (GameCanvas.soundMode == 0 && music != null && music.getState() != Player.STARTED) {
            play(music);
        }
    }

    public void playEffect(int id) {
        // Ids outside 0..11, such as -1, play nothing.
        if (GameCanvas.soundMode < 2 && id >= 0 && id < effects.length) {
            play(effects[id]);
        }
    }

    public void playTrack(int id) {
        if (GameCanvas.soundMode == 0 && id >= 0 && id < tracks.length) {
            if (tracks[id] == null) {
                tracks[id] = create("/track" + id + ".wav", 1);
            }
            play(tracks[id]);
        }
    }

    public void playImpact() {
        if (GameCanvas.soundMode < 2) {
            play(impact);
        }
    }

    private Player create(String path, int loops) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            // Any exception here, such as one from a missing resource, makes create return null
            // rather than fail.
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private void play(Player player) {
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            // Stopping and rewinding first makes a cue that is already playing start over from the
            // beginning.
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    private void stop(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }
}
