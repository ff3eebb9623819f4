/*
 * Draws part or all of an Image at screen coordinates, in one of three modes fixed by the
 * constructor: the whole image, a uniform grid of cells, or a table of {x, y, width, height}
 * rectangles. drawAligned is the general entry point; it converts anchor bits into offsets, sets
 * the mirror state, dispatches on mode and then clears the mirror state. Every path except an
 * unmirrored whole-image draw ends in drawClipped, which clips against a fixed 176x220 screen and
 * then restores that full-screen clip. mirrorFlags is shared state, so direct calls to drawFrame
 * or drawTile use whatever setMirror last stored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   public Image image;

   /**
    * Used only in frame mode; column 2 is the width and column 3 the height.
    */
   public int[][] frames;

   public int columns;

   public int rows;

   public int tileWidth;

   public int tileHeight;

   /**
    * Holds either 0 or 8192; drawClipped treats any non-zero value as a horizontal mirror.
    */
   public int mirrorFlags = 0;

   public int animFrame = 0;

   public int unusedOffset = 0;

   private final int modeImage = 0;

   private final int modeTiled = 1;

   private final int modeFrames = 2;

   private final int heightIndex = 3;

   public int mode = 0;

   /**
    * columns and rows must be set before the division. Integer division drops any remainder: a
    * 100-pixel-wide image with 6 columns gives 16-pixel cells and leaves 4 pixels that no cell
    * reaches.
    */
   public Sprite(Image image, int columns, int rows) {
      this.columns = columns;
      this.rows = rows;
      this.image = image;
      this.tileWidth = image.getWidth() / this.columns;
      this.tileHeight = image.getHeight() / this.rows;
      this.mode = modeTiled;
   }

   /**
    * Frame mode wraps idx by the table length, so idx 9 on a seven-rectangle table uses rectangle
    * 2. A negative idx leaves a negative remainder and throws. Grid and whole-image modes ignore
    * idx.
    */
   public int frameHeight(int idx) {
      switch(this.mode) {
      case modeImage:
         return this.image.getHeight();
      case modeTiled:
         return this.tileHeight;
      case modeFrames:
         return this.frames[idx % this.frames.length][heightIndex];
      default:
         return 0;
      }
   }

   public int frameWidth(int idx) {
      switch(this.mode) {
      case modeImage:
         return this.image.getWidth();
      case modeTiled:
         return this.tileWidth;
      case modeFrames:
         return this.frames[idx % this.frames.length][2];
      default:
         return 0;
      }
   }

   public Sprite(Image image) {
      this.image = image;
      this.mode = modeImage;
   }

   public Sprite(Image image, int[][] frames) {
      this.image = image;
      this.frames = frames;
      this.mode = modeFrames;
   }

   /**
    * mirror chooses mirroring and anchor holds anchor bits. 32 lifts the sprite by its full height
    * and 2 by half, while 1 shifts it left by half its width and 8 by the full width. So with a
    * 40x20 frame, anchor = 33 draws its bottom-centre at (x, y).
    */
   public void drawAligned(Graphics g, int x, int y, int frame, int mirror, int anchor) {
      // Any non-zero mirror argument becomes the single mirrored state.
      if (mirror != 0) {
         this.setMirror(8192);
      } else {
         this.setMirror(0);
      }

      int offsetX = 0;
      int offsetY = 0;
      // Bit 32 takes precedence over bit 2, and below bit 1 takes precedence over bit 8.
      if ((anchor & 32) != 0) {
         offsetY += this.frameHeight(frame);
      } else if ((anchor & 2) != 0) {
         offsetY += this.frameHeight(frame) / 2;
      }

      if ((anchor & 1) != 0) {
         offsetX += this.frameWidth(frame) / 2;
      } else if ((anchor & 8) != 0) {
         offsetX += this.frameWidth(frame);
      }

      if (this.mode == modeTiled) {
         // Passes anchor 0 so that drawCell does not apply an offset already subtracted here.
         this.drawCell(g, x - offsetX, y - offsetY, frame, 0);
      } else if (this.mode == modeFrames) {
         this.drawFrame(g, x - offsetX, y - offsetY, frame);
      } else if (this.mode == modeImage) {
         this.drawSimple(g, x - offsetX, y - offsetY);
      }

      // Cleared so that later direct draws are not mirrored by accident.
      this.setMirror(0);
   }

   private void setMirror(int flag) {
      if (flag != 0) {
         this.mirrorFlags = 8192;
      } else {
         this.mirrorFlags = 0;
      }

   }

   public void drawSimple(Graphics g, int x, int y) {
      int flags = this.mirrorFlags;
      // An unmirrored draw skips drawClipped and uses anchor 0, the top-left corner, with no clip
      // applied.
      if (flags == 8192) {
         drawClipped(g, this.image, x, y, 0, 0, this.image.getWidth(), this.image.getHeight(), flags);
      } else {
         g.drawImage(this.image, x, y, 0);
      }

   }

   public void drawFrame(Graphics g, int x, int y, int frame) {
      drawClipped(g, this.image, x, y, this.frames[frame % this.frames.length][0], this.frames[frame % this.frames.length][1], this.frames[frame % this.frames.length][2], this.frames[frame % this.frames.length][heightIndex], this.mirrorFlags);
   }

   public void drawTile(Graphics g, int x, int y, int col, int row, int flags) {
      // The column and row are scaled by the cell size to find the source corner. For example,
      // column 2 and row 1 with 16x20 cells start at (32, 20).
      drawClipped(g, this.image, x, y, col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight, this.mirrorFlags);
   }

   // Draws a region of the image clipped to the 176x220 screen; a non-zero transform draws it mirrored.
   public static void drawClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
      // Drops anything that lies entirely off screen, for example a region at x = 180.
      if (x <= 176 && y <= 220 && x + w >= 0 && y + h >= 0) {
         int sx2;
         if (transform == 0) {
            if (x + w > 176) {
               w = 176 - x;
            }

            if (y + h > 220) {
               h = 220 - y;
            }

            // Left overflow moves the source start right by the same amount: x = -10, w = 40, sx =
            // 0 becomes x = 0, w = 30, sx = 10.
            if (x < 0) {
               sx -= x;
               w += x;
               x = 0;
            }

            if (y < 0) {
               sy -= y;
               h += y;
               y = 0;
            }
         } else {
            // When mirrored, the pixels past the right edge come from the left end of the source
            // region, so sx advances. For example, x = 160 and w = 40 give an overflow of 24, so
            // sx increases by 24 and w becomes 16.
            if (x + w > 176) {
               sx2 = x + w - 176;
               sx += sx2;
               w -= sx2;
            }

            // Only left and right are flipped, so rows clip as unmirrored.
            if (y + h > 220) {
               sx2 = y + h - 220;
               h -= sx2;
            }

            // When mirrored, pixels off the left edge come from the right end of the source, so
            // only the width shrinks and sx stays the same.
            if (x < 0) {
               w += x;
               x = 0;
            }

            if (y < 0) {
               sy -= y;
               h += y;
               y = 0;
            }
         }

         // sx2 is reused as the transform argument; 2 is TRANS_MIRROR from the MIDP game Sprite
         // class.
         sx2 = 0;
         if (transform != 0) {
            sx2 = 2;
         }

         if (sx2 == 0) {
            g.setClip(x, y, w, h);
            // The clip exposes only the destination rectangle, and the whole image is placed so
            // that the source corner (sx, sy) lands at (x, y); anchor 20 is TOP | LEFT.
            g.drawImage(img, x - sx, y - sy, 20);
         } else {
            // drawRegion throws when the region lies outside the image, so such a region is
            // skipped instead.
            if (sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
               return;
            }

            g.drawRegion(img, sx, sy, w, h, 2, x, y, 20);
         }

         // Restores the full-screen clip so the next draw, from any caller, is not cut by this
         // one.
         g.setClip(0, 0, 176, 220);
      }
   }

   /**
    * Cells are numbered row by row, so with 4 columns cell 5 is column 1, row 1. Only anchor bits
    * 32 (full height up) and 1 (half width left) are honoured here.
    */
   public void drawCell(Graphics g, int x, int y, int cell, int anchor) {
      int offsetX = 0;
      int offsetY = 0;
      if ((anchor & 32) != 0) {
         offsetY += this.tileHeight;
      }

      if ((anchor & 1) != 0) {
         offsetX += this.tileWidth / 2;
      }

      this.drawTile(g, x - offsetX, y - offsetY, cell % this.columns, cell / this.columns, 0);
   }
}
