import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// ============================================================
// SoundPlayer.java -- Static utility class wrapping J2ME media players
// ============================================================
//   * Only one SoundPlayer instance is used, as the player listener.
//   * playSound checks two save bytes before starting a sound.
//   * Loaded players are stored in a raw array (Object[] players).

public final class SoundPlayer implements PlayerListener {

    // ------------------------------------------------------------
    // singleton instance
    // ------------------------------------------------------------
    private static final SoundPlayer instance = new SoundPlayer();

    // ------------------------------------------------------------
    // sound id mapping
    // ------------------------------------------------------------
    // filled by loadSounds: maps a sound id to an index in players[]
    private static int[] soundIndex = null;  // 17 entries
                                             // when looked up, returns a player index
                                             // or -1 if not available

    // ------------------------------------------------------------
    // the mime types allowed for loading
    // ------------------------------------------------------------
    // "audio/" subtypes, indexed by the last byte of a sound's data
    private static final String[] mimeTypes = {
        "midi",      // 0
        "x-wav",     // 1
        "mpeg",      // 2
        "basic",     // 3
        "x-tone-seq",// 4
        "x-mid",     // 5
        "x-smaf",    // 6
        "amr",       // 7
        "amr-wb"     // 8
    };

    // ------------------------------------------------------------
    // variables controlling (currently playing) players
    // ------------------------------------------------------------
    protected static volatile int currentPlayer = -1; // index into players[]
    protected static int previousPlayer = -1;
    public static volatile boolean busy = false;

    // storage of loaded players, by sound number
    protected static Object[] players;

    // ------------------------------------------------------------
    // per-player settings or flavors
    // ------------------------------------------------------------
    // volume handling code is simple — uses volumeLevels byte array.
    private static byte[] volumeLevels = new byte[]{ 33, 66, 100 };
    private static int volume = -1; // -1 = not yet set

    static boolean ready = false;
    private static boolean isW910i = false;
    private static boolean isZ750i = false;

    // ------------------------------------------------------------
    // volume control method
    // ------------------------------------------------------------
    public static void setVolume(int vol)
    {
        // volume provided is 1..3 mapping into volumeLevels
        volume = volumeLevels[vol - 1];
        // currentPlayer is volatile and read once here, so the checks and the cast below use the
        // same index.
        int pi = currentPlayer;
        // Only a started player gets the new level; others pick it up in startPlayer.
        if (pi >= 0 && players[pi] != null
            && ((Player)players[pi]).getState() == Player.STARTED)
        {
            VolumeControl vc = (VolumeControl) ((Player)players[pi])
                .getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
    }

    // ------------------------------------------------------------
    // platform detection (picks per-device volume levels)
    // ------------------------------------------------------------
    public static void detectPlatform()
    {
        // ensure length of soundIndex is 17 and all entries -1
        if (soundIndex == null) {
            // Must run before loadSounds, which writes ids into this array.
            soundIndex = new int[17];
            for (int i=0;i<soundIndex.length;i++) soundIndex[i]=-1;
        }
        try {
            String platform = System.getProperty("microedition.platform");
            // soundIndex is already allocated, so an unknown platform still leaves sounds
            // loadable.
            if (platform == null) return;
            isW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
            isZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");

            // Overwrites the shared levels, so a setVolume made before this call keeps the old
            // value.
            if (isW910i || isZ750i) {
                volumeLevels[0] = 55;
                volumeLevels[1] = 75;
                volumeLevels[2] = 99;
            }
            if (platform.toUpperCase().startsWith("NOKIA6288")) {
                volumeLevels[0] = 5;
                volumeLevels[1] = 55;
                volumeLevels[2] = 100;
            }
        } catch (Exception e) {
            // nothing
        }
    }

    // ------------------------------------------------------------
    // internal helpers for play/stop
    // ------------------------------------------------------------
    // stops the given player if it is currently started
    private static final void stopPlayer(int pi)
    {
        // A negative index means no player and is ignored.
        if (pi < 0 || players[pi] == null) return;
        if (((Player)players[pi]).getState() == Player.STARTED)
        {
            try {
                ((Player)players[pi]).stop();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // ------------------------------------------------------------
    // runSerially (queues a SoundTask on the display's event thread)
    // ------------------------------------------------------------
    public static void runSerially()
    {
        GameHost.display.callSerially(new SoundTask());
    }

    // ------------------------------------------------------------
    // playSound entry point
    // ------------------------------------------------------------
    public static void playSound(int soundId)
    {
        // While busy is set, new requests are dropped rather than queued.
        if (busy) return;
        // Set before any check, so every early return below must clear busy again.
        busy = true;
        if (soundIndex == null || soundId < 0 || soundId >= soundIndex.length || soundIndex[soundId] < 0) {
            busy = false;
            return;
        }
        // respect save byte 1 “sound on” and save byte 2 “method”
        byte volumeSetting = GameCanvas.getSaveByte(1);
        // Save byte 1 at zero mutes all sounds.
        if (volumeSetting == 0) { busy = false; return; }

        byte soundMode = GameCanvas.getSaveByte(2);
        // Save byte 2 at 0 allows only ids 0..7, at 1 only ids above 7; any other value allows
        // all.
        if (soundMode == 0 && soundId > 7) { busy = false; return; }
        else if (soundMode == 1 && soundId <= 7) { busy = false; return; }

        // start a background thread to do the raw work
        new SoundThread(soundId).start();
    }

    // ------------------------------------------------------------
    // helper for playing a loaded Player instance
    // ------------------------------------------------------------
    // returns true if playback started successfully
    private static boolean startPlayer(Player player)
    {
        try {
            if (player != null) {
                player.addPlayerListener(instance);
                // volume stays -1 until setVolume runs, and then the player's own level is left
                // alone.
                if (volume >= 0) {
                    VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(volume);
                    }
                }
                // Reached only for a non-null player, so true always means start() returned.
                player.start();
                return true;
            }
        } catch (Exception e) {
            // fall through to cleanup
        }
        // if we reached here, something went wrong
        if (player != null) {
            // On failure the player is closed, so a false result means it must not be reused.
            try {
                player.removePlayerListener(instance);
            } catch (Exception e2) {
                // ignore
            }
            try {
                player.close();
            } catch (Exception e3) {
                // ignore
            }
        }
        return false;
    }

    // ------------------------------------------------------------
    // create a J2ME Player from the raw data
    // ------------------------------------------------------------
    private static final Player createPlayer(byte[] data)
    {
        Player player = null;
        //
        // encoded format: all bytes but the last = resource bytes
        // last byte = index into mimeTypes
        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length - 1);
        try {
            player = Manager.createPlayer(bais,
                    "audio/" + mimeTypes[data[data.length - 1]]);
            player.realize();
            player.addPlayerListener(instance);
        } catch (Exception e) {
            // If createPlayer threw, player is still null and this close fails into the inner
            // catch.
            try {
                player.close();
            } catch (Exception ee) {
                // nothing
            }
            // An index outside 0..8 in the last byte also lands here, returning null.
            player = null;
        } finally {
            try { bais.close(); } catch (IOException e) { }
        }
        return player;
    }

    // ------------------------------------------------------------
    // load sound definitions
    // ------------------------------------------------------------
    // layout:
    //   short n = number of defined sounds
    //   repeated n times:
    //       byte type      // 4 or 5, any other value stops reading
    //       if type==4:
    //           short len
    //           len + 1 bytes (data followed by the mime type index)
    //       if type==5:
    //           byte, short, byte
    //       short idCount
    //       idCount bytes: sound ids mapped to this sound
    //       short (skipped)
    public static final void loadSounds(DataInputStream dis)
    {
        try {
            Object data = null;
            short n = dis.readShort();
            // Entries after an unknown type code stay null.
            players = new Object[n];
            for (int i=0;i<n;i++)
            {
                try {
                    byte typeCode = dis.readByte();
                    switch (typeCode) {
                        case 4:
                            {
                                short len = dis.readShort();
                                // One extra byte holds the mime type index, e.g. len 100 reads 101
                                // bytes.
                                data = new byte[len + 1];
                                dis.readFully((byte[]) data);
                            }
                            break;
                        case 5:
                            {
                                // read a code byte, a short and another byte
                                short codeByte = dis.readByte();
                                short part1 = dis.readShort();
                                short part2 = dis.readByte();
                                // Type 5 values are kept as shorts, which createPlayer never
                                // accepts.
                                data = new short[]{ codeByte, part1, part2 };
                            }
                            break;
                        default:
                            // unknown type -> stop reading
                            return;
                    }
                    // number of sound ids mapped to this sound
                    short idCount = dis.readShort();
                    // create the player from encoded data; a type 5 entry
                    // gets no player, and its ids and trailing short are still read
                    Player player = data instanceof byte[] ? createPlayer((byte[]) data) : null;
                    // Stored before the id mapping, so mapped ids always point at this slot.
                    players[i] = player;
                    while (idCount-- > 0)
                    {
                        byte sid = dis.readByte();
                        // sid must be in 0..16; otherwise the exception skips the rest of this
                        // entry.
                        soundIndex[sid] = i;
                    }
                    // skip optional data after mapping
                    dis.readShort();
                } catch (Exception e) {
                    // on error skip
                }
            }
        } catch (Throwable t) {
            // read errors reach the caller unchecked
            throw SoundPlayer.<RuntimeException>sneakyThrow(t);
        }
    }

    // ------------------------------------------------------------
    // PlayerListener callback
    // ------------------------------------------------------------
    // we implement this so we can apply volume tweaks on certain
    // phones (like the W910i / Z750i)
    public final void playerUpdate(Player p, String event, Object eDat)
    {
        // On the matched platforms any volume change is forced back to volume + 1, e.g. 75 becomes
        // 76.
        if ((isW910i || isZ750i) && event.equals(VOLUME_CHANGED)) {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                int lvl = vc.getLevel();
                // Comparing first avoids calling setLevel again when the level already matches.
                if (lvl != volume + 1) {
                    vc.setLevel(volume + 1);
                }
            }
        }
    }

    // ------------------------------------------------------------
    // misc helpers used by sound thread
    // ------------------------------------------------------------
    //------------------------------------------------------------
    // stop all sounds
    //------------------------------------------------------------
    static void stop()
    {
        // Both players are stopped before the indices are cleared.
        stopPlayer(currentPlayer);
        stopPlayer(previousPlayer);
        previousPlayer = -1;
        currentPlayer = -1;
    }

    static int[] getSoundIndex() { return soundIndex; }

    static Player loadSound(int pi)
    {
        return (Player) players[pi];
    }

    static void stopSound(int pi)
    {
        SoundPlayer.stopPlayer(pi);
    }

    static void applyLoop(Player player, int soundId)
    {
        // loop forever if the sound id equals GameCanvas.loopSoundId or is 0
        int loop = 1;
        // A loop count of -1 repeats without end and 1 plays once; the player must not be started
        // yet.
        if (soundId == GameCanvas.loopSoundId || soundId == 0) loop = -1;
        player.setLoopCount(loop);
    }

    static boolean play(Player player)
    {
        return startPlayer(player);
    }

    static SoundPlayer getInstance() { return instance; }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets any Throwable leave a method that declares only T.
        throw (T) thrown;
    }
}
