/*
 * Reads the Player state of the world's menuMusic and battleMusic fields through MMAPI while the
 * game plays. '*' toggles music off and back on. Walking into the enemy's reach starts a battle,
 * which must swap field music for battle music.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs with an audio line (ALSA's null output), which Java's MIDI synthesizer needs. */
public class MusicTest {

   static GameWorld world;

   @BeforeClass
   public static void start() throws Exception {
      world = newGame();
   }

   static boolean playing(String player) {
      return ((Player) get(world, player)).getState() == Player.STARTED;
   }

   @Test
   public void starSwitchesTheMusicOffAndOnAgain() throws Exception {
      waitFor(() -> playing("menuMusic"));
      tap('*');
      // The player stops at once; the later check makes sure no update restarts it.
      assertFalse(playing("menuMusic"));
      Thread.sleep(300);
      assertFalse("stays off", playing("menuMusic"));
      tap('*');
      waitFor(() -> playing("menuMusic"));
   }

   @Test
   public void fieldMusicGivesWayToBattleMusicInABattle() throws Exception {
      waitFor(() -> playing("menuMusic"));
      placeHero(4, 15, 3);
      // Walking down from 4, 15 brings the hero into the walking enemy's reach and starts the
      // battle.
      hold(DOWN, 600);
      waitFor(() -> world.mode == 8 && playing("battleMusic"));
      assertFalse(playing("menuMusic"));
   }
}
