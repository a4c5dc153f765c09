package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptedEventsTest {

   @Test
   public void touchingFiguresAndTriggersRunsTheirScripts() throws Exception {
      GameWorld world = newGame();
      byte[] inventory = (byte[]) get(world, "inventory");
      short[][] units = (short[][]) get(world, "units");

      // Figure A: speech with portraits, a question, a condition (ten potions) and its reward.
      Actor figureA = actorWithSet(world, 1);
      // One cell below figure A, which stands at column 3, row 2, facing up (2), so holding up
      // walks into it.
      placeHero(3, 3, 2);
      hold(UP, 400);
      waitFor(() -> dialog() != null);
      // A line starting with @ shows the figure's frame beside it, one starting with ^ the hero's.
      assertSame(figureA.lastFrame(), get(canvas, "choiceIcons"));
      assertEquals("Hello, traveller!", dismiss());
      waitFor(() -> dialog() != null);
      assertSame(world.hero.lastFrame(), get(canvas, "choiceIcons"));
      assertEquals("Hello. Who are you?", dismiss());
      assertEquals("A friend. Take a gift.", dismiss());
      waitFor(() -> "Which gift?".equals(dialog()));
      tap(DOWN);
      assertEquals("Which gift?", dismiss());
      assertEquals("Sword +1", dismiss());
      // The second answer runs condition value 3; the ten-potion check is met, so the MET reward
      // gives one sword (slot 9), not five potions.
      assertEquals(1, inventory[9]);
      assertEquals("figure A's save byte", 2, world.levelSaveByte(-1, 1, 0, false));

      // Figure C: the allies join, a stat effect, a flag, and a timer that puts a stone in a cell.
      Actor figureC = actorWithSet(world, 3);
      placeHero(11, 3, 2);
      hold(UP, 400);
      assertEquals("We have waited for you.", dismiss());
      assertEquals("We will join you!", dismiss());
      waitFor(() -> figureC.state[7] == -1);
      assertEquals(1, units[1][9]);
      assertEquals(1, units[2][9]);
      assertEquals("strength", 252, units[0][4]);
      assertEquals("flag 1", 2, ((int[]) get(world, "unlockFlags"))[0]);
      assertEquals("A stone marks the place where they waited.", dismiss());
      // The timer's setCell writes overlay 1 at column 11, row 2; the grid is indexed row first.
      assertEquals("the stone overlay", 1, world.tileGrid[2][11] >> 4 & 15);
      assertEquals(1, world.tileGrid[9][7] & 15);

      // The warp trigger leads to the cellar.
      placeHero(11, 13, 3);
      hold(DOWN, 400);
      waitFor(() -> world.packedStat(2, 0, false) == 1 && world.packedStat(0, 0, false) == 4);
      assertEquals(6, world.hero.state[0]);
      assertEquals(5, world.hero.state[1]);
   }
}
