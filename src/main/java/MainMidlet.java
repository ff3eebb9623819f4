import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: creates the game canvas, shows it, composes the first scene and starts the tick loop.
 */
public class MainMidlet extends MIDlet {
    private boolean started;

    private boolean destroyed;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after pauseApp; the canvas is created only once.
        if (this.started) {
            return;
        }
        this.started = true;
        GameCanvas.startGUI(this);
        Display.getDisplay(this).setCurrent(GameCanvas.getGUI());
        // The canvas is shown before the reset is requested. The timer starts last, so ticks begin
        // only after both.
        GameCanvas.getGUI().asyncGameReset();
        GameCanvas.getGUI().startTimer();
    }

    protected void pauseApp() {
    }

    // The tick loop calls this on every tick once running is false; the MIDlet ends on the first.
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (this.destroyed) {
            return;
        }
        // This is set before teardown, so a repeat call from the tick loop returns at once.
        this.destroyed = true;
        GameCanvas.getGUI().destroy();
        this.notifyDestroyed();
    }
}
