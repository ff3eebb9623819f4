/*
 * Checks single race rules by calling RaceScreen, Track and Racer members directly, mostly through
 * reflection, instead of driving with keys. One race is started from the menu before all tests and
 * is shared by them, as is its player; each test sets the positions, speeds, gears and lanes it
 * relies on, because other tests change them and the test order is not fixed. Times and distances
 * are 16.16 fixed-point, with SECOND as one unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race rests on, checked on a race started from the menu. */
public class RaceRulesTest {
    private static final int SECOND = 65536;

    private static RaceScreen race;

    private static Racer player;

    @BeforeClass
    public static void startRace() throws Exception {
        Game game = Game.atMenu();
        game.choose(0);
        race = game.race();
        player = (Racer) Game.get(race, "player");
    }

    private static int segmentWithCurve(boolean curved) {
        for (int s = 0; s < race.track.segmentCount; s++) {
            if ((race.track.curveRate[s] > 0) == curved) {
                return s;
            }
        }
        return -1;
    }

    @Test
    public void theGridRunIsLapZeroAndUntimedAndTheThirdLapFinishes() throws Exception {
        // A racer made for the check so the shared race's own racers are left alone, apart from
        // the rank slot it lands in.
        Racer racer = new Racer();
        racer.lapTime = 4 * SECOND;
        // The first crossing only ends the grid run: lap stays 0, no time is added and the 4
        // seconds already on the clock are carried into lap 1.
        race.onLapCompleted(racer);
        assertEquals(0, racer.lap);
        assertEquals(0, racer.totalTime);
        assertEquals(4 * SECOND, racer.lapTime);
        for (int lap = 1; lap <= 3; lap++) {
            assertFalse(racer.finished);
            racer.lapTime += 20 * SECOND;
            race.onLapCompleted(racer);
            assertEquals(0, racer.lapTime);
        }
        assertTrue(racer.finished);
        // Lap 1 ends at 4 plus 20 seconds and laps 2 and 3 at 20 each, giving 24 + 20 + 20 = 64
        // seconds, after which the racer ranks first.
        assertEquals(64 * SECOND, racer.totalTime);
        assertSame(racer, ((Racer[]) Game.get(race, "racersByRank"))[0]);
    }

    @Test
    public void aTieAtTheLineGoesToThePlayer() throws Exception {
        Racer[] rank = (Racer[]) Game.get(race, "racersByRank");
        Racer other = new Racer();
        other.totalTime = 90 * SECOND;
        player.totalTime = 90 * SECOND;
        rank[0] = other;
        rank[1] = player;
        // With equal totals the player is moved ahead and finishCount stays 0; one second slower,
        // the order is left alone and finishCount becomes 1.
        Game.call(race, "fixFinishOrder");
        assertSame(player, rank[0]);
        assertEquals(0, Game.number(race, "finishCount"));
        player.totalTime = 91 * SECOND;
        rank[0] = other;
        rank[1] = player;
        Game.call(race, "fixFinishOrder");
        assertEquals(1, Game.number(race, "finishCount"));
    }

    @Test
    public void trackDepthWrapsOverTheLapAndTheGridLiesBeforeTheLine() {
        Track track = race.track;
        int lap = track.length << 16;
        // Measuring from 10 units before the line to 20 units past it wraps over the lap: 10 + 20
        // = 30.
        assertEquals(30 << 16, track.depthOf(lap - (10 << 16), 20 << 16));
        assertTrue(track.depthOf(100 << 16, 90 << 16) > track.rowDepth[0]);
        Racer racer = new Racer();
        // A distance past one full lap is placed in the last segment, with segment 0 as the next
        // one.
        racer.distance = lap + (10 << 16);
        track.placeRacer(racer);
        assertEquals(track.segmentCount - 1, racer.segment);
        assertEquals(0, racer.nextSegment);
        // Addition binds tighter than the shift, so this is segment 2's start plus one unit, in
        // fixed point.
        racer.distance = track.segmentStart[2] + 1 << 16;
        track.placeRacer(racer);
        assertEquals(2, racer.segment);
        for (int i = 1; i < track.items.length; i++) {
            assertTrue(track.items[i - 1].distance <= track.items[i].distance);
        }
    }

    @Test
    public void theCameraFiveUnitsBackStepsIntoTheSegmentBehind() throws Exception {
        player.segment = 3;
        // The player stands 2 units into segment 3; the camera sits 5 units back at start minus 3,
        // which is in segment 2. At 2 units into segment 0 the same step wraps to length minus 3
        // in the last segment.
        player.distance = race.track.segmentStart[3] + 2 << 16;
        Game.call(race, "updateViewport");
        assertEquals(2, race.cameraSegment);
        assertEquals(race.track.segmentStart[3] - 3 << 16, race.cameraZ);
        player.segment = 0;
        player.distance = 2 << 16;
        Game.call(race, "updateViewport");
        assertEquals(race.track.segmentCount - 1, race.cameraSegment);
        assertEquals(race.track.length - 3 << 16, race.cameraZ);
    }

    @Test
    public void gearsCapSpeedAndShiftUpOnlyNearTheirTop() {
        // A curve rate of 4 maps to a lower gear than a rate of 1.
        assertTrue(race.track.gearForCurve(4) < race.track.gearForCurve(1));
        Racer racer = new Racer();
        racer.setAcceleration(GameConfig.accelerations[0]);
        racer.setHandling(GameConfig.handling[0]);
        racer.coasting = true;
        racer.setGear(0);
        // From standstill the shift up is refused; after 40 updates of a tenth of a second the
        // speed has reached first gear's cap exactly, and the shift is then accepted.
        racer.shiftUp();
        assertEquals(0, racer.getGear());
        for (int i = 0; i < 40; i++) {
            racer.update(SECOND / 10);
        }
        assertEquals(racer.gearTopSpeed(0), racer.speed);
        racer.shiftUp();
        assertEquals(1, racer.getGear());
        racer.speed = racer.gearTopSpeed(4);
        // Dropping from fourth-gear speed into second slows the car gradually, not at once; ten
        // more seconds bring it down to second gear's cap.
        racer.setGear(2);
        racer.update(SECOND / 10);
        assertTrue(racer.speed < racer.gearTopSpeed(4) && racer.speed > racer.gearTopSpeed(2));
        racer.update(10 * SECOND);
        assertEquals(racer.gearTopSpeed(2), racer.speed);
    }

    @Test
    public void thePlayerChangesDownBeforeACurve() throws Exception {
        int curve = segmentWithCurve(true);
        player.segment = curve - 1;
        player.nextSegment = curve;
        // Clearing the last shift segment lets updateGears change gear again; the car is 100 units
        // before the curve in fifth at full speed and must end in the gear the curve's rate asks
        // for.
        player.lastShiftSegment = -1;
        player.distance = race.track.segmentStart[curve] - 100 << 16;
        player.speed = player.gearTopSpeed(5);
        player.setGear(5);
        Game.call(race, "updateGears");
        assertEquals(race.track.gearForCurve(race.track.curveRate[curve]), player.getGear());
    }

    @Test
    public void aCurvePullsTheCarOutwardAndOffRoadItBrakes() throws Exception {
        player.segment = segmentWithCurve(true);
        player.lane = 0;
        player.setGear(5);
        player.speed = player.gearTopSpeed(5);
        // One second in a positive-rate curve at top speed must carry the car more than a tenth of
        // a unit to the negative side.
        for (int i = 0; i < 10; i++) {
            race.updateLateral(SECOND / 10);
        }
        assertTrue(player.lane < -SECOND / 10);

        player.segment = segmentWithCurve(false);
        // A lane of 80000 is past one unit from the centre on a straight, which counts as off
        // road.
        player.lane = 80000;
        race.updateLateral(0);
        assertTrue((Boolean) Game.get(race, "offRoad"));
        // With the same input, the car brakes off road at the speed left from the curve, but
        // accelerates when its speed is 90 units.
        race.handleInput(0x4100, 0);
        assertTrue(player.braking && !player.accelerating);
        player.speed = 90 << 16;
        race.handleInput(0x4100, 0);
        assertTrue(player.accelerating && !player.braking);
    }

    @Test
    public void bumpingACarAheadSlowsAndPushesThePlayer() throws Exception {
        for (int i = 0; i < race.racers.length; i++) {
            // Racers are spread 1000 units apart in the centre lane so that only the chosen pair
            // can touch.
            race.racers[i].distance = i * 1000 << 16;
            race.racers[i].lane = 0;
        }
        Racer ahead = race.racers[race.racers.length - 1] == player ? race.racers[0] : race.racers[race.racers.length - 1];
        player.distance = ahead.distance - (5 << 16);
        player.lane = 1000;
        player.segment = segmentWithCurve(false);
        ahead.segment = player.segment;
        player.speed = 150 << 16;
        ahead.speed = 100 << 16;
        // Re-sorted so the ranking follows the distances just set before collisions are checked.
        Game.call(race, "sortByPosition");
        Game.call(race, "checkCollisions", SECOND / 10);
        // Five units behind at 150 against 100, only 1000 sixteen-bit units off the other car's
        // lane, the player's speed is halved to 75 and it gets a sideways push.
        assertEquals(75 << 16, player.speed);
        assertTrue(Game.number(race, "steerAmount") > 0);

        player.speed = 150 << 16;
        // Half a unit to the side the cars no longer overlap, so the same check leaves 150
        // unchanged.
        player.lane = SECOND / 2;
        Game.call(race, "checkCollisions", SECOND / 10);
        assertEquals(150 << 16, player.speed);
    }
}
