import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base canvas that runs its own tick thread. Key input is buffered once per paint, so game code
 * sees one stable key state for the whole frame.
 */
public abstract class GameScreen extends FullCanvas implements Runnable {

  /** Width of the canvas */
  public static short screenWidth;

  /** Height of the canvas */
  public static short screenHeight;

  /** Half of the width of the canvas */
  public static short halfWidth;

  /** Half of the height of the canvas */
  public static short halfHeight;

  /** Default Small Font */
  public static Font smallFont;

  /** Default Medium Font */
  public static Font defaultFont;

  /** Default Large Font */
  public static Font largeFont;

  /** Width of a <CJK> character in the current font */
  public static byte fontCharWidth;

  /** Height of a <CJK> character in the current font */
  public static byte fontHeight;

  /** Font currently in use*/
  private static Font currentFont;

  // key buffer flags
  private static int keyPressed = 0;
  /**
   * keyDown is the live held-key bitmask that the input callbacks write. The keyFor* copies, taken
   * in bufferKey, are what the query methods read.
   */
  private static int keyDown  = 0;
  private static int keyReleased = 0;
  private static int keyForPressed = 0;
  private static int keyForReleased = 0;
  private static int keyForDown = 0;

  /** The maximum milliseconds between two key presses to be considered a
   *  double-tap. */
  public static short doubleTapMillis = 200;

  /** Millisecond timestamps for latest two presses. */
  private static long[][] keyTime = new long[2][21];

  private static int touchPressed = 0;
  private static int touchReleased = 0;
  private static int touchDown  = 0;
  private static int touchX = 0;
  private static int touchY = 0;

  protected volatile Thread tickThread;
  protected long msElapse;

  /**
   * Screen size is fixed at 176x208 and not read from the canvas, so the halves are 88 and 104.
   */
  public GameScreen() {
    screenWidth = 176;
    screenHeight = 208;
    halfWidth = (short) (screenWidth >> 1);
    halfHeight = (short) (screenHeight >> 1);
    smallFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    defaultFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    largeFont = Font.getFont(Font.FACE_MONOSPACE,
        Font.STYLE_PLAIN, Font.SIZE_LARGE);
    GameScreen.setFont(smallFont);
  }

  public abstract void initResources();

  public abstract void disposeResources();

  /** Set the current font to use (global) */
  public static void setFont(Font newFont) {
    currentFont = newFont;
    // The width comes from one wide sample character, so fontCharWidth suits fixed-width glyph
    // layout. The byte cast wraps any width above 127.
    fontCharWidth = (byte) currentFont.charWidth('\u8def');
    fontHeight = (byte) currentFont.getHeight();
  }

  /** Get the current font */
  public static Font getFont() {
    return currentFont;
  }

  /** Buffer the current key input */
  protected static void bufferKey() {
    // Take a snapshot, then clear the pressed and released edges so each press is reported in
    // exactly one frame. keyDown is kept because it is a held state.
    keyForPressed = keyPressed;
    keyForDown = keyDown;
    keyForReleased = keyReleased;
    keyPressed = 0;
    keyReleased = 0;
  }

  /**
   * Each key sets one bit. Codes matched here never reach getGameAction, so the soft keys and
   * number keys are not also read as directions.
   */
  protected void keyPressed(int keyCode) {

    // previous key state
    int k1 = keyDown;
    boolean b1 = false;

    // switch for key codes
    switch (keyCode) {
      case -11: // end key
        keyDown |= 0x100000;
        break;
      case -7: // right soft key
        keyDown |= 0x80000;
        break;
      case -6: // left soft key
        keyDown |= 0x40000;
        break;
      case Canvas.KEY_NUM2:
        keyDown |= 0x8;
        break;
      case Canvas.KEY_NUM4:
        keyDown |= 0x20;
        break;
      case Canvas.KEY_NUM6:
        keyDown |= 0x80;
        break;
      case Canvas.KEY_NUM8:
        keyDown |= 0x200;
        break;
      case Canvas.KEY_NUM1:
        keyDown |= 0x4;
        break;
      case Canvas.KEY_NUM3:
        keyDown |= 0x10;
        break;
      case Canvas.KEY_NUM7:
        keyDown |= 0x100;
        break;
      case Canvas.KEY_NUM9:
        keyDown |= 0x400;
        break;
      case Canvas.KEY_NUM5:
        keyDown |= 0x40;
        break;
      case Canvas.KEY_NUM0:
        keyDown |= 0x2;
        break;
      case Canvas.KEY_POUND:
        keyDown |= 0x1000;
        break;
      case Canvas.KEY_STAR:
        keyDown |= 0x800;
        break;
      // key code is not one of the keys above
      default:
        b1 = true;
    }

    // Get the game action code for the key if it's not a standard one
    if (b1) {
      switch (this.getGameAction(keyCode)) {
        case Canvas.UP:
          keyDown |= 0x2000;
          break;
        case Canvas.LEFT:
          keyDown |= 0x8000;
          break;
        case Canvas.RIGHT:
          keyDown |= 0x10000;
          break;
        case Canvas.DOWN:
          keyDown |= 0x4000;
          break;
        case Canvas.FIRE:
          keyDown |= 0x20000;
          break;
      }
    }

    // These are the bits newly set by this press. For example, k1 = 0x8 and keyDown = 0x28 give k2
    // = 0x20. A repeat of an already held key gives 0 and is not timed again.
    int k2 = (keyDown ^ k1) & ~k1;
    keyPressed |= k2;
    if (k2 != 0) {
      // Each case sets a single bit, so k2 has at most one bit and log2 gives its column.
      recordKeyTime(k2);
    }
  }

  protected void keyReleased(int keyCode) {
    int k1 = keyDown;
    boolean b1 = false;

    switch (keyCode) {
      case -11:
        keyDown &= ~0x100000;
        break;
      case -7:
        keyDown &= ~0x80000;
        break;
      case -6:
        keyDown &= ~0x40000;
        break;
      case Canvas.KEY_NUM2:
        keyDown &= ~0x8;
        break;
      case Canvas.KEY_NUM4:
        keyDown &= ~0x20;
        break;
      case Canvas.KEY_NUM6:
        keyDown &= ~0x80;
        break;
      case Canvas.KEY_NUM8:
        keyDown &= ~0x200;
        break;
      case Canvas.KEY_NUM1:
        keyDown &= ~0x4;
        break;
      case Canvas.KEY_NUM3:
        keyDown &= ~0x10;
        break;
      case Canvas.KEY_NUM7:
        keyDown &= ~0x100;
        break;
      case Canvas.KEY_NUM9:
        keyDown &= ~0x400;
        break;
      case Canvas.KEY_NUM5:
        keyDown &= ~0x40;
        break;
      case Canvas.KEY_NUM0:
        keyDown &= ~0x2;
        break;
      case Canvas.KEY_POUND:
        keyDown &= ~0x1000;
        break;
      case Canvas.KEY_STAR:
        keyDown &= ~0x800;
        break;
      default:
        b1 = true;
    }

    if (b1) {
      switch (this.getGameAction(keyCode)) {
        case Canvas.UP:
          keyDown &= ~0x2000;
          break;
        case Canvas.LEFT:
          keyDown &= ~0x8000;
          break;
        case Canvas.RIGHT:
          keyDown &= ~0x10000;
          break;
        case Canvas.DOWN:
          keyDown &= ~0x4000;
          break;
        case Canvas.FIRE:
          keyDown &= ~0x20000;
          break;
      }
    }

    // These are the bits that were set before this release and are now clear.
    int k2 = (keyDown ^ k1) & k1;
    keyReleased |= k2;
  }

  /** Returns true if any of the given keys (bitmask) were pressed this frame. */
  public static boolean isPressed(int keys) {
    if ((keyForPressed & keys) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /** Returns true if any of the given keys (bitmask) are presently held down. */
  public static boolean isKeyDown(int keys) {
    return (keyForDown & keys) != 0;
  }

  /** Clear buffered key inputs */
  public static void clearInput() {
    keyPressed = 0;
    keyDown = 0;
    keyReleased = 0;
    keyForPressed = 0;
    keyForDown = 0;
    keyForReleased = 0;
  }

  /** Clear specified buffered key inputs */
  public static void releaseKey(int keys) {
    keyPressed &= ~keys;
    keyDown &= ~keys;
    keyReleased &= ~keys;
    keyForPressed &= ~keys;
    keyForDown &= ~keys;
    keyForReleased &= ~keys;
  }

  /** Clear "press" type key input only */
  public static void releaseKeys(int keys) {
    keyPressed &= ~keys;
    keyForPressed &= ~keys;
  }

  /** Returns true if any key was pressed this frame. */
  public static boolean anyKeyPressed() {
    return keyForPressed != 0;
  }

  /** Returns true if any of the given keys (bitmask) were pressed this frame
   *  or are presently held down. */
  public static boolean isActive(int keys) {
    return isPressed(keys) || isKeyDown(keys);
  }

  /** Returns true if a double-tap was made of any key in the bitmask. */
  public static boolean isDoubleTapped(int bitmask) {
    if (isPressed(bitmask)) {
      // Bits 1 to 20 are checked. The key map never uses bit 0, and 0x100000 is bit 20, the last
      // of keyTime's 21 columns.
      for (int k = 1; k < 21; k++) {
        int flag = 1 << k;
        if ((bitmask & flag) != 0 && keyTappedDouble(flag)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Returns true if key was double-tapped, else false. */
  private static boolean keyTappedDouble(int keyFlag) {
    if (isPressed(keyFlag)) {
      int keynum = GameUtil.log2(keyFlag);
      long t1 = keyTime[0][keynum];
      long t2 = keyTime[1][keynum];
      // This compares the two latest press times of this key. With 200 ms, presses at 1000 and
      // 1150 count. A first-ever press has t1 = 0, so it never counts.
      if (t2 - t1 <= doubleTapMillis) {
        return true;
      }
    }
    return false;
  }

  /** Record the system times of the latest two presses of the key. */
  private static void recordKeyTime(int bitmask) {
    // The mask must hold exactly one bit, or the wrong column is written.
    int flagnum = GameUtil.log2(bitmask);
    keyTime[0][flagnum] = keyTime[1][flagnum];
    keyTime[1][flagnum] = System.currentTimeMillis();
  }

  /**
   * Touch uses the same edge detection as keys, with the single bit 0x1.
   */
  protected void pointerPressed(int x, int y) {
    touchX = x;
    touchY = y;
    int k1 = touchDown;
    touchDown |= 0x1;
    int k2 = (touchDown ^ k1) & ~k1;
    touchPressed |= k2;
  }

  protected void pointerReleased(int x, int y) {
    touchX = x;
    touchY = y;
    int k1 = touchDown;
    touchDown &= ~0x1;
    int k2 = (touchDown ^ k1) & k1;
    touchReleased |= k2;
  }

  /**
   * A Thread can be started only once, so calling start again on the same instance throws
   * IllegalThreadStateException.
   */
  public void start() {
    if (tickThread == null) {
      tickThread = new Thread(this);
    }
    tickThread.start();
  }

  /*
   * Method to generate the main game loop. Running as a separate thread.
   */
  public void run() {
    Thread currentThread = Thread.currentThread();
    // The loop ends when tickThread is reassigned or set to null. The field is volatile, so this
    // thread sees that change.
    while (currentThread == tickThread) {
      try {
        long startTime = GameCanvas2.getTimeMillis();

        update();

        if (isShown()) {
          repaint();
          // serviceRepaints blocks until paint has run, so each frame's key buffering and drawing
          // finish before the next update. update therefore reads the keys buffered by the
          // previous paint.
          serviceRepaints();
        }

        msElapse = GameCanvas2.getTimeMillis() - startTime;

        // Keep each loop at least 100 ms long
        if (msElapse < 100) {
          synchronized (this) {
            // wait is used rather than sleep, so a notify on this canvas ends the pause early.
            // Example: a 30 ms frame waits 70 ms.
            wait(100 - msElapse);
          }
        } else {
          Thread.yield();
        }
      } catch (Exception e) {
        // An exception ends only the current frame, and the loop carries on.
        handleError(e);
      }
    }
  }

  protected void handleError(Exception e) {
    GameUtil.printError(e);
  }

  /** Ticked every gameloop */
  protected void update() {

  }

  /**
   * Paint method of the base class of the game canvas.
   */
  protected void paint(Graphics g) {
    g.setFont(currentFont);

    // Set keys accordingly
    bufferKey();

    // renderScene sees the key state buffered just above.
    renderScene(g);
  }

  /**
   * Paint method of the game canvas. The main method to be used for
   * implementing the game canvas.
   * @param g Graphics instance
   */
  protected abstract void renderScene(Graphics g);
}
