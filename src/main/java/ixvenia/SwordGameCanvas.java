/*
 * Loads one packed resource file into memory and runs the game from it on its own thread, serving
 * at once as the display, the key source and the loader. Offset tables read in the constructor
 * point into the in-memory bytes, and each loader opens a fresh stream on them and skips to its
 * entry. Images are reference counted: sprite sets and levels raise or lower counts through
 * adjustImageRefs, which also frees images no longer counted and reads missing ones from a second
 * resource. Modal loops such as runMenu, showDialog and runSelection block the game thread. They
 * poll the key state that keyPressed and keyReleased set, and call refresh, while paint draws from
 * the screen state and the dialog fields those loops leave behind.
 */
package ixvenia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the screen and the Runnable of the game thread, and hands itself to the GameWorld
 * it creates in run.
 */
public final class SwordGameCanvas extends FullCanvas implements Runnable {

   /**
    * When false, runMenu ignores the cancel keys and drawNavArrows leaves out the cancel arrow.
    */
   private boolean allowCancel;
   private boolean showProgress;
   /**
    * Set by hideNotify and cleared by showNotify; while it is set, the run loop only sleeps.
    */
   private boolean paused;
   private boolean exitRequested;

   /**
    * Starts at 128 from the static block and is replaced in the constructor; drawSprite and the
    * layout code read it directly.
    */
   static short screenHeight;
   static short screenWidth = 128;

   /**
    * Indexed by image id; an entry stays null until adjustImageRefs loads it, and it is set back
    * to null when its count is 0 or less during a sync.
    */
   protected Image[] images;
   protected Font font;
   /**
    * Created in run after the loading countdown, so it is null while the constructor and the
    * countdown run; showNotify and the exit path check for that.
    */
   private GameWorld gameObj;
   /**
    * Parts array of the icon of the open dialog; showDialog sets it and clears it again.
    */
   private int[] choiceIcons;
   /**
    * Pairs of raw key code and replacement code from the config block; null when none were given,
    * so keys pass through unchanged.
    */
   private byte[] keyMap;
   // each pair is 1st: image # (in images array), source x, y; 2nd: transform type, frame width, height
   private int[] spriteFrames;
   /**
    * -1 when no transition is drawn; 0 to 3 pick the edge that paint lays the stripes out from.
    */
   private byte transitionType;
   /**
    * Lists of packed parts; a frame value with its sign bit set is an index into this array
    * instead of a single part.
    */
   protected int[][] spriteParts;
   protected int[] globalScript;
   // reference counts of the images, 0 = not needed
   protected byte[] imageRefCounts;
   /**
    * Box geometry computed by showDialog and read by paint.
    */
   private short menuHeight;
   /**
    * Selected entry of the choice list (menuFooter) of the open dialog.
    */
   private byte selectedIndex;
   /**
    * Flags of the open dialog; the low three bits choose which button labels appear and whether a
    * text line is kept free for them.
    */
   private byte menuFlags;
   private short menuWidth;
   private short menuY;
   /**
    * Code of the key currently held, after keyMap translation, or 0 when no key is held.
    */
   private int pendingKey;
   protected byte lineHeight; // height of a text line
   private byte loadingPercent; // percent of loading completion
   /**
    * Number of scroll positions of the current scrolling view; paint shows the down arrow while
    * cursor + 1 is below it.
    */
   private int pageCount;
   /**
    * The layout passed to runMenu, kept here because the menu is drawn from paint through
    * drawNavArrows rather than from the loop itself.
    */
   private byte listMaxRows;
   private int listX;
   private int listY;
   /**
    * Frame lists per animation, parallel to animationIds.
    */
   protected int[][][] animations;
   protected int[] animationIds;
   /**
    * Shared by runMenu, runSelection and showDialog as either the selected entry or the first
    * visible line; each of them resets it to 0 on entry.
    */
   private int cursor;
   /**
    * Stripe thickness in pixels for the transition that paint draws.
    */
   private byte effectStep;
   /**
    * -1 marks a fresh press, a positive value counts the polls left in the repeat delay, and 0
    * lets pollKey report the key on every poll.
    */
   private byte keyRepeatTimer;
   /**
    * Counted down by each poll; a press made while it is positive, or while another key is still
    * held, starts with no repeat delay.
    */
   private byte keyCooldown;
   // the whole resource file
   private byte[] resourceBytes;
   /* offset tables into the resource data:
    * 1: frame sets
    * 2: raw data blocks
    * 3: image data (in the image resource)
    * 4: sprite sets
    * 5: game data
    */
   private int[][] resourceTables;
   /**
    * 0 during the loading countdown and 1 once it ends. 2 and 3 while the text of strings[2] or
    * the credits scroll, 100 at the title menu and 101 while a game runs.
    */
   private byte screenState;
   /**
    * Set by keyReleased; the next pollKey then clears the key state and starts a 16-poll cooldown.
    */
   private int releasePending;
   /**
    * In state 0 it counts the loading countdown down; otherwise it rises by one per tick to drive
    * animations. runMenu and runSelection reset it, and showDialog advances it.
    */
   private int timer;
   protected String[] strings; // text data
   private String[] creditsLines;
   private String imageResourcePath;
   /**
    * Wrapped text of the open dialog; it is non-null while showDialog runs, and that is what makes
    * paint draw the dialog.
    */
   private String[] menuLines;
   /**
    * Entries of the running runMenu; paint and drawNavArrows draw the menu only while this is
    * non-null.
    */
   private String[] listEntries;
   private String[] menuFooter;
   private String resourcePath = "/res.png";
   private Thread gameThread;

   /**
    * Each sprite Vector holds what loadSpriteSet put in it: element 0 is the list of image ids it
    * references and element 1 the frame list.
    */
   protected Vector menuSprites;
   protected Vector backdropSprites;
   protected Vector effectSprites;
   protected Vector arrowSprites;
   protected Vector itemSprites;

   static {
      screenHeight = 128;
   }

   /**
    * Reads the whole resource file, decodes the shared tables, loads the first sprite set and
    * starts the game thread; an exception at any step ends construction quietly before the thread
    * is started.
    */
   public SwordGameCanvas() {
      imageResourcePath = "/resimg.png";
      showProgress = true;
      keyMap = null;
      pendingKey = 0;
      keyRepeatTimer = 0;
      keyCooldown = 0;
      releasePending = 0;
      timer = 9;

      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      lineHeight = (byte)(font.getHeight()+2);

      arrowSprites = new Vector();
      backdropSprites = new Vector();
      itemSprites = new Vector();
      menuSprites = new Vector();
      effectSprites = new Vector();
      exitRequested = false;
      paused = false;
      allowCancel = true;

      listEntries = null;
      menuLines = null;
      menuFooter = null;
      choiceIcons = null;
      transitionType = -1;

      try {
         InputStream is = getClass().getResourceAsStream(resourcePath);
         DataInputStream dis = new DataInputStream(is);
         // The first int packs the table count in bits 24-31, a config flag in bit 23 and the file
         // size in bits 0-22; for example 0x05800100 gives 5 tables, a config block and 256 bytes.
         int fileSize = dis.readInt();
         boolean hasConfig = (fileSize >> 23 & 0x01) != 0;
         resourceTables = new int[fileSize >> 24][];
         fileSize &= 0x7FFFFF; // omit the info bits from the size
         resourceBytes = new byte[fileSize];
         // The body is stored from index 4 so that table offsets count from the start of the file,
         // header included; the skip below steps over those 4 bytes again.
         dis.readFully(resourceBytes, 4, fileSize-4);
         dis.close();
         ByteArrayInputStream bais = new ByteArrayInputStream(resourceBytes);
         dis = new DataInputStream(bais);
         dis.skip(4);
         // read in the offset tables
         for (int i = 0; i < resourceTables.length; i++) {
            // Each table is an int array with a short length prefix.
            resourceTables[i] = (int[])readArray(dis, 0, 1);
         }
         // There is one image per entry of table 3, the image offset table.
         images = new Image[resourceTables[3].length];
         // Every count starts at 0, so only the images that a sprite set or level references are
         // loaded, and they are freed once all of those release them.
         imageRefCounts = new byte[images.length];

         dis.readUTF();
         strings = (String[])readArray(dis, 0, 0);

         globalScript = (int[])readArray(dis, 0, 1);
         // The stored count is in frames and each frame takes two ints, so the length is doubled
         // and passed to readArray, which then reads no prefix.
         spriteFrames = new int[dis.readShort() << 1];
         spriteFrames = (int[])readArray(dis, spriteFrames.length, 1);

         int count = dis.readShort();
         spriteParts = new int[count][];
         for (int i = 0; i < count; i++) {
            spriteParts[i] = (int[])readArray(dis, 0, 1);
         }

         // The animation count and each frame count are single bytes.
         count = dis.readByte();
         animationIds = new int[count];
         animations = new int[count][][];
         for (int i = 0; i < count; i++) {
            animationIds[i] = dis.readInt();
            short numFrames = dis.readByte();
            animations[i] = new int[numFrames][];
            for (int j = 0; j < numFrames; j++) {
               animations[i][j] = (int[])readArray(dis, 0, 1);
            }
         }

         if (hasConfig) {
            // The config block starts with a byte that is read and discarded, followed by width,
            // height and the number of key pairs.
            dis.readByte();
            screenWidth = dis.readShort();
            screenHeight = dis.readShort();
            // read in the key mapping data
            count = dis.readByte();
            if (count > 0) {
               keyMap = (byte[])readArray(dis, count << 1, 3);
            }
         }

         dis.close();

         // Layout from here on uses 240 by 320, whatever the config block held.
         screenWidth = 240;
         screenHeight = 320;

         // The backdrop of the loading screen is loaded before the thread starts, so the first
         // paint in state 0 has its images.
         loadSpriteSet(0, backdropSprites, true);

         gameThread = new Thread(this);
         gameThread.start();
      } catch (Exception e) {
      }
   }

   // wrapper functions
   final void showText(String txt, int[] imgs) {
      // Flags 0x08 only: there are no option buttons, so the confirm or cancel keys close the box,
      // and the game is redrawn afterwards.
      showDialog(txt, 0x08, 0, null, imgs);
   }

   /**
    * 0x0B asks for both options plus a redraw; only the left option, result 0x01, counts as yes.
    */
   final boolean confirm(String txt) {
      if (showDialog(txt, 0x0B, 0, null, null) == 0x01) {
         return true;
      }

      return false;
   }

   /**
    * Called around every modal loop, so a key still held from one screen does not act on the next.
    */
   protected final void resetInput() {
      releasePending = 0;
      pendingKey = 0;
      keyRepeatTimer = 0;
      keyCooldown = 0;
   }

   /**
    * Acts on the entry index from runMenu, depending on screenState. Entries 0, 1 and 4 mean load,
    * new game and exit at the title (100), but resume, save and return to the title in a game
    * (101). Entries 2 and 3 scroll strings[2] and the credits in either state. A cancelled menu
    * passes -1, which matches no case.
    */
   private void handleState(int state) {
      switch (state) {
         case 0: {
            if (screenState == 101) {
               gameObj.mode = 0; // resume game
               return;
            }
            refresh(); // draw immediately for the next operation
            releaseSprites(backdropSprites); // free up the backdrop
            // If loading fails, a message is shown and a new game is started instead; if that
            // fails too, the title backdrop comes back and the state is left unchanged.
            if (!gameObj.loadGame(screenState == 101)) {
               // failed to load the game
               loadSpriteSet(1, backdropSprites, true); // reload the title backdrop images
               showText(getLine(strings[4], 2), null);
               if (!gameObj.newGame()) {
                  // loadSpriteSet releases the vector's old references first, so loading the
                  // backdrop a second time does not raise its counts twice.
                  loadSpriteSet(1, backdropSprites, true); // reload the title backdrop images
                  return;
               }
               screenState = 101;
            }
            // Reached after a successful load or after the fallback new game.
            screenState = 101;
            return;
         }
         case 1: {
            if (screenState == 101) {
               if (gameObj.saveGame(0)) {
                  showText(getLine(strings[4], 4), null);
               } else {
                  showText(getLine(strings[4], 5), null);
               }
               return;
            }
            // new game
            showText(getString(21, 0), null);
            // Two text pages from string group 21 are shown before the new game starts.
            showText(getString(21, 1), null);
            refresh();
            releaseSprites(backdropSprites); // free up the backdrop (free up memory for starting the game)
            if (!gameObj.newGame()) {
               showText(getLine(strings[4], 3), null);
               return;
            }
            screenState = 101;
            return;
         }
         case 2: {
            // allow scrolling of the text
            byte nextState = screenState;
            // The current state is kept so that runSelection can restore it when the view is left.
            screenState = 2;
            // Example: with screenHeight 320 and lineHeight 15, 21 rows fit. A 60-pixel picture
            // gives 64 pixels, or 4 lines, and 30 text lines then give 30 + 4 - 21 + 1 = 14
            // positions, raised to 15.
            int viewSize = screenHeight / lineHeight; // how many rows can be viewed at a time
            short[] bounds = { 0, 0, 0, 0 };
            vectorBounds(0, 0, itemSprites, 0, bounds);
            int itemCount = 4 + bounds[3] - bounds[1];
            itemCount = splitLines(strings[2]).length + (itemCount / lineHeight) - viewSize + 1;
            if (itemCount < 0) {
               itemCount = 0;
            } else {
               itemCount += 1; // allow scrolling 1 greater than the visual limit
            }
            runSelection(itemCount, nextState);
            releaseSprites(itemSprites);
            break;
         }
         case 3: {
            // scroll credits / story
            byte nextState = screenState;
            screenState = 3;
            int viewSize = screenHeight / lineHeight; // how many rows can be viewed at a time
            // Five spare rows are added after the credits: 40 lines with 21 visible rows give 24
            // scroll positions, and a list that fits gives 0.
            int itemCount = creditsLines.length + 5;

            itemCount -= viewSize;
            if (itemCount < 0) {
               itemCount = 0;
            }
            runSelection(itemCount, nextState);
            return;
         }
         case 4:
            // In a game, entry 4 returns to the title only when continueGame(true) returns true.
            if (screenState == 101) {
               if (gameObj.continueGame(true)) {
                  loadSpriteSet(1, backdropSprites, true); // reload the title backdrop images
                  screenState = 100;
               }
               return;
            }
            // exit current game and terminate the application
            if (gameObj != null) {
               // The null check keeps the exit path from failing when no GameWorld exists.
               gameObj.saveSoundSettings();
            }
            exitRequested = true;
            CatMID.exit();
            return;
         default:
            break;
      }
   }

   /**
    * Draws the string in white at its top-left corner, with no shadow.
    */
   static final void drawWhiteText(String s, int x, int y, Graphics g, int color, int shadow) {
      g.setColor(0xFFFFFF);
      g.drawString(s, x, y, Graphics.TOP|Graphics.LEFT);
   }

   /**
    * The shadow copy goes first, one pixel down and to the right, so the main text is drawn over
    * it.
    */
   static final void drawShadowText(String s, int x, int y, Graphics g, int color, int shadow) {
      g.setColor(shadow);
      g.drawString(s, x + 1, y + 1, Graphics.TOP|Graphics.LEFT);
      g.setColor(color);
      g.drawString(s, x, y, Graphics.TOP|Graphics.LEFT);
   }

   /**
    * Fills the inside, inset by one pixel, through DirectGraphics with an ARGB value. The border
    * pieces come from animation 0 of arrowSprites: parts 0 to 3 at the corners, part 4 repeated
    * every 10 pixels along top and bottom, and part 5 every 8 pixels down the sides. For a width
    * of 100, the edge loop places pieces at 10, 20 and so on up to 80.
    */
   protected final void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
      int[] fillPolyX = { x+1, width + x + 1 - 2, width + x + 1 - 2, x + 1 };
      int[] fillPolyY = { y + 1, y + 1, height + y + 1 - 2, height + y + 1 - 2 };
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      dg.fillPolygon(fillPolyX, 0, fillPolyY, 0, 4, 0x429B1F0C);
      drawVectorFrame(g, arrowSprites, x, y, 0, 0);
      drawVectorFrame(g, arrowSprites, x + width, y, 0, 1);
      drawVectorFrame(g, arrowSprites, x + width, y + height, 0, 2);
      drawVectorFrame(g, arrowSprites, x, y + height, 0, 3);
      for (int i = 10; i < width - 10; i+=10) {
         drawVectorFrame(g, arrowSprites, x + i, y, 0, 4);
         drawVectorFrame(g, arrowSprites, x + i, y + height + 4, 0, 4);
      }
      for (int i = 8; i < height - 8; i+=8) {
         drawVectorFrame(g, arrowSprites, x, y + i, 0, 5);
         drawVectorFrame(g, arrowSprites, x + width + 4, y + i, 0, 5);
      }
   }

   /**
    * anim is taken modulo the array length, so a rising tick count cycles through the frames. A
    * value with the sign bit clear is one packed part; with the sign bit set, the rest of the
    * value indexes spriteParts. Each part holds the frame id in bits 20-30 and the x and y offsets
    * plus 512 in bits 10-19 and 0-9, so 512 means no shift. An index below 0 draws every part;
    * otherwise only that part is drawn.
    */
   final void drawPartsFrame(Graphics g, int[] arr, int x, int y, int anim, int index, short[] clip) {
      int[] animParts = { arr[anim % arr.length] };
      if (animParts[0] >> 31 != 0) {
         // this is actually a reference to the parts list
         animParts = spriteParts[animParts[0] & 0x7FFFFFFF];
      }
      for (int j = 0; j < animParts.length; j++) {
         if (index < 0 || j == index) {
            drawSprite(g, animParts[j] >> 20 & 0x7FF,
                  x + (((animParts[j] >> 10 &0x3FF) - 512)),
                  (y + (((animParts[j] & 0x3FF) - 512))), clip, 0);
         }
      }
   }

   /**
    * Draw the frame with the given ID, centered at x, y.
    */
   final void drawSprite(Graphics g, int sprId, int x, int y, short[] clip, int dx) {
      // Each frame takes two ints. The first holds the image index in bits 24-31 and the source x
      // and y plus 2048 in bits 12-23 and 0-11. The second holds the transform in bits 24-31, the
      // width in bits 12-23 and the height in bits 0-11. dx shifts the source x.
      int sprIndex = sprId << 1;

      Image img = images[this.spriteFrames[sprIndex] >> 24 & 0x0FF];
      int srcX = ((this.spriteFrames[sprIndex] >> 12) & 0x0FFF) - 2048 + dx;
      int srcY = (this.spriteFrames[sprIndex] & 0x0FFF) - 2048;
      int transform = (this.spriteFrames[sprIndex + 1] >> 24) & 0x0FF;
      int frameWidth = (this.spriteFrames[sprIndex + 1] >> 12) & 0x0FFF;
      int frameHeight = this.spriteFrames[sprIndex + 1] & 0x0FFF;

      // A frame whose image is not loaded is skipped.
      if (img == null) {
         return;
      }

      // do a manual clip check
      int dstX = x - (frameWidth >> 1);
      // The frame is centred on x, y: a 16 by 10 frame at (50, 50) covers 42 to 58 across and 45
      // to 55 down.
      int dstY = y - (frameHeight >> 1);
      int xStart = dstX;
      int yStart = dstY;
      int xEnd = xStart + frameWidth;
      int yEnd = yStart + frameHeight;
      // The destination rectangle is cut to clip, and the frame is skipped when nothing of it
      // remains or it lies wholly off screen.
      if (clip != null) {
         if (xStart < clip[0]) {
            xStart = clip[0];
         }
         if (yStart < clip[1]) {
            yStart = clip[1];
         }
         if (xEnd > clip[2]) {
            xEnd = clip[2];
         }
         if (yEnd > clip[3]) {
            yEnd = clip[3];
         }
      }
      if (xEnd <= xStart || yEnd <= yStart) {
         return;
      } else if (xStart >= screenWidth || yStart >= screenHeight || xEnd <= 0 || yEnd <= 0) {
         return;
      }

      // The clip limits drawing to the frame, because the whole sheet is drawn shifted so that the
      // frame's source area lands on the destination.
      g.setClip(xStart, yStart, xEnd - xStart, yEnd - yStart);

      DirectGraphics dg = null;
      // In the transformed cases the sheet is rotated or flipped as a whole, so the source
      // position is measured from the opposite edge. When flipping a sheet 64 pixels wide, a
      // 16-pixel frame at source x 16 starts 64 - 16 - 16 = 32 pixels in.
      if (transform != 0) {
         dg = DirectUtils.getDirectGraphics(g);
      }
      switch(transform) {
         case 0:
            g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP|Graphics.LEFT);
            break;
         case 1:
            // rotate 90
            dg.drawImage(img, dstX - srcY, dstY - (img.getWidth() - srcX - frameWidth), Graphics.TOP|Graphics.LEFT, DirectGraphics.ROTATE_90);
            break;
         case 2:
            // rotate 180
            dg.drawImage(img, dstX - (img.getWidth() - srcX - frameWidth), dstY - (img.getHeight() - srcY - frameHeight), Graphics.TOP|Graphics.LEFT, DirectGraphics.ROTATE_180);
            break;
         case 3:
            // rotate 270
            dg.drawImage(img, dstX - (img.getHeight() - srcY - frameHeight), dstY  - srcX, Graphics.TOP|Graphics.LEFT, DirectGraphics.ROTATE_270);
            break;
         case 4:
            // mirror horizontal
            dg.drawImage(img, dstX - (img.getWidth() - srcX - frameWidth), dstY  - srcY, Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            break;
         case 5:
            // mirror vertical
            dg.drawImage(img, dstX - srcX, dstY - (img.getHeight() - srcY - frameHeight), Graphics.TOP|Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            break;
         // An unknown transform value draws nothing.
         default:
            break;
      }
      // The clip is reset to the whole screen for the next drawing call.
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws a one-pixel white outline of the given rectangle.
    */
   final void drawRectOutline(int x, int y, int width, int height, Graphics g, int borderSize,
         int color) {
      g.setColor(0xFFFFFF);
      g.drawRect(x, y, width, height);
   }

   /**
    * Draw a label whose bottom edge is at displayBase.
    */
   final void drawLabel(int x, int displayBase, Graphics g, String text, boolean rightSide, int color) {
      // The box is 8 pixels wider and 4 pixels taller than the text. With 40-pixel text and
      // lineHeight 15 it is 48 by 19, and rightSide moves its left edge 48 pixels to the left of
      // x.
      int w = font.stringWidth(text) + 8;
      int h = lineHeight + 4;
      x = rightSide ? x - w : x;
      displayBase -= h;
      drawRectOutline(x, displayBase, w, h, g, 3, color);
      drawShadowText(text, x + 4, displayBase + 3, g, 0xFFFFFF, 0x000000);
   }

   /**
    * Draw a centered menu list with the cursor entry marked by arrows.
    */
   protected final void drawMenu(Graphics g, String[] menuItems, int x, int y, int rows, int ticks) {
      // The width is that of the widest entry plus 16 for the cursor arrows. A rows value of 0 or
      // less shows every entry, and a negative x or y centres the box on that axis.
      int[] widths = new int[menuItems.length];
      int width = measureWidths(menuItems, widths);
      int innerWidth = width + 8 + 8;

      if (rows <= 0) {
         rows = menuItems.length;
      }
      int spacing = lineHeight;
      int innerHeight = spacing * rows;

      if (x < 0) {
         x = (screenWidth - innerWidth) >> 1;
      }
      if (y < 0) {
         y = (screenHeight - innerHeight) >> 1;
      }

      drawFrame(g, x, y, innerWidth, innerHeight, 0xFF);

      int topLine = cursor - rows + 1;
      if (topLine < 0) {
         topLine = 0;
      }
      int lineY = y + 1;
      int centerX = x + innerWidth / 2;

      for (int i = 0; i < rows; i++) {
         int listNum = (i + topLine) % menuItems.length;
         drawShadowText(menuItems[listNum], centerX - widths[listNum] / 2, lineY,
               g, 0xFFFFFF, 0x000000);
         if (i > 0) {
            // draw a separator
            g.setColor(0xD1E599);
            g.drawLine(x, lineY - 1, x + innerWidth - 1, lineY - 1);
         }
         if (listNum == cursor) {
            // The arrows sit just outside the text and move out by 1 to 3 pixels, stepping every
            // two ticks.
            int arrowOffset = ticks / 2 % 3 + 1 + widths[listNum] / 2;
            drawVectorFrame(g, arrowSprites, centerX - arrowOffset, lineY + spacing / 2, 2, 0);
            drawVectorFrame(g, arrowSprites, centerX + arrowOffset, lineY + spacing / 2, 2, 1);
         }
         lineY += spacing;
      }
   }

   /**
    * Draws a filled, framed box of list lines starting at entry start. An optional animated icon
    * at the top left pushes the text right by its width. Scroll arrows appear below while cursor
    * is above 0 or below pageCount - 1.
    */
   final void drawListBox(Graphics g, int x, int y, int width, int height, String[] list, int start, int[] parts) {
      g.setColor(0x322C2C);
      g.fillRect(x, y, width, height);
      drawFrame(g, x, y, width, height, 0xEBFFB4);

      int offsetX = 0;
      // draw the icon
      if (parts != null) {
         short[] imgBounds = { 0, 0, 0, 0 };
         // The icon's bounds are measured so that its top-left corner lands on x, y.
         unionBounds(0, 0, parts[0], imgBounds, -1);
         drawPartsFrame(g, parts, x - imgBounds[0], y - imgBounds[1], timer, -1, null);
         offsetX = imgBounds[2] - imgBounds[0];
      }

      g.setClip(x, y, width, height);

      int lineY = y + 1;
      int rows = height / lineHeight;
      if (menuLines != null && (menuFlags & 7) != 0) {
         // one less line when the button labels are shown at the bottom
         rows--;
      }
      int item;
      for (int i = 0; i < rows && (item = i + start) < list.length; i++) {
         if (i > 0) {
            g.setColor(0xFFFFFF);
         }
         // Entries that start with '#' lose that character and get an extra pixel of space above
         // and below.
         if (list[item].length() > 0 && list[item].charAt(0) == '#') {
            // lines prefixed with '#' are drawn highlighted
            lineY++;
            drawShadowText(list[item].substring(1), x + offsetX + 1, lineY,
                  g, 0x7F, 0xCFCFCF);
            lineY++;
         } else {
            drawShadowText(list[item], offsetX + x + 1, lineY,
                  g, 0xFFFFFF, 0x000000);
         }

         lineY += lineHeight;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      if (cursor > 0) {
         drawVectorFrame(g, arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
      }
      if (cursor + 1 < pageCount) {
         drawVectorFrame(g, arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
      }
   }

   /**
    * Outside runMenu only the two bottom arrows are drawn. While a menu runs, the cancel arrow
    * appears only when cancelling is allowed, and the menu itself is drawn here.
    */
   private void drawNavArrows(Graphics g) {
      if (listEntries == null) {
         drawVectorFrame(g, arrowSprites, 1, screenHeight - 1, 1, 0);
         drawVectorFrame(g, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 3);
         return;
      }
      drawVectorFrame(g, arrowSprites, 1, screenHeight - 1, 1, 1);
      if (allowCancel) {
         drawVectorFrame(g, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
      }
      drawMenu(g, listEntries, listX, listY, listMaxRows, timer);
   }

   /**
    * Draw a frame from the 2nd element of the vector.
    */
   final void drawVectorFrame(Graphics g, Vector vect, int x, int y, int anim, int part) {
      // A vector with fewer than two elements, such as one just released, draws nothing.
      if (vect.size() < 2) {
         return;
      }
      drawPartsFrame(g, (int[])vect.elementAt(1), x, y, anim, part, null);
   }

   /**
    * Replace %0 - %9 in the text with the given arguments.
    */
   final String formatText(String text, String[] args) {
      // A '%' followed by a non-digit emits that character, so "%%" gives "%", and a missing or
      // null argument drops the placeholder. "Level %0" with {"3"} gives "Level 3". The text must
      // not end in a lone '%', because charAt would then be called past the end.
      String result = "";
      for (int i = 0; i < text.length(); i++) {
         char chr = text.charAt(i);
         if (chr != '%') {
            result += chr;
         } else {
            i++;
            char next = text.charAt(i);
            if (next >= '0' && next <= '9') {
               int argIndex = next - '0';
               if (argIndex < args.length && args[argIndex] != null) {
                  result += args[argIndex];
               }
            } else {
               result += next;
            }
         }
      }
      return result;
   }

   /**
    * Unload the data set loaded by loadLevel and release its images.
    * @param obj game object (has the level data)
    */
   final void unloadLevel(GameWorld obj) {
      // Operation 0 only lowers the counts; the images stay in memory until a later call with bit
      // 2 set frees them.
      obj.drawQueue.removeAllElements();
      obj.sprites.removeAllElements();
      // remove all of the game images
      adjustImageRefs(obj.mapIds, 0);
      obj.mapIds = null;
      obj.viewConfig = null;
      obj.tileMasks = null;
      obj.tileImages = null;
      obj.levelTexts = null;
      obj.levelScripts = null;
      obj.tileGrid = null;
   }

   /**
    * Unload the data set loaded by loadBattleScene and release its images.
    * @param obj
    */
   final void unloadBattleScene(GameWorld obj) {
      // As in unloadLevel, the image counts are only lowered here, not synced.
      obj.pendingSprites.removeAllElements();

      releaseSprites(menuSprites);

      adjustImageRefs(obj.battleImageIds, 0);

      // do a memory cleanup since so many images were removed
      System.gc();

      obj.battleImageIds = null;
      obj.battleViewConfig = null;
      obj.battleTexts = null;
      obj.battleScripts = null;
      obj.battleTileGrid = null;
   }

   /**
    * Remove the references to all of the images used in the sprite vector and clear it.
    * @param vect
    */
   final void releaseSprites(Vector vect) {
      // Element 0 of a sprite vector is the id list that loadSpriteSet referenced; an empty vector
      // has nothing to release.
      if (vect.size() > 0) {
         adjustImageRefs(((short[])vect.elementAt(0)), 0);
      }

      vect.removeAllElements();
   }

   /**
    * Find a union of all of the outer bounds of every item in the sprite.
    * @param tX
    * @param tY
    * @param spr the sprite number
    * @param bounds used to get all of the outer bounds
    */
   final void unionBounds(int tX, int tY, int spr, short[] bounds, int item) {
      // bounds is {left, top, right, bottom}. The first matching part overwrites it, so its
      // earlier contents are ignored, and later parts widen it. item selects one part, and -1
      // selects all; an empty part list, or an item that matches no part, leaves bounds as it was.
      short[] tmpBounds = { 0, 0, 0, 0 };
      int[] animParts = { spr };
      int first = 0;
      if (spr >> 31 != 0) {
         // this is actually a reference to the parts list
         animParts = spriteParts[spr & 0x7FFFFFFF];
      }
      if (animParts.length <= 0) {
         return;
      }
      for (int i = 0; i < animParts.length; i++) {
         if (item >= 0 && i != item) {
            continue;
         }
         int partFrame = animParts[i] >> 20 & 0x7FF;
         int partX = ((animParts[i] >> 10 &0x3FF) - 512);
         int partY = ((animParts[i] & 0x3FF) - 512);

         if (first == 0) {
            spriteBounds((tX + partX), (tY + partY), partFrame, bounds);
            first = 1;
         } else {
            // grow the bounds
            spriteBounds((tX + partX), (tY + partY), partFrame, tmpBounds);
            if (bounds[0] > tmpBounds[0]) {
               bounds[0] = tmpBounds[0];
            }
            if (bounds[1] > tmpBounds[1]) {
               bounds[1] = tmpBounds[1];
            }
            if (bounds[2] < tmpBounds[2]) {
               bounds[2] = tmpBounds[2];
            }
            if (bounds[3] < tmpBounds[3]) {
               bounds[3] = tmpBounds[3];
            }
         }
      }
   }

   /**
    * Get the outer bounds of a sprite.
    * @param tX the x position to draw at
    * @param tY the y position to draw at
    * @param idx the index for the sprites being drawn
    * @param bounds used to get all of the outer bounds
    */
   final void spriteBounds(int tX, int tY, int idx, short[] bounds) {
      // Uses the same centring as drawSprite, so the result matches what is drawn at tX, tY when
      // no clip applies.
      int sprIndex = idx << 1;
      int frameWidth = (this.spriteFrames[sprIndex + 1] >> 12) & 0x0FFF;
      int frameHeight = this.spriteFrames[sprIndex + 1] & 0x0FFF;
      bounds[0] = (short)(tX - (frameWidth >> 1));
      bounds[1] = (short)(tY - (frameHeight >> 1));
      bounds[2] = (short)(bounds[0] + frameWidth);
      bounds[3] = (short)(bounds[1] + (frameHeight));
   }

   /**
    * Get the outer bounds of a frame from a sprite vector.
    * @param tX the x position to draw at
    * @param tY the y position to draw at
    * @param vect
    * @param fr frame number
    * @param bounds used to get all of the outer bounds
    */
   final void vectorBounds(int tX, int tY, Vector vect, int fr, short[] bounds) {
      // fr is taken modulo the number of frames, like anim in drawPartsFrame.
      if (vect.size() < 2) {
         return;
      }
      int[] parts = (int[]) vect.elementAt(1);
      unionBounds(tX, tY, parts[fr % parts.length], bounds, -1);
   }

   /**
    * Returns 0 when no key is held, -1000 while the repeat delay runs, and otherwise the held key.
    * A fresh press is reported at once and then waits 4 polls; after that it repeats on every
    * poll. A key pressed and released between two polls is still reported once, because the
    * release is handled after the key is read.
    */
   protected final int pollKey() {
      int retKey = 0;

      if (keyCooldown > 0) {
         keyCooldown--;
      }
      if (keyRepeatTimer > 0) {
         keyRepeatTimer--;
         retKey = -1000;
      } else if (pendingKey != 0) {
         retKey = pendingKey;
         if (keyRepeatTimer < 0) {
            keyRepeatTimer = 4;
         }
      }
      if (releasePending != 0) {
         releasePending = 0;
         pendingKey = 0;
         keyRepeatTimer = 0;
         keyCooldown = 16;
      }
      return retKey;
   }

   /**
    * text must hold at least one entry, and a null array gives 0. widths may be null when only the
    * maximum is wanted.
    */
   final int measureWidths(String[] text, int[] widths) {
      if (text == null) {
         return 0;
      }
      int maxWidth = font.stringWidth(text[0]);
      if (widths != null) {
         widths[0] = maxWidth;
      }
      for (int i = 1; i < text.length; i++) {
         int tmp = font.stringWidth(text[i]);
         if (widths != null) {
            widths[i] = tmp;
         }
         if (maxWidth < tmp) {
            maxWidth = tmp;
         }
      }
      return maxWidth;
   }

   /**
    * Returns the chosen entry, or -1 when cancelled. The rows shown are capped at the entry count.
    * Input is reset after each poll, so every press moves the cursor once and holding a key does
    * not repeat.
    */
   final int runMenu(String[] list, int rows, int x, int y, boolean allowCancel) {
      if (rows > list.length) {
         rows = list.length;
      }

      this.allowCancel = allowCancel;
      listEntries = list;
      cursor = 0;
      timer = 0; // used as a timer for effects
      listMaxRows = (byte)rows;
      listX = x;
      listY = y;
      gameObj.dirty = 127;
      resetInput();
      boolean done = false;
      while (!done) {
         timer++;

         int keyMask;
         if ((keyMask = pollKey()) != 0) {
            // Flags 0x01|0x02|0x04 let both arrow axes move the cursor, with wrapping.
            cursor = updateCursor(cursor, listEntries.length, keyMask, 0x01 | 0x02 | 0x04);
            switch (keyMask) {
               case -8:
               case -7:
                  if (!this.allowCancel) {
                     break;
                  }
                  done = true;
                  cursor = -1;
                  break;
               case -6:
               case -5:
               case '5':
                  done = true;
                  break;
               default:
                  break;
            }
         }
         resetInput();

         if (!done) {
            refresh();
            sleepMs(50);
         }
      }

      resetInput();
      listEntries = null;
      gameObj.dirty = 127;
      if (screenState != 100) {
         refresh();
      }

      return cursor;
   }

   /**
    * Returns the whole string when index is negative, one line of it otherwise, and null for a
    * category outside strings.
    */
   final String getString(int category, int index) {
      if (category >= 0 && category < strings.length) {
         if (index < 0) {
            return strings[category];
         }
         return getLine(strings[category], index);
      }
      return null;
   }

   /**
    * Counts lines from 0 and treats a negative index as 0: "a\nb\nc" with index 1 gives "b", and
    * with index 5 gives "".
    */
   final String getLine(String str, int index) {
      while (str.length() > 0) {
         int loc = str.indexOf('\n');
         String tmp;
         if (loc < 0) {
            tmp = str;
            str = "";
         } else {
            tmp = str.substring(0, loc);
            str = str.substring(loc + 1);
         }
         if (index <= 0) {
            return tmp;
         }
         index--;
      }
      return "";
   }

   // called when the screen is obscured
   protected final void hideNotify() {
      paused = true;
   }

   /**
    * On return, two holds the overlap of both {left, top, right, bottom} rectangles: {0,0,10,10}
    * and {5,5,20,20} give {5,5,10,10}. If the x ranges do not overlap, it returns false before
    * touching two's y values.
    */
   static final boolean intersects(short[] one, short[] two) {
      two[0] = (short)Math.max(one[0], two[0]);
      two[2] = (short)Math.min(one[2], two[2]);

      if (two[2] <= two[0]) {
         return false;
      }
      two[1] = (short)Math.max(one[1], two[1]);
      two[3] = (short)Math.min(one[3], two[3]);

      if (two[3] <= two[1]) {
         return false;
      }

      return true;
   }

   protected final void keyPressed(int keyCode) {
      // The first matching pair in keyMap replaces the code.
      if (keyMap != null) {
         for (int i = 0; i < keyMap.length; i += 2) {
            if (keyCode == keyMap[i]) {
               keyCode = keyMap[i + 1];
               break;
            }
         }
      }
      // skip the loading countdown
      if (screenState == 0 && timer > 1) {
         // Any key during the countdown drops timer to 1, so run's next pass ends the loading
         // screen.
         timer = 1;
         return;
      }
      // A repeated press event for the key already held changes nothing, so its repeat timing is
      // kept.
      if (pendingKey != keyCode) {
         if (pendingKey == 0 && keyCooldown <= 0) {
            keyRepeatTimer = -1;
         } else {
            keyRepeatTimer = 0;
         }
         pendingKey = keyCode;
         releasePending = 0;
      }
   }

   protected final void keyReleased(int keyCode) {
      // The code is not checked: a release of any key marks whatever key is held as released, and
      // pollKey applies it.
      if (pendingKey != 0) {
         releasePending = -1;
         if (keyCooldown <= 0) {
            keyCooldown = 8;
         }
      }
   }

   /**
    * Read an array of the given type (0: String, 1: int, 2: short, 3: byte).
    * If len isn't positive, the length is read from the stream first.
    */
   protected final Object readArray(DataInputStream dis, int len, int type) throws Exception {
      // The length comes from a short prefix unless len is positive. A count of 0 or less returns
      // null, which is how writeArray's 0 for a null or empty array reads back.
      int count = len <= 0 ? dis.readShort() : len;
      if (count <= 0) {
         return null;
      }

      switch(type) {
         case 0: {
            String[] arr = new String[count];
            for (int j = 0; j < arr.length; j++) {
               arr[j] = dis.readUTF();
            }
            return arr;
         }
         case 1: {
            int[] arr = new int[count];
            for (int j = 0; j < arr.length; j++) {
               arr[j] = dis.readInt();
            }
            return arr;
         }
         case 2: {
            short[] arr = new short[count];
            for (int j = 0; j < arr.length; j++) {
               arr[j] = dis.readShort();
            }
            return arr;
         }
         case 3: {
            byte[] arr = new byte[count];
            dis.read(arr);
            return arr;
         }
         default:
            return null;
      }
   }

   /**
    * Draws the screen for screenState, then on top either the loading box or the open dialog, and
    * last any transition stripes.
    */
   protected final void paint(Graphics g) {
      g.setFont(font);
      switch (screenState) {
         case 0:
         case 1:
         case 100: {
            if (backdropSprites.size() > 0) {
               g.setColor(0xFFFFFF);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // During the countdown, timer falls from 9 by one every 500 ms, so the backdrop
               // frame 9 - timer advances with it; the status line shows the same number through
               // formatText.
               drawVectorFrame(g, backdropSprites, screenWidth / 2, screenHeight / 2, 9 - timer, -1);
            }
            if (screenState == 100) {
               drawNavArrows(g);
               break;
            }
            String status;
            if (screenState == 0) {
               status = formatText(getLine(strings[4], 0), new String[] { "" + timer });
            } else {
               status = getLine(strings[4], 1);
            }
            drawShadowText(status, 2, screenHeight - lineHeight, g, 0x305030, 0xE0E0E0);
            break;
         }
         case 2: {
            String[] lines = splitLines(strings[2]);
            short[] bounds = { 0, 0, 0, 0 };
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            vectorBounds(0, 0, itemSprites, timer, bounds);
            // Text that fits is centred vertically with the picture above it; taller text starts
            // near the top and moves up a line per cursor step.
            int totalHeight = 4 + bounds[3] - bounds[1] + lines.length * lineHeight;
            int top = totalHeight > screenHeight ? -cursor * lineHeight + 2 : (screenHeight - totalHeight) / 2;
            int lineY = top + (bounds[3] - bounds[1] + 2);
            g.setColor(0xFFFFE0);
            for (int i = 0; i < lines.length; i++) {
               g.drawString(lines[i], screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
               lineY += lineHeight;
            }
            drawVectorFrame(g, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
            if (cursor > 0) {
               drawVectorFrame(g, arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
            }
            if (cursor + 1 < pageCount) {
               drawVectorFrame(g, arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
            }
            break;
         }
         case 3:
            drawListBox(g, 4, 4, screenWidth - 8, screenHeight - 8, creditsLines, cursor, null);
            drawVectorFrame(g, arrowSprites, screenWidth - 4, screenHeight - 1, 1, 2);
            break;
         case 101:
            gameObj.paint(g);
            // The bottom arrows and the menu are drawn over the game only when its own menu is
            // closed or runMenu is active.
            if (!gameObj.isMenuClosed() && listEntries == null) {
               break;
            }
            drawNavArrows(g);
            break;
         default:
            break;
      }
      // The loading box takes precedence over a dialog, and a loadingPercent of 0 or -1 hides it.
      if (loadingPercent > 0 && showProgress) {
         String text = getLine(strings[4], 1);
         int boxWidth = font.stringWidth(text) + 4;
         // Subtraction binds tighter than the shift, so this centres the box.
         int boxX = screenWidth - boxWidth >> 1;
         int boxY = screenHeight - lineHeight - 16;
         drawFrame(g, boxX, boxY, boxWidth, lineHeight, 0xEBFFB4);
         drawShadowText(text, boxX + 2, boxY + 1, g, 0x5F00, 0xCFCFCF);
      } else if (menuLines != null) {
         int boxX = (screenWidth - menuWidth) / 2;
         short boxY = menuY;
         int boxBottom = boxY + menuHeight;
         drawListBox(g, boxX, boxY, menuWidth, menuHeight, menuLines, cursor, choiceIcons);
         g.setClip(boxX, boxY, menuWidth, menuHeight);
         if (menuFooter != null) {
            // Choice entries start below the wrapped text and stop at the bottom edge of the box.
            int lineY = boxY + (menuLines.length * lineHeight + 2);
            int centerX = boxX + menuWidth / 2;
            for (int i = 0; i < menuFooter.length && lineY < boxBottom; lineY += lineHeight, i++) {
               int halfWidth = font.stringWidth(menuFooter[i]) / 2;
               drawShadowText(menuFooter[i], centerX - halfWidth, lineY, g, 0xFFFFFF, 0x000000);
               if (i == selectedIndex) {
                  drawVectorFrame(g, arrowSprites, centerX - halfWidth - 2, lineY + lineHeight / 2, 2, 0);
                  drawVectorFrame(g, arrowSprites, centerX + halfWidth + 2, lineY + lineHeight / 2, 2, 1);
               }
            }
         }
         int labelBase = boxBottom - 2;
         g.setClip(0, 0, screenWidth, screenHeight);
         String[] labels = splitLines(strings[5]);
         // Without option buttons, a down arrow blinks below the box, hidden for one group of
         // three ticks in every three groups.
         if ((menuFlags & 7) == 0 && timer / 3 % 3 != 0) {
            drawVectorFrame(g, arrowSprites, screenWidth - 1, boxBottom + 2, 1, 3);
         }
         // Options 0x04 and 0x02 share the right-hand spot, so with both flags set the 0x02 label
         // is drawn over the other.
         if ((menuFlags & 4) == 4) {
            drawLabel(screenWidth - 8, labelBase, g, labels[3], true, 0xDDF59D);
         }
         if ((menuFlags & 2) == 2) {
            drawLabel(screenWidth - 8, labelBase, g, labels[1], true, 0xDDF59D);
         }
         if ((menuFlags & 1) == 1) {
            drawLabel(8, labelBase, g, labels[0], false, 0xDDF59D);
         }
      }
      // Stripes are laid every 10 pixels and are effectStep pixels thick: from the left for type
      // 0, the right for 2, the top for 1 and the bottom for 3. With effectStep 9 only a 1-pixel
      // gap shows between stripes, and at 0 the screen is clear.
      if (transitionType >= 0) {
         // draw the transition stripes
         boolean drawing = true;
         int offset = 0;
         while (drawing) {
            int stripeX;
            int stripeY;
            short stripeWidth;
            short stripeHeight;
            switch (transitionType) {
               case 1:
               case 3:
                  if (offset + 10 >= screenHeight) {
                     drawing = false;
                  }
                  stripeY = transitionType == 1 ? offset : screenHeight - offset - effectStep;
                  stripeX = 0;
                  stripeWidth = screenWidth;
                  stripeHeight = effectStep;
                  break;
               default:
                  if (offset + 10 >= screenWidth) {
                     drawing = false;
                  }
                  stripeX = transitionType == 0 ? offset : screenWidth - offset - effectStep;
                  stripeY = 0;
                  stripeWidth = effectStep;
                  stripeHeight = screenHeight;
                  break;
            }
            g.setColor(0);
            g.fillRect(stripeX, stripeY, stripeWidth, stripeHeight);
            offset += 10;
         }
      }
   }

   /**
    * Fills the vector as descriptor strings, descriptor ints, then one string array and one int
    * array per setting; readPackedField indexes this layout as category * 2 + 2. Every setting
    * uses the same string and int counts, read after the descriptors.
    */
   final boolean loadFrameSet(int spriteSet, Vector spriteArr) {
      spriteArr.removeAllElements();
      ByteArrayInputStream bais = new ByteArrayInputStream(resourceBytes);
      DataInputStream dis = new DataInputStream(bais);
      try {
         try {
            dis.skip(resourceTables[1][spriteSet]);

            short numModifiers = dis.readShort();
            short numSettings = dis.readShort();
            String[] descs = (String[])readArray(dis, numModifiers, 0);
            int[] data = (int[])readArray(dis, numModifiers, 1);

            spriteArr.addElement(descs);
            spriteArr.addElement(data);

            short stringsPerSetting = dis.readShort();
            short intsPerSetting = dis.readShort();
            for (int i = 0; i < numSettings; i++) {
               // load a single setting
               descs = new String[stringsPerSetting];
               for (int j = 0; j < stringsPerSetting; j++) {
                  descs[j] = dis.readUTF();
               }
               spriteArr.addElement(descs);
               data = new int[intsPerSetting];
               for (int j = 0; j < intsPerSetting; j++) {
                  data[j] = dis.readInt();
               }
               spriteArr.addElement(data);
            }
         } catch (Exception e) {
         }
         dis.close();
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Drops the old level first; an index outside table 5 then returns false without loading
    * anything.
    */
   final boolean loadLevel(int index, GameWorld obj, boolean load) {
      unloadLevel(obj);
      if (resourceTables[5] != null && index >= 0 && index < resourceTables[5].length) {
         ByteArrayInputStream bais = new ByteArrayInputStream(resourceBytes);
         DataInputStream dis = new DataInputStream(bais);
         try {
            try {
               dis.skip(resourceTables[5][index]);
               // The fields are read in file order. loadBattleScene reads the same layout, so both
               // must change together.
               dis.readUTF();
               // Fields come in this order: image ids, base texts and scripts, 12 view bytes, 5
               // tile mask ints, optional tile image pairs, two byte lists, extra text and script
               // sets, then the tile grid.
               obj.mapIds = (short[])readArray(dis, 0, 2);
               String[] texts = (String[])readArray(dis, 0, 0);
               int[] values = (int[])readArray(dis, 0, 1);
               obj.viewConfig = new byte[12];
               dis.read(obj.viewConfig);
               obj.tileMasks = (int[])readArray(dis, 5, 1);
               short count;
               if ((count = dis.readShort()) > 0) {
                  obj.tileImages = (short[])readArray(dis, count * 2, 2);
               }
               for (int i = 0; i < 2; i++) {
                  short len = dis.readShort();
                  obj.spriteIds[i] = new byte[len];
                  dis.read(obj.spriteIds[i]);
               }
               short sets = dis.readShort();
               // Slot 0 of levelTexts and levelScripts holds the base set read earlier, so there
               // is one more slot than there are extra sets.
               obj.levelTexts = new String[sets + 1][];
               obj.levelScripts = new int[sets + 1][];
               obj.levelTexts[0] = texts;
               obj.levelScripts[0] = values;
               for (int i = 0; i < sets; i++) {
                  obj.levelTexts[i + 1] = (String[])readArray(dis, 0, 0);
                  obj.levelScripts[i + 1] = (int[])readArray(dis, 0, 1);
               }
               byte columns = dis.readByte();
               byte rows = dis.readByte();
               obj.tileGrid = new int[rows][];
               for (int i = 0; i < rows; i++) {
                  obj.tileGrid[i] = (int[])readArray(dis, columns, 1);
               }
               // Extents come from the grid size and four view bytes: with 10 columns, 8 rows,
               // viewConfig[6] of 16 and viewConfig[9] of 0, scratch[8] is 160.
               obj.scratch[8] = (short)(columns * obj.viewConfig[6] + rows * obj.viewConfig[9]);
               obj.scratch[9] = (short)(rows * obj.viewConfig[8] + columns * obj.viewConfig[7]);
               obj.scratch[10] = columns;
               obj.scratch[11] = rows;
            } catch (Exception e) {
            }
            dis.close();
            // Counts are added only after the stream closes. load chooses 3 to load the images
            // now, or 1 to leave loading to a later sync.
            adjustImageRefs(obj.mapIds, load ? 3 : 1);
         } catch (Exception e) {
         }
         return true;
      }
      return false;
   }

   final boolean loadBattleScene(int index, GameWorld obj, boolean load) {
      // The references still held by mapIds are dropped before loading. unloadLevel drops them
      // again later, so the two calls must be kept paired.
      adjustImageRefs(obj.mapIds, 0);
      System.gc();
      if (resourceTables[5] != null && index >= 0 && index < resourceTables[5].length) {
         ByteArrayInputStream bais = new ByteArrayInputStream(resourceBytes);
         DataInputStream dis = new DataInputStream(bais);
         try {
            try {
               dis.skip(resourceTables[5][index]);
               dis.readUTF();
               obj.battleImageIds = (short[])readArray(dis, 0, 2);
               String[] texts = (String[])readArray(dis, 0, 0);
               int[] values = (int[])readArray(dis, 0, 1);
               obj.battleViewConfig = new byte[12];
               dis.read(obj.battleViewConfig);
               // The battle scene's tile masks replace the level's in tileMasks, and its byte
               // lists go to animIds rather than spriteIds.
               obj.tileMasks = (int[])readArray(dis, 5, 1);
               short count;
               if ((count = dis.readShort()) > 0) {
                  // not needed here, skip it
                  readArray(dis, count * 2, 2);
               }
               for (int i = 0; i < 2; i++) {
                  short len = dis.readShort();
                  obj.animIds[i] = new byte[len];
                  dis.read(obj.animIds[i]);
               }
               short sets = dis.readShort();
               obj.battleTexts = new String[sets + 1][];
               obj.battleScripts = new int[sets + 1][];
               obj.battleTexts[0] = texts;
               obj.battleScripts[0] = values;
               for (int i = 0; i < sets; i++) {
                  obj.battleTexts[i + 1] = (String[])readArray(dis, 0, 0);
                  obj.battleScripts[i + 1] = (int[])readArray(dis, 0, 1);
               }
               byte columns = dis.readByte();
               byte rows = dis.readByte();
               obj.battleTileGrid = new int[rows][];
               for (int i = 0; i < rows; i++) {
                  obj.battleTileGrid[i] = (int[])readArray(dis, columns, 1);
               }
            } catch (Exception e) {
            }
            dis.close();
            adjustImageRefs(obj.battleImageIds, load ? 3 : 1);
         } catch (Exception e) {
         }
         return true;
      }
      return false;
   }

   /**
    * Each raw block is a short length followed by that many bytes; an index outside table 2 is
    * caught and gives null.
    */
   final byte[] readRawBlock(int index) {
      ByteArrayInputStream bais = new ByteArrayInputStream(resourceBytes);
      DataInputStream dis = new DataInputStream(bais);
      byte[] data = null;
      try {
         try {
            dis.skip(resourceTables[2][index]);
            data = new byte[dis.readShort()];
            dis.read(data);
         } catch (Exception e) {
         }
         dis.close();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Releasing the vector first keeps the counts balanced when the same vector is loaded again, as
    * the title backdrop is.
    */
   final boolean loadSpriteSet(int setID, Vector spriteArr, boolean load) {
      // first remove the references in 1st element
      releaseSprites(spriteArr);

      ByteArrayInputStream bais = new ByteArrayInputStream(resourceBytes);
      DataInputStream dis = new DataInputStream(bais);
      short[] refs = null;
      try {
         try {
            dis.skip(resourceTables[4][setID]);

            refs = (short[])readArray(dis, 0, 2);
            int[] sizes = (int[])readArray(dis, 0, 1);

            // Element 0 holds the image ids to reference and element 1 the frame list.
            // releaseSprites and drawVectorFrame rely on these positions.
            spriteArr.addElement(refs);
            spriteArr.addElement(sizes);
         } catch (Exception e) {
         }
         dis.close();
         // refs stays null if reading failed, and adjustImageRefs then only performs the sync
         // step.
         adjustImageRefs(refs, load ? 3 : 1);
      } catch (Exception e) {
      }
      return true;
   }

   /**
    * Add (bit 1 set) or remove references to the images; with bit 2 set,
    * free unreferenced images and load the referenced ones that are missing.
    */
   final void adjustImageRefs(short[] tiles, int operation) {
      // Ids outside the images range are ignored. operation 0 lowers the counts and 1 raises them;
      // 2 and 3 do the same and then sync.
      if (tiles != null) {
         for (int i = 0; i < tiles.length; i++) {
            short tile = tiles[i];
            if (tile >= 0 && tile < images.length) {
               if ((operation & 1) != 0) {
                  imageRefCounts[tile]++;
               } else {
                  imageRefCounts[tile]--;
               }
            }
         }
      }
      // The sync frees every image counted 0 or less and counts the images still needed but not
      // yet loaded.
      if ((operation & 2) != 0) {
         int neededLen = 0;
         for (int i = 0; i < imageRefCounts.length; i++) {
            if (imageRefCounts[i] <= 0) {
               // not needed, so free the image
               images[i] = null;
            } else if (images[i] == null) {
               neededLen++;
            }
         }

         // check if any images need loading
         if (neededLen > 0) {
            // Progress is shown only after the loading screen: 10% before reading, then 10 + 90 *
            // loaded / needed after each image, which gives 32, 55, 77 and 100 for four images.
            if (screenState > 1) {
               loadingPercent = 10;
               refresh();
            }
            int curLoaded = 0;
            try {
               InputStream is = getClass().getResourceAsStream(imageResourcePath);
               DataInputStream dis = new DataInputStream(is);
               // Images are read in id order from one stream. Each stored image is a short length
               // followed by its bytes, and images not needed are passed over by the gap between
               // their offsets in table 3.
               dis.skipBytes(resourceTables[3][0]);

               for (int i = 0; i < imageRefCounts.length; i++) {
                  if (imageRefCounts[i] > 0 && images[i] == null) {
                     // load the image data
                     short len = dis.readShort();
                     byte[] data = new byte[len];
                     dis.readFully(data);
                     images[i] = Image.createImage(data, 0, len);
                     curLoaded++;
                     if (screenState > 1) {
                        loadingPercent = (byte)(10 + 90 * curLoaded / neededLen);
                        refresh();
                     }
                  } else if (i + 1 < imageRefCounts.length) {
                     // skip this image
                     dis.skipBytes(resourceTables[3][i + 1] - resourceTables[3][i]);
                  }
               }

               // -1 marks loading as done and hides the box in paint.
               if (loadingPercent >= 0) {
                  loadingPercent = -1;
                  refresh();
               }
               dis.close();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Plays the tune in raw block 0 once and runs the loading countdown. It then loads the
    * remaining sprite sets and the credits and creates the GameWorld. Finally it loops every 50 ms
    * on the title menu or the game until exit is requested.
    */
   public final void run() {
      byte[] data = readRawBlock(0);
      if (data != null) {
         Sound music = new Sound(data, Sound.FORMAT_TONE);
         music.setGain(240);
         music.play(1);
      }

      // The countdown runs nine ticks of 500 ms; at 0 the title backdrop replaces the loading one
      // and the state moves to 1.
      timer = 9;
      while (timer > 0) {
         // count down the loading screen
         timer--;
         if (timer <= 0) {
            loadSpriteSet(1, backdropSprites, true);
            screenState = 1;
         }
         sleepMs(500);
         refresh();
      }

      loadSpriteSet(5, effectSprites, true);
      loadSpriteSet(2, arrowSprites, true);
      creditsLines = wrapText(strings[3], screenWidth - 8);
      // The raw credits string is dropped once it has been wrapped.
      strings[3] = null;

      gameObj = new GameWorld(this, resourceTables[5] == null ? 0 : resourceTables[5].length);

      screenState = 100;

      refresh();

      try {
         long lastTime = System.currentTimeMillis();
         long currentTime;
         while (!exitRequested) {
            if (paused) {
               sleepMs(50);
            } else {
               switch (screenState) {
                  // The title menu shows three rows near the bottom and cannot be cancelled;
                  // runMenu blocks until an entry is chosen.
                  case 100:
                     // main menu
                     handleState(runMenu(splitLines(strings[0]), 3, -1, screenHeight - lineHeight * 3 - 10, false));
                     resetInput();
                     break;
                  case 101: {
                     // playing / updating the game
                     int keyMask = pollKey();
                     // Read before this tick's update runs, so the menu check below uses the state
                     // from before the update.
                     boolean closed = gameObj.isMenuClosed();
                     if (gameObj.update(keyMask)) {
                        // returning to the title screen
                        screenState = 100;
                        loadSpriteSet(1, backdropSprites, true); // reload the title backdrop images
                        break;
                     }
                     if (closed) {
                        switch (keyMask) {
                           case -9:
                           case -6:
                              // Keys -9 and -6 open the in-game menu, centred and cancellable.
                              handleState(runMenu(splitLines(strings[1]), 0, -1, -1, true));
                              resetInput();
                              break;
                           default:
                              break;
                        }
                     }
                     break;
                  }
                  default:
                     break;
               }
            }

            // Paces the loop to 50 ms: a pass that took 20 ms sleeps 30 more.
            if ((currentTime = System.currentTimeMillis()) - lastTime < 50L) {
               Thread.sleep(50L - (currentTime - lastTime));
            }
            lastTime = System.currentTimeMillis();
            timer++;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Run a randomly chosen stripe transition; a positive step opens, a negative one closes.
    */
   final void runTransition(int coeff) {
      // Picks the stripe direction at random through GameWorld.randomInt.
      transitionType = (byte)gameObj.randomInt(4);
      // Opening: coeff 3 steps effectStep through 9, 6, 3 and 0, then clears the transition.
      if (coeff > 0) {
         effectStep = 9;
         for (; effectStep >= 0; effectStep -= coeff) {
            gameObj.dirty = 127;
            refresh();
            sleepMs(10);
         }
         transitionType = -1;
         gameObj.dirty = 127;
         return;
      }
      // Closing: coeff -3 steps through 1, 4, 7 and 10. transitionType stays set, so the screen
      // stays striped until an opening call clears it.
      effectStep = 1;
      for (; effectStep <= 10; effectStep -= coeff) {
         refresh();
         sleepMs(10);
      }
   }

   /**
    * Update the list position using the arrow keys.
    * Bit 1 of arrowFlags enables left/right, bit 2 up/down, bit 3 wrapping.
    */
   static final int updateCursor(int cursor, int cols, int keyMask, int arrowFlags) {
      // Keys -2 and -4 move forward and -1 and -3 move back. With 5 entries at cursor 4, forward
      // gives 0 with wrapping; without wrapping the cursor stays at 4.
      if ((keyMask == -2 && (arrowFlags & 0x02) != 0)
            || (keyMask == -4 && (arrowFlags & 0x01) != 0)) {
         if (cursor + 1 < cols) {
            cursor++;
         } else if ((arrowFlags & 0x04) != 0) {
            // wrap around
            cursor = 0;
         }
      }

      if ((keyMask == -1 && (arrowFlags & 0x02) != 0)
            || (keyMask == -3 && (arrowFlags & 0x01) != 0)) {
         if (cursor > 0) {
            cursor--;
         } else if ((arrowFlags & 0x04) != 0) {
            // wrap around
            cursor = cols - 1;
         }
      }

      return cursor;
   }

   /**
    * Scrolls with the up/down keys only and without wrapping, until one of the exit keys restores
    * nextState; the screen is redrawn only after a key.
    */
   private void runSelection(int itemCount, byte nextState) {
      pageCount = (short)itemCount;
      cursor = 0;
      boolean scrollDone = false;
      timer = 0; // used as a timer for effects
      refresh();
      while (!scrollDone) {
         int keyMask = pollKey();
         if (keyMask != 0) {
            cursor = updateCursor(cursor, itemCount, keyMask, 2);
            switch (keyMask) {
               case -8:
               case -7:
               case -5:
                  scrollDone = true;
                  screenState = nextState;
                  resetInput();
                  gameObj.dirty = 127;
                  break;
               default:
                  break;
            }
            refresh();
         }
         timer++;
         sleepMs(50);
      }
   }

   /**
    * Show a dialog with a choice list; returns -1 unless the left option was chosen,
    * otherwise the index of the selected entry.
    */
   final int showAndGetIndex(String displayTxt, String[] inList) {
      // A return of 0x0201 means the left option with entry 2, so 2 is returned.
      int index = showDialog(displayTxt, 0x0B, 0, inList, null);
      if ((index & 0xFF) != 0x01) {
         return -1;
      }

      // the selected entry is stored above the status bits
      return index >> 8;
   }

   /**
    * Show a text box. Flags: 0x01 left option, 0x02 right option, 0x04 close option,
    * 0x08 redraw the game afterwards. Returns the chosen option, with the selected
    * list entry in the bits above 8 when a list is given.
    */
   final int showDialog(String text, int flags, int timeout, String[] list, int[] imgs) {
      // The box spans the screen less 8 pixels. An icon narrows the text by its width and sets the
      // minimum height; otherwise the minimum is two lines. Option buttons add a line plus 8
      // pixels.
      menuWidth = (short)(screenWidth - 8);
      choiceIcons = imgs;
      int imgWidth = menuWidth - 8;
      int imgHeight = lineHeight * 2;
      if (choiceIcons != null) {
         short[] imgBounds = { 0, 0, 0, 0 };
         unionBounds(0, 0, choiceIcons[0], imgBounds, -1);
         imgWidth -= imgBounds[2] - imgBounds[0];
         imgHeight = imgBounds[3] - imgBounds[1];
      }
      menuFlags = (byte)flags;
      menuLines = wrapText(text, imgWidth);
      menuHeight = (short)Math.max(menuLines.length * lineHeight, imgHeight);
      if ((menuFlags & 7) != 0) {
         menuHeight += lineHeight + 8;
      }

      if (list != null) {
         menuFooter = list;
         menuHeight += list.length * lineHeight;
      }
      // force a max height and get the page count
      if (menuHeight > screenHeight - 24) {
         // With screenHeight 320, lineHeight 15 and a box of 330 pixels, pageCount is 1 + 34 / 15
         // = 3 and the height becomes 296; buttons add 2 more pages.
         pageCount = 1 + (menuHeight - screenHeight + 24) / lineHeight;
         menuHeight = (short)(screenHeight - 24);
         if ((menuFlags & 7) != 0) {
            pageCount += 2;
         }
      } else {
         pageCount = 0;
      }

      int index = 0;
      cursor = 0;
      selectedIndex = 0;
      // stop slightly inside the boundaries
      menuY = (short)(screenHeight - menuHeight - 4);
      int ticks = 0;

      resetInput();
      while (index == 0) {
         int keyMask;
         if ((keyMask = pollKey()) != 0) {
            if (list != null) {
               selectedIndex = (byte)updateCursor(selectedIndex, list.length, keyMask, 6);
               // The text advances a page when the entries left from the selection outnumber the
               // pages left after the cursor: 5 entries at selection 0 against 3 pages at cursor 0
               // gives 5 > 3.
               if (pageCount > 0 && list.length - selectedIndex > pageCount - cursor) {
                  // page down automatically
                  cursor++;
               }
            } else if (pageCount > 0) {
               cursor = updateCursor(cursor, pageCount, keyMask, 2);
            }
            switch (keyMask) {
               // Cancel keys: a dialog with no option flags closes with 0x04. Otherwise the right
               // option gives 0x02, failing that the close option gives 0x04.
               case -8:
               case -7:
                  if ((menuFlags & 7) == 0) {
                     index = 0x04;
                  }
                  if ((menuFlags & 0x02) == 0x02) {
                     index = 0x02;
                     break;
                  }
                  if ((menuFlags & 0x04) == 0x04) {
                     index = 0x04;
                  }
                  break;
               // Confirm keys: the left option gives 0x01, but a close option, tested last,
               // overrides it with 0x04. With flags 0x0B, confirm returns 0x01 and cancel returns
               // 0x02.
               case -6:
               case -5:
               case '5':
                  if ((menuFlags & 7) == 0) {
                     index = 0x04;
                  }
                  if ((menuFlags & 0x01) == 0x01) {
                     index = 0x01;
                  }
                  if ((menuFlags & 0x04) == 0x04) {
                     index = 0x04;
                  }
                  break;
               // The up/down keys clear the input, so they move the selection one step per press.
               case -2:
               case -1:
                  resetInput();
                  break;
               default:
                  break;
            }
         }
         refresh();
         sleepMs(50);
         // ticks counts 50 ms passes for the timeout below, so a timeout of 40 closes after about
         // two seconds with result 0x01. This happens only for dialogs with the close option or
         // with no flags at all.
         ticks++;
         timer++;
         // close automatically after the timeout
         if (timeout > 0 && ticks > timeout && ((menuFlags & 0x04) == 0x04 || menuFlags == 0)) {
            index = 0x01;
         }
      }

      resetInput();
      choiceIcons = null;

      if (menuFooter != null) {
         // The selected choice goes above bit 8, where showAndGetIndex reads it back.
         index |= selectedIndex << 8;
      }

      menuLines = null;
      menuFooter = null;
      if ((flags & 0x08) != 0) {
         gameObj.dirty = 127;
         refresh();
      }

      return index;
   }

   protected final void showNotify() {
      // Coming back into view resumes the loop and forces the game to redraw.
      paused = false;
      if (gameObj != null) {
         gameObj.dirty = 127;
      }
   }

   final void sleepMs(int time) {
      try {
         Thread.sleep(time);
      } catch (Exception e) {
      }
   }

   /**
    * Split the text into lines no wider than maxLen, breaking at any character.
    */
   final String[] wrapText(String item, int maxLen) {
      // Breaks at any character, not at spaces. A newline forces a break, two newlines give an
      // empty line, and a trailing empty line is dropped. With room for 4 characters, "abcdefg"
      // gives "abcd" and "efg".
      Vector vect = new Vector();
      int len = item.length();
      String line = "";
      for (int i = 0; i < len; i++) {
         char chr = item.charAt(i);
         if (chr == '\n') {
            vect.addElement(line);
            line = "";
         } else {
            String longer = line + chr;
            if (font.stringWidth(longer) > maxLen) {
               vect.addElement(line);
               line = "" + chr;
            } else {
               line = longer;
            }
         }
      }
      if (line.length() > 0) {
         vect.addElement(line);
      }
      // add all of the lines in the vector to an array
      String[] retList = new String[vect.size()];
      for (int i = 0; i < vect.size(); i++) {
         retList[i] = (String)vect.elementAt(i);
      }
      vect.removeAllElements();
      return retList;
   }

   /**
    * Splits only at newlines and returns at least one entry; "A\nB\n" gives "A", "B" and "".
    */
   final String[] splitLines(String item) {
      Vector v = new Vector();
      int endPos;
      // A newline in position 0 gives an empty entry.
      while ((endPos = item.indexOf('\n')) >= 0) {
         // add this substring and move onto the next
         v.addElement(item.substring(0, endPos));
         item = item.substring(endPos+1);
      }
      v.addElement(item);
      String[] retList = new String[v.size()];
      for (int i = 0; i < v.size(); i++) {
         retList[i] = (String)v.elementAt(i);
      }
      v.removeAllElements();
      return retList;
   }

   /**
    * serviceRepaints blocks until the pending paint has finished, so callers see their state
    * changes on screen before they continue.
    */
   final void refresh() {
      repaint();
      serviceRepaints();
   }

   /**
    * Read or write a packed field of a frame set. The 2nd element holds the field
    * descriptors: bits 0-7 type (0 = string), 8-15 index, 16-23 bit offset, 24-31 bit size.
    */
   final int readPackedField(Vector objVect, int category, int subCategory, int value, String[] sVal, boolean doSet) {
      // category picks a setting pair past the two descriptor elements; a missing setting or
      // descriptor returns 0.
      int index = category * 2 + 2; // skip the descriptor elements
      if (index + 1 >= objVect.size()) {
         return 0;
      }
      int[] sizes = (int[])objVect.elementAt(1);
      if (subCategory >= sizes.length) {
         return 0;
      }
      // A descriptor of 1 | 2 << 8 | 4 << 16 | 3 << 24 reads bits 4 to 6 of arr[2], and setting 5
      // clears those bits and stores 5 << 4. String fields pass their value through sVal[0].
      // Writes and string fields return 0.
      int desc = sizes[subCategory];
      int offset = desc >> 8 & 0xFF;
      int intOffset = desc >> 16 & 0xFF;
      int size = desc >> 24 & 0xFF;
      if ((desc & 0xFF) == 0) {
         if (sVal != null) {
            if (doSet) {
               ((String[])objVect.elementAt(index))[offset] = sVal[0];
            } else {
               sVal[0] = ((String[])objVect.elementAt(index))[offset];
            }
         }
      } else {
         int[] arr = (int[])objVect.elementAt(index+1);
         if (!doSet) {
            int retVal = arr[offset] >> intOffset;
            if (size < 32) {
               retVal &= (1 << size) - 1;
            }
            return retVal;
         }
         if (size >= 32) {
            // direct copy
            arr[offset] = value;
         } else {
            int mask = (1 << size) - 1;
            int setVal = value & mask;
            arr[offset] &= ~(mask << intOffset);
            arr[offset] |= (setVal << intOffset);
         }
      }
      return 0;
   }

   protected final void writeArray(DataOutputStream dos, Object arrObj, int type) throws Exception {
      // Mirrors readArray with a short length prefix. null writes a length of 0, which readArray
      // reads back as null, as it also does for an empty array.
      if (arrObj == null) {
         dos.writeShort(0);
         return;
      }
      switch(type) {
         case 0: {
            String[] arr = (String[])arrObj;
            dos.writeShort(arr.length);
            for (int j = 0; j < arr.length; j++) {
               dos.writeUTF(arr[j]);
            }
            return;
         }
         case 1: {
            int[] arr = (int[])arrObj;
            dos.writeShort(arr.length);
            for (int j = 0; j < arr.length; j++) {
               dos.writeInt(arr[j]);
            }
            return;
         }
         case 2: {
            short[] arr = (short[])arrObj;
            dos.writeShort(arr.length);
            for (int j = 0; j < arr.length; j++) {
               dos.writeShort(arr[j]);
            }
            return;
         }
         case 3: {
            byte[] arr = (byte[])arrObj;
            dos.writeShort(arr.length);
            dos.write(arr);
            break;
         }
         default:
            break;
      }
   }
}
