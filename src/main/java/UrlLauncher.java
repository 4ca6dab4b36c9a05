import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * A lazily created single instance. launch stores the MIDlet and target on it before the request
 * runs; a background launch stores them on a launcher of its own.
 */
public class UrlLauncher implements Runnable {
    private static UrlLauncher instance;
    private MIDlet midlet;
    private String url;

    private UrlLauncher() {
    }

    public static UrlLauncher getInstance() {
        if (instance == null) {
            instance = new UrlLauncher();
        }
        return instance;
    }

    public void launch(MIDlet mi, String target) {
        launch(mi, target, false);
    }

    public void launch(MIDlet mi, String target, boolean background) {
        midlet = mi;
        url = target;
        // Background mode runs the request on a new thread so the caller is not blocked. The thread
        // gets a launcher of its own, so a later launch does not change its target.
        if (background) {
            UrlLauncher request = new UrlLauncher();
            request.midlet = mi;
            request.url = target;
            new Thread(request).start();
        } else {
            doPlatformRequest();
        }
    }

    public void run() {
        doPlatformRequest();
    }

    private void doPlatformRequest() {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException exc) {
            exc.printStackTrace();
        }
    }
}
