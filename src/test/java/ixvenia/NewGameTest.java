/*
 * Starts a new game from the title, reads the two intro lines, then checks that level 0 loaded:
 * the hero at 7, 5 facing down, the screen transition back at -1 and the first figure shown.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

   @Test
   public void newGameShowsTheIntroThenWarpsTheHeroIntoLevelZero() throws Exception {
      toTitle();
      tap(DOWN);
      tap(FIRE);
      assertEquals("Long ago, a traveller set out", dismiss());
      assertEquals("to cross the meadow.", dismiss());
      GameWorld world = world();
      // The same wait newGameFromTitle uses to tell that the level is running in the field.
      waitFor(() -> screenState() == 101 && world.packedStat(0, 0, false) == 4);
      assertEquals("level", 0, world.packedStat(2, 0, false));
      assertEquals(7, world.hero.state[0]);
      assertEquals(5, world.hero.state[1]);
      assertEquals("facing down", 3, world.hero.state[9]);
      assertEquals("the stripes opened again", -1, (byte) (Byte) get(canvas, "transitionType"));
      assertEquals("figures shown on entry", 0, ((Actor) world.sprites.elementAt(0)).state[7]);
   }
}
