/*
 * Works through the party menu opened with the right soft key. Before that, a script brings ally 2
 * in, puts one sword in the inventory and lowers the hero to 100 HP. The test then cycles status
 * through all three units and lists the hero's skills. It equips and unequips the sword, finds no
 * weapon for the archer, and uses a potion on the hero.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PartyMenuTest {

   @Test
   public void partyMenuShowsStatusSkillsEquipmentAndUsesItems() throws Exception {
      GameWorld world = newGame();
      byte[] inventory = (byte[]) get(world, "inventory");
      short[][] units = (short[][]) get(world, "units");
      paused(() -> {
         // Command 7, effect 4 makes unit 2 join, so three RIGHT presses cycle the status from the
         // hero through 1 and 2 and back to 0.
         world.runScript(new int[] {7 << 20 | 4 << 14}, 0, 1, 1, null, null);
         inventory[9] = 1;
         units[0][2] = 100;
      });
      tap(RIGHT_SOFT);
      waitFor(() -> get(canvas, "listEntries") != null);
      assertEquals("Status", ((String[]) get(canvas, "listEntries"))[0]);

      tap(FIRE);
      waitFor(() -> world.mode == 1);
      tap(RIGHT);
      assertEquals("the archer's status", 1, (short) (Short) get(world, "menuUnit"));
      tap(RIGHT);
      tap(RIGHT);
      assertEquals(0, (short) (Short) get(world, "menuUnit"));

      tap(RIGHT_SOFT);
      tap(DOWN);
      tap(FIRE);
      waitFor(() -> world.mode == 2);
      assertEquals("the hero's two skills", 2, (short) (Short) get(world, "listCount"));

      tap(RIGHT_SOFT);
      tap(DOWN);
      tap(DOWN);
      tap(FIRE);
      waitFor(() -> world.mode == 3);
      tap(FIRE);
      assertEquals(5, world.mode);
      assertEquals("the hero's weapon", 9, ((short[]) get(world, "listItems"))[0]);
      tap(FIRE);
      // Equipping moves the sword out of the inventory into the weapon slot, column 10; the next
      // two fires undo it and return it to slot 9.
      assertEquals("equipped", 9, units[0][10]);
      assertEquals(0, inventory[9]);
      tap(FIRE);
      tap(FIRE);
      assertEquals("unequipped", -1, units[0][10]);
      assertEquals(1, inventory[9]);
      tap(RIGHT);
      tap(FIRE);
      assertEquals("no weapon for the archer", -1, ((short[]) get(world, "listItems"))[0]);

      tap(RIGHT_SOFT);
      tap(RIGHT_SOFT);
      tap(UP);
      tap(FIRE);
      waitFor(() -> world.mode == 4);
      tap(FIRE);
      waitFor(() -> "Use on whom?".equals(dialog()));
      tap(FIRE);
      // The potion adds 100 to the 100 HP set above and uses one of the 10 potions in slot 8.
      assertEquals("HP +100", dismiss());
      assertEquals(200, units[0][2]);
      assertEquals(9, inventory[8]);
   }
}
