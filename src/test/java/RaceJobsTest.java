/*
 * Plays races the way a player does, starting from the menu, holding keys and advancing time, then
 * checks driving, lane changes, nitro, pausing, results and saved progress. Game.race waits until
 * the start lights have counted down, so every test begins with the race already running. Speeds
 * and distances are 16.16 fixed-point, which is why thresholds are written as a whole number
 * shifted left by 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race jobs, from the menu to the results screen, run the way a player runs them. */
public class RaceJobsTest {
    /**
     * The player's racer is the one whose type is 1; null is returned when no racer has that type.
     */
    private static Racer player(RaceScreen race) {
        for (int i = 0; i < race.racers.length; i++) {
            if (race.racers[i].getType() == 1) {
                return race.racers[i];
            }
        }
        return null;
    }

    @Test
    public void menuStartRacesTheFirstCarOnTheRainyTrack() throws Exception {
        Game game = Game.atMenu();
        // Menu entry 0 skips car and track select and starts track 1 with car 0, three laps, rain
        // and seven racers.
        game.choose(0);
        RaceScreen race = game.race();
        assertEquals(1, game.canvas.getTrack());
        assertEquals(0, game.canvas.getSelectedCar());
        assertEquals(3, game.canvas.getLapCount());
        assertTrue(race.raining);
        assertEquals(7, race.racers.length);
    }

    @Test
    public void aWholeRaceEndsOnTheResultsAndUnlocksTheNextTrack() throws Exception {
        Game game = Game.atMenu();
        game.choose(1);
        // '6' picks car 1, the first '5' confirms it and the second starts track 0, the only track
        // open on a fresh start.
        game.press('6');
        game.press('5');
        game.press('5');
        RaceScreen race = game.race();
        Racer player = player(race);
        int start = player.distance;
        int[] lanes = new int[race.racers.length];
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = race.racers[i].lane;
        }
        // The accelerate key stays down for the whole race; only press and release around it would
        // let go after 350 ms.
        game.canvas.keyPressed('8');
        game.advance(20000);
        assertTrue(player.speed > 100 << 16);
        assertTrue(player.lap >= 0 && player.distance != start);
        boolean laneChanged = false;
        for (int i = 0; i < lanes.length; i++) {
            // Only racers of type 2 count, and at least one of them must have left the lane it
            // started in.
            laneChanged |= race.racers[i].getType() == 2 && race.racers[i].lane != lanes[i];
        }
        assertTrue(laneChanged);
        // Up to 200 seconds in one-second steps, until the race scene gives way to a GameScene,
        // which happens once the race is over.
        for (int t = 0; t < 200000 && !(game.scene() instanceof GameScene); t += 1000) {
            game.advance(1000);
        }
        game.canvas.keyReleased('8');
        game.advance(500);
        assertEquals(26, game.state());
        assertEquals(2, game.canvas.unlockedTracks);
        // The best lap must be positive and at most a second above the average of three laps; for
        // example a 90-second race allows a best lap under 31 seconds.
        assertTrue(game.canvas.raceBestLap > 0 && game.canvas.raceBestLap < game.canvas.raceTotalTime / 3 + 65536);
        assertTrue(game.canvas.position >= 1 && game.canvas.position <= 7);
        for (int i = 0; i < race.racers.length; i++) {
            assertTrue(race.racers[i].finished);
        }
        int record = game.canvas.raceTotalTime;

        // Saved progress survives an exit and a restart.
        game.press('5');
        game.choose(5);
        game.press(Game.LEFT_SOFT);
        game.awaitExit();
        Game again = Game.restart();
        assertEquals(2, again.canvas.unlockedTracks);
        assertEquals(record, again.canvas.bestRaceTime);
        assertEquals(1, again.canvas.playCount);
        assertEquals(game.canvas.raceBestLap, again.canvas.bestLap);
    }

    // Holds accelerate until the player is on the road, in or out of a curve as asked, with some charge.
    private static boolean driveUntil(Game game, RaceScreen race, Racer player, boolean curve) throws Exception {
        // Gives up after two simulated minutes. On a straight it waits for top gear above fifteen
        // sixteenths of the top speed; in a curve 80 units of speed are enough, and in both cases
        // the car must be on the road with more than 60 units of nitro charge.
        for (int t = 0; t < 120000; t += 50) {
            boolean inCurve = race.track.curveRate[player.segment] != 0;
            if (inCurve == curve && !(Boolean) Game.get(race, "offRoad") && Game.number(race, "nitroCharge") > 60 << 16
                    && (curve ? player.speed >= 80 << 16 : player.isTopGear() && player.speed > player.maxSpeed() * 15 / 16)) {
                return true;
            }
            game.advance(50);
        }
        return false;
    }

    @Test
    public void fiveFiresTheNitroOnAStraightButNotInACurveAtSpeed() throws Exception {
        Game game = Game.atMenu();
        game.choose(0);
        RaceScreen race = game.race();
        Racer player = player(race);
        game.canvas.keyPressed('8');
        assertTrue(driveUntil(game, race, player, false));
        // The opponents drop far back, so that no bump cuts the burn short.
        int back = player.distance - (2000 << 16);
        for (int i = 0; i < race.racers.length; i++) {
            if (race.racers[i] != player) {
                race.racers[i].distance = back < 0 ? back + (race.track.length << 16) : back;
                race.track.placeRacer(race.racers[i]);
            }
        }
        int charge = Game.number(race, "nitroCharge");
        game.press('5');
        assertTrue(Game.number(race, "nitroCharge") < charge);
        int peak = 0;
        // The burn is followed for at most five seconds, keeping the highest speed seen, which
        // must pass the car's normal top speed.
        for (int t = 0; t < 5000 && (Boolean) Game.get(race, "nitroActive"); t += 50) {
            game.advance(50);
            peak = Math.max(peak, player.speed);
        }
        assertTrue(peak > player.maxSpeed());
        assertFalse((Boolean) Game.get(race, "nitroActive"));

        assertTrue(driveUntil(game, race, player, true));
        // The same key in a curve at speed must not start a burn.
        game.press('5');
        assertFalse((Boolean) Game.get(race, "nitroActive"));
        game.canvas.keyReleased('8');
    }

    @Test
    public void pauseMenuResumesTogglesSoundShowsHelpAndQuits() throws Exception {
        Game game = Game.atMenu();
        game.choose(0);
        RaceScreen race = game.race();
        // Losing the display pauses the race; RIGHT_SOFT resumes and LEFT_SOFT opens the pause
        // menu again.
        game.canvas.hideNotify();
        assertTrue((Boolean) Game.get(race, "paused"));
        game.canvas.showNotify();
        game.press(Game.RIGHT_SOFT);
        assertFalse((Boolean) Game.get(race, "paused"));
        game.press(Game.LEFT_SOFT);
        assertTrue((Boolean) Game.get(race, "paused"));
        game.press('8');
        // The second pause entry toggles sound off and its label switches to 10, the same off
        // label the main menu uses.
        game.press('5');
        assertFalse(game.canvas.soundPlayer.enabled);
        assertEquals(10, ((int[]) Game.get(race, "menuLabels"))[1]);
        game.press('8');
        game.press('5');
        // The third entry opens help as screen state 2, '8' turns to page 1, and RIGHT_SOFT
        // returns to the pause menu, state 1, whose fourth entry leaves for the main menu.
        assertEquals(2, Game.number(race, "screenState"));
        game.press('8');
        assertEquals(1, Game.number(game.canvas, "page"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(1, Game.number(race, "screenState"));
        game.press('8');
        game.press('5');
        game.advance(500);
        assertEquals(4, game.state());
    }
}
