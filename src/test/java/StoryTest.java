import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The scripted parts: a video from the menu, and boss 4-1 through to the ending. */
public class StoryTest {

    private static int maxX;

    @Test
    public void aVideoPlaysItsScriptToTheEndAndReturns() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        Game.select(0);
        assertEquals(16, Game.canvas.getState());
        Game.fire();
        Game.until("the loading", new Game.Condition() {
            public boolean holds() {
                return Game.level().getState() == 1 && Game.level().getLoadProgress() == 100;
            }
        });
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.level().isCurrentLevel((byte) 2, (byte) 4));
        assertEquals(2, Game.level().getActionMode());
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

    private static int bossPhase() {
        try {
            Field field = GameCanvas2.class.getDeclaredField("bossPhase");
            field.setAccessible(true);
            return field.getByte(Game.level());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bossFourOneWalksInSpeaksFightsAndLeadsToTheEnding() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        Game.pay();
        Game.select(4);
        Game.fire();
        Game.fire();
        Game.press(Game.RIGHT_SOFT);
        Game.press(Canvas.KEY_NUM2);
        Game.fire();
        Game.untilState(6);
        for (int door = 0; door <= 10; door++) {
            Game.press(Canvas.KEY_NUM6);
            Game.frames(10);
        }
        Game.fire();
        Game.play();
        assertTrue(Game.level().isCurrentLevel((byte) 4, (byte) 1));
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
                Game.fire();
                return bossPhase() == 4;
            }
        });
        final StageScene boss = Game.level().boss;
        boss.value = 1;
        Game.until("the boss's defeat", new Game.Condition() {
            public boolean holds() {
                Game.hold(Game.level().player.getX() < boss.getX() ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, 1);
                Game.fire();
                return bossPhase() == 5;
            }
        });
        Game.until("the grades", new Game.Condition() {
            public boolean holds() {
                Game.fire();
                return bossPhase() == 6;
            }
        });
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
                Game.fire();
                return Game.canvas.getState() == 4;
            }
        });
    }
}
