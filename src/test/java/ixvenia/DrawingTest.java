/*
 * Checks that SwordGameCanvas.drawSprite puts a 2 x 2 frame centred on its point under each of six
 * transform codes. draw paints a small sheet, appends one two-int frame record to spriteFrames and
 * puts the sheet in images[0]. It then draws on a fresh 20 x 20 image at 10, 10 and reads back the
 * 4 x 4 block from 8, 8 to 11, 11. The frame table and image 0 are put back in finally, so later
 * drawing sees the game's own data even if drawSprite throws.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Frames drawn through the DirectGraphics stand-in land where SwordGameCanvas.drawSprite means. */
public class DrawingTest {

   /**
    * Four colours distinct in their low 24 bits, the part draw keeps after masking off alpha.
    */
   static final int A = 0xFF0000, B = 0x00FF00, C = 0x0000FF, D = 0xFFFF00;

   @BeforeClass
   public static void start() throws Exception {
      toTitle();
   }

   /** The 2 x 2 pixels around 10, 10 after drawing the frame with a transform, row by row. */
   static int[] draw(int transform) {
      // A 4 x 4 sheet, black but for the frame at 2, 2: A B over C D.
      Image sheet = Image.createImage(4, 4);
      Graphics s = sheet.getGraphics();
      s.setColor(0);
      s.fillRect(0, 0, 4, 4);
      int[] colours = {A, B, C, D};
      for (int i = 0; i < 4; i++) {
         s.setColor(colours[i]);
         s.fillRect(2 + i % 2, 2 + i / 2, 1, 1);
      }
      int[] frames = (int[]) get(canvas, "spriteFrames");
      int[] withFrame = java.util.Arrays.copyOf(frames, frames.length + 2);
      // The new frame's first word packs two 12-bit fields, each stored with 2048 added; the
      // second word holds the transform in its top byte and 2 in each 12-bit field.
      withFrame[frames.length] = 0 << 24 | (2 + 2048) << 12 | (2 + 2048);
      withFrame[frames.length + 1] = transform << 24 | 2 << 12 | 2;
      Image loading = canvas.images[0];
      Image target = Image.createImage(20, 20);
      try {
         set(canvas, "spriteFrames", withFrame);
         canvas.images[0] = sheet;
         // Frames take two ints each, so the appended frame's index is the old length over two: a
         // table of 10 ints makes it frame 5.
         canvas.drawSprite(target.getGraphics(), frames.length / 2, 10, 10, null, 0);
      } finally {
         set(canvas, "spriteFrames", frames);
         canvas.images[0] = loading;
      }
      int[] all = new int[400];
      target.getRGB(all, 0, 20, 0, 0, 20, 20);
      int[] around = new int[16];
      for (int i = 0; i < 16; i++) {
         // Row 8 + i / 4 and column 8 + i % 4: i = 5 reads pixel 9, 9, the top-left of the frame
         // when it is centred on 10, 10.
         around[i] = all[(8 + i / 4) * 20 + 8 + i % 4] & 0xFFFFFF;
      }
      return around;
   }

   /**
    * A mutable MIDP image starts white, so the 4 x 4 block is white but for its middle four cells,
    * indices 5, 6, 9 and 10.
    */
   static int[] expect(int topLeft, int topRight, int bottomLeft, int bottomRight) {
      int w = 0xFFFFFF;
      return new int[] {w, w, w, w, w, topLeft, topRight, w, w, bottomLeft, bottomRight, w, w, w, w, w};
   }

   @Test
   public void turnedAndMirroredFramesLandCentredOnTheirPoint() {
      assertArrayEquals("as it is", expect(A, B, C, D), draw(0));
      assertArrayEquals("90 counter-clockwise", expect(B, D, A, C), draw(1));
      assertArrayEquals("180", expect(D, C, B, A), draw(2));
      assertArrayEquals("270 counter-clockwise", expect(C, A, D, B), draw(3));
      assertArrayEquals("mirrored left to right", expect(B, A, D, C), draw(4));
      assertArrayEquals("mirrored top to bottom", expect(C, D, A, B), draw(5));
   }
}
