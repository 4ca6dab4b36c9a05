/*
 * Drive the midlet from its start to the main menu with Game.toMenu, answering the sound question
 * with either soft key. The tests then open menu entries, check the canvas state each one reaches,
 * and check that the right soft key returns to state 5. Two private helpers read private fields by
 * reflection: GameCanvas.levelIndex for the page a screen shows, and MIDlet.destroyed to see
 * whether the midlet ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start behind the integrity check, the main menu's screens, settings, sound and exit. */
public class StartTest {

    @Test
    public void bothAnswersToTheSoundQuestionLeadThroughLoadingToTheMenu() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        // The answer sets SaveData.optionValue: 60 after the left soft key and 0 after the right.
        assertEquals(60, SaveData.getInstance().optionValue);
        Game.toMenu(Game.RIGHT_SOFT);
        assertEquals(0, SaveData.getInstance().optionValue);
    }

    @Test
    public void helpPagesAboutAndTheVideoListOpenAndReturn() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        Game.select(6);
        assertEquals(10, Game.canvas.getState());
        // Paging from page 0, two presses of 6 and one of 4 leave page 1; two more presses of 4 go
        // to 0 and then wrap to the last guide section.
        Game.press(Canvas.KEY_NUM6);
        Game.press(Canvas.KEY_NUM6);
        Game.press(Canvas.KEY_NUM4);
        assertEquals(1, levelPage());
        Game.press(Canvas.KEY_NUM4);
        Game.press(Canvas.KEY_NUM4);
        assertEquals(GameText.guideSections.length - 1, levelPage());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(5, Game.canvas.getState());
        // From the menu the help screen returned to, one step down and fire reach state 11, and
        // two steps reach state 16; the right soft key returns to 5 from each.
        Game.press(Canvas.KEY_NUM8);
        Game.fire();
        assertEquals(11, Game.canvas.getState());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(5, Game.canvas.getState());
        Game.press(Canvas.KEY_NUM8);
        Game.press(Canvas.KEY_NUM8);
        Game.fire();
        assertEquals(16, Game.canvas.getState());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(5, Game.canvas.getState());
    }

    private static int levelPage() throws Exception {
        // levelIndex is private, so it is read by reflection as a byte.
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("levelIndex");
        field.setAccessible(true);
        return field.getByte(Game.canvas);
    }

    @Test
    public void aChangedVolumeIsWrittenOnExitAndReadBack() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        Game.select(5);
        assertEquals(9, Game.canvas.getState());
        // One press of 6 raises the value from 60 to 80, and the left soft key keeps it.
        Game.press(Canvas.KEY_NUM6);
        Game.press(Game.LEFT_SOFT);
        assertEquals(5, Game.canvas.getState());
        assertEquals(80, SaveData.getInstance().optionValue);
        // The test leaves through entry 3 and the left soft key, then clears optionValue and
        // reloads it, so reading 80 back shows the value was stored and not only held in memory.
        Game.select(3);
        Game.press(Game.LEFT_SOFT);
        SaveData.getInstance().optionValue = 0;
        SaveData.getInstance().loadOptions();
        assertEquals(80, SaveData.getInstance().optionValue);
    }

    @Test
    public void exitAsksAndOnlyYesEndsTheMidlet() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        Game.select(8);
        assertEquals(13, Game.canvas.getState());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(5, Game.canvas.getState());
        assertFalse(destroyed());
        // From entry 0, one step up with 2 and fire reach state 13 again, so moving up from the
        // top wraps to the exit entry 8.
        Game.select(0);
        Game.press(Canvas.KEY_NUM2);
        Game.fire();
        assertEquals(13, Game.canvas.getState());
        Game.press(Game.LEFT_SOFT);
        assertTrue(destroyed());
    }

    private static boolean destroyed() throws Exception {
        // destroyed is a private field of the MIDlet class on the test classpath, so it is read by
        // reflection.
        java.lang.reflect.Field field = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(Game.midlet);
    }

    @Test
    public void menuMusicPlaysOnTheMenuAndStopsInTheTower() throws Exception {
        Game.toMenu(Game.LEFT_SOFT);
        // Menu music must be playing on the menu, and entry 1 with fire must reach state 6 with
        // the sound stopped.
        assertFalse(Game.canvas.isSoundStopped());
        Game.select(1);
        Game.fire();
        assertEquals(6, Game.canvas.getState());
        assertTrue(Game.canvas.isSoundStopped());
    }
}
