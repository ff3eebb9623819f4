/**
 * Car data for the four cars. Speeds, rates and angles are 16.16 fixed point; a speed is shown on the
 * HUD as its whole part, and a rate is per second of race time.
 */
public interface GameConfig {
    /**
     * Every per-car table below has one entry or row per car, in this order, and each topSpeeds
     * and accelerations row has gearCounts entries. 45 << 16 is 45.0, so that gear shows 45 on the
     * HUD. An acceleration of 70 << 16 adds 70 speed over one second. steerMax 58982 is about 0.9
     * radians.
     */
    int carCount = 4;

    // Car skins an opponent can wear.
    int skinCount = 4;

    // Gear count.
    byte[] gearCounts = { 6, 6, 6, 6 };

    // Top speed per gear.
    int[][] topSpeeds = {
            { 45 << 16, 80 << 16, 115 << 16, 150 << 16, 185 << 16, 220 << 16 },
            { 50 << 16, 88 << 16, 126 << 16, 164 << 16, 202 << 16, 240 << 16 },
            { 42 << 16, 75 << 16, 108 << 16, 140 << 16, 172 << 16, 205 << 16 },
            { 44 << 16, 78 << 16, 112 << 16, 146 << 16, 178 << 16, 212 << 16 } };

    // Acceleration per gear.
    int[][] accelerations = {
            { 70 << 16, 50 << 16, 36 << 16, 26 << 16, 18 << 16, 12 << 16 },
            { 60 << 16, 42 << 16, 30 << 16, 21 << 16, 15 << 16, 10 << 16 },
            { 85 << 16, 60 << 16, 44 << 16, 32 << 16, 22 << 16, 15 << 16 },
            { 72 << 16, 52 << 16, 37 << 16, 27 << 16, 19 << 16, 13 << 16 } };

    // Handling: how fast the car brakes.
    int[] handling = { 100 << 16, 80 << 16, 110 << 16, 130 << 16 };

    // Steering: how fast the wheel turns (radians per second).
    int[] steerAccel = { 131072, 117965, 144179, 170394 };

    // Steering: how fast the wheel returns to centre.
    int[] steerDecay = { 196608, 196608, 196608, 229376 };

    // Steering: the largest wheel angle.
    int[] steerMax = { 58982, 52429, 58982, 62259 };

    // Nitro recharge rate, start gear.
    int[][] nitroAndStartGear = { { 10 << 16, 0 }, { 10 << 16, 0 }, { 10 << 16, 0 }, { 10 << 16, 0 } };
}
