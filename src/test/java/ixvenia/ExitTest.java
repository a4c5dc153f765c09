/*
 * From the title, turns the sound setting off, picks the menu entry one up from the first
 * (wrapping to exit). It then checks that the MIDlet instance clears and that the newest record in
 * the "sound" store is the single byte 0.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

   @Test
   public void exitSavesTheSoundSettingAndEndsTheMidlet() throws Exception {
      toTitle();
      set(world(), "soundOn", false);
      tap(UP);
      tap(FIRE);
      waitFor(() -> get(CatMID.class, null, "instance") == null);
      RecordStore store = RecordStore.openRecordStore("sound", false);
      assertArrayEquals(new byte[] {0}, store.getRecord(store.getNextRecordID() - 1));
      store.closeRecordStore();
   }
}
