/*
 * Drive the game through its menus and levels with Game's key and frame helpers, and check what a
 * purchase changes in SaveData or on the player. The unlock-shop and max-HP tests each confirm
 * once before Game.pay and assert nothing changed, then confirm again after it and assert the
 * change. The save-stone test pays first, writes slot 0 at the stone in a level, leaves to the
 * menu and loads that slot back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Purchases: the unlock shop, the locked tower, the in-game shop, the save stone and saved games. */
public class ShopTest {

    @Test
    public void theUnlockShopOpensATierOnlyWhenPaid() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        Game.select(4);
        assertEquals(12, Game.canvas.getState());
        // This first confirmation comes before Game.pay, so no group may be open after it.
        Game.fire();
        Game.frames(2);
        assertFalse(SaveData.getInstance().isAnyGroupOpen());
        Game.fire();
        Game.pay();
        Game.fire();
        Game.frames(2);
        assertTrue(SaveData.getInstance().isFirstGroupOpen());
        assertTrue(SaveData.getInstance().isThirdGroupOpen());
    }

    @Test
    public void theLockedTowerAsksToBuy() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        Game.select(3);
        // Menu entry 3 lands on state 14; confirming there moves to state 12, the same state that
        // entry 4 reaches in the unlock test.
        assertEquals(14, Game.canvas.getState());
        Game.fire();
        assertEquals(12, Game.canvas.getState());
    }

    @Test
    public void theInGameShopRaisesMaxHpOnlyWhenPaid() throws Exception {
        Game.newGame();
        final Fighter player = Game.level().player;
        int maxHp = player.getMaxValue();
        Game.press(Game.RIGHT_SOFT);
        assertEquals(5, Game.level().getState());
        // Two presses of 8 move down the in-game shop to the entry this test buys; the unpaid
        // confirmation must leave max HP unchanged.
        Game.press(Canvas.KEY_NUM8);
        Game.press(Canvas.KEY_NUM8);
        Game.fire();
        Game.frames(2);
        assertEquals(maxHp, player.getMaxValue());
        Game.fire();
        Game.pay();
        Game.fire();
        Game.frames(2);
        assertTrue(player.getMaxValue() > maxHp);
        // The raised max HP must also be stored in SaveData.playerData, not only on the fighter.
        assertEquals(player.getMaxValue(), SaveData.getInstance().playerData);
    }

    @Test
    public void theSaveStoneWritesASlotThatTheSavedGamesLoad() throws Exception {
        Game.newGame();
        // Unlike the shop tests, this one pays before walking, since it checks only the path where
        // the stone's confirmations are accepted and state 2 follows.
        Game.pay();
        final Fighter player = Game.level().player;
        Game.hold(Canvas.KEY_NUM6, 5);
        Game.frames(3);
        Game.fire();
        assertEquals(6, Game.level().getState());
        Game.press(Game.LEFT_SOFT);
        Game.frames(2);
        Game.fire();
        Game.fire();
        Game.fire();
        assertEquals(2, Game.level().getState());
        Contract slot = SaveData.getInstance().getGameRecord(0);
        assertTrue(slot.isOpen());
        // The slot records world 1, the world newGame starts in, as the load at the end confirms
        // with isCurrentLevel(1, 1).
        assertEquals(1, slot.worldId);
        Game.leaveToMenu();
        Game.select(2);
        assertEquals(15, Game.canvas.getState());
        Game.fire();
        Game.play();
        assertTrue(Game.level().isCurrentLevel((byte) 1, (byte) 1));
        // At the stone, column 6, not at the level's start.
        assertEquals(6 * 16 + 8, Game.level().player.getX());
    }
}
