/*
 * Drives the start-up from launch to the title menu: the loading state 0 counts down while its
 * backdrop and tone are loaded, and a key press ends it early. The menu's state is 100, with its
 * image slots and entries set.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

   @Test
   public void loadingScreenCountsDownAndAnyKeyCutsItShortToTheTitleMenu() throws Exception {
      launch();
      // The timer falling below 9 shows the countdown has begun, so the tap below lands during
      // loading.
      waitFor(() -> screenState() == 0 && (Integer) get(canvas, "timer") < 9);
      assertEquals("the loading backdrop is loaded", 2, canvas.backdropSprites.size());
      assertNotNull("the loading tone", canvas.readRawBlock(0));
      long pressed = System.currentTimeMillis();
      tap(FIRE);
      waitFor(() -> screenState() == 100 && get(canvas, "listEntries") != null);
      // Three seconds is the bound for "early"; a countdown left to run out would take longer.
      assertTrue("cut short", System.currentTimeMillis() - pressed < 3000);
      Image[] images = (Image[]) get(canvas, "images");
      assertNotNull("the title backdrop is loaded", images[1]);
      // Slot 0, the loading backdrop, must be null once the title menu shows, so its image is not
      // kept past loading.
      assertNull("the loading backdrop, released, is freed", images[0]);
      assertNull("a level's image waits for its level", images[3]);
      assertArrayEquals(new String[] {"Continue", "New game", "Help", "About", "Exit"},
            (String[]) get(canvas, "listEntries"));
   }
}
