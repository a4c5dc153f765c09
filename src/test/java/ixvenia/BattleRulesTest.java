/*
 * Checks the battle numbers (attack, defence, level and skill tables) and the battle commands
 * item, defend, fight, skill and flee by driving the running game with taps. One game is started
 * for the class. Before each test, a new game is started if the last test ended on the title, the
 * unit rows are reset from defaultUnits, and the random source is replaced. battle then opens a
 * fight against the walking enemy, and chooseCommand picks a command by cursor moves.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle arithmetic and commands, with a random source that always answers 0. */
public class BattleRulesTest {

   static GameWorld world;
   static short[][] units;

   @BeforeClass
   public static void start() throws Exception {
      world = newGame();
   }

   @Before
   public void inTheField() throws Exception {
      // The game-over test ends on the title menu (screen state 100), so the next test needs a new
      // game before it can read the world.
      if (screenState() == 100) {
         world = newGameFromTitle();
      }
      units = (short[][]) get(world, "units");
      short[][] start = (short[][]) get(world, "defaultUnits");
      // Copies each default row into the existing row instead of swapping arrays, so the world and
      // the static units keep sharing the same rows.
      for (int i = 0; i < units.length; i++) {
         System.arraycopy(start[i], 0, units[i], 0, start[i].length);
      }
      set(world, "random", new Random() {
         public int nextInt() {
            return 0;
         }
      });
   }

   /** Starts a battle with the walking enemy through script command 9, the cursor on Fight. */
   static void battle(int code) throws Exception {
      // Script set 0 marks the walking enemy on level 0; it is passed as the script's actor.
      Actor enemy = actorWithSet(world, 0);
      paused(() -> {
         // Command 9 with trigger and condition 0 and the code in the low bits: code 3 gives a
         // battle that can be fled, 102 one that cannot.
         world.runScript(new int[] {9 << 20 | code}, 0, 1, 1, null, enemy);
         set(world, "menuCursor", (short) 0);
      });
      // Mode 8 is battle and state 1 is choosing a character; the fire that follows opens the
      // commands with the cursor on Fight.
      waitFor(() -> world.mode == 8 && (Integer) get(world, "state") == 1);
      tap(FIRE);
   }

   /**
    * Moves start from wherever the cursor was left, so chooseCommand() with no moves repeats the
    * last command; returns the text box shown after fire, or null when the command opened a list.
    */
   static String chooseCommand(int... moves) throws Exception {
      for (int move : moves) {
         tap(move);
      }
      tap(FIRE);
      return dialog();
   }

   @Test
   public void attackAndDefenceFollowLevelsStatsSkillsAndEquipment() throws Exception {
      paused(() -> {
         assertEquals("(level * 3 + strength * 2 - 20) / 4", 120, world.computeAttack(0, -1));
         assertEquals("the archer: (level * 2 + strength + defence - 20) / 4", 65, world.computeAttack(1, -1));
         // Column 10 is the weapon slot and item 9 the sword: the attack rises from 120 to 132.
         units[0][10] = 9;
         assertEquals("the sword: strength 5, attack 10", 132, world.computeAttack(0, -1));
         // Column 15 selects the skill in use; computeAttack both adds its bonus and spends its EP
         // from column 8, so the call itself changes state.
         units[0][15] = 0;
         assertEquals("skill 0 at level 0 adds 20 strength", 142, world.computeAttack(0, -1));
         assertEquals("and costs 10 EP", 110, units[0][8]);
         units[0][10] = -1;
         units[0][15] = -1;
         units[0][8] = 120;
         // The result is the percent of a hit that gets through: the 82-point hit in the round
         // test becomes 82 * 70 / 100 = 57.
         assertEquals("the hero: 100 - dexterity * 2 / (level + 8)", 70, world.computeDefense(0, 0));
         assertEquals("the archer: 100 - (dexterity + defence * 2) / (level + 9)", 76, world.computeDefense(1, 1));
         units[1][11] = 11;
         assertEquals("leather: defence 5", 75, world.computeDefense(1, 1));
         units[1][11] = -1;
      });
   }

   @Test
   public void levelsFollowTheExperienceTablesAndStopAtTheTop() {
      // Hero table: 29 experience is still level 0 and 30 reaches 1; anything past the table stays
      // at 13.
      assertEquals(0, world.getLevel(0, 29));
      assertEquals(1, world.getLevel(0, 30));
      assertEquals(2, world.getLevel(0, 100));
      assertEquals(12, world.getLevel(0, 14289));
      assertEquals(13, world.getLevel(0, 30000));
      short[][][] skills = (short[][][]) get(world, "skillLevels");
      // skillLevels[unit][slot][1] holds the skill's experience, which getSkillLevel maps to a
      // level.
      skills[0][0][1] = 35;
      assertEquals(2, world.getSkillLevel(0, 0));
      skills[0][0][1] = 500;
      assertEquals(4, world.getSkillLevel(0, 0));
      skills[0][0][1] = 0;
   }

   @Test
   public void itemDefendAndFightPlayOutARound() throws Exception {
      battle(3);
      // Item opens a list rather than a text box; the first fire picks the potion, the second
      // picks whom it is used on.
      assertNull("item", chooseCommand(LEFT));
      tap(FIRE);
      tap(FIRE);
      waitFor(() -> (Integer) get(world, "state") == 1);
      // The enemy's hit lands after the potion, and inventory slot 8 drops from 10 potions to 9.
      assertEquals("82 attack at 70 percent, after the potion", 240 - 57, units[0][2]);
      assertEquals(9, ((byte[]) get(world, "inventory"))[8]);
      tap(FIRE);
      assertNull("defend", chooseCommand(UP));
      waitFor(() -> (Integer) get(world, "state") == 1);
      // 57 halved with integer division is 28.
      assertEquals("defending halves the damage", 240 - 57 - 28, units[0][2]);
      // 26 experience plus the 4 won gives 30, the first step of the table, so this win also
      // levels the hero up.
      units[0][1] = 26;
      tap(FIRE);
      chooseCommand(LEFT);
      tap(FIRE);
      assertEquals("You gain 4 experience.", dismiss());
      assertEquals("30 experience is level 1", "The hero grows stronger!", dismiss());
      waitFor(() -> world.mode == -1);
      assertEquals(30, units[0][1]);
      // Column 4 goes from its default 250 to 258 with the new level.
      assertEquals(258, units[0][4]);
   }

   @Test
   public void skillsNeedEnoughEp() throws Exception {
      battle(3);
      // 5 EP is below the 10 the first skill costs, so choosing it is refused while the skill list
      // stays open in state 4.
      units[0][8] = 5;
      chooseCommand(RIGHT);
      assertEquals(4, get(world, "state"));
      tap(FIRE);
      assertEquals("Not enough EP.", dismiss());
      // The right soft key backs out of the skill list to the commands, state 0.
      tap(RIGHT_SOFT);
      assertEquals(0, get(world, "state"));
      units[0][8] = 120;
      assertEquals("You fled and lost 50 gold.", chooseCommand(DOWN));
      tap(FIRE);
      waitFor(() -> world.mode == -1);
   }

   @Test
   public void runningCostsFiftyGoldAndIsRefusedWithLessOrInABattleThatCannotBeFled() throws Exception {
      set(world, "gold", 49);
      battle(3);
      assertEquals("Too little gold to flee.", chooseCommand(DOWN));
      tap(FIRE);
      assertEquals(8, world.mode);
      set(world, "gold", 50);
      // No moves: the cursor is still on flee from the refused attempt.
      assertEquals("You fled and lost 50 gold.", chooseCommand());
      tap(FIRE);
      waitFor(() -> world.mode == -1);
      assertEquals(0, get(world, "gold"));
      set(world, "gold", 1000);
      // Code 102 opens a battle that refuses flight whatever the gold, so only fighting ends it.
      battle(102);
      assertEquals("You cannot flee!", chooseCommand(DOWN));
      tap(FIRE);
      assertEquals(8, world.mode);
      chooseCommand(LEFT);
      tap(FIRE);
      assertTrue(dismiss().startsWith("You gain"));
      waitFor(() -> world.mode == -1);
   }

   @Test
   public void losingEveryoneEndsTheGameAndReturnsToTheTitle() throws Exception {
      battle(3);
      // With one HP and the hero alone, the enemy's hit loses the battle; the title returns and
      // the next test's @Before starts a new game.
      units[0][2] = 1;
      chooseCommand(UP);
      assertEquals("Game over.", dismiss());
      waitFor(() -> screenState() == 100);
   }
}
