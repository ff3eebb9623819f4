/**
 * The 64 road rows, row 0 at the horizon: the road's width on screen and the offset of its left edge
 * from the centre. The _ALT rows are the alternate stripe; the track image holds both, the row
 * texture at x 0..ROW_WIDTH[r] and the alternate stripe of row 63 - r after it.
 */
public interface RaceConstants {
    /**
     * Widths grow by 5 per row, from 5 at the horizon to 320 at row 63. ROW_LEFT is half the
     * width, rounded down: row 2 is 15 wide with 7 on the left.
     */
    int[] ROW_WIDTH = {
            5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80,
            85, 90, 95, 100, 105, 110, 115, 120, 125, 130, 135, 140, 145, 150, 155, 160,
            165, 170, 175, 180, 185, 190, 195, 200, 205, 210, 215, 220, 225, 230, 235, 240,
            245, 250, 255, 260, 265, 270, 275, 280, 285, 290, 295, 300, 305, 310, 315, 320
    };

    int[] ROW_LEFT = {
            2, 5, 7, 10, 12, 15, 17, 20, 22, 25, 27, 30, 32, 35, 37, 40,
            42, 45, 47, 50, 52, 55, 57, 60, 62, 65, 67, 70, 72, 75, 77, 80,
            82, 85, 87, 90, 92, 95, 97, 100, 102, 105, 107, 110, 112, 115, 117, 120,
            122, 125, 127, 130, 132, 135, 137, 140, 142, 145, 147, 150, 152, 155, 157, 160
    };

    /**
     * The alternate stripe has the same geometry as the row texture, so the two share one array.
     */
    int[] ROW_WIDTH_ALT = ROW_WIDTH;

    int[] ROW_LEFT_ALT = ROW_LEFT;
}
