/*
 * Calls findSpriteAt and chooseDirs directly, inside paused, so no game update moves an actor
 * between setting up a case and checking it. at() asks what occupies a square of half-size half
 * around a pixel point, passing the hero as the moving actor. A blocking wall, obstacle or ground
 * mask returns the hero himself, a blocking actor returns that actor, and a free square returns
 * null. Each test restores what it changes.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** What blocks a step (GameWorld.findSpriteAt) and where walking enemies head (Actor.chooseDirs). */
public class MovementRulesTest {

   static GameWorld world;

   @BeforeClass
   public static void start() throws Exception {
      world = newGame();
   }

   static Actor at(int x, int y, int half, boolean caseSensitive) {
      return world.findSpriteAt(x, y, half, half, world.hero, caseSensitive);
   }

   @Test
   public void wallsObstaclesAndShownActorsBlockAStep() throws Exception {
      paused(() -> {
         // With cells 24 pixels wide, cell 9, 6 has its centre at 9 * 24 + 12 = 228 and 6 * 24 +
         // 12 = 156.
         assertNull("grass at 9, 6", at(228, 156, 8, true));
         assertSame("the wall at 0, 1", world.hero, at(30, 36, 8, true));
         // A half-size 8 box at x 104 spans 96 to 112, just inside column 4; at 100 it reaches 92
         // and enters column 3.
         assertNull("beside the obstacle at 3, 6", at(104, 156, 8, true));
         assertSame("touching it", world.hero, at(100, 156, 8, true));
         Actor figureA = actorWithSet(world, 1);
         assertSame(figureA, at(96, 60, 8, true));
         // stop hides the figure, and a hidden actor no longer blocks; setAction(3, 0) shows it
         // again facing down for the other tests.
         figureA.stop();
         assertNull("a hidden figure", at(96, 60, 8, true));
         figureA.setAction(3, 0);
      });
   }

   @Test
   public void aTriggerBlocksTheHeroOnlyWhenItsTouchScriptTakesOver() throws Exception {
      Actor warp = actorWithSet(world, 5);
      paused(() -> {
         // With the last argument false the warp blocks whatever its script; with true, only a
         // trigger 4 word (the trigger that takes over from the hero) makes it block.
         assertSame(warp, at(276, 336, 8, false));
         int[] script = world.levelScripts[5];
         world.levelScripts[5] = new int[] {4 << 28 | 10 << 20 | 1 << 1};
         assertSame(warp, at(276, 336, 8, true));
         world.levelScripts[5] = new int[] {1 << 28 | 10 << 20 | 1 << 1};
         assertNull(at(276, 336, 8, true));
         world.levelScripts[5] = script;
      });
   }

   @Test
   public void aGroundPairsMaskBlocksQuartersOfItsCells() throws Exception {
      paused(() -> {
         // Setting ground pair 1's mask to 1 blocks the top-left quarter of its cells, so a
         // 2-pixel box in that quarter is stopped while one in the bottom-right quarter is not.
         world.tileImages[1] = 1;
         assertSame("top-left quarter of 9, 6", world.hero, at(220, 148, 1, true));
         assertNull("bottom-right quarter", at(236, 164, 1, true));
         world.tileImages[1] = 0;
         assertNull(at(220, 148, 1, true));
      });
   }

   @Test
   public void walkingEnemiesTryTheDirectionTowardsTheHeroFirst() throws Exception {
      Actor enemy = new Actor(world, 0, 0);
      byte[] dirs = new byte[4];
      paused(() -> {
         enemy.state[0] = 4;
         enemy.state[1] = 10;
         world.tileToPixel(4, 10, enemy.pos);
         // Enemy at cell 4, 10; the target pixels lie left, below-right and above it, and dirs
         // comes back ordered with 0 left, 1 right, 2 up and 3 down.
         enemy.chooseDirs(dirs, 12, 252);
         assertArrayEquals("left first, right last", new byte[] {0, 2, 3, 1}, dirs);
         enemy.chooseDirs(dirs, 132, 444);
         assertArrayEquals("down first, then right", new byte[] {3, 1, 0, 2}, dirs);
         enemy.chooseDirs(dirs, 84, 12);
         assertArrayEquals("up first, down last", new byte[] {2, 0, 1, 3}, dirs);
      });
   }
}
