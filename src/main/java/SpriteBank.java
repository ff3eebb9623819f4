import javax.microedition.lcdui.Graphics;

/**
 * The loaded sprites, by GameResources.imageNames index, and the drawing of GameResources.scriptData
 * entries: an entry holds a part count and a duration, then sprite, mirror, frame, dx, dy per part.
 */
public class SpriteBank {
    /**
     * Sprites are shared by every SpriteBank. Slots 0..3 are overwritten by prepare.
     */
    public static Sprite[] sprites = new Sprite[47];

    // Per car: its four pose images. The first is also the near image of an opponent in that skin.
    public static int[][] carSpriteSets = { { 0, 1, 2, 3 }, { 5, 6, 7, 8 }, { 10, 11, 12, 13 }, { 15, 16, 17, 18 } };

    // Per car: the sheet that holds the car in seven sizes.
    public static int[] carSpriteIds = { 4, 9, 14, 19 };

    private int frameTime;

    public boolean loadSprite(int n) {
        // A sprite loads on first use. If createSprite returns null, this reports false and the
        // load is tried again on the next call.
        if (sprites[n] == null) {
            sprites[n] = GameResources.createSprite(n);
        }
        return sprites[n] != null;
    }

    public void unload(int n) {
        sprites[n] = null;
    }

    // The player's pose frames draw sprites 0..3; they take the given car's four images.
    public void prepare(int car) {
        for (int i = 0; i < 4; i++) {
            // prepare always reloads the four images, even when they are already loaded.
            sprites[i] = GameResources.createSprite(carSpriteSets[car][i]);
        }
    }

    public void loadSkin(int skin) {
        // skin indexes the per-car tables, so it must lie in 0..3.
        this.loadSprite(carSpriteSets[skin][0]);
        this.loadSprite(carSpriteIds[skin]);
    }

    public AnimTimer createAnim() {
        return new AnimTimer(this);
    }

    // Steps the frame of every loaded sprite, one frame per 100 ms.
    public void advanceFrames(int delta) {
        // The remainder carries over: a delta of 250 advances two frames and keeps 50.
        for (this.frameTime += delta; this.frameTime >= 100; this.frameTime -= 100) {
            for (int n = 0; n < sprites.length; n++) {
                if (sprites[n] != null) {
                    sprites[n].animFrame++;
                }
            }
        }
    }

    public void drawIcon(Graphics g, int id, int x, int y) {
        this.drawScript(g, id, x, y, false);
    }

    // Draws frame `frame` of the groupIndices animation `anim`.
    public void drawFrame(Graphics g, int anim, int frame, int x, int y) {
        this.drawScript(g, GameResources.groupIndices[anim][frame], x, y, false);
    }

    // A flipped entry is mirrored about x.
    void drawScript(Graphics g, int id, int x, int y, boolean flip) {
        short[] entry = GameResources.scriptData[id];
        // entry[0] parts follow the two header values, five shorts each. Part 1 sits at 7..11.
        for (int part = 0; part < entry[0]; part++) {
            int at = 2 + part * 5;
            Sprite sprite = sprites[entry[at]];
            int dx = entry[at + 3];
            if (flip) {
                // A flipped offset is mirrored around x: dx 4 with a frame 10 wide becomes -14, so
                // the part covers -14..-4 instead of 4..14.
                dx = -dx - sprite.frameWidth(entry[at + 2]);
            }
            // A part that is already mirrored is drawn unmirrored when the entry is flipped.
            sprite.drawAligned(g, x + dx, y + entry[at + 4], entry[at + 2], (entry[at + 1] != 0) != flip ? 1 : 0, 0);
        }
    }

    // Draws a frame scaled by 16.16 factors, its bottom centre at (x, y).
    public void drawScaled(Graphics g, int id, int frame, int x, int y, int scaleX, int scaleY, boolean mirror,
            boolean processAlpha) {
        Sprite sprite = sprites[id];
        int width = sprite.frameWidth(frame);
        int height = sprite.frameHeight(frame);
        int left = 0;
        int top = 0;
        if (sprite.mode == 1) {
            // In mode 1 the frames form a grid. Frame 5 of a 4-column sheet with 16-pixel frames
            // starts at (16, 16).
            left = frame % sprite.columns * width;
            top = frame / sprite.columns % sprite.rows * height;
        } else if (sprite.mode == 2) {
            // In mode 2 the frame positions come from a table, and the frame number wraps. Any
            // other mode reads from (0, 0).
            left = sprite.frames[frame % sprite.frames.length][0];
            top = sprite.frames[frame % sprite.frames.length][1];
        }
        // The scaled size is truncated to whole pixels: a width of 20 at 32768 (0.5) gives 10.
        int scaledWidth = FixedMath.mul(width << 16, scaleX) >> 16;
        int scaledHeight = FixedMath.mul(height << 16, scaleY) >> 16;
        // This skips frames scaled below one pixel, which also keeps the divisions below from
        // dividing by zero.
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return;
        }
        // Both pixel buffers are allocated on every call.
        int[] source = new int[width * height];
        sprite.image.getRGB(source, 0, width, left, top, width, height);
        int[] scaled = new int[scaledWidth * scaledHeight];
        for (int row = 0; row < scaledHeight; row++) {
            for (int col = 0; col < scaledWidth; col++) {
                // This is a nearest-pixel lookup. A mirrored frame reads its columns from the
                // right.
                int sourceCol = col * width / scaledWidth;
                if (mirror) {
                    sourceCol = width - 1 - sourceCol;
                }
                scaled[row * scaledWidth + col] = source[row * height / scaledHeight * width + sourceCol];
            }
        }
        // The frame is placed so its bottom centre sits at (x, y).
        g.drawRGB(scaled, 0, scaledWidth, x - scaledWidth / 2, y - scaledHeight, scaledWidth, scaledHeight, processAlpha);
    }
}
