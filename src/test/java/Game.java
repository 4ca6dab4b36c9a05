import static net.bytebuddy.matcher.ElementMatchers.named;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.FixedValue;
import org.microemu.MIDletBridge;

/**
 * Test-only start behind the integrity check: the guards answer "not tampered", launchState is
 * set as the splash leaves it, and MainMidlet is set up as the splash does after its check.
 * Frames run on the test thread (update, then paint on an image).
 */
final class Game {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static boolean redefined;
    static MainMidlet midlet;
    static GameCanvas canvas;
    private static Graphics screen;

    private Game() {
    }

    static synchronized void start() throws Exception {
        Emulator.start();
        if (!redefined) {
            ByteBuddyAgent.install();
            new ByteBuddy().redefine(GameCanvas2.class)
                    .method(named("isTampered0").or(named("isTampered1")).or(named("isTampered2")))
                    .intercept(FixedValue.value(false))
                    .make().load(GameCanvas2.class.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
            Field launchState = GameCanvas2.class.getDeclaredField("launchState");
            launchState.setAccessible(true);
            launchState.setInt(null, 1);
            redefined = true;
        }
        Emulator.freshPhone();
        midlet = new MainMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.initialize();
        canvas = GameCanvas.getInstance();
        screen = Image.createImage(176, 208).getGraphics();
        GameScreen.clearInput();
    }

    static GameCanvas2 level() {
        return GameCanvas2.getInstance();
    }

    /** From a level's story, where it has one: on through its loading until it plays. */
    static void play() throws Exception {
        until("the story or the loading", new Condition() {
            public boolean holds() {
                return level().getState() == 7 || level().getState() == 1;
            }
        });
        if (level().getState() == 7) {
            fire();
        }
        until("the loading", new Condition() {
            public boolean holds() {
                return level().getLoadProgress() == 100;
            }
        });
        press(RIGHT_SOFT);
        until("play", new Condition() {
            public boolean holds() {
                return level().getState() == 2 && level().player.getAction() == 1;
            }
        });
    }

    /** A new game from the main menu: story, tower, then level 1-1 plays. */
    static void newGame() throws Exception {
        toMenu(LEFT_SOFT);
        select(1);
        fire();
        untilState(6);
        fire();
        play();
    }

    /** Leaves a level through the pause menu's last item for the main menu. */
    static void leaveToMenu() throws Exception {
        press(LEFT_SOFT);
        press(Canvas.KEY_NUM2);
        fire();
        untilState(4);
        frames(25);
        press(RIGHT_SOFT);
        untilState(5);
    }

    /** Holds a key for some frames. */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frame();
    }

    private static Object unpaid;

    /** The purchase stand-in answers unpaid; here, test code alone makes it answer paid. */
    static void pay() throws Exception {
        Field renderer = LabelledItem.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        unpaid = renderer.get(canvas.network);
        renderer.set(canvas.network, new TextRenderer(null, null, null, false) {
            public boolean fits(String label, int count) {
                return true;
            }
        });
    }

    /** The stand-in answers unpaid again. */
    static void unpay() throws Exception {
        Field renderer = LabelledItem.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        renderer.set(canvas.network, unpaid);
    }

    /** Moves the main menu's cursor from the top to the item and selects it. */
    static void select(int item) {
        for (int i = 0; i < item; i++) {
            press(Canvas.KEY_NUM8);
        }
        fire();
    }

    /** Runs one frame as the game loop does. */
    static void frame() {
        canvas.update();
        canvas.paint(screen);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key, one frame each. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    static void fire() {
        press(Canvas.KEY_NUM5);
    }

    /** Starts, answers the sound question (left soft key: on) and waits for the main menu. */
    static void toMenu(int soundKey) throws Exception {
        start();
        untilState(2);
        press(soundKey);
        untilState(4);
        frames(25);
        press(RIGHT_SOFT);
        untilState(5);
    }

    interface Condition {
        boolean holds();
    }

    /** Runs frames until the condition holds; fails after the time limit. */
    static void until(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + canvas.getState() + ")");
            }
            frame();
            Thread.sleep(5);
        }
    }

    static void untilState(final int state) throws InterruptedException {
        until("state " + state, new Condition() {
            public boolean holds() {
                return canvas.getState() == state;
            }
        });
    }
}
