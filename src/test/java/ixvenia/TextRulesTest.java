/*
 * Unit tests for the canvas's text, table and cursor helpers and for GameWorld's packed counters,
 * all on one world started once for the class. The two GameWorld tests run inside paused and leave
 * the state as they found it, since the other tests share the world.
 */
package ixvenia;

import static ixvenia.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text, table and counter rules that the menus, dialogs and scripts rest on. */
public class TextRulesTest {

   static GameWorld world;

   @BeforeClass
   public static void start() throws Exception {
      world = newGame();
   }

   @Test
   public void readPackedFieldReadsAndWritesBitFieldsAndStrings() {
      // The table's elements are the field names, one descriptor per field, then each record as a
      // name array followed by an int array.
      Vector table = new Vector();
      table.addElement(new String[] {"name", "low", "high", "whole"});
      // A descriptor reads as kind, int index, shift and bit width: field 1 is bits 0-3 of int 0,
      // field 2 is bits 4-7 of int 0, and field 3 is all 32 bits of int 1. Field 0's descriptor of
      // 0 stands for the record's name.
      table.addElement(new int[] {0, 1 | 0 << 8 | 0 << 16 | 4 << 24, 1 | 0 << 8 | 4 << 16 | 4 << 24, 1 | 1 << 8 | 32 << 24});
      table.addElement(new String[] {"Apple"});
      table.addElement(new int[] {0x35, -7});
      String[] name = {null};
      assertEquals(0, canvas.readPackedField(table, 0, 0, 0, name, false));
      assertEquals("Apple", name[0]);
      // For 0x35, bits 0-3 give 5 and bits 4-7 give 3.
      assertEquals(5, canvas.readPackedField(table, 0, 1, 0, null, false));
      assertEquals(3, canvas.readPackedField(table, 0, 2, 0, null, false));
      assertEquals("a whole int keeps its sign", -7, canvas.readPackedField(table, 0, 3, 0, null, false));
      // Writing 0x1F to field 2 keeps only its low four bits, 0xF, which go into bits 4-7: 0x35
      // becomes 0xF5.
      canvas.readPackedField(table, 0, 2, 0x1F, null, true);
      assertEquals("the write is masked to its 4 bits", 0xF5, ((int[]) table.elementAt(3))[0]);
      // The table holds only record 0, so both out-of-range lookups give 0 instead of throwing.
      assertEquals("no such record", 0, canvas.readPackedField(table, 1, 1, 0, null, false));
      assertEquals("no such field", 0, canvas.readPackedField(table, 0, 4, 0, null, false));
   }

   @Test
   public void formatTextFillsNumberedArgumentsOnly() {
      assertEquals("Potion +3", canvas.formatText("%0 %1", new String[] {"Potion", "+3"}));
      // Here %1 refers to a null argument and %2 to a missing one, so each gives an empty string,
      // while the spaces around them stay: "x  y".
      assertEquals("a missing or null argument gives nothing", "x  y", canvas.formatText("x %1 %2y", new String[] {"a", null}));
      assertEquals("100% sure", canvas.formatText("100%% sure", new String[0]));
   }

   @Test
   public void getLineAndGetStringPickLines() {
      assertEquals("b", canvas.getLine("a\nb\nc", 1));
      // A negative index gives the first line, and an index past the last line gives the empty
      // string.
      assertEquals("a", canvas.getLine("a\nb", -3));
      assertEquals("past the end", "", canvas.getLine("a\nb", 2));
      assertEquals("New game", canvas.getString(0, 1));
      // Entry 5 of the game's strings is the Yes/No/Close list, and index -1 returns it unsplit.
      assertEquals("the whole entry", "Yes\nNo\n\nClose", canvas.getString(5, -1));
      // An entry index equal to the table's length is past its end.
      assertNull(canvas.getString(canvas.strings.length, 0));
   }

   @Test
   public void splitLinesKeepsEmptyLines() {
      assertArrayEquals(new String[] {"a", "b", "c"}, canvas.splitLines("a\nb\nc"));
      assertArrayEquals(new String[] {"a", "", "b"}, canvas.splitLines("a\n\nb"));
   }

   @Test
   public void wrapTextBreaksAtTheWidthAndKeepsEmptyLines() {
      // The width fits four "a"s, so the ten "a"s wrap as 4, 4 and 2. The empty line between is
      // kept, and the trailing newline adds no line.
      String[] lines = canvas.wrapText("aaaaaaaaaa\n\nxy\n", canvas.font.stringWidth("aaaa"));
      assertArrayEquals(new String[] {"aaaa", "aaaa", "aa", "", "xy"}, lines);
   }

   @Test
   public void updateCursorMovesOnlyOnEnabledKeysAndWrapsOnlyWhenAsked() {
      // Flag bit 0x01 turns on left/right, 0x02 up/down, and 0x04 wrapping. DOWN with only 0x01
      // leaves the cursor at 0.
      assertEquals("up/down off", 0, SwordGameCanvas.updateCursor(0, 3, DOWN, 0x01));
      assertEquals(1, SwordGameCanvas.updateCursor(0, 3, RIGHT, 0x01));
      assertEquals(1, SwordGameCanvas.updateCursor(0, 3, DOWN, 0x02));
      assertEquals("no wrap", 2, SwordGameCanvas.updateCursor(2, 3, DOWN, 0x02));
      // With wrapping on, DOWN on the last of three rows (2) goes to 0, and UP on row 0 goes to 2.
      assertEquals(0, SwordGameCanvas.updateCursor(2, 3, DOWN, 0x06));
      assertEquals(2, SwordGameCanvas.updateCursor(0, 3, UP, 0x06));
      assertEquals("left/right off", 0, SwordGameCanvas.updateCursor(0, 3, RIGHT, 0x02));
   }

   @Test
   public void packedStatKeepsBytesAndHalfWordsApart() throws Exception {
      paused(() -> {
         // The frame is copied first and restored at the end, so the shared world leaves the test
         // unchanged.
         int[] saved = world.frame.clone();
         world.packedStat(1, 0xAB, true);
         // The second write replaces the whole byte, so none of 0xAB's bits are left (0xAB | 0x05
         // would not read back as 5).
         world.packedStat(1, 0x05, true);
         assertEquals("the old byte is cleared", 5, world.packedStat(1, 0, false));
         assertEquals("its neighbours are kept", 4, world.packedStat(0, 0, false));
         world.packedStat(4, 300, true);
         world.packedStat(5, 7, true);
         assertEquals(300, world.packedStat(4, 0, false));
         assertEquals(7, world.packedStat(5, 0, false));
         // Indices 4 and 5 are the low and high 16-bit halves of frame[2]: 7 << 16 | 300.
         assertEquals(7 << 16 | 300, world.frame[2]);
         System.arraycopy(saved, 0, world.frame, 0, saved.length);
      });
   }

   @Test
   public void levelSaveByteAnswersSevenForUnvisitedLevelsAndPositionsOutOfRange() throws Exception {
      paused(() -> {
         assertEquals("level 1 not visited", 7, world.levelSaveByte(1, 0, 0, false));
         // A level of -1 reads the current level, which is level 0 here: the write to level 0 at
         // 222 shows up in the read at 223.
         assertEquals(1, world.levelSaveByte(-1, 2, 0, false));
         world.levelSaveByte(0, 2, 3, true);
         assertEquals(3, world.levelSaveByte(-1, 2, 0, false));
         // The value goes back to the 1 it held before the test.
         world.levelSaveByte(0, 2, 1, true);
         assertEquals("out of range", 7, world.levelSaveByte(0, 99, 0, false));
      });
   }
}
