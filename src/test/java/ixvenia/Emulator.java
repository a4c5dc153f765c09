package ixvenia;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs CatMID in MicroEmulator's headless launcher inside the test JVM (one MIDlet a JVM; the build
 * forks one JVM a test class) and plays it as a player does, with key presses on the canvas.
 */
final class Emulator {

   /**
    * The key codes the canvas receives for the directions, fire and the soft keys.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   static SwordGameCanvas canvas;

   /** Starts the MIDlet and waits until its canvas is shown. */
   static void launch() throws Exception {
      // With the system class loader the MIDlet's classes are the ones the tests see, so the casts
      // and field reads reach the running game.
      Headless.main(new String[] {"--usesystemclassloader", "ixvenia.CatMID"});
      waitFor(() -> {
         CatMID midlet = (CatMID) get(CatMID.class, null, "instance");
         return midlet != null && Display.getDisplay(midlet).getCurrent() != null;
      });
      canvas = (SwordGameCanvas) Display.getDisplay((CatMID) get(CatMID.class, null, "instance")).getCurrent();
   }

   /** Starts the MIDlet, cuts the loading countdown short and waits for the title menu. */
   static void toTitle() throws Exception {
      launch();
      // Waits until the loading countdown is under way before fire cuts it short.
      waitFor(() -> screenState() == 0 && (Integer) get(canvas, "timer") < 9);
      tap(FIRE);
      // The title menu counts as shown only once its entries are built.
      waitFor(() -> screenState() == 100 && get(canvas, "listEntries") != null);
   }

   /** From the title: New game, through the two intro lines, into level 0. */
   static GameWorld newGame() throws Exception {
      toTitle();
      return newGameFromTitle();
   }

   static GameWorld newGameFromTitle() throws Exception {
      // Down moves from Continue to New game.
      tap(DOWN);
      tap(FIRE);
      dismiss();
      dismiss();
      // The same condition the tests use to know a level is loaded and the game is running in it.
      waitFor(() -> screenState() == 101 && world().tileGrid != null && world().packedStat(0, 0, false) == 4);
      return world();
   }

   static GameWorld world() {
      return (GameWorld) get(canvas, "gameObj");
   }

   static int screenState() {
      return (Byte) get(canvas, "screenState");
   }

   /** The lines of the text box on screen, or null. */
   static String dialog() {
      String[] lines = (String[]) get(canvas, "menuLines");
      return lines == null ? null : String.join(" ", lines);
   }

   /** Waits for a text box, returns its text and closes it with fire. */
   static String dismiss() throws Exception {
      waitFor(() -> dialog() != null);
      String text = dialog();
      tap(FIRE);
      // Done when the box closes or shows other text; a following box with the same text cannot be
      // told from this one.
      waitFor(() -> dialog() == null || !dialog().equals(text));
      return text;
   }

   /** Presses and releases a key; the game reads it at its next poll. */
   static void tap(int key) throws Exception {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      // Gives the game loop time to poll the key before the next action.
      Thread.sleep(200);
   }

   /** Holds a key down for a while. */
   static void hold(int key, int millis) throws Exception {
      canvas.keyPressed(key);
      Thread.sleep(millis);
      canvas.keyReleased(key);
      Thread.sleep(200);
   }

   /**
    * Runs the change while the game loop is paused, as it is while the host hides the canvas, so
    * that no update runs meanwhile.
    */
   static void paused(Runnable change) throws Exception {
      // The wait lets an update already running finish before the change is made.
      canvas.hideNotify();
      Thread.sleep(300);
      try {
         change.run();
      } finally {
         canvas.showNotify();
      }
      // Lets the loop run again before the caller looks at the result.
      Thread.sleep(200);
   }

   /** Puts the hero on a cell of the current level, facing a direction, and centres the view. */
   static void placeHero(int column, int row, int facing) throws Exception {
      GameWorld world = world();
      paused(() -> {
         world.hero.state[0] = (byte) column;
         world.hero.state[1] = (byte) row;
         // The cell and the pixel position are set together; setting only one leaves the hero
         // between them.
         world.tileToPixel(column, row, world.hero.pos);
         world.hero.setAction(facing, 0);
         world.centerView(world.hero.pos[0], world.hero.pos[1], false, true);
         world.dirty |= 2;
      });
   }

   /** The actor of the current level that runs the given script set (0: none). */
   static Actor actorWithSet(GameWorld world, int set) {
      for (int i = 0; i < world.sprites.size(); i++) {
         Actor actor = (Actor) world.sprites.elementAt(i);
         if (actor.state[8] == set) {
            return actor;
         }
      }
      throw new AssertionError("no actor with script set " + set);
   }

   static void waitFor(Callable<Boolean> condition) throws Exception {
      // Fails after 15 seconds, with the screen, text box and battle state in the message.
      long end = System.currentTimeMillis() + 15000;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out; screen state " + (canvas == null ? "-" : screenState())
                  + ", text box " + (canvas == null ? "-" : dialog()) + ", game mode "
                  + (canvas == null || world() == null ? "-" : world().mode + " state " + get(world(), "state")));
         }
         Thread.sleep(20);
      }
   }

   static Object get(Object owner, String name) {
      return get(owner.getClass(), owner, name);
   }

   /**
    * getDeclaredField finds only fields declared on the class itself, not inherited ones.
    */
   static Object get(Class<?> type, Object owner, String name) {
      try {
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Looks the field up on the runtime class, so it fails for a field declared on a superclass.
    */
   static void set(Object owner, String name, Object value) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         field.set(owner, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }
}
