/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the members that
 * the game calls are here; DirectUtils hands out the working version.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

   int FLIP_HORIZONTAL = 8192;
   int FLIP_VERTICAL = 16384;
   int ROTATE_90 = 90;
   int ROTATE_180 = 180;
   int ROTATE_270 = 270;

   /**
    * Draws the whole image turned counter-clockwise by the angle in manipulation, or flipped.
    */
   void drawImage(Image img, int x, int y, int anchor, int manipulation);

   /**
    * Fills the polygon in an ARGB colour, blending by its alpha.
    */
   void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
