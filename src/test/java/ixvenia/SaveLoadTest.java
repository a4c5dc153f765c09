/*
 * Saves at 9, 6 facing right with 1234 gold, then changes gold and place and quits, answering no
 * to the save question with the right soft key. Continue from the title must bring back the saved
 * gold, level, cell and facing.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest {

   @Test
   public void continueLoadsWhatSaveWrote() throws Exception {
      GameWorld world = newGame();
      placeHero(9, 6, 1);
      set(world, "gold", 1234);
      tap(LEFT_SOFT);
      tap(DOWN);
      tap(FIRE);
      assertEquals("Game saved", dismiss());

      set(world, "gold", 1);
      placeHero(2, 1, 0);
      tap(LEFT_SOFT);
      tap(UP);
      tap(FIRE);
      waitFor(() -> "Save before quitting?".equals(dialog()));
      // Declining here keeps the save written above, so Continue loads 1234 gold, not 1.
      tap(RIGHT_SOFT);
      waitFor(() -> screenState() == 100 && get(canvas, "listEntries") != null);
      tap(FIRE);
      waitFor(() -> screenState() == 101 && world.packedStat(0, 0, false) == 4);
      assertEquals(1234, get(world, "gold"));
      assertEquals(0, world.packedStat(2, 0, false));
      assertEquals(9, world.hero.state[0]);
      assertEquals(6, world.hero.state[1]);
      assertEquals("facing right", 1, world.hero.state[9]);
   }
}
