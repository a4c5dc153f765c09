/*
 * Left soft key opens the game menu; UP from its first entry wraps to Quit. dismiss answers the
 * save question with fire, which saves before the title returns, so the "gameSwordMan2" store
 * holds one record.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InGameMenuTest {

   @Test
   public void quitFromTheGameMenuAsksToSaveThenReturnsToTheTitle() throws Exception {
      newGame();
      tap(LEFT_SOFT);
      waitFor(() -> get(canvas, "listEntries") != null);
      assertArrayEquals(new String[] {"Party", "Save", "Help", "About", "Quit"}, (String[]) get(canvas, "listEntries"));
      tap(UP);
      tap(FIRE);
      assertEquals("Save before quitting?", dismiss());
      waitFor(() -> screenState() == 100);
      RecordStore store = RecordStore.openRecordStore("gameSwordMan2", false);
      assertEquals("the game was saved", 1, store.getNumRecords());
      store.closeRecordStore();
   }
}
