/*
 * Keeps up to six MIDI tracks in parallel static arrays, indexed by the byte id that load returns.
 * player() creates and realizes each Player the first time prefetch or play needs it. play records
 * whether a track loops, and the stop helpers use that flag to tell music (looping) from sounds
 * (one-shot). Every playback failure is swallowed, so a bad resource just stays silent. release
 * closes the players but keeps the names, so ids stay valid and players are made again on demand.
 */
package app.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI tracks by id. load names a resource, a player is made when the track is first prefetched or
 * played, and release closes them all. Looping tracks are the music, the others the sounds. A
 * track that cannot be played stays silent.
 */
public final class Audio {
    /**
     * All state is static; the instance exists only so callers can reach play, the one instance
     * method.
     */
    private static Audio instance;
    private static String[] names = new String[6];
    private static Player[] players = new Player[6];
    private static boolean[] looping = new boolean[6];
    private static int count;

    public static Audio getInstance() {
        if (instance == null) {
            instance = new Audio();
        }
        return instance;
    }

    /**
     * Repeated names reuse their id: loading "a", then "b", then "a" gives 0, 1, 0, so callers can
     * load a track again without growing the table.
     */
    public static byte load(String name) {
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return (byte) i;
            }
        }
        names[count] = name;
        return (byte) count++;
    }

    private static Player player(int id) throws Exception {
        if (players[id] == null) {
            // The leading "/" makes the name absolute from the jar root, and the player is
            // realized once here, so later prefetch and play calls reuse it.
            players[id] = Manager.createPlayer(Audio.class.getResourceAsStream("/" + names[id]), "audio/midi");
            players[id].realize();
        }
        return players[id];
    }

    public static void prefetch(byte id) {
        try {
            player(id).prefetch();
        } catch (Exception e) {
        }
    }

    // plays track id from its start, over and over when loop is set; ids never loaded are ignored
    public void play(int id, boolean loop) {
        if (id < 0 || id >= count) {
            return;
        }
        try {
            Player p = player(id);
            // Stopping and rewinding first makes a track that is already playing restart from its
            // beginning; loop count -1 repeats without end and 1 plays it once.
            p.stop();
            p.setMediaTime(0);
            p.setLoopCount(loop ? -1 : 1);
            looping[id] = loop;
            p.start();
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
        stop(true, true);
    }

    public static void stopMusic() {
        stop(true, false);
    }

    public static void stopSounds() {
        stop(false, true);
    }

    private static void stop(boolean music, boolean sounds) {
        for (int i = 0; i < count; i++) {
            // looping[i] comes from the last play, so a track counts as music only while its last
            // play asked to loop; a track only prefetched keeps false and counts as a sound.
            if (players[i] != null && (looping[i] ? music : sounds)) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    // closes every player; they are made again when next played
    public static void release() {
        for (int i = 0; i < count; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
