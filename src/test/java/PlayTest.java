import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Level 1-1: a new game, walking, jumping, strikes, pickups, enemy shots, game over, pause. */
public class PlayTest {

    private static Fighter player() {
        return Game.level().player;
    }

    private static Monster enemy() {
        return (Monster) Game.level().enemies.elementAt(0);
    }

    @Test
    public void aNewGameLeadsThroughStoryAndTowerToLevelOneOne() throws Exception {
        Game.newGame();
        assertTrue(Game.level().isCurrentLevel((byte) 1, (byte) 1));
        assertEquals(8, Game.canvas.getState());
        assertEquals(2, Game.level().enemies.size());
        assertEquals(3, player().getValue());
        // The results' maximum score is the amount of the coins placed: one coin of 1.
        Field coinTotal = GameCanvas2.class.getDeclaredField("coinTotal");
        coinTotal.setAccessible(true);
        assertEquals(1, coinTotal.getInt(Game.level()));
    }

    @Test
    public void thePlayerWalksJumpsPicksUpAndStrikes() throws Exception {
        Game.newGame();
        int y = player().getY();
        Game.canvas.keyPressed(Canvas.KEY_NUM2);
        int top = y;
        for (int i = 0; i < 20; i++) {
            Game.frame();
            top = Math.min(top, player().getY());
        }
        Game.canvas.keyReleased(Canvas.KEY_NUM2);
        Game.frames(10);
        assertTrue(top < y);
        assertEquals(y, player().getY());
        Game.hold(Canvas.KEY_NUM6, 12);
        assertTrue(player().getMoney() > 0);
        Game.until("the enemy", new Game.Condition() {
            public boolean holds() {
                Game.hold(Canvas.KEY_NUM6, 1);
                return enemy().getX() - player().getX() < 30;
            }
        });
        final int hp = enemy().getValue();
        Game.until("a strike", new Game.Condition() {
            public boolean holds() {
                Game.fire();
                return enemy().getValue() < hp;
            }
        });
        assertEquals(hp - 1, enemy().getValue());
        assertTrue(player().getMaxCombo() > 0);
    }

    @Test
    public void anEnemysDropIsTakenByWalkingOverIt() throws Exception {
        Game.newGame();
        final Monster enemy = enemy();
        Game.until("the enemy's defeat", new Game.Condition() {
            public boolean holds() {
                if (enemy.getX() - player().getX() > 30) {
                    Game.hold(Canvas.KEY_NUM6, 1);
                } else {
                    Game.fire();
                }
                return enemy.isHidden();
            }
        });
        final Creature drop = (Creature) Game.level().effects.lastElement();
        // It falls to the floor.
        Game.frames(10);
        final int taken = player().getMoney() + player().getValue();
        Game.until("the drop gone", new Game.Condition() {
            public boolean holds() {
                Game.hold(player().getX() < drop.getX() ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, 1);
                return drop.isHidden();
            }
        });
        assertTrue(player().getMoney() + player().getValue() > taken);
    }

    @Test
    public void anEnemyShotTakesOneHp() throws Exception {
        Game.newGame();
        Game.hold(Canvas.KEY_NUM6, 14);
        Game.until("a shot", new Game.Condition() {
            public boolean holds() {
                return Game.level().shots.size() > 0;
            }
        });
        Game.until("the hit", new Game.Condition() {
            public boolean holds() {
                return Game.level().shots.size() == 0;
            }
        });
        assertEquals(2, player().getValue());
    }

    @Test
    public void continueAfterGameOverRestartsTheLevel() throws Exception {
        Game.newGame();
        Game.until("game over", new Game.Condition() {
            public boolean holds() {
                Game.hold(Canvas.KEY_NUM6, 1);
                return Game.level().getState() == 8;
            }
        });
        Game.frames(30);
        Game.press(Game.LEFT_SOFT);
        Game.until("the level again", new Game.Condition() {
            public boolean holds() {
                return Game.level().getState() == 2;
            }
        });
        assertTrue(Game.level().isCurrentLevel((byte) 1, (byte) 1));
        assertEquals(3, player().getValue());
        assertEquals(56, player().getX());
    }

    @Test
    public void thePauseMenuResumesAndLeavesForTheMenu() throws Exception {
        Game.newGame();
        Game.press(Game.LEFT_SOFT);
        assertEquals(4, Game.level().getState());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Game.level().getState());
        Game.leaveToMenu();
    }
}
