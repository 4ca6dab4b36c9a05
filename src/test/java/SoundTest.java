/*
 * Test SoundManager against Player and VolumeControl fakes built with java.lang.reflect.Proxy, so
 * no real audio device is needed. The fakes report into the test's fields: level records the last
 * volume set, starts counts successful starts, and closedWhilePlaying makes stop throw, so a test
 * can close a player after it has started. Calls the fakes do not handle return 0, false or null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** SoundManager against the host's players: one without a volume control, one the host closed. */
public class SoundTest {

    /**
     * Stays -1 until some fake's setLevel runs, so a volume that was never set cannot be mistaken
     * for 0.
     */
    private int level = -1;
    /**
     * Shared by every fake the test builds, so getState on any of them reports STARTED once any
     * one has started.
     */
    private int starts;
    private boolean closedWhilePlaying;

    /**
     * withVolume false makes getControl return null; closed true makes start throw
     * IllegalStateException before starts is counted.
     */
    private Player player(final boolean withVolume, final boolean closed) {
        final VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {VolumeControl.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("setLevel")) {
                            level = ((Integer) args[0]).intValue();
                        }
                        // A proxy must return a value that unboxes to the method's primitive type,
                        // because null there would throw NullPointerException, so boolean and int
                        // methods get FALSE and 0.
                        return method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                });
        return (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getControl")) {
                            return withVolume ? volume : null;
                        } else if (name.equals("start")) {
                            if (closed) {
                                throw new IllegalStateException("sequencer not open");
                            }
                            starts++;
                        } else if (name.equals("stop") && closedWhilePlaying) {
                            throw new IllegalStateException("sequencer not open");
                        } else if (name.equals("getState")) {
                            return Integer.valueOf(starts > 0 ? Player.STARTED : Player.PREFETCHED);
                        } else if (method.getReturnType() == long.class) {
                            return Long.valueOf(0);
                        }
                        return null;
                    }
                });
    }

    @Test
    public void aSoundWithoutVolumeControlIsSkippedAndTheOthersAreSet() {
        SoundManager sounds = new SoundManager();
        sounds.addPlayer(player(false, false), 1);
        sounds.addPlayer(player(true, false), 1);
        // The first player has no volume control, yet the call with 140 must still reach the
        // second player's control, which receives 100.
        sounds.setVolume(140);
        assertEquals(100, level);
    }

    @Test
    public void aPlayerClosedByTheHostIsNotPlayedOrStoppedAndTheNextSoundIs() {
        SoundManager sounds = new SoundManager();
        sounds.addPlayer(player(true, true), 2);
        sounds.addPlayer(player(true, false), 1);
        // The closed player's start throws; SoundManager must absorb this and report itself
        // stopped.
        sounds.play(0, 1, true);
        assertTrue(sounds.isStopped());
        sounds.play(1, 1, true);
        // Exactly one start is counted, from the open player at index 1.
        assertEquals(1, starts);
        // From here the fake's stop throws; the test passes only if stop() does not let that
        // exception out.
        closedWhilePlaying = true;
        sounds.stop();
    }
}
