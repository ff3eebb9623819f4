/*
 * Runs the front-end screens: the logo countdown, the main menu, car and track selection, the help
 * and about pages, the race results and the exit question. Before any menu is shown,
 * advanceLoading loads the sprite ids in loadList one at a time while render draws a progress bar.
 * Input reaches handleInput, which picks a handler by state. Most handlers call queueState, and
 * updateState later applies the queued state through changeState once delayTimer reaches zero.
 * State 33 sets exiting, and the next update either quits or clears references and composes
 * nextScene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Scene {

	private GameCanvas engine;

	private boolean exiting = false;

	private int nextScene = -1;

	/**
	 * Current screen id, -1 until start runs changeState; render, handleInput and updateState all
	 * switch on it.
	 */
	private byte state = -1;

	/**
	 * A single cursor is shared by every screen, so changeState and the handlers reset or reload
	 * it whenever the screen changes.
	 */
	private byte cursor = 0;

	/**
	 * Only the length is read: it gives car selection four cursor positions.
	 */
	private static final short[] carIndices = { 0, 1, 2, 3 };

	/**
	 * Milliseconds left on the logo screen, set to 3000 when state 2 is entered.
	 */
	private int countdown;

	/**
	 * Parallel to menuIcons: the confirm handler switches on the label value, while drawMenu gets
	 * the icons; entry 3 is swapped between sound off and sound on in updateState.
	 */
	private int[] menuLabels = { 5, 6, 7, 9, 8, 11 };

	private int[] menuIcons = { 7, 8, 9, 11, 10, 13 };

	private short shownCar = -1;

	public int trackChoice = 0;

	private int loadDelay;

	private int loadIndex;

	/**
	 * Sprite ids loaded in this order; loadIndex is the next one to load and loadProgress is
	 * derived from it.
	 */
	public int[] loadList = { 43, 28, 29, 30, 27, 24, 25, 34, 35, 26, 37, 36, 44, 46 };

	/**
	 * Sprite ids of the car portraits, indexed by shownCar.
	 */
	public int[] carPortraits = { 28, 29, 30, 27 };
	public Image logoSmall;
	public Image logoLarge;

	public int highlightColor = 16776960;
	public final int barX = 103;
	public final int lineSpacing = 17;
	public final int statsStartY = 137;
	public final int portraitY = 85;
	public final int frameLeft = 47;
	public final int frameTop = 65;
	public final int frameWidth = 80;
	public final int frameHeight = 70;
	public final int labelX = 38;
	public final int arrowLeftX = 2;
	public final int arrowY = 114;
	public final int iconY = 100;
	public final int iconX = 19;
	public final int slotSpacing = 50;
	public final int footerY = 150;
	public int[] trackSlots = { 12, 13, 14 };
	public int[] trackTitles = { 20, 21, 22 };
	/**
	 * A queued state waits here until updateState applies it; delayTimer holds it back one update
	 * per tick, whatever delta is.
	 */
	public byte pendingState = -1;
	public int delayTimer = 0;
	public int delayFrames = 20;
	public boolean hasPending = false;

	public void start() {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		this.engine = GameCanvas.getGUI();

		// Forces loading to rerun from loadIndex on each start.
		this.loadProgress = 0;
		// A preset initialState wins; otherwise, once the logo has been shown, the scene opens on
		// the results screen instead of the logo.
		if (super.initialState != -1) {
			this.changeState(super.initialState);
		} else if (this.engine.logoShown) {
			this.changeState((byte) 26);
		} else {
			this.changeState((byte) 2);
		}

		try {
			this.engine.saveProfile();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setShownCar(short car) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		if (car != this.shownCar) {
			this.shownCar = car;
		}
	}

	public void setTrackChoice(int track) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		if (track != this.trackChoice) {
			this.trackChoice = track;
		}
	}

	public void onHide() {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
	}

	public void onShow() {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
	}

	public void release() {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		this.engine.unloadSprites();
		this.carPortraits = null;
		this.engine.freeMemory(true);
	}

	public void updateState(int delta) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		// While exiting, nothing else updates: with no target the engine quits, otherwise the
		// arrays and images are dropped and the engine pauses 1000 ms to collect before composing
		// the next scene.
		if (this.exiting) {
			if (this.nextScene == -1) {
				this.engine.quit();
			} else {
				this.carPortraits = null;
				this.menuLabels = null;
				this.menuIcons = null;
				this.loadList = null;
				this.logoSmall = null;
				this.logoLarge = null;
				this.trackTitles = null;
				this.trackSlots = null;
				GameCanvas.sleepAndGc(1000);
				this.engine.compose(this.nextScene);
			}
		} else if (this.loadProgress < 100) {
			this.advanceLoading(delta);
		} else {
			// With delayTimer at 10 after a main-menu confirm, the queued state applies on the
			// 11th update, after ten decrements.
			if (this.hasPending) {
				if (this.delayTimer > 0) {
					--this.delayTimer;
				} else if (this.delayTimer == 0) {
					this.changeState(this.pendingState);
					this.hasPending = false;
				}
			}

			switch (this.state) {
			case 2:
				if (this.countdown > 0) {
					this.countdown -= delta;
					if (this.countdown <= 0) {
						System.gc();
						this.queueState((byte) 4);
					}
				}
				break;
			case 4:
				// Keeps menu entry 3 matched to the sound setting, so choosing it shows the
				// opposite choice on the next frame.
				if (this.engine.soundPlayer.enabled) {
					this.menuLabels[3] = 9;
					this.menuIcons[3] = 11;
					this.animateSprites(delta);
				} else {
					this.menuLabels[3] = 10;
					this.menuIcons[3] = 12;
					this.animateSprites(delta);
				}
				break;
			case 5:
				this.animateSprites(delta);
				break;
			}

			// State 32 follows a track choice; it marks screen 1 as the target and queues state 33,
			// which sets the exiting flag.
			if (this.state == 32) {
				this.nextScene = 1;
				this.queueState((byte) 33);
			}

		}
	}

	/**
	 * Loads at most one sprite each time loadDelay runs out, then waits 64 time units before the
	 * next. For example, with 14 ids, after the first load loadProgress = 100 * 1 / 14 = 7, and
	 * after the last it is 100.
	 */
	private void advanceLoading(int delta) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		if (this.loadDelay <= 0 && this.loadProgress < 100) {
			int loaded = 0;

			// The update clause recomputes loadProgress after each success; a failed load breaks
			// before it, so loadIndex stays put and the same sprite is retried after the delay.
			for (; loaded < 1
					&& this.loadIndex < this.loadList.length; this.loadProgress = 100 * this.loadIndex
							/ this.loadList.length) {
				if (this.engine.getSpriteBank().loadSprite(this.loadList[this.loadIndex])) {
					++loaded;
				} else {
					break;
				}

				++this.loadIndex;
			}

			if (this.loadProgress < 100) {
				this.loadDelay = 64;
			} else {
				// Once loading is done the delay is pushed out of reach, so this branch only
				// counts down from then on.
				this.loadDelay = Integer.MAX_VALUE;
			}
		} else {
			this.loadDelay -= delta;
		}

	}

	private void animateSprites(int delta) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		this.engine.getSpriteBank().advanceFrames(delta);
	}

	public void render(Graphics g) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		g.setFont(GameCanvas.fontText);
		// The logo screen is drawn even during loading; every other state needs loading finished
		// and not exiting, and otherwise a progress bar is shown, at 0 while exiting.
		if (this.state == 2 || this.loadProgress >= 100 && !this.exiting) {
			switch (this.state) {
			case 2:
				// Logo phases: above 2000 ms the first image, above 1000 ms the second image, then
				// sprite 25, which is loaded on demand. Each image is dropped once its phase ends.
				if (this.countdown > 2000) {
					if (this.logoSmall == null) {
						this.logoSmall = GameResources.loadImageFile("/logo_0.png");
					}

					g.drawImage(this.logoSmall, 88, 110 - this.logoSmall.getHeight() / 2, 17);
				} else if (this.countdown > 1000) {
					if (this.logoSmall != null) {
						this.logoSmall = null;
					}

					if (this.logoLarge == null) {
						this.logoLarge = GameResources.loadImageFile("/logo_1.png");
					}

					if (this.logoLarge != null) {
						g.drawImage(this.logoLarge, 88, 110 - this.logoLarge.getHeight() / 2, 17);
					}
				} else {
					if (this.logoLarge != null) {
						this.logoLarge = null;
					}
					if (SpriteBank.sprites[25] == null)
						this.engine.getSpriteBank().loadSprite(25);
					SpriteBank.sprites[25].drawAligned(g, 0, 0, 0, 0, 0);
				}
				break;
			case 4:
				this.renderMenu(g);
				break;
			case 5:
				this.renderCarSelect(g);
				break;
			case 9:
				this.renderHelp(g);
				break;
			case 10:
				this.renderAbout(g);
				break;
			case 26:
				this.renderResults(g);
				break;
			case 35:
				this.drawBackdrop(g);
				this.drawQuestion(g, 15);
				break;
			case 39:
				this.renderTrackSelect(g);
				break;
			}

		} else {
			this.engine.drawProgressBar(g, this.exiting ? 0 : this.loadProgress);
		}
	}

	private void renderTrackSelect(Graphics g) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		this.drawBackdrop(g);
		this.drawTitle(g, 16);
		this.drawArrows(g);

		// The selected track always sits in the middle slot. For example, with cursor 1 and three
		// slots, iterator 1, 2, 3 gives iconIndex 1, 2, 0 and renderIndex 1, 2, 0: track 1 at x
		// 69, track 2 at 119 and track 0 at 19, wrapping around.
		for (int iterator = this.cursor; iterator < this.cursor + this.trackSlots.length; ++iterator) {
			int iconIndex = (iterator - this.cursor + 1) % this.trackSlots.length;
			int renderIndex = iterator % this.trackSlots.length;
			int iconX = this.iconX + this.slotSpacing * iconIndex;
			// Entries at or past the unlocked count use frame 3 in place of their own frame.
			if (renderIndex < this.engine.unlockedTracks) {
				SpriteBank.sprites[26].drawAligned(g, iconX, this.iconY, renderIndex, 0, 0);
			} else {
				SpriteBank.sprites[26].drawAligned(g, iconX, this.iconY, 3, 0, 0);
			}
		}

		g.setColor(this.highlightColor);
		this.engine.spriteBank.drawIcon(g, this.trackTitles[this.cursor], 68, this.footerY);
		this.engine.drawSoftKeys(g, true, true);
	}

	private void drawBackdrop(Graphics g) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		if (SpriteBank.sprites[25] == null) {
			g.setClip(0, 0, 176, 220);
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
		} else {
			SpriteBank.sprites[24].drawAligned(g, 0, 0, 0, 0, 0);
		}

	}

	private void drawTitle(Graphics g, int titleId) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		SpriteBank.sprites[34].drawAligned(g, 0, 20, 0, 0, 0);
		g.setColor(this.highlightColor);
		this.engine.spriteBank.drawIcon(g, titleId, 88, 20 + 12);
	}

	private void renderMenu(Graphics g) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		SpriteBank.sprites[24].drawAligned(g, 0, 0, 0, 0, 0);
		this.engine.drawMenu(g, this.menuIcons, this.cursor);
		this.engine.drawSoftKeys(g, true, false);
	}

	public void drawArrows(Graphics g) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		SpriteBank.sprites[35].drawAligned(g, this.arrowLeftX, this.arrowY, 2, 0, 0);
		SpriteBank.sprites[35].drawAligned(g, 174, this.arrowY, 3, 0, 24);
	}

	private void drawStatBar(Graphics g, int x, int y, int value, int barIndex) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		// The segments start at the engine's center X and are spaced 7 pixels apart; how many are
		// drawn depends on the scaled value, for example 93 filled segments gives 93 * 8 / 93 = 8
		// sprites.
		int barLeft = this.engine.getCenterX();
		int filledSegments = FixedMath.mul(value, 6094848) >> 16;

		for (int iterator = 0; iterator < filledSegments * 8 / 93; ++iterator) {
			SpriteBank.sprites[46].drawAligned(g, barLeft + iterator * 7, y, barIndex, 0, 0);
		}

	}

	private void renderCar(Graphics g, boolean highlighted, boolean animated, boolean drawStats) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		this.drawBackdrop(g);
		this.drawTitle(g, 15);
		this.drawArrows(g);

		g.setFont(GameCanvas.fontText);

		// Three rows of label and bar (speed, acceleration, handling), each lineSpacing below the
		// last, with the bar 4 pixels lower than its label.
		int rowY = this.statsStartY;
		if (drawStats) {
			g.setColor(16777215);
			this.engine.spriteBank.drawIcon(g, 17, this.labelX, rowY);
			this.drawStatBar(g, this.barX, rowY + 4, this.engine.getSpeedBar(this.shownCar), 0);
			rowY += this.lineSpacing;
			this.engine.spriteBank.drawIcon(g, 18, this.labelX, rowY);
			this.drawStatBar(g, this.barX, rowY + 4, this.engine.getAccelerationBar(this.shownCar), 1);
			rowY += this.lineSpacing;
			this.engine.spriteBank.drawIcon(g, 19, this.labelX, rowY);
			this.drawStatBar(g, this.barX, rowY + 4, this.engine.getHandlingBar(this.shownCar), 2);
			rowY += this.lineSpacing;
		}

		// This indexes carPortraits with shownCar, so it needs a car already shown; the
		// initial -1 or a released array would fail here.
		SpriteBank.sprites[this.carPortraits[this.shownCar]].drawAligned(g, this.engine.getCenterX(), this.portraitY, 0,
				0, 17);
		// Two outlines around the portrait: an inner one on the frame rectangle and an outer one a
		// pixel larger on every side.
		g.setColor(0);
		g.drawRect(this.frameLeft, this.frameTop, this.frameWidth, this.frameHeight);
		g.setColor(16291102);
		g.drawRect(this.frameLeft - 1, this.frameTop - 1, this.frameWidth + 2, this.frameHeight + 2);
	}

	private void renderCarSelect(Graphics g) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		this.renderCar(g, false, false, true);
		this.drawTitle(g, 15);
		this.engine.drawSoftKeys(g, true, true);
	}

	private void renderHelp(Graphics g) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		g.setFont(GameCanvas.fontText);
		this.engine.drawHelpPage(g, 21);
		SpriteBank.sprites[35].drawAligned(g, 88, 3, 0, 0, 17);
		SpriteBank.sprites[35].drawAligned(g, 88, 217, 1, 0, 33);
		this.engine.drawSoftKeys(g, false, true);
	}

	private void renderAbout(Graphics g) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		this.engine.renderMenuBackground(g);
		SpriteBank.sprites[44].drawAligned(g, 88, 50, 0, 0, 17);

		this.engine.drawSoftKeys(g, false, true);
	}

	private void renderResults(Graphics g) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		this.engine.renderMenuBackground(g);
		g.setColor(16777215);
		g.setFont(GameCanvas.fontText);
		// Shows the race position, the total time and the best lap held by the engine.
		g.drawString("名次:" + this.engine.position, 5, 60, 0);
		g.drawString("全程用时:" + GameCanvas.convertElapsedTimeString(this.engine.raceTotalTime), 5, 75, 0);
		g.drawString("单圈最快:" + GameCanvas.convertElapsedTimeString(this.engine.raceBestLap), 5, 90, 0);

		this.engine.drawSoftKeys(g, true, true);
	}

	private void drawQuestion(Graphics graphics, int headerResourceId) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		this.engine.renderMenuBackground(graphics);
		// Draws the question text with the engine's text helper, centered at x 88 from y 70.
		this.engine.drawTextLines(graphics, 18, 88, 70, 3);
		this.engine.drawSoftKeys(graphics, true, true);
	}

	public void handleInput(int key, int action) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		switch (this.state) {
		case 4:
			this.handleMainMenuKeys(key, action);
			break;
		case 5:
			this.handleCarSelectKeys(key, action);
			break;
		case 9:
		case 10:
			this.handlePageKeys(key, action);
			break;
		case 26:
			this.handleResultsKeys(key, action);
			break;
		case 35:
			this.handleExitKeys(key, action);
			break;
		case 39:
			this.handleTrackSelectKeys(key, action);
		}

	}

	private void handleTrackSelectKeys(int key, int action) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		// Track select uses key set 1 and wraps at three entries; moving only records trackChoice,
		// and confirm starts the race with three laps and queues state 32.
		switch (navigate(key, action, this.trackSlots.length, 1)) {
		case 1:
			// A track starts only when the chosen track is below the unlocked count; case 3 stores
			// the cursor as that choice.
			if (this.trackChoice < this.engine.unlockedTracks) {
				this.engine.setTrack(this.cursor);
				this.engine.setLapCount((byte) 3);
				this.engine.updateSelectionCaches(false, (byte) -1, (byte) -1);
				this.queueState((byte) 32);
			}
			break;
		case 2:
			this.cursor = 0;
			this.queueState((byte) 5);
			break;
		case 3:
			this.setTrackChoice(this.cursor);
		}

	}

	private void handleMainMenuKeys(int key, int action) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		// This switch is on the label value, not the position. Index 0 holds 5, so the quick race
		// starts with car 0 on track 1 with three laps.
		switch (this.navigate(key, action, this.menuLabels.length, 0)) {
		case 1:
			switch (this.menuLabels[this.cursor]) {
			case 5:
				this.engine.setSelectedCar(this.cursor);
				this.engine.setTrack((byte) 1);
				this.engine.setLapCount((byte) 3);
				this.engine.updateSelectionCaches(false, (byte) -1, (byte) -1);
				this.queueState((byte) 32);
				break;
			case 6:
				this.queueState((byte) 5);
				break;
			case 7:
				this.queueState((byte) 9);
				break;
			case 8:
				this.queueState((byte) 10);
				break;
			case 9:
				// The sound entries only toggle the player; no state is queued, though delayTimer
				// is still set.
				this.engine.soundPlayer.setSoundEnabled(false);
				break;
			case 10:
				this.engine.soundPlayer.setSoundEnabled(true);
				break;
			default:
				break;
			case 11:
				// The exit question is entered at once, not through the queue.
				this.changeState((byte) 35);
			}

			this.delayTimer = 10;
			break;
		}
	}

	// Returns 1 on confirm, 2 on back, 3 when the cursor moved, 4 on the extra key and 0 otherwise.
	private byte navigate(int key, int action, int count, int direction) {
		if (checkKeyA != Guard.table[18]) {
			return 0;
		}

		// Confirm also clears the confirm key flags, so a held key does not fire again on the next
		// screen.
		if ((key & 4128) != 0 || action == 6 || action == 9 || action == 2) {
			this.engine.resetActionState();
			this.engine.clearKeyFlags(4128);
			this.engine.getSoundPlayer().play(-1, 1);
			return 1;
		}

		if (action == 3 || action == 10 || action == 7) {
			this.engine.resetActionState();
			this.engine.getSoundPlayer().play(-1, 1);
			return 2;
		}

		// Bit 1 of direction picks which key masks mean next, previous and extra; bit 2 would
		// clamp the cursor at the ends instead of wrapping. The callers pass 0 or 1, so they wrap:
		// with count 4, next from 3 gives 0 and previous from 0 gives 3.
		int nextKeys = (direction & 1) != 0 ? 65600 : 16640;
		int previousKeys = (direction & 1) != 0 ? 32784 : 8196;
		int extraKeys = (direction & 1) != 0 ? 24836 : 98384;

		boolean nextPressed = (key & nextKeys) != 0;
		boolean previousPressed = (key & previousKeys) != 0;
		boolean extraPressed = (key & extraKeys) != 0;
		if (nextPressed) {
			this.engine.clearKeyFlags(nextKeys);
			++this.cursor;
			if (this.cursor >= count) {
				if ((direction & 2) != 0) {
					this.cursor = (byte) (count - 1);
				} else {
					this.cursor = 0;
				}
			}

			this.engine.getSoundPlayer().play(-1, 1);
			return 3;
		} else if (previousPressed) {
			this.engine.clearKeyFlags(previousKeys);
			--this.cursor;
			if (this.cursor < 0) {
				if ((direction & 2) != 0) {
					this.cursor = 0;
				} else {
					this.cursor = (byte) (count - 1);
				}
			}

			this.engine.getSoundPlayer().play(-1, 1);
			return 3;
		} else if (extraPressed) {
			// The extra keys are consumed without a sound and without moving the cursor.
			this.engine.clearKeyFlags(extraKeys);
			return 4;
		} else {
			return 0;
		}
	}

	private void handleCarSelectKeys(int key, int action) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		switch (this.navigate(key, action, carIndices.length, 1)) {
		case 1:
			// The cursor is reset and trackChoice is set to 0, so track selection always opens on
			// the first track.
			this.engine.setSelectedCar(this.cursor);
			this.cursor = 0;
			this.setTrackChoice(this.cursor);
			this.queueState((byte) 39);
			break;
		case 2:
			this.queueState((byte) 4);
			break;
		case 3:
			// The shown car follows the cursor, so the portrait and stat bars update as the player
			// moves.
			this.setShownCar(this.cursor);
		}

	}

	private void handlePageKeys(int key, int action) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		this.engine.handlePageInput(key, action);
		// The engine pages the text for other keys; action 3 leaves for the main menu.
		if (action == 3) {
			this.engine.resetActionState();
			this.queueState((byte) 4);
		}

	}

	private void handleExitKeys(int key, int action) {
		if (checkKeyA != Guard.table[18]) {
			return;
		}
		// Action 9 confirms the exit: nextScene -1 makes the exiting update quit the engine.
		// Actions 10 and 3 go back to the menu at once.
		if (action == 9) {
			this.engine.resetActionState();
			this.nextScene = -1;
			this.queueState((byte) 33);
		} else if (action == 10 || action == 3) {
			this.engine.resetActionState();
			this.changeState((byte) 4);
		}

	}

	private void handleResultsKeys(int key, int action) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		// Confirm keys or action 2 return to the menu with a click sound; action 3 returns
		// silently.
		if ((key & 4128) != 0 || action == 2) {
			this.engine.resetActionState();
			this.engine.clearKeyFlags(4128);
			this.engine.getSoundPlayer().play(-1, 1);
			this.queueState((byte) 4);
		} else if (action == 3) {
			this.engine.resetActionState();
			this.queueState((byte) 4);
		}

	}

	private void queueState(byte state) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		this.pendingState = state;
		this.hasPending = true;
	}

	private void changeState(byte state) {
		if (checkKeyB != Guard.table[19]) {
			return;
		}
		// Entering the same state again does nothing. Leaving the logo marks it shown, which makes
		// the next start open the results screen.
		if (this.state != state) {
			if (this.state == 2) {
				this.engine.logoShown = true;
			}

			switch (state) {
			case 2:
				// The countdown runs only after loading finishes (see updateState).
				this.countdown = 3000;
				this.engine.setActionStates(0, 0);
				break;
			case 4:
				this.cursor = 0;
				this.engine.setActionStates(7, 6);
				break;
			case 5:
				this.engine.setActionStates(3, 6);
				// This test is always true inside case 5, so the cursor always comes from the
				// engine's selected car.
				if (state == 5) {
					this.cursor = this.engine.getSelectedCar();
					if (this.shownCar != this.cursor) {
						this.setShownCar(this.cursor);
					}
				} else {
					this.cursor = 0;
				}
				break;
			case 9:
				this.engine.beginHelpPages();
				this.engine.setActionStates(3, 0);
				break;
			case 10:
				this.engine.beginAboutPages();
				this.engine.setActionStates(3, 0);
				break;
			case 26:
				this.engine.setActionStates(3, 2);
				break;
			case 32:
				this.engine.setActionStates(0, 0);
				break;
			case 33:
				this.engine.setActionStates(0, 0);
				this.exiting = true;
				break;
			case 35:
				this.engine.setActionStates(10, 9);
				this.engine.setTextArea(68, this.engine.getTextWidth());
			}

			this.state = state;
			// Key flags are cleared after every change, so a key still held from the old screen
			// does not act on the new one.
			this.engine.clearAllKeyFlags();
			this.engine.resetActionState();
		}
	}

	// Integrity keys: each method does nothing unless its key matches the shared table entry.
	public static int checkKeyA = 0x3ddc;

	public static int checkKeyB = 0x67f5;
}
