/*
 * Plays the first encounter through in a fresh game: the hero waits at cell 1, 17 facing right,
 * the walking enemy reaches him and opens battle mode 8. Three fires pick the character, Fight and
 * the enemy, and every text box is dismissed until the battle ends.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {

   @Test
   public void theWalkingEnemyReachesTheHeroAndFightingWinsTheBattle() throws Exception {
      GameWorld world = newGame();
      short[][] units = (short[][]) get(world, "units");
      Actor enemy = actorWithSet(world, 0);
      // The hero waits to the left of the enemy, which walks up to him.
      placeHero(1, 17, 1);
      waitFor(() -> world.mode == 8);
      assertEquals("choosing a character", 1, get(world, "state"));
      tap(FIRE);
      assertEquals("the commands", 0, get(world, "state"));
      tap(FIRE);
      assertEquals("choosing an enemy", 2, get(world, "state"));
      tap(FIRE);
      assertTrue(dismiss().startsWith("You gain "));
      while (world.mode == 8) {
         dismiss();
      }
      assertTrue("experience", units[0][1] > 0);
      // State 7 of -1 is how a hidden actor shows, so the defeated enemy is off the level.
      assertEquals("the enemy is gone", -1, enemy.state[7]);
   }
}
