/*
 * Builds event words by hand and passes them to runScript inside paused, so the game loop cannot
 * run scripts or move actors between setup and checks. A word holds its trigger in bits 28 to 31,
 * its condition in 24 to 27, its command in 20 to 23 and arguments below. Flag 0, read back from
 * the world's unlockFlags, works as a probe that a word ran. Every test shares one game and puts
 * back what it changes.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameWorld.runScript, driven with event words built here, while the game loop is paused. */
public class ScriptRulesTest {

   static GameWorld world;
   static short[][] units;
   static int[] flags;

   @BeforeClass
   public static void start() throws Exception {
      world = newGame();
      units = (short[][]) get(world, "units");
      flags = (int[]) get(world, "unlockFlags");
   }

   /**
    * For example word(1, 5, 10, 1) is 0x15A00001.
    */
   static int word(int trigger, int condition, int command, int args) {
      return trigger << 28 | condition << 24 | command << 20 | args;
   }

   /** Flag 0 set, as a probe that a word ran. */
   static final int PROBE = 10 << 20 | 1;

   /**
    * Clears flags[0] first, so bit 0 set afterwards can only come from a word in events.
    */
   static boolean ran(int[] events, int trigger, int testB, int testC) {
      flags[0] = 0;
      world.runScript(events, trigger, testB, testC, null, null);
      return (flags[0] & 1) != 0;
   }

   @Test
   public void wordsRunOnTheirTriggerAndConditionValue() throws Exception {
      paused(() -> {
         // Condition 0 runs whenever the trigger matches the one runScript is called with.
         assertTrue(ran(new int[] {word(1, 0, 10, 1)}, 1, 5, 6));
         assertFalse("another trigger", ran(new int[] {word(1, 0, 10, 1)}, 2, 5, 6));
         assertTrue("condition value against testB", ran(new int[] {word(1, 5, 10, 1)}, 1, 5, 6));
         assertFalse(ran(new int[] {word(1, 6, 10, 1)}, 1, 5, 6));
         // With bit 3 of the condition set, its low three bits (6) are compared with testC instead
         // of testB.
         assertTrue("bit 27: against testC", ran(new int[] {word(1, 6 | 8, 10, 1)}, 1, 5, 6));
         assertFalse("trigger 7 never runs", ran(new int[] {word(7, 0, 10, 1)}, 7, 5, 6));
         world.hero.setAction(1, 1);
         // Trigger 4 makes runScript return true and halts the hero's walk: state 10 goes from 1
         // to 0.
         assertTrue("trigger 4 takes over", world.runScript(new int[] {word(4, 0, 10, 1)}, 4, 1, 1, null, null));
         assertEquals("and stops the hero", 0, world.hero.state[10]);
         assertFalse(world.runScript(new int[] {word(1, 0, 10, 1)}, 1, 1, 1, null, null));
      });
   }

   @Test
   public void flagsAreBitsThirtyTwoToAnInt() throws Exception {
      paused(() -> {
         // Command 10 keeps the set-or-clear value in argument bit 0 and the flag number above it:
         // flag 40 is bit 8 of flags[1], as 40 = 32 + 8.
         world.runScript(new int[] {PROBE | 40 << 1}, 0, 1, 1, null, null);
         assertEquals(1 << 8, flags[1]);
         world.runScript(new int[] {10 << 20 | 40 << 1}, 0, 1, 1, null, null);
         assertEquals(0, flags[1]);
      });
   }

   @Test
   public void conditionsRunTriggerNineWhenMetAndTenWhenNot() throws Exception {
      // Command 11 takes what to test from bit 8 up and an amount in the low byte: 0 is gold, 8 is
      // potions and 40 is one apple and one bread. A met test runs the trigger 9 word, an unmet
      // one the trigger 10 word, which sets flag 1.
      int[] goldAtLeast200 = {11 << 20 | 0 << 8 | 200, word(9, 0, 10, 1), word(10, 0, 10, 1 << 1 | 1)};
      int[] potionsAtLeast10 = {11 << 20 | 8 << 8 | 10, word(9, 0, 10, 1), word(10, 0, 10, 1 << 1 | 1)};
      int[] applesAndBread = {11 << 20 | 40 << 8 | 1, word(9, 0, 10, 1), word(10, 0, 10, 1 << 1 | 1)};
      paused(() -> {
         set(world, "gold", 200);
         assertTrue(ran(goldAtLeast200, 0, 1, 1));
         set(world, "gold", 199);
         assertFalse(ran(goldAtLeast200, 0, 1, 1));
         // Flag 1 is bit 1 of flags[0], so the trigger 10 word leaves 2.
         assertEquals("trigger 10 ran", 2, flags[0]);
         set(world, "gold", 1000);
         assertTrue(ran(potionsAtLeast10, 0, 1, 1));
         byte[] inventory = (byte[]) get(world, "inventory");
         inventory[0] = 1;
         assertFalse("an apple but no bread", ran(applesAndBread, 0, 1, 1));
         inventory[1] = 1;
         assertTrue(ran(applesAndBread, 0, 1, 1));
         inventory[0] = inventory[1] = 0;
      });
   }

   @Test
   public void rewardsAddGoldByTensAndTeachSkills() throws Exception {
      short[][][] skills = (short[][][]) get(world, "skillLevels");
      paused(() -> {
         set(world, "gold", 1000);
         // Command 6 holds its kind from bit 10 up and an amount biased by 500 below: kind 40 with
         // -5 takes 50 gold, 1000 to 950.
         world.runScript(new int[] {6 << 20 | 40 << 10 | (-5 + 500)}, 0, 1, 1, null, null);
         assertEquals(950, get(world, "gold"));
         assertEquals(-1, skills[2][1][0]);
         world.runScript(new int[] {6 << 20 | 51 << 10 | (2 + 500)}, 0, 1, 1, null, null);
         // Learning sets the slot's level from -1 to 0; it is put back to -1 for later runs.
         assertEquals("the mage learned slot 1", 0, skills[2][1][0]);
         skills[2][1][0] = -1;
      });
   }

   @Test
   public void effectsChangeStatsFreezeTheHeroAndBringAllies() throws Exception {
      paused(() -> {
         // Effect 0 with 0x41 uses only the low bits as the amount: column 3 goes from 12 to 13
         // and HP from 240 to 260.
         world.runScript(new int[] {7 << 20 | 0 << 14 | 0x41}, 0, 1, 1, null, null);
         assertEquals("bit 6 is not part of the amount", 13, units[0][3]);
         assertEquals(260, units[0][2]);
         // Effect 1 with 3 raises column 4 from 250 to 253.
         world.runScript(new int[] {7 << 20 | 1 << 14 | 3}, 0, 1, 1, null, null);
         assertEquals(253, units[0][4]);
         // Effect 3 pauses the hero with value 0 and releases him with 1.
         world.runScript(new int[] {7 << 20 | 3 << 14}, 0, 1, 1, null, null);
         assertTrue(world.hero.paused);
         world.runScript(new int[] {7 << 20 | 3 << 14 | 1}, 0, 1, 1, null, null);
         assertFalse(world.hero.paused);
         world.runScript(new int[] {9 << 20 | 100}, 0, 1, 1, null, null);
         assertEquals("command 9, 100: ally 1 joins", 1, units[1][9]);
         assertEquals(0, units[2][9]);
         world.runScript(new int[] {7 << 20 | 4 << 14}, 0, 1, 1, null, null);
         assertEquals(1, units[2][9]);
         // Puts back the hero's defaults and sends both allies away again.
         units[0][2] = 240;
         units[0][3] = 12;
         units[0][4] = 250;
         units[1][9] = units[2][9] = 0;
      });
   }

   @Test
   public void timersGoToTheOwnerTheLevelOrTheGlobalCounter() throws Exception {
      Actor owner = new Actor(world, 0, 0);
      paused(() -> {
         // Command 2 sets a timer: in owner.pos[2] when an owner is given, otherwise in packed
         // stat 4.
         world.runScript(new int[] {2 << 20 | 30}, 0, 1, 1, null, owner);
         assertEquals(30, owner.pos[2]);
         world.runScript(new int[] {2 << 20 | 40}, 0, 1, 1, null, null);
         assertEquals(40, world.packedStat(4, 0, false));
         int[] levelScript = world.levelScripts[0];
         world.levelScripts[0] = new int[] {2 << 20 | 50};
         // The same word in the level's script slot 0 goes to packed stat 5 instead, so runScript
         // tells the level's own script array apart.
         world.runScript(world.levelScripts[0], 0, 1, 1, null, null);
         assertEquals(50, world.packedStat(5, 0, false));
         world.levelScripts[0] = levelScript;
         world.frame[2] = 0;
      });
   }

   @Test
   public void moveTheHeroPutsHimOnTheColumnAndRowGiven() throws Exception {
      paused(() -> {
         // Command 13 takes the column from bit 10 up and the row from bit 4 up.
         world.runScript(new int[] {13 << 20 | 10 << 10 | 4 << 4}, 0, 1, 1, null, null);
         assertEquals(10, world.hero.state[0]);
         assertEquals(4, world.hero.state[1]);
      });
   }

   @Test
   public void saveBytesCellsAndHidingChangeTheLevel() throws Exception {
      Actor figureB = actorWithSet(world, 2);
      paused(() -> {
         // Command 3 stores value 3 in save byte 2 of level 0 (level from bit 12, byte from bit
         // 4).
         world.runScript(new int[] {3 << 20 | 0 << 12 | 2 << 4 | 3}, 0, 1, 1, null, null);
         assertEquals(3, world.levelSaveByte(0, 2, 0, false));
         // Command 8 takes a level from bit 10, a value from bit 5 and a script set below.
         world.runScript(new int[] {8 << 20 | 0 << 10 | 0 << 5 | 2}, 0, 1, 1, null, null);
         assertEquals("value 0 is not stored", 3, world.levelSaveByte(0, 2, 0, false));
         assertEquals("but hides the actors of set 2", -1, figureB.state[7]);
         world.runScript(new int[] {8 << 20 | 1 << 10 | 4 << 5 | 2}, 0, 1, 1, null, null);
         assertEquals("level 1 was never visited", 7, world.levelSaveByte(1, 2, 0, false));
         // Command 14 takes column, row, layer and value from bits 15, 10, 7 and 0; tileGrid is
         // indexed row first, and layer 1 sits in bits 4 to 7.
         world.runScript(new int[] {14 << 20 | 9 << 15 | 5 << 10 | 1 << 7 | 1}, 0, 1, 1, null, null);
         assertEquals("an overlay at 9, 5", 1, world.tileGrid[5][9] >> 4 & 15);
         assertFalse("layer 4 has no mask", world.setTileBits(9, 5, 4, 1));
         assertFalse("outside the map", world.setTileBits(40, 5, 1, 1));
         // Clears the overlay, restores save byte 2 to 1 and shows figure B again, facing down,
         // for the other tests.
         world.setTileBits(9, 5, 1, 0);
         world.levelSaveByte(0, 2, 1, true);
         figureB.setAction(3, 0);
      });
   }
}
