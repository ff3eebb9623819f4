/**
 * Something placed on the track: a roadside tree or signboard, or a car (Racer). distance and lane are
 * 16.16; lane -1..1 spans the road. RaceScreen fills the screen fields when it places the item.
 */
public class Item {
    public int type;

    public int distance;

    /**
     * Values past -1 or 1 (65536) lie off the road. Track puts trees at about 1.7 (111411) and
     * signboards at 1.5 on either side.
     */
    public int lane;

    public int screenX;

    public int screenY;

    public int depth;

    public int clipHeight;

    public int rowIndex;

    // 8192 draws the item mirrored.
    public int drawFlags;

    public boolean scalable;

    public boolean onRoadEdge;

    public boolean tall;

    public Item() {
    }

    public Item(int type, int distance, int lane) {
        this.type = type;
        this.distance = distance;
        this.lane = lane;
    }

    public int getType() {
        return this.type;
    }
}
