/*
 * Checks the title menu's cursor and the Help and About screens it opens. Each test moves the
 * cursor with tap and leaves through its screen's back key, waiting for state 100 with entries set
 * before the next test starts.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the title menu, its cursor on the first row. */
public class TitleTest {

   @BeforeClass
   public static void start() throws Exception {
      toTitle();
   }

   static int cursor() {
      // The field is read by reflection through get, so it arrives as an Integer and is unboxed
      // here.
      return (Integer) get(canvas, "cursor");
   }

   @Test
   public void titleMenuShowsThreeRowsAndItsCursorWraps() throws Exception {
      assertEquals(3, (byte) (Byte) get(canvas, "listMaxRows"));
      tap(UP);
      // Of the five entries only three rows show at once, yet UP from row 0 wraps to the last
      // entry, index 4.
      assertEquals("wraps to Exit", 4, cursor());
      tap(DOWN);
      assertEquals(0, cursor());
      tap(DOWN);
      tap(DOWN);
      tap(DOWN);
      // Stepping past the third visible row moves the cursor to 3 instead of stopping at the edge.
      assertEquals("past the third row", 3, cursor());
      // These three UPs return the cursor to row 0 so the next test starts there.
      tap(UP);
      tap(UP);
      tap(UP);
   }

   @Test
   public void helpScrollsAndFireGoesBack() throws Exception {
      // Two DOWNs select row 2, Help, which opens state 2. In that state the cursor is the scroll
      // position, which is why DOWN moves it to 1.
      tap(DOWN);
      tap(DOWN);
      tap(FIRE);
      waitFor(() -> screenState() == 2);
      assertTrue("the help text is longer than the screen", (Integer) get(canvas, "pageCount") > 1);
      tap(DOWN);
      assertEquals(1, cursor());
      tap(UP);
      assertEquals(0, cursor());
      tap(FIRE);
      waitFor(() -> screenState() == 100 && get(canvas, "listEntries") != null);
   }

   @Test
   public void aboutIsWrappedToTheScreenAndScrolls() throws Exception {
      tap(DOWN);
      tap(DOWN);
      tap(DOWN);
      tap(FIRE);
      waitFor(() -> screenState() == 3);
      String[] lines = (String[]) get(canvas, "creditsLines");
      assertTrue(lines.length > 1);
      for (String line : lines) {
         // Each wrapped line must fit within the screen width less 8 pixels.
         assertTrue(line, canvas.font.stringWidth(line) <= SwordGameCanvas.screenWidth - 8);
      }
      assertTrue(String.join(" ", lines).startsWith("Cat is a small role-playing game"));
      tap(DOWN);
      assertEquals(1, cursor());
      tap(RIGHT_SOFT);
      waitFor(() -> screenState() == 100 && get(canvas, "listEntries") != null);
   }
}
