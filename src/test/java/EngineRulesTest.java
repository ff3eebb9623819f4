/*
 * Checks engine rules through a fresh Game per test: how presses and releases become
 * GameCanvas.controlInputState and controlActionState bits on a tick, how wrapText splits lines,
 * how Sprite.drawClipped clips a mirrored region at the screen edges, how times turn into digits
 * and strings, and how records, unlocks and results behave.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The engine rules the jobs rest on: keys, text, time digits and records. */
public class EngineRulesTest {
    @Test
    public void keysSetTheirBitsAndReleasesClearThemAfterTheTick() throws Exception {
        // The logo screen takes no keys, so the bits stay as the engine leaves them.
        GameCanvas canvas = Game.fresh().canvas;
        // A press sets its bit on the next advance; here '#' sets bit 10.
        canvas.keyPressed('#');
        canvas.advance(50);
        assertEquals(1 << 10, GameCanvas.controlInputState);
        // '3' is pressed and released within one tick and leaves no bit afterwards, while the held
        // '#' keeps its bit.
        canvas.keyPressed('3');
        canvas.keyReleased('3');
        canvas.advance(50);
        assertEquals(1 << 10, GameCanvas.controlInputState);
        canvas.keyReleased('#');
        canvas.advance(50);
        assertEquals(0, GameCanvas.controlInputState);

        // After setActionStates(3, 6), holding the left soft key gives action state 6, and
        // releasing it gives 0.
        canvas.setActionStates(3, 6);
        canvas.keyPressed(Game.LEFT_SOFT);
        canvas.advance(50);
        assertEquals(6, GameCanvas.controlActionState);
        canvas.keyReleased(Game.LEFT_SOFT);
        canvas.advance(50);
        assertEquals(0, GameCanvas.controlActionState);

        // Only eight events fit in one tick.
        int[] keys = { '1', '2', '4', '6', '7', '8', '9', '0', '*' };
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
        canvas.advance(50);
        // 0x3d7 has eight bits set (0, 1, 2, 4, 6, 7, 8, 9), so one of the nine presses leaves no
        // bit.
        assertEquals(0x3d7, GameCanvas.controlInputState);
    }

    @Test
    public void textBreaksAtTheMarkAndWrapsAtSpacesToTheWidth() throws Exception {
        Game.fresh();
        // The '||' mark forces a break; wrapText returns the line count and leaves the lines in
        // textLines.
        assertEquals(2, GameCanvas.wrapText("ab||cd", 160, 0));
        assertEquals("ab", GameCanvas.textLines[0]);
        assertEquals("cd", GameCanvas.textLines[1]);
        // A width one pixel short of "alpha beta g" forces the wrap at the space before "gamma".
        int width = GameCanvas.fontText.stringWidth("alpha beta g") - 1;
        assertEquals(2, GameCanvas.wrapText("alpha beta gamma", width, 0));
        assertEquals("alpha beta", GameCanvas.textLines[0]);
        assertEquals("gamma", GameCanvas.textLines[1]);
    }

    @Test
    public void aMirroredRegionClipsItsRowsAtTheBottomAndTopEdges() throws Exception {
        Game.fresh();
        int[] rows = new int[4 * 20];
        for (int i = 0; i < rows.length; i++) {
            // Row r of the 4x20 source is opaque with value r*10, so a read pixel tells which
            // source row landed there.
            rows[i] = 0xff000000 | (i / 4) * 10;
        }
        Image source = Image.createRGBImage(rows, 4, 20, false);
        Image screen = Image.createImage(176, 220);
        int[] pixel = new int[1];
        Sprite.drawClipped(screen.getGraphics(), source, 10, 210, 0, 0, 4, 20, 8192);
        screen.getRGB(pixel, 0, 1, 10, 210, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);
        Sprite.drawClipped(screen.getGraphics(), source, 10, -5, 0, 0, 4, 20, 8192);
        screen.getRGB(pixel, 0, 1, 10, 0, 1, 1);
        assertEquals(50, pixel[0] & 0xffffff);
    }

    @Test
    public void timesBecomeMinutesSecondsAndHundredths() {
        // 125.5 seconds in 16.16 is 2 minutes, 5 seconds and 50 hundredths; 10 stands between the
        // fields.
        int time = (125 << 16) + 32768;
        assertArrayEquals(new byte[] { 0, 2, 10, 0, 5, 10, 5, 0 }, GameCanvas.convertElapsedTime(time));
        assertEquals("02:05:50", GameCanvas.convertElapsedTimeString(time));
        // 208 splits into its decimal digits, most significant first.
        assertArrayEquals(new byte[] { 2, 0, 8 }, GameCanvas.convertNumber(208));
    }

    @Test
    public void recordsKeepTheBestAndUnlockOnlyTheNextTrack() throws Exception {
        GameCanvas canvas = Game.fresh().canvas;
        canvas.updateSelectionCaches(false, (byte) -1, (byte) -1);
        canvas.setPosition(1);
        canvas.setTrack((byte) 0);
        // A first time on track 0 sets the record and raises unlockedTracks from 1 to 2.
        canvas.setRaceTime(60 << 16);
        assertTrue(canvas.bestRaceTimeBroken);
        assertEquals(2, canvas.unlockedTracks);
        // A slower 70 seconds leaves both the 60-second record and the unlock count as they were.
        canvas.setRaceTime(70 << 16);
        assertFalse(canvas.bestRaceTimeBroken);
        assertEquals(60 << 16, canvas.bestRaceTime);
        assertEquals(2, canvas.unlockedTracks);
        canvas.setBestLap(20 << 16);
        // A slower 25-second lap leaves bestLapBroken false and keeps the 20-second best.
        canvas.setBestLap(25 << 16);
        assertFalse(canvas.bestLapBroken);
        assertEquals(20 << 16, canvas.bestLap);

        // Lowering unlockedTracks between save and load shows the count comes back from the record
        // store.
        canvas.saveGlobalSettings();
        canvas.unlockedTracks = 1;
        canvas.loadGlobalSettings();
        assertEquals(2, canvas.unlockedTracks);

        Racer[] field = { new Racer(), new Racer(), new Racer() };
        for (int i = 0; i < field.length; i++) {
            field[i].totalTime = 80 << 16;
        }
        // With all three totals equal at 80 seconds, setResults still leaves them strictly
        // increasing in array order.
        canvas.setResults(field);
        assertTrue(field[0].totalTime < field[1].totalTime && field[1].totalTime < field[2].totalTime);
    }
}
