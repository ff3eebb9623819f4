import java.util.Vector;

/**
 * The track of one city and its projection onto the 64 road rows (row 0 at the horizon). Distances
 * and depths are 16.16 track units; segment bounds and length are whole units. A segment's curve
 * rate lies in -4..4, 0 is straight and a positive rate bends right.
 */
public class Track {
    // Per city: segment length and curve rate, pairs in driving order. The line is at the start.
    private static final short[][] LAYOUTS = {
            { 1200, 0, 600, 2, 800, 0, 500, -3, 900, 0, 700, 1, 600, 0, 500, -2, 1000, 0, 600, 3, 800, 0 },
            { 1000, 0, 700, -2, 600, 0, 500, 4, 1100, 0, 600, -1, 500, 2, 900, 0, 600, -3, 1000, 0 },
            { 900, 0, 500, 3, 400, -3, 1000, 0, 700, -2, 800, 0, 400, 4, 600, 0, 600, -1, 600, 1, 1100, 0 } };

    // How much a curve rate of 1 turns the road per unit of depth, in 16.16 pixels per row.
    private static final int BEND = 472;

    // The widest roadside line stripe, in pixels.
    private static final int LINE_STRIPE = 40;

    private RaceScreen screen;

    private short[] layout;

    private int city;

    public int segmentCount;

    public int[] segmentStart;

    public int[] segmentEnd;

    public int[] curveRate;

    public int length;

    public int curveShift;

    public int[] rowDepth = new int[64];

    public int[] rowOffset = new int[64];

    public int[] rowWidth = new int[64];

    private int[] rowCurve = new int[64];

    public int stripCount;

    public int[] stripHeight;

    public int[] stripRows;

    public Item[] items;

    public Track(RaceScreen screen) {
        this.screen = screen;
    }

    // Row depths fall from 383 units at the horizon to 5 at row 32, the player's row, and on to 2.5.
    public void reset() {
        for (int r = 0; r < 64; r++) {
            // At row 0 the depth is 5 + 24192 * 1024 / 65536, about 383. The two formulas meet at
            // 5 on row 32, and row 63 gives 160 / 63, about 2.54.
            this.rowDepth[r] = r <= 32 ? (5 << 16) + 24192 * (32 - r) * (32 - r) : (160 << 16) / r;
            this.rowOffset[r] = 0;
        }
    }

    public void load(int stage) {
        this.city = stage;
        this.layout = LAYOUTS[stage];
    }

    public void buildSegments() {
        // Layouts hold pairs. An odd last value would be ignored.
        this.segmentCount = this.layout.length / 2;
        this.segmentStart = new int[this.segmentCount];
        this.segmentEnd = new int[this.segmentCount];
        this.curveRate = new int[this.segmentCount];
        int at = 0;
        for (int s = 0; s < this.segmentCount; s++) {
            this.segmentStart[s] = at;
            // City 0 gives segment 0 the range 0..1200 and segment 1 the range 1200..1800, for a
            // lap of 8200.
            at += this.layout[s * 2];
            this.segmentEnd[s] = at;
            this.curveRate[s] = this.layout[s * 2 + 1];
        }
        // length << 16 must fit an int, so a lap can be at most 32767 units.
        this.length = at;
    }

    // The cities are flat: every row lies in one strip of 64 screen lines.
    public void buildStrips() {
        this.stripCount = 1;
        this.stripHeight = new int[] { 64 };
        this.stripRows = new int[] { 64 };
    }

    // Trees of the city along both sides, and a signboard on the outside of every curve.
    public void placeItems() {
        Vector placed = new Vector();
        for (int s = 0; s < this.segmentCount; s++) {
            // Tree spacing restarts at each segment start, so a segment's last gap can be shorter
            // than 150. The side alternates with d / 150.
            for (int d = this.segmentStart[s]; d < this.segmentEnd[s]; d += 150) {
                boolean right = (d / 150 & 1) == 1;
                // Trees stand at 1.7 (111411) outside the road, and the right-hand ones are
                // mirrored.
                Item tree = new Item(3 + this.city, d << 16, right ? 111411 : -111411);
                tree.tall = true;
                tree.drawFlags = right ? 8192 : 0;
                placed.addElement(tree);
                if (this.curveRate[s] != 0 && d == this.segmentStart[s]) {
                    // This is (d + 75) << 16: the sign stands 75 units into the curve, on the
                    // outside. A right bend puts type 20 at -1.5, and a left bend puts type 21 at
                    // 1.5.
                    placed.addElement(new Item(this.curveRate[s] > 0 ? 20 : 21, d + 75 << 16,
                            this.curveRate[s] > 0 ? -98304 : 98304));
                }
            }
        }
        // Items are stored in driving order, segment by segment.
        this.items = new Item[placed.size()];
        placed.copyInto(this.items);
    }

    // A distance past the line (the grid) stays in the last segment until the racer crosses it.
    public void placeRacer(Racer racer) {
        int s = 0;
        while (s < this.segmentCount - 1 && racer.distance >= this.segmentEnd[s] << 16) {
            s++;
        }
        racer.segment = s;
        // From the last segment, the next one wraps to 0.
        racer.nextSegment = (s + 1) % this.segmentCount;
    }

    // The segment that holds z, walking on from seg and over the line; z lies at or after seg's start,
    // and up to a lap more.
    private int segmentFrom(int z, int seg) {
        // Each pass over the line subtracts one lap from z, so z stays comparable with segment
        // bounds.
        while (z >= this.segmentEnd[seg] << 16) {
            if (++seg == this.segmentCount) {
                seg = 0;
                z -= this.length << 16;
            }
        }
        return seg;
    }

    // How far the road bends at the horizon, in pixels, for a camera at z.
    public int curveAt(int z, int seg) {
        // Rate -3 gives -93 pixels.
        return this.curveRate[this.segmentFrom(z, seg)] * 31;
    }

    // Finds the curve that each row shows, from the camera forward.
    public void updateProjection() {
        int seg = this.screen.cameraSegment;
        // Rows are walked from the nearest to the horizon. Depth only grows along the way, so seg
        // only has to walk forward.
        for (int r = 63; r >= 0; r--) {
            seg = this.segmentFrom(this.screen.cameraZ + this.rowDepth[r], seg);
            this.rowCurve[r] = this.curveRate[seg];
        }
    }

    // Bends the rows by the curves ahead: each row turns by its curve and its depth more than the row below.
    public void project() {
        int turn = 0;
        int x = 0;
        // Row 63 is left as it is and every farther row bends from it. turn and x are 16.16
        // pixels.
        for (int r = 62; r >= 0; r--) {
            turn += this.rowCurve[r] * FixedMath.mul(this.rowDepth[r] - this.rowDepth[r + 1], BEND);
            x += turn;
            this.rowOffset[r] = x >> 16;
        }
    }

    // The roadside line stripe narrows toward the horizon; rowWidth is the part of it cut off.
    public void projectRows() {
        for (int r = 0; r < 64; r++) {
            // Row 0 cuts off 40 - 0 = 40, and row 63 cuts off 40 - 40 = 0.
            this.rowWidth[r] = LINE_STRIPE - (RaceConstants.ROW_WIDTH[r] >> 3);
        }
    }

    // A straight road, for the start before the intro ends.
    public void projectStatic() {
        for (int r = 0; r < 64; r++) {
            this.rowOffset[r] = 0;
        }
        this.projectRows();
    }

    // A sharper curve wants a lower gear.
    public byte gearForCurve(int curve) {
        // Rate 0 gives gear slot 5 and rate 4 gives slot 1.
        return (byte) (5 - Math.abs(curve));
    }

    // Distance ahead of z, wrapped over the lap, so what lies behind the camera is far away.
    public int depthOf(int z, int distance) {
        int lap = this.length << 16;
        // Java's % keeps the sign of distance - z. With a lap of 8200, distance 100 and z 8000
        // give -7900, which becomes 300.
        int depth = (distance - z) % lap;
        return depth < 0 ? depth + lap : depth;
    }

    // The horizon in the units of RaceScreen.horizonOffset (1.0 is 64 lines up), level with the top strip.
    public int horizonFor(Racer racer) {
        int top = 0;
        for (int i = 0; i < this.stripCount; i++) {
            top = Math.max(top, this.stripHeight[i]);
        }
        // This is (96 - top) << 11. The single 64-line strip gives 32 << 11 = 65536.
        return 96 - top << 11;
    }

    // The farthest item in view, or -1.
    public int firstItemIndex(int z) {
        int first = -1;
        int farthest = 0;
        for (int i = 0; i < this.items.length; i++) {
            int depth = this.depthOf(z, this.items[i].distance);
            // Items at depth 0 are never chosen, and on a tie the earlier index is kept.
            if (depth < this.rowDepth[0] && depth > farthest) {
                farthest = depth;
                first = i;
            }
        }
        return first;
    }
}
