/*
 * Creates the game canvas once, on the first startApp call, makes it the current screen and runs
 * it on its own thread. Later startApp and pauseApp calls pass resume and pause to the canvas
 * through showNotify and hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    static CMIDlet instance;
    static GameCanvas gameCanvas = null;
    static Display display = null;
    public CMIDlet() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // This guard makes a resume after a pause reuse the existing canvas instead of starting a
        // second canvas and thread.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            // Display it
            display.setCurrent(gameCanvas);
            // Start the Canvas run() thread
            Thread t = new Thread(gameCanvas);
            t.start();
        }
        // resume
        gameCanvas.showNotify();
    }

    /**
     * gameCanvas is only set in startApp, so this relies on startApp having run first.
     */
    public final void pauseApp() {
        // pause
        gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean flag) {
        try {
            notifyDestroyed();
        } catch (Exception exception) {
        }
    }

}
