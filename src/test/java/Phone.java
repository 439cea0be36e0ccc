/*
 * Runs the game as a phone would. The constructor starts MicroEmulator's Headless host on a JAD
 * and polls until a new Youkong shows a GameCanvas, then keeps both for the tests. press and hold
 * send keys through the host's DisplayAccess, while waitFor and screen poll the GameCanvas fields
 * that the game's thread sets. toMenu, toStage and the cursor helpers chain these into paths
 * through the game.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Youkong from a JAD in MicroEmulator's Headless host, as a phone starts it, and presses its keys. */
class Phone {
   interface Check {
      boolean holds() throws Exception;
   }

   final Youkong midlet;
   final GameCanvas canvas;

   /** Starts the MIDlet over the file store that the last start left, as a restarted phone does. */
   Phone(String jad) throws Exception {
      // The MIDlet that was current before the start is remembered, so that a restart waits for
      // the new one and does not take the old one.
      Object before = MIDletBridge.getCurrentMIDlet();
      // The file record store lasts across restarts until wipe empties it. The system class loader
      // loads the game alongside the tests, which lets them read and set GameCanvas's fields and
      // statics directly.
      Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "Youkong", "--propertiesjad", jad});
      Youkong started = null;
      long end = System.currentTimeMillis() + 10000L;
      while(started == null || started == before || !(Display.getDisplay(started).getCurrent() instanceof GameCanvas)) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("the MIDlet did not start");
         }
         Thread.sleep(20L);
         started = (Youkong)MIDletBridge.getCurrentMIDlet();
      }
      this.midlet = started;
      this.canvas = (GameCanvas)Display.getDisplay(started).getCurrent();
   }

   /** Starts the built JAD over an empty record store. */
   static Phone fresh(String jad) throws Exception {
      wipe(new File(System.getProperty("user.home"), ".microemulator"));
      return new Phone(jad);
   }

   static Phone fresh() throws Exception {
      return fresh("target/Youkong.jad");
   }

   /** A static field the game keeps to itself, such as networkState, which its network screens show. */
   static Object hidden(String name) throws Exception {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   static int networkState() throws Exception {
      return ((Integer)hidden("networkState")).intValue();
   }

   /** Writes a copy of the built JAD whose Youkong-Server points at the server on this loopback port. */
   static String jadFor(int port) throws Exception {
      String jad = new String(Files.readAllBytes(Paths.get("target/Youkong.jad")), "UTF-8");
      Path copy = Paths.get("target/Youkong-" + port + ".jad");
      Files.write(copy, jad.replaceAll("Youkong-Server: .*", "Youkong-Server: http://127.0.0.1:" + port).getBytes("UTF-8"));
      return copy.toString();
   }

   /**
    * Deletes depth first, because a folder must be empty before it can be deleted. listFiles gives
    * null for a file or a missing path, which ends the recursion, and a failed delete is ignored.
    */
   private static void wipe(File file) {
      File[] inside = file.listFiles();
      for(int index = 0; inside != null && index < inside.length; ++index) {
         wipe(inside[index]);
      }
      file.delete();
   }

   void waitFor(String what, long millis, Check check) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while(!check.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (screen " + this.canvas.screenId + ", state " + this.canvas.subState + ")");
         }
         Thread.sleep(5L);
      }
   }

   /** Presses a key through the host's event queue, as its keypad does, and lets it go once the game has read it. */
   void press(int key) throws Exception {
      // Neither wait fails. After 200 ms without the game seeing the key, or 300 ms with it still
      // in keyCode, the key is released anyway, so a press the game ignores shows up only in a
      // later check.
      DisplayAccess keypad = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
      keypad.keyPressed(key);
      long end = System.currentTimeMillis() + 200L;
      while(this.canvas.keyCode != key && System.currentTimeMillis() < end) {
         Thread.sleep(1L);
      }
      end = System.currentTimeMillis() + 300L;
      while(this.canvas.keyCode == key && System.currentTimeMillis() < end) {
         Thread.sleep(1L);
      }
      keypad.keyReleased(key);
      Thread.sleep(30L);
   }

   /** Holds a key down until the check holds. */
   void hold(int key, Check until) throws Exception {
      DisplayAccess keypad = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
      keypad.keyPressed(key);
      try {
         this.waitFor("key " + key, 5000L, until);
      } finally {
         // The release is in finally so that a timed-out check does not leave the key down for the
         // next step.
         keypad.keyReleased(key);
         Thread.sleep(30L);
      }
   }

   void screen(int id) throws Exception {
      this.waitFor("screen " + id, 15000L, () -> this.canvas.screenId == id && this.canvas.subState == 2);
      // a screen's first paint sets its state first and loads the rest after it
      Thread.sleep(100L);
   }

   /** From the start past the splash and the logo to the main menu. */
   Phone toMenu() throws Exception {
      this.screen(1);
      this.press(-5);
      this.screen(100);
      return this;
   }

   void openMenuItem(int index) throws Exception {
      // Counts on each press moving menuIndex on by one, wrapping from 4 to 0.
      while(this.canvas.menuIndex != index) {
         this.press(-2);
      }
      this.press(-5);
   }

   /** From the menu through a stage's intro, skipped; a later stage stands as if those before it were played. */
   Phone toStage(int stage) throws Exception {
      this.openMenuItem(0);
      // currentStage is set while the intro is showing, so key 1 skips straight to the chosen
      // stage. Stages 3 and 8 open screen 4; all others open screen 3.
      this.waitFor("stage intro", 5000L, () -> this.canvas.screenId == 5 && this.canvas.subState == 12);
      this.canvas.currentStage = stage;
      this.press(GameCanvas.KEY_NUM1);
      this.screen(stage == 3 || stage == 8 ? 4 : 3);
      return this;
   }

   /** Holds the arrows until the cursor stands within a step of (x, y). */
   void moveCursorTo(int x, int y) throws Exception {
      GameCanvas c = this.canvas;
      // Works to within 3 px, one axis at a time and x first. Each hold lasts until the cursor
      // crosses the near edge of that window: going from x 25 to 60, right is held until cursorX
      // reaches 57.
      while(Math.abs(c.cursorX - x) > 3 || Math.abs(c.cursorY - y) > 3) {
         if(c.cursorX < x - 3) {
            this.hold(GameCanvas.KEY_RIGHT, () -> c.cursorX >= x - 3);
         } else if(c.cursorX > x + 3) {
            this.hold(GameCanvas.KEY_LEFT, () -> c.cursorX <= x + 3);
         } else if(c.cursorY < y - 3) {
            this.hold(GameCanvas.KEY_DOWN, () -> c.cursorY >= y - 3);
         } else {
            this.hold(GameCanvas.KEY_UP, () -> c.cursorY <= y + 3);
         }
      }
   }

   /** Moves to the middle of one of the stage's spots and marks it with 5. */
   void mark(int spot) throws Exception {
      GameCanvas c = this.canvas;
      int map = c.currentMap;
      // A spot's centre on screen is its cell moved 5 px across and 23 px down, so a cell at x 40
      // that is 10 wide gives x 50.
      this.moveCursorTo(c.cellX[map][spot] + 5 + c.cellW[map][spot] / 2, c.cellY[map][spot] + 23 + c.cellH[map][spot] / 2);
      this.press(GameCanvas.KEY_NUM5);
   }

   void winStage() throws Exception {
      for(int spot = 0; spot < 5; ++spot) {
         this.mark(spot);
      }
   }
}
