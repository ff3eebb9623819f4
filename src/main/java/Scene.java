import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas drives: GameScene (menus) or RaceScreen (the race). GameCanvas.compose
 * activates it and then sets initialState; the scene starts on its first advanceScene, and it is
 * active from then on.
 */
public abstract class Scene {
    public byte initialState = -1;

    public int loadProgress;

    private boolean started;

    public void activate() {
        // Clearing started makes the next advanceScene call start again instead of updateState.
        this.started = false;
        this.loadProgress = 0;
    }

    public boolean isActive() {
        return this.started;
    }

    public void advanceScene(int delta) {
        // The tick that starts the scene spends its delta on start alone. No updateState runs for
        // it.
        if (!this.started) {
            this.start();
            this.started = true;
        } else {
            this.updateState(delta);
        }
    }

    public void handleKeyState(int keys, int action) {
        // Keys that arrive before the scene has started are dropped.
        if (this.started) {
            this.handleInput(keys, action);
        }
    }

    public void onRelease() {
        this.release();
    }

    public void pause() {
        this.onHide();
    }

    public void resume() {
        this.onShow();
    }

    public abstract void start();

    public abstract void release();

    public abstract void updateState(int delta);

    public abstract void render(Graphics g);

    public abstract void handleInput(int keys, int action);

    // Called when the canvas is hidden.
    public abstract void onHide();

    // Called when the canvas is shown again.
    public abstract void onShow();
}
