/*
 * Loads game images by numeric index and wraps each in a Sprite whose drawing mode is chosen per
 * index: a whole image, a uniform grid of cells, or an explicit table of source rectangles.
 * createSprite maps an index to a position in imageNames, loads it through loadSpriteImage and
 * picks the constructor and, where needed, one of the rectangle tables declared here.
 * loadImageFile loads an arbitrary resource path the same way. Each loader first compares one of
 * the checkValue fields with an entry of Guard.table. The class also holds sound file names and
 * several numeric script and colour tables that no method here reads.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameResources implements TextTable, ResourceHolder, RaceConstants {
   /**
    * The position of each name is the index that createSprite and loadSpriteImage take, so
    * reordering this array shifts every case in the createSprite switch.
    */
   public static final String[] imageNames = new String[]{"CarA_01.png", "CarA_02.png", "CarA_03.png", "CarA_04.png", "CarAb.png", "CarB_01.png", "CarB_02.png", "CarB_03.png", "CarB_04.png", "CarBb.png", "CarC_01.png", "CarC_02.png", "CarC_03.png", "CarC_04.png", "CarCb.png", "CarD_01.png", "CarD_02.png", "CarD_03.png", "CarD_04.png", "CarDb.png", "signboardA.png", "signboardB.png", "treeA.png", "treeB.png", "UI_BG.png", "main_BG.png", "RaceSelect.png", "UI_car04.png", "UI_car01.png", "UI_car02.png", "UI_car03.png", "UIrace_Timer_number.png", "tracklineb.png", "tracklinea.png", "uimenu_select.png", "uimenu_arrow.png", "menu_word02.png", "menu_word01.png", "UIrace_uphud.png", "UIrace_hud.png", "UIrace_lap_number.png", "UIrace_rank_number.png", "UIrace_startlight.png", "ui_menuloading.png", "menu_word03.png", "treeC.png", "UI_carAttribute.png"};

   /**
    * Seven source rectangles, each {x, y, width, height}, cut from one image and shrinking from
    * 39x37 down to 6x5. Sprite.drawFrame reads them in that column order. The four car tables hold
    * equal values but are separate arrays, so editing one car's rectangles leaves the others
    * unchanged.
    */
   public static int[][] carSheetA = new int[][]{{0, 0, 39, 37}, {0, 37, 33, 31}, {39, 0, 28, 26}, {39, 26, 22, 21}, {37, 47, 17, 15}, {56, 47, 11, 10}, {61, 62, 6, 5}};

   public static int[][] carSheetB = new int[][]{{0, 0, 39, 37}, {0, 37, 33, 31}, {39, 0, 28, 26}, {39, 26, 22, 21}, {37, 47, 17, 15}, {56, 47, 11, 10}, {61, 62, 6, 5}};

   public static int[][] carSheetC = new int[][]{{0, 0, 39, 37}, {0, 37, 33, 31}, {39, 0, 28, 26}, {39, 26, 22, 21}, {37, 47, 17, 15}, {56, 47, 11, 10}, {61, 62, 6, 5}};

   public static int[][] carSheetD = new int[][]{{0, 0, 39, 37}, {0, 37, 33, 31}, {39, 0, 28, 26}, {39, 26, 22, 21}, {37, 47, 17, 15}, {56, 47, 11, 10}, {61, 62, 6, 5}};

   /**
    * Eight {x, y, width, height} rectangles ordered from largest (89x83) to smallest (11x10).
    */
   public static int[][] signboardATiles = new int[][]{{0, 0, 89, 83}, {89, 0, 78, 73}, {101, 73, 67, 62}, {0, 83, 56, 52}, {56, 83, 45, 42}, {167, 0, 33, 31}, {178, 31, 22, 21}, {189, 52, 11, 10}};

   public static int[][] signboardBTiles = new int[][]{{0, 0, 41, 45}, {41, 0, 36, 39}, {77, 0, 31, 34}, {81, 34, 26, 28}, {60, 39, 21, 23}, {45, 45, 15, 17}, {35, 51, 10, 11}, {31, 57, 4, 5}};

   public static int[][] treeATiles = new int[][]{{0, 0, 39, 61}, {39, 0, 31, 53}, {70, 0, 28, 46}, {76, 46, 22, 38}, {56, 53, 19, 31}, {42, 66, 14, 18}, {27, 71, 10, 13}, {19, 76, 5, 8}};

   public static int[][] treeBTiles = new int[][]{{0, 0, 39, 61}, {39, 0, 31, 53}, {70, 0, 28, 46}, {76, 46, 22, 38}, {56, 53, 19, 31}, {42, 66, 14, 18}, {27, 71, 10, 13}, {19, 76, 5, 8}};

   /**
    * Eleven glyphs, all 8 pixels high, placed side by side along the top row. Entries 1 and 10 are
    * 2 pixels wide and the rest are 6, so each x equals the sum of the widths before it.
    */
   public static int[][] digitGlyphs = new int[][]{{0, 0, 6, 8}, {6, 0, 2, 8}, {8, 0, 6, 8}, {14, 0, 6, 8}, {20, 0, 6, 8}, {26, 0, 6, 8}, {32, 0, 6, 8}, {38, 0, 6, 8}, {44, 0, 6, 8}, {50, 0, 6, 8}, {56, 0, 2, 8}};

   /**
    * Six rectangles, each 15 high, stacked down the image. The two 28-wide entries share the row
    * at y = 15.
    */
   public static int[][] menuWord02Frames = new int[][]{{0, 0, 57, 15}, {0, 15, 28, 15}, {28, 15, 28, 15}, {0, 30, 50, 15}, {0, 45, 50, 15}, {0, 60, 57, 15}};

   /**
    * Twelve rectangles, each 15 high, arranged down the image at widths of 57, 33 or 29.
    */
   public static int[][] menuWord01Frames = new int[][]{{0, 0, 57, 15}, {0, 15, 57, 15}, {0, 30, 57, 15}, {0, 45, 57, 15}, {0, 60, 57, 15}, {0, 75, 33, 15}, {0, 91, 33, 15}, {0, 107, 33, 15}, {0, 122, 29, 15}, {0, 137, 57, 15}, {0, 152, 29, 15}, {0, 167, 57, 15}};

   /**
    * Four 20x20 cells in a single row; they are selected by frame index through Sprite.drawFrame.
    */
   public static int[][] lightFrames = new int[][]{{0, 0, 20, 20}, {20, 0, 20, 20}, {40, 0, 20, 20}, {60, 0, 20, 20}};

   public static int[][] treeCTiles = new int[][]{{0, 0, 39, 61}, {39, 0, 31, 53}, {70, 0, 28, 46}, {76, 46, 22, 38}, {56, 53, 19, 31}, {42, 66, 14, 18}, {27, 71, 10, 13}, {19, 76, 5, 8}};

   /**
    * Sound file names; no method in this class loads them.
    */
   public static final String[] soundNames = new String[]{"battle.mid", "select.wav", "react.mid", "lights_high.mid", "super.mid", "car_crash.amr", "lights_low.mid", "car_rising.amr"};

   public static int[][] groupIndices = new int[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, {23, 24, 25, 26, 27}};

   /**
    * Each row's length is two plus five times its first value: a row starting with 1 has 7
    * entries, and one starting with 4 has 22.
    */
   public static short[][] scriptData = new short[][]{{1, 100, 0, 0, -1, -22, -23}, {1, 100, 1, 0, -1, -23, -23}, {1, 100, 2, 0, -1, -30, -23}, {1, 100, 3, 0, -1, -36, -22}, {1, 100, 1, 1, -1, -23, -23}, {1, 100, 2, 1, -1, -30, -23}, {1, 100, 3, 1, -1, -36, -22}, {1, 100, 37, 0, 0, -29, -7}, {1, 100, 37, 0, 1, -29, -7}, {1, 100, 36, 0, 2, -14, -7}, {1, 100, 36, 0, 1, -14, -7}, {1, 100, 36, 0, 3, -20, -7}, {1, 100, 36, 0, 4, -20, -7}, {1, 100, 37, 0, 4, -29, -7}, {1, 100, 36, 0, 0, -29, -7}, {1, 100, 37, 0, 3, -29, -7}, {1, 100, 37, 0, 2, -29, -7}, {1, 100, 37, 0, 5, 0, 0}, {1, 100, 37, 0, 6, 0, 0}, {1, 100, 37, 0, 7, 0, 0}, {1, 100, 37, 0, 8, 0, 0}, {1, 100, 37, 0, 9, 0, 0}, {1, 100, 37, 0, 10, 0, 0}, {4, 100, 42, 0, 0, -40, -10, 42, 0, 0, -20, -10, 42, 0, 0, 0, -10, 42, 0, 2, 20, -10}, {4, 100, 42, 0, 1, -40, -10, 42, 0, 0, -20, -10, 42, 0, 0, 0, -10, 42, 0, 2, 20, -10}, {4, 100, 42, 0, 1, -40, -10, 42, 0, 1, -20, -10, 42, 0, 0, 0, -10, 42, 0, 2, 20, -10}, {4, 100, 42, 0, 1, -40, -10, 42, 0, 1, -20, -10, 42, 0, 1, 0, -10, 42, 0, 2, 20, -10}, {4, 100, 42, 0, 1, -40, -10, 42, 0, 1, -20, -10, 42, 0, 1, 0, -10, 42, 0, 3, 20, -10}, {1, 100, 36, 0, 5, -29, -7}, {1, 100, 37, 0, 11, -27, -7}};

   /**
    * Eight rows, each holding three components in the range 0 to 255.
    */
   public static short[][] paletteColors = new short[][]{{0, 0, 0}, {255, 255, 255}, {174, 209, 215}, {123, 152, 158}, {212, 230, 234}, {85, 169, 110}, {105, 129, 133}, {198, 216, 232}};

   /**
    * Each row's length is two plus six times its first value. For example, the row starting with 8
    * has 50 entries and the one starting with 19 has 116.
    */
   public static short[][] animationScripts = new short[][]{{19, 100, 0, 2, -164, -191, 329, 7, 0, 2, -164, -162, 329, 7, 0, 4, -137, -202, 274, 58, 0, 3, -180, -191, 16, 192, 0, 2, -177, -191, 7, 192, 0, 3, 165, -191, 16, 192, 0, 2, 168, -191, 7, 192, 0, 0, -132, -197, 264, 48, 0, 1, -108, -197, 24, 24, 0, 1, -60, -197, 24, 24, 0, 1, -12, -197, 24, 24, 0, 1, 36, -197, 24, 24, 0, 1, 84, -197, 24, 24, 0, 1, -132, -173, 24, 24, 0, 1, -84, -173, 24, 24, 0, 1, -36, -173, 24, 24, 0, 1, 12, -173, 24, 24, 0, 1, 60, -173, 24, 24, 0, 1, 108, -173, 24, 24}, {8, 100, 0, 6, -50, -158, 50, 2, 0, 1, -47, -156, 11, 5, 0, 1, -45, -151, 7, 1, 0, 6, -4, -156, 4, 78, 0, 2, -3, -156, 1, 78, 0, 6, -7, -78, 10, 78, 0, 3, -6, -78, 7, 78, 0, 2, -5, -78, 4, 78}, {8, 100, 0, 2, -164, -191, 329, 7, 0, 2, -164, -162, 329, 7, 0, 4, -137, -202, 274, 58, 0, 3, -180, -191, 16, 192, 0, 2, -177, -191, 7, 192, 0, 3, 165, -191, 16, 192, 0, 2, 168, -191, 7, 192, 0, 5, -132, -197, 264, 48}, {32, 100, 0, 2, -811, -177, 646, 32, 0, 2, -239, -180, 146, 32, 0, 2, -152, -183, 304, 32, 0, 2, 84, -180, 150, 32, 0, 2, 165, -177, 646, 32, 0, 6, -811, -171, 586, 3, 0, 6, -228, -174, 86, 3, 0, 6, -148, -177, 295, 3, 0, 6, 144, -174, 86, 3, 0, 6, 224, -171, 586, 3, 0, 3, -811, -168, 586, 5, 0, 3, -228, -171, 86, 5, 0, 3, -148, -174, 295, 5, 0, 3, 144, -171, 86, 5, 0, 3, 224, -168, 586, 5, 0, 6, -811, -145, 648, 3, 0, 6, -166, -148, 76, 3, 0, 6, -93, -151, 177, 3, 0, 6, 81, -148, 84, 3, 0, 6, 162, -145, 647, 3, 0, 6, -181, -142, 17, 128, 0, 3, -178, -142, 4, 129, 0, 2, -174, -142, 7, 129, 0, 6, -203, -142, 17, 141, 0, 3, -200, -142, 4, 142, 0, 2, -196, -142, 7, 142, 0, 6, 163, -142, 17, 128, 0, 3, 166, -142, 4, 129, 0, 2, 170, -142, 7, 129, 0, 6, 185, -142, 17, 141, 0, 3, 188, -142, 4, 142, 0, 2, 192, -142, 7, 142}, {25, 100, 0, 7, -52, -2, 104, 4, 0, 0, -50, -1, 100, 2, 0, 1, -69, -4, 2, 1, 0, 1, -69, -2, 2, 1, 0, 1, -69, 0, 2, 1, 0, 1, -69, 2, 2, 1, 0, 1, -66, -8, 2, 1, 0, 1, -66, -6, 2, 1, 0, 1, -66, -4, 2, 1, 0, 1, -66, -2, 2, 1, 0, 1, -66, 0, 2, 1, 0, 1, -66, 2, 2, 1, 0, 1, -63, -2, 2, 1, 0, 1, -63, 0, 2, 1, 0, 1, -63, 2, 2, 1, 0, 1, -60, -8, 2, 1, 0, 1, -60, -6, 2, 1, 0, 1, -60, -4, 2, 1, 0, 1, -60, -2, 2, 1, 0, 1, -60, 0, 2, 1, 0, 1, -60, 2, 2, 1, 0, 1, -57, -4, 2, 1, 0, 1, -57, -2, 2, 1, 0, 1, -57, 0, 2, 1, 0, 1, -57, 2, 2, 1}};

   // Values compared against the guard table; a mismatch makes the loaders return null.
   public static int checkValue14 = 64493;
   public static int checkValue15 = 39075;
   public static int checkValue16 = 25037;
   public static int checkValue17 = 47148;

   /**
    * Returns a Sprite for imageNames[idx], or null when the guard value does not match. Indices
    * outside 0 to 46 match no case and also return null.
    */
   public static Sprite createSprite(int idx) {
      if (checkValue14 != Guard.table[14]) {
         return null;
      } else {
         Sprite spr = null;
         // Cases that pass two ints build a grid of columns by rows. Cases that pass a table use
         // explicit rectangles. All other cases draw the whole image.
         switch(idx) {
         case 0:
            // If loadSpriteImage returns null, this single-image constructor stores it unchanged,
            // and the failure only appears when the sprite is measured or drawn.
            spr = new Sprite(loadSpriteImage(0));
            break;
         case 1:
            spr = new Sprite(loadSpriteImage(1));
            break;
         case 2:
            spr = new Sprite(loadSpriteImage(2));
            break;
         case 3:
            spr = new Sprite(loadSpriteImage(3));
            break;
         case 4:
            spr = new Sprite(loadSpriteImage(4), carSheetA);
            break;
         case 5:
            spr = new Sprite(loadSpriteImage(5));
            break;
         case 6:
            spr = new Sprite(loadSpriteImage(6));
            break;
         case 7:
            spr = new Sprite(loadSpriteImage(7));
            break;
         case 8:
            spr = new Sprite(loadSpriteImage(8));
            break;
         case 9:
            spr = new Sprite(loadSpriteImage(9), carSheetB);
            break;
         case 10:
            spr = new Sprite(loadSpriteImage(10));
            break;
         case 11:
            spr = new Sprite(loadSpriteImage(11));
            break;
         case 12:
            spr = new Sprite(loadSpriteImage(12));
            break;
         case 13:
            spr = new Sprite(loadSpriteImage(13));
            break;
         case 14:
            spr = new Sprite(loadSpriteImage(14), carSheetC);
            break;
         case 15:
            spr = new Sprite(loadSpriteImage(15));
            break;
         case 16:
            spr = new Sprite(loadSpriteImage(16));
            break;
         case 17:
            spr = new Sprite(loadSpriteImage(17));
            break;
         case 18:
            spr = new Sprite(loadSpriteImage(18));
            break;
         case 19:
            spr = new Sprite(loadSpriteImage(19), carSheetD);
            break;
         case 20:
            spr = new Sprite(loadSpriteImage(20), signboardATiles);
            break;
         case 21:
            spr = new Sprite(loadSpriteImage(21), signboardBTiles);
            break;
         case 22:
            spr = new Sprite(loadSpriteImage(22), treeATiles);
            break;
         case 23:
            spr = new Sprite(loadSpriteImage(23), treeBTiles);
            break;
         case 24:
            spr = new Sprite(loadSpriteImage(24));
            break;
         case 25:
            spr = new Sprite(loadSpriteImage(25));
            break;
         case 26:
            // Four columns and one row: each cell is one quarter of the image width and its full
            // height.
            spr = new Sprite(loadSpriteImage(26), 4, 1);
            break;
         case 27:
            spr = new Sprite(loadSpriteImage(27));
            break;
         case 28:
            spr = new Sprite(loadSpriteImage(28));
            break;
         case 29:
            spr = new Sprite(loadSpriteImage(29));
            break;
         case 30:
            spr = new Sprite(loadSpriteImage(30));
            break;
         case 31:
            spr = new Sprite(loadSpriteImage(31), digitGlyphs);
            break;
         case 32:
            spr = new Sprite(loadSpriteImage(32));
            break;
         case 33:
            spr = new Sprite(loadSpriteImage(33));
            break;
         case 34:
            spr = new Sprite(loadSpriteImage(34));
            break;
         case 35:
            spr = new Sprite(loadSpriteImage(35), 6, 1);
            break;
         case 36:
            spr = new Sprite(loadSpriteImage(36), menuWord02Frames);
            break;
         case 37:
            spr = new Sprite(loadSpriteImage(37), menuWord01Frames);
            break;
         case 38:
            spr = new Sprite(loadSpriteImage(38));
            break;
         case 39:
            spr = new Sprite(loadSpriteImage(39));
            break;
         case 40:
            spr = new Sprite(loadSpriteImage(40), 5, 1);
            break;
         case 41:
            spr = new Sprite(loadSpriteImage(41), 9, 1);
            break;
         case 42:
            spr = new Sprite(loadSpriteImage(42), lightFrames);
            break;
         case 43:
            // One column and two rows: the cells are stacked vertically, each half the image
            // height.
            spr = new Sprite(loadSpriteImage(43), 1, 2);
            break;
         case 44:
            spr = new Sprite(loadSpriteImage(44));
            break;
         case 45:
            spr = new Sprite(loadSpriteImage(45), treeCTiles);
            break;
         case 46:
            // Three rows in one column. A null image here, as in every grid case, throws
            // NullPointerException inside the Sprite constructor, which reads the image size.
            spr = new Sprite(loadSpriteImage(46), 1, 3);
         }

         return spr;
      }
   }

   /**
    * An index outside imageNames throws ArrayIndexOutOfBoundsException before the try block, so
    * this method does not turn it into null.
    */
   public static Image loadSpriteImage(int i) {
      if (checkValue16 != Guard.table[16]) {
         return null;
      } else {
         Image image = null;

         try {
            // The leading slash makes createImage resolve the name from the root of the
            // application's resources rather than relative to a package.
            image = Image.createImage("/" + imageNames[i]);
         } catch (IOException e) {
            System.out.println("read img error " + i);
            // A failed read is printed and then swallowed, so the caller receives null instead of
            // an exception.
            e.printStackTrace();
         }

         return image;
      }
   }

   /**
    * Loads the path exactly as given, with no slash added. Unlike loadSpriteImage, this method
    * compares checkValue14 rather than checkValue16.
    */
   public static Image loadImageFile(String path) {
      if (checkValue14 != Guard.table[14]) {
         return null;
      } else {
         Image image = null;

         try {
            image = Image.createImage(path);
         } catch (IOException e) {
            System.out.println("get img error " + path);
            e.printStackTrace();
         }

         return image;
      }
   }
}
