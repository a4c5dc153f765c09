/*
 * Walks the hero on level 0 of one game shared by both tests. Each step starts with placeHero, so
 * no result depends on where the last hold left him. A first press only turns the hero, with state
 * 9 holding the facing; holding a key walks until a wall, the overlay obstacle or the map edge
 * stops him.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FieldTest {

   static GameWorld world;

   @BeforeClass
   public static void start() throws Exception {
      world = newGame();
   }

   @Test
   public void firstPressTurnsTheHeroTheNextWalksUntilSomethingStopsIt() throws Exception {
      placeHero(7, 5, 3);
      tap(UP);
      assertEquals("turned up", 2, world.hero.state[9]);
      assertEquals("not moved", 5, world.hero.state[1]);
      // Walls: up past the figures' row to the top wall.
      placeHero(9, 5, 2);
      hold(UP, 2500);
      assertEquals("stopped below the top wall", 1, world.hero.state[1]);
      assertEquals(32, world.hero.pos[1]);
      // The overlay obstacle at 3, 6.
      placeHero(6, 6, 0);
      hold(LEFT, 2000);
      assertEquals("stopped beside the obstacle", 4, world.hero.state[0]);
      assertEquals(6, world.hero.state[1]);
      // The view follows the hero down to the bottom of the map.
      short top = world.scratch[7];
      placeHero(1, 15, 3);
      hold(DOWN, 1500);
      assertEquals("stopped above the bottom wall", 18, world.hero.state[1]);
      assertTrue("the view scrolled", world.scratch[7] < top);
   }

   @Test
   public void examiningWithNothingInReachSaysSoWithTheHerosPortrait() throws Exception {
      placeHero(9, 6, 3);
      // Key '1' examines the cell ahead; at 9, 6 facing down nothing is in reach.
      tap('1');
      waitFor(() -> dialog() != null);
      // The text box takes the hero's last drawn frame as its icon, the very same object.
      assertSame(world.hero.lastFrame(), get(canvas, "choiceIcons"));
      assertEquals("Nothing here.", dismiss());
   }
}
