import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound manager: one player per sound slot, made from WAV data. A sound the phone cannot play stays silent.
public final class ResourceLoader
{
    // empty until the text pack's initSounds: sounds may be stopped before that
    private static Player[] players = new Player[0];
    private static boolean[] loaded = new boolean[0];
    private static boolean[] looping = new boolean[0];
    private static Player current;

    public static void initSounds(int count) {
        players = new Player[count];
        loaded = new boolean[count];
        looping = new boolean[count];
    }

    public static boolean isSoundLoaded(int id) {
        // An id past the arrays, as before initSounds, counts as not loaded. A negative id still
        // throws.
        return id < loaded.length && loaded[id];
    }

    public static void loadSound(byte[] data, Object context, int id, boolean loop) {
        // This is set before the player is built, so a sound whose WAV fails still counts as
        // loaded and stays silent.
        loaded[id] = true;
        looping[id] = loop;
        try {
            players[id] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            players[id].realize();
        }
        catch (Exception e) {
            // Closes a player that was created but failed to realize.
            if (players[id] != null) {
                players[id].close();
            }
            players[id] = null;
        }
    }

    public static void unloadSound(int id) {
        if (players[id] != null) {
            players[id].close();
        }
        players[id] = null;
        loaded[id] = false;
    }

    public static void playSound(int id) {
        Player p = players[id];
        if (p == null) {
            return;
        }
        try {
            // Stopping first lets the player be rewound and its loop count set, so a replay starts
            // from the beginning.
            p.stop();
            p.setMediaTime(0);
            // A count of -1 loops until stopped. A count of 1 plays once.
            p.setLoopCount(looping[id] ? -1 : 1);
            p.start();
            current = p;
        }
        catch (Exception e) {
        }
    }

    public static void stopSound(int id) {
        Player p = players[id];
        if (p == null) {
            return;
        }
        try {
            p.stop();
        }
        catch (Exception e) {
        }
    }

    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
        }
        // After this, getPlayerState reports 0 until the next playSound.
        current = null;
    }

    // stops the sound being streamed (after an interruption)
    public static void closeStream() {
        stopAll();
    }

    // state of the sound started last (javax.microedition.media.Player constants), 0 when none
    public static int getPlayerState(int channel) {
        return current == null ? 0 : current.getState();
    }
}
