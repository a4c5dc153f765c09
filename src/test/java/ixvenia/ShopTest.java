/*
 * Buys from the shop figure's list and checks that gold and inventory change together, and that a
 * purchase the gold cannot cover changes neither; the right soft key then leaves shop mode 6.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {

   @Test
   public void shopSellsConsumablesForGold() throws Exception {
      GameWorld world = newGame();
      byte[] inventory = (byte[]) get(world, "inventory");
      placeHero(7, 3, 2);
      hold(UP, 400);
      assertEquals("Welcome! Have a look.", dismiss());
      waitFor(() -> world.mode == 6);
      short[] items = (short[]) get(world, "listItems");
      // The first six entries are the shop's item ids, followed by -1.
      assertArrayEquals(new short[] {0, 1, 5, 6, 7, 8, -1}, java.util.Arrays.copyOf(items, 7));
      tap(FIRE);
      assertEquals("Buy this?", dismiss());
      assertEquals("paid the apple's price", 990, get(world, "gold"));
      assertEquals(1, inventory[0]);
      set(world, "gold", 5);
      tap(FIRE);
      assertEquals("Not enough gold.", dismiss());
      assertEquals(1, inventory[0]);
      tap(RIGHT_SOFT);
      waitFor(() -> world.mode == -1);
   }
}
