/*
 * Drives the main-menu jobs end to end, each test from a fresh start with saved records wiped,
 * through the logo and loading phases to the menu, then into car select, track select, help,
 * about, sound and exit. Every step goes through Game, which feeds key presses to the canvas and
 * advances time in 50 ms ticks, so each assertion sees the state the tick loop left after the
 * press and its release. Internal fields are read by reflection where the game exposes no getter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The menu jobs, each run from a start the way a player runs it. */
public class MenuJobsTest {
    @Test
    public void startShowsTheLogosThenLoadsThenTheMenu() throws Exception {
        Game game = Game.fresh();
        // State 2 holds through the first two seconds and logoShown is still false, so loading has
        // not begun before the logo phase ends.
        assertEquals(2, game.state());
        game.advance(2000);
        assertEquals(2, game.state());
        assertFalse(game.canvas.logoShown);
        game.runUntilState(4);
        assertTrue(game.canvas.logoShown);
        // Reaching state 4 needs a finished load: progress sits at 100 and every sprite the
        // scene's load list names is already in the bank.
        assertEquals(100, game.scene().loadProgress);
        int[] loadList = ((GameScene) game.scene()).loadList;
        for (int i = 0; i < loadList.length; i++) {
            assertNotNull(SpriteBank.sprites[loadList[i]]);
        }
    }

    /**
     * The timeout guards runUntilState and advance, which would otherwise spin on a load that
     * never finishes.
     */
    @Test(timeout = 60000)
    public void aSpriteThatFailsToLoadIsTriedAgainOnTheNextStep() throws Exception {
        Game game = Game.fresh();
        SpriteBank bank = game.canvas.spriteBank;
        int progress = game.scene().loadProgress;
        // A bank whose every load fails: five seconds of ticks must leave progress where it was,
        // and putting the real bank back must let loading resume from that point.
        game.canvas.spriteBank = new SpriteBank() {
            public boolean loadSprite(int n) {
                return false;
            }
        };
        game.advance(5000);
        assertEquals(progress, game.scene().loadProgress);
        game.canvas.spriteBank = bank;
        game.runUntilState(4);
        assertEquals(4, game.state());
    }

    @Test
    public void menuCursorWrapsBothWays() throws Exception {
        Game game = Game.atMenu();
        // Up from entry 0 wraps to the last entry, 5; the DOWN key code then wraps from 5 back to
        // 0, and two '8' presses step 0 to 2.
        game.press('2');
        assertEquals(5, Game.number(game.scene(), "cursor"));
        game.press(game.canvas.getKeyCode(Canvas.DOWN));
        assertEquals(0, Game.number(game.scene(), "cursor"));
        game.press('8');
        game.press('8');
        assertEquals(2, Game.number(game.scene(), "cursor"));
    }

    @Test
    public void carSelectShowsFourCarsWithTheirOwnBars() throws Exception {
        Game game = Game.atMenu();
        game.choose(1);
        assertEquals(5, game.state());
        game.press('6');
        game.press('6');
        assertEquals(2, Game.number(game.scene(), "shownCar"));
        assertNotNull(SpriteBank.sprites[((GameScene) game.scene()).carPortraits[2]]);
        // Each of the six pairs of cars must differ in at least one of speed, acceleration or
        // handling bar.
        for (int car = 0; car < 4; car++) {
            for (int other = car + 1; other < 4; other++) {
                assertFalse(game.canvas.getSpeedBar(car) == game.canvas.getSpeedBar(other)
                        && game.canvas.getAccelerationBar(car) == game.canvas.getAccelerationBar(other)
                        && game.canvas.getHandlingBar(car) == game.canvas.getHandlingBar(other));
            }
        }
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
        game.choose(1);
        // Re-entering car select starts on car 0 again, so one '4' wraps left to car 3, which
        // LEFT_SOFT confirms into track select, state 39.
        game.press('4');
        game.press(Game.LEFT_SOFT);
        assertEquals(39, game.state());
        assertEquals(3, game.canvas.getSelectedCar());
    }

    @Test
    public void aLockedTrackIsRefusedAndAnUnlockedOneStarts() throws Exception {
        Game game = Game.atMenu();
        game.choose(1);
        // On a fresh start only the first track is unlocked: '6' moves to the second, and '5' on
        // it leaves the game in track select.
        game.press('5');
        assertEquals(39, game.state());
        game.press('6');
        game.press('5');
        assertEquals(39, game.state());
        // Back to car select and on again: the cursor is on the first track, and it starts.
        game.press(Game.RIGHT_SOFT);
        assertEquals(5, game.state());
        game.press('5');
        game.press('5');
        assertEquals(0, game.canvas.getTrack());
        assertTrue(game.race() instanceof RaceScreen);
    }

    @Test
    public void helpPagesTurnWithUpAndDown() throws Exception {
        Game game = Game.atMenu();
        game.choose(2);
        assertEquals(9, game.state());
        int pages = Game.number(game.canvas, "pageCount");
        assertTrue(pages > 1);
        // One press more than there are pages checks that down stops on the last page instead of
        // wrapping; the up presses likewise stop on page 0.
        for (int i = 0; i < pages + 1; i++) {
            game.press('8');
        }
        assertEquals(pages - 1, Game.number(game.canvas, "page"));
        game.press('2');
        assertEquals(pages - 2, Game.number(game.canvas, "page"));
        for (int i = 0; i < pages; i++) {
            game.press('2');
        }
        assertEquals(0, Game.number(game.canvas, "page"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
    }

    @Test
    public void aboutOpensAndGoesBack() throws Exception {
        Game game = Game.atMenu();
        game.choose(4);
        assertEquals(10, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
    }

    @Test
    public void soundEntryFlipsAndSoundPlaysOnlyWhileOn() throws Exception {
        Game game = Game.atMenu();
        int[] labels = (int[]) Game.get(game.scene(), "menuLabels");
        // Label 9 is shown while sound is on and 10 while off; the label array is read once and
        // still reflects each toggle, so the scene changes it in place.
        assertEquals(9, labels[3]);
        game.choose(3);
        assertFalse(game.canvas.soundPlayer.enabled);
        assertEquals(10, labels[3]);
        // A play request while sound is off must not start the sound; after '5' flips it back on,
        // the same request plays.
        game.canvas.soundPlayer.play(0, 1);
        assertFalse(game.canvas.soundPlayer.isPlaying(0));
        game.press('5');
        assertTrue(game.canvas.soundPlayer.enabled);
        assertEquals(9, labels[3]);
        game.canvas.soundPlayer.play(0, 1);
        assertTrue(game.canvas.soundPlayer.isPlaying(0));
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Game game = Game.atMenu();
        game.choose(5);
        assertEquals(35, game.state());
        // The first text line must be exactly the exit prompt; RIGHT_SOFT declines and returns to
        // the menu, LEFT_SOFT accepts.
        assertEquals("确定要退出游戏吗？", GameCanvas.textLines[0]);
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
        game.choose(5);
        assertEquals(35, game.state());
        game.press(Game.LEFT_SOFT);
        game.awaitExit();
        assertTrue((Boolean) Game.get(game.midlet, "destroyed"));
        // Ending the MIDlet releases the sprite at index 24 and leaves a saved profile record
        // behind.
        assertNull(SpriteBank.sprites[24]);
        assertNotEquals(null, game.canvas.loadRecord(game.canvas.profileStoreName));
    }
}
