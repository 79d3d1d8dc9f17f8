/**
 * Static playback control. Player slots start at 1, trackIndex maps tracks 0 to 127 (a byte in
 * the data; 0 to 3 loop, the others play once) to slots, and currentTrack is a slot or -1.
 */
public final class SoundManager {
    /**
     * Maps the unsigned mode byte of a type-4 entry to a player mode. Bytes above 8 fall outside
     * the table.
     */
    private static final int[] channelMap = { 0, 1, 4, -1, -1, -1, -1, 2, -1 };
    /**
     * Starts at 100; afterwards it is one of volumeLevels.
     */
    private static int volume;
    private static boolean enabled;
    /**
     * An entry of 0 points at players[0], which load never fills, so play ignores unmapped tracks.
     */
    private static int[] trackIndex;
    private static Updatable[] players;
    private static int currentTrack;
    private static byte[] volumeLevels;

    public static void setVolume(int level) {
        // Level 0 turns sound off and stops playback. Levels 1 to 3 pick 33, 66 or 100, turn sound
        // on and apply the volume to the playing slot.
        if (level == 0) {
            if (SoundManager.enabled) {
                SoundManager.enabled = false;
                stop();
            }
        } else {
            SoundManager.enabled = true;
            SoundManager.volume = SoundManager.volumeLevels[level - 1];
            Updatable player;
            if (SoundManager.currentTrack >= 0 && (player = SoundManager.players[SoundManager.currentTrack]) != null) {
                player.setVolume(volume);
            }
        }
    }

    /**
     * Returns without effect when sound is off (setVolume(0)), the volume is 0, savedVolume is
     * negative, config byte 1 is 0 or the slot is empty. A different slot stops the current one
     * first; the same slot is simply restarted.
     */
    public static void play(int track) {
        if (SoundManager.volume == 0 || !SoundManager.enabled) {
            return;
        }
        if (GameScreen.savedVolume < 0) {
            return;
        }
        if (GameScreen.getConfigByte(1) == 0) {
            return;
        }
        int playerIndex = SoundManager.trackIndex[track];
        Updatable player;
        if ((player = SoundManager.players[playerIndex]) == null) {
            return;
        }
        // A different slot is stopped before the new one starts, so only one slot plays at a time.
        if (SoundManager.currentTrack >= 0 && playerIndex != SoundManager.currentTrack) {
            stop();
        }
        player.setVolume(SoundManager.volume);
        player.onStart();
        SoundManager.currentTrack = playerIndex;
    }

    public static void stop() {
        // Resetting to -1 makes repeated calls do nothing.
        if (SoundManager.currentTrack >= 0) {
            Updatable player;
            if ((player = SoundManager.players[SoundManager.currentTrack]) != null) {
                player.onStop();
            }
            SoundManager.currentTrack = -1;
        }
    }

    /**
     * Reads a short slot count, then for each slot a type byte, a short length with that many
     * bytes (type 4 then adds a mode byte), the track list and a trailing short. A type other than
     * 1, 2 or 4 reads no data and gets a player with mode 0 and null data.
     */
    public static void load(DataReader reader) {
        SoundManager.trackIndex = new int[128];
        short count;
        SoundManager.players = new Updatable[(count = reader.readShort()) + 1];
        for (int i = 1; i <= count; ++i) {
            byte type = reader.readByte();
            int unused = 0;
            int mode = 0;
            byte[] data = null;
            switch (type) {
                case 1: {
                    mode = 1;
                    short len;
                    data = new byte[len = reader.readShort()];
                    reader.readFully(data);
                    break;
                }
                case 2: {
                    mode = 0;
                    short len;
                    data = new byte[len = reader.readShort()];
                    reader.readFully(data);
                    break;
                }
                case 4: {
                    short len;
                    data = new byte[len = reader.readShort()];
                    reader.readFully(data);
                    mode = SoundManager.channelMap[reader.readUnsignedByte()];
                    break;
                }
            }
            final Updatable player = Platform.createPlayer(mode, data);
            SoundManager.players[i] = player;
            int entries = reader.readShort();
            while (entries-- > 0) {
                byte track = reader.readByte();
                SoundManager.trackIndex[track] = i;
                // Set once per listed track, so the last track in the list decides: -1 (looping)
                // for tracks up to 3, otherwise 1.
                player.setLoopCount((track <= 3) ? -1 : 1);
            }
            // Trailing short, read and discarded.
            reader.readShort();
        }
    }

    static {
        SoundManager.volume = 100;
        SoundManager.enabled = true;
        SoundManager.currentTrack = -1;
        SoundManager.volumeLevels = new byte[] { 33, 66, 100 };
    }
}
