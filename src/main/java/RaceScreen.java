/*
 * Runs one race on a pseudo-3D road. start builds the track, the player and the opponents.
 * updateState first drives step-by-step loading and the start countdown, then runs one physics
 * tick per call: collisions, nitro, steering, background scroll, slipstream, movement along the
 * track, gear choice, lateral drift and AI, in that order, after which both racer orderings are
 * re-sorted. Most quantities are 16.16 fixed point, where 65536 is 1.0 and lanes reach the road
 * edges at -65536 and 65536. render sets the camera position that the next tick reads, and
 * drawTrack leaves the sprite cursors that drawLayers consumes in the same frame. When the player
 * completes the last lap, updateFinish fast-forwards the other racers, fixes the ranking, hands
 * the results to the engine and sets exitRequested, which the next updateState turns into a screen
 * change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScreen extends Scene implements RaceConstants {
  /**
   * HUD pixel positions: drawTimeAndSpeed starts the race-time digits at timeX and the speed
   * digits at speedX, both on row digitsY.
   */
  public final int timeX = 28;

  public final int speedX = 93;

  public final int digitsY = 200;

  /**
   * drawLapBar draws the current-lap frame at lapX and the frame lapCount - 1 at lapCountX, both
   * on row topRowY.
   */
  public final int lapX = 131;

  public final int lapCountX = 150;

  public final int topRowY = 4;

  /**
   * drawPosition draws the player's rank frame at positionX and the opponentCount frame at
   * racerCountX, both on row topRowY.
   */
  public final int positionX = 55;

  public final int racerCountX = 74;

  /**
   * Pixel pivot of the speed needle. drawSpeedNeedle adds needleOffsetX and needleOffsetY to it
   * and clips the needle above needleY + needleClipOffset.
   */
  private static int needleX = 87;

  private static int needleY = 220;

  /**
   * Height reserved for the bottom HUD strip; initViewport sets viewBottom to viewHeight - 34 - 1.
   */
  private static int hudBottomHeight = 34;

  private static int needleOffsetX = 88;

  private static int needleOffsetY = -8;

  public final int hudRowY = 31;

  /**
   * The viewport fields are static, so every RaceScreen shares whatever the latest initViewport
   * call wrote.
   */
  private static int viewX;

  private static int viewY;

  private static int viewWidth;

  private static int viewHeight;

  private static int viewCenterX;

  public GameCanvas engine;

  private boolean exitRequested;

  private static int viewBottom;

  /**
   * Needle shape in 16.16: 25 pixels long from the pivot, with a base half-width of 2 pixels. The
   * needle angle is needleBaseAngle plus needleSweep scaled by speedRatio.
   */
  private static int needleLength = 1638400;

  private static int needleHalfWidth = 131072;

  private static int needleBaseAngle = 212321;

  private static int needleSweep = 77208;

  private static int needleClipOffset = -9;

  /**
   * True until the first race frame has filled the whole viewport with skyColor.
   */
  private boolean clearBackground;

  private boolean raceStarted;

  /**
   * Milliseconds of countdown so far. For the first 2000 ms, countdownSlide grows as
   * countdownSpeed times this value.
   */
  private int countdownElapsed;

  public int countdownSlide;

  /**
   * Countdown light index. resetRace sets it to 4, updateCountdown lowers it every 1000 ms of
   * countdownTimer, and the race starts when it drops below 0.
   */
  private int countdownStep;

  private int countdownTimer;

  private int countdownSpeed;

  /**
   * Set once 2000 ms of countdown have passed; until then drawTrack uses track.projectStatic
   * instead of the full projection.
   */
  private boolean introFinished;

  private boolean paused;

  /**
   * Index into menuLabels and menuIcons, which initPauseMenu fills as parallel arrays of text ids
   * and icon ids.
   */
  private int menuIndex;

  private int[] menuLabels;

  private int[] menuIcons;

  /**
   * Screen state as the key handlers and render use it: 3 while loading, 0 while racing, 1 in the
   * pause menu, 2 on the help pages.
   */
  private int screenState;

  private boolean steerLeft;

  private boolean steerRight;

  private boolean playerAutoShift;

  /**
   * Set when updateGears has downshifted the player before a curve; while it is set, updateState
   * keeps player.shifting on.
   */
  private boolean curveDownshift;

  private boolean driftingHard;

  /**
   * Time accumulated in curves, split into bands of curveDepth 0.25 wide. The counters are reset
   * when the player enters a curve from a straight and while the player is off-road.
   */
  private int slipShort;

  private int slipMedium;

  private int slipLong;

  private int slipMax;

  private boolean slipstreamFull;

  /**
   * Copy of slipMax taken when a hard drift ends; it then counts down by the step.
   */
  private int slipHold;

  /**
   * Time spent behind slipstreamTarget. The boost only starts to build once this reaches 1.0
   * (65536).
   */
  private int followTimer;

  private boolean following;

  private Racer slipstreamTarget;

  /**
   * Extra speed fraction from slipstreaming, capped at 9830 (about 0.15). It is added to the
   * player's speed both for movement and for the speed display.
   */
  private int slipstreamBoost;

  /**
   * True while following at full strength and within 100 track units (6553600) of the target;
   * updateSteering then turns eight times faster.
   */
  private boolean closeToTarget;

  private Image trackImage;

  private Image backgroundImage;

  private Image lineDarkImage;

  private Image lineLightImage;

  private int scaleStep;

  /**
   * Horizontal background offset in 16.16 pixels, moved by curves and by lateral drift.
   */
  private int backgroundScroll;

  private int skyColor;

  /**
   * Every racer, re-sorted by raw distance, ascending, on each tick, so racers[i + 1] is the next
   * racer further along. racers[0] is the player only until the first sort.
   */
  public Racer[] racers;

  /**
   * All racers ordered by lap and then by distance. This order sets each racer's rank, and the
   * last entry is ranked 0.
   */
  private Racer[] racersByDistance;

  private Racer[] opponents;

  /**
   * Finishing order. onLapCompleted fills it at index finishCount as each racer completes its
   * final lap.
   */
  private Racer[] racersByRank;

  /**
   * drawTrack sets these to the first racer and the first item that may be visible.
   * placeRacerSprites and placeItemSprites move the cursors down as they place sprites, and
   * drawLayers draws the entries between each start and its cursor.
   */
  private int firstVisibleRacer;

  private int racerCursor;

  private int firstVisibleItem;

  private int itemCursor;

  /**
   * Number of finished racers during the race; after fixFinishOrder it holds the player's index in
   * racersByRank.
   */
  private int finishCount;

  private Racer player;

  private AnimTimer playerAnim;

  public Track track;

  /**
   * Gear-overlay animation id for each of the nine player poses, where -1 means no overlay.
   * loadStep sets it to DEFAULT_GEAR_FRAMES.
   */
  private short[] gearTable;

  /**
   * Steering angle, passed to FixedMath.sin in updateLateral and kept within plus or minus
   * steerMax.
   */
  private int steerAmount;

  private int steerAccel;

  private int steerMax;

  private int steerDecay;

  private int grip;

  /**
   * Reciprocal of grip, computed once in initPhysics, so the curve code can divide by grip with a
   * multiply.
   */
  private int gripInverse;

  private int nitroRechargeRate;

  /**
   * Sideways scale of 2.0; it multiplies both the steering drift and the curve-force terms.
   */
  private int lateralScale;

  /**
   * True when the player's lane is past either road edge, that is, beyond plus or minus 1.0.
   */
  private boolean offRoad;

  public int horizonOffset;

  private boolean nitroActive;

  private int nitroTime;

  /**
   * The curve pull actually applied to the player's lane. It is eased toward the computed pull by
   * 8192 (0.125) per unit step.
   */
  private int curveDrift;

  private int curveTilt;

  /**
   * Tilt target from curveForce; updateLateral eases curveTilt toward it at 8096 per unit step.
   */
  private int curveTiltTarget;

  /**
   * Distance of the player from the curve's pulling side, from 0 to 1.0; it picks the slip band in
   * updateLateral.
   */
  private int curveDepth;

  /**
   * Nitro time left in the current burst; setNitro(false) refills it to 3.0 unit steps.
   */
  private int nitroDuration;

  private int lateralDrift;

  /**
   * Lean angle that playerPose turns into a pose. updateState moves turnLean toward
   * turnLeanTarget, which is non-zero only after the race has finished while the player
   * accelerates.
   */
  private int turnLeanTarget;

  private int turnLean;

  private AnimTimer hitAnim;

  /**
   * Collision-flash position. When hitFarSide is set the flash is drawn before the player car,
   * otherwise after it.
   */
  private boolean hitFarSide;

  private int hitX;

  private int hitY;

  /**
   * Per gear: the speed where the gear's band starts, and the reciprocal of the band's width.
   * updateState uses both to compute speedRatio.
   */
  private int[] gearSpeedMin;

  private int[] gearSpeedScale;

  /**
   * Player velocity multiplier in curves, running from 0.6 on one side of the road to 1.4 on the
   * other; see advanceRacers.
   */
  private int curveSpeedMin;

  private int curveSpeedMax;

  private String lapText;

  /**
   * speedDigits holds the HUD speed digits. lapInfo holds the two lap-banner lines: the rank as
   * position/total, and the last lap time.
   */
  private byte[] speedDigits;

  private String[] lapInfo;

  /**
   * Milliseconds until nitro is switched off, counted down in updateState. While it is positive,
   * updateNitro does not drain nitro.
   */
  private int nitroDelay;

  /**
   * Reciprocal of half the player's top speed in gear 5, set in initTables. It turns collision
   * speed into a sideways push.
   */
  private int collisionPush;

  /**
   * Camera position and segment. updateViewport sets them during render to 5 units behind the
   * player, so updateState and drawTrack read the last rendered values.
   */
  public int cameraZ;

  public int cameraSegment;

  /**
   * Screen shake. shakeOffset is a random pixel offset within plus or minus the integer part of
   * shakeAmount, which nitro raises up to shakeMax (4.0).
   */
  private int shakeOffset;

  private int shakeAmount;

  private int shakeMax;

  private static int nitroShakeStart = 131072;

  /**
   * Milliseconds after the start during which the nitro charge does not refill.
   */
  private int nitroLockTimer;

  /**
   * Nitro reserve, from 0 to 100.0 (6553600).
   */
  private int nitroCharge;

  private AnimTimer nitroAnim;

  /**
   * Horizontal scale of scalable items at row 0, and its increase per row. initViewport sets both
   * so that row 63 draws at 1.0.
   */
  private int scaleBase;

  private int scaleRange;

  /**
   * Flame animation id for each player pose 0 to 8.
   */
  private static final short[] FLAME_FRAMES = new short[] { 6, 6, 5, 4, 0, 1, 2, 3, 3 };

  private static final short[] DEFAULT_GEAR_FRAMES = new short[] { 6, 6, 5, 4, 0, 1, 2, 3, 3 };

  /**
   * Pose at which the shift animations were last restarted; updateState restarts the overlays only
   * when the pose changes.
   */
  private int lastPose;

  private AnimTimer gearShiftAnim;

  private AnimTimer flameAnim;

  /**
   * Milliseconds since the player was hit; while this is positive, the gear overlay keeps showing.
   */
  private int bumpTimer;

  /**
   * Collision reach for each curve rate, indexed through hitIndex: along the track (Z) and across
   * it (X).
   */
  private int[] hitRangeZ;

  private int[] hitRangeX;

  private int[] poseFrames;

  /**
   * start sets six opponents; the racers array holds one more entry, for the player.
   */
  private int opponentCount;

  private long lastLapTime;

  /**
   * Fastest player lap so far, or -1 before any lap time exists.
   */
  private long bestLapTime;

  private int lapBannerTimer;

  private boolean showLapBanner;

  private int recordBannerTimer;

  private boolean showRecord;

  /**
   * Laps needed to finish, read from the engine; a racer finishes when its lap equals this value.
   */
  private byte lapCount;

  private boolean raceFinished;

  /**
   * Time since the player finished, in unit steps; the results are handed over when it reaches
   * 2.0.
   */
  private int finishTimer;

  private int startBoostTimer;

  /**
   * Vertical offset of the start lights in 16.16 pixels. At -7536640 (-115 px) they are fully
   * hidden; -1572864 (-24 px) is their lowest resting position.
   */
  private int countdownY;

  /**
   * Where the player's speed lies inside the current gear's band, capped at about 1.1 (72090); it
   * drives the needle.
   */
  private int speedRatio;

  private AnimTimer overlayAnim;

  /**
   * Milliseconds before loadStep does its next piece of work; loadIndex is the next entry of
   * bgImageIds to load.
   */
  private int loadDelay;

  private int loadIndex;

  /**
   * Permutation of skin ids built in loadStep; each racer's skin value indexes into it.
   */
  private int[] skinOrder;

  public SparkEffect rainEffect;

  /**
   * The player's neighbours in racersByDistance, set by sortByLane. They are the only racers given
   * a distScale other than 1.0.
   */
  private Racer racerAhead;

  private Racer racerBehind;

  public boolean raining;

  public boolean raceAborted;

  /**
   * Race time shown on the HUD, copied from the racers as they advance.
   */
  public int raceTime;

  public int hudAlpha;

  /**
   * Spin-out phases: the spin animation, a stop, then a timed recovery at zero speed (see
   * updateSpinOut).
   */
  private boolean spinningOut;

  private boolean spinStopped;

  private boolean spinRecovering;

  private int spinTimer;

  /**
   * Sprite ids that loadStep loads one per call and releaseImages unloads.
   */
  public int[] bgImageIds;

  /**
   * Image paths, city sprite ids and city colours, all indexed by the engine's track number.
   */
  public String[] bgImagePaths;

  public String[] bgTrackPaths;

  public String[] bgLineDarkPaths;

  public String[] bgLineLightPaths;

  public int[] citySpriteIds;

  public int[] cityColors;

  public final int totalLaps = 4;

  /**
   * Index of a track item that drawLayers draws before everything else, or -1 for none.
   */
  public int pinnedItem;

  public final int timeLimit = 400;

  /**
   * Each method other than the constructor compares one of these fields with the entry at the same
   * index in Guard.table. If they differ, the method returns at once with 0, false or nothing. The
   * values are used only for that comparison.
   */
  public static int guard_0 = 39075;

  public static int guard_1 = 10657;

  public static int guard_2 = 57774;

  public static int guard_3 = 6936;

  public static int guard_4 = 29094;

  public static int guard_5 = 31292;

  public static int guard_6 = 34554;

  public static int guard_7 = 11321;

  /**
   * Sets defaults and reads the engine, the lap count and a reset track. The race objects are
   * built later, in start, so a new screen has no racers until start runs.
   */
  public RaceScreen() {
    this.exitRequested = false;
    this.clearBackground = true;
    this.countdownElapsed = 0;
    this.countdownSlide = 0;
    this.playerAutoShift = true;
    this.slipShort = 0;
    this.slipMedium = 0;
    this.slipLong = 0;
    this.slipMax = 0;
    this.followTimer = 0;
    this.following = false;
    this.slipstreamTarget = null;
    this.slipstreamBoost = 0;
    this.backgroundScroll = 0;
    this.skyColor = 2077;
    this.racers = null;
    this.racersByDistance = null;
    this.opponents = null;
    this.firstVisibleRacer = 0;
    this.racerCursor = 0;
    this.firstVisibleItem = 0;
    this.itemCursor = 0;
    this.player = null;
    this.track = new Track(this);
    this.lateralScale = 131072;
    this.offRoad = false;
    this.horizonOffset = 0;
    this.nitroActive = false;
    this.curveDrift = 0;
    this.curveTiltTarget = 0;
    this.curveDepth = 0;
    this.nitroDuration = 196608;
    this.lateralDrift = 0;
    this.hitFarSide = false;
    this.hitX = 0;
    this.hitY = 0;
    this.curveSpeedMin = 39322;
    this.curveSpeedMax = 91750;
    this.collisionPush = 0;
    this.cameraZ = 0;
    this.cameraSegment = 0;
    this.shakeOffset = 0;
    this.shakeAmount = 0;
    this.shakeMax = 262144;
    this.bestLapTime = -1L;
    this.lapBannerTimer = 0;
    this.showLapBanner = false;
    this.recordBannerTimer = 0;
    this.showRecord = false;
    this.raining = false;
    this.raceAborted = false;
    this.hudAlpha = 50;
    this.spinningOut = false;
    this.spinStopped = false;
    this.spinRecovering = false;
    this.spinTimer = 0;
    // Fourteen sprite ids loaded during loadStep; loadProgress is derived from how many of them
    // have loaded.
    this.bgImageIds = new int[] { 43, 22, 20, 21, 37, 39, 38, 31, 40, 41, 42, 34, 36, 35 };
    this.bgImagePaths = new String[] { "/BG_gaoxiong.png", "/BG_yu.png", "/BG_taibei.png" };
    this.bgTrackPaths = new String[] { "/track_gaoxiong.png", "/track_yu.png", "/track_taibei.png" };
    this.bgLineDarkPaths = new String[] { "/line_dark_gaoxiong.png", "/line_dark_yu.png", "/line_dark_taibei.png" };
    this.bgLineLightPaths = new String[] { "/line_light_gaoxiong.png", "/line_light_yu.png", "/line_light_taibei.png" };
    this.citySpriteIds = new int[] { 22, 45, 23 };
    this.cityColors = new int[] { 4018808, 3289372, 5535152 };
    this.pinnedItem = -1;
    // The engine must be available here, because lapCount is read from it on the next line.
    this.engine = GameCanvas.getGUI();
    this.lapCount = this.engine.getLapCount();
    this.track.reset();
  }

  /**
   * Creates the HUD text holders: a lap label showing 0, four speed digits that are replaced every
   * tick, and the two lap-banner lines.
   */
  private void loadRes() {
    if (guard_1 != Guard.table[1])
      return;
    this.lapText = TextTable.texts[41] + " " + 0;
    this.speedDigits = new byte[4];
    this.lapInfo = new String[2];
  }

  /**
   * Order matters here. opponentCount is set before createPlayer uses it for the grid slot, and
   * the track is loaded and segmented before any racer is placed. initTables runs before the first
   * sort, so racers[0] is still the player when initPhysics gives it the autoshift setting. Strips
   * and items are built after the racers.
   */
  public void start() {
    if (guard_3 != Guard.table[3])
      return;
    this.screenState = 3;
    this.countdownY = -7536640;
    this.opponentCount = 6;
    this.playerAutoShift = true;
    this.track.load(this.engine.getTrack());
    initViewport();
    this.track.buildSegments();
    createPlayer();
    createRacers();
    buildRacerArrays();
    initTables();
    sortByPosition();
    sortByLane();
    this.track.buildStrips();
    this.track.placeItems();
    loadRes();
    SpriteBank spriteBank = this.engine.getSpriteBank();
    this.lastPose = 4;
    this.gearShiftAnim = spriteBank.createAnim();
    this.flameAnim = spriteBank.createAnim();
    this.engine.getSoundPlayer().stopAll();
    // screenState is still 3 at this point, so the first countdown beep that resetRace requests
    // stays silent.
    resetRace();
    this.engine.setActionStates(0, 0);
    this.rainEffect = new SparkEffect();
    this.rainEffect.clear();
    // Only track 1 gets rain.
    if (this.engine.getTrack() == 1) {
      this.raining = true;
    } else {
      this.raining = false;
    }
  }

  public void onShow() {
    if (guard_7 != Guard.table[7])
      return;
  }

  public void onHide() {
    if (guard_0 != Guard.table[0])
      return;
    // Pauses only a running, unpaused race, in the same way as the pause key in handleInput; a
    // hidden loading screen is left as it is.
    if (!this.paused && this.screenState == 0) {
      this.paused = true;
      this.screenState = 1;
      this.engine.setActionStates(3, 6);
      this.engine.getSoundPlayer().stopAll();
      initPauseMenu();
    }
  }

  public void release() {
    if (guard_3 != Guard.table[3])
      return;
    releaseImages();
    this.engine.getSoundPlayer().stopAll();
  }

  public void releaseImages() {
    if (guard_3 != Guard.table[3])
      return;
    this.trackImage = null;
    this.backgroundImage = null;
    this.lineDarkImage = null;
    this.lineLightImage = null;
    SpriteBank spriteBank = this.engine.getSpriteBank();
    // Drops the four stage images and unloads each bgImageIds sprite, then gives the runtime a
    // short pause for garbage collection.
    for (int i = 0; i < this.bgImageIds.length; i++)
      spriteBank.unload(this.bgImageIds[i]);
    GameCanvas.sleepAndGc(25);
  }

  public void updateState(int delta) {
    if (guard_6 != Guard.table[6])
      return;
    // While loading is incomplete, the tick only advances loading.
    if (super.loadProgress < 100) {
      loadStep(delta);
      return;
    }
    // Reaching this point means loading has completed, so the loading state gives way to racing on
    // this tick.
    if (this.screenState == 3) {
      if (super.loadProgress >= 100) {
        this.screenState = 0;
        this.paused = false;
        this.engine.setActionStates(0, 1);
      }
      return;
    }
    // The exit target depends on how the race ended: quitting from the pause menu leaves paused
    // set, while finishing does not.
    if (this.exitRequested) {
      if (this.paused) {
        this.engine.compose(0, (byte) 4);
      } else {
        this.engine.compose(0, (byte) 26);
      }
      return;
    }
    // Menu label and icon 1 follow the sound setting. Label 9 turns sound off when picked, and
    // label 10 turns it back on.
    if (this.paused) {
      if (this.engine.soundPlayer.enabled) {
        this.menuLabels[1] = 9;
        this.menuIcons[1] = 11;
      } else {
        this.menuLabels[1] = 10;
        this.menuIcons[1] = 12;
      }
      return;
    }
    // Before the start, the countdown consumes the elapsed time and delta becomes 0. Every step
    // below is then zero, so the cars stay on the grid while the projection still updates.
    if (!this.raceStarted) {
      updateCountdown(delta);
      delta = 0;
    }
    // Converts milliseconds to unit steps. 66 is about 0.001 in 16.16, so a 50 ms frame gives a
    // step of 3300, roughly 0.05. frameStep holds the same value.
    int step = FixedMath.mul(delta << 16, 66);
    int frameStep = step;
    this.speedRatio = 0;
    // speedRatio is how far the speed has climbed past the start of the current gear's band, times
    // the band reciprocal; halfway through a band gives 0.5. Below the band start it stays 0.
    if (this.player.speed > this.gearSpeedMin[this.player.getGearSlot()]) {
      this.speedRatio = FixedMath.mul(this.player.speed - this.gearSpeedMin[this.player.getGearSlot()],
          this.gearSpeedScale[this.player.getGearSlot()]);
    }
    if (this.speedRatio > 72090)
      this.speedRatio = 72090;
    if (this.bumpTimer > 0)
      this.bumpTimer -= delta;
    if (this.nitroLockTimer > 0)
      this.nitroLockTimer -= delta;
    if (this.startBoostTimer > 0)
      this.startBoostTimer -= delta;
    // After the player finishes, the player and all opponents are set to accelerate and nitro is
    // cut.
    if (this.player.finished) {
      for (int i = 0; i < this.opponents.length; i++)
        this.opponents[i].accelerating = true;
      this.player.accelerating = true;
      this.player.setNitro(false);
    }
    // The shift overlay lasts while the gear or flame animation is running or a curve downshift is
    // pending, and it stops at once during a spin-out. On a pose change, both animations restart
    // at the new pose's frames.
    if (this.player.shifting) {
      this.player.shifting = !this.spinningOut
          && (this.gearShiftAnim.isActive() || this.curveDownshift || this.flameAnim.isActive());
      if (!this.player.shifting) {
        this.gearShiftAnim.setActive(false);
        this.flameAnim.setActive(false);
      } else {
        int pose = playerPose();
        if (pose != this.lastPose) {
          this.lastPose = pose;
          if (this.gearShiftAnim.isActive() && this.gearTable[pose] != -1)
            this.gearShiftAnim.play(this.gearTable[pose], false, false);
          this.flameAnim.play(FLAME_FRAMES[pose], false, false);
        }
        this.gearShiftAnim.update(delta);
        this.flameAnim.update(delta);
      }
    }
    if (this.raceFinished && this.player.accelerating) {
      this.turnLeanTarget = 51472;
    } else {
      this.turnLeanTarget = 0;
    }
    // The lean eases toward its target at 200 per ms from rest and 80 per ms once moving, clamped
    // so it never passes the target. A 50 ms frame moves it 10000 first, then 4000 per frame,
    // toward 51472.
    int leanGap = this.turnLeanTarget - this.turnLean;
    int leanRate;
    if (this.turnLean != 0) {
      leanRate = 80;
      if (leanGap < 0)
        leanRate = -leanRate;
    } else {
      leanRate = 200;
      if (leanGap < 0)
        leanRate = -leanRate;
    }
    int leanStep = FixedMath.mul(leanRate, delta << 16);
    if (leanRate > 0 && leanStep > leanGap || leanRate < 0 && leanStep < leanGap)
      leanStep = leanGap;
    this.turnLean += leanStep;
    // Collisions run first, so their sideways kick to steerAmount is shaped by updateSteering and
    // applied by updateLateral in the same tick.
    checkCollisions(frameStep);
    updateNitro(frameStep);
    // nitroDelay counts down in milliseconds and switches nitro off when it runs out.
    if (this.nitroDelay > 0) {
      this.nitroDelay -= delta;
      if (this.nitroDelay <= 0)
        setNitro(false);
    }
    updateSteering(step);
    updateTrackScroll(frameStep);
    updateSlipstream(frameStep);
    advanceRacers(frameStep);
    updateGears();
    // The curve shift and the projection use cameraZ and cameraSegment from the last render, since
    // only updateViewport moves them.
    this.track.curveShift = this.track.curveAt(this.cameraZ, this.cameraSegment);
    this.track.updateProjection();
    // After the start, the lights slide up by 6000 per ms until they are hidden.
    if (this.countdownStep < 0 && this.countdownY > -7536640)
      this.countdownY -= 6000 * delta;
    updateLateral(frameStep);
    // AI and opponent lane changes stop once the player has finished; updateFinish handles the
    // rest.
    if (!this.player.finished) {
      updateAi(frameStep);
      updateOpponents(frameStep);
    }
    updateFinish(step);
    updateBanners(step);
    // Animations take milliseconds. Multiplying the step by 1000.0 (65536000) and rounding turns
    // it back, so a step of 3300 becomes 50.
    updateAnimations(FixedMath.mul(frameStep, 65536000) + 32768 >> 16);
    this.horizonOffset = this.track.horizonFor(this.player);
    // Both orderings are refreshed after movement: racers by raw distance for neighbours and
    // collisions, and racersByDistance by lap and distance for ranks.
    sortByPosition();
    sortByLane();
    updateRacers(step);
    int shownSpeed = this.player.speed;
    if (this.slipstreamBoost > 0)
      shownSpeed += FixedMath.mul(shownSpeed, this.slipstreamBoost);
    // The display drops the lowest bit of the integer speed, so shown speeds are always even. A
    // speed of 101.7 (about 6665000) gives 50 * 2 = 100.
    this.speedDigits = GameCanvas.convertNumber((shownSpeed >> 17) * 2);
    if (this.raceStarted)
      updateSound();
    if (this.raining)
      this.rainEffect.update();
  }

  // Moves every racer along the track; returns true once all racers have finished.
  private boolean advanceRacers(int step) {
    if (guard_5 != Guard.table[5])
      return false;
    // Stays true only if every racer was already finished when its turn came. A racer that
    // finishes during this call still counts as unfinished.
    boolean allFinished = true;
    for (int i = 0; i < this.racers.length; i++) {
      Racer racer = this.racers[i];
      if (!racer.finished) {
        racer.lapTime += step;
        racer.raceTime += step;
        // raceTime ends up holding the time of the last unfinished racer in array order.
        this.raceTime = racer.raceTime;
        if (allFinished)
          allFinished = false;
      }
      racer.update(step);
      int speed = racer.speed;
      // The player's slipstream boost counts toward movement only while followTimer is positive.
      if (racer == this.player && this.followTimer > 0)
        speed += FixedMath.mul(speed, this.slipstreamBoost);
      int velocity = FixedMath.mul(speed, racer.speedScale);
      int curve = this.track.curveRate[racer.segment];
      // In a curve, the player's velocity is scaled by lane. laneFraction maps lane -1..1 to 0..1,
      // and is flipped for negative curves; the factor then runs from 0.6 to 1.4. At lane 0 the
      // factor is 39322 + 26214 = 65536, exactly 1.0.
      if (racer == this.player && curve != 0) {
        int range = this.curveSpeedMax - this.curveSpeedMin;
        int laneFraction = racer.lane + 65536 >> 1;
        if (curve < 0)
          laneFraction = 65536 - laneFraction;
        velocity = FixedMath.mul(velocity, this.curveSpeedMin + FixedMath.mul(laneFraction, range));
      }
      // Distance grows by twice the velocity per unit step.
      int advance = FixedMath.mul(velocity, 131072);
      racer.distance += FixedMath.mul(advance, step);
      // A fast racer may cross several segment ends in one step, hence the loop.
      while (racer.distance > this.track.segmentEnd[racer.segment] << 16) {
        int oldCurve = this.track.curveRate[racer.segment];
        // When the player leaves a curve for a straight, its steering is straightened.
        if (racer == this.player && !racer.finished && this.track.curveRate[racer.segment] != 0
            && this.track.curveRate[racer.nextSegment] == 0)
          this.steerAmount = 0;
        racer.segment++;
        // Passing the last segment wraps both segment and distance back by one track length and
        // counts a lap.
        if (racer.segment >= this.track.segmentCount) {
          racer.segment -= this.track.segmentCount;
          racer.distance -= this.track.length << 16;
          if (!racer.finished)
            onLapCompleted(racer);
        }
        int newCurve = this.track.curveRate[racer.segment];
        // Entering a curve from a straight starts fresh slip counters.
        if (racer == this.player && newCurve != 0 && oldCurve == 0) {
          this.slipShort = 0;
          this.slipMedium = 0;
          this.slipLong = 0;
          this.slipMax = 0;
        }
        racer.nextSegment = racer.segment + 1;
        if (racer.nextSegment >= this.track.segmentCount)
          racer.nextSegment -= this.track.segmentCount;
      }
    }
    return allFinished;
  }

  private void updateSlipstream(int step) {
    if (guard_7 != Guard.table[7])
      return;
    // An existing target is kept while it stays ahead within 200 units and in the same lane. After
    // a full 1.0 of following, the boost grows by 0.1 per unit step, up to 0.15.
    if (this.following) {
      if (isAheadInRange(this.slipstreamTarget) && isInSameLane(this.slipstreamTarget)) {
        if (this.followTimer < 65536) {
          this.followTimer += step;
        } else {
          if (!this.slipstreamFull)
            this.slipstreamFull = true;
          this.slipstreamBoost += FixedMath.mul(6554, step);
          if (this.slipstreamBoost > 9830)
            this.slipstreamBoost = 9830;
        }
        return;
      }
      this.following = false;
      this.closeToTarget = false;
    }
    // racers is sorted by distance, so the search starts just above the player and moves further
    // ahead, wrapping to index 0. It stops at the first racer out of range, or after a full
    // circle.
    int playerIndex = 0;
    for (int i = 0; i < this.racers.length; i++) {
      if (this.racers[i] == this.player) {
        playerIndex = i;
        break;
      }
    }
    int index = playerIndex + 1;
    if (index >= this.racers.length)
      index = 0;
    while (isAheadInRange(this.racers[index])) {
      if (isInSameLane(this.racers[index])) {
        this.following = true;
        this.slipstreamTarget = this.racers[index];
        this.followTimer = 0;
        return;
      }
      index++;
      if (index >= this.racers.length)
        index = 0;
      if (index == playerIndex)
        break;
    }
    // When no new target was taken up, the boost fades at a quarter of its rise rate.
    if ((!this.following || this.followTimer < 65536) && this.slipstreamBoost > 0) {
      this.slipstreamBoost -= FixedMath.mul(6554, step >> 2);
      if (this.slipstreamBoost < 0)
        this.slipstreamBoost = 0;
    }
    if ((!this.following || this.followTimer < 65536) && this.slipstreamFull)
      this.slipstreamFull = false;
  }

  /**
   * Gap from the player to the racer, in 16.16. A racer that is behind on distance but on a higher
   * lap is wrapped forward by track lengths. The racer is in range when the gap is above 0 and at
   * most 200 units (13107200).
   */
  private boolean isAheadInRange(Racer racer) {
    if (guard_6 != Guard.table[6])
      return false;
    int gap = racer.distance - this.player.distance;
    if (gap < 0 && racer.lap > this.player.lap) {
      for (; gap < 0; gap += this.track.length << 16) {
      }
    }
    return gap > 0 && gap <= 13107200;
  }

  /**
   * Same lane means the two lanes are within 21823 of each other, about a third of a unit.
   */
  private boolean isInSameLane(Racer racer) {
    if (guard_2 != Guard.table[2])
      return false;
    return Math.abs(racer.lane - this.player.lane) <= 21823;
  }

  /**
   * Same gap as in isAheadInRange but without the range check; it is negative for a racer behind
   * on the same lap.
   */
  private int gapTo(Racer racer) {
    if (guard_4 != Guard.table[4])
      return 0;
    int gap = racer.distance - this.player.distance;
    if (gap < 0 && racer.lap > this.player.lap) {
      for (; gap < 0; gap += this.track.length << 16) {
      }
    }
    return gap;
  }

  private void updateFinish(int step) {
    if (guard_0 != Guard.table[0])
      return;
    if (this.raceFinished) {
      this.finishTimer += step;
      // Two unit steps after the player's finish, the race is settled. Opponents stop
      // accelerating, and advanceRacers runs in 32-times steps until every racer has finished.
      if (this.finishTimer >= 131072) {
        this.engine.setActionStates(0, 0);
        for (int i = 0; i < this.opponents.length; i++)
          this.opponents[i].accelerating = false;
        // let the remaining racers run until everyone has crossed the line
        while (!advanceRacers(step << 5)) {
        }
        // The finish slot, the ranking, the 1-based position, the best lap and the total time go
        // to the engine; exitRequested makes the next tick leave the screen.
        fixFinishOrder();
        this.engine.setFinishSlot(this.finishCount);
        this.engine.setResults(this.racersByRank);
        this.engine.setPosition(this.player.getRank() + 1);
        this.engine.setBestLap((int) this.bestLapTime);
        this.engine.setRaceTime(this.player.totalTime);
        this.exitRequested = true;
        this.raceAborted = false;
      }
    }
  }

  // On a tie with the racer placed just before, the player is ranked first.
  private void fixFinishOrder() {
    if (guard_4 != Guard.table[4])
      return;
    // Scanning from the back, finishCount becomes the player's index in racersByRank, moved up by
    // one when the tie rule applies. A player at index 0 is never matched, so finishCount stays 0
    // in that case.
    this.finishCount = 0;
    for (int i = this.racersByRank.length - 1; i >= 1; i--) {
      if (this.racersByRank[i] == this.player) {
        this.finishCount = i;
        if (this.player.totalTime == this.racersByRank[i - 1].totalTime) {
          this.racersByRank[i] = this.racersByRank[i - 1];
          this.racersByRank[i - 1] = this.player;
          this.finishCount = i - 1;
        }
      }
    }
  }

  public void onLapCompleted(Racer racer) {
    if (guard_2 != Guard.table[2])
      return;
    // Racers start just before the line (see gridDistance), so the first crossing comes shortly
    // after the start.
    racer.lap++;
    if (racer == this.player) {
      this.lapText = TextTable.texts[41] + " " + racer.lap;
      // Uses the rank from the last sortByLane, written as position/field size.
      this.lapInfo[0] = (this.player.getRank() + 1) + "/" + this.racersByDistance.length;
    }
    // Lap time counts only for laps above 0. A crossing that leaves lap at 0 or below keeps
    // lapTime running.
    if (racer.lap > 0)
      racer.totalTime += racer.lapTime;
    // On the finishing lap, the racer takes the next slot in racersByRank.
    if (racer.lap == this.lapCount) {
      racer.finished = true;
      this.racersByRank[this.finishCount++] = racer;
    }
    if (racer == this.player && racer.lap != 0) {
      this.lastLapTime = racer.lapTime;
      String lapTimeText = GameCanvas.convertElapsedTimeString((int) this.lastLapTime);
      this.lapInfo[1] = lapTimeText;
      // -1 marks that there is no best lap yet, so the first timed lap always sets a record.
      if (this.bestLapTime == -1L || this.lastLapTime < this.bestLapTime) {
        this.bestLapTime = this.lastLapTime;
        startRecordBanner();
      }
      startLapBanner();
      if (racer.finished) {
        this.raceFinished = true;
        this.finishTimer = 0;
      }
    }
    if (racer.lap > 0)
      racer.lapTime = 0;
  }

  public void render(Graphics g) {
    if (guard_2 != Guard.table[2])
      return;
    // While loading, or while still in state 3, the method falls through to drawLoading, which
    // draws the bar only below 100.
    if (super.loadProgress >= 100 && this.screenState != 3) {
      // Nothing is drawn once the results are being handed over.
      if (this.finishTimer >= 131072)
        return;
      if (this.clearBackground) {
        this.clearBackground = false;
        g.setColor(this.skyColor);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
      }
      // The scene is clipped to the area above the HUD strip, and the caller's clip is restored
      // before the overlays are drawn.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(0, 0, viewWidth, viewBottom);
      // updateViewport runs here, so the camera follows the player only when a frame is rendered.
      updateViewport();
      drawBackground(g);
      drawTrack(g);
      drawLayers(g);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      if (this.raining)
        this.rainEffect.render(g);
      drawHud(g);
      // The lap banner can show once the lights reach their last step; the lights stay on screen
      // until they have slid off.
      if ((this.raceStarted || this.countdownStep < 1) && this.showLapBanner)
        drawLapInfo(g);
      if (!this.raceStarted || this.countdownY > -7536640)
        drawStartLights(g);
      if (this.paused)
        drawPauseMenu(g);
      return;
    }
    drawLoading(g);
  }

  private void drawPauseMenu(Graphics g) {
    if (guard_5 != Guard.table[5])
      return;
    // The menu state draws the icon list. The help state draws help page 7, sprite 35 frames 0 and
    // 1 at the top and bottom, and the soft keys.
    switch (this.screenState) {
      case 1:
        this.engine.drawMenu(g, this.menuIcons, this.menuIndex);
        break;
      case 2:
        g.setFont(GameCanvas.fontText);
        this.engine.drawHelpPage(g, 7);
        SpriteBank.sprites[35].drawAligned(g, 88, 3, 0, 0, 17);
        SpriteBank.sprites[35].drawAligned(g, 88, 217, 1, 0, 33);
        this.engine.drawSoftKeys(g, false, true);
        break;
      default:
        break;
    }
  }

  private void drawLoading(Graphics g) {
    if (guard_6 != Guard.table[6])
      return;
    if (super.loadProgress < 100)
      this.engine.drawProgressBar(g, super.loadProgress);
  }

  private void initPauseMenu() {
    if (guard_4 != Guard.table[4])
      return;
    // Labels and icons are parallel arrays. handlePauseKey acts on the label id: 36 resumes, 9 or
    // 10 toggles sound, 7 opens help, 38 quits.
    this.menuLabels = new int[] { 36, 9, 7, 38 };
    this.menuIcons = new int[] { 14, 11, 9, 28 };
  }

  public void handleInput(int keys, int action) {
    if (guard_0 != Guard.table[0])
      return;
    // The pause and loading states take all keys. Otherwise the pause bit pauses the race, and any
    // other key state goes to the race controls.
    if (this.paused) {
      handlePauseKey(keys, action);
      return;
    }
    if (this.screenState == 3) {
      handleLoadingKey(keys, action);
      return;
    }
    // This key bit pauses the race in the same way as onHide.
    if (keys == 131072) {
      this.paused = true;
      this.screenState = 1;
      this.engine.setActionStates(3, 6);
      this.engine.getSoundPlayer().stopAll();
      initPauseMenu();
    } else {
      handleRaceKey(keys, action);
    }
  }

  private void handlePauseKey(int keys, int action) {
    if (guard_1 != Guard.table[1])
      return;
    switch (this.screenState) {
      case 1:
        // The up and down masks move the selection with wraparound. Adding length - 1 keeps the
        // modulo non-negative: from index 0 of four entries, up gives 3.
        if ((keys & 0x2004) != 0) {
          this.engine.clearKeyFlags(8196);
          this.menuIndex = (this.menuIndex + this.menuLabels.length - 1) % this.menuLabels.length;
          break;
        }
        if ((keys & 0x4100) != 0) {
          this.engine.clearKeyFlags(16640);
          this.menuIndex = (this.menuIndex + 1) % this.menuLabels.length;
          break;
        }
        // Action 3 resumes the race directly.
        if (action == 3) {
          this.engine.resetActionState();
          this.engine.setActionStates(0, 1);
          this.screenState = 0;
          this.paused = false;
          break;
        }
        // Only the select mask or action 6 goes on to act on the chosen entry.
        if ((keys & 0x1020) == 0 && action != 6)
          break;
        this.engine.clearKeyFlags(4128);
        this.engine.resetActionState();
        switch (this.menuLabels[this.menuIndex]) {
          case 7:
            this.engine.beginHelpPages();
            this.screenState = 2;
            break;
          case 9:
            this.engine.soundPlayer.setSoundEnabled(false);
            break;
          case 10:
            this.engine.soundPlayer.setSoundEnabled(true);
            break;
          case 36:
            this.engine.setActionStates(0, 1);
            this.screenState = 0;
            this.paused = false;
            break;
          // Quit releases everything, clears the results and exits through the paused branch of
          // updateState.
          case 38:
            unloadAll();
            this.engine.resetActionState();
            this.engine.setResults(null);
            this.exitRequested = true;
            this.raceAborted = true;
            break;
          default:
            break;
        }
        break;
      // The help pages take their own input; action 3 goes back to the menu.
      case 2:
        this.engine.handlePageInput(keys, action);
        if (action == 3) {
          this.engine.resetActionState();
          this.engine.setActionStates(3, 6);
          this.screenState = 1;
        }
        break;
      default:
        break;
    }
  }

  private void unloadAll() {
    if (guard_1 != Guard.table[1])
      return;
    // Drops all race arrays and images so they can be collected, then unloads the engine's sprites
    // and waits a second for collection.
    this.menuIcons = null;
    this.menuLabels = null;
    this.racers = null;
    this.racersByDistance = null;
    this.opponents = null;
    this.racersByRank = null;
    this.gearTable = null;
    this.gearSpeedMin = null;
    this.gearSpeedScale = null;
    this.poseFrames = null;
    this.hitRangeZ = null;
    this.hitRangeX = null;
    this.skinOrder = null;
    this.rainEffect = null;
    this.racerAhead = null;
    this.lapText = null;
    this.speedDigits = null;
    this.lapInfo = null;
    this.trackImage = null;
    this.backgroundImage = null;
    this.lineDarkImage = null;
    this.lineLightImage = null;
    this.engine.unloadSprites();
    GameCanvas.sleepAndGc(1000);
  }

  private void handleLoadingKey(int keys, int action) {
    if (guard_7 != Guard.table[7])
      return;
    switch (this.screenState) {
      case 3:
        // Only after loading has finished does a select key or action 4 move from the loading
        // state to racing.
        if (super.loadProgress >= 100 && ((keys & 0x1020) != 0 || action == 4)) {
          this.engine.clearKeyFlags(4128);
          this.engine.resetActionState();
          this.engine.beginHelpPages();
          this.screenState = 0;
          this.paused = false;
          this.engine.setActionStates(0, 1);
        }
        break;
      default:
        break;
    }
  }

  private void handleRaceKey(int keys, int action) {
    if (guard_7 != Guard.table[7])
      return;
    this.engine.notifyInput();
    boolean forceCoast = false;
    // During a spin-out, steering is ignored and the car is handled by the forced branch below.
    if (this.spinningOut) {
      this.steerLeft = false;
      this.steerRight = false;
      forceCoast = true;
    } else {
      this.steerLeft = (keys & 0x8010) != 0;
      this.steerRight = (keys & 0x10040) != 0;
      // Off-road at a speed above 100.0, the forced branch below brakes.
      if (this.offRoad && this.player.speed > 6553600)
        forceCoast = true;
      if ((keys & 0x2004) != 0)
        this.engine.clearKeyFlags(8196);
      // In a curve at speed 80.0 or more on the road, the nitro key is swallowed. The early return
      // also leaves this tick's throttle flags as they were.
      if (this.track.curveRate[this.player.segment] != 0 && (keys & 0x1020) != 0
          && this.player.speed >= 5242880 && !this.offRoad) {
        this.engine.clearKeyFlags(4128);
        return;
      }
      if ((keys & 0x1020) != 0) {
        this.engine.clearKeyFlags(4128);
        setNitro(true);
      }
    }
    // Forced branch: brake when off-road and fast, otherwise accelerate.
    if (forceCoast) {
      this.player.coasting = false;
      if (this.offRoad && this.player.speed > 6553600) {
        this.player.accelerating = false;
        this.player.braking = true;
      } else {
        this.player.accelerating = true;
        this.player.braking = false;
      }
    } else {
      // Normal branch: the throttle follows the accelerate mask. The car coasts when off the
      // throttle and either nearly stopped (speed between -8 and 30) or not steering.
      boolean slowSpeed = this.player.speed > -524288 && this.player.speed < 1966080;
      boolean noSteer = !this.steerLeft && !this.steerRight;
      this.player.accelerating = (keys & 0x4100) != 0;
      this.player.braking = false;
      this.player.coasting = !this.player.accelerating && (slowSpeed || noSteer);
    }
  }

  public void startShiftFlame() {
    if (guard_2 != Guard.table[2])
      return;
    // Marks the player as shifting, switches the gear overlay off and restarts the flame animation
    // at the current pose; startDownshift turns the gear overlay back on.
    this.player.shifting = true;
    int pose = playerPose();
    this.gearShiftAnim.setActive(false);
    this.flameAnim.play(FLAME_FRAMES[pose], true, false);
  }

  public void startDownshift() {
    if (guard_5 != Guard.table[5])
      return;
    startShiftFlame();
    int pose = playerPose();
    // The gear overlay is added only when the pose has one.
    if (this.gearTable[pose] != -1)
      this.gearShiftAnim.play(this.gearTable[pose], true, false);
  }

  private void endSpin() {
    if (guard_7 != Guard.table[7])
      return;
    this.spinStopped = true;
    this.spinRecovering = false;
  }

  private void beginRecovery() {
    if (guard_4 != Guard.table[4])
      return;
    this.spinRecovering = true;
    this.spinTimer = 0;
    this.playerAnim.setActive(false);
    this.player.speed = 0;
  }

  private void updateSpinOut(int delta) {
    if (guard_7 != Guard.table[7])
      return;
    // The spin-out runs in three phases. The spin animation plays until it is inactive, then plays
    // again until inactive, and finally the car waits 900 ms at zero speed before driving resumes.
    if (!this.spinStopped) {
      if (!this.playerAnim.isActive()) {
        endSpin();
      } else {
        this.playerAnim.update(delta);
      }
    } else if (!this.spinRecovering) {
      if (!this.playerAnim.isActive()) {
        beginRecovery();
      } else {
        this.playerAnim.update(delta);
      }
    } else if (this.spinTimer < 900) {
      this.spinTimer += delta;
    } else {
      endSpinOut();
    }
  }

  private void endSpinOut() {
    if (guard_2 != Guard.table[2])
      return;
    // Back to driving: the pose animation restarts and the car returns to the road centre.
    this.playerAnim.play(this.poseFrames[playerPose()], true, true);
    this.spinningOut = false;
    this.player.lane = 0;
    this.player.targetLane = 0;
  }

  private void updateSound() {
    if (guard_7 != Guard.table[7])
      return;
    SoundPlayer sound = this.engine.getSoundPlayer();
    // Engine sound -1 starts only when there is no spin-out, neither countdown sound (0 or 1) is
    // playing, and the player is accelerating at positive speed.
    if (!this.spinningOut && !sound.isPlaying(1) && !sound.isPlaying(0)) {
      if (this.player.accelerating && !sound.isPlaying(-1) && this.player.speed > 0) {
        sound.play(-1, 1);
      }
    }
  }

  private void loadStep(int delta) {
    if (guard_5 != Guard.table[5])
      return;
    // Work is done only once the delay has run out; otherwise the delay counts down.
    if (this.loadDelay <= 0 && super.loadProgress < 100) {
      // The first pass sets up the car, the shuffled skins, and the stage images and colour for
      // the selected track. Images that are already loaded are kept.
      if (super.loadProgress <= 0) {
        byte selectedCar = this.engine.getSelectedCar();
        this.gearTable = DEFAULT_GEAR_FRAMES;
        this.engine.getSpriteBank().prepare(selectedCar);
        this.skinOrder = new int[GameConfig.skinCount];
        int i = 0;
        // Starts skinOrder as the identity 0..skinCount-1 before it is shuffled, so each skin id
        // appears exactly once.
        while (true) {
          if (i >= GameConfig.skinCount)
            break;
          this.skinOrder[i] = i;
          i++;
        }
        shuffleSkins();
        for (int j = 0; j < this.skinOrder.length; j++)
          this.engine.getSpriteBank().loadSkin(this.skinOrder[j]);
        byte stage = this.engine.getTrack();
        this.skyColor = this.cityColors[stage];
        if (this.trackImage == null)
          this.trackImage = GameResources.loadImageFile(this.bgTrackPaths[stage]);
        if (this.backgroundImage == null)
          this.backgroundImage = GameResources.loadImageFile(this.bgImagePaths[stage]);
        if (this.lineDarkImage == null)
          this.lineDarkImage = GameResources.loadImageFile(this.bgLineDarkPaths[stage]);
        if (this.lineLightImage == null)
          this.lineLightImage = GameResources.loadImageFile(this.bgLineLightPaths[stage]);
        this.engine.getSpriteBank().loadSprite(this.citySpriteIds[stage]);
      }
      int loaded = 0;
      // One background sprite is loaded per pass. A failed load leaves loadIndex unchanged, so the
      // same sprite is retried after the next delay. Progress is 98 * loaded / 14: 7 after one
      // sprite, 91 after thirteen, and 98 only after all fourteen.
      while (loaded < 1 && this.loadIndex < this.bgImageIds.length) {
        if (this.engine.getSpriteBank().loadSprite(this.bgImageIds[this.loadIndex])) {
          loaded++;
        } else {
          break;
        }
        this.loadIndex++;
        super.loadProgress = 98 * this.loadIndex / this.bgImageIds.length;
      }
      // Below 98 the next pass waits 64 ms. At 98 the delay becomes effectively infinite, the
      // animations are created and progress jumps to 100.
      if (super.loadProgress < 98) {
        this.loadDelay = 64;
      } else {
        this.loadDelay = Integer.MAX_VALUE;
        this.hitAnim = this.engine.getSpriteBank().createAnim();
        this.playerAnim = this.engine.getSpriteBank().createAnim();
        this.playerAnim.play(0, true, true);
        this.nitroAnim = this.engine.getSpriteBank().createAnim();
        this.nitroAnim.play(0, true, true);
        this.overlayAnim = this.engine.getSpriteBank().createAnim();
        super.loadProgress = 100;
        this.engine.setActionStates(0, 4);
      }
    } else {
      this.loadDelay -= delta;
    }
  }

  private void updateAnimations(int delta) {
    if (guard_0 != Guard.table[0])
      return;
    // A finished player's animation freezes once the car has stopped.
    if (this.spinningOut) {
      updateSpinOut(delta);
    } else if (!this.player.finished || this.player.speed != 0) {
      this.playerAnim.update(delta);
    }
    if (this.nitroActive)
      this.nitroAnim.update(delta);
    this.overlayAnim.update(delta);
    if (this.hitAnim.isActive())
      this.hitAnim.update(delta);
  }

  private void updateSteering(int step) {
    if (guard_1 != Guard.table[1])
      return;
    int maxSteer = this.steerMax;
    // After a full slipstream, being within 100 units of the target makes steering eight times
    // quicker.
    if (this.following && this.followTimer >= 65536) {
      if (gapTo(this.slipstreamTarget) < 6553600) {
        this.closeToTarget = true;
      } else {
        this.closeToTarget = false;
      }
    }
    if (this.steerLeft) {
      int turn = FixedMath.mul(this.steerAccel, step);
      if (this.following && this.closeToTarget)
        turn <<= 3;
      this.steerAmount -= turn;
      if (this.steerAmount < -maxSteer)
        this.steerAmount = -maxSteer;
    }
    if (this.steerRight) {
      int turn = FixedMath.mul(this.steerAccel, step);
      if (this.following && this.closeToTarget)
        turn <<= 3;
      this.steerAmount += turn;
      if (this.steerAmount > maxSteer)
        this.steerAmount = maxSteer;
    }
    // With no steering key pressed, the angle decays toward 0 without crossing it.
    if (!this.steerLeft && !this.steerRight) {
      if (this.steerAmount > 0) {
        this.steerAmount -= FixedMath.mul(this.steerDecay, step);
        if (this.steerAmount < 0)
          this.steerAmount = 0;
      } else if (this.steerAmount < 0) {
        this.steerAmount += FixedMath.mul(this.steerDecay, step);
        if (this.steerAmount > 0)
          this.steerAmount = 0;
      }
    }
    // When nearly stopped (speed between -8 and 30), steering is zeroed.
    if (this.player.speed > -524288 && this.player.speed < 1966080)
      this.steerAmount = 0;
  }

  public void setNitro(boolean enable) {
    if (guard_4 != Guard.table[4])
      return;
    // Enabling needs time left in nitroDuration. It starts the shake only when no delay is
    // pending, and shifts up once if not in top gear. Disabling clears the delay and refills the
    // duration to 3.0.
    if (enable && this.nitroDuration > 0) {
      this.nitroActive = true;
      if (this.nitroDelay <= 0)
        this.shakeAmount = nitroShakeStart;
      if (!this.player.isTopGear())
        this.player.shiftUp();
    } else {
      this.nitroActive = false;
      this.nitroDelay = 0;
      this.nitroDuration = 196608;
    }
    this.player.setNitro(this.nitroActive);
  }

  private void updateTrackScroll(int step) {
    if (guard_3 != Guard.table[3])
      return;
    // Curves scroll the background in proportion to the curve shift and the speed; lateral drift
    // adds to the scroll on every tick.
    if (this.track.curveShift != 0 && this.player.speed > 0) {
      int shift = FixedMath.mul(FixedMath.mul(this.track.curveShift << 13, this.player.speedRatio()), step);
      this.backgroundScroll += shift;
    }
    this.backgroundScroll += FixedMath.mul(this.lateralDrift << 8, step);
    while (this.backgroundScroll < 0)
      this.backgroundScroll += this.backgroundImage.getWidth() << 16;
    while (this.backgroundScroll >= this.backgroundImage.getWidth())
      this.backgroundScroll -= this.backgroundImage.getWidth() << 16;
  }

  private void initPhysics() {
    if (guard_7 != Guard.table[7])
      return;
    // Handling values come from the engine, and gripInverse is 1 / grip. Racer 0 is still the
    // player at this point, so only the player follows playerAutoShift.
    this.steerDecay = this.engine.getCachedSteerDecay();
    this.steerAccel = this.engine.getCachedSteerAccel();
    this.steerMax = this.engine.getCachedSteerMax();
    this.grip = this.engine.getCachedGrip();
    this.gripInverse = FixedMath.div(65536, this.grip);
    this.nitroRechargeRate = FixedMath.mul(this.engine.getCachedNitroAndStartGear()[0], 37500);
    for (int i = 0; i < this.racers.length; i++) {
      Racer racer = this.racers[i];
      racer.setGearCount(this.engine.getSelectedGearCount());
      racer.setAcceleration(this.engine.getCachedAccelerations());
      racer.setHandling(this.engine.getCachedHandling());
      racer.setGear(this.engine.getCachedNitroAndStartGear()[1]);
      if (i == 0) {
        racer.autoShift = this.playerAutoShift;
      } else {
        racer.autoShift = true;
      }
    }
  }

  private void resetRace() {
    if (guard_3 != Guard.table[3])
      return;
    // All racers stop coasting, the countdown restarts at step 4, and its first beep is requested.
    for (int i = 0; i < this.racers.length; i++)
      this.racers[i].coasting = false;
    this.raceStarted = false;
    this.introFinished = false;
    this.countdownStep = 4;
    nextCountdownBeep();
  }

  private void updateCountdown(int delta) {
    if (guard_7 != Guard.table[7])
      return;
    // During step 4 the lights slide down at 6000 per ms and stop at -24 px. Starting from -115 px
    // this takes about 994 ms, close to the 1000 ms step.
    if (this.countdownStep == 4) {
      this.countdownY += 6000 * delta;
      if (this.countdownY > -1572864)
        this.countdownY = -1572864;
    }
    // countdownSlide grows linearly for 2000 ms, reaching about 62. After that it drops to 0 and
    // introFinished is set.
    this.countdownElapsed += delta;
    if (this.countdownElapsed < 2000) {
      this.countdownSlide = FixedMath.mul(this.countdownSpeed, this.countdownElapsed << 16);
    } else {
      this.introFinished = true;
      this.countdownSlide = 0;
    }
    // The step drops every 1000 ms. Steps 4 to 0 take five seconds, after which the race starts
    // and the racers are released.
    this.countdownTimer -= delta;
    if (this.countdownTimer <= 0) {
      if (--this.countdownStep < 0) {
        startRace();
        releaseRacers();
      } else {
        nextCountdownBeep();
      }
    }
  }

  private void startRace() {
    if (guard_0 != Guard.table[0])
      return;
    this.raceStarted = true;
  }

  private void nextCountdownBeep() {
    if (guard_7 != Guard.table[7])
      return;
    // Each step lasts 1000 ms. Sound 0 plays for steps above 0 and sound 1 on step 0, but only
    // once the screen is in state 0.
    this.countdownTimer = 1000;
    if (this.screenState == 0) {
      SoundPlayer sound = this.engine.getSoundPlayer();
      if (this.countdownStep > 0) {
        sound.play(0, 1);
      } else {
        sound.play(1, 1);
      }
    }
  }

  private void releaseRacers() {
    if (guard_7 != Guard.table[7])
      return;
    // At the start: a 500 ms start-boost window, a 5000 ms lock on nitro recharge, and every racer
    // set to coast.
    this.startBoostTimer = 500;
    this.nitroLockTimer = 5000;
    for (int i = 0; i < this.racers.length; i++)
      this.racers[i].coasting = true;
  }

  private void initTables() {
    if (guard_7 != Guard.table[7])
      return;
    initPhysics();
    this.steerAmount = 0;
    this.lateralScale = 131072;
    this.poseFrames = new int[9];
    this.poseFrames[0] = 6;
    this.poseFrames[1] = 6;
    this.poseFrames[2] = 5;
    this.poseFrames[3] = 4;
    this.poseFrames[4] = 0;
    this.poseFrames[5] = 1;
    this.poseFrames[6] = 2;
    this.poseFrames[7] = 3;
    this.poseFrames[8] = 3;
    // collisionPush = 1 / (half of gear 5's top speed).
    this.collisionPush = FixedMath.div(65536, FixedMath.mul(this.player.gearTopSpeed(5), 32768));
    // Gears 0 and 1 start their band at 0, and gear i from 2 upward starts at the top speed of
    // gear i - 2, so at least two gears are needed.
    this.gearSpeedMin = new int[this.engine.getSelectedGearCount()];
    this.gearSpeedMin[0] = 0;
    this.gearSpeedMin[1] = 0;
    for (int i = 2; i < this.gearSpeedMin.length; i++)
      this.gearSpeedMin[i] = this.player.gearTopSpeed(i - 2);
    this.gearSpeedScale = new int[this.engine.getSelectedGearCount()];
    // Reciprocal of the band width: (speed - min) * scale is 0 at the band start and 1.0 at the
    // gear's top speed.
    for (int i = 0; i < this.gearSpeedScale.length; i++)
      this.gearSpeedScale[i] = FixedMath.div(65536, this.player.gearTopSpeed(i) - this.gearSpeedMin[i]);
    // Collision tables are indexed by curveRate + 4 (see hitIndex), so curve rates must lie between
    // -4 and 4.
    this.hitRangeZ = new int[9];
    this.hitRangeX = new int[9];
    // Every curve rate uses the same reach. Two racers touch when they are at most 14 units apart
    // along the track (7 each) and within about 0.3 across (9830 each).
    this.hitRangeZ[0] = 458752;
    this.hitRangeZ[1] = 458752;
    this.hitRangeZ[2] = 458752;
    this.hitRangeZ[3] = 458752;
    this.hitRangeZ[4] = 458752;
    this.hitRangeZ[5] = 458752;
    this.hitRangeZ[6] = 458752;
    this.hitRangeZ[7] = 458752;
    this.hitRangeZ[8] = 458752;
    this.hitRangeX[0] = 9830;
    this.hitRangeX[1] = 9830;
    this.hitRangeX[2] = 9830;
    this.hitRangeX[3] = 9830;
    this.hitRangeX[4] = 9830;
    this.hitRangeX[5] = 9830;
    this.hitRangeX[6] = 9830;
    this.hitRangeX[7] = 9830;
    this.hitRangeX[8] = 9830;
  }

  // Sideways pull on the player in the current curve, in fixed point.
  private int curveForce() {
    if (guard_3 != Guard.table[3])
      return 0;
    // On a straight there is no pull, and the tilt target and depth are cleared.
    int curve = this.track.curveRate[this.player.segment];
    if (curve == 0) {
      this.curveTiltTarget = 0;
      this.curveDepth = 0;
      return 0;
    }
    // Compares the player's speed with the top speed of the gear this curve calls for. Below that
    // speed the tilt target is 0; above it, the target grows with the excess and is scaled by 1 /
    // grip.
    byte curveGear = this.track.gearForCurve(curve);
    int gearSpeed = this.player.gearTopSpeed(curveGear);
    int gearRatio = FixedMath.mul(32768, this.player.speedRatioAt(gearSpeed));
    int currentRatio = FixedMath.mul(32768, this.player.speedRatio());
    int gearScale = FixedMath.mul(65536 - gearRatio, this.lateralScale);
    int halfScale = FixedMath.mul(32768, this.lateralScale);
    int currentScale = FixedMath.mul(65536 - currentRatio, this.lateralScale);
    if (this.player.speed < gearSpeed) {
      this.curveTiltTarget = 0;
    } else {
      this.curveTiltTarget = -FixedMath.div(gearScale - currentScale, gearScale - halfScale);
      if (curve < 0)
        this.curveTiltTarget = -this.curveTiltTarget;
      this.curveTiltTarget = FixedMath.mul(this.curveTiltTarget, this.gripInverse);
    }
    // Strength is the curve gear's scale times the current ratio over the curve gear's ratio, so
    // it rises with speed.
    int strength = FixedMath.mul(gearScale, FixedMath.div(currentRatio, gearRatio));
    // The pull is measured from the lane fraction (lane mapped to 0..1) toward one side, and its
    // size becomes curveDepth. The result is (pull plus or minus 0.2) times about 0.83 (54613),
    // times strength, times 1 / grip.
    int laneFraction = this.player.lane + 65536 >> 1;
    int pull;
    if (curve < 0) {
      pull = 65536 - laneFraction;
    } else {
      pull = -laneFraction;
    }
    this.curveDepth = Math.abs(pull);
    return FixedMath.mul(FixedMath.mul(FixedMath.mul(pull + (curve < 0 ? 13107 : -13107), 54613), strength),
        this.gripInverse);
  }

  public void updateLateral(int step) {
    if (guard_6 != Guard.table[6])
      return;
    this.lateralDrift = 0;
    // Steering drift is sin(steerAmount) times the sideways scale, reduced by half the speed
    // ratio, so at ratio 1.0 it is halved.
    int steerDrift = FixedMath.mul(FixedMath.sin(this.steerAmount), this.lateralScale);
    this.lateralDrift = FixedMath.mul(FixedMath.mul(65536 - FixedMath.mul(32768, this.player.speedRatio()), steerDrift),
        step);
    int curvePull = FixedMath.mul(curveForce(), step);
    int curve = this.track.curveRate[this.player.segment];
    // When the player is not steering into the curve, the curve's pull is scaled to 0.9 (58982).
    if (curve < 0 && !this.steerLeft || curve > 0 && !this.steerRight)
      curvePull = FixedMath.mul(curvePull, 58982);
    boolean wasDrifting = this.driftingHard;
    this.driftingHard = false;
    // Slip time goes to the band matching curveDepth: under 0.25, under 0.5, under 0.75, and above
    // that a hard drift. Being off-road clears all bands.
    if (curve != 0) {
      if (this.offRoad) {
        this.slipShort = 0;
        this.slipMedium = 0;
        this.slipLong = 0;
        this.slipMax = 0;
      } else if (this.curveDepth < 16384) {
        this.slipShort += step;
      } else if (this.curveDepth < 32768) {
        this.slipMedium += step;
      } else if (this.curveDepth < 49152) {
        this.slipLong += step;
      } else {
        this.slipMax += step;
        this.driftingHard = true;
      }
    }
    // slipHold takes the hard-drift total when a hard drift ends, then counts down.
    if (!this.driftingHard && wasDrifting) {
      this.slipHold = this.slipMax;
    } else if (!this.driftingHard && this.slipHold > 0) {
      this.slipHold -= step;
    }
    // The curve drift eases toward the pull at 0.125 per unit step instead of jumping to it.
    if (this.curveDrift < curvePull) {
      this.curveDrift += FixedMath.mul(8192, step);
      if (this.curveDrift > curvePull)
        this.curveDrift = curvePull;
    } else if (this.curveDrift > curvePull) {
      this.curveDrift -= FixedMath.mul(8192, step);
      if (this.curveDrift < curvePull)
        this.curveDrift = curvePull;
    }
    this.player.lane += this.lateralDrift;
    this.player.lane += this.curveDrift;
    // The lane may go 0.4 past each road edge (limit 1.4); anything beyond 1.0 counts as off-road.
    if (this.player.lane > 91750) {
      this.player.lane = 91750;
    } else if (this.player.lane < -91750) {
      this.player.lane = -91750;
    }
    this.offRoad = this.player.lane < -65536 || this.player.lane > 65536;
    if (this.curveTilt < this.curveTiltTarget) {
      this.curveTilt += FixedMath.mul(8096, step);
      if (this.curveTilt > this.curveTiltTarget)
        this.curveTilt = this.curveTiltTarget;
    } else if (this.curveTilt > this.curveTiltTarget) {
      this.curveTilt -= FixedMath.mul(8096, step);
      if (this.curveTilt < this.curveTiltTarget)
        this.curveTilt = this.curveTiltTarget;
    }
  }

  private void drawBackground(Graphics g) {
    if (guard_0 != Guard.table[0])
      return;
    int height = this.backgroundImage.getHeight();
    int baseY = viewY + viewBottom;
    // The horizon sits 64 px above the scene bottom when horizonOffset is 1.0, and moves 32 px per
    // unit of offset. It is kept from rising above the top of the tallest road strip.
    int horizonY = baseY - 64 + (FixedMath.mul(this.horizonOffset - 65536, 2097152) + 32768 >> 16);
    int tallest = 0;
    for (int i = 0; i < this.track.stripCount; i++) {
      if (this.track.stripHeight[i] > tallest)
        tallest = this.track.stripHeight[i];
    }
    if (horizonY < viewBottom - tallest)
      horizonY = viewBottom - tallest;
    int imageTop = horizonY - height;
    // The sky colour fills any gap above the image.
    if (imageTop > 0) {
      g.setColor(this.skyColor);
      g.fillRect(viewX, viewY, viewWidth, imageTop - viewY);
    }
    // The scroll offset minus the shake is wrapped into the image width. The image is drawn from
    // that column onward, and when the offset is positive its first columns fill the remaining
    // width.
    int offset;
    for (offset = (this.backgroundScroll >> 16) - this.shakeOffset; offset < 0; offset += this.backgroundImage.getWidth()) {
    }
    for (; offset >= this.backgroundImage.getWidth(); offset -= this.backgroundImage.getWidth()) {
    }
    Sprite.drawClipped(g, this.backgroundImage, 0, imageTop, offset, 0, this.backgroundImage.getWidth() - offset, height, 0);
    if (offset > 0)
      Sprite.drawClipped(g, this.backgroundImage, this.backgroundImage.getWidth() - offset, imageTop, 0, 0, offset, height, 0);
  }

  private int racerScaleLevel(int depth) {
    if (guard_6 != Guard.table[6])
      return 0;
    // Maps the rounded depth to levels 0..7; each threshold is about 1.8 times the one before it.
    if (depth > 340)
      return 7;
    if (depth > 189)
      return 6;
    if (depth > 105)
      return 5;
    if (depth > 58)
      return 4;
    if (depth > 32)
      return 3;
    if (depth > 18)
      return 2;
    if (depth > 10)
      return 1;
    return 0;
  }

  private void createRacers() {
    if (guard_3 != Guard.table[3])
      return;
    // topSpeedFactor falls linearly with grid index. spacing is 12499 / 6, about 2083, so index 0
    // gets 52250 + 5 * 2083 = 62665 (about 0.96) and index 5 gets 52250 (about 0.8).
    int spacing = FixedMath.div(12499, this.opponentCount << 16);
    this.opponents = new Racer[this.opponentCount];
    for (int i = 0; i < this.opponentCount; i++) {
      Racer racer = new Racer();
      racer.distance = gridDistance(i);
      this.track.placeRacer(racer);
      // Odd indices start in lane 0.6 and even ones in lane -0.6.
      if ((i & 1) == 1) {
        racer.lane = 39322;
      } else {
        racer.lane = -39322;
      }
      racer.targetLane = racer.lane;
      racer.setGear(2);
      racer.id = i;
      racer.speed = 0;
      racer.topSpeedFactor = 52250 + FixedMath.mul(this.opponentCount - 1 - i << 16, spacing);
      racer.style = randomDriverStyle();
      // aiTimer starts negative, at i / 3 minus a random 3 to 12 units, so the first AI decisions
      // are delayed and staggered.
      int delayBase = FixedMath.div(i << 16, this.opponentCount << 15);
      racer.aiTimer = delayBase - (GameCanvas.randomInt(3, 12) << 16);
      racer.speedScale = 86508;
      racer.skin = GameCanvas.randomInt(0, 0);
      this.opponents[i] = racer;
    }
  }

  // Grid position: two cars per row, rows 40 apart, right column 10 further ahead.
  private int gridDistance(int racerIndex) {
    if (guard_7 != Guard.table[7])
      return 0;
    // With six opponents, index 5 sits at length - 150 and the player, at index 6, at length -
    // 240, the back of the grid.
    return this.track.length - (racerIndex & ~1) * 40 + (racerIndex & 1) * 10 << 16;
  }

  private void createPlayer() {
    if (guard_3 != Guard.table[3])
      return;
    // The player is built with the Racer constructor that takes this screen. It starts in gear 1
    // at the centre of the rear grid slot, with id 999 and power and grip factors of 1.0.
    this.player = new Racer(this);
    this.player.lane = 0;
    this.player.distance = gridDistance(this.opponentCount);
    this.track.placeRacer(this.player);
    this.player.setGear(1);
    this.player.id = 999;
    this.player.speed = 0;
    this.player.powerFactor = 65536;
    this.player.gripFactor = 65536;
  }

  private void buildRacerArrays() {
    if (guard_2 != Guard.table[2])
      return;
    // racers holds the player first and then the opponents in grid order. racersByDistance starts
    // as a copy, and racersByRank starts empty.
    this.racers = new Racer[this.opponentCount + 1];
    this.racersByDistance = new Racer[this.racers.length];
    this.racers[0] = this.player;
    for (int i = 1; i < this.racers.length; i++)
      this.racers[i] = this.opponents[i - 1];
    for (int i = 0; i < this.racers.length; i++)
      this.racersByDistance[i] = this.racers[i];
    this.racersByRank = new Racer[this.racers.length];
  }

  private void sortByPosition() {
    if (guard_1 != Guard.table[1])
      return;
    // Bubble sort by raw distance, ascending, with each pass one shorter. Laps are ignored, and
    // equal distances keep their order.
    boolean sorted = false;
    int limit = this.racers.length - 1;
    while (!sorted) {
      sorted = true;
      for (int i = 0; i < limit; i++) {
        if (this.racers[i + 1].distance < this.racers[i].distance) {
          Racer temp = this.racers[i];
          this.racers[i] = this.racers[i + 1];
          this.racers[i + 1] = temp;
          sorted = false;
        }
      }
      limit--;
    }
  }

  private void sortByLane() {
    if (guard_4 != Guard.table[4])
      return;
    // Bubble sort by lap and then by distance, both ascending.
    boolean sorted = false;
    int limit = this.racersByDistance.length - 1;
    while (!sorted) {
      sorted = true;
      for (int i = 0; i < limit; i++) {
        int distanceA = this.racersByDistance[i].distance;
        int distanceB = this.racersByDistance[i + 1].distance;
        int lapA = this.racersByDistance[i].lap;
        int lapB = this.racersByDistance[i + 1].lap;
        if (lapB < lapA || lapB == lapA && distanceB < distanceA) {
          Racer temp = this.racersByDistance[i];
          this.racersByDistance[i] = this.racersByDistance[i + 1];
          this.racersByDistance[i + 1] = temp;
          sorted = false;
        }
      }
      limit--;
    }
    // Ranks are counted from the end, so the last entry gets 0. For the player (type 1), the next
    // entry is the racer ahead unless the player leads, and the previous entry is the racer
    // behind.
    for (int i = 0; i < this.racersByDistance.length; i++) {
      this.racersByDistance[i].setRank(this.racersByDistance.length - i - 1);
      if (this.racersByDistance[i].getType() == 1) {
        this.racerAhead = null;
        if (this.racersByDistance[i].getRank() > 0)
          this.racerAhead = this.racersByDistance[i + 1];
        this.racerBehind = null;
        if (i > 0)
          this.racerBehind = this.racersByDistance[i - 1];
      }
      this.racersByDistance[i].distScale = 65536;
    }
    // After every racer is reset to 1.0, the racer ahead gets 60948 (about 0.93) and the racer
    // behind gets 72089 (about 1.1).
    if (this.racerAhead != null)
      this.racerAhead.distScale = 60948;
    if (this.racerBehind != null)
      this.racerBehind.distScale = 72089;
  }

  private void updateViewport() {
    if (guard_2 != Guard.table[2])
      return;
    // The camera sits 5 units behind the player, and the loop walks back to the segment that
    // contains it. When the player is less than 5 units past the line, cameraZ is negative, so the
    // wrap adds one track length and segmentCount and the walk continues from the end of the lap.
    this.cameraZ = this.player.distance - 327680;
    this.cameraSegment = this.player.segment;
    while (this.cameraZ >> 16 < this.track.segmentStart[this.cameraSegment]) {
      this.cameraSegment--;
      if (this.cameraZ < 0) {
        this.cameraZ += this.track.length << 16;
        this.cameraSegment += this.track.segmentCount;
      }
    }
  }

  private void drawTrack(Graphics g) {
    if (guard_2 != Guard.table[2])
      return;
    // Before the intro ends the track is projected statically; afterwards it is projected fully,
    // row by row.
    if (!this.introFinished) {
      this.track.projectStatic();
    } else {
      this.track.project();
      this.track.projectRows();
    }
    // The sprite cursors start at the racer with the largest depth not beyond rowDepth[0] and at
    // the first visible item, and are moved down as rows are walked.
    this.firstVisibleRacer = findNearestRacer();
    this.racerCursor = this.firstVisibleRacer;
    this.firstVisibleItem = this.track.firstItemIndex(this.cameraZ);
    this.itemCursor = this.firstVisibleItem;
    int playerLane = this.player.lane;
    int[] widths = RaceConstants.ROW_WIDTH;
    // The road centre shifts opposite to the player's lane by half the middle row's width: lane
    // 0.5 on a 200 px row moves it 50 px.
    int laneShift = FixedMath.mul(playerLane, widths[64 - 32] << 15) + 32768 >> 16;
    int centerX = viewCenterX + this.shakeOffset - laneShift;
    int rowBase = 0;
    int row = rowBase;
    // Each strip maps stripRows track rows onto the screen lines between its top and the previous
    // strip's top. Row indexes climb from 0 while the strips go from the last one to the first.
    for (int strip = this.track.stripCount - 1; strip >= 0; strip--) {
      int rows = this.track.stripRows[strip];
      if (rows > 0) {
        int nearDepth = this.track.rowDepth[row];
        int farDepth = 0;
        if (row < 64 - 1)
          farDepth = this.track.rowDepth[row + 1];
        int stripTop = this.track.stripHeight[strip];
        // occluder is the height of a lower-index strip taller than this one, if any. It becomes
        // the clip height for sprites placed in this strip, so they are cut off behind it.
        int occluder = 0;
        if (strip > 0) {
          for (int k = strip - 1; k >= 0; k--) {
            if (this.track.stripHeight[k] > this.track.stripHeight[strip])
              occluder = this.track.stripHeight[k];
          }
        }
        row = rowBase;
        int prevTop = 0;
        if (strip > 0)
          prevTop = this.track.stripHeight[strip - 1];
        int span = stripTop - prevTop;
        // A Bresenham-style error term spreads rows over lines. With fewer rows than lines, every
        // line is drawn and the row advances every span / rows lines. With more rows, each pass
        // advances a row and draws a line only when the error passes the threshold, so some rows
        // are skipped.
        int error = rows;
        int rows2 = rows << 1;
        int span2 = span << 1;
        int screenY = viewY + viewBottom - stripTop;
        int endY = screenY + span;
        if (span > 0) {
          if (rows < span) {
            for (; screenY < endY; screenY++) {
              drawTrackRow(g, row, screenY, farDepth, centerX);
              error += rows2;
              if (error >= span2) {
                placeRacerSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
                placeItemSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
                error -= span2;
                row++;
                nearDepth = farDepth;
                farDepth = 0;
                if (row < 64 - 1)
                  farDepth = this.track.rowDepth[row + 1];
              }
            }
          } else {
            while (screenY < endY) {
              error += span2;
              if (error > rows2) {
                drawTrackRow(g, row, screenY, farDepth, centerX);
                screenY++;
                error -= rows2;
              }
              placeRacerSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
              placeItemSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
              row++;
              nearDepth = farDepth;
              farDepth = 0;
              if (row < 64 - 1)
                farDepth = this.track.rowDepth[row + 1];
            }
          }
        } else if (span < 0) {
          // A negative span is road hidden behind a rise: its rows are consumed and sprites are
          // placed at the occluded lines, but no road is drawn.
          int rise = -span;
          int rise2 = rise << 1;
          if (rows < rise) {
            for (; screenY > endY; screenY--) {
              error += rows2;
              if (error >= rise2) {
                placeRacerSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
                placeItemSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
                error -= rise2;
                row++;
                nearDepth = farDepth;
                farDepth = 0;
                if (row < 64 - 1)
                  farDepth = this.track.rowDepth[row + 1];
              }
            }
          } else {
            while (screenY > endY) {
              error += rise2;
              if (error > rows2) {
                placeRacerSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
                placeItemSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
                screenY--;
                error -= rows2;
                nearDepth = farDepth;
              }
              row++;
              farDepth = 0;
              if (row < 64 - 1)
                farDepth = this.track.rowDepth[row + 1];
            }
          }
        } else if (span == 0) {
          // A zero-height strip draws nothing. Its rows are skipped and sprites are placed once,
          // at its line.
          int endRow = row + rows;
          for (; row < endRow; row++) {
            farDepth = 0;
            if (row < 64 - 1)
              farDepth = this.track.rowDepth[row + 1];
          }
          placeRacerSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
          placeItemSprites(row, screenY, centerX, farDepth, nearDepth, occluder);
        }
        // rowBase moves to the first row of the next strip.
        rowBase += rows;
      }
    }
  }

  private void placeRacerSprites(int row, int screenY, int centerX, int farDepth, int nearDepth, int clipHeight) {
    if (guard_1 != Guard.table[1])
      return;
    // A cursor of -1 means no racer was in view. Racers whose depth falls within this row's window
    // (farDepth, nearDepth] get a screen position, depth and clip height, and the cursor steps
    // down the array with wraparound. It stops at the first racer outside the window or after a
    // full circle.
    if (this.racerCursor < 0)
      return;
    int start = this.racerCursor;
    int depth = this.track.depthOf(this.cameraZ, this.racers[this.racerCursor].distance);
    if (depth < this.track.rowDepth[0]) {
      for (; depth > farDepth && depth <= nearDepth; depth = this.track.depthOf(this.cameraZ,
          this.racers[this.racerCursor].distance)) {
        // The lane is scaled by half the row's width, so lane 1.0 lands on that row's road edge.
        int laneX = FixedMath.mul(this.racers[this.racerCursor].lane, RaceConstants.ROW_WIDTH[row] >> 1 << 16) >> 16;
        this.racers[this.racerCursor].screenX = centerX + laneX + this.track.rowOffset[row];
        this.racers[this.racerCursor].screenY = screenY;
        this.racers[this.racerCursor].depth = depth;
        this.racers[this.racerCursor].clipHeight = clipHeight;
        if (--this.racerCursor < 0)
          this.racerCursor += this.racers.length;
        if (start == this.racerCursor)
          return;
      }
      return;
    }
  }

  private int findNearestRacer() {
    if (guard_1 != Guard.table[1])
      return 0;
    // Picks the racer with the largest depth not beyond rowDepth[0]; on ties the later index wins,
    // and -1 is returned if there is none.
    int nearestDepth = -1;
    int nearestIndex = -1;
    for (int i = 0; i < this.racers.length; i++) {
      int depth = this.track.depthOf(this.cameraZ, this.racers[i].distance);
      if (depth <= this.track.rowDepth[0] && depth >= nearestDepth) {
        nearestDepth = depth;
        nearestIndex = i;
      }
    }
    return nearestIndex;
  }

  private void drawRacer(Graphics g, Racer racer) {
    if (guard_3 != Guard.table[3])
      return;
    // Scale level 0 uses frame 0 of the skin's first sprite set; levels 1..7 use frames 0..6 of
    // the skin's scaled sprite.
    int scale = racerScaleLevel(racer.depth + 32768 >> 16);
    if (scale == 0) {
      SpriteBank.sprites[SpriteBank.carSpriteSets[this.skinOrder[racer.skin]][0]].drawAligned(g, racer.screenX,
          racer.screenY, 0, 0, 3);
    } else {
      SpriteBank.sprites[SpriteBank.carSpriteIds[this.skinOrder[racer.skin]]].drawAligned(g, racer.screenX,
          racer.screenY, scale - 1, 0, 3);
    }
  }

  private void drawItem(Graphics g, Item item) {
    if (guard_7 != Guard.table[7])
      return;
    int spriteId = -1;
    // Each listed item type maps to a sprite id; any other type is not drawn.
    if (item.getType() == 3) {
      spriteId = 22;
    } else if (item.getType() == 4) {
      spriteId = 45;
    } else if (item.getType() == 5) {
      spriteId = 23;
    } else if (item.getType() == 9) {
      spriteId = 101;
    } else if (item.getType() == 20) {
      spriteId = 20;
    } else if (item.getType() == 21) {
      spriteId = 21;
    } else if (item.getType() == 13) {
      spriteId = 100;
    } else if (item.getType() == 15) {
      spriteId = 103;
    }
    if (spriteId >= 0) {
      // Scalable items grow with row index: vertically as 0.1 + row * 0.9 / 63, and horizontally
      // from scaleBase up to 1.0 at row 63.
      if (item.scalable) {
        int scaleY = 6554 + FixedMath.mul(item.rowIndex << 16, this.scaleStep);
        int scaleX = this.scaleBase + FixedMath.mul(item.rowIndex << 16, this.scaleRange);
        this.engine.getSpriteBank().drawScaled(g, spriteId, 0, item.screenX, item.screenY, scaleX, scaleY,
            item.drawFlags == 8192, false);
      } else if (item.onRoadEdge) {
        if (item.screenY == 109) {
          if (item.lane < 0) {
            SpriteBank.sprites[spriteId].drawAligned(g, item.screenX, 109, 0, 0, 40);
          } else {
            SpriteBank.sprites[spriteId].drawAligned(g, item.screenX, 109, 0, 0, 36);
          }
        }
      } else if (item.tall) {
        int frame = itemScaleLow(item.depth + 32768 >> 16);
        drawItemSprite(g, item.screenX, item.screenY, frame, spriteId, item.drawFlags);
      } else {
        int frame = itemScaleHigh(item.depth + 32768 >> 16);
        drawItemSprite(g, item.screenX, item.screenY, frame, spriteId, item.drawFlags);
      }
    }
  }

  public void drawItemSprite(Graphics g, int x, int y, int frame, int spriteId, int flags) {
    if (guard_5 != Guard.table[5])
      return;
    SpriteBank.sprites[spriteId].drawAligned(g, x, y, frame < 0 ? 0 : frame, flags, 33);
  }

  private void placeItemSprites(int row, int screenY, int centerX, int farDepth, int nearDepth, int clipHeight) {
    if (guard_1 != Guard.table[1])
      return;
    if (this.itemCursor < 0)
      return;
    int start = this.itemCursor;
    int depth = this.track.depthOf(this.cameraZ, this.track.items[this.itemCursor].distance);
    if (depth < this.track.rowDepth[0]) {
      for (; depth > farDepth && depth <= nearDepth; depth = this.track.depthOf(this.cameraZ,
          this.track.items[this.itemCursor].distance)) {
        int laneX = FixedMath.mul(this.track.items[this.itemCursor].lane, RaceConstants.ROW_WIDTH[row] >> 1 << 16) >> 16;
        this.track.items[this.itemCursor].screenX = centerX + laneX + this.track.rowOffset[row];
        this.track.items[this.itemCursor].screenY = screenY;
        this.track.items[this.itemCursor].depth = depth;
        this.track.items[this.itemCursor].clipHeight = clipHeight;
        this.track.items[this.itemCursor].rowIndex = row;
        if (--this.itemCursor < 0)
          this.itemCursor += this.track.items.length;
        if (start == this.itemCursor)
          return;
      }
      return;
    }
  }

  private int itemScaleLow(int depth) {
    if (guard_0 != Guard.table[0])
      return 0;
    // Depth bands are 50 wide, starting at 40; any depth up to 140 gives frame 0.
    if (depth > 340)
      return 6;
    if (depth > 290)
      return 5;
    if (depth > 240)
      return 4;
    if (depth > 190)
      return 3;
    if (depth > 140)
      return 2;
    if (depth > 90)
      return 1;
    if (depth > 40)
      return 0;
    return 0;
  }

  private int itemScaleHigh(int depth) {
    if (guard_2 != Guard.table[2])
      return 0;
    // Same bands as itemScaleLow, shifted one frame: depths up to 40 give 0, and above 340 give 7.
    if (depth > 340)
      return 7;
    if (depth > 290)
      return 6;
    if (depth > 240)
      return 5;
    if (depth > 190)
      return 4;
    if (depth > 140)
      return 3;
    if (depth > 90)
      return 2;
    if (depth > 40)
      return 1;
    return 0;
  }

  private void drawPlayer(Graphics g, int screenY) {
    if (guard_3 != Guard.table[3])
      return;
    // The player is drawn at the screen centre plus the shake, on the row line found for it.
    int centerX = viewCenterX + this.shakeOffset;
    int pose = playerPose();
    if (this.hitAnim.isActive() && this.hitFarSide)
      this.hitAnim.draw(g, this.hitX, this.hitY, false);
    // Outside a spin-out, the pose animation follows playerPose on every frame.
    if (!this.spinningOut)
      this.playerAnim.play(this.poseFrames[pose], false, true);
    this.playerAnim.draw(g, centerX, screenY, false);
    if (!this.spinningOut && !this.player.finished) {
      // The gear-overlay frame is synced to the player animation's frame while accelerating,
      // braking or bumped.
      if ((this.player.accelerating || this.player.braking || this.bumpTimer > 0) && this.gearTable[playerPose()] != -1)
        this.engine.getSpriteBank().drawFrame(g, this.gearTable[pose], this.playerAnim.getFrame(), centerX, screenY);
      if (this.player.shifting) {
        if (this.gearShiftAnim.isActive())
          this.gearShiftAnim.draw(g, centerX, screenY, false);
        this.flameAnim.draw(g, centerX, screenY, false);
      }
    }
    if (this.hitAnim.isActive() && !this.hitFarSide)
      this.hitAnim.draw(g, this.hitX, this.hitY, false);
  }

  private void drawTrackRow(Graphics g, int row, int screenY, int depthOffset, int centerX) {
    if (guard_7 != Guard.table[7])
      return;
    try {
      // Light stripes use the normal row tables. Dark stripes use the _ALT tables, the dark line
      // image, and the mirrored row 63 - row for the road source and line width.
      Image lineImage = this.lineLightImage;
      int left = centerX - RaceConstants.ROW_LEFT[row] + this.track.rowOffset[row];
      int srcX = 0;
      int width = RaceConstants.ROW_WIDTH[row];
      int lineWidth = this.track.rowWidth[row];
      int leftFill = 0;
      int rightFill = 0;
      // The row's track position wraps past the line, so it stays within one lap.
      int rowDistance = this.cameraZ + depthOffset;
      if (rowDistance > this.track.length << 16)
        rowDistance -= this.track.length << 16;
      // alternate stripes every 64 track units
      if ((rowDistance >> 22 & 1) == 1) {
        int mirrored = 64 - 1 - row;
        lineImage = this.lineDarkImage;
        left = centerX - RaceConstants.ROW_LEFT_ALT[row] + this.track.rowOffset[row];
        srcX = RaceConstants.ROW_WIDTH[mirrored];
        width = RaceConstants.ROW_WIDTH_ALT[row];
        lineWidth = this.track.rowWidth[mirrored];
        row = mirrored;
      }
      // The side-line image fills a side only when the road edge lies inside the screen on that
      // side.
      if (left > 0)
        leftFill = lineImage.getWidth() - lineWidth;
      int right = left + width;
      if (right < viewX + viewWidth)
        rightFill = lineImage.getWidth() - lineWidth;
      // The last 20 units before the line are drawn as a plain line in a fixed colour instead of
      // road.
      if (this.cameraZ + depthOffset > this.track.length - 20 << 16 && this.cameraZ + depthOffset < this.track.length << 16) {
        g.setColor(-4144960);
        g.drawLine(left, screenY, left + width, screenY);
      } else if (width > 0) {
        Sprite.drawClipped(g, this.trackImage, left, screenY, srcX, row, width, 1, 0);
      }
      if (leftFill > 0)
        Sprite.drawClipped(g, lineImage, left - lineImage.getWidth() + lineWidth, screenY, 0, 0, leftFill, 1, 0);
      if (rightFill > 0)
        Sprite.drawClipped(g, lineImage, right, screenY, lineWidth, 0, rightFill, 1, 0);
    } catch (Exception e) {
      // An exception in one row is printed and that row skipped, so the frame still completes.
      e.printStackTrace();
      System.out.println("Error: " + e.toString());
    }
  }

  // Draws racers and track items back to front, merged by depth.
  private void drawLayers(Graphics g) {
    if (guard_6 != Guard.table[6])
      return;
    // The counts come from how far each cursor moved during drawTrack, brought into the range
    // 1..length when the start index is valid.
    int racersLeft = 0;
    int racerIdx = this.firstVisibleRacer;
    int itemsLeft = 0;
    int itemIdx = this.firstVisibleItem;
    int clipHeight = 0;
    g.setClip(viewX, viewY, viewWidth, viewBottom);
    if (this.pinnedItem >= 0)
      drawItem(g, this.track.items[this.pinnedItem]);
    if (this.firstVisibleRacer >= 0) {
      racersLeft = this.firstVisibleRacer - this.racerCursor;
      if (racersLeft <= 0)
        racersLeft += this.racers.length;
    }
    if (this.firstVisibleItem >= 0) {
      itemsLeft = this.firstVisibleItem - this.itemCursor;
      if (itemsLeft <= 0)
        itemsLeft += this.track.items.length;
    }
    // Merge step: the entry with the greater depth is drawn first, and an item wins a tie.
    while (racersLeft > 0 || itemsLeft > 0) {
      boolean isRacer = true;
      if (racersLeft > 0 && itemsLeft > 0) {
        if (this.racers[racerIdx].depth <= this.track.items[itemIdx].depth)
          isRacer = false;
      } else if (itemsLeft > 0) {
        isRacer = false;
      }
      Item item;
      if (isRacer) {
        item = this.racers[racerIdx];
        racersLeft--;
        if (--racerIdx < 0)
          racerIdx += this.racers.length;
      } else {
        item = this.track.items[itemIdx];
        itemsLeft--;
        if (--itemIdx < 0)
          itemIdx += this.track.items.length;
      }
      // The clip bottom follows each sprite's clipHeight, so sprites behind a rise are cut off.
      // The clip changes only when the value differs from the last one.
      if (clipHeight != item.clipHeight) {
        clipHeight = item.clipHeight;
        g.setClip(viewX, viewY, viewWidth, viewBottom - clipHeight);
      }
      if (isRacer) {
        // Type 1 is the player, which is drawn with its own overlays.
        if (item.getType() == 1) {
          drawPlayer(g, item.screenY);
          continue;
        }
        drawRacer(g, (Racer) item);
        continue;
      }
      drawItem(g, item);
    }
  }

  public void updateNitro(int step) {
    if (guard_3 != Guard.table[3])
      return;
    // While nitro is off, the charge refills at nitroRechargeRate per unit step once the start
    // lock has passed, up to 100.0, and the shake fades by 8.0 per unit step.
    if (!this.nitroActive) {
      if (this.nitroLockTimer <= 0) {
        this.nitroCharge += FixedMath.mul(this.nitroRechargeRate, step);
        if (this.nitroCharge >= 6553600)
          this.nitroCharge = 6553600;
      }
      this.nitroTime += step;
      this.shakeAmount -= step << 3;
      if (this.shakeAmount < 0)
        this.shakeAmount = 0;
    } else if (this.nitroActive && this.nitroDelay <= 0) {
      this.nitroDuration -= step;
      if (this.nitroDuration <= 0)
        setNitro(false);
      this.nitroCharge -= FixedMath.mul(1200000, step);
      if (this.nitroCharge < 0) {
        this.nitroCharge = 0;
        setNitro(false);
      }
      this.shakeAmount += step << 2;
      if (this.shakeAmount > this.shakeMax)
        this.shakeAmount = this.shakeMax;
    }
    // At a shakeAmount of 4.0, the offset is a random pixel from -4 to 4.
    this.shakeOffset = GameCanvas.randomInt(-(this.shakeAmount >> 16), this.shakeAmount >> 16);
  }

  private void drawHud(Graphics g) {
    if (guard_4 != Guard.table[4])
      return;
    // Draws the top and bottom HUD frames first, then the needle, the digits, the lap and the
    // position.
    SpriteBank.sprites[38].drawAligned(g, 0, 0, 0, 0, 0);
    SpriteBank.sprites[39].drawAligned(g, 0, viewHeight, 0, 0, 36);
    drawSpeedNeedle(g);
    drawTimeAndSpeed(g);
    drawLapBar(g);
    drawPosition(g);
  }

  private void drawSpeedNeedle(Graphics g) {
    if (guard_6 != Guard.table[6])
      return;
    if (this.raceStarted) {
      // The angle gets a random jitter of -3072 to 3072 on every frame. The tip lies needleLength
      // along the angle, and the two base corners lie needleHalfWidth to either side across it.
      int angle = needleBaseAngle + FixedMath.mul(needleSweep, this.speedRatio) + (GameCanvas.randomInt(0, 6144) - 3072);
      int cos = FixedMath.cos(angle);
      int sin = FixedMath.sin(angle);
      int tipX = FixedMath.mul(cos, needleLength) + 32768 >> 16;
      int tipY = FixedMath.mul(sin, needleLength) + 32768 >> 16;
      g.setColor(-1);
      int baseX = FixedMath.mul(sin, needleHalfWidth) + 32768 >> 16;
      int baseY = FixedMath.mul(cos, needleHalfWidth) + 32768 >> 16;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The needle is clipped so that it draws nothing below needleY - 9.
      g.clipRect(0, 0, viewWidth, needleY + needleClipOffset);
      g.fillTriangle(needleX + needleOffsetX + tipX, needleY + needleOffsetY + tipY,
          needleX + needleOffsetX + baseX, needleY + needleOffsetY - baseY,
          needleX + needleOffsetX - baseX, needleY + needleOffsetY + baseY);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  private void drawLapBar(Graphics g) {
    if (guard_1 != Guard.table[1])
      return;
    // The lap is clamped to 0..lapCount - 1 so the frame stays in range after the finish.
    int lap = this.player.lap;
    if (lap < 0)
      lap = 0;
    if (lap > this.lapCount - 1)
      lap = this.lapCount - 1;
    SpriteBank.sprites[40].drawAligned(g, this.lapX, this.topRowY, lap, 0, 0);
    SpriteBank.sprites[40].drawAligned(g, this.lapCountX, this.topRowY, this.lapCount - 1, 0, 0);
  }

  private void drawPosition(Graphics g) {
    if (guard_2 != Guard.table[2])
      return;
    SpriteBank.sprites[41].drawAligned(g, this.positionX, this.topRowY, this.player.getRank(), 0, 0);
    SpriteBank.sprites[41].drawAligned(g, this.racerCountX, this.topRowY, this.opponentCount, 0, 0);
  }

  private void drawTimeAndSpeed(Graphics g) {
    if (guard_5 != Guard.table[5])
      return;
    drawDigits(g, GameCanvas.convertElapsedTime(this.raceTime), this.timeX, this.digitsY, 31);
    drawDigits(g, this.speedDigits, this.speedX, this.digitsY, 31);
  }

  private void drawStartLights(Graphics g) {
    if (guard_0 != Guard.table[0])
      return;
    // The frame goes from 0 at step 4 to 4 at step 0, and stays at 4 after the start, when the
    // step is -1.
    int frame = 4 - this.countdownStep;
    if (frame < 0) {
      frame = 0;
    } else if (frame > 4) {
      frame = 4;
    }
    this.engine.getSpriteBank().drawFrame(g, 8, frame, this.engine.getCenterX(),
        this.engine.getCenterY() + (this.countdownY >> 16));
  }

  private int hitIndex(int curve) {
    if (guard_7 != Guard.table[7])
      return 0;
    // Shifts curve rates -4..4 to table indices 0..8.
    return curve + 4;
  }

  private void updateGears() {
    if (guard_7 != Guard.table[7])
      return;
    for (int i = 0; i < this.racers.length; i++) {
      Racer racer = this.racers[i];
      // Each racer decides once per upcoming segment; lastShiftSegment records the segment it last
      // decided for.
      if (racer.lastShiftSegment != racer.nextSegment) {
        // Once the player has reached the segment it planned for, autoshift shifts up one gear.
        if (racer.lastShiftSegment == racer.segment && racer == this.player && this.playerAutoShift
            && !this.player.isTopGear()) {
          racer.shiftUp();
          this.curveDownshift = false;
        } else {
          int nextCurve = this.track.curveRate[racer.nextSegment];
          int curve = this.track.curveRate[racer.segment];
          if (nextCurve != 0) {
            // Track units from the racer to the start of the next curve, wrapped past the line.
            int distanceToCurve = this.track.segmentStart[racer.nextSegment] - (racer.distance + 32768 >> 16);
            if (distanceToCurve < 0)
              distanceToCurve += this.track.length;
            // Look-ahead distance: 800 for the player. Among opponents, style 1 drivers look only
            // 30 ahead, style 0 drivers 747, and all others 853.
            int brakeDistance = 800;
            if (racer != this.player) {
              if (racer.style == 1) {
                brakeDistance = 30;
              } else if (racer.style == 0) {
                brakeDistance = 747;
              } else {
                brakeDistance = 853;
              }
            }
            // Inside that distance the racer drops to the curve's gear (except the player under
            // nitro) and the decision is recorded. Further out, on a straight, it shifts up
            // instead.
            if (distanceToCurve <= brakeDistance) {
              byte curveGear = this.track.gearForCurve(nextCurve);
              if (racer.getGear() > curveGear && (racer != this.player || !this.nitroActive)) {
                racer.setGear(curveGear);
                if (racer == this.player) {
                  this.curveDownshift = true;
                  startDownshift();
                }
              }
              racer.lastShiftSegment = racer.nextSegment;
            } else if (!racer.isTopGear() && curve == 0 && (racer != this.player || this.playerAutoShift)) {
              racer.shiftUp();
              this.curveDownshift = false;
            }
          }
        }
      }
    }
  }

  private void initViewport() {
    if (guard_3 != Guard.table[3])
      return;
    viewX = 0;
    viewY = 0;
    viewWidth = this.engine.getWidth();
    viewHeight = this.engine.getHeight();
    viewCenterX = viewX + (viewWidth >> 1);
    viewBottom = viewHeight - hudBottomHeight - 1;
    // countdownSpeed is 62.0 / 2000.0 = 0.031, so countdownSlide reaches 62 after 2000 ms.
    this.countdownSpeed = FixedMath.div(4063232, 131072000);
    // scaleStep spreads 0.9 over 63 rows. scaleBase is row 0's width over row 63's, and scaleRange
    // spreads the remainder over the same rows, so scaleBase + 63 * scaleRange = 1.0.
    this.scaleStep = FixedMath.div(58982, 64 - 1 << 16);
    int nearWidth = RaceConstants.ROW_WIDTH[0] << 16;
    this.scaleBase = FixedMath.div(nearWidth, RaceConstants.ROW_WIDTH[64 - 1] << 16);
    int remaining = 65536 - this.scaleBase;
    this.scaleRange = FixedMath.div(remaining, 64 - 1 << 16);
  }

  private void drawLapInfo(Graphics g) {
    if (guard_2 != Guard.table[2])
      return;
    int centerX = this.engine.getCenterX();
    // Shows text 45 on the last lap, text 46 once finished, and otherwise the lap label.
    if (this.player.lap + 1 == this.lapCount) {
      this.engine.drawTextById(g, 45, centerX, 34, 17);
    } else if (this.player.lap == this.lapCount) {
      this.engine.drawTextById(g, 46, centerX, 34, 17);
    } else {
      this.engine.drawText(g, this.lapText, centerX, 34, 17, 16777215);
    }
    this.engine.drawText(g, this.lapInfo[0], centerX, 51, 17, 16777215);
    this.engine.drawText(g, this.lapInfo[1], centerX, 63, 17, 16777215);
  }

  private void startLapBanner() {
    if (guard_5 != Guard.table[5])
      return;
    this.lapBannerTimer = 0;
    this.showLapBanner = true;
  }

  private void stopLapBanner() {
    if (guard_3 != Guard.table[3])
      return;
    this.showLapBanner = false;
  }

  private void startRecordBanner() {
    if (guard_4 != Guard.table[4])
      return;
    this.recordBannerTimer = 0;
    this.showRecord = true;
  }

  private void stopRecordBanner() {
    if (guard_5 != Guard.table[5])
      return;
    this.showRecord = false;
  }

  private void updateBanners(int step) {
    if (guard_5 != Guard.table[5])
      return;
    // Each banner hides after 4.0 unit steps.
    if (this.showLapBanner) {
      this.lapBannerTimer += step;
      if (this.lapBannerTimer >= 262144)
        stopLapBanner();
    }
    if (this.showRecord) {
      this.recordBannerTimer += step;
      if (this.recordBannerTimer >= 262144)
        stopRecordBanner();
    }
  }

  private void checkCollisions(int step) {
    if (guard_0 != Guard.table[0])
      return;
    // Compares each racer with the next one further along in racers, so only neighbours in the
    // current distance order can touch.
    for (int i = 0; i < this.racers.length - 1; i++) {
      int next = i + 1;
      if (next == this.racers.length)
        next = 0;
      Racer behind = this.racers[i];
      Racer ahead = this.racers[next];
      // A negative gap is wrapped positive by adding one track length.
      int gap = ahead.distance - behind.distance;
      if (gap < 0)
        gap += this.track.length << 16;
      if (gap <= this.hitRangeZ[hitIndex(this.track.curveRate[behind.segment])]
          + this.hitRangeZ[hitIndex(this.track.curveRate[ahead.segment])]) {
        int laneGap = ahead.lane - behind.lane;
        if (laneGap < 0)
          laneGap = -laneGap;
        if (laneGap <= this.hitRangeX[hitIndex(this.track.curveRate[behind.segment])]
            + this.hitRangeX[hitIndex(this.track.curveRate[ahead.segment])]) {
          // The rear racer drops to 75% of the front racer's speed.
          behind.speed = FixedMath.mul(ahead.speed, 49152);
          // When the player is the rear car: the crash sound plays unless it is already playing,
          // the gear is reset to suit the new speed, and 300 ms of bump follow.
          if (behind.getType() == 1) {
            SoundPlayer sound = this.engine.getSoundPlayer();
            if (!sound.isPlaying(2))
              sound.play(2, 1);
            this.player.shiftToGear(gearForSpeed(behind.speed));
            this.bumpTimer = 300;
          }
          // If the player is involved, steering gets a kick proportional to speed and capped at
          // steerMax; it is positive when the rear car's lane is greater than the front car's.
          if (behind.getType() == 1 || ahead.getType() == 1) {
            int push = FixedMath.mul(FixedMath.mul(behind.speed, this.collisionPush), this.steerMax);
            if (push > this.steerMax)
              push = this.steerMax;
            if (behind.lane > ahead.lane) {
              this.steerAmount = push;
            } else {
              this.steerAmount = -push;
            }
            // The flash appears midway between the two cars: 12 px above the front car when the
            // player is behind, otherwise 12 px above the rear car.
            if (!this.hitAnim.isActive()) {
              this.hitX = ahead.screenX + behind.screenX >> 1;
              if (behind.getType() == 1) {
                this.hitFarSide = true;
                this.hitY = ahead.screenY - 12;
              } else {
                this.hitFarSide = false;
                this.hitY = behind.screenY - 12;
              }
            }
          }
        }
      }
    }
  }

  private void updateOpponents(int step) {
    if (guard_4 != Guard.table[4])
      return;
    for (int i = 0; i < this.opponentCount; i++) {
      Racer racer = this.opponents[i];
      int gap = this.player.distance - racer.distance;
      // An opponent less than 15 units behind a spinning player jumps straight to the side of the
      // road away from it.
      if (gap > 0 && gap < 983040 && this.spinningOut) {
        int lane = targetLane(racer, this.player);
        racer.laneSpeed = 0;
        racer.lane = lane;
      } else {
        // Otherwise the lane speed builds toward targetLane, resetting to 0 when it pointed the
        // wrong way, and the lane is kept on the road.
        if (racer.lane < racer.targetLane) {
          if (racer.laneSpeed < 0) {
            racer.laneSpeed = 0;
          } else {
            racer.laneSpeed += FixedMath.mul(racer.laneAccel, step);
          }
          racer.lane += FixedMath.mul(racer.laneSpeed, step);
        } else if (racer.lane > racer.targetLane) {
          if (racer.laneSpeed > 0) {
            racer.laneSpeed = 0;
          } else {
            racer.laneSpeed -= FixedMath.mul(racer.laneAccel, step);
          }
          racer.lane += FixedMath.mul(racer.laneSpeed, step);
        }
        if (racer.lane < -65536) {
          racer.lane = -65536;
        } else if (racer.lane > 65536) {
          racer.lane = 65536;
        }
      }
    }
  }

  private int randomDriverStyle() {
    if (guard_7 != Guard.table[7])
      return 0;
    // Rolls below 10 give style 2, rolls below 80 give style 1, and the rest give style 0.
    int roll = GameCanvas.randomInt(1, 100);
    if (roll < 10)
      return 2;
    if (roll < 80)
      return 1;
    return 0;
  }

  // Lane that dodges around the given racer.
  private int targetLane(Racer racer, Racer other) {
    if (guard_4 != Guard.table[4])
      return 0;
    int target;
    // Otherwise the racer moves half a road width (0.5) past the other car on its own side, or to
    // the other car's far side if that would leave the road. With the other car at 0.8 and the
    // racer at 0.9, 1.3 is too far, so the result is 0.3.
    if (other == this.player && this.spinningOut) {
      if (other.lane < 0) {
        target = 65536;
      } else {
        target = -65536;
      }
    } else if (other.lane < racer.lane) {
      target = other.lane + 32768;
      if (target > 65536)
        target = other.lane - 32768;
    } else {
      target = other.lane - 32768;
      if (target < -65536)
        target = other.lane + 32768;
    }
    return target;
  }

  private int avoidLane(Racer racer, Racer other) {
    if (guard_1 != Guard.table[1])
      return 0;
    int target;
    // Moves half a road width further away from the other car, clamped at the road edge.
    if (other.lane < racer.lane) {
      target = racer.lane + 32768;
      if (target > 65536)
        target = 65536;
    } else {
      target = racer.lane - 32768;
      if (target < -65536)
        target = -65536;
    }
    return target;
  }

  private void updateAi(int step) {
    if (guard_6 != Guard.table[6])
      return;
    for (int i = 0; i < this.opponentCount + 1; i++) {
      Racer racer = this.racers[i];
      // Only opponents (type 2) make decisions, each one when its timer passes aiInterval.
      if (racer.getType() == 2) {
        racer.aiTimer += step;
        if (racer.aiTimer > racer.aiInterval) {
          racer.aiTimer = 0;
          // A racer 67 to 200 units ahead and nearly in the same lane (under 0.5 apart) is dodged.
          // Each return in this pass ends the whole call, so opponents later in the array wait for
          // the next tick.
          int aheadIndex = i + 1;
          if (aheadIndex >= this.opponentCount + 1)
            aheadIndex = 0;
          Racer ahead = this.racers[aheadIndex];
          int gapAhead = ahead.distance - racer.distance;
          if (gapAhead > 4390912 && gapAhead < 13107200) {
            int laneGap = ahead.lane - racer.lane;
            if (laneGap < 0)
              laneGap = -laneGap;
            if (laneGap < 32768) {
              racer.targetLane = targetLane(racer, ahead);
              return;
            }
          }
          // A racer 67 to 200 units behind is blocked by style 1 drivers, who take its lane, and
          // avoided by style 2 drivers.
          int behindIndex = i - 1;
          if (behindIndex < 0)
            behindIndex = this.opponentCount;
          Racer behind = this.racers[behindIndex];
          int gapBehind = racer.distance - behind.distance;
          if (gapBehind > 4390912 && gapBehind < 13107200) {
            if (racer.style == 1) {
              racer.targetLane = behind.lane;
              return;
            }
            if (racer.style == 2) {
              racer.targetLane = avoidLane(racer, behind);
              return;
            }
          }
          // Otherwise the curve picks the lane, and on a straight one of four lanes is chosen from
          // id plus segment. The target then gets a random offset of about plus or minus 0.1.
          racer.targetLane = defaultTarget(racer);
          if (racer.targetLane == 0) {
            switch (racer.id + racer.segment & 3) {
              case 0:
                racer.targetLane = 39322;
                break;
              case 1:
                racer.targetLane = 19661;
                break;
              case 2:
                racer.targetLane = -19661;
                break;
              default:
                racer.targetLane = -39322;
                break;
            }
          }
          racer.targetLane += GameCanvas.randomInt(0, 13107) - 6554;
        }
      }
    }
  }

  private int defaultTarget(Racer racer) {
    if (guard_1 != Guard.table[1])
      return 0;
    // On a straight, a racer not yet in top gear aims for the next segment's curve.
    int curve = this.track.curveRate[racer.segment];
    if (curve == 0 && !racer.isTopGear()) {
      int segAhead = racer.segment + 1;
      if (segAhead >= this.track.segmentCount)
        segAhead -= this.track.segmentCount;
      curve = this.track.curveRate[segAhead];
    }
    return curveLane(curve);
  }

  private int curveLane(int curve) {
    if (guard_4 != Guard.table[4])
      return 0;
    // Curve rate times 0.25: rate 4 aims at lane 1.0, and rate -2 at lane -0.5.
    return curve << 14;
  }

  // Player pose 0..8; 4 is straight, 8 when finished.
  private int playerPose() {
    if (guard_6 != Guard.table[6])
      return 0;
    if (this.player.finished)
      return 8;
    // The steering keys pick pose 3 or 5. A lean then pushes the pose toward 8 (negative lean) or
    // 0 (positive lean) in equal fractions of the target angle.
    int currentLevel = 4;
    if (this.steerLeft) {
      currentLevel = 3;
    } else if (this.steerRight) {
      currentLevel = 5;
    }
    if (this.turnLean != 0) {
      int aimLevel;
      if (this.turnLean < 0) {
        aimLevel = 8;
      } else {
        aimLevel = 0;
      }
      int levelDiff = aimLevel - currentLevel;
      int direction = levelDiff > 0 ? 1 : -1;
      int targetAngle = this.turnLeanTarget;
      if (targetAngle == 0) {
        if (direction == 1) {
          targetAngle = 51472;
        } else {
          targetAngle = -51472;
        }
      }
      // With no steering (pose 4) and a lean of 30000 toward the target 51472, the aim is 0, four
      // levels away, and a quarter is 12868. 30000 is past two quarters but under three, so the
      // pose is 4 - 3 = 1.
      if (Math.abs(levelDiff) == 1) {
        currentLevel = aimLevel;
      } else if (Math.abs(levelDiff) == 2) {
        if (Math.abs(this.turnLean) < Math.abs(targetAngle) >> 1) {
          currentLevel += direction;
        } else {
          currentLevel = aimLevel;
        }
      } else if (Math.abs(levelDiff) == 3) {
        int third = Math.abs(targetAngle) / 3;
        if (Math.abs(this.turnLean) < third) {
          currentLevel += direction;
        } else if (Math.abs(this.turnLean) < third << 1) {
          currentLevel += 2 * direction;
        } else {
          currentLevel = aimLevel;
        }
      } else if (Math.abs(levelDiff) == 4) {
        int quarter = Math.abs(targetAngle) >> 2;
        if (Math.abs(this.turnLean) < quarter) {
          currentLevel += direction;
        } else if (Math.abs(this.turnLean) < quarter << 1) {
          currentLevel += 2 * direction;
        } else if (Math.abs(this.turnLean) < 3 * quarter) {
          currentLevel += 3 * direction;
        } else {
          currentLevel = aimLevel;
        }
      }
    }
    return currentLevel;
  }

  private byte gearForSpeed(int speed) {
    if (guard_3 != Guard.table[3])
      return 0;
    // Returns the lowest gear from 0 to 5 whose top speed reaches the given speed, or 0 if none
    // does.
    byte gear = 0;
    for (byte candidate = 0; candidate < 6; candidate++) {
      if (speed <= this.player.gearTopSpeed(candidate)) {
        gear = candidate;
        break;
      }
    }
    return gear;
  }

  private void updateRacers(int step) {
    if (guard_2 != Guard.table[2])
      return;
    // Racers are animated in racersByDistance order.
    for (int i = 0; i < this.racersByDistance.length; i++)
      this.racersByDistance[i].animate(step);
  }

  private void shuffleSkins() {
    if (guard_7 != Guard.table[7])
      return;
    // 128 random swaps keep skinOrder a permutation; a pair with equal indices is skipped.
    for (int i = 0; i < 128; i++) {
      int first = GameCanvas.randomInt(0, this.skinOrder.length - 1);
      int second = GameCanvas.randomInt(0, this.skinOrder.length - 1);
      if (first != second) {
        int tmp = this.skinOrder[first];
        this.skinOrder[first] = this.skinOrder[second];
        this.skinOrder[second] = tmp;
      }
    }
  }

  private void drawDigits(Graphics g, byte[] digits, int x, int y, int fontIndex) {
    if (guard_6 != Guard.table[6])
      return;
    // Each digit frame advances x by its own width plus one pixel.
    for (int i = 0; i < digits.length; i++) {
      SpriteBank.sprites[fontIndex].drawAligned(g, x, y, digits[i], 0, 0);
      x += SpriteBank.sprites[fontIndex].frameWidth(digits[i]) + 1;
    }
  }
}
