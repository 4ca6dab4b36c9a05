/*
 * Play the scripted levels end to end through Game's frame loop, passing Game.until a Condition
 * that is checked repeatedly and may press keys each time it runs. throughDoor buys tier 4 from
 * the menu, walks to a chosen door and enters it; toTheFight goes on from there into boss 4-1's
 * fight; and fightStep plays that fight one frame at a time. GameCanvas2's private bossPhase and
 * totalScore are read or set by reflection. The static fields maxX, held and idle carry state
 * between the Conditions and their tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The scripted parts: a video from the menu, and boss 4-1 through to the ending. */
public class StoryTest {

    /**
     * Furthest x the player reached while the video played; it is static so the anonymous
     * Condition can update it.
     */
    private static int maxX;

    @Test
    public void aVideoPlaysItsScriptToTheEndAndReturns() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        Game.select(0);
        assertEquals(16, Game.canvas.getState());
        Game.fire();
        Game.until("the loading", new Game.Condition() {
            public boolean holds() {
                // Loading must report 100 in state 1 before the right soft key; after it, the
                // level must be video 2-4 in action mode 2.
                return Game.level().getState() == 1 && Game.level().getLoadProgress() == 100;
            }
        });
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.level().isCurrentLevel((byte) 2, (byte) 4));
        assertEquals(2, Game.level().getActionMode());
        // Reset before the loop, since the field is static and shared across runs.
        maxX = 0;
        Game.until("the menu", new Game.Condition() {
            public boolean holds() {
                maxX = Math.max(maxX, Game.level().player.getX());
                return Game.canvas.getState() == 4;
            }
        });
        // The jump script ends past column 56 of the lower floor.
        assertTrue(maxX > 56 * 16);
    }

    /**
     * Failures of the reflection call become AssertionError, so holds(), which declares no checked
     * exceptions, can call this helper.
     */
    private static int bossPhase() {
        try {
            Field field = GameCanvas2.class.getDeclaredField("bossPhase");
            field.setAccessible(true);
            return field.getByte(Game.level());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From the menu, with tier 4 bought, steps right along the tower's doors and in, until it plays. */
    private static void throughDoor(int steps) throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        // Paying first lets the tier bought at entry 4 be accepted, and the presses that follow
        // lead to state 6.
        Game.pay();
        Game.select(4);
        Game.fire();
        Game.fire();
        Game.press(Game.RIGHT_SOFT);
        Game.press(Canvas.KEY_NUM2);
        Game.fire();
        Game.untilState(6);
        // Each step is one press of 6 followed by 10 frames of walking; 3 steps lead to world 1
        // level 3, and 11 steps lead to boss 4-1.
        for (int i = 0; i < steps; i++) {
            Game.press(Canvas.KEY_NUM6);
            Game.frames(10);
        }
        Game.fire();
        // Only the tier was bought: the level is unpaid, so a continue would be refused.
        Game.unpay();
        Game.play();
    }

    @Test
    public void aWorldsResultsCountThatWorldAlone() throws Exception {
        throughDoor(3);
        assertTrue(Game.level().isCurrentLevel((byte) 1, (byte) 3));
        // A score left from a world finished before in the same session.
        Field score = GameCanvas2.class.getDeclaredField("totalScore");
        score.setAccessible(true);
        // A million is far above one world's earnings, so a total below it after the results shows
        // the earlier score was not carried in.
        score.setInt(Game.level(), 1000000);
        // x 560 is column 35, a short walk left of the exit that the level data puts at column 37.
        Game.level().player.setX(35 * 16);
        Game.until("the results", new Game.Condition() {
            public boolean holds() {
                // Walk right two frames per check until state 3, the results.
                Game.hold(Canvas.KEY_NUM6, 2);
                return Game.level().getState() == 3;
            }
        });
        assertTrue(score.getInt(Game.level()) < 1000000);
    }

    /** Through the tower's last door into boss 4-1's fight. */
    private static void toTheFight() throws Exception {
        throughDoor(11);
        assertTrue(Game.level().isCurrentLevel((byte) 4, (byte) 1));
        // The fight starts in phase 1; phase 2 follows without input, while the player's x
        // increases on its own.
        assertEquals(1, bossPhase());
        final int x = Game.level().player.getX();
        Game.until("the dialogue", new Game.Condition() {
            public boolean holds() {
                return bossPhase() == 2;
            }
        });
        assertTrue(Game.level().player.getX() > x);
        Game.until("the fight", new Game.Condition() {
            public boolean holds() {
                // Fire on each check moves through the dialogue until phase 4.
                Game.fire();
                return bossPhase() == 4;
            }
        });
    }

    @Test
    public void theBossChargeHitsWhatIsBeforeItNotBehindIt() throws Exception {
        toTheFight();
        final StageScene boss = Game.level().boss;
        final Fighter player = Game.level().player;
        Game.until("the charge", new Game.Condition() {
            public boolean holds() {
                return boss.getAction() == 3;
            }
        });
        // Once the boss is in action 3, the player is placed 30 px to its right and then 40 px to
        // its left, with two frames after each placement so a hit can register.
        player.setX(boss.getX() + 30);
        Game.frames(2);
        assertEquals(3, player.getValue());
        player.setX(boss.getX() - 40);
        Game.frames(2);
        assertEquals(1, player.getValue());
    }

    /**
     * The key now held down, or 0 for none.
     */
    private static int held;
    /**
     * Frames since a key was last held; it is reset to 0 on any frame in which a key is down.
     */
    private static int idle;

    /**
     * One frame of the fight as a player plays it: wait at the arena's left end, beyond the
     * charge's reach, and walk up to strike while the boss stands open near it.
     */
    private static void fightStep(StageScene boss, Fighter player) {
        // A positive gap means the boss stands to the player's right.
        int gap = boss.getX() - player.getX();
        byte action = boss.getAction();
        int key = 0;
        // The boss counts as open only in actions 10, 12 or 4, at the player's height and less
        // than 90 px to the right.
        if ((action == 10 || action == 12 || action == 4) && boss.getY() == player.getY() && gap > 0 && gap < 90) {
            // From 35 px away the player walks right to close in; nearer than that, it strikes
            // with 5 only while facing 2, in action 1, after at least 3 idle frames.
            if (gap >= 35) {
                key = Canvas.KEY_NUM6;
            } else if (player.getFacing() == 2 && player.getAction() == 1 && idle > 2) {
                key = Canvas.KEY_NUM5;
            }
        } else if (player.getX() > 82) {
            key = Canvas.KEY_NUM4;
        }
        // A key pressed again at once is a double tap (a dash), so a new one waits.
        if (key != held && (key == 0 || idle > 2)) {
            if (held != 0) {
                Game.canvas.keyReleased(held);
            }
            if (key != 0) {
                Game.canvas.keyPressed(key);
            }
            held = key;
        }
        Game.frame();
        idle = held == 0 ? idle + 1 : 0;
        // The strike key is released right after its frame, so each strike is a single press.
        if (held == Canvas.KEY_NUM5) {
            Game.canvas.keyReleased(held);
            held = 0;
        }
    }

    @Test
    public void bossFourOneIsWonFromFullHpAndLeadsToTheEnding() throws Exception {
        toTheFight();
        final StageScene boss = Game.level().boss;
        final Fighter player = Game.level().player;
        // The fight starts with the boss at full HP.
        assertEquals(boss.getMaxValue(), boss.getValue());
        held = 0;
        // Each pass waits for one drop in the boss's value and asserts on every frame that the
        // player is alive, so the boss must fall without the player dying.
        while (boss.isAlive()) {
            final int hp = boss.getValue();
            Game.until("a strike", new Game.Condition() {
                public boolean holds() {
                    fightStep(boss, player);
                    assertTrue(player.isAlive());
                    return boss.getValue() < hp;
                }
            });
        }
        // Release whatever key was still down so it does not carry into the ending.
        Game.canvas.keyReleased(held);
        Game.until("the boss's defeat", new Game.Condition() {
            public boolean holds() {
                return bossPhase() == 5;
            }
        });
        Game.until("the grades", new Game.Condition() {
            public boolean holds() {
                Game.fire();
                return bossPhase() == 6;
            }
        });
        // The last effect added must be the marker, of type 5; in state 8 the player is walked
        // toward the marker's x until state 20 is reached.
        final Creature marker = (Creature) Game.level().effects.lastElement();
        assertEquals(5, marker.getType());
        Game.until("the ending text", new Game.Condition() {
            public boolean holds() {
                if (Game.canvas.getState() == 8) {
                    Game.hold(Game.level().player.getX() < marker.getX() ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, 1);
                }
                Game.frame();
                return Game.canvas.getState() == 20;
            }
        });
        Game.until("the menu", new Game.Condition() {
            public boolean holds() {
                // Fire on each check pages through the ending text until the menu, state 4.
                Game.fire();
                return Game.canvas.getState() == 4;
            }
        });
    }
}
