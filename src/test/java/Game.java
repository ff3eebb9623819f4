import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

/** A game started the way MicroEmulator starts it, driven by key events and by advance. */
public class Game {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public final MainMidlet midlet = new MainMidlet();
    public final GameCanvas canvas;

    private Game() throws Exception {
        // Records the tick loop's last tick time, so the wait below ends only after the loop has
        // run a tick of its own.
        long before = GameCanvas.lastProcessedTime;
        this.midlet.startApp();
        this.canvas = GameCanvas.getGUI();
        // The tick loop's first tick starts the first scene; after it the loop waits for a paint,
        // which never comes without a display, so the test drives time itself.
        while (GameCanvas.lastProcessedTime == before) {
            Thread.sleep(5);
        }
    }

    // A first start, with no saved progress.
    public static Game fresh() throws Exception {
        Emulator.setUp();
        // listRecordStores returns null when the suite has no record stores, so the loop checks
        // for null before reading the length.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return new Game();
    }

    // A start that keeps what earlier runs saved.
    public static Game restart() throws Exception {
        return new Game();
    }

    // Fresh start, through the logo and the loading bar to the main menu.
    public static Game atMenu() throws Exception {
        Game game = fresh();
        // State 4 is the main menu; tests go back to it with the right soft key.
        game.runUntilState(4);
        game.advance(500);
        return game;
    }

    /**
     * Time moves in 50 ms steps, rounded up, and 0 or less moves nothing. For example,
     * advance(120) runs three steps, which is 150 ms.
     */
    public void advance(int ms) {
        for (int t = 0; t < ms; t += 50) {
            this.canvas.advance(50);
        }
    }

    /**
     * Holds the key for one 50 ms step, then lets 300 ms more pass, so each press moves game time
     * by 350 ms.
     */
    public void press(int key) {
        this.canvas.keyPressed(key);
        this.advance(50);
        this.canvas.keyReleased(key);
        this.advance(300);
    }

    // Advances until the game stops running, then waits until the tick loop has ended the MIDlet.
    public void awaitExit() throws Exception {
        // Both waits are capped, at 5 s of game time and 10 s of real time, so a game that never
        // ends fails on the callers' assertions instead of hanging.
        for (int t = 0; t < 5000 && (Boolean) get(this.canvas, "running"); t += 50) {
            this.advance(50);
        }
        // Also waits while any thread is inside destroyApp, so a restart that follows does not
        // start while the shutdown still runs.
        for (int t = 0; t < 10000 && (!(Boolean) get(this.midlet, "destroyed") || inDestroyApp()); t += 20) {
            Thread.sleep(20);
        }
    }

    /**
     * Matches on the method name only, on every thread.
     */
    private static boolean inDestroyApp() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("destroyApp")) {
                    return true;
                }
            }
        }
        return false;
    }

    public Scene scene() throws Exception {
        return (Scene) get(this.canvas, "scene");
    }

    public int state() throws Exception {
        return number(this.scene(), "state");
    }

    public void runUntilState(int state) throws Exception {
        // Capped at 20 s of game time. If the state never comes, it returns anyway.
        for (int t = 0; t < 20000 && !(this.scene() instanceof GameScene && this.state() == state); t += 50) {
            this.advance(50);
        }
    }

    // From the menu: the cursor to a menu entry (0..5), then confirm.
    public void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            this.press('8');
        }
        this.press('5');
        this.advance(500);
    }

    // Advances until the race has loaded and its start lights have counted down.
    public RaceScreen race() throws Exception {
        for (int t = 0; t < 20000 && !(this.scene() instanceof RaceScreen && (Boolean) get(this.scene(), "raceStarted")); t += 50) {
            this.advance(50);
        }
        return (RaceScreen) this.scene();
    }

    /**
     * getDeclaredField looks only at the runtime class, not its superclasses, so a field declared
     * in a parent class throws NoSuchFieldException.
     */
    public static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static int number(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Takes the first declared method with a matching name and argument count, so overloads with
     * the same count are not told apart. Primitive parameters are passed as boxed arguments.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
