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

public final class GameCanvas extends Canvas implements GameConfig {
    private final int entityCount;
    public final int headerRowY;
    public final int rowHeight;
    public final int rowBaseline;
    public final int rowPadding;
    public byte stage;
    private int pendingHeader;
    private int pendingCount;
    private static int maxTimeRecord;
    private static int timeReciprocal;
    private static int maxCountRecord;
    private static int countReciprocal;
    private static int maxScoreRecord;
    private static int scoreReciprocal;
    public static int messageCapacity;
    public static int controlInputState;
    public static int controlActionState;
    private int[] pendingEvents;
    private int pendingEventType;
    private int ACTION_RELEASED_C;
    private int ACTION_RELEASED_D;
    public MainMidlet midlet;
    private boolean running;
    private Scene compositor;
    private static Random random;
    private boolean waveActive;
    public boolean statusFlag;
    public boolean timeRecordBroken;
    public boolean scoreRecordBroken;
    public boolean bonusFlag;
    public int lastTime;
    public int lastScore;
    public int basePoints;
    public int currentScore;
    private boolean milestoneFlag;
    private byte levelIndex;
    private byte levelRecord;
    public byte curSelection;
    private int[] pageDurations;
    private int slideOffset;
    private int curWeight;
    private int curScore;
    private int curTotalCount;
    private int curCompletedCount;
    private int[] curRankArray;
    private int[] curLevelDescArray;
    private int[] curDurationArray;
    private int curDifficultyId;
    public boolean leftBlocked;
    public boolean rightBlocked;
    private int messageCount;
    private short[] doubleBuffer;
    public SpriteBank spriteCache;
    public SoundPlayer slide;
    private int[] particlesOld;
    private int particlesHead;
    private static GameCanvas self;
    private Timer timer;
    private boolean waveFlag;
    public static long lastProcessedTime;
    public static final String[] m_messages;
    public static Font fontText;
    public int spawnIndex;
    public int fgColor;
    private RecordStore recordStore;
    public String keyPrefsName;
    public String playerPrefsName;
    public String settingsPrefsName;
    public int score;
    public int playCount;
    public int record;
    public int bestWaveMs;
    public static int guardKey8 = 16249;
    public static int guardKey9 = 52925;
    public static int guardKey10 = 1979;
    public static int guardKey11 = 46190;
    public static int guardKey12 = 15622;
    public static int guardKey13 = 53566;

    static {
        messageCapacity = 130;
        controlInputState = 0;
        controlActionState = 0;
        self = null;
        m_messages = new String[130];
        fontText = Font.getFont(0, 0, 8);
    }

    public void setRank(int p0) {
        // Every method first compares a guard key with Guard.table. On a mismatch, it returns
        // without acting, or returns 0, null or false.
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        int best = this.bestWaveMs;
        // A best time of 0 means no record exists, so any time is accepted. Otherwise only a
        // strictly smaller time replaces it.
        if (best != 0 && p0 >= best) {
            this.timeRecordBroken = false;
        } else {
            this.bestWaveMs = p0;
            this.timeRecordBroken = true;
        }
        this.lastTime = p0;
    }

    public void setScore(int p0) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        int best = this.record;
        // A stored best of 0 means no record yet, so the first result always becomes the record.
        // Lower values count as better.
        if (best != 0 && p0 >= best) {
            this.scoreRecordBroken = false;
        } else {
            this.record = p0;
            this.scoreRecordBroken = true;
        }
        this.lastScore = p0;
        // lastScore is 16.16 fixed point. Its whole part divides 100000 / (basePoints + 1). For
        // example, with basePoints 9 and p0 = 5 << 16, this gives 10000 / 5 = 2000. A value below
        // 1.0 makes the divisor zero and throws ArithmeticException.
        this.currentScore = (100000 / (this.basePoints + 1)) / (p0 >> 16);
        this.score += this.currentScore;
        this.playCount++;
        // The stage advances only while it is at most one past the level record, and each advance
        // is saved immediately.
        if (this.stage <= (this.getRecord() + 1)) {
            this.stage++;
            this.saveGlobalSettings();
        }
    }

    public void setScoreThreshold(int p0) {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        this.basePoints = p0;
    }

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

    public void setLevelIndex(byte p0) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.levelIndex = p0;
    }

    public byte getLevelIndex() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.levelIndex;
        }
    }

    public void setRecord(byte p0) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.levelRecord = p0;
    }

    public byte getRecord() {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return this.levelRecord;
        }
    }

    public void setDurationRecord(Racer[] p0) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        // A null argument clears the durations and resets every flag, leaving rightBlocked set and
        // leftBlocked cleared.
        if (p0 == null) {
            this.pageDurations = null;
            this.timeRecordBroken = false;
            this.scoreRecordBroken = false;
            this.bonusFlag = false;
            this.milestoneFlag = false;
            this.leftBlocked = false;
            this.rightBlocked = true;
            return;
        }
        // Equal neighbouring times are pushed apart so every entry is distinct
        for (int i = p0.length - 1; i > 0; i--) {
            if (p0[i].totalTime == p0[i - 1].totalTime) {
                if (i == p0.length - 1) {
                    p0[i].totalTime += 4096;
                } else {
                    p0[i].totalTime += (p0[i + 1].totalTime - p0[i].totalTime) >> 1;
                }
            }
        }
        this.pageDurations = new int[p0.length];
        for (int i = 0; i < this.pageDurations.length; i++) {
            this.pageDurations[i] = p0[i].totalTime;
        }
    }

    public void setScrollOffset(int p0) {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        this.leftBlocked = p0 < 1;
        this.rightBlocked = false;
        this.slideOffset = p0;
        this.milestoneFlag = false;
    }

    public static void startGUI(MainMidlet p0) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        self = new GameCanvas(p0);
    }

    public static GameCanvas getGUI() {
        if (guardKey11 != Guard.table[11]) {
            return null;
        }
        return self;
    }

    /**
     * Order matters here: the level statistics are computed before the stored stage, the sprite
     * set and the saved rank are loaded.
     */
    private GameCanvas(MainMidlet p0) {
        this.entityCount = 6;
        this.headerRowY = 31;
        this.rowHeight = 23;
        this.rowBaseline = 12;
        this.rowPadding = 2;
        this.stage = 1;
        this.timeRecordBroken = false;
        this.scoreRecordBroken = false;
        this.bonusFlag = false;
        this.lastTime = 0;
        this.lastScore = 0;
        this.currentScore = 0;
        this.pageDurations = null;
        this.slideOffset = 0;
        this.spriteCache = null;
        this.particlesOld = new int[] { 70, 70, 70, 70, 70, 70, 70, 70 };
        this.particlesHead = 0;
        this.timer = null;
        this.waveFlag = false;
        this.spawnIndex = 0;
        this.fgColor = 0xFFFFFF;
        this.keyPrefsName = "playername";
        this.playerPrefsName = "gameprofile";
        this.settingsPrefsName = "appsetting";
        this.score = 0;
        this.playCount = 0;
        this.setFullScreenMode(true);
        this.midlet = p0;
        this.running = false;
        this.pendingEvents = new int[8];
        this.pendingEventType = 0;
        this.spriteCache = new SpriteBank();
        this.slide = new SoundPlayer(this);
        this.slide.setSoundEnabled(false);

        random = new Random();
        this.doubleBuffer = new short[5];
        this.initLevelData();
        this.loadGlobalSettings();
        this.getCache().loadSprite(43);
        try {
            this.readRank();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.toDiffSelection();
    }

    public void drawStageMark(Graphics p0, boolean p1, boolean p2) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        if (p1) {
            SpriteBank.sprites[35].drawAligned(p0, 2, 218, 4, 0, 36);
        }
        if (p2) {
            SpriteBank.sprites[35].drawAligned(p0, 174, 218, 5, 0, 40);
        }
    }

    private void toDiffSelection() {
        if (guardKey10 != Guard.table[10]) {
            return;
        }

        this.slide.setSoundEnabled(true);
    }

    public int getPageMinTop() {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        } else {
            return 88;
        }
    }

    public int getPageMaxBottom() {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return 110;
        }
    }

    public SpriteBank getCache() {
        if (guardKey13 != Guard.table[13]) {
            return (null);
        } else {
            return this.spriteCache;
        }
    }

    public SoundPlayer getSlide() {
        if (guardKey8 != Guard.table[8]) {
            return (null);
        } else {
            return this.slide;
        }
    }

    public synchronized void asyncGameReset() {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        this.compose(0);
        this.waveActive = false;
    }

    public void destroy() {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        this.running = false;

        // Blocks in 20 ms steps until the compositor reports active, then releases it, saves
        // progress and frees memory.
        if (this.compositor != null) {
            boolean waiting = !this.compositor.isActive();
            while (waiting) {
                try {
                    synchronized (this) {
                        this.wait(20L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waiting = !this.compositor.isActive();
            }
            this.compositor.onRelease();
        }

        try {
            this.saveRank();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.freeMemory(true);

        this.slide.unload();
    }

    public void showNotify() {
        if (guardKey8 != Guard.table[8]) {
            return;
        }
        if (this.waveActive) {
            this.notifyWave();
            this.startTr();
        }
    }

    public void hideNotify() {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.pauseNow();
    }

    public void startTr() {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.running = true;

        // Cancels any earlier timer before scheduling a new one, so only one 10 ms tick loop
        // drives advance at a time.
        if (this.timer != null) {

            this.timer.cancel();
            this.timer = null;

            System.gc();
        }

        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            // Each task keeps its own last-tick timestamp, so the first delta after startTr is
            // measured from when the task was created.
            public long lastTime = System.currentTimeMillis();

            public void run() {
                // Once running is false, the next timer tick destroys the MIDlet. Stopping the
                // loop therefore also ends the application.
                if (!GameCanvas.this.running) {
                    try {
                        GameCanvas.this.midlet.destroyApp(true);
                    } catch (MIDletStateChangeException mse) {
                        mse.printStackTrace();
                    }
                    return;
                }
                // Advances and repaints only when the game is not paused and the previous repaint
                // has finished. paint clears waveFlag, so frames cannot pile up while the device
                // is slow to paint.
                if (!GameCanvas.this.waveActive && !GameCanvas.this.waveFlag) {
                    GameCanvas.this.waveFlag = true;
                    long now = System.currentTimeMillis();
                    GameCanvas.this.advance((int) (now - this.lastTime));
                    this.lastTime = now;
                    GameCanvas.this.repaint();
                }
            }
        }, 0L, 10L);
    }

    public synchronized void advance(int p0) {
        if (guardKey11 != Guard.table[11]) {
            return;
        }

        // Releases (negative entries) are applied before presses, so a key that was released and
        // pressed again in the same tick ends up held. Clearing any of bits 17 to 19 also resets
        // the action state.
        for (int i = this.pendingEventType - 1; i >= 0; i--) {
            if (this.pendingEvents[i] < 0) {
                controlInputState &= ~(-this.pendingEvents[i]);
                if (-this.pendingEvents[i] == (1 << 17) || -this.pendingEvents[i] == (1 << 18) || -this.pendingEvents[i] == (1 << 19)) {
                    controlActionState = 0;
                }
            }
        }
        // Presses set their bit in controlInputState. Bits 19, 18 and 17 also choose the action
        // state: 3 for bit 19, and the values stored by setActionStates for bits 18 and 17.
        for (int i = this.pendingEventType - 1; i >= 0; i--) {
            if (this.pendingEvents[i] > 0) {
                controlInputState |= this.pendingEvents[i];

                if (this.pendingEvents[i] == (1 << 19)) {
                    controlActionState = 3;
                } else if (this.pendingEvents[i] == (1 << 18)) {
                    controlActionState = this.ACTION_RELEASED_C;
                } else if (this.pendingEvents[i] == (1 << 17)) {
                    controlActionState = this.ACTION_RELEASED_D;
                }
            }
        }
        this.updateScreen(p0);

        // Collects the bits released during this tick so they can be cleared after the scene has
        // seen them. Only the first pass of the outer loop can read events, because every slot is
        // zeroed once it has been read.
        int released = 0;
        for (int n = 1; n <= 18; n++) {
            for (int j = 0; j < this.pendingEventType; j++) {
                if (this.pendingEvents[j] < 0) {
                    released |= -this.pendingEvents[j];
                } else if (released == (1 << n) && this.pendingEvents[j] > 0) {
                    released &= ~this.pendingEvents[j];
                }
                // Zeroes each slot after it is read. pendingEventType is reset below, so the next
                // tick starts with an empty queue.
                this.pendingEvents[j] = 0;
            }
        }
        this.pendingEventType = 0;

        // Clears the released keys only after updateScreen has run, so a press and release in the
        // same tick is still seen for one frame.
        this.clearKeyFlags(released);
        lastProcessedTime = System.currentTimeMillis();
    }

    public void pauseGame() {
        if (guardKey8 != Guard.table[8]) {
            return;
        }
        this.slide.onPause();
        this.running = false;
    }

    public void pauseNow() {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        try {
            // Waits a full second before suspending, then drops all key state, so keys held when
            // the canvas was hidden are not replayed on return.
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        this.resetActionState();
        this.clearAllKeyFlags();
        if (this.slide != null) {

            this.slide.onSuspend();
        }

        if (this.compositor != null) {
            this.compositor.pause();
        }

        // waveActive marks the paused state. The timer loop skips advancing while it is set, and
        // showNotify resumes only when it is set.
        this.waveActive = true;
    }

    public void notifyWave() {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        if (this.slide != null) {
            this.slide.onResume();
        }
        if (this.compositor != null && this.compositor.isActive()) {
            this.compositor.resume();
        }

        // Clears the input state and the event queue on resume, so presses made before the pause
        // are discarded.
        this.resetActionState();
        this.clearAllKeyFlags();
        this.pendingEventType = 0;
        this.waveActive = false;
    }

    public boolean isWaveActive() {
        if (guardKey10 != Guard.table[10]) {
            return (false);
        } else {
            return this.waveActive;
        }
    }

    public static int shiftInt(int p0, int p1) {
        if (guardKey13 != Guard.table[13]) {
            return (0);
        } else {
            // Masking with 0x7FFFFFFF keeps the random value non-negative, so the result lies in
            // [p0, p1] inclusive. p1 must be at least p0.
            return p0 + (random.nextInt() & 0x7FFFFFFF) % (p1 - p0 + 1);
        }
    }

    public static void writeFly(long p0) {
        if (guardKey12 != Guard.table[12]) {
            return;
        } else {
            // Reseeding the shared Random makes every later shiftInt sequence repeatable for the
            // same seed.
            random.setSeed(p0);
        }
    }

    private final void updateScreen(int p0) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        // Caps the elapsed time at 250 ms before smoothing, so one long stall (such as a resume
        // after a pause) cannot push the scene forward by a huge step.
        if (p0 > 250) {
            p0 = 250;
        }

        int frameTime = this.calcBestFrameTime(p0);

        if (this.compositor != null) {
            if (this.compositor != null) {
                this.compositor.handleKeyState(controlInputState, controlActionState);
                this.compositor.advanceScene(frameTime);
            }
        }

    }

    public final synchronized void paint(Graphics p0) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }
        if (this.compositor != null && this.running && this.compositor.isActive()) {

            this.compositor.render(p0);
        }
        this.waveFlag = false;
    }

    public synchronized void keyPressed(int p0) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        // Events beyond the eighth in one tick are dropped, because pendingEvents has eight slots
        // and is emptied once per advance.
        if (this.pendingEventType < this.pendingEvents.length) {
            switch (p0) {
                case '#':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 10);
                    break;
                case '*':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 11);
                    break;
                case '0':
                    this.pendingEvents[(this.pendingEventType++)] = 1;
                    break;
                case '1':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 1);
                    break;
                case '2':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 2);
                    break;
                case '3':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 3);
                    break;
                case '4':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 4);
                    break;
                case '5':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 5);
                    break;
                case '6':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 6);
                    break;
                case '7':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 7);
                    break;
                case '8':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 8);
                    break;
                case '9':
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 9);
                    break;
                // Raw codes 21 and 22 map to action bits 17 and 18 here, but keyReleased has no
                // matching case for them. After such a press, the bit is cleared only by
                // clearAllKeyFlags, resetActionState, or an explicit release of the same bit.
                case 21:
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 17);
                    break;
                case -7:
                case 22:
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 18);
                    break;
                case -6:
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 17);
                    break;
                case -8:
                    this.pendingEvents[(this.pendingEventType++)] = (1 << 19);
                    break;
                default:
                    // Keys with no direct case fall back to the canvas game action. Game actions
                    // 2/5 map to bits 15/16, 1/6 to bits 13/14, and 8 to bit 12.
                    switch (this.getGameAction(p0)) {
                        case 8:
                            this.pendingEvents[(this.pendingEventType++)] = (1 << 12);
                            break;
                        case 1:
                            this.pendingEvents[(this.pendingEventType++)] = (1 << 13);
                            break;
                        case -21:
                        case 2:
                        case 21:
                            this.pendingEvents[(this.pendingEventType++)] = (1 << 15);
                            break;
                        case 6:
                            this.pendingEvents[(this.pendingEventType++)] = (1 << 14);
                            break;
                        case -22:
                        case 5:
                        case 22:
                            this.pendingEvents[(this.pendingEventType++)] = (1 << 16);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public synchronized void keyReleased(int p0) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        if (this.pendingEventType < this.pendingEvents.length) {
            switch (p0) {
                case '#':
                    this.pendingEvents[(this.pendingEventType++)] = (-(1 << 10));
                    break;
                case '*':
                    this.pendingEvents[(this.pendingEventType++)] = (-(1 << 11));
                    break;
                case '0':
                    this.pendingEvents[(this.pendingEventType++)] = -1;
                    break;
                case '1':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 1);
                    break;
                case '2':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 2);
                    break;
                case '3':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 3);
                    break;
                case '4':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 4);
                    break;
                case '5':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 5);
                    break;
                case '6':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 6);
                    break;
                case '7':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 7);
                    break;
                case '8':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 8);
                    break;
                case '9':
                    this.pendingEvents[(this.pendingEventType++)] = -(1 << 9);
                    break;
                case -7:
                    this.pendingEvents[(this.pendingEventType++)] = (-(1 << 18));
                    break;
                case -6:
                    this.pendingEvents[(this.pendingEventType++)] = (-(1 << 17));
                    break;
                case -8:
                    this.pendingEvents[(this.pendingEventType++)] = (-(1 << 19));
                    break;
                default:
                    switch (this.getGameAction(p0)) {
                        case 8:
                            this.pendingEvents[(this.pendingEventType++)] = (-(1 << 12));
                            break;
                        case 1:
                            this.pendingEvents[(this.pendingEventType++)] = (-(1 << 13));
                            break;
                        case 2:
                            this.pendingEvents[(this.pendingEventType++)] = (-(1 << 15));
                            break;
                        case 6:
                            this.pendingEvents[(this.pendingEventType++)] = (-(1 << 14));
                            break;
                        case 5:
                            this.pendingEvents[(this.pendingEventType++)] = (-(1 << 16));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public void clearKeyFlags(int p0) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }
        controlInputState &= ~p0;
    }

    public void clearAllKeyFlags() {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        controlInputState = 0;
    }

    public void resetActionState() {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        controlActionState = 0;
        // Also clears bit 19, the key that selects action state 3.
        this.clearKeyFlags(1 << 19);
    }

    public void setActionStates(int p0, int p1) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        // Stores the action-state values that presses of bits 18 and 17 will later select.
        if (p0 != this.ACTION_RELEASED_C) {
            this.ACTION_RELEASED_C = p0;
        }
        if (p1 != this.ACTION_RELEASED_D) {
            this.ACTION_RELEASED_D = p1;
        }
    }

    public String getString(int p0) {
        if (guardKey12 != Guard.table[12]) {
            return (null);
        }
        // An index outside the table gives an empty string rather than an exception.
        if (p0 >= 0 && p0 < TextTable.texts.length) {
            return TextTable.texts[p0];
        } else {
            return "";
        }
    }

    public void drawTextById(Graphics p0, int p1, int p2, int p3, int p4) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        this.drawText(p0, TextTable.texts[p1], p2, p3, p4, this.fgColor);
    }

    public void drawText(Graphics p0, String p1, int p2, int p3, int p4, int p5) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }

        // Flag bit 2 centres vertically, 1 centres horizontally, 8 right-aligns, and 32
        // bottom-aligns, all against the default font. The string is then drawn top-left.
        if ((p4 & 2) != 0) {
            p3 -= fontText.getHeight() >> 1;
        }
        if ((p4 & 1) != 0) {
            p2 -= fontText.stringWidth(p1) >> 1;
        }
        if ((p4 & 8) != 0) {
            p2 -= fontText.stringWidth(p1);
        }
        if ((p4 & 32) != 0) {
            p3 -= fontText.getHeight();
        }
        p0.setFont(fontText);
        p0.setColor(p5);
        p0.drawString(p1, p2, p3, 0);
    }

    public void drawMessageSentence(Graphics p0, int p1, int p2, int p3, int p4) {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        if (this.messageCount <= 0) {
            return;
        }
        int space = p3;
        int clipY = p0.getClipY();
        int clipHeight = p0.getClipHeight();

        int lineHeight = fontText.getHeight() + 1;
        for (int n = 0; n < this.messageCount; ++n) {
            // Draws only the lines that overlap the clip, and stops once a line starts below it.
            // Lines are stepped by p1, not by the font height.
            if (space + lineHeight > clipY && space - lineHeight < clipY + clipHeight) {
                this.drawText(p0, m_messages[n], p2, space, p4, this.fgColor);
            }
            if (space - lineHeight > clipY + clipHeight) {
                return;
            }
            space += p1;
        }
    }

    public void drawMessageRange(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        if (this.messageCount <= 0) {
            return;
        }
        int space = p3;
        int clipY = p0.getClipY();
        int clipHeight = p0.getClipHeight();

        int lineHeight = fontText.getHeight() + 1;
        // Clamps the range so it never reads past the number of stored lines.
        int end = p5 + p6;
        if (end > this.messageCount) {
            end = this.messageCount;
        }
        for (int n = p5; n < end; ++n) {
            if (space + lineHeight > clipY && space - lineHeight < clipY + clipHeight) {
                p0.setFont(fontText);
                this.drawText(p0, m_messages[n], p2, space, p4, this.fgColor);
            }
            if (space - lineHeight > clipY + clipHeight) {
                return;
            }
            space += lineHeight;
        }
    }

    // Splits the text into lines of at most p1 pixels ("||" forces a break) and stores them from index p2 on
    public static final int getMessageLineCount(String p0, int p1, int p2) {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        }
        String text = p0;
        int lastSpace = 0;
        String line;
        int count = 0;
        if (text.length() > 2) {
            for (int n = 1; n <= text.length(); ++n) {
                if (n > 1 && text.substring(n - 2, n).equals("||")) {
                    line = text.substring(0, n - 2);
                    m_messages[(p2 + count++)] = line;
                    text = text.substring(n);
                    // Resetting n to 0 restarts the scan on the remaining text. The loop increment
                    // then makes n equal 1.
                    n = 0;
                    lastSpace = 0;
                }

                if (n == 0 || fontText.stringWidth(text.substring(0, n)) <= p1) {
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
                    m_messages[(p2 + count++)] = line;

                    lastSpace = n = 0;
                }
            }
            if (text.length() > 0) {
                m_messages[(p2 + (count++))] = text;
            }
        } else {
            m_messages[(p2 + (count++))] = text;
        }
        return count;
    }

    public int setTextArea(int p0, int p1) {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            this.messageCount = getMessageLineCount(this.getString(p0), p1, 0);
            return this.messageCount;
        }
    }

    public int appendTextArea(int p0, int p1) {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        }
        this.messageCount += getMessageLineCount(this.getString(p0), p1, this.messageCount);
        return this.messageCount;
    }

    public void compose(int p0) {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        this.compose(p0, (byte) -1);
    }

    public void compose(int p0, byte p1) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        // Releases the old scene and pauses for a second with a GC before building the new one, so
        // two scenes are not held in memory together.
        if (this.compositor != null) {
            this.compositor.onRelease();
        }
        this.compositor = null;
        sleepAndGc(1000);

        switch (p0) {
            case 0:
                this.compositor = new GameScene();
                this.compositor.activate();
                break;
            case 1:
                this.compositor = new RaceScreen();
                this.compositor.activate();
                break;
            default:
                break;
        }
        // Input flags and the action state are cleared after switching scenes, so a key held
        // during the change does not leak into the new scene.
        this.compositor.initialState = p1;
        this.clearAllKeyFlags();
        this.resetActionState();
        this.repaint();
    }

    public void freeMemory(boolean p0) {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        if (p0) {
            System.gc();
        }
    }

    public void drawProgressBar(Graphics p0, int p1) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        this.renderMenuBackground(p0);
        int barWidth = 176;
        int barHeight = 2;
        // p1 is a percentage. For example, 50 fills 88 of the 176 pixels.
        int filled = (barWidth * p1) / 100;
        p0.setColor(16753408);
        p0.fillRect(0, 110, filled, barHeight);
    }

    // Average of the last eight frame times
    private int calcBestFrameTime(int p0) {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        }
        // Writes into the ring slot at particlesHead, then wraps the head from 7 back to 0, so the
        // array always holds exactly the last eight inputs.
        this.particlesOld[this.particlesHead] = p0;
        if (++this.particlesHead > 7) {
            this.particlesHead = 0;
        }
        // Sums the eight most recent frame times and shifts right by 3, which divides by 8. The
        // buffer starts filled with 70, so early frames are smoothed toward 70 ms. For example,
        // one 250 ms frame among seven 70 ms ones gives (250 + 7*70) >> 3 = 92.
        return this.particlesOld[0] + this.particlesOld[1] + this.particlesOld[2] + this.particlesOld[3] + this.particlesOld[4] + this.particlesOld[5] + this.particlesOld[6] + this.particlesOld[7] >> 3;
    }

    public void drawSwitchHint(Graphics p0, int[] p1, int p2) {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        int rowY = this.headerRowY;

        for (int n = 0; n < p1.length; n++) {
            if (n == p2) {

                SpriteBank.sprites[34].drawAligned(p0, 0, rowY, 0, 0, 0);
            }

            this.spriteCache.drawIcon(p0, p1[n], 88, rowY + this.rowBaseline);

            rowY += this.rowHeight;
        }
    }

    public int getRowHeight() {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        } else {
            return 160;
        }
    }

    public void renderMenuBackground(Graphics p0) {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        p0.setColor(3550764);
        p0.fillRect(0, 0, 176, 220);

        if (SpriteBank.sprites[43] == null) {
            return;
        }
        for (int n = 0; n < this.entityCount; n++) {

            // Tiles sprite 43 in 32-pixel steps along the top and bottom edges. Six tiles span the
            // 176-pixel width.
            SpriteBank.sprites[43].drawAligned(p0, n << 5, 0, 0, 0, 0);

            SpriteBank.sprites[43].drawAligned(p0, n << 5, 220, 1, 0, 36);
        }
    }

    public void paintLoading(Graphics p0, int p1) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }

        int pageLines = 6;
        int top = 50;
        int spacing = 10;

        this.renderMenuBackground(p0);

        this.drawMessageRange(p0, 10, 6, 50, 20, this.pendingHeader * 6, 6);
    }

    public void beginPageMode() {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        this.setTextArea(21, this.getRowHeight());
        this.pendingHeader = 0;
        // Six lines per page, rounded up. For example, 13 lines make 3 pages.
        this.pendingCount = this.messageCount / 6;
        if (this.messageCount % 6 != 0) {
            this.pendingCount++;
        }
    }

    public void pushPageState() {
        if (guardKey9 != Guard.table[9]) {
            return;
        }

        this.appendTextArea(22, this.getRowHeight());
        this.pendingHeader = 0;
        this.pendingCount = this.messageCount / 6;
        if (this.messageCount % 6 != 0) {
            this.pendingCount++;
        }
    }

    public void handlePageInput(int p0, int p1) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }

        // Mask 0x2004 holds bit 13 and bit 2 (the '2' key) and pages back. Mask 0x4100 holds bit
        // 14 and bit 8 (the '8' key) and pages forward. The keys are cleared so one press turns
        // one page.
        if ((p0 & 0x2004) != 0 && this.pendingHeader > 0) {
            this.clearKeyFlags(0x2004);
            --this.pendingHeader;
            this.getSlide().play(-1, 1);
        } else

        if ((p0 & 0x4100) != 0 && this.pendingHeader < this.pendingCount - 1) {
            this.clearKeyFlags(0x4100);
            ++this.pendingHeader;
            this.getSlide().play(-1, 1);
        }
    }

    public static void sleepAndGc(int p0) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }

        if (p0 <= 0) {
            p0 = 20;
        }
        System.gc();
        try {
            Thread.sleep(p0);
        } catch (Exception ex) {
        }
        Thread.yield();
    }

    private void initLevelData() {
        if (guardKey9 != Guard.table[9]) {
            return;
        }

        int n, levelCount = this.getLevelCount();
        int maxTime = 0;
        int maxCount = 0;
        int maxScore = 0;
        maxTimeRecord = Integer.MAX_VALUE;
        maxCountRecord = Integer.MAX_VALUE;
        maxScoreRecord = Integer.MAX_VALUE;
        for (n = 0; n < levelCount; ++n) {
            // Uses each level's record at its own difficulty minus one, which matches the index
            // used by getWeightRank.
            maxTime = Math.max(maxTime, GameConfig.records[n][GameConfig.difficulties[n] - 1]);
            maxTimeRecord = Math.min(maxTimeRecord, GameConfig.records[n][GameConfig.difficulties[n] - 1]);
            maxCount = Math.max(maxCount, GameConfig.rowValues[n][0]);
            maxCountRecord = Math.min(maxCountRecord, GameConfig.rowValues[n][0]);

            maxScore = Math.max(maxScore, GameConfig.scores[n]);
            maxScoreRecord = Math.min(maxScoreRecord, GameConfig.scores[n]);
        }

        // Lowers each minimum by the fixed-point factor 58982/65536 (about 0.9), so the smallest
        // level gets a bar slightly above zero rather than exactly zero.
        maxTimeRecord = FixedMath.mul(maxTimeRecord, 58982);
        maxCountRecord = FixedMath.mul(maxCountRecord, 58982);
        maxScoreRecord = FixedMath.mul(maxScoreRecord, 58982);

        // Each reciprocal is 1 / (max - lowered min) in 16.16, which lets the rank getters map a
        // value into about 0..1 with a single multiplication. If every level had a lowered minimum
        // equal to its maximum, this would divide by zero.
        timeReciprocal = FixedMath.div(65536, maxTime - maxTimeRecord);

        countReciprocal = FixedMath.div(65536, maxCount - maxCountRecord);

        scoreReciprocal = FixedMath.div(65536, maxScore - maxScoreRecord);
    }

    public void preloadSprites() {
        if (guardKey10 != Guard.table[10]) {
            return;
        }
        SpriteBank cache = this.getCache();
        for (int n = 0; n < 47; ++n) {
            cache.unload(n);

        }
        sleepAndGc(25);
    }

    public int getLevelCount() {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            return GameConfig.levelCount;
        }
    }

    public int getSelectedWeight() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.getWeight(this.curSelection);
        }
    }

    public int getWeight(int p0) {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        }
        return GameConfig.scores[p0];
    }

    public int getSelectedScore() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.getScore(this.curSelection);
        }
    }

    public int getScore(int p0) {
        if (guardKey13 != Guard.table[13]) {
            return (0);
        } else {
            return GameConfig.times[p0];
        }
    }

    public int getSelectedTotalCount() {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        } else {
            return this.getTotalCount(this.curSelection);
        }
    }

    public int getTotalCount(int p0) {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        }
        return GameConfig.stars[p0];
    }

    public int getSelectedCompletedCount() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.getCompletedCount(this.curSelection);
        }
    }

    public int getCompletedCount(int p0) {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        }
        return GameConfig.extras[p0];
    }

    public byte getSelectedDifficulty() {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        } else {
            return this.getDifficulty(this.curSelection);
        }
    }

    public byte getDifficulty(int p0) {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return GameConfig.difficulties[p0];
        }
    }

    public int getRank(int p0, byte p1) {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return GameConfig.rowValues[p0][p1];
        }
    }

    public int[] getSelectedRank() {
        if (guardKey8 != Guard.table[8]) {
            return (null);
        } else {
            return this.getRankArray(this.curSelection);
        }
    }

    public int[] getRankArray(int p0) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        // Returns copies, so callers may change the arrays without altering the shared level
        // tables.
        int[] copy = new int[GameConfig.rowValues[p0].length];
        System.arraycopy(GameConfig.rowValues[p0], 0, copy, 0, copy.length);

        return copy;
    }

    public int[] getSelectedDurationRecord() {
        if (guardKey12 != Guard.table[12]) {
            return (null);
        } else {
            return this.getDurationRecord(this.curSelection);
        }
    }

    public int[] getDurationRecord(int p0) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        int[] copy = new int[GameConfig.timeTable[p0].length];
        System.arraycopy(GameConfig.timeTable[p0], 0, copy, 0, copy.length);
        return copy;
    }

    public int[] getSelectedLevelDesc() {
        if (guardKey8 != Guard.table[8]) {
            return (null);
        } else {
            return this.getLevelDesc(this.curSelection);
        }
    }

    public int[] getLevelDesc(int p0) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        int[] copy = new int[GameConfig.records[p0].length];
        System.arraycopy(GameConfig.records[p0], 0, copy, 0, copy.length);
        return copy;
    }

    public int getLevelDescItem(int p0, byte p1) {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            return GameConfig.records[p0][p1];
        }
    }

    public void setSelection(byte p0) {
        if (guardKey8 != Guard.table[8]) {
            return;
        }

        this.curSelection = p0;
    }

    public byte getSelection() {
        if (guardKey10 != Guard.table[10]) {
            return (0);
        } else {
            return this.curSelection;
        }
    }

    public void updateSelectionCaches(boolean p0, byte p1, byte p2) {
        if (guardKey9 != Guard.table[9]) {
            return;
        }
        this.curWeight = this.getSelectedWeight();
        this.curScore = this.getSelectedScore();
        this.curTotalCount = this.getSelectedTotalCount();
        this.curCompletedCount = this.getSelectedCompletedCount();
        this.curRankArray = this.getSelectedRank();
        this.curDurationArray = this.getSelectedDurationRecord();
        this.curLevelDescArray = this.getSelectedLevelDesc();
        // This is 1.0 in 16.16 fixed point, whatever the arguments.
        this.curDifficultyId = 65536;
    }

    public int getCachedWeight() {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        } else {
            return this.curWeight;
        }
    }

    public int getCachedScore() {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        } else {
            return this.curScore;
        }
    }

    public int getCachedTotalCount() {
        if (guardKey13 != Guard.table[13]) {
            return (0);
        } else {
            return this.curTotalCount;
        }
    }

    public int getCachedCompletedCount() {
        if (guardKey8 != Guard.table[8]) {
            return (0);
        } else {
            return this.curCompletedCount;
        }
    }

    public int[] getCachedRankArray() {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        } else {
            return this.curRankArray;
        }
    }

    public int[] getCachedDurationArray() {
        if (guardKey9 != Guard.table[9]) {
            return (null);
        } else {
            return this.curDurationArray;
        }
    }

    public int[] getCachedLevelDescArray() {
        if (guardKey9 != Guard.table[9]) {
            return (null);
        } else {
            return this.curLevelDescArray;
        }
    }

    public int getCachedDifficultyId() {
        if (guardKey12 != Guard.table[12]) {
            return (0);
        } else {
            return this.curDifficultyId;
        }
    }

    public int getWeightRank(int p0) {
        if (guardKey9 != Guard.table[9]) {
            return (0);
        } else {
            return FixedMath.mul(this.getLevelDescItem(p0, (byte) (this.getSelectedDifficulty() - 1)) - maxTimeRecord, timeReciprocal);
        }
    }

    public int getScoreRank(int p0) {
        if (guardKey11 != Guard.table[11]) {
            return (0);
        } else {
            return FixedMath.mul(this.getRank(p0, (byte) 0) - maxCountRecord, countReciprocal);
        }
    }

    public int getDurationRank(int p0) {
        if (guardKey13 != Guard.table[13]) {
            return (0);
        } else {
            return FixedMath.mul(this.getWeight(p0) - maxScoreRecord, scoreReciprocal);
        }
    }

    public final InputStream readLevelData(int p0) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        } else {
            return this.getClass().getResourceAsStream("/" + this.getLevelDataFile(p0));
        }
    }

    public String getLevelDataFile(int p0) {
        if (guardKey12 != Guard.table[12]) {
            return (null);
        } else {
            return GameResources.soundNames[p0];
        }
    }

    // Digits of mm:ss:hh for a 16.16 fixed-point time; 10 marks a separator
    public static byte[] convertElapsedTime(int p0) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        // The value 10 in positions 2 and 5 is the separator code that convertElapsedTimeString
        // renders as ':'.
        byte[] digits = {(byte) 0, (byte) 0, (byte) 10, (byte) 0, (byte) 0, (byte) 10, (byte) 0, (byte) 0};

        // p0 is a 16.16 fixed-point seconds value. Minutes and whole seconds are taken from the
        // integer part, and the fraction is scaled by 100. For example, 125.5 s gives digits
        // 0,2,10,0,5,10,5,0, which reads "02:05:50". Minutes above 99 do not fit in two digits.
        int minutes = (p0 >> 16) / 60;
        p0 -= minutes * 60 << 16;
        int seconds = p0 >> 16;
        p0 -= seconds << 16;
        int hundredths = FixedMath.mul(p0, 100 << 16) >> 16;
        digits[0] = (byte) (minutes / 10);
        digits[1] = (byte) (minutes % 10);
        digits[3] = (byte) (seconds / 10);
        digits[4] = (byte) (seconds % 10);
        digits[6] = (byte) (hundredths / 10);
        digits[7] = (byte) (hundredths % 10);
        return digits;
    }

    public static String convertElapsedTimeString(int p0) {
        if (guardKey9 != Guard.table[9]) {
            return (null);
        }
        byte[] digits = convertElapsedTime(p0);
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

    public static byte[] convertScore(int p0) {
        if (guardKey8 != Guard.table[8]) {
            return (null);
        }
        String text = String.valueOf(p0);
        byte[] digits = new byte[text.length()];
        for (int n = 0; n < text.length(); n++) {
            // A decimal string from String.valueOf never contains ':'. A negative score yields a
            // '-' that maps to a negative byte.
            if (text.charAt(n) == ':') {
                digits[n] = (byte) 10;
            } else {
                digits[n] = (byte) (text.charAt(n) - '0');
            }
        }
        return digits;
    }

    public void saveRecord(String p0, byte[] p1) {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        try {
            this.recordStore = RecordStore.openRecordStore(p0, true);
            byte[] data = p1;
            // A next record id of 1 means the store is empty, so the first write adds record 1.
            // Later writes overwrite that same record.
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

    public byte[] loadRecord(String p0) {
        if (guardKey10 != Guard.table[10]) {
            return (null);
        }
        byte[] data = null;
        try {
            this.recordStore = RecordStore.openRecordStore(p0, true);
            // An empty store returns null, and the caller then falls back to defaults. Errors are
            // printed and also yield null.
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

    public void saveRank() throws Exception {
        if (guardKey8 != Guard.table[8]) {
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Field order here must match readRank: score, playCount, record, bestWaveMs, each as a
        // 4-byte int.
        out.writeInt(this.score);
        out.writeInt(this.playCount);
        out.writeInt(this.record);
        out.writeInt(this.bestWaveMs);
        bytes.close();
        out.close();
        byte[] data = bytes.toByteArray();
        this.saveRecord(this.playerPrefsName, data);
    }

    public void readRank() throws Exception {
        if (guardKey13 != Guard.table[13]) {
            return;
        }
        byte[] data = this.loadRecord(this.playerPrefsName);
        if (data != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // Reads the fields in the same order saveRank writes them. A shorter record throws,
            // and the constructor catches that and prints it.
            this.score = in.readInt();
            this.playCount = in.readInt();
            this.record = in.readInt();
            this.bestWaveMs = in.readInt();
            in.close();
            bytes.close();
        } else {
            this.score = 0;
            this.playCount = 0;
            this.record = 0;
            this.bestWaveMs = 0;
        }
    }

    public void loadGlobalSettings() {
        if (guardKey12 != Guard.table[12]) {
            return;
        }
        byte[] data = this.loadRecord(this.settingsPrefsName);
        if (data == null) {
            this.stage = 1;
        } else {
            // Only the first byte is used. The stage is stored as a single byte.
            this.stage = data[0];
        }
    }

    public void saveGlobalSettings() {
        if (guardKey11 != Guard.table[11]) {
            return;
        }
        byte[] data = new byte[1];
        data[0] = this.stage;
        this.saveRecord(this.settingsPrefsName, data);
    }

    public void setResourceSets() {
        if (guardKey12 != Guard.table[12]) {
            return;
        }

    }

}
