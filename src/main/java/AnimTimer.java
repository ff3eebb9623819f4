import javax.microedition.lcdui.Graphics;

/**
 * Plays one GameResources.groupIndices animation: each frame is a scriptData entry and lasts that
 * entry's duration in milliseconds.
 */
public class AnimTimer {
    private SpriteBank bank;

    private int anim = -1;

    private int frame;

    private int elapsed;

    private boolean active;

    private boolean loop;

    public AnimTimer(SpriteBank bank) {
        this.bank = bank;
    }

    // A restart begins at the first frame; otherwise a change of animation keeps the running frame.
    public void play(int anim, boolean restart, boolean loop) {
        if (restart) {
            this.frame = 0;
            this.elapsed = 0;
        }
        this.anim = anim;
        // A smaller new animation wraps the kept frame: frame 5 of a 3-frame animation becomes
        // frame 2.
        this.frame %= GameResources.groupIndices[anim].length;
        this.loop = loop;
        this.active = true;
    }

    public void update(int delta) {
        if (!this.active) {
            return;
        }
        short[][] script = GameResources.scriptData;
        int[] group = GameResources.groupIndices[this.anim];
        this.elapsed += delta;
        // A long delta can pass several frames in one update. Each frame's duration must be above
        // zero, or a looping animation never leaves this loop.
        while (this.elapsed >= script[group[this.frame]][1]) {
            this.elapsed -= script[group[this.frame]][1];
            if (++this.frame >= group.length) {
                if (!this.loop) {
                    // A finished animation stays on its last frame.
                    this.frame = group.length - 1;
                    this.active = false;
                    return;
                }
                this.frame = 0;
            }
        }
    }

    public void draw(Graphics g, int x, int y, boolean flip) {
        // anim stays -1 until the first play, and nothing is drawn before then.
        if (this.anim >= 0) {
            this.bank.drawScript(g, GameResources.groupIndices[this.anim][this.frame], x, y, flip);
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getFrame() {
        return this.frame;
    }
}
