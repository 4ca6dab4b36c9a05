import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet shell that owns the display and the game screen and switches
 * between them.
 */
public final class MainMidlet extends MIDlet {
    /**
     * MIDlet Singleton reference.
     */
    private static MainMidlet instance;

    /**
     * Main display reference.
     */
    protected Display display;

    /**
     * Number of times startApp() has launched the game; zero until the
     * first start.
     */
    public static int startCount = 0;

    /**
     * GameScreen reference
     */
    protected GameScreen scene;

  /**
   * Called when the MIDlet is started and whenever it is resumed
   * after being paused.
   */
  protected void startApp() 
  {    
    // The first start launches through GameCanvas2 and counts it. Every later call, such as a
    // resume after pauseApp, only restarts and shows the existing scene.
    if(startCount == 0)
    {
      new GameCanvas2(this).start();
      startCount++;
    }
    else
    {
      startScene();
    }
  }

  /**
   * Called whenever the application window is brought to the background.
   */
  protected void pauseApp() 
  {
    // Like destroyApp, this uses scene, so setUp() must have run before the MIDlet can be paused.
    scene.initResources();
  }

  /**
   * Called when the application terminates.
   */
  protected void destroyApp(boolean unconditional) 
  {
    scene.disposeResources();
  }

  /**
   * Singleton Access style method.
   * @return A reference to the sole instance of this MIDlet.
   */
  public static MainMidlet getInstance() 
  {
    return instance;
  }

  /**
   * Quits the application.
   */
  public void quit() 
  {
    // notifyDestroyed does not call destroyApp itself, so resources are released here first.
    destroyApp(true);
    notifyDestroyed();
  }

  /**
   * Displays a new Displayable.
   *
   * @param nextDisplayable The Displayable to be shown.
   */
  public void showScreen(Displayable nextDisplayable) 
  {
    display.setCurrent(nextDisplayable);
  }

  /**
   * Vibrates the device for an interval of time. Please note, if the
   * device can't vibrate, then the method does nothing.
   *
   * @param timeout The amount of time to vibrate in milliseconds.
   * @return True if the device supports vibration.
   */
  public boolean vibrate(int timeout) 
  {
    return display.vibrate(timeout);
  }

  /**
   * Initializes the singleton reference, the display and the game screen.
   */
  public void setUp() 
  {
    // Configure the MIDlet for use.
    instance = this;
    display = Display.getDisplay(this);

    // Create the game screen.
    scene = new GameCanvas();
  }
  
  /**
   * If scene.start() throws, the stack trace is printed and the scene is not shown; the current
   * screen stays.
   */
  public void startScene()
  {
    try
    {
      scene.start();
      showScreen(scene);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }    
  }

  public void initialize()
  {
    setUp();
  }
  public void restartScene()
  {
    startScene();
  }    
}
