/*
 * Continue on a fresh store finds no save and starts a new game. Then saveGame and loadGame are
 * called directly inside paused, with no level and with a full set of changes. Everything changed
 * before the save and altered again before the load must come back, including hidden actors, which
 * stay hidden once the level runs.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveRulesTest {

   @Test
   public void continueWithoutASaveStartsANewGameAndASaveRestoresTheWholeGame() throws Exception {
      toTitle();
      tap(FIRE);
      assertEquals("No saved game", dismiss());
      GameWorld world = world();
      waitFor(() -> screenState() == 101 && world.tileGrid != null && world.packedStat(0, 0, false) == 4);

      byte[] inventory = (byte[]) get(world, "inventory");
      short[][] units = (short[][]) get(world, "units");
      short[][][] skills = (short[][][]) get(world, "skillLevels");
      int[] flags = (int[]) get(world, "unlockFlags");
      Actor figureB = actorWithSet(world, 2);
      paused(() -> {
         int[][] map = world.tileGrid;
         world.tileGrid = null;
         // saveGame returns false while no level is loaded.
         assertFalse("no level, no save", world.saveGame(0));
         world.tileGrid = map;

         set(world, "gold", 777);
         inventory[3] = 2;
         units[1][9] = 1;
         units[0][10] = 9;
         skills[1][0][0] = 0;
         skills[1][0][1] = 12;
         flags[1] = 5;
         // With true as the last argument, levelSaveByte stores 2 in byte 3 of level 0; with false
         // it reads, as checked after the load.
         world.levelSaveByte(0, 3, 2, true);
         world.hero.state[0] = 9;
         world.hero.pos[0] = 228;
         figureB.stop();
         assertTrue(world.saveGame(0));

         set(world, "gold", 1);
         inventory[3] = 0;
         units[1][9] = 0;
         flags[1] = 0;
         // Only the hero's column changes here, while pos[0] keeps 228, so both the cell and the
         // pixel position are checked after the load.
         world.hero.state[0] = 2;
         assertTrue(world.loadGame(false));
      });
      assertEquals(777, get(world, "gold"));
      assertEquals(2, inventory[3]);
      assertEquals(1, units[1][9]);
      assertEquals(9, units[0][10]);
      assertEquals(12, skills[1][0][1]);
      assertEquals(5, ((int[]) get(world, "unlockFlags"))[1]);
      assertEquals(2, world.levelSaveByte(0, 3, 0, false));
      assertEquals(9, world.hero.state[0]);
      assertEquals(228, world.hero.pos[0]);
      // The level's entry events would show figure B again; it stays hidden once the level runs in
      // the field, so a load skips them.
      assertEquals("figure B stays hidden", -1, actorWithSet(world, 2).state[7]);
      waitFor(() -> world.packedStat(0, 0, false) == 4);
      assertEquals("no entry events after a load", -1, actorWithSet(world, 2).state[7]);
   }
}
