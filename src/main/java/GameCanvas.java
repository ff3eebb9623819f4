/*
 * Runs a fixed-size 176 by 220 racing game on a MIDP canvas. A single instance, made by startGUI
 * and returned by getGUI, owns the current Scene, the input state, wrapped text, car statistics
 * and saved progress. A Timer task started by startTimer fires every 10 ms; when no repaint is
 * pending and the game is not paused, it calls advance, which applies queued key presses and
 * releases to static bit masks, steps the scene with a smoothed frame time and requests a repaint
 * that paint completes. Race results come in through setPosition, setRaceTime and setBestLap and
 * go out to record stores through saveProfile and saveGlobalSettings. Every GameCanvas method
 * apart from the constructor first compares one static guard key with the same-numbered
 * Guard.table entry and, if they differ, does nothing or returns 0, false or null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The only constructor is private, so instances come from startGUI; the car tables are read
 * through GameConfig as topSpeeds, accelerations, handling, gearCounts and the steering arrays.
 */
public final class GameCanvas extends Canvas implements GameConfig {
    /**
     * Number of 32-pixel-wide tiles renderMenuBackground draws along the top and bottom edges; six
     * tiles span x 0 to 191, which covers the 176-pixel width.
     */
    private final int menuTileCount;
    /**
     * Menu layout used by drawMenu: the first row starts at y 31, each further row is
     * menuRowHeight (23) pixels lower, and the item icon is drawn menuRowBaseline (12) pixels
     * below the row's top.
     */
    public final int menuTop;
    public final int menuRowHeight;
    public final int menuRowBaseline;
    public final int rowPadding;
    /**
     * Number of unlocked tracks; it starts at 1, is replaced by the first byte of the settings
     * store in loadGlobalSettings, and is raised and saved by setRaceTime.
     */
    public byte unlockedTracks;
    /**
     * Current help page and page count; each page shows six wrapped lines, and handlePageInput
     * keeps page between 0 and pageCount - 1.
     */
    private int page;
    private int pageCount;
    /**
     * Set once by initCarBars from the car tables: each min is the lowered smallest value of a
     * stat, each scale is the reciprocal of its spread, and the get...Bar methods combine the two.
     */
    private static int speedBarMin;
    private static int speedBarScale;
    private static int accelerationBarMin;
    private static int accelerationBarScale;
    private static int handlingBarMin;
    private static int handlingBarScale;
    /**
     * Sets the length of textLines when the class loads; changing this field later does not resize
     * the array.
     */
    public static int textLineCapacity;
    /**
     * Bit mask of held keys, read statically by other code: bits 0 to 9 are the digit keys, 10 is
     * '#', 11 is '*', 12 to 16 are the game actions FIRE, UP, DOWN, LEFT and RIGHT, 17 and 18
     * trigger leftSoftAction and rightSoftAction, and 19 comes from key code -8.
     */
    public static int controlInputState;
    /**
     * Action code the scene receives along with the key mask: advance sets it to leftSoftAction,
     * rightSoftAction or 3 when bit 17, 18 or 19 is pressed, and back to 0 when one of those is
     * released or when resetActionState runs.
     */
    public static int controlActionState;
    /**
     * Key events queued between ticks: a positive entry is a pressed bit, and a negative entry is
     * the negated bit of a released key. keyPressed and keyReleased append only while fewer than
     * eight are queued, and advance drains the queue.
     */
    private int[] pendingEvents;
    private int pendingEventCount;
    /**
     * Action codes set through setActionStates and copied into controlActionState when the
     * matching soft-key bit is pressed.
     */
    private int rightSoftAction;
    private int leftSoftAction;
    public MainMidlet midlet;
    /**
     * Cleared by destroy and quit. While it is false, the timer task stops advancing and asks the
     * midlet to exit, and paint draws nothing.
     */
    private boolean running;
    private Scene scene;
    /**
     * Created by the constructor, so randomInt and setRandomSeed need startGUI to have run first.
     */
    private static Random random;
    private boolean paused;
    public boolean logoShown;
    /**
     * Set by setBestLap and setRaceTime to show whether this race's lap or total time beat the
     * stored record; setResults(null) clears both.
     */
    public boolean bestLapBroken;
    public boolean bestRaceTimeBroken;
    public boolean bonusFlag;
    public int raceBestLap;
    public int raceTotalTime;
    /**
     * Read by setRaceTime's score formula, so setPosition must be called before setRaceTime; a
     * lower value gives a higher score.
     */
    public int position;
    /**
     * Score of the last race only; score holds the running total.
     */
    public int currentScore;
    private boolean milestoneFlag;
    private byte lapCount;
    private byte track;
    public byte selectedCar;
    /**
     * Total times copied by setResults after ties are separated, in the order of the racers array;
     * null when no result is held.
     */
    private int[] resultTimes;
    private int finishSlot;
    /**
     * Snapshot of the selected car's statistics, filled by updateSelectionCaches and read back by
     * the getCached... methods, so a race keeps these values even if selectedCar changes
     * afterwards.
     */
    private int curHandling;
    private int curSteerAccel;
    private int curSteerDecay;
    private int curSteerMax;
    private int[] curAccelerations;
    private int[] curTopSpeeds;
    private int[] curNitroAndStartGear;
    private int curGrip;
    /**
     * Set by setFinishSlot and setResults: leftBlocked is true when the finish slot is below 1,
     * and a null result sets rightBlocked.
     */
    public boolean leftBlocked;
    public boolean rightBlocked;
    /**
     * Number of valid entries at the front of textLines; setTextArea resets it and appendTextArea
     * adds to it.
     */
    private int textLineCount;
    private short[] doubleBuffer;
    public SpriteBank spriteBank;
    public SoundPlayer soundPlayer;
    /**
     * Ring buffer of the last eight frame deltas for averageFrameTime; seeding every slot with 70
     * ms makes the first average 70 instead of ramping up from 0.
     */
    private int[] frameTimes;
    private int frameTimeIndex;
    /**
     * The single instance returned by getGUI; null until startGUI runs.
     */
    private static GameCanvas self;
    private Timer timer;
    /**
     * Set by the timer task before it calls advance and cleared at the end of paint, so at most
     * one frame waits for painting at a time.
     */
    private boolean paintPending;
    /**
     * Wall-clock time in milliseconds at the end of the latest advance.
     */
    public static long lastProcessedTime;
    /**
     * Static, so all text helpers share one array: wrapText writes the wrapped lines, and
     * drawTextLines, drawTextLineRange and drawHelpPage read them.
     */
    public static final String[] textLines;
    public static Font fontText;
    public int spawnIndex;
    /**
     * Colour used by drawTextById and the line-drawing methods; drawText itself takes its colour
     * as an argument.
     */
    public int textColor;
    /**
     * Open only inside saveRecord or loadRecord, which set it back to null once they close it.
     */
    private RecordStore recordStore;
    /**
     * Record store names; the profile store holds score, play count, best race time and best lap,
     * and the settings store holds the unlocked track count.
     */
    public String playerNameStoreName;
    public String profileStoreName;
    public String settingsStoreName;
    /**
     * Profile values kept across runs by saveProfile and loadProfile; a 0 in bestRaceTime or
     * bestLap means there is no record yet.
     */
    public int score;
    public int playCount;
    public int bestRaceTime;
    public int bestLap;
    /**
     * The number in each name is the Guard.table index it is compared with; the keys are public,
     * static and not final, so reassigning one changes the behaviour of every method that tests
     * it.
     */
    public static int guardKey8 = 16249;
    public static int guardKey9 = 52925;
    public static int guardKey10 = 1979;
    public static int guardKey11 = 46190;
    public static int guardKey12 = 15622;
    public static int guardKey13 = 53566;

    static {
        // Static initialisation runs in textual order, so textLineCapacity is set here before
        // textLines is allocated with that length.
        textLineCapacity = 130;
        controlInputState = 0;
        controlActionState = 0;
        self = null;
        textLines = new String[textLineCapacity];
        // Font.getFont(0, 0, 8) requests the system face, plain style and small size; every text
        // width and height in this class comes from this font.
        fontText = Font.getFont(0, 0, 8);
    }

    /**
     * Records lap as this race's best lap, and makes it the stored record when there is none (0)
     * or when it is strictly lower. For example, with bestLap at 42 s and lap at 40 s, bestLap
     * becomes 40 s and bestLapBroken is true; a lap of exactly 42 s leaves the record unchanged
     * and clears the flag.
     */
    public void setBestLap(int lap) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        int best = this.bestLap;
        if (best != 0 && lap >= best) {
            this.bestLapBroken = false;
        } else {
            this.bestLap = lap;
            this.bestLapBroken = true;
        }
        this.raceBestLap = lap;
    }

    /**
     * Applies the same record rule as setBestLap to the whole race. It then derives this race's
     * score, adds it to the total, counts the race and may unlock the next track. setPosition must
     * run first, because the score depends on position.
     */
    public void setRaceTime(int time) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        int best = this.bestRaceTime;
        if (best != 0 && time >= best) {
            this.bestRaceTimeBroken = false;
        } else {
            this.bestRaceTime = time;
            this.bestRaceTimeBroken = true;
        }
        this.raceTotalTime = time;
        // raceTotalTime is 16.16 fixed point. Its whole part divides 100000 / (position + 1). For
        // example, with position 9 and time = 5 << 16, this gives 10000 / 5 = 2000. A value below
        // 1.0 makes the divisor zero and throws ArithmeticException.
        this.currentScore = (100000 / (this.position + 1)) / (time >> 16);
        // score and playCount change only in memory here; saveProfile, which destroy calls, writes
        // them out.
        this.score += this.currentScore;
        this.playCount++;
        // The unlocked count advances only while it is at most one past the track raced, and each
        // advance is saved immediately.
        if (this.unlockedTracks <= (this.getTrack() + 1)) {
            this.unlockedTracks++;
            this.saveGlobalSettings();
        }
    }

    public void setPosition(int position) {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        this.position = position;
    }

    /**
     * Returns the fixed design width rather than the device's; the layout code in this class
     * assumes 176 by 220 whatever the real screen size.
     */
    public int getWidth() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return 176;
        }
    }

    public int getHeight() {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            return 220;
        }
    }

    public void setLapCount(byte laps) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.lapCount = laps;
    }

    public byte getLapCount() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.lapCount;
        }
    }

    public void setTrack(byte track) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.track = track;
    }

    public byte getTrack() {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return this.track;
        }
    }

    /**
     * Keeps the racers' total times for the results screen, in the order the array gives them. A
     * null array instead resets the result flags, clears leftBlocked and sets rightBlocked.
     */
    public void setResults(Racer[] racers) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        if (racers == null) {
            this.resultTimes = null;
            this.bestLapBroken = false;
            this.bestRaceTimeBroken = false;
            this.bonusFlag = false;
            this.milestoneFlag = false;
            this.leftBlocked = false;
            this.rightBlocked = true;
            return;
        }
        // Equal neighbouring times are pushed apart so every entry is distinct
        for (int i = racers.length - 1; i > 0; i--) {
            if (racers[i].totalTime == racers[i - 1].totalTime) {
                if (i == racers.length - 1) {
                    racers[i].totalTime += 4096;
                } else {
                    racers[i].totalTime += (racers[i + 1].totalTime - racers[i].totalTime) >> 1;
                }
            }
        }
        this.resultTimes = new int[racers.length];
        for (int i = 0; i < this.resultTimes.length; i++) {
            this.resultTimes[i] = racers[i].totalTime;
        }
    }

    /**
     * A slot of 0 or below blocks moving left; any slot unblocks moving right and clears the
     * milestone flag.
     */
    public void setFinishSlot(int slot) {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        this.leftBlocked = slot < 1;
        this.rightBlocked = false;
        this.finishSlot = slot;
        this.milestoneFlag = false;
    }

    /**
     * Calling this again replaces the instance and repeats all of the constructor's loading steps.
     */
    public static void startGUI(MainMidlet midlet) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        self = new GameCanvas(midlet);
    }

    public static GameCanvas getGUI() {
        if (guardKey11 != Guard.table[11]) {
            return null;
        }
        return self;
    }

    /**
     * Order matters here: the car bar scales are computed before the stored unlocked count, the
     * sprite set and the saved profile are loaded.
     */
    private GameCanvas(MainMidlet midlet) {
        this.menuTileCount = 6;
        this.menuTop = 31;
        this.menuRowHeight = 23;
        this.menuRowBaseline = 12;
        this.rowPadding = 2;
        this.unlockedTracks = 1;
        this.bestLapBroken = false;
        this.bestRaceTimeBroken = false;
        this.bonusFlag = false;
        this.raceBestLap = 0;
        this.raceTotalTime = 0;
        this.currentScore = 0;
        this.resultTimes = null;
        this.finishSlot = 0;
        this.spriteBank = null;
        this.frameTimes = new int[] { 70, 70, 70, 70, 70, 70, 70, 70 };
        this.frameTimeIndex = 0;
        this.timer = null;
        this.paintPending = false;
        this.spawnIndex = 0;
        this.textColor = 0xFFFFFF;
        this.playerNameStoreName = "playername";
        this.profileStoreName = "gameprofile";
        this.settingsStoreName = "appsetting";
        this.score = 0;
        this.playCount = 0;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.running = false;
        this.pendingEvents = new int[8];
        this.pendingEventCount = 0;
        this.spriteBank = new SpriteBank();
        this.soundPlayer = new SoundPlayer(this);
        // Sound stays disabled while the settings, sprite and profile load; turnSoundOn enables it
        // again as the last step.
        this.soundPlayer.setSoundEnabled(false);

        random = new Random();
        this.doubleBuffer = new short[5];
        this.initCarBars();
        this.loadGlobalSettings();
        // Sprite 43 is the tile that renderMenuBackground draws; if it is absent, that method only
        // fills the background colour.
        this.getSpriteBank().loadSprite(43);
        // A failure to read the profile is only printed; fields read before the failure keep their
        // new values, and the rest stay 0.
        try {
            this.loadProfile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.turnSoundOn();
    }

    /**
     * Draws sprite 35 in the bottom-left corner when left is set and in the bottom-right corner
     * when right is set, two pixels in from each edge of the 176-pixel width; the arguments 36 and
     * 40 have the values of Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    public void drawSoftKeys(Graphics g, boolean left, boolean right) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        if (left) {
            SpriteBank.sprites[35].drawAligned(g, 2, 218, 4, 0, 36);
        }
        if (right) {
            SpriteBank.sprites[35].drawAligned(g, 174, 218, 5, 0, 40);
        }
    }

    private void turnSoundOn() {
        if (guardKey10 != Guard.table[10]) {
            return;
        }

        this.soundPlayer.setSoundEnabled(true);
    }

    /**
     * Half of the fixed design size: 88 for the 176-pixel width, and 110 in getCenterY for the
     * 220-pixel height.
     */
    public int getCenterX() {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        } else {
            return 88;
        }
    }

    public int getCenterY() {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return 110;
        }
    }

    public SpriteBank getSpriteBank() {
        if (guardKey13 != Guard.table[13]) {
            return (null);
        } else {
            return this.spriteBank;
        }
    }

    public SoundPlayer getSoundPlayer() {
        if (guardKey8 != Guard.table[8]) {
            return (null);
        } else {
            return this.soundPlayer;
        }
    }

    /**
     * Because this method is synchronized, advance and paint wait while it runs, including the
     * roughly one-second sleep inside compose, so the switch to scene 0 never lands in the middle
     * of a tick.
     */
    public synchronized void asyncGameReset() {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        this.compose(0);
        this.paused = false;
    }

    /**
     * Stops the game loop, releases the scene, saves the profile and unloads sound; once running
     * is false, the timer task asks the midlet to exit on its next tick.
     */
    public void destroy() {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        this.running = false;

        // Blocks in 20 ms steps until the scene reports active, then releases it, saves
        // progress and frees memory.
        if (this.scene != null) {
            boolean waiting = !this.scene.isActive();
            while (waiting) {
                try {
                    synchronized (this) {
                        this.wait(20L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waiting = !this.scene.isActive();
            }
            this.scene.onRelease();
        }

        // A failed save is only printed, and shutdown still goes on to free memory and unload
        // sound.
        try {
            this.saveProfile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.freeMemory(true);

        this.soundPlayer.unload();
    }

    /**
     * Resumes only after a pause from hideNotify or pauseNow; startTimer then replaces the timer
     * with a fresh one whose first delta is measured from its creation.
     */
    public void showNotify() {
        if (guardKey8 != Guard.table[8]) {
            return;
        }
        if (this.paused) {
            this.resumeNow();
            this.startTimer();
        }
    }

    /**
     * pauseNow sleeps for a second on the thread that delivers this notification before the game
     * is marked paused.
     */
    public void hideNotify() {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.pauseNow();
    }

    /**
     * Cancelling and dropping the previous timer first leaves one task driving advance; System.gc
     * only requests a collection. The task runs every 10 ms, but the paintPending check makes the
     * real frame rate follow the painting speed.
     */
    public void startTimer() {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.running = true;

        if (this.timer != null) {

            this.timer.cancel();
            this.timer = null;

            System.gc();
        }

        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            // Each task keeps its own last-tick timestamp, so the first delta after startTimer is
            // measured from when the task was created.
            public long lastTime = System.currentTimeMillis();

            public void run() {
                // destroy and quit only clear running; this branch is where the midlet is actually
                // asked to exit.
                if (!GameCanvas.this.running) {
                    try {
                        GameCanvas.this.midlet.destroyApp(true);
                    } catch (MIDletStateChangeException mse) {
                        mse.printStackTrace();
                    }
                    return;
                }
                // Advances and repaints only when the game is not paused and the previous repaint
                // has finished. paint clears paintPending, so frames cannot pile up while the
                // device is slow to paint.
                if (!GameCanvas.this.paused && !GameCanvas.this.paintPending) {
                    GameCanvas.this.paintPending = true;
                    long now = System.currentTimeMillis();
                    // The delta is the real time since this task last advanced; updateScene caps
                    // it at 250 ms.
                    GameCanvas.this.advance((int) (now - this.lastTime));
                    this.lastTime = now;
                    GameCanvas.this.repaint();
                }
            }
        }, 0L, 10L);
    }

    /**
     * Runs under the canvas lock, so keyPressed and keyReleased cannot add events while the queue
     * is being applied and cleared.
     */
    public synchronized void advance(int delta) {
        if (guardKey11 != Guard.table[11]) {
            return;
        }

        // Releases are applied before presses, so a release followed by a new press in the same
        // tick leaves the key held for this frame. Releasing bit 17, 18 or 19 also drops the
        // current action to 0.
        for (int i = this.pendingEventCount - 1; i >= 0; i--) {
            if (this.pendingEvents[i] < 0) {
                controlInputState &= ~(-this.pendingEvents[i]);
                if (-this.pendingEvents[i] == (1 << 17) || -this.pendingEvents[i] == (1 << 18) || -this.pendingEvents[i] == (1 << 19)) {
                    controlActionState = 0;
                }
            }
        }
        // Later queue entries are visited first, so when several action keys are pressed in one
        // tick, the earliest queued one sets controlActionState last and wins.
        for (int i = this.pendingEventCount - 1; i >= 0; i--) {
            if (this.pendingEvents[i] > 0) {
                controlInputState |= this.pendingEvents[i];

                if (this.pendingEvents[i] == (1 << 19)) {
                    controlActionState = 3;
                } else if (this.pendingEvents[i] == (1 << 18)) {
                    controlActionState = this.rightSoftAction;
                } else if (this.pendingEvents[i] == (1 << 17)) {
                    controlActionState = this.leftSoftAction;
                }
            }
        }
        // The scene sees the merged mask and action before any key released in this tick is
        // cleared.
        this.updateScene(delta);

        // released collects the bits of the keys released in this tick. Only the first pass of the
        // outer loop finds non-zero slots, because the inner loop zeroes each slot after reading
        // it. For example, a queue of -(1 << 4) followed by 1 << 4 still yields released = 1 << 4,
        // so key 4 is seen held for this frame and then cleared.
        int released = 0;
        for (int n = 1; n <= 18; n++) {
            for (int j = 0; j < this.pendingEventCount; j++) {
                if (this.pendingEvents[j] < 0) {
                    released |= -this.pendingEvents[j];
                } else if (released == (1 << n) && this.pendingEvents[j] > 0) {
                    released &= ~this.pendingEvents[j];
                }
                // Zeroes each slot after it is read. pendingEventCount is reset below, so the next
                // tick starts with an empty queue.
                this.pendingEvents[j] = 0;
            }
        }
        this.pendingEventCount = 0;

        // Clears the released keys only after updateScene has run, so a press and release in the
        // same tick is still seen for one frame.
        this.clearKeyFlags(released);
        lastProcessedTime = System.currentTimeMillis();
    }

    /**
     * Pauses sound and clears running; the timer task then asks the midlet to exit on its next
     * tick.
     */
    public void quit() {
        if (guardKey8 != Guard.table[8]) {
            return;
        }
        this.soundPlayer.onPause();
        this.running = false;
    }

    /**
     * Called from hideNotify; the one-second sleep happens before any state changes and blocks the
     * calling thread. The key mask and the action are cleared so that nothing stays pressed across
     * the pause.
     */
    public void pauseNow() {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        this.resetActionState();
        this.clearAllKeyFlags();
        if (this.soundPlayer != null) {

            this.soundPlayer.onSuspend();
        }

        if (this.scene != null) {
            this.scene.pause();
        }

        // paused marks the paused state: the timer loop skips advancing while it is set, and
        // showNotify resumes only when it is set.
        this.paused = true;
    }

    /**
     * Undoes pauseNow: sound resumes, an active scene resumes, and keys and queued events are
     * dropped so that presses made while hidden are not replayed. The timer itself is restarted by
     * showNotify, not here.
     */
    public void resumeNow() {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        if (this.soundPlayer != null) {
            this.soundPlayer.onResume();
        }
        if (this.scene != null && this.scene.isActive()) {
            this.scene.resume();
        }

        this.resetActionState();
        this.clearAllKeyFlags();
        // Setting the count to 0 empties the queue, because advance and the key handlers only use
        // slots below the count.
        this.pendingEventCount = 0;
        this.paused = false;
    }

    public boolean isPaused() {
        if (guardKey10 != Guard.table[10]) {
            return (false);
        } else {
            return this.paused;
        }
    }

    /**
     * For example, randomInt(3, 5) takes a non-negative value modulo 3, giving 0 to 2, and adds 3.
     */
    public static int randomInt(int min, int max) {
        if (guardKey13 != Guard.table[13]) {
            return (0);
        } else {
            // Masking with 0x7FFFFFFF keeps the random value non-negative, so the result lies in
            // [min, max] inclusive. max must be at least min.
            return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
        }
    }

    public static void setRandomSeed(long seed) {
        if (guardKey12 != Guard.table[12]) {
            return;
        } else {
            // Reseeding the shared Random makes every later randomInt sequence repeatable for the
            // same seed.
            random.setSeed(seed);
        }
    }

    /**
     * Capping delta means one long gap between ticks moves the scene by at most 250 ms before
     * averaging, and the scene then gets the eight-frame average rather than the raw delta.
     */
    private final void updateScene(int delta) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        if (delta > 250) {
            delta = 250;
        }

        int frameTime = this.averageFrameTime(delta);

        if (this.scene != null) {
            // Input is handed over before the scene advances, so this frame's step already uses
            // this tick's keys.
            this.scene.handleKeyState(controlInputState, controlActionState);
            this.scene.advanceScene(frameTime);
        }

    }

    /**
     * Synchronized with advance, so a render never sees a half-applied tick. paintPending is
     * cleared even when nothing was drawn; if it stayed set, the timer task would never advance
     * again.
     */
    public final synchronized void paint(Graphics g) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }
        if (this.scene != null && this.running && this.scene.isActive()) {

            this.scene.render(g);
        }
        this.paintPending = false;
    }

    /**
     * Turns a key code into one control bit and queues it. Codes without a mapping are ignored,
     * and a press that arrives while eight events are already queued is dropped.
     */
    public synchronized void keyPressed(int keyCode) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        if (this.pendingEventCount < this.pendingEvents.length) {
            // Digits '0' to '9' map to bits 0 to 9. Codes -6 and 21 queue bit 17, -7 and 22 queue
            // bit 18, and -8 queues bit 19; advance turns these into leftSoftAction,
            // rightSoftAction and action 3.
            switch (keyCode) {
                case '#':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 10);
                    break;
                case '*':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 11);
                    break;
                case '0':
                    this.pendingEvents[(this.pendingEventCount++)] = 1;
                    break;
                case '1':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 1);
                    break;
                case '2':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 2);
                    break;
                case '3':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 3);
                    break;
                case '4':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 4);
                    break;
                case '5':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 5);
                    break;
                case '6':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 6);
                    break;
                case '7':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 7);
                    break;
                case '8':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 8);
                    break;
                case '9':
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 9);
                    break;
                case 21:
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 17);
                    break;
                case -7:
                case 22:
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 18);
                    break;
                case -6:
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 17);
                    break;
                case -8:
                    this.pendingEvents[(this.pendingEventCount++)] = (1 << 19);
                    break;
                default:
                    // Any other key goes through getGameAction, whose MIDP values are UP 1, LEFT
                    // 2, RIGHT 5, DOWN 6 and FIRE 8; the values -21 and 21 are treated like LEFT,
                    // and -22 and 22 like RIGHT.
                    switch (this.getGameAction(keyCode)) {
                        case 8:
                            this.pendingEvents[(this.pendingEventCount++)] = (1 << 12);
                            break;
                        case 1:
                            this.pendingEvents[(this.pendingEventCount++)] = (1 << 13);
                            break;
                        case -21:
                        case 2:
                        case 21:
                            this.pendingEvents[(this.pendingEventCount++)] = (1 << 15);
                            break;
                        case 6:
                            this.pendingEvents[(this.pendingEventCount++)] = (1 << 14);
                            break;
                        case -22:
                        case 5:
                        case 22:
                            this.pendingEvents[(this.pendingEventCount++)] = (1 << 16);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Queues the negated bit of the released key so that advance clears it; the code-to-bit
     * mapping follows keyPressed.
     */
    public synchronized void keyReleased(int keyCode) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        if (this.pendingEventCount < this.pendingEvents.length) {
            switch (keyCode) {
                case '#':
                    this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 10));
                    break;
                case '*':
                    this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 11));
                    break;
                case '0':
                    this.pendingEvents[(this.pendingEventCount++)] = -1;
                    break;
                case '1':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 1);
                    break;
                case '2':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 2);
                    break;
                case '3':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 3);
                    break;
                case '4':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 4);
                    break;
                case '5':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 5);
                    break;
                case '6':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 6);
                    break;
                case '7':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 7);
                    break;
                case '8':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 8);
                    break;
                case '9':
                    this.pendingEvents[(this.pendingEventCount++)] = -(1 << 9);
                    break;
                case -7:
                    this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 18));
                    break;
                case -6:
                    this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 17));
                    break;
                case -8:
                    this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 19));
                    break;
                default:
                    switch (this.getGameAction(keyCode)) {
                        case 8:
                            this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 12));
                            break;
                        case 1:
                            this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 13));
                            break;
                        case 2:
                            this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 15));
                            break;
                        case 6:
                            this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 14));
                            break;
                        case 5:
                            this.pendingEvents[(this.pendingEventCount++)] = (-(1 << 16));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handlers call this to consume a key, so a held key acts once until it is pressed again;
     * handlePageInput does this for page turns.
     */
    public void clearKeyFlags(int keys) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }
        controlInputState &= ~keys;
    }

    public void clearAllKeyFlags() {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        controlInputState = 0;
    }

    /**
     * Drops the action and bit 19 together; if bit 19 stayed set, the key that produced action 3
     * would still appear held.
     */
    public void resetActionState() {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        controlActionState = 0;
        this.clearKeyFlags(1 << 19);
    }

    /**
     * New values take effect on the next soft-key press that advance processes; the action already
     * in controlActionState stays as it is.
     */
    public void setActionStates(int rightSoftAction, int leftSoftAction) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        if (rightSoftAction != this.rightSoftAction) {
            this.rightSoftAction = rightSoftAction;
        }
        if (leftSoftAction != this.leftSoftAction) {
            this.leftSoftAction = leftSoftAction;
        }
    }

    /**
     * An id outside TextTable.texts gives an empty string instead of throwing.
     */
    public String getString(int id) {
        if (guardKey12 != Guard.table[12]) {
            return (null);
        }
        if (id >= 0 && id < TextTable.texts.length) {
            return TextTable.texts[id];
        } else {
            return "";
        }
    }

    /**
     * Unlike getString, this indexes TextTable.texts without a range check, so an invalid id
     * throws ArrayIndexOutOfBoundsException.
     */
    public void drawTextById(Graphics g, int id, int x, int y, int flags) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        this.drawText(g, TextTable.texts[id], x, y, flags, this.textColor);
    }

    /**
     * Works out the top-left corner itself from flag bits that have the values of Graphics
     * anchors: 1 centres horizontally, 2 centres vertically, 8 puts the right edge and 32 the
     * bottom edge on the given point. For example, a 40-pixel-wide string at x 88 with flag 1
     * starts at x 68. Other bits, such as TOP 16 and LEFT 4, cause no shift.
     */
    public void drawText(Graphics g, String text, int x, int y, int flags, int color) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }

        if ((flags & 2) != 0) {
            y -= fontText.getHeight() >> 1;
        }
        if ((flags & 1) != 0) {
            x -= fontText.stringWidth(text) >> 1;
        }
        if ((flags & 8) != 0) {
            x -= fontText.stringWidth(text);
        }
        if ((flags & 32) != 0) {
            y -= fontText.getHeight();
        }
        g.setFont(fontText);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    /**
     * Draws the stored lines from y downwards in textColor, one lineStep apart.
     */
    public void drawTextLines(Graphics g, int lineStep, int x, int y, int flags) {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        if (this.textLineCount <= 0) {
            return;
        }
        int space = y;
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();

        // A line counts as visible while it lies within one font height plus one pixel of the clip
        // on either side, so lines that are only partly clipped are still drawn.
        int lineHeight = fontText.getHeight() + 1;
        for (int n = 0; n < this.textLineCount; ++n) {
            // Draws only the lines that overlap the clip, and stops once a line starts below it.
            // Lines are stepped by lineStep, not by the font height.
            if (space + lineHeight > clipY && space - lineHeight < clipY + clipHeight) {
                this.drawText(g, textLines[n], x, space, flags, this.textColor);
            }
            if (space - lineHeight > clipY + clipHeight) {
                return;
            }
            space += lineStep;
        }
    }

    public void drawTextLineRange(Graphics g, int lineStep, int x, int y, int flags, int first, int count) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        if (this.textLineCount <= 0) {
            return;
        }
        int space = y;
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();

        int lineHeight = fontText.getHeight() + 1;
        int end = first + count;
        if (end > this.textLineCount) {
            end = this.textLineCount;
        }
        for (int n = first; n < end; ++n) {
            if (space + lineHeight > clipY && space - lineHeight < clipY + clipHeight) {
                g.setFont(fontText);
                this.drawText(g, textLines[n], x, space, flags, this.textColor);
            }
            if (space - lineHeight > clipY + clipHeight) {
                return;
            }
            space += lineHeight;
        }
    }

    // Splits the text into lines of at most width pixels ("||" forces a break) and stores them in
    // textLines from index first on
    public static final int wrapText(String text, int width, int first) {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        }
        // lastSpace holds the index of the last space in a prefix that still fits; 0 also stands
        // for none, so a space at index 0 is never used as a break.
        int lastSpace = 0;
        String line;
        int count = 0;
        // Text of two characters or fewer is stored as one line without being measured.
        if (text.length() > 2) {
            // n is the length of the prefix being measured. After each stored line, the rest of
            // the text becomes text and n is set to 0, so the loop increment restarts the scan at
            // length 1. The loop bound uses the current text length, which shrinks as lines are
            // cut off.
            for (int n = 1; n <= text.length(); ++n) {
                // When the last two characters of the prefix are "||", the part before them
                // becomes a line and the scan restarts after them; for example, "a||b" gives the
                // lines "a" and "b".
                if (n > 1 && text.substring(n - 2, n).equals("||")) {
                    line = text.substring(0, n - 2);
                    textLines[(first + count++)] = line;
                    text = text.substring(n);
                    n = 0;
                    lastSpace = 0;
                }

                if (n == 0 || fontText.stringWidth(text.substring(0, n)) <= width) {
                    if (n != 0 && text.charAt(n - 1) == ' ') {
                        lastSpace = n - 1;
                    }
                } else {
                    if (lastSpace != 0) {
                        line = text.substring(0, lastSpace);
                        text = text.substring(lastSpace + 1);
                    } else {
                        line = text.substring(0, n - 1);
                        text = text.substring(n - 1);
                    }
                    textLines[(first + count++)] = line;

                    lastSpace = n = 0;
                }
            }
            // Whatever remains after the last break becomes the final line; the return value is
            // the number of lines written from index first.
            if (text.length() > 0) {
                textLines[(first + (count++))] = text;
            }
        } else {
            textLines[(first + (count++))] = text;
        }
        return count;
    }

    /**
     * Replaces the stored lines with text id wrapped to width and returns the new line count.
     */
    public int setTextArea(int id, int width) {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            this.textLineCount = wrapText(this.getString(id), width, 0);
            return this.textLineCount;
        }
    }

    /**
     * Adds the wrapped text after the lines already stored and returns the total count, not the
     * number of lines added.
     */
    public int appendTextArea(int id, int width) {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        }
        this.textLineCount += wrapText(this.getString(id), width, this.textLineCount);
        return this.textLineCount;
    }

    public void compose(int sceneId) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.compose(sceneId, (byte) -1);
    }

    /**
     * Releases the old scene and drops the reference before building the new one, sleeping a
     * second with a collection request in between so that the old scene's memory can be reclaimed
     * first. Only ids 0 and 1 create a scene.
     */
    public void compose(int sceneId, byte initialState) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        if (this.scene != null) {
            this.scene.onRelease();
        }
        this.scene = null;
        sleepAndGc(1000);

        switch (sceneId) {
            case 0:
                this.scene = new GameScene();
                this.scene.activate();
                break;
            case 1:
                this.scene = new RaceScreen();
                this.scene.activate();
                break;
            default:
                break;
        }
        // initialState is stored after activate has run, so activate runs before the value passed
        // here is set.
        this.scene.initialState = initialState;
        // Clearing the keys and the action stops a key held during the switch from acting on the
        // new scene.
        this.clearAllKeyFlags();
        this.resetActionState();
        this.repaint();
    }

    /**
     * Only requests a collection, and only when collect is true.
     */
    public void freeMemory(boolean collect) {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        if (collect) {
            System.gc();
        }
    }

    public void drawProgressBar(Graphics g, int percent) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        this.renderMenuBackground(g);
        int barWidth = 176;
        int barHeight = 2;
        // percent runs from 0 to 100. For example, 50 fills 88 of the 176 pixels.
        int filled = (barWidth * percent) / 100;
        g.setColor(16753408);
        g.fillRect(0, 110, filled, barHeight);
    }

    // Average of the last eight frame times
    private int averageFrameTime(int frameTime) {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        }
        // Writes into the ring slot at frameTimeIndex, then wraps the head from 7 back to 0, so the
        // array always holds exactly the last eight inputs.
        this.frameTimes[this.frameTimeIndex] = frameTime;
        if (++this.frameTimeIndex > 7) {
            this.frameTimeIndex = 0;
        }
        // Addition binds tighter than >>, so the whole sum is shifted, which divides it by 8. For
        // example, seven 70 ms frames and one 250 ms frame give 740 >> 3 = 92.
        return this.frameTimes[0] + this.frameTimes[1] + this.frameTimes[2] + this.frameTimes[3] + this.frameTimes[4] + this.frameTimes[5] + this.frameTimes[6] + this.frameTimes[7] >> 3;
    }

    /**
     * Lays out one row per entry of items. Row n starts at y 31 + 23n, the highlight sprite 34 is
     * drawn first on the row equal to selected, and the icon for items[n] is drawn at x 88, 12
     * pixels below the row top. For example, selected 2 puts the highlight at y 77. A selected
     * value outside the list draws no highlight.
     */
    public void drawMenu(Graphics g, int[] items, int selected) {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        int rowY = this.menuTop;

        for (int n = 0; n < items.length; n++) {
            if (n == selected) {

                SpriteBank.sprites[34].drawAligned(g, 0, rowY, 0, 0, 0);
            }

            this.spriteBank.drawIcon(g, items[n], 88, rowY + this.menuRowBaseline);

            rowY += this.menuRowHeight;
        }
    }

    /**
     * The help and about text is wrapped to 160 of the 176 pixels.
     */
    public int getTextWidth() {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        } else {
            return 160;
        }
    }

    /**
     * Fills the whole 176 by 220 screen with one colour. Then, if sprite 43 is loaded, it draws
     * the sprite at x 0, 32 and so on up to 160 along the top edge, and again along the bottom
     * edge at y 220 with the argument 36, which has the value of Graphics BOTTOM|LEFT.
     */
    public void renderMenuBackground(Graphics g) {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        g.setColor(3550764);
        g.fillRect(0, 0, 176, 220);

        if (SpriteBank.sprites[43] == null) {
            return;
        }
        for (int n = 0; n < this.menuTileCount; n++) {

            SpriteBank.sprites[43].drawAligned(g, n << 5, 0, 0, 0, 0);

            SpriteBank.sprites[43].drawAligned(g, n << 5, 220, 1, 0, 36);
        }
    }

    public void drawHelpPage(Graphics g, int textId) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }

        int pageLines = 6;
        int top = 50;
        int spacing = 10;

        this.renderMenuBackground(g);

        this.drawTextLineRange(g, spacing, 6, top, 20, this.page * pageLines, pageLines);
    }

    /**
     * Wraps text 21 to the text width and sets pageCount to the line count divided by six, rounded
     * up; 13 lines give 2 full pages plus 1, so 3 pages.
     */
    public void beginHelpPages() {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        this.setTextArea(21, this.getTextWidth());
        this.page = 0;
        this.pageCount = this.textLineCount / 6;
        if (this.textLineCount % 6 != 0) {
            this.pageCount++;
        }
    }

    /**
     * Unlike beginHelpPages, this appends text 22 after the lines already stored, so the page
     * count also covers those earlier lines.
     */
    public void beginAboutPages() {
        if (guardKey9 != Guard.table[9]) {
            return;
        }

        this.appendTextArea(22, this.getTextWidth());
        this.page = 0;
        this.pageCount = this.textLineCount / 6;
        if (this.textLineCount % 6 != 0) {
            this.pageCount++;
        }
    }

    /**
     * 0x2004 holds bits 2 and 13 (key '2' and UP), which turn back, and 0x4100 holds bits 8 and 14
     * (key '8' and DOWN), which turn forward. Clearing the bits means a held key turns only one
     * page. When both directions are held and an earlier page exists, only the back turn happens.
     */
    public void handlePageInput(int keys, int action) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }

        if ((keys & 0x2004) != 0 && this.page > 0) {
            this.clearKeyFlags(0x2004);
            --this.page;
            this.getSoundPlayer().play(-1, 1);
        } else

        if ((keys & 0x4100) != 0 && this.page < this.pageCount - 1) {
            this.clearKeyFlags(0x4100);
            ++this.page;
            this.getSoundPlayer().play(-1, 1);
        }
    }

    /**
     * A non-positive ms becomes 20. The sleep runs on the caller's thread and keeps any lock that
     * thread holds, as when compose runs under asyncGameReset.
     */
    public static void sleepAndGc(int ms) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }

        if (ms <= 0) {
            ms = 20;
        }
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
        Thread.yield();
    }

    /**
     * Until this has run, the scales are 0, so every get...Bar call returns 0.
     */
    private void initCarBars() {
        if (guardKey9 != Guard.table[9]) {
            return;
        }

        // Acceleration is taken at gear 0, the same index getAccelerationBar reads.
        int n, carCount = this.getCarCount();
        int maxSpeed = 0;
        int maxAcceleration = 0;
        int maxHandling = 0;
        speedBarMin = Integer.MAX_VALUE;
        accelerationBarMin = Integer.MAX_VALUE;
        handlingBarMin = Integer.MAX_VALUE;
        for (n = 0; n < carCount; ++n) {
            // Uses each car's top speed in its top gear, which matches the index
            // used by getSpeedBar.
            maxSpeed = Math.max(maxSpeed, GameConfig.topSpeeds[n][GameConfig.gearCounts[n] - 1]);
            speedBarMin = Math.min(speedBarMin, GameConfig.topSpeeds[n][GameConfig.gearCounts[n] - 1]);
            maxAcceleration = Math.max(maxAcceleration, GameConfig.accelerations[n][0]);
            accelerationBarMin = Math.min(accelerationBarMin, GameConfig.accelerations[n][0]);

            maxHandling = Math.max(maxHandling, GameConfig.handling[n]);
            handlingBarMin = Math.min(handlingBarMin, GameConfig.handling[n]);
        }

        // Lowers each minimum by the fixed-point factor 58982/65536 (about 0.9), so the smallest
        // car gets a bar slightly above zero rather than exactly zero.
        speedBarMin = FixedMath.mul(speedBarMin, 58982);
        accelerationBarMin = FixedMath.mul(accelerationBarMin, 58982);
        handlingBarMin = FixedMath.mul(handlingBarMin, 58982);

        // Each reciprocal is 1 / (max - lowered min) in 16.16, which lets the rank getters map a
        // value into about 0..1 with a single multiplication. If every car had a lowered minimum
        // equal to its maximum, this would divide by zero.
        speedBarScale = FixedMath.div(65536, maxSpeed - speedBarMin);

        accelerationBarScale = FixedMath.div(65536, maxAcceleration - accelerationBarMin);

        handlingBarScale = FixedMath.div(65536, maxHandling - handlingBarMin);
    }

    /**
     * Unloads sprite ids 0 through 46, then pauses 25 ms with a collection request.
     */
    public void unloadSprites() {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        SpriteBank cache = this.getSpriteBank();
        for (int n = 0; n < 47; ++n) {
            cache.unload(n);

        }
        sleepAndGc(25);
    }

    public int getCarCount() {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            return GameConfig.carCount;
        }
    }

    /**
     * The getSelected... methods read the tables for selectedCar at the moment of the call;
     * updateSelectionCaches stores their results.
     */
    public int getSelectedHandling() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.getHandling(this.selectedCar);
        }
    }

    /**
     * Indexes GameConfig.handling directly, so car must be a valid index into that table.
     */
    public int getHandling(int car) {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        }
        return GameConfig.handling[car];
    }

    public int getSelectedSteerAccel() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.getSteerAccel(this.selectedCar);
        }
    }

    public int getSteerAccel(int car) {
        if (guardKey13 != Guard.table[13]) {
            return (0);
        } else {
            return GameConfig.steerAccel[car];
        }
    }

    public int getSelectedSteerDecay() {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        } else {
            return this.getSteerDecay(this.selectedCar);
        }
    }

    public int getSteerDecay(int car) {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        }
        return GameConfig.steerDecay[car];
    }

    public int getSelectedSteerMax() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.getSteerMax(this.selectedCar);
        }
    }

    public int getSteerMax(int car) {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        }
        return GameConfig.steerMax[car];
    }

    public byte getSelectedGearCount() {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        } else {
            return this.getGearCount(this.selectedCar);
        }
    }

    public byte getGearCount(int car) {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return GameConfig.gearCounts[car];
        }
    }

    public int getAcceleration(int car, byte gear) {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return GameConfig.accelerations[car][gear];
        }
    }

    public int[] getSelectedAccelerations() {
        if (guardKey8 != Guard.table[8]) {
            return (null);
        } else {
            return this.getAccelerations(this.selectedCar);
        }
    }

    public int[] getAccelerations(int car) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        // Returns copies, so callers may change the arrays without altering the shared car
        // tables.
        int[] copy = new int[GameConfig.accelerations[car].length];
        System.arraycopy(GameConfig.accelerations[car], 0, copy, 0, copy.length);

        return copy;
    }

    public int[] getSelectedNitroAndStartGear() {
        if (guardKey12 != Guard.table[12]) {
            return (null);
        } else {
            return this.getNitroAndStartGear(this.selectedCar);
        }
    }

    /**
     * Like getAccelerations, this returns a fresh copy of the car's row.
     */
    public int[] getNitroAndStartGear(int car) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        int[] copy = new int[GameConfig.nitroAndStartGear[car].length];
        System.arraycopy(GameConfig.nitroAndStartGear[car], 0, copy, 0, copy.length);
        return copy;
    }

    public int[] getSelectedTopSpeeds() {
        if (guardKey8 != Guard.table[8]) {
            return (null);
        } else {
            return this.getTopSpeeds(this.selectedCar);
        }
    }

    public int[] getTopSpeeds(int car) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        int[] copy = new int[GameConfig.topSpeeds[car].length];
        System.arraycopy(GameConfig.topSpeeds[car], 0, copy, 0, copy.length);
        return copy;
    }

    public int getTopSpeed(int car, byte gear) {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            return GameConfig.topSpeeds[car][gear];
        }
    }

    /**
     * Changing the car does not refresh the cached values; updateSelectionCaches must run
     * afterwards for the getCached... methods to match.
     */
    public void setSelectedCar(byte car) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }

        this.selectedCar = car;
    }

    public byte getSelectedCar() {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            return this.selectedCar;
        }
    }

    /**
     * Copies the selected car's values into the cur... fields; the arrays come from the copying
     * getters, so they are independent of GameConfig. Grip is reset to 65536, which is 1.0 in
     * 16.16.
     */
    public void updateSelectionCaches(boolean p0, byte p1, byte p2) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        this.curHandling = this.getSelectedHandling();
        this.curSteerAccel = this.getSelectedSteerAccel();
        this.curSteerDecay = this.getSelectedSteerDecay();
        this.curSteerMax = this.getSelectedSteerMax();
        this.curAccelerations = this.getSelectedAccelerations();
        this.curNitroAndStartGear = this.getSelectedNitroAndStartGear();
        this.curTopSpeeds = this.getSelectedTopSpeeds();
        this.curGrip = 65536;
    }

    public int getCachedHandling() {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        } else {
            return this.curHandling;
        }
    }

    public int getCachedSteerAccel() {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        } else {
            return this.curSteerAccel;
        }
    }

    public int getCachedSteerDecay() {
        if (guardKey13 != Guard.table[13]) {
            return (0);
        } else {
            return this.curSteerDecay;
        }
    }

    public int getCachedSteerMax() {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        } else {
            return this.curSteerMax;
        }
    }

    public int[] getCachedAccelerations() {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        } else {
            return this.curAccelerations;
        }
    }

    public int[] getCachedNitroAndStartGear() {
        if (guardKey9 != Guard.table[9]) {
            return (null);
        } else {
            return this.curNitroAndStartGear;
        }
    }

    public int[] getCachedTopSpeeds() {
        if (guardKey9 != Guard.table[9]) {
            return (null);
        } else {
            return this.curTopSpeeds;
        }
    }

    public int getCachedGrip() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.curGrip;
        }
    }

    /**
     * Maps the stat to roughly 0..1 in 16.16 using the bounds from initCarBars. With a fastest top
     * speed of 200.0 and a slowest of 100.0, the lowered minimum is about 90.0 and the scale about
     * 1/110, so the fastest car gets about 1.0 and the slowest about 0.09. The gear index comes
     * from the selected car's gear count.
     */
    public int getSpeedBar(int car) {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return FixedMath.mul(this.getTopSpeed(car, (byte) (this.getSelectedGearCount() - 1)) - speedBarMin, speedBarScale);
        }
    }

    public int getAccelerationBar(int car) {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        } else {
            return FixedMath.mul(this.getAcceleration(car, (byte) 0) - accelerationBarMin, accelerationBarScale);
        }
    }

    public int getHandlingBar(int car) {
        if (guardKey13 != Guard.table[13]) {
            return (0);
        } else {
            return FixedMath.mul(this.getHandling(car) - handlingBarMin, handlingBarScale);
        }
    }

    /**
     * Opens the named sound at the root of the application's resources; getResourceAsStream
     * returns null when no such resource exists.
     */
    public final InputStream readSound(int id) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        } else {
            return this.getClass().getResourceAsStream("/" + this.getSoundFile(id));
        }
    }

    public String getSoundFile(int id) {
        if (guardKey12 != Guard.table[12]) {
            return (null);
        } else {
            return GameResources.soundNames[id];
        }
    }

    // Digits of mm:ss:hh for a 16.16 fixed-point time; 10 marks a separator
    public static byte[] convertElapsedTime(int time) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        // Positions 2 and 5 hold the separator value 10 and are never overwritten.
        byte[] digits = {0, 0, 10, 0, 0, 10, 0, 0};

        // time is a 16.16 fixed-point seconds value. Minutes and whole seconds are taken from the
        // integer part, and the fraction is scaled by 100. For example, 125.5 s gives digits
        // 0,2,10,0,5,10,5,0, which reads "02:05:50". Minutes above 99 do not fit in two digits.
        int minutes = (time >> 16) / 60;
        time -= minutes * 60 << 16;
        int seconds = time >> 16;
        time -= seconds << 16;
        int hundredths = FixedMath.mul(time, 100 << 16) >> 16;
        digits[0] = (byte) (minutes / 10);
        digits[1] = (byte) (minutes % 10);
        digits[3] = (byte) (seconds / 10);
        digits[4] = (byte) (seconds % 10);
        digits[6] = (byte) (hundredths / 10);
        digits[7] = (byte) (hundredths % 10);
        return digits;
    }

    /**
     * Turns each separator value 10 into ':' and every other value into its decimal digit.
     */
    public static String convertElapsedTimeString(int time) {
        if (guardKey9 != Guard.table[9]) {
            return (null);
        }
        byte[] digits = convertElapsedTime(time);
        int length = digits.length;
        String text = "";
        for (int n = 0; n < length; n++) {
            if (digits[n] == 10) {
                text = text + ":";
            } else {
                text = text + "" + digits[n];
            }
        }
        return text;
    }

    /**
     * Returns one byte per character of the decimal form, holding that digit's value; for example,
     * 205 gives 2, 0, 5. A negative number's '-' becomes -3, because '-' is three below '0'.
     */
    public static byte[] convertNumber(int number) {
        if (guardKey8 != Guard.table[8]) {
            return (null);
        }
        String text = String.valueOf(number);
        byte[] digits = new byte[text.length()];
        for (int n = 0; n < text.length(); n++) {
            if (text.charAt(n) == ':') {
                digits[n] = (byte) 10;
            } else {
                digits[n] = (byte) (text.charAt(n) - '0');
            }
        }
        return digits;
    }

    /**
     * Keeps one record per store: the store is created if missing, and record 1 is added when the
     * store is empty (next ID 1) or overwritten otherwise. Errors are only printed.
     */
    public void saveRecord(String name, byte[] data) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        try {
            this.recordStore = RecordStore.openRecordStore(name, true);
            if (this.recordStore.getNextRecordID() == 1) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }

            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed write still closes the store it opened.
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.recordStore = null;
        }
    }

    /**
     * Returns record 1 of the named store, or null when the store has no record yet or when
     * opening or reading fails. Opening with create set means a missing store is created empty.
     */
    public byte[] loadRecord(String name) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        byte[] data = null;
        try {
            this.recordStore = RecordStore.openRecordStore(name, true);
            if (this.recordStore.getNextRecordID() == 1) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;

            } else {
                data = this.recordStore.getRecord(1);
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    public void saveProfile() throws Exception {
        if (guardKey8 != Guard.table[8]) {
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Field order here must match loadProfile: score, playCount, bestRaceTime, bestLap, each as
        // a 4-byte int.
        out.writeInt(this.score);
        out.writeInt(this.playCount);
        out.writeInt(this.bestRaceTime);
        out.writeInt(this.bestLap);
        bytes.close();
        out.close();
        byte[] data = bytes.toByteArray();
        // The four ints make a 16-byte record.
        this.saveRecord(this.profileStoreName, data);
    }

    public void loadProfile() throws Exception {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        byte[] data = this.loadRecord(this.profileStoreName);
        if (data != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // Reads the fields in the same order saveProfile writes them. A shorter record throws,
            // and the constructor catches that and prints it.
            this.score = in.readInt();
            this.playCount = in.readInt();
            this.bestRaceTime = in.readInt();
            this.bestLap = in.readInt();
            in.close();
            bytes.close();
        } else {
            this.score = 0;
            this.playCount = 0;
            this.bestRaceTime = 0;
            this.bestLap = 0;
        }
    }

    public void loadGlobalSettings() {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        byte[] data = this.loadRecord(this.settingsStoreName);
        if (data == null) {
            this.unlockedTracks = 1;
        } else {
            // Only the first byte is used. The unlocked count is stored as a single byte.
            this.unlockedTracks = data[0];
        }
    }

    /**
     * Writes the count as a single byte, the layout that loadGlobalSettings reads back.
     */
    public void saveGlobalSettings() {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        byte[] data = new byte[1];
        data[0] = this.unlockedTracks;
        this.saveRecord(this.settingsStoreName, data);
    }

    public void notifyInput() {
        if (guardKey12 != Guard.table[12]) {
            return;
        }

    }

}
