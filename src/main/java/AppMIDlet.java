/*
 * Entry point: keeps a static reference to itself, creates the AppCanvas and shows it on the first
 * startApp, and on pauseApp or any later start only raises AppCanvas.paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMIDlet extends MIDlet {
    public static AppMIDlet instance;
    public static AppCanvas canvas;
    private static boolean firstStart = true;

    public AppMIDlet() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after each resume, so the canvas is built only once.
        if (firstStart) {
            canvas = new AppCanvas(Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            firstStart = false;
        } else {
            AppCanvas.paused = true;
		}
    }

    public final void pauseApp() {
        AppCanvas.paused = true;
    }

    public final void destroyApp(boolean forced) {
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

}
