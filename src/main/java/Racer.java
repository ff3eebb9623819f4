/**
 * A car in the race: the player (type 1) or an opponent (type 2). Speed, distance, lane and times are
 * 16.16 fixed point, and a time step of 65536 is about one second. lap starts at -1: the run from the
 * grid to the first line crossing is lap 0 and is not timed.
 */
public class Racer extends Item {
    // How much a car rolling without throttle slows per second.
    private static final int DRAG = 30 << 16;

    public int speed;

    public int segment;

    public int nextSegment;

    public int lap = -1;

    public int lapTime;

    public int raceTime;

    public int totalTime;

    public boolean finished;

    public boolean accelerating;

    public boolean braking;

    public boolean coasting;

    public boolean shifting;

    public boolean autoShift;

    public int id;

    public int style;

    public int skin;

    public int targetLane;

    public int laneSpeed;

    public int laneAccel;

    public int aiTimer;

    public int aiInterval;

    public int lastShiftSegment = -1;

    // An opponent's share of the car's top speeds.
    public int topSpeedFactor = 65536;

    // Track units covered per unit of speed.
    public int speedScale = 86508;

    public int distScale = 65536;

    public int powerFactor = 65536;

    public int gripFactor = 65536;

    private int rank;

    private int gear;

    private int gearCount;

    private int[] topSpeeds;

    private int[] acceleration;

    private int handling;

    private boolean nitro;

    // An opponent: once released from the grid it drives itself within its topSpeedFactor.
    public Racer() {
        // 98304 is 1.5 in 16.16 for both the AI interval and the lane acceleration.
        this(GameCanvas.getGUI(), 2);
        this.aiInterval = 98304;
        this.laneAccel = 98304;
    }

    // The player.
    public Racer(RaceScreen screen) {
        this(screen.engine, 1);
    }

    // Gears come from the selected car's values that GameCanvas cached.
    private Racer(GameCanvas engine, int type) {
        this.type = type;
        this.topSpeeds = engine.getCachedTopSpeeds();
        // gearCount starts at the cached table's length. setGearCount can set it lower.
        this.gearCount = this.topSpeeds.length;
    }

    public void setGearCount(int count) {
        this.gearCount = count;
    }

    public void setAcceleration(int[] acceleration) {
        this.acceleration = acceleration;
    }

    public void setHandling(int handling) {
        this.handling = handling;
    }

    public void setNitro(boolean on) {
        this.nitro = on;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return this.rank;
    }

    public byte getGear() {
        return (byte) this.gear;
    }

    public int getGearSlot() {
        return this.gear;
    }

    public void setGear(int gear) {
        // The gear is clamped to 0..gearCount-1, so 9 with six gears becomes 5 and -1 becomes 0.
        this.gear = Math.max(0, Math.min(gear, this.gearCount - 1));
    }

    // Changes gear after a bump and lets the gearbox look at the road ahead again.
    public void shiftToGear(int gear) {
        this.setGear(gear);
        this.lastShiftSegment = -1;
    }

    public boolean isTopGear() {
        return this.gear >= this.gearCount - 1;
    }

    // Moves up a gear once the current gear is within 1/16 of its top speed.
    public void shiftUp() {
        int top = this.gearTopSpeed(this.gear);
        // With a top of 150.0, the shift comes at 140.625 (150 - 9.375). The top gear never
        // shifts.
        if (!this.isTopGear() && this.speed >= top - (top >> 4)) {
            this.gear++;
        }
    }

    public int gearTopSpeed(int gear) {
        // A topSpeedFactor of 65536 is 1.0. 49152 gives three quarters of each top speed.
        return FixedMath.mul(this.topSpeeds[gear], this.topSpeedFactor);
    }

    public int maxSpeed() {
        return this.gearTopSpeed(this.gearCount - 1);
    }

    public int speedRatio() {
        return this.speedRatioAt(this.speed);
    }

    public int speedRatioAt(int speed) {
        // 65536 means the top gear's top speed. Nitro can push the ratio above that.
        return FixedMath.div(speed, this.maxSpeed());
    }

    public void update(int step) {
        int top = this.gearTopSpeed(this.gear);
        if (this.nitro) {
            // Nitro raises the top speed by a quarter, so 220 becomes 275.
            top += top >> 2;
        }
        if (this.braking) {
            // Braking is checked first, so it wins over the throttle. A step can take speed below
            // zero, and the clamp below catches that.
            this.speed -= FixedMath.mul(FixedMath.mul(this.handling, this.gripFactor), step);
        } else if (this.speed > top) {
            // Above the gear's top speed, after a downshift, the engine brakes the car down to it.
            this.speed = Math.max(top, this.speed - FixedMath.mul(this.handling, step));
        } else if (this.accelerating || this.type == 2 && this.coasting) {
            // setAcceleration must have been called first. At 70.0 with a step of 32768 (half a
            // second), the gain is 35.0.
            int gain = FixedMath.mul(FixedMath.mul(this.acceleration[this.gear], this.powerFactor), step);
            this.speed = Math.min(top, this.speed + gain);
        } else if (this.coasting) {
            this.speed -= FixedMath.mul(DRAG, step);
        }
        if (this.speed < 0) {
            this.speed = 0;
        }
        // The shift runs after the speed change, so it sees this step's new speed.
        if (this.autoShift) {
            this.shiftUp();
        }
    }

    // An opponent that reaches its target lane stops moving sideways there.
    public void animate(int step) {
        // The car snaps when the gap left is no more than one step's sideways move, so it cannot
        // overshoot the target.
        if (this.type == 2 && Math.abs(this.targetLane - this.lane) <= Math.abs(FixedMath.mul(this.laneSpeed, step))) {
            this.lane = this.targetLane;
            this.laneSpeed = 0;
        }
    }
}
