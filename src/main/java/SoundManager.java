import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Manages loaded sounds.
 */
public class SoundManager {
    /**
     * Contains loaded sounds
     */
    private Vector players;

    /**
     * Contains players' volume controls
     */
    private Vector controls;

    /**
     * Contains players' loop counts
     */
    private Vector loopCounts;

    /**
     * Index of current playing clip; -1 if stopped
     */
    private int currentIndex;

    public SoundManager() {
        players = new Vector();
        controls = new Vector();
        loopCounts = new Vector();
        currentIndex = -1;
    }

    /**
     * Adds a player to this Manager Class.
     *
     * @param player  Sound file
     * @param loops   Number of loops
     * @return        Index of this sound; -1 if operation failed
     */
    public int addPlayer(Player player, int loops) {
        int index = -1;

        try {
            // realize, prefetch, and add the clip
            player.realize();
            // A player that fails to realize or prefetch is not added and -1 is returned.
            // Prefetching here means play() does not load media.
            player.prefetch();

            // add to internal list of controls
            VolumeControl control =
                    (VolumeControl) ((Controllable) player).getControl("VolumeControl");

            // add these to their vectors
            players.addElement(player);
            // players, controls and loopCounts are parallel: one index addresses the same sound in
            // all three.
            controls.addElement(control);
            // The stored loop count serves as priority in play(), separate from the loops argument
            // passed there.
            loopCounts.addElement(new Integer(loops));

            index = players.size() - 1;
        } catch (MediaException me) {
            GameUtil.printError(me);
        }
        return index;
    }

    /**
     * Executes a sound.
     *
     * @param index     Sound to be played
     * @param loops     Number of times to be played; loops = -1 means infinite
     * @param interrupt True to start the sound from beginning even if it's
     *                  already playing
     */
    public void play(int index, int loops, boolean interrupt) {
        int playerCount = getPlayerCount();
        int loopCount;
        int currLoopCount;
        Player player;
        Player currPlayer;

        // Out-of-range indexes are ignored without error.
        if ((index < 0) || (index > playerCount - 1)) {
            return;
        }

        try {
            // get the player
            player = getPlayer(index);
            loopCount = getLoopCount(index);

            // test for interrupt
            if (currentIndex != -1) {
                currPlayer = getPlayer(currentIndex);
                currLoopCount = getLoopCount(currentIndex);

                // A different sound interrupts the playing one only if its stored loop count is at
                // least as high; e.g. stored 1 against a playing 3 is dropped. The same sound
                // keeps playing unless interrupt is set.
                if (currPlayer.getState() == Player.STARTED) {
                    // sound is currently playing
                    if (currentIndex != index) {
                        // different sounds, check priority
                        if (loopCount < currLoopCount) {
                            // a more important sound is playing
                            return;
                        }

                        // interrupt the current sound
                        currPlayer.stop();
                    } else {
                        // SAME SOUND...
                        if (!interrupt) {
                            // continous play of this sound
                            return;
                        }
                    }
                }
            }

            if (interrupt) {
                // start at the beginning
                player.setMediaTime(0L);
            }

            // Player.setLoopCount throws IllegalStateException on a started player, so the count
            // is applied only from PREFETCHED; a sound already playing keeps its old count.
            if (player.getState() == Player.PREFETCHED) {
                player.setLoopCount(loops);
            }

            player.start();
            // Set only after start() succeeds, so a failed start leaves the previous index.
            currentIndex = index;
        } catch (MediaException me) {
            GameUtil.printError(me);
        } catch (IllegalStateException ise) {
            // A player closed by the host when its loops ran out is not played.
            GameUtil.printError(ise);
        }
    }

    /**
     * Stops the currently playing sound.
     */
    public void stop() {
        try {
            if (currentIndex != -1) {
                Player currPlayer = getPlayer(currentIndex);
                if (currPlayer.getState() == Player.STARTED) {
                    currPlayer.stop();
                }
            }
        } catch (MediaException me) {
            GameUtil.printError(me);
        } catch (IllegalStateException ise) {
            // A player the host closed while it played has nothing left to stop.
            GameUtil.printError(ise);
        }
    }

    /**
     * Tests whether the current sound has been stopped.
     *
     * @return True if stopped
     */
    public boolean isStopped() {
        // No sound started yet counts as stopped.
        if (currentIndex != -1) {
            Player player = getPlayer(currentIndex);
            if (player.getState() != Player.STARTED) {
                return true;
            } else {
                // still playing
                return false;
            }
        } else {
            // sound hasn't started yet.
            return true;
        }
    }

    /**
     * Closes the clips and clears all data structures.
     */
    public void closeAll() {
        // Afterwards, indexes returned by addPlayer are invalid, and new players are numbered from
        // 0 again.
        int playerCount = getPlayerCount();
        for (int i = 0; i < playerCount; i++) {
            Player player = getPlayer(i);
            player.close();
        }

        // clear the vectors.
        players.removeAllElements();
        controls.removeAllElements();
        loopCounts.removeAllElements();
        currentIndex = -1;
    }

    /**
     * Sets the sound volume.
     *
     * @param level 0 to 100
     */
    public void setVolume(int level) {
        // Clamped to the 0..100 range VolumeControl accepts.
        if (level < 0) {
            level = 0;
        } else if (level > 100) {
            level = 100;
        }

        int playerCount = getPlayerCount();
        for (int i = 0; i < playerCount; i++) {
            VolumeControl control = getControl2(i);
            if (control == null) {
                continue;
            }
            control.setLevel(level);
            boolean muted = control.isMuted();
            // A level of 0 also sets mute, and any higher level clears it.
            if (level <= 0) {
                // mute
                if (!muted) {
                    control.setMute(true);
                }
            } else {
                // un-mute
                if (muted) {
                    control.setMute(false);
                }
            }
        }
    }

    /**
     * Returns total number of sounds.
     *
     * @return Number of sounds.
     */
    public int getPlayerCount() {
        return players.size();
    }

    /**
     * Returns a sound from index
     *
     * @param index Index of sound
     */
    private Player getPlayer(int index) {
        return (Player) players.elementAt(index);
    }

    /**
     * Returns a VolumeControl from an index
     *
     * @param index Index of controller
     */
    private VolumeControl getControl2(int index) {
        return (VolumeControl) controls.elementAt(index);
    }

    /**
     * Returns loopCount from an index
     *
     * @param index Index of loopCount
     */
    private int getLoopCount(int index) {
        return ((Integer) loopCounts.elementAt(index)).intValue();
    }

    /**
     * Returns index to current sound
     *
     * @return index -1 if stopped
     */
    public int getCurrentIndex() {
        return currentIndex;
    }
}
