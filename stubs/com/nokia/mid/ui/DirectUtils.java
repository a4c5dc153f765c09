/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2.0
 * Graphics in a DirectGraphics that does the work with drawRegion and translucent images.
 */
package com.nokia.mid.ui;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {

         public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform;
            // Nokia's DirectGraphics accepts a combination such as FLIP_HORIZONTAL | ROTATE_90,
            // but this stub matches only single values, so a combined manipulation falls to the
            // default and is drawn untransformed.
            switch (manipulation) {
               case ROTATE_90:
                  // Nokia turns counter-clockwise, MIDP 2.0 clockwise.
                  transform = Sprite.TRANS_ROT270;
                  break;
               case ROTATE_180:
                  transform = Sprite.TRANS_ROT180;
                  break;
               case ROTATE_270:
                  transform = Sprite.TRANS_ROT90;
                  break;
               case FLIP_HORIZONTAL:
                  transform = Sprite.TRANS_MIRROR;
                  break;
               case FLIP_VERTICAL:
                  transform = Sprite.TRANS_MIRROR_ROT180;
                  break;
               default:
                  transform = Sprite.TRANS_NONE;
                  break;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
         }

         public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
               left = Math.min(left, xPoints[xOffset + i]);
               right = Math.max(right, xPoints[xOffset + i]);
               top = Math.min(top, yPoints[yOffset + i]);
               bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            int width = right - left;
            int height = bottom - top;
            if (width <= 0 || height <= 0) {
               return;
            }
            // The polygon is painted into a translucent image of its bounds, which drawImage blends.
            int[] pixels = new int[width * height];
            int[] crossings = new int[nPoints];
            for (int y = top; y < bottom; y++) {
               // Even-odd rule: the edges that cross the row's centre bound its filled spans.
               int count = 0;
               for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                  int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
                  int x2 = xPoints[xOffset + i], y2 = yPoints[yOffset + i];
                  if ((y1 <= y) != (y2 <= y)) {
                     crossings[count++] = x1 + (int) ((2L * (y - y1) + 1) * (x2 - x1) / (2L * (y2 - y1)));
                  }
               }
               Arrays.sort(crossings, 0, count);
               for (int k = 0; k + 1 < count; k += 2) {
                  int row = (y - top) * width - left;
                  Arrays.fill(pixels, row + crossings[k], row + crossings[k + 1], argbColor);
               }
            }
            g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
         }
      };
   }
}
