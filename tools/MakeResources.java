/*
 * Writes the game's data files into the folder given as the only argument: /res.png (all text,
 * scripts, frames, animations, sprite sets, item and enemy tables and levels, in the layout that
 * SwordGameCanvas reads), /resimg.png (the images), /0.mid and /1.mid (field and battle music).
 * The build runs it in Maven's generate-resources phase. The art and the tunes are blank
 * placeholders: every image is one plain colour, every tune a few notes.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MakeResources {

   // Images, in the order that resimg.png holds them: width, height, colour.
   static final int IMG_LOADING = 0, IMG_TITLE = 1, IMG_WINDOW = 2, IMG_GRASS = 3, IMG_WALL = 4,
         IMG_FLOOR = 5, IMG_OBSTACLE = 6, IMG_HERO = 7, IMG_FIGURE = 8, IMG_ENEMY = 9,
         IMG_BATTLE = 10, IMG_ICON = 11, IMG_SLOT = 12;
   /**
    * Row i is image i of resimg.png; the IMG_ constants index it, so rows keep their order.
    */
   static final int[][] IMAGES = {
      {200, 16, 0x3060C0}, {160, 120, 0x806040}, {10, 10, 0xF08000}, {24, 24, 0x40A040},
      {24, 24, 0x707070}, {24, 24, 0xA08060}, {20, 20, 0x205020}, {20, 20, 0x3050FF},
      {20, 20, 0xFFD020}, {20, 20, 0xE02020}, {240, 96, 0x504030}, {16, 16, 0xF0F0A0},
      {22, 22, 0x303060}};

   // Cell layers: ground in bits 0-3, overlay 4-7, sprite 8-11, trigger 12-15; layer 4 unused.
   static final byte[] SHIFTS = {0, 4, 8, 12, 16};
   static final int[] MASKS = {15, 15, 15, 15, 0};

   // Script commands (bits 20-23 of an event word).
   static final int SPEECH = 0, WARP = 1, TIMER = 2, SAVE_BYTE = 3, SHOP = 4, SHOW = 5, REWARD = 6,
         EFFECT = 7, HIDE = 8, BATTLE = 9, FLAG = 10, CONDITION = 11, QUESTION = 12, SET_CELL = 14;
   // Triggers (bits 28-31).
   static final int NEW_GAME = 0, ENTRY = 1, TOUCH = 4, TIMEOUT = 8, MET = 9, NOT_MET = 10,
         ANSWER = 11, DEFEATED = 12;
   // Facings.
   static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;
   // Behaviour types (bits 4-9 of an animation's packed int).
   static final int HERO = 0, STILL = 1, CHASER = 10, STILL_ENEMY = 11;
   // An overlay's type 0 makes it block its whole cell; a battle animation's type is not read.
   static final int WHOLE_CELL = 0, IN_BATTLE = 0;

   /**
    * An id is an index into one of these lists, so they only grow; main writes them after every id
    * is handed out.
    */
   static List<int[]> frames = new ArrayList<>();
   static List<int[]> partLists = new ArrayList<>();
   static List<int[]> animPacked = new ArrayList<>();
   static List<int[][]> animEntries = new ArrayList<>();
   // Ground pairs of frame and block mask: 1 grass, 2 wall (blocked), 3 floor.
   static int[] ground;

   /** Adds a frame cut from an image at 0, 0; returns its id. */
   static int frame(int image, int width, int height) {
      // Image id in the top byte, below 256; width from bit 12 and height in the low 12 bits, each
      // below 4096. A 20 by 20 frame gives 20 << 12 | 20 = 81940.
      frames.add(new int[] {image << 24 | 2048 << 12 | 2048, width << 12 | height});
      return frames.size() - 1;
   }

   /** A part: a frame drawn with its centre moved by dx, dy. */
   static int part(int frame, int dx, int dy) {
      // dx and dy are stored plus 512 in 10 bits each, so they run from -512 to 511; the frame id
      // stays below 2048 to keep bit 31 clear. part(3, 0, -2) = 3 << 20 | 512 << 10 | 510 =
      // 3670526.
      return frame << 20 | (dx + 512) << 10 | (dy + 512);
   }

   /** A reference to a new part list. */
   static int list(int... parts) {
      partLists.add(parts);
      // Bit 31 tells a list reference from a part, whose frame id keeps it clear.
      return 0x80000000 | (partLists.size() - 1);
   }

   /**
    * Adds an animation; each entry is a list of steps. Returns its id. Its collision box reaches 8
    * pixels from its centre, so a walker on the 4-pixel steps passes a one-cell gap from 3 places.
    */
   static int animation(int delay, int type, int step, int[]... entries) {
      // delay (bits 0-3) stays below 16, type (4-9) and step (10-15) below 64, or they spill into
      // the next field.
      animPacked.add(new int[] {delay | type << 4 | step << 10 | 8 << 16 | 8 << 24});
      animEntries.add(entries);
      return animPacked.size() - 1;
   }

   /** The eight entries facing + action * 4 of a walker: standing, then walking with a bob. */
   static int[][] walker(int frame) {
      int[][] entries = new int[8][];
      for (int facing = 0; facing < 4; facing++) {
         entries[facing] = new int[] {part(frame, 0, 0)};
         entries[facing + 4] = new int[] {part(frame, 0, 0), part(frame, 0, -2)};
      }
      return entries;
   }

   /** A battle move: steps towards the other side (dir -1 left, 1 right) and back. */
   static int[] lunge(int frame, int dir) {
      return new int[] {part(frame, 4 * dir, 0), part(frame, 8 * dir, 0), part(frame, 12 * dir, 0),
         part(frame, 8 * dir, 0), part(frame, 4 * dir, 0), part(frame, 0, 0)};
   }

   static int word(int trigger, int condition, int command, int args) {
      // Trigger in bits 28-31, condition 24-27, command 20-23, args 0-19; args of 2^20 or more
      // would change the command. A trigger of 8 or more sets bit 31 and makes the word negative.
      return trigger << 28 | condition << 24 | command << 20 | args;
   }

   static int speech(int trigger, int condition, int text) {
      return word(trigger, condition, SPEECH, text << 10);
   }

   static int warp(int trigger, int level, int x, int y, int facing) {
      // Level in bits 12-19, x in 7-11 and y in 2-6 (each below 32), facing in 0-1; no condition.
      // warp(TOUCH, 1, 6, 5, UP) gives args 4096 + 768 + 20 + 2 = 4886, word 0x40101316.
      return word(trigger, 0, WARP, level << 12 | x << 7 | y << 2 | facing);
   }

   static int show(int trigger, int condition, int statsId, int facing) {
      return word(trigger, condition, SHOW, statsId << 12 | facing);
   }

   static int reward(int trigger, int condition, int code, int amount) {
      // Code in bits 10-19; the amount is stored plus 500 in 10 bits, so it runs from -500 to 523:
      // 200 is stored as 700.
      return word(trigger, condition, REWARD, code << 10 | (amount + 500));
   }

   static int hide(int trigger, int condition, int level, int position, int value) {
      // Level in bits 10-19, value in 5-9 and position in 0-4, each of the last two below 32.
      return word(trigger, condition, HIDE, level << 10 | value << 5 | position);
   }

   static int setCell(int trigger, int condition, int x, int y, int layer, int value) {
      // x (15-19) and y (10-14) below 32, layer (7-9) below 8, value (0-6) below 128. setCell(...,
      // 11, 2, 1, 1) gives 360448 + 2048 + 128 + 1 = 362625.
      return word(trigger, condition, SET_CELL, x << 15 | y << 10 | layer << 7 | value);
   }

   static void writeInts(DataOutputStream out, int[] values) throws IOException {
      // Every writer here starts with a short count, so a list holds at most 65535 values.
      out.writeShort(values.length);
      for (int value : values) {
         out.writeInt(value);
      }
   }

   static void writeShorts(DataOutputStream out, int... values) throws IOException {
      out.writeShort(values.length);
      for (int value : values) {
         out.writeShort(value);
      }
   }

   static void writeTexts(DataOutputStream out, String... texts) throws IOException {
      out.writeShort(texts.length);
      for (String text : texts) {
         // writeUTF throws UTFDataFormatException past 65535 encoded bytes.
         out.writeUTF(text);
      }
   }

   static void writeBytes(DataOutputStream out, int... values) throws IOException {
      out.writeShort(values.length);
      for (int value : values) {
         // writeByte keeps only the low 8 bits, so a value above 255 wraps.
         out.writeByte(value);
      }
   }

   /**
    * A frame set: field names and descriptors, then one record of a name and ints a row. Field 0
    * is the name; field f above 0 is the whole int f - 1 of the record.
    */
   static void frameSet(DataOutputStream out, String[] fields, Object[][] records) throws IOException {
      out.writeShort(fields.length);
      out.writeShort(records.length);
      for (String field : fields) {
         out.writeUTF(field);
      }
      out.writeInt(0);
      // Shift 0 and width 32 read the whole int f - 1, like TextRulesTest's whole-int descriptor,
      // so negative values keep their sign.
      for (int f = 1; f < fields.length; f++) {
         out.writeInt(1 | (f - 1) << 8 | 32 << 24);
      }
      out.writeShort(1);
      out.writeShort(fields.length - 1);
      for (Object[] record : records) {
         out.writeUTF((String) record[0]);
         for (int f = 1; f < fields.length; f++) {
            // Every record needs a name and one Integer per field after it; a shorter row throws.
            out.writeInt((Integer) record[f]);
         }
      }
   }

   /**
    * A level, or a battle scene: a top-down grid of 24-pixel cells. legend maps each character of
    * the map to its cell value.
    */
   static void level(DataOutputStream out, String name, int[] images, int[] overlays, int[] sprites,
         String[][] texts, int[][] scripts, String[] map, String legend, int[] cells) throws IOException {
      out.writeUTF(name);
      writeShorts(out, images);
      // Set 0 is the level's own script; sets 1 and up belong to the cells' triggers.
      writeTexts(out, texts[0]);
      writeInts(out, scripts[0]);
      out.write(new byte[] {0, SHIFTS[0], SHIFTS[1], SHIFTS[2], SHIFTS[3], SHIFTS[4], 24, 0, 24, 0, 24, 24});
      for (int mask : MASKS) {
         out.writeInt(mask);
      }
      // Pairs of frame and block mask, so the count is half the array.
      out.writeShort(ground.length / 2);
      for (int value : ground) {
         out.writeShort(value);
      }
      writeBytes(out, overlays);
      writeBytes(out, sprites);
      // texts and scripts must be as long as each other; set n is the one that a cell's trigger
      // value n runs.
      out.writeShort(texts.length - 1);
      for (int set = 1; set < texts.length; set++) {
         writeTexts(out, texts[set]);
         writeInts(out, scripts[set]);
      }
      // The width comes from the first row, so every row must be as long; an empty map writes 0 by
      // 0.
      out.writeByte(map.length == 0 ? 0 : map[0].length());
      out.writeByte(map.length);
      for (String row : map) {
         for (int i = 0; i < row.length(); i++) {
            // A character missing from legend gives index -1 and throws.
            out.writeInt(cells[legend.indexOf(row.charAt(i))]);
         }
      }
   }

   static int cell(int ground, int overlay, int sprite, int trigger) {
      // Each layer holds 4 bits, so values stay below 16. cell(1, 0, 2, 1), figure A, gives 1 +
      // 512 + 4096 = 4609.
      return ground << SHIFTS[0] | overlay << SHIFTS[1] | sprite << SHIFTS[2] | trigger << SHIFTS[3];
   }

   static String lines(String... lines) {
      return String.join("\n", lines);
   }

   /** A format 0 MIDI file that plays the notes one after another, a quarter note each. */
   static byte[] midi(int... notes) throws IOException {
      ByteArrayOutputStream track = new ByteArrayOutputStream();
      for (int note : notes) {
         // Note on at velocity 100 after delta 0, note off after delta 96, one quarter at the
         // ticks set below; a delta of 128 or more would need two bytes, and notes stay in 0-127.
         track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0});
      }
      // The end-of-track meta event, which every track must end with.
      track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBytes("MThd");
      out.writeInt(6);
      // Format 0, one track, 96 ticks per quarter note.
      out.writeShort(0);
      out.writeShort(1);
      out.writeShort(96);
      out.writeBytes("MTrk");
      out.writeInt(track.size());
      track.writeTo(out);
      return bytes.toByteArray();
   }

   public static void main(String[] args) throws IOException {
      // The folder argument is required; without it args[0] throws.
      File dir = new File(args[0]);
      dir.mkdirs();

      // Images: one short length and a PNG each; table 3 holds where each length starts.
      ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
      DataOutputStream images = new DataOutputStream(imageBytes);
      int[] imageOffsets = new int[IMAGES.length];
      for (int i = 0; i < IMAGES.length; i++) {
         BufferedImage image = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
         for (int y = 0; y < IMAGES[i][1]; y++) {
            for (int x = 0; x < IMAGES[i][0]; x++) {
               image.setRGB(x, y, IMAGES[i][2]);
            }
         }
         ByteArrayOutputStream png = new ByteArrayOutputStream();
         ImageIO.write(image, "png", png);
         // The offset points at the length short, not at the PNG; a PNG stays below 65536 bytes.
         imageOffsets[i] = images.size();
         images.writeShort(png.size());
         png.writeTo(images);
      }

      // Frames, part lists and animations.
      int hero = frame(IMG_HERO, 20, 20);
      int figure = frame(IMG_FIGURE, 20, 20);
      int enemy = frame(IMG_ENEMY, 20, 20);
      int obstacle = frame(IMG_OBSTACLE, 20, 20);
      int corner = frame(IMG_WINDOW, 6, 6);
      int edgeH = frame(IMG_WINDOW, 10, 2);
      int edgeV = frame(IMG_WINDOW, 2, 8);
      int arrow = frame(IMG_WINDOW, 6, 6);
      ground = new int[] {frame(IMG_GRASS, 24, 24), 0, frame(IMG_WALL, 24, 24), 15, frame(IMG_FLOOR, 24, 24), 0};

      int animHero = animation(0, HERO, 4, walker(hero));
      int animFigure = animation(4, STILL, 0, new int[] {part(figure, 0, 0)});
      int animChaser = animation(2, CHASER, 2, walker(enemy));
      int animGuard = animation(4, STILL_ENEMY, 0, new int[] {part(enemy, 0, 0)});
      int animObstacle = animation(0, WHOLE_CELL, 0, new int[] {part(obstacle, 0, 0)});
      // In battle the allies stand on the right and the enemies on the left. An ally has idle,
      // attack and skill entries; the hero's skills 0 to 3 use entries 2 to 5.
      int[] allyLunge = lunge(hero, -1);
      int animAlly = animation(0, IN_BATTLE, 0, new int[] {part(hero, 0, 0)}, allyLunge, allyLunge, allyLunge,
            allyLunge, allyLunge);
      int[] enemyLunge = lunge(enemy, 1);
      int animFoe = animation(0, IN_BATTLE, 0, new int[] {part(enemy, 0, 0)}, enemyLunge, enemyLunge);

      // Sprite sets: image ids, then entries.
      ByteArrayOutputStream blockBytes = new ByteArrayOutputStream();
      DataOutputStream blocks = new DataOutputStream(blockBytes);
      int[] spriteSets = new int[6];
      // 0: the loading backdrop, a bar that grows with each countdown step.
      spriteSets[0] = blocks.size();
      writeShorts(blocks, IMG_LOADING);
      int[] steps = new int[10];
      for (int i = 0; i < steps.length; i++) {
         // Widths 20 to 200, so the last step spans the whole 200-pixel loading image.
         steps[i] = part(frame(IMG_LOADING, 20 * (i + 1), 16), 0, 0);
      }
      writeInts(blocks, steps);
      // 1: the title backdrop.
      spriteSets[1] = blocks.size();
      writeShorts(blocks, IMG_TITLE);
      writeInts(blocks, new int[] {part(frame(IMG_TITLE, 160, 120), 0, -40)});
      // 2: window corners (top-left, top-right, bottom-right, bottom-left) and edges; the arrows
      // for more above, the select key, the back key and more below; the two cursors.
      spriteSets[2] = blocks.size();
      writeShorts(blocks, IMG_WINDOW);
      // List references and plain parts share one int table; bit 31 tells them apart.
      writeInts(blocks, new int[] {
         list(part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0),
               part(edgeH, 0, -2), part(edgeV, -2, 0)),
         list(part(arrow, 4, -4), part(arrow, 4, -4), part(arrow, -4, -4), part(arrow, -4, -4)),
         list(part(arrow, -4, 0), part(arrow, 4, 0))});
      // 4: the battle backdrop; five command icons, then the slot behind them.
      spriteSets[4] = blocks.size();
      writeShorts(blocks, IMG_BATTLE, IMG_ICON, IMG_SLOT);
      int icon = part(frame(IMG_ICON, 16, 16), 0, 0);
      writeInts(blocks, new int[] {part(frame(IMG_BATTLE, 240, 96), 0, 0),
         list(icon, icon, icon, icon, icon, part(frame(IMG_SLOT, 22, 22), 0, 0))});
      // 5: effects, loaded and never drawn; 3 is loaded by nothing and repeats it.
      spriteSets[5] = spriteSets[3] = blocks.size();
      writeShorts(blocks, IMG_WINDOW);
      writeInts(blocks, new int[] {part(arrow, 0, 0)});

      // Frame sets: 0 the enemies' stats (record 1 the guard; id 0 copies the hero instead), 1 the
      // items, one record per inventory slot.
      int[] frameSets = new int[2];
      frameSets[0] = blocks.size();
      frameSet(blocks, new String[] {"name", "level", "hp", "strength", "defence", "dexterity"},
            new Object[][] {{"Shadow", 1, 12, 250, 100, 120}, {"Guard", 2, 20, 60, 40, 40}});
      frameSets[1] = blocks.size();
      // type 0 consumable, 1 weapon, 2 armour, 4 key item; owner: the character a weapon is for
      Object[][] items = new Object[29][];
      // Columns follow the field names: the apple's price (column 9) is 10; Bow's owner 1 and
      // Rod's 2 match Archer and Mage in the character names.
      items[0] = new Object[] {"Apple", 0, 20, 0, 0, 0, 0, 0, 0, 10, 0, 0};
      items[1] = new Object[] {"Bread", 0, 40, 0, 0, 0, 0, 0, 0, 20, 0, 0};
      items[2] = new Object[] {"Feather", 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      items[3] = new Object[] {"Shell", 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      items[4] = new Object[] {"Stone", 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      items[5] = new Object[] {"Herb", 0, 60, 0, 0, 0, 0, 0, 0, 30, 0, 0};
      items[6] = new Object[] {"Tonic", 0, 0, 30, 0, 0, 0, 0, 0, 40, 0, 0};
      items[7] = new Object[] {"Elixir", 0, 200, 100, 0, 0, 0, 0, 0, 200, 0, 0};
      items[8] = new Object[] {"Potion", 0, 100, 0, 0, 0, 0, 0, 0, 50, 0, 0};
      items[9] = new Object[] {"Sword", 1, 0, 0, 10, 0, 5, 0, 0, 100, 0, 0};
      items[10] = new Object[] {"Bow", 1, 0, 0, 8, 5, 0, 0, 0, 100, 0, 1};
      items[11] = new Object[] {"Leather", 2, 0, 0, 0, 0, 0, 5, 1, 80, 0, 0};
      items[12] = new Object[] {"Great sword", 1, 0, 0, 20, 0, 10, 0, 0, 300, 0, 0};
      items[13] = new Object[] {"Rod", 1, 0, 0, 6, 0, 0, 0, 0, 100, 2, 2};
      // Slots 14 to 28 are Relic 1 to Relic 15, so the table covers all 29 inventory slots.
      for (int i = 14; i < items.length; i++) {
         items[i] = new Object[] {"Relic " + (i - 13), 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      }
      frameSet(blocks, new String[] {"name", "type", "hp", "ep", "attack", "dexterity", "strength",
         "defence", "max hp", "price", "max ep", "owner"}, items);

      // Raw block 0: the tone played while loading, a Nokia ringing tone like GameWorld's effects.
      int[] rawBlocks = {blocks.size()};
      byte[] tone = {2, 74, 58, 64, 4, 0, 11, 30, -126, 48, 41, 2, 112, 0};
      blocks.writeShort(tone.length);
      blocks.write(tone);

      // Levels. Map legend: # wall, . grass, o obstacle, A B C figures, G the guard, E a walking
      // enemy, W a warp; in the cellar , floor and X the warp back.
      String legend = "#.oABCGEW,X";
      // Ordered like legend. In each layer value n picks entry n - 1 of the level's list: ground 1
      // grass, overlay 1 animObstacle, sprite 2 animFigure, 3 animChaser, 4 animGuard; trigger n
      // runs script set n.
      int[] cells = {cell(2, 0, 0, 0), cell(1, 0, 0, 0), cell(1, 1, 0, 0),
         cell(1, 0, 2, 1), cell(1, 0, 2, 2), cell(1, 0, 2, 3), cell(1, 0, 4, 4), cell(1, 0, 3, 0),
         cell(1, 0, 0, 5), cell(3, 0, 0, 0), cell(3, 0, 0, 1)};
      int[] levels = new int[16];
      levels[0] = blocks.size();
      // Figure A's SAVE_BYTE word (position 1, value 2) is the save byte that ScriptedEventsTest
      // reads, and set 5 sends the hero to cell 6, 5 of level 1.
      level(blocks, "Meadow", new int[] {IMG_GRASS, IMG_WALL, IMG_OBSTACLE, IMG_HERO, IMG_FIGURE, IMG_ENEMY},
            new int[] {animObstacle}, new int[] {animHero, animFigure, animChaser, animGuard},
            new String[][] {
               {},
               // 1: figure A talks, asks, and gives one of three gifts; the item depends on
               // whether the hero still has ten potions.
               {lines("@Hello, traveller!", "^Hello. Who are you?", "@A friend. Take a gift."),
                  lines("Which gift?", "Gold", "An item", "A skill"), "@Come back any time."},
               // 2: figure B keeps the shop.
               {"@Welcome! Have a look."},
               // 3: figure C brings the two allies, then a stone appears where they stood (an overlay, set
      // again on each later visit: the game keeps no changed cell).
               {lines("@We have waited for you.", "@We will join you!"), "A stone marks the place where they waited."},
               // 4: the guard.
               {"@None shall pass!"},
               // 5: the warp.
               {}},
            new int[][] {
               {},
               {show(ENTRY, 0, 0, DOWN), speech(TOUCH, 1, 0), word(TOUCH, 1, QUESTION, 1 << 14),
                  word(TOUCH, 1, SAVE_BYTE, 0 << 12 | 1 << 4 | 2), speech(TOUCH, 2, 2),
                  // answer n runs trigger 11 with condition value n + 2
                  reward(ANSWER, 2, 0, 200),
                  word(ANSWER, 3, CONDITION, 8 << 8 | 10), reward(MET, 3, 9 + 1, 1), reward(NOT_MET, 3, 8 + 1, 5),
                  // the hero (character 0) learns skill slot 2
                  reward(ANSWER, 4, 52, 0)},
               {show(ENTRY, 0, 0, DOWN), speech(TOUCH, 0, 0), word(TOUCH, 0, SHOP, 0)},
               {show(ENTRY, 1, 0, DOWN), setCell(ENTRY, 2, 11, 2, 1, 1), speech(TOUCH, 1, 0),
                  word(TOUCH, 1, EFFECT, 4 << 14), word(TOUCH, 1, EFFECT, 1 << 14 | 2),
                  word(TOUCH, 1, FLAG, 1 << 1 | 1), word(TOUCH, 1, TIMER, 40), hide(TOUCH, 1, 0, 3, 2),
                  speech(TIMEOUT, 0, 1), setCell(TIMEOUT, 0, 11, 2, 1, 1)},
               {show(ENTRY, 1, 1, DOWN), speech(TOUCH, 1, 0), word(TOUCH, 1, BATTLE, 102),
                  hide(DEFEATED, 0, 0, 4, 2)},
               {warp(TOUCH, 1, 6, 5, UP)}},
            new String[] {
               "##############",
               "#............#",
               "#..A...B...C.#",
               "#............#",
               "#............#",
               "#............#",
               "#..o.........#",
               "#..........o.#",
               "#............#",
               "######..######",
               "#............#",
               "#.....G......#",
               "#............#",
               "#............#",
               "#..........W.#",
               "#............#",
               "#............#",
               "#...E........#",
               "#............#",
               "##############"},
            legend, cells);
      levels[1] = blocks.size();
      // The cellar's X warps back to 11, 16 facing down, two rows below the meadow's W.
      level(blocks, "Cellar", new int[] {IMG_FLOOR, IMG_WALL, IMG_HERO}, new int[0], new int[] {animHero},
            new String[][] {{}, {}}, new int[][] {{}, {warp(TOUCH, 0, 11, 16, DOWN)}},
            new String[] {
               "##########",
               "#,,,,,,,,#",
               "#,,,,,,,,#",
               "#,,X,,,,,#",
               "#,,,,,,,,#",
               "#,,,,,,,,#",
               "#,,,,,,,,#",
               "##########"},
            legend, cells);
      // 14 and 15: the battle scene, with the battle animations of the three characters and of
      // the enemy groups 0 and 1 (the walking enemy and the guard). The masks equal the levels'.
      levels[14] = levels[15] = blocks.size();
      // An empty map: width and height 0, so legend and cells go unread.
      level(blocks, "Battle", new int[] {IMG_HERO, IMG_ENEMY}, new int[0],
            new int[] {animAlly, animAlly, animAlly, animFoe, animFoe}, new String[][] {{}}, new int[][] {{}},
            new String[0], legend, cells);
      // Ids 2 to 13 reuse the meadow's block, so every id from 0 to 15 points at a level.
      for (int i = 2; i < 14; i++) {
         levels[i] = levels[0];
      }

      // Everything that stands between the offset tables and the blocks.
      ByteArrayOutputStream frontBytes = new ByteArrayOutputStream();
      DataOutputStream front = new DataOutputStream(frontBytes);
      front.writeUTF("");
      String[] itemNames = new String[items.length];
      for (int i = 0; i < items.length; i++) {
         itemNames[i] = (String) items[i][0];
      }
      // Entries are read by position (0 the title menu, 5 the yes/no list), so inserting one
      // shifts all that follow.
      writeTexts(front,
            lines("Continue", "New game", "Help", "About", "Exit"),
            lines("Party", "Save", "Help", "About", "Quit"),
            lines("HOW TO PLAY",
                  "Arrow keys or 2 4 6 8:", "turn, press again to walk.",
                  "Walk into people to talk.", "Walk into a foe to fight.",
                  "1: look around you.", "*: sound on or off.",
                  "Left soft key: game menu.", "Right soft key: party menu.",
                  "PARTY MENU", "Status: stats of each", "character; left and right", "switch character.",
                  "Skills: what each knows.", "Equip: weapon and armour;", "choose a slot, then an item.",
                  "Items: use what you carry.",
                  "SHOP", "Choose an item and buy it.",
                  "BATTLE", "Pick a character, then", "Fight, Defend, Skill, Item", "or Run (costs 50 gold).",
                  "Win to gain experience.", "Lose everyone and the", "game is over.",
                  "Fire: back."),
            "Cat is a small role-playing game for Nokia phones.\n\nWalk the meadow, talk to the people "
                  + "you meet and answer their questions, buy what you need at the shop, find two "
                  + "companions and face the guard at the southern gate. Below the meadow a warp "
                  + "leads down to the cellar and back.\n\nBattles are fought in rounds: pick a command "
                  + "for every character, then watch the blows land and the foes strike back. A guard "
                  + "does not let you run; other foes do, for 50 gold. Victories bring experience, gold "
                  + "and items, and experience brings new levels and stronger skills.\n\nYour progress "
                  + "can be saved from the game menu and loaded again with Continue.\n\nThe art and the "
                  + "music of this version are placeholders: plain coloured blocks and a few notes."
                  + "\n\nThanks for playing!",
            lines("Loading %0", "Please wait", "No saved game", "Could not start", "Game saved", "Save failed"),
            lines("Yes", "No", "", "Close"),
            "Load the saved game?",
            "Save before quitting?",
            lines("Lv ", "Exp", "HP", "HP factor", "Strength", "Defence", "Dexterity", "EP factor", "EP"),
            lines("Hero", "Archer", "Mage"),
            lines("Skill", "Level"),
            lines("Slash", "Charge", "Aim", "Volley", "Fire", "Heal"),
            lines("Weapon", "Armour"),
            lines("Item", "Count"),
            lines("Status", "Skills", "Equip", "Items"),
            lines("Back", "Equip", "Back", "Choose", "Back", "Use", "Back", "Buy", "Back"),
            lines("Fight", "Defend", "Skill", "Item", "Run"),
            lines("You gain %0 experience.", "Gold found: ", "Nothing here.", "Gold: ", "Not enough gold.",
                  "%0 %1", "Buy this?", "Not enough EP.", "Game over.", "The hero grows stronger!",
                  "The archer grows stronger!", "Use on whom?", "You cannot flee!", "HP +%0", "EP +%0",
                  "The mage grows stronger!", "You fled and lost %0 gold.", "Too little gold to flee."),
            lines("Item", "Price"),
            lines(itemNames),
            lines("HP", "EP", "Attack", "Dexterity", "Strength", "Defence", "Max HP", "Max EP"),
            lines("Long ago, a traveller set out", "to cross the meadow."));
      // The global script: a new game warps the hero into level 0.
      writeInts(front, new int[] {warp(NEW_GAME, 0, 7, 5, DOWN)});
      // Written only now: building the sprite sets, frame sets and levels added frames and part
      // lists.
      front.writeShort(frames.size());
      for (int[] f : frames) {
         front.writeInt(f[0]);
         front.writeInt(f[1]);
      }
      front.writeShort(partLists.size());
      for (int[] parts : partLists) {
         writeInts(front, parts);
      }
      // The animation count and each entry count are single bytes, so each stays below 256.
      front.writeByte(animPacked.size());
      for (int i = 0; i < animPacked.size(); i++) {
         front.writeInt(animPacked.get(i)[0]);
         front.writeByte(animEntries.get(i).length);
         for (int[] entry : animEntries.get(i)) {
            writeInts(front, entry);
         }
      }

      // The header and the offset tables, whose size depends only on their lengths.
      // Table 3 counts in resimg.png; the others count from the start of res.png, where the blocks
      // follow the front.
      int[][] tables = {{}, frameSets, rawBlocks, imageOffsets, spriteSets, levels};
      // 4 for the header int, then per table a short count and 4 bytes an entry. With 0, 2, 1, 13,
      // 6 and 16 entries that is 4 + 12 + 152 = 168 before the front.
      int start = 4;
      for (int[] table : tables) {
         start += 2 + 4 * table.length;
      }
      start += frontBytes.size();
      // imageOffsets counts in resimg.png and table 0 is empty, so only these move.
      for (int[] table : new int[][] {frameSets, rawBlocks, spriteSets, levels}) {
         for (int i = 0; i < table.length; i++) {
            // Each was blocks.size() when written, counted from the first block byte.
            table[i] += start;
         }
      }
      ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
      DataOutputStream file = new DataOutputStream(fileBytes);
      // Table count in the top byte, the whole file's length in the low 24 bits, so res.png stays
      // below 16 MiB.
      file.writeInt(tables.length << 24 | (start + blockBytes.size()));
      for (int[] table : tables) {
         writeInts(file, table);
      }
      frontBytes.writeTo(file);
      blockBytes.writeTo(file);

      write(new File(dir, "res.png"), fileBytes.toByteArray());
      write(new File(dir, "resimg.png"), imageBytes.toByteArray());
      write(new File(dir, "0.mid"), midi(60, 64, 67, 72, 67, 64));
      write(new File(dir, "1.mid"), midi(57, 60, 64, 69, 64, 60));
   }

   static void write(File file, byte[] data) throws IOException {
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(data);
      }
   }
}
