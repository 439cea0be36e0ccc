/*
 * Runs a whole 128×128 puzzle game on a Nokia FullCanvas. A background thread calls repaint about
 * every 10 ms, and paint dispatches on screenId to one update method per screen, which both
 * advances that screen's subState machine and draws it. keyPressed only records keyCode, which the
 * update methods read and zero. Screens change through changeScreen, which resets subState to 1 so
 * the target's setup step runs next; image fields such as menuImage and bonusImage are shared and
 * reloaded by each screen. Scores and a downloaded picture pack live in two record stores, and
 * inner Runnable classes do the HTTP work, reporting back through the static networkState.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game state in fields shared by paint, the key callbacks and the network threads; the
 * static networkState, networkBusy and score arrays are what the downloader threads and the
 * screens exchange.
 */
class GameCanvas extends FullCanvas implements Runnable {
   static Display display;
   static String nickname;
   static String phone;
   /**
    * Rank text returned by a successful score upload, drawn centred in the result box; "-1" or
    * "-2" instead mean the server refused the upload.
    */
   static String serverReply = "";
   /**
    * The ten entries of the online ranking, filled in name/score pairs by RankDownloader and shown
    * five per page by drawNetworkStatus.
    */
   static String[] rankNames = {"", "", "", "", "", "", "", "", "", ""};
   static int[] rankScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static String extraText = "";
   // Built from the JAD's Youkong-Server attribute, the score and picture server's address.
   static String serverUrl;
   /**
    * POST target for both RankDownloader and ScoreUploader, made in the constructor by appending a
    * servlet path to serverUrl.
    */
   static String scoreServerUrl;
   Youkong midlet;
   Thread thread = null;
   /**
    * Store that holds a downloaded picture pack: record 1 is the difference-spot table and records
    * 2 to 11 are picture images. checkRecordStore deletes it unless it has exactly 11 records.
    */
   public static final String recordStoreName = "themap";
   public static final int  MENU_ITEM_COUNT = 4;
   public static final int  GRID_COLS = 10;
   public static final int  GRID_TOP = 54;
   public static final int  CURSOR_MAX_X = 110;
   public static final int  CURSOR_MAX_Y = 112;
   public static final int  MODE_NONE = 0;
   public static final int  ITEM_FIRST = 1;
   public static final int  TIME_LIMIT_A = 30;
   public static final int  TIME_LIMIT_B = 30;
   public static final int  STATE_INIT = 1;
   public static final int  STATE_ENTER = 2;
   public static final int  STATE_RUN = 3;
   public static final int  STATE_HOLD = 4;
   public static final int  STATE_SCORE = 5;
   public static final int  STATE_FAIL = 6;
   public static final int  STATE_WIN = 7;
   public static final int  STATE_EXIT = 8;
   public static final int  STATE_NEXT = 9;
   public static final int  STATE_RESET = 10;
   public static final int  STATE_DONE = 11;
   public static final int  STATE_ALT = 12;
   public static final int  STATE_ALT2 = 13;
   public static final int  STATE_ALT3 = 14;
   public static final int  STATE_PAUSE_MENU = 111;
   public static final int  ACTION_START = 1;
   public static final int  ACTION_RESUME = 2;
   public static final int  ACTION_EXIT = 3;
   public static final int  ACTION_HELP = 4;
   public static final int  ACTION_RANK = 5;
   public static final int  ACTION_MAP = 6;
   public static final int  ACTION_SHOP = 7;
   public static final int  ACTION_OTHER = 8;
   public static final int  SCREEN_MENU = 100;
   public static final int  SCREEN_IMAGES = 102;
   public static final int  SCREEN_HELP = 103;
   public static final int  SCREEN_RANK = 104;
   public static final int  SCREEN_LOGO = 105;
   public static final int  SCREEN_EXTRA = 200;
   public static final int  ZERO_VALUE = 0;
   public static final int  DEFAULT_SLOT = 0;
   public static final int  MAX_HINTS = 5;
   public static final int  MAX_TRIES = 10;
   public static final int  MIN_INDEX = 0;
   public static final int  BOARD_TOP = 23;
   public static final int  SLOT_COUNT = 3;
   public static final int  BOARD_RIGHT = 58;
   public static final int  BOARD_HEADER_H = 23;
   public static final int  BOARD_BOTTOM = 123;
   public static final int  ROW_COUNT = 3;
   public static final int  COL_COUNT = 3;
   public static final int  TIME_LIMIT = 60;
   public static final int  CELL_STEP = 20;
   public static final int  ROW_STEP = 29;
   /**
    * Card bonus game modes: MODE_SELECT waits for the player to turn cards, MODE_FLIP shows an
    * unmatched pair until flipTimer runs out or a key closes it.
    */
   public static final int  MODE_SELECT = 1001;
   public static final int  MODE_FLIP = 1002;
   /**
    * Bits 0 to 19, used to force a complete redraw; the overlay bits FLAG_CLEAR, FLAG_TIME_UP and
    * FLAG_GAME_OVER sit above them, so setting FLAG_ALL never turns an overlay on.
    */
   public static final int  FLAG_ALL = (1 << 20) - 1;
   public static final int  FLAG_ALT = 1 << 19;
   public static final int  FLAG_MID = 1 << 16;
   public static final int  FLAG_ONE = 1 << 0;
   public static final int  FLAG_TWO = 1 << 1;
   public static final int  FLAG_FOUR = 1 << 2;
   public static final int  FLAG_EIGHT = 1 << 3;
   public static final int  FLAG_16 = 1 << 4;
   public static final int  FLAG_32 = 1 << 5;
   public static final int  FLAG_64 = 1 << 6;
   public static final int  FLAG_128 = 1 << 7;
   public static final int  TILE_BYTES = 504;
   public static final int  FLAG_CLEAR = 1 << 21;
   public static final int  FLAG_TIME_UP = 1 << 22;
   public static final int  FLAG_GAME_OVER = 1 << 23;
   public static final int  FLAG_64M = 1 << 26;
   public static final int  FLAG_PAUSE_MENU = 1 << 12;
   /**
    * Device key codes: the negative values are the platform's directional, fire and soft keys,
    * while KEY_NUM0 to KEY_POUND are the character codes of the keypad keys.
    */
   public static final int  KEY_FIRE = -5;
   public static final int  KEY_UP = -1;
   public static final int  KEY_DOWN = -2;
   public static final int  KEY_LEFT = -3;
   public static final int  KEY_RIGHT = -4;
   public static final int  KEY_SOFT_LEFT = -6;
   public static final int  KEY_SOFT_RIGHT = -7;
   public static final int  KEY_NUM0 = 48;
   public static final int  KEY_NUM1 = 49;
   public static final int  KEY_NUM2 = 50;
   public static final int  KEY_NUM3 = 51;
   public static final int  KEY_NUM4 = 52;
   public static final int  KEY_NUM5 = 53;
   public static final int  KEY_NUM6 = 54;
   public static final int  KEY_NUM7 = 55;
   public static final int  KEY_NUM8 = 56;
   public static final int  KEY_NUM9 = 57;
   public static final int  KEY_STAR = 42;
   public static final int  KEY_POUND = 35;
   int spareValue;
   int screenWidth;
   int screenHeight;
   int screenId;
   /**
    * Step of the current screen's state machine: 1 means set up, 2 means running, 8 means leave,
    * and other values are screen-specific phases; changeScreen always resets it to 1.
    */
   int subState;
   /**
    * Last key pressed; keyReleased clears it, and each screen zeroes it once it has acted on it so
    * one press is not handled on two frames.
    */
   int keyCode;
   int currentStage;
   int roundNumber;
   int currentMap;
   int timeLimitSec;
   int flashTicks;
   /**
    * Redraw request bits for the current frame; update methods set bits and clear the whole word
    * after drawing, and drawPlayField draws nothing while it is zero.
    */
   int dirtyFlags;
   int foundCount;
   int idleTicks;
   /**
    * Lives left. A missed tap, each spot left unfound at time-up and the card game's reward change
    * it, and the stage intro ends the run when it is zero or less.
    */
   int triesLeft;
   int bonusScore;
   int levelScore;
   int totalScore;
   int cursorX;
   int cursorY;
   int prevX;
   int prevY;
   /**
    * Slots 0 to 4 hold the centre of each found difference spot and slot 5 the position of the
    * latest miss; -1 marks an empty slot.
    */
   int[] tappedX = new int[6];
   int[] tappedY = new int[6];
   /**
    * Centres of the spots not found when a level ends by time-up or game over, blinked over both
    * pictures.
    */
   int[] hintX = new int[5];
   int[] hintY = new int[5];
   long startTime;
   long nowTime;
   long elapsedSec;
   long lastSecond;
   long phaseSec;
   int spareCounter;
   /**
    * Map index played at each stage: entries 0 to 9 are a shuffled permutation of the ten maps,
    * and 10 and 11 repeat the maps at the card stages 3 and 8.
    */
   int[] levelOrder = new int[13];
   int[] mapIds = new int[10];
   Image menuImage;
   Image endingImage;
   Image panelImage;
   Image layoutImage;
   Image bonusImage;
   Image stageImage;
   Image stageDigitsImage;
   Image iconImage;
   /**
    * Face value of each of the 18 bonus cards, two cards for every value 0 to 8.
    */
   int[] cardValues = new int[18];
   int[] columnX = new int[18];
   int[] rowY = new int[18];
   static boolean debugFlag = false;
   /**
    * Whether each card is face up; a matched pair stays open for the rest of the card game.
    */
   boolean[] cardOpen = new boolean[18];
   int secondPick;
   /**
    * Indexes of the two cards turned in the current try, -1 when that pick has not been made.
    */
   int firstPick;
   int clickCount;
   int matchCount;
   int flipMode;
   int flipTimer;
   /**
    * Spot tables indexed [map][spot] for ten maps and seven candidate spots: cellX, cellY, cellW
    * and cellH give the patch rectangle relative to the picture, cellSrcX and cellSrcY where the
    * patch is copied from in the picture image. Only spots 0 to 4 are played.
    */
   int[][] cellSrcX = new int[10][7];
   int[][] cellSrcY = new int[10][7];
   int[][] cellX = new int[10][7];
   int[][] cellY = new int[10][7];
   int[][] cellW = new int[10][7];
   int[][] cellH = new int[10][7];
   int[] scratchA = new int[7];
   int[] scratchB = new int[7];
   int[] scratchC = new int[7];
   int[] scratchD = new int[7];
   int menuIndex;
   int lastMenuIndex;
   int imageItem;
   int imagePage;
   int imageCount;
   int unusedCount;
   int helpPage;
   int subMode;
   /**
    * State of hasElapsed: the delay being timed (0 when idle), when that timing started and the
    * latest reading.
    */
   long holdKey;
   long holdStart;
   long holdNow;
   /**
    * 1-based table position of the score most recently inserted by insertScore, 0 when it did not
    * place; the ranking screen blinks that row.
    */
   int rankSlot;
   /**
    * Local top five scores, highest first, kept in records 1 to 5 of the "mydear" store.
    */
   static int[] bestScores = new int[5];
   /**
    * Per-slot flag: 1 after ScoreUploader has uploaded the top score, reset to 0 whenever
    * insertScore puts a new score into that slot.
    */
   static int[] scorePlayed = new int[5];
   /**
    * pausedFlag, savedScreen and prevState let a screen come back to the step it left; prevState
    * is the subState saved by enterPause.
    */
   int pausedFlag;
   int savedScreen;
   int prevState;
   RecordStore recordStore;
   static int rankMode = 0;
   static int rankSelected = 0;
   String[] imageNames;
   private static boolean recordStoreReady = false;
   /**
    * Progress of the current network job, written by the downloader threads and read by the
    * screens: negative values count repaints down before a job starts, 0 starts it, 1 means in
    * progress, 2 no connection, 3 success, and 4 to 9 are job-specific outcomes.
    */
   private static int networkState;
   private static int unusedTicks;
   /**
    * Set while a network thread runs, so a screen starts at most one job; every thread clears it
    * when it finishes.
    */
   private static boolean networkBusy = false;
   private static int animTick = 0;
   private static final Font bigFont;
   private static final Font smallFont;

   /**
    * Reads the server address from the application descriptor, so all downloads and uploads depend
    * on that attribute; initGame then loads saved data and the spot tables before the first paint.
    */
   public GameCanvas(Youkong midlet) {
      this.midlet = midlet;
      display = Display.getDisplay(midlet);
      serverUrl = midlet.getAppProperty("Youkong-Server");
      scoreServerUrl = (new StringBuffer()).append(serverUrl).append("/servlet/com.example.servlet.scoreMgr").toString();
      initGame();
   }

   /**
    * Starts the repaint loop; run keeps going only while this.thread is the thread executing it.
    */
   synchronized void startThread() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Ends the repaint loop: run sees that thread no longer equals itself and returns after its
    * current sleep.
    */
   synchronized void stopThread() {
      this.thread = null;
   }

   // Returns true once the given number of milliseconds has passed since the first call with that value.
   public boolean hasElapsed(int millis) {
      // A different delay value starts a new timing. Consecutive waits use different values such
      // as 2003 and 1999, so each one restarts the clock rather than continuing the previous wait.
      // Example: calls with 2003 at t = 0 and t = 2004 ms return false, then true.
      if(this.holdKey != millis) {
         this.holdKey = millis;
         this.holdNow = this.holdStart = System.currentTimeMillis();
      } else {
         this.holdNow = System.currentTimeMillis();
         if(this.holdNow - this.holdStart > this.holdKey) {
            // Resetting to zero means the next call with the same value begins a fresh timing.
            this.holdKey = 0L;
            this.holdNow = 0L;
            this.holdStart = 0L;
            return true;
         }
      }

      return false;
   }

   /**
    * Copies a width × height region starting at (srcX, srcY) of an image to (x, y): the clip
    * limits drawing to the target rectangle and the whole image is shifted so the source corner
    * lands at (x, y). The clip is then reset to the full 128 × 128 screen, which every later
    * drawing call expects.
    */
   public void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      graphics.setClip(x, y, width, height);
      // 16 | 4 is Graphics.TOP | Graphics.LEFT, anchoring the image by its top-left corner.
      graphics.drawImage(image, x - srcX, y - srcY, 16 | 4);
      graphics.setClip(0, 0, 128, 128);
   }

   public void fillRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * Keeps the pack store only if it holds exactly the 11 records a complete pack adds; any other
    * count, including a store just created empty by this call, is deleted, so loadMap and
    * updateLevel fall back to the bundled resources.
    */
   public void checkRecordStore() {
      try {
         this.recordStore = RecordStore.openRecordStore(recordStoreName, true);
         if(this.recordStore.getNumRecords() != 11) {
            this.recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreName);
            recordStoreReady = false;
         } else {
            this.recordStore.closeRecordStore();
            recordStoreReady = true;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Reads the "mydear" store: records 1 to 5 hold two ints each (best score, uploaded flag),
    * record 6 the nickname as modified UTF-8, record 7 the phone bytes. Any exception is
    * swallowed, leaving the static defaults in place.
    */
   public void loadData() {
      try {
         this.recordStore = RecordStore.openRecordStore("mydear", true);
         // A store without exactly 7 records gets the default records appended first, so the reads
         // below can find records 6 and 7.
         if(this.recordStore.getNumRecords() != 7) {
            this.createRecords();
         }

         // The store is left open on this path and closed only after all reads succeed.
         byte[] nameRecord = this.recordStore.getRecord(6);
         ByteArrayInputStream nameBytes = new ByteArrayInputStream(nameRecord);
         DataInputStream nameIn = new DataInputStream(nameBytes);
         nickname = nameIn.readUTF();
         nameIn.close();
         byte[] phoneRecord = this.recordStore.getRecord(7);
         phone = new String(phoneRecord, 0, phoneRecord.length, "UTF-8");

         for(int slot = 0; slot < 5; ++slot) {
            byte[] scoreRecord = this.recordStore.getRecord(slot + 1);
            ByteArrayInputStream scoreBytes = new ByteArrayInputStream(scoreRecord);
            DataInputStream scoreIn = new DataInputStream(scoreBytes);
            bestScores[slot] = scoreIn.readInt();
            scorePlayed[slot] = scoreIn.readInt();
            scoreIn.close();
         }

         this.recordStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Writes the same layout back with setRecord, so records 1 to 7 must already exist; loadData
    * creates them on first run.
    */
   public void saveData() {
      try {
         this.recordStore = RecordStore.openRecordStore("mydear", true);

         for(int slot = 0; slot < 5; ++slot) {
            ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
            DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
            scoreOut.writeInt(bestScores[slot]);
            scoreOut.writeInt(scorePlayed[slot]);
            byte[] record = scoreBytes.toByteArray();
            // Slot 0 goes to record 1, since record IDs in a record store start at 1.
            this.recordStore.setRecord(slot + 1, record, 0, record.length);
            record = null;
            scoreOut.close();
         }

         ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
         DataOutputStream nameOut = new DataOutputStream(nameBytes);
         nameOut.writeUTF(nickname);
         byte[] nameRecord = nameBytes.toByteArray();
         nameOut.close();
         this.recordStore.setRecord(6, nameRecord, 0, nameRecord.length);
         byte[] phoneRecord = phone.getBytes();
         this.recordStore.setRecord(7, phoneRecord, 0, phoneRecord.length);
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Appends five zeroed score records, then the nickname and the phone number. It uses the store
    * loadData has open, and the new records get IDs 1 to 7 only when that store was empty.
    */
   public void createRecords() {
      try {
         ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
         DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
         scoreOut.writeInt(0);
         scoreOut.writeInt(0);
         byte[] scoreRecord = scoreBytes.toByteArray();
         scoreOut.close();

         for(int slot = 0; slot < 5; ++slot) {
            this.recordStore.addRecord(scoreRecord, 0, scoreRecord.length);
         }

         ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
         DataOutputStream nameOut = new DataOutputStream(nameBytes);
         nameOut.writeUTF(nickname);
         byte[] nameRecord = nameBytes.toByteArray();
         nameOut.close();
         this.recordStore.addRecord(nameRecord, 0, nameRecord.length);
         byte[] phoneRecord = phone.getBytes();
         this.recordStore.addRecord(phoneRecord, 0, phoneRecord.length);
      } catch (Exception e) {
      }

   }

   /**
    * Switches screen and sets subState to 1 so the new screen's setup branch runs on the next
    * paint. With keepImages 1 every image stays loaded, which lets the menu and its sub-screens
    * share the menu_01 art; otherwise menuImage, endingImage, bonusImage and stageImage are
    * dropped so the next setup reloads them. panelImage, layoutImage and stageDigitsImage survive
    * either way.
    */
   public void changeScreen(int screen, int keepImages) {
      this.screenId = screen;
      this.subState = 1;
      if(keepImages == 1) {
         return;
      }

      if(this.menuImage != null) {
         this.menuImage = null;
      }

      if(this.endingImage != null) {
         this.endingImage = null;
      }

      if(this.bonusImage != null) {
         this.bonusImage = null;
      }

      if(this.stageImage != null) {
         this.stageImage = null;
      }

      // Asks the VM to collect right after the images are dropped, before the next screen loads
      // its own.
      System.gc();
   }

   /**
    * Draws one of the five main-menu labels; index 0 to 4 matches menuIndex and the dispatch in
    * updateMenu's step 8.
    */
   public void drawMenuLabel(Graphics graphics, int index, int x, int y) {
      switch(index) {
      case 0:
         graphics.drawString("开始游戏", x, y, 4 | 16);
         break;
      case 1:
         graphics.drawString("图片更新", x, y, 4 | 16);
         break;
      case 2:
         graphics.drawString("游戏帮助", x, y, 4 | 16);
         break;
      case 3:
         graphics.drawString("排  行  榜", x, y, 4 | 16);
         break;
      case 4:
         graphics.drawString("结束游戏", x, y, 4 | 16);
         break;
      default:
         break;
      }

   }

   /**
    * Redraws the whole main menu every frame: an edge border tiled from the 36 × 36 patch at (0,
    * 63) of menu_01, then five 20-pixel rows from y 13 with the selected row highlighted.
    */
   public void drawMenu(Graphics graphics) {
      graphics.setFont(bigFont);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 128, 128);
      this.fillRectColor(graphics, 0, 0, 128, 25, 16758443);
      this.fillRectColor(graphics, 0, 25, 128, 122, 16777215);

      // Four 36-pixel tiles per edge span 144 pixels, so the last tile on each edge runs past the
      // 128-pixel screen and is cut off.
      for(int step = 0; step < 4; ++step) {
         this.drawClippedImage(graphics, this.menuImage, 36 * step, 0, 0, 63, 36, 36);
         this.drawClippedImage(graphics, this.menuImage, 36 * step, 108, 0, 63, 36, 36);
         this.drawClippedImage(graphics, this.menuImage, 0, 36 * step, 0, 63, 36, 36);
         this.drawClippedImage(graphics, this.menuImage, 108, 36 * step, 0, 63, 36, 36);
      }

      graphics.setColor(47, 58, 105);
      graphics.drawRect(22, 13, 91, 101);

      for(int row = 0; row < 5; ++row) {
         this.drawRowBox(graphics, 22, 13 + row * 20, this.menuIndex == row);
      }

      for(int row = 0; row < 5; ++row) {
         graphics.setColor(0);
         // Each label is drawn in black one pixel low; the selected one is drawn again in white
         // one pixel higher, giving a shadow.
         this.drawMenuLabel(graphics, row, 34, 16 + row * 20);
         if(row == this.menuIndex) {
            graphics.setColor(255, 255, 255);
            this.drawMenuLabel(graphics, row, 34, 15 + row * 20);
         }
      }

      // Remembered so updateMenu can tell when the selection changed.
      this.lastMenuIndex = this.menuIndex;
      this.dirtyFlags = 0;
   }

   /**
    * Draws a 91 × 21 row box at (x, y) with five dot icons from menu_01 spaced 19 pixels apart;
    * the selected style is a flat fill with a top line, the other a bevelled box. Other screens
    * call it with selected false just to mark their current item.
    */
   public void drawRowBox(Graphics graphics, int x, int y, boolean selected) {
      if(selected) {
         graphics.setColor(0, 175, 255);
         graphics.fillRect(x + 1, y + 1, 90, 20);

         for(int dot = 0; dot < 5; ++dot) {
            this.drawClippedImage(graphics, this.menuImage, x + 3 + 19 * dot, y + 6, 37, 64, 10, 10);
         }

         graphics.setColor(0);
         graphics.drawLine(x + 1, y + 1, x + 90, y + 1);
      } else {
         graphics.setColor(193, 204, 255);
         graphics.fillRect(x + 1, y + 1, 90, 20);
         graphics.setColor(0, 175, 255);
         graphics.fillRect(x + 2, y + 2, 89, 19);
         graphics.setColor(47, 58, 105);
         graphics.drawLine(x + 1, y + 20, x + 90, y + 20);
         graphics.setColor(0);
         graphics.drawLine(x + 90, y + 2, x + 90, y + 20);

         for(int dot = 0; dot < 5; ++dot) {
            this.drawClippedImage(graphics, this.menuImage, x + 3 + 19 * dot, y + 6, 37, 64, 10, 10);
         }
      }

   }

   /**
    * Step 1 loads the menu art and discards the key that led here; step 2 moves the selection with
    * up and down, wrapping between 0 and 4; step 8 dispatches the chosen item. Each frame ends by
    * drawing the menu unless another screen has been entered.
    */
   public void updateMenu(Graphics graphics) {
      switch(this.subState) {
      case 1:
         System.gc();
         this.subState = 2;
         if(this.menuImage == null) {
            try {
               this.menuImage = Image.createImage("/menu_01.png");
            } catch (Exception e) {
            }
         }

         this.dirtyFlags = FLAG_ALL;
         this.keyCode = 0;
         break;
      case 2:
         switch(this.keyCode) {
         // The right soft key leaves through screen 6, which paint handles by destroying the
         // MIDlet.
         case KEY_SOFT_RIGHT:
            this.menuIndex = 0;
            this.changeScreen(6, 0);
            this.keyCode = 0;
            return;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            // The choice is dispatched on the next paint, after the menu has been drawn once more.
            this.subState = 8;
            break;
         case KEY_DOWN:
            ++this.menuIndex;
            if(this.menuIndex > 4) {
               this.menuIndex = 0;
            }
            break;
         case KEY_UP:
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = 4;
            }
            break;
         default:
            break;
         }

         if(this.menuIndex != this.lastMenuIndex) {
            this.dirtyFlags |= FLAG_ALT;
         }

         this.keyCode = 0;
         break;
      // Only starting a game drops the menu images; the image, help and ranking screens keep them
      // because they reuse menu_01 for their frames and row boxes.
      case 8:
         int keepImages = 1;
         switch(this.menuIndex) {
         case 0:
            this.screenId = 5;
            // shuffleMap sets currentStage to -1, so the stage intro's first step advances to
            // stage 0.
            this.shuffleMap();
            keepImages = 0;
            break;
         case 1:
            // The image screen opens on page 0 with item 1 selected.
            this.screenId = SCREEN_IMAGES;
            networkState = 0;
            this.imagePage = 0;
            this.imageItem = 1;
            networkBusy = false;
            break;
         case 2:
            this.screenId = SCREEN_HELP;
            break;
         case 3:
            this.screenId = SCREEN_RANK;
            break;
         case 4:
            this.screenId = 6;
            break;
         default:
            break;
         }

         this.changeScreen(this.screenId, keepImages);
         return;
      default:
         break;
      }

      this.drawMenu(graphics);
   }

   /**
    * Draws the picture-update screen for the current subMode: 0 fetches the list of packs, 1 lists
    * them four per page, 2 asks for confirmation, 3 downloads the chosen pack and 4 reports the
    * result. Downloads run on their own threads; this method starts them when networkState reaches
    * 0 and reacts to the states they report.
    */
   public void drawImageUpdate(Graphics graphics) {
      int left = 10;
      graphics.setFont(bigFont);
      graphics.setColor(129, 218, 248);
      graphics.fillRect(0, 0, 128, 128);
      this.drawClippedImage(graphics, this.menuImage, 0, 0, 0, 0, 128, 37);
      this.drawClippedImage(graphics, this.menuImage, 119, 37, 119, 38, 10, 91);
      this.drawClippedImage(graphics, this.menuImage, 0, 37, 111, 38, 8, 91);
      this.drawClippedImage(graphics, this.menuImage, 8, 121, 0, 100, 111, 7);
      graphics.setColor(0);
      graphics.drawString("图片更新", 30, 5, 4 | 16);
      graphics.setColor(16776960);
      graphics.drawString("图片更新", 29, 4, 4 | 16);
      graphics.setColor(0);
      graphics.setFont(smallFont);
      // animTick cycles through 0 to 120, and animTick % 5 gives the 0 to 4 trailing dots of the
      // progress text.
      if(animTick++ >= 120) {
         animTick = 0;
      }

      String dots = "";
      if(networkState != 2) {
         for(int dot = 0; dot < animTick % 5; ++dot) {
            dots = (new StringBuffer()).append(dots).append(".").toString();
         }
      }

      if(this.subMode == 0) {
         graphics.drawString((new StringBuffer()).append("连接服务器").append(dots).toString(), left, 45, 4 | 16);
         // From -2, networkState reaches 0 after two repaints; only then is the list thread
         // started, and networkBusy stops a second one from starting while it runs.
         if(networkState < 0) {
            ++networkState;
         }

         if(networkState == 0) {
            ++animTick;

            for(int dot = 0; dot < animTick % 5; ++dot) {
               dots = (new StringBuffer()).append(dots).append(".").toString();
            }

            graphics.drawString((new StringBuffer()).append("连接服务器").append(dots).toString(), left, 45, 4 | 16);
            if(false == networkBusy) {
               animTick = 0;
               networkBusy = true;
               (new Thread(new GameCanvas.ListDownloader())).start();
            }
         }

         // The list has arrived: the spot tables are reloaded and the list view takes over, with
         // networkState back at 0.
         if(networkState == 3) {
            this.loadMap();
            this.subMode = 1;
            networkState = 0;
         }

         // State 2 is left on screen until the player presses fire, which updateImageList turns
         // into leaving the screen.
         if(networkState == 2) {
            graphics.drawString("服务暂时无法使用", left, 61, 4 | 16);
         }
      } else if(this.subMode == 1) {
         // An empty first name means the list had no entries; names are shown without their first
         // two characters.
         if(!this.imageNames[0].equals("")) {
            graphics.setFont(bigFont);

            // Row r of the current page shows imageNames[r + imagePage * 4] and stops at the first
            // empty name; imageItem is 1-based, hence the -1.
            for(int row = 0; row < 4 && !this.imageNames[row + this.imagePage * 4].equals(""); ++row) {
               if(row == this.imageItem - 1) {
                  this.drawRowBox(graphics, 15, 36 + row * 20, false);
               }

               graphics.setColor(0);
               graphics.drawString(this.imageNames[row + this.imagePage * 4].substring(2), 28, 40 + row * 20, 4 | 16);
               if(row == this.imageItem - 1) {
                  graphics.setColor(255, 255, 255);
                  graphics.drawString(this.imageNames[row + this.imagePage * 4].substring(2), 28, 39 + row * 20, 4 | 16);
               }
            }

            graphics.setFont(smallFont);
         } else {
            graphics.drawString("当前尚无更新图片", left, 45, 4 | 16);
         }
      } else if(this.subMode == 2) {
         graphics.setColor(255, 0, 0);
         graphics.drawString("注 意", 50, 46, 16 | 4);
         graphics.drawString("  该操作将删除当前", 10, 64, 16 | 4);
         graphics.drawString("图片集,且不可恢复.", 10, 78, 16 | 4);
         graphics.drawString("确认要替换图片么?", 10, 92, 16 | 4);
         graphics.setColor(0, 0, 0);
         graphics.drawString("确认", 5, 108, 16 | 4);
         graphics.drawString("取消", 94, 108, 16 | 4);
      } else if(this.subMode == 3) {
         // Download step: the start text shows during the -2 and -1 countdown, state 0 starts
         // PackDownloader, and later states show progress, success or the failure the thread
         // reported.
         graphics.drawString("图片更新:", left, 45, 4 | 16);
         if(networkState < 0) {
            ++networkState;
            graphics.drawString((new StringBuffer()).append("开始下载").append(dots).toString(), left, 61, 4 | 16);
         }

         if(networkState == 0) {
            graphics.drawString((new StringBuffer()).append("开始下载").append(dots).toString(), left, 61, 4 | 16);
            if(false == networkBusy) {
               animTick = 0;
               networkBusy = true;
               (new Thread(new GameCanvas.PackDownloader())).start();
            }
         }

         if(networkState == 1) {
            graphics.drawString((new StringBuffer()).append("正在下载").append(dots).toString(), left, 61, 4 | 16);
         }

         // On success the new spot table in record 1 is loaded at once; the pictures are read from
         // the store later, by updateLevel, when each level starts.
         if(networkState == 3) {
            this.loadMap();
            graphics.drawString("下载成功!", left, 61, 4 | 16);
            networkState = 0;
            this.subMode = 4;
         }

         if(networkState == 2) {
            graphics.drawString("服务暂时无法使用", left, 61, 4 | 16);
         }

         // Not enough storage: go straight to the result step, which shows the storage message for
         // state 4.
         if(networkState == 4) {
            this.subMode = 4;
         }

         if(networkState == 5) {
            graphics.drawString("文件已损坏或不存在", left, 61, 4 | 16);
         }
      } else if(this.subMode == 4) {
         // State 0 here follows a successful download, since the success branch above resets
         // networkState to 0 when it moves to step 4.
         if(networkState == 0) {
            graphics.drawString("图片更新完成!", left, 45, 4 | 16);
            graphics.drawString("请重新启动程序!", left, 61, 4 | 16);
         } else if(networkState == 2) {
            graphics.drawString("服务暂时无法使用", left, 61, 4 | 16);
         } else if(networkState == 4) {
            graphics.drawString("记录存储空间不足!", left, 61, 4 | 16);
         } else if(networkState == 5) {
            graphics.drawString("文件已损坏或不存在", left, 61, 4 | 16);
         } else {
            graphics.drawString("未知错误,请重新下载", left, 61, 4 | 16);
         }
      }

      graphics.setFont(bigFont);
   }

   /**
    * Handles keys for drawImageUpdate. Fire or the left soft key advances subMode one step, except
    * while a download is running (state 1); after a failure (state 2) or past step 4 it leaves for
    * the menu. Left/right change page and up/down change item while the list is shown.
    */
   public void updateImageList(Graphics graphics) {
      switch(this.subState) {
      case 1:
         this.subState = 2;

         try {
            if(this.menuImage == null) {
               this.menuImage = Image.createImage("/menu_01.png");
            }
         } catch (Exception e) {
         }

         this.dirtyFlags = FLAG_ALL;
         this.keyCode = 0;
         this.subMode = 0;
         // Arms the two-repaint countdown after which drawImageUpdate starts the list download.
         networkState = -2;
         networkBusy = false;
         break;
      case 2:
         switch(this.keyCode) {
         case KEY_SOFT_RIGHT:
            this.subState = 8;
            return;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            if(networkState == 1) {
               break;
            }

            if(networkState == 2) {
               this.subState = 8;
            }

            // Leaving the confirmation step rearms the countdown, so step 3 starts PackDownloader.
            if(this.subMode == 2) {
               networkState = -2;
            }

            ++this.subMode;
            if(this.subMode > 4) {
               this.subState = 8;
            }
            break;
         // Pages hold four items; imagePage stays between 0 and imageCount / 4, imageItem between
         // 1 and 4. When subMode is not 1 this case falls through to KEY_RIGHT, which then does
         // nothing.
         case KEY_LEFT:
            if(this.subMode == 1) {
               --this.imagePage;
               if(this.imagePage < 0) {
                  this.imagePage = 0;
                  break;
               }

               this.imageItem = 1;
               break;
            }
         case KEY_RIGHT:
            if(this.subMode == 1) {
               ++this.imagePage;
               if(this.imagePage > this.imageCount / 4) {
                  this.imagePage = this.imageCount / 4;
               } else {
                  this.imageItem = 1;
               }
            }
            break;
         case KEY_DOWN:
            if(this.subMode == 1) {
               ++this.imageItem;
               // On the last page the item cannot pass the last entry: with 6 names, page 1 has
               // imageCount % 4 = 2 items, so imageItem stops at 2.
               if(this.imagePage == this.imageCount / 4) {
                  if(this.imageItem > this.imageCount % 4) {
                     this.imageItem = this.imageCount % 4;
                  }
                  break;
               }

               // When the count is a multiple of four, the last full page is imageCount / 4 - 1:
               // with 8 names, page 1 stops at item 4 instead of moving on to an empty page.
               if(this.imagePage == this.imageCount / 4 - 1 && 0 == this.imageCount % 4) {
                  if(this.imageItem > 4) {
                     this.imageItem = 4;
                  }
                  break;
               }

               // Moving down past item 4 on an earlier page continues at item 1 of the next page.
               if(this.imageItem > 4) {
                  this.imageItem = 1;
                  ++this.imagePage;
               }
            }
            break;
         // Moving up past item 1 goes to item 4 of the previous page, or stays at 1 on page 0.
         case KEY_UP:
            if(this.subMode == 1) {
               --this.imageItem;
               if(this.imageItem < 1) {
                  this.imageItem = 1;
                  if(this.imagePage > 0) {
                     this.imageItem = 4;
                     --this.imagePage;
                  }
               }
            }
            break;
         default:
            break;
         }

         if(this.menuIndex != this.lastMenuIndex) {
            this.dirtyFlags |= FLAG_ALT;
         }

         this.keyCode = 0;
         break;
      // Returns to the menu with the menu images kept loaded.
      case 8:
         this.subMode = 0;
         this.changeScreen(SCREEN_MENU, 1);
         return;
      default:
         break;
      }

      this.drawImageUpdate(graphics);
      this.dirtyFlags = 0;
   }

   /**
    * Draws one of two help pages, chosen by helpPage, over the framed background cut from menu_01;
    * the arrow at the bottom points to the other page.
    */
   public void drawHelp(Graphics graphics) {
      int left = 6;
      graphics.setColor(129, 218, 248);
      graphics.fillRect(0, 0, 128, 128);
      this.drawClippedImage(graphics, this.menuImage, 0, 0, 0, 0, 128, 37);
      this.drawClippedImage(graphics, this.menuImage, 119, 37, 119, 38, 10, 91);
      this.drawClippedImage(graphics, this.menuImage, 0, 37, 111, 38, 8, 91);
      this.drawClippedImage(graphics, this.menuImage, 8, 121, 0, 100, 111, 7);
      graphics.setColor(0);
      graphics.setFont(bigFont);
      graphics.drawString("游戏帮助", 37, 5, 4 | 16);
      graphics.setColor(16776960);
      graphics.drawString("游戏帮助", 36, 4, 4 | 16);
      graphics.setFont(smallFont);
      graphics.setColor(0);
      if(this.helpPage == 0) {
         graphics.drawString(" 风靡全球的找茬游戏!", left, 35, 4 | 16);
         graphics.drawString("您要在规定时间内找", left, 51, 4 | 16);
         graphics.drawString("出两幅图片5个不同之", left, 67, 4 | 16);
         graphics.drawString("处.按键2,4,6,8移动方", left, 83, 4 | 16);
         graphics.drawString("向,按键5确认.", left, 100, 4 | 16);
         graphics.drawString("\u2192", 105, 110, 4 | 16);
      } else {
         graphics.drawString("示 例 公 司", left + 34, 35, 4 | 16);
         graphics.drawString("www.studio.example", left + 2, 50, 4 | 16);
         graphics.drawString("客服电话:", left, 65, 4 | 16);
         graphics.drawString(" 0000-00000000", left, 80, 4 | 16);
         graphics.drawString(" service@studio", left, 95, 4 | 16);
         graphics.drawString(" .example", left + 70, 110, 4 | 16);
         graphics.drawString("\u2190", 5, 110, 4 | 16);
      }

      graphics.setFont(bigFont);
   }

   /**
    * Right/down and left/up move between help pages 0 and 1 without wrapping; fire or the right
    * soft key leaves.
    */
   public void updateHelp(Graphics graphics) {
      switch(this.subState) {
      case 1:
         this.subState = 2;
         if(this.menuImage == null) {
            try {
               this.menuImage = Image.createImage("/menu_01.png");
            } catch (Exception e) {
            }
         }

         this.dirtyFlags = FLAG_ALL;
         this.helpPage = 0;
         this.keyCode = 0;
         break;
      case 2:
         switch(this.keyCode) {
         case KEY_SOFT_RIGHT:
         case KEY_FIRE:
            this.subState = 8;
            break;
         case KEY_RIGHT:
         case KEY_DOWN:
            ++this.helpPage;
            if(this.helpPage > 1) {
               this.helpPage = 1;
            }
            break;
         case KEY_LEFT:
         case KEY_UP:
            --this.helpPage;
            if(this.helpPage < 0) {
               this.helpPage = 0;
            }
            break;
         default:
            break;
         }

         this.keyCode = 0;
         break;
      case 8:
         // With pausedFlag 2, help returns to the screen saved in savedScreen and drops the
         // images; otherwise it returns to the main menu with its images kept.
         if(this.pausedFlag == 2) {
            this.changeScreen(this.savedScreen, 0);
         } else {
            this.changeScreen(SCREEN_MENU, 1);
         }
         return;
      default:
         break;
      }

      this.drawHelp(graphics);
      this.dirtyFlags = 0;
   }

   /**
    * Draws the local top five with a rank icon per row, then one overlay chosen by rankMode: 0
    * none, 1 the four-item network menu, 2 the network status box from drawNetworkStatus. In mode
    * 0, a freshly inserted score is redrawn in a colour that follows FLAG_ALT, so it blinks.
    */
   public void drawRanking(Graphics graphics) {
      graphics.setFont(bigFont);
      graphics.setColor(129, 218, 248);
      graphics.fillRect(0, 0, 128, 128);
      this.drawClippedImage(graphics, this.menuImage, 0, 0, 0, 0, 128, 37);
      this.drawClippedImage(graphics, this.menuImage, 119, 37, 119, 38, 10, 91);
      this.drawClippedImage(graphics, this.menuImage, 0, 37, 111, 38, 8, 91);
      this.drawClippedImage(graphics, this.menuImage, 8, 121, 0, 100, 111, 7);
      graphics.setColor(0);
      graphics.drawString("排行榜", 40, 5, 4 | 16);
      graphics.setColor(16776960);
      graphics.drawString("排行榜", 39, 4, 4 | 16);
      graphics.setColor(0);
      graphics.setFont(smallFont);

      for(int slot = 0; slot < 5; ++slot) {
         // Each row takes an 11 × 11 icon from menu_01 at source x = slot × 11, so row 2 uses x
         // 22.
         this.drawClippedImage(graphics, this.menuImage, 15, 37 + 15 * slot, slot * 11, 52, 11, 11);
         graphics.drawString((new StringBuffer()).append("").append(bestScores[slot]).toString(), 90, 38 + 15 * slot, 16 | 4);
      }

      graphics.drawString("\u2193", 5, 110, 4 | 16);
      graphics.setFont(bigFont);
      if(rankMode == 1) {
         graphics.setColor(129, 218, 248);
         graphics.fillRect(6, 36, 114, 84);

         // The network menu marks rankSelected with a row box and draws that label twice for the
         // shadow effect.
         for(int row = 0; row < 4; ++row) {
            if(rankSelected == row) {
               this.drawRowBox(graphics, 20, 36 + row * 20, false);
            }

            graphics.setColor(0);
            this.drawRankLabel(graphics, row, 28, 40 + row * 20);
            if(rankSelected == row) {
               graphics.setColor(255, 255, 255);
               this.drawRankLabel(graphics, row, 28, 39 + row * 20);
            }
         }
      } else if(rankMode == 2) {
         graphics.setColor(129, 218, 248);
         graphics.fillRect(6, 36, 114, 84);
         this.drawNetworkStatus(graphics);
      } else if(this.rankSlot != 0) {
         // Blink the freshly inserted score.
         int slot = this.rankSlot - 1;
         // updateRanking sets FLAG_ALT on alternate half seconds, so the new score alternates
         // between two colours.
         if((this.dirtyFlags & FLAG_ALT) == FLAG_ALT) {
            graphics.setColor(255);
         } else {
            graphics.setColor(16777215);
         }

         graphics.setFont(smallFont);
         graphics.drawString((new StringBuffer()).append("").append(bestScores[slot]).toString(), 90, 38 + 15 * slot, 16 | 4);
         graphics.setFont(bigFont);
      }

   }

   /**
    * Step 1 reloads the saved scores and resets the overlay and network state; step 2 handles keys
    * according to rankMode; step 8 clears rankSlot and returns to the main menu with its images
    * kept.
    */
   public void updateRanking(Graphics graphics) {
      switch(this.subState) {
      case 1:
         this.loadData();
         this.subState = 2;
         if(this.menuImage == null) {
            try {
               this.menuImage = Image.createImage("/menu_01.png");
            } catch (Exception e) {
            }
         }

         this.dirtyFlags = FLAG_ALL;
         this.keyCode = 0;
         rankMode = 0;
         this.subMode = 0;
         networkState = -2;
         networkBusy = false;
         break;
      case 2:
         // ms / 500 % 2 is 1 on every other half second: at 1250 ms it is 2 % 2 = 0, at 1750 ms it
         // is 3 % 2 = 1.
         if(System.currentTimeMillis() / 500L % 2L != 0L) {
            this.dirtyFlags |= FLAG_ALT;
         }

         if(rankMode == 0) {
            switch(this.keyCode) {
            case KEY_SOFT_RIGHT:
            case KEY_FIRE:
            case KEY_STAR:
               this.subState = 8;
               this.dirtyFlags |= FLAG_ALL;
               break;
            case KEY_SOFT_LEFT:
            case KEY_POUND:
               this.keyCode = 0;
               rankMode = 1;
               this.dirtyFlags |= FLAG_ALT;
               break;
            default:
               break;
            }
            break;
         }

         if(rankMode == 1) {
            switch(this.keyCode) {
            case KEY_SOFT_RIGHT:
               this.keyCode = 0;
               rankMode = 0;
               this.dirtyFlags |= FLAG_ALL;
               break;
            case KEY_SOFT_LEFT:
               this.keyCode = 0;
               networkBusy = false;
               this.subMode = 0;
               networkState = -2;
               // Every choice first clears networkBusy and sets networkState to -2, so a job
               // started from here begins with a fresh countdown.
               if(rankSelected == 0) {
                  rankMode = 0;
                  this.dirtyFlags |= FLAG_ALL;
                  break;
               }

               // Online ranking: subMode 3 makes drawNetworkStatus start RankDownloader.
               if(rankSelected == 1) {
                  rankMode = 2;
                  this.subMode = 3;
                  networkState = -2;
                  this.dirtyFlags |= FLAG_ALL;
                  break;
               }

               if(rankSelected == 2) {
                  // The top score has already been uploaded, so the status box shows state 4
                  // instead of starting an upload.
                  if(scorePlayed[0] == 1) {
                     rankMode = 2;
                     this.subMode = 2;
                     networkState = 4;
                     break;
                  }

                  this.keyCode = 0;
                  // Shows the upload form in place of the canvas; its OK command returns the
                  // display here and, if the player confirms, switches this screen to the upload
                  // status itself.
                  GameCanvas.ScoreForm form = new GameCanvas.ScoreForm(this, this);
                  (new Thread(form)).start();
                  display.setCurrent(form);
                  rankMode = 1;
                  this.dirtyFlags |= FLAG_ALL;
                  break;
               }

               // The last item leaves the ranking screen through step 8.
               if(rankSelected == 3) {
                  rankMode = 0;
                  this.subState = 8;
                  this.dirtyFlags |= FLAG_ALL;
               }
               break;
            case KEY_DOWN:
            case KEY_NUM8:
               ++rankSelected;
               // rankSelected is clamped to 0 to 3 rather than wrapping.
               if(rankSelected > 3) {
                  rankSelected = 3;
               }

               this.keyCode = 0;
               this.dirtyFlags |= FLAG_ALT;
               break;
            case KEY_UP:
            case KEY_NUM2:
               --rankSelected;
               if(rankSelected < 0) {
                  rankSelected = 0;
               }

               this.keyCode = 0;
               this.dirtyFlags |= FLAG_ALT;
               break;
            default:
               break;
            }
            break;
         }

         if(rankMode == 2) {
            switch(this.keyCode) {
            case KEY_SOFT_RIGHT:
               this.keyCode = 0;
               rankMode = 0;
               this.dirtyFlags |= FLAG_ALL;
               break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
               if(networkState == 1) {
                  break;
               }

               // Once the ranking has been downloaded, these keys flip helpPage between the two
               // five-entry pages; helpPage serves as the ranking page here.
               if(this.subMode == 3 && networkState == 3) {
                  ++this.helpPage;
                  this.helpPage %= 2;
                  this.keyCode = 0;
               }

               // Fire closes the status box only on a final failure state (2 or 4 to 8); success
               // and running states keep it open.
               if(networkState != 2 && networkState != 4 && networkState != 5 && networkState != 6 && networkState != 7 && networkState != 8) {
                  break;
               }

               this.keyCode = 0;
               rankMode = 0;
               this.dirtyFlags |= FLAG_ALL;
               break;
            case KEY_RIGHT:
            case KEY_LEFT:
            case KEY_DOWN:
            case KEY_UP:
               if(this.subMode == 3 && networkState == 3) {
                  ++this.helpPage;
                  this.helpPage %= 2;
                  this.keyCode = 0;
               }
               break;
            default:
               break;
            }
         }
         break;
      // networkState goes back to 0; the next network screen's setup sets its own countdown.
      case 8:
         this.rankSlot = 0;
         networkState = 0;
         this.changeScreen(SCREEN_MENU, 1);
         return;
      default:
         break;
      }

      this.drawRanking(graphics);
      this.dirtyFlags = 0;
   }

   /**
    * Draws the in-game pause panel over the play area: a caption for subMode (0 resume, 1 quit), a
    * highlight box at x = 8 + subMode × 22, and two 20 × 20 icons from menu_icon.png. The icon
    * image is loaded again on every call.
    */
   public void drawPauseBar(Graphics graphics) {
      int offset = 16;

      try {
         this.iconImage = Image.createImage("/menu_icon.png");
      } catch (Exception e) {
      }

      this.fillRectColor(graphics, 0, 23, 128, 105, 3981804);
      this.fillRectColor(graphics, 0, 106 - offset, 128, 17, 13559799);
      this.fillRectColor(graphics, 0, 123 - offset, 128, 23, 2201335);
      graphics.setFont(bigFont);
      graphics.setColor(0);

      try {
         switch(this.subMode) {
         case 0:
            graphics.drawString("继续游戏", 60, 91, 16 | 1);
            break;
         case 1:
            graphics.drawString("结束游戏", 60, 91, 16 | 1);
            break;
         default:
            break;
         }
      } catch (Exception e) {
      }

      this.fillRectColor(graphics, 8 + this.subMode * 22, 123 - offset, 22, 23, 13559799);
      this.drawClippedImage(graphics, this.iconImage, 31, 124 - offset, 20, 0, 20, 20);
      this.drawClippedImage(graphics, this.iconImage, 9, 124 - offset, 40, 0, 20, 20);
   }

   /**
    * Handles keys while paused: left and right move between resume (0) and quit (1); fire or the
    * left soft key carries out the current choice.
    */
   public void handlePauseKeys() {
      switch(this.keyCode) {
      case KEY_SOFT_RIGHT:
         this.subMode = 0;
         // the right soft key always resumes
      case KEY_SOFT_LEFT:
      case KEY_FIRE:
         if(this.subMode == 1) {
            // Quitting sets currentStage to -1 and drops the images; the main menu reloads its own
            // art.
            this.currentStage = -1;
            this.pausedFlag = 0;
            this.changeScreen(SCREEN_MENU, 0);
         } else {
            this.pausedFlag = 0;
            this.subState = this.prevState;
            // Resuming shifts startTime forward by the time spent paused, so elapsedSec continues
            // where it stopped: paused at nowTime − startTime = 10 000 ms and resumed at time 25
            // 000 gives startTime 15 000, and the clock reads 10 s again.
            long played = this.nowTime - this.startTime;
            this.nowTime = System.currentTimeMillis();
            this.startTime = this.nowTime - played;
            this.dirtyFlags = FLAG_ALL;
         }
         break;
      // Each move sets the pause-menu bit, asking for a redraw.
      case KEY_RIGHT:
         ++this.subMode;
         if(this.subMode > 1) {
            this.subMode = 1;
         }

         this.dirtyFlags |= FLAG_PAUSE_MENU;
         break;
      case KEY_LEFT:
         --this.subMode;
         if(this.subMode < 0) {
            this.subMode = 0;
         }

         this.dirtyFlags |= FLAG_PAUSE_MENU;
         break;
      default:
         break;
      }

      this.keyCode = 0;
   }

   /**
    * Pauses on fire or the left soft key by saving the screen and subState, switching to
    * STATE_PAUSE_MENU and returning 1; any other key leaves the state untouched and returns 0.
    */
   public int enterPause() {
      if(this.keyCode != KEY_SOFT_LEFT && this.keyCode != KEY_FIRE) {
         return 0;
      } else {
         this.keyCode = 0;
         this.subMode = 0;
         this.savedScreen = this.screenId;
         this.prevState = this.subState;
         this.subState = STATE_PAUSE_MENU;
         this.dirtyFlags = FLAG_ALL;
         return 1;
      }
   }

   /**
    * Draws the score panel from score.png and adds this level's score to the running total, so
    * every call adds again; updateLevel calls it only on the transition into step 7. Example: 5
    * spots found with 20 s used of 60 gives 250 + 200 = 450 added.
    */
   public void drawScoreBoard(Graphics graphics) {
      Image scoreImage = null;

      try {
         scoreImage = Image.createImage("/score.png");
      } catch (Exception e) {
      }

      this.drawImagePart(graphics, scoreImage, 8, 32, 0, 0, 113, 56);
      this.levelScore = this.foundCount * 50;
      // After a time-up, updateLevel sets elapsedSec to timeLimitSec, so the time bonus is 0.
      this.bonusScore = (int)((this.timeLimitSec - this.elapsedSec) * 5L);
      this.totalScore += this.levelScore + this.bonusScore;
      graphics.drawString((new StringBuffer()).append("").append(this.levelScore).toString(), 65, 39, 16 | 4);
      graphics.drawString((new StringBuffer()).append("").append(this.bonusScore).toString(), 65, 54, 16 | 4);
      graphics.drawString((new StringBuffer()).append("").append(this.totalScore).toString(), 65, 67, 16 | 4);
      scoreImage = null;
   }

   /**
    * Inserts score into the local top five, shifting lower entries and their uploaded flags down
    * one place and dropping the last. A score equal to an existing one goes below it. Example:
    * {500, 300, 200, 0, 0} with 300 becomes {500, 300, 300, 200, 0} and rankSlot is 3. The store
    * is written only when the score placed.
    */
   public void insertScore(int score, int round) {
      int[] previous = new int[11];

      int slot;
      for(slot = 0; slot < 5; ++slot) {
         previous[slot] = bestScores[slot];
         previous[slot + 5] = scorePlayed[slot];
      }

      // Finds the first slot whose score is lower than the new one; slot ends at 5 when there is
      // none.
      for(slot = 0; slot < 5 && score <= previous[slot]; ++slot) {
      }

      if(slot < 5) {
         bestScores[slot] = score;
         scorePlayed[slot] = 0;
         this.rankSlot = slot + 1;
         ++slot;
      }

      // Each later slot takes the old values of the slot above it from the copy, so the old fifth
      // entry is lost.
      while(slot < 5) {
         bestScores[slot] = previous[slot - 1];
         scorePlayed[slot] = previous[5 + slot - 1];
         ++slot;
      }

      for(slot = 0; slot < 5; ++slot) {
         previous[slot] = bestScores[slot];
         previous[5 + slot] = scorePlayed[slot];
      }

      // rankSlot is set above only when the score is inserted; shuffleMap resets it to 0 at the
      // start of each run.
      if(this.rankSlot != 0) {
         this.saveData();
      }

   }

   /**
    * Shows ending.png until a key is pressed, then records the score and opens the ranking if it
    * placed, otherwise the main menu.
    */
   public void updateEnding(Graphics graphics) {
      switch(this.subState) {
      case 1:
         this.subState = 2;
         if(this.menuImage == null) {
            try {
               this.endingImage = Image.createImage("/ending.png");
            } catch (Exception e) {
            }
         }

         this.dirtyFlags = FLAG_ALL;
         break;
      case 2:
         if(this.keyCode != 0) {
            this.keyCode = 0;
            this.subState = 8;
         }
         break;
      case 8:
         // Both targets are entered with images dropped, so the ranking or menu reloads menu_01.
         this.insertScore(this.totalScore, this.roundNumber);
         if(this.rankSlot != 0) {
            this.changeScreen(SCREEN_RANK, 0);
         } else {
            this.changeScreen(SCREEN_MENU, 0);
         }

         return;
      default:
         break;
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      graphics.drawImage(this.endingImage, 7, 6, 16 | 4);
   }

   /**
    * Draws the stage intro card for a phase: 1 names the stage, 2 and 3 add lines from stage_etc2,
    * and phase 0 draws only the frame and background. Stages 3 and 8 (the card stages) and 11 use
    * their own banners; the others show the number currentStage + 1 as two 7-pixel digits.
    */
   public void drawStage(Graphics graphics, int phase) {
      this.drawFrame(graphics);
      graphics.setColor(3981804);
      graphics.fillRect(0, 23, this.screenWidth, this.screenHeight);
      if(phase == 1) {
         switch(this.currentStage) {
         case 3:
         case 8:
            this.drawImagePart(graphics, this.stageImage, 16, 40, 0, 0, 99, 19);
            break;
         case 11:
            this.drawImagePart(graphics, this.bonusImage, 13, 40, 0, 54, 106, 19);
            break;
         default:
            this.drawImagePart(graphics, this.bonusImage, 22, 45, 15, 0, 83, 45);
            // Digit d is cut from x = d × 7 of the digit strip: stage index 4 shows 05, taking x 0
            // and 35.
            this.drawImagePart(graphics, this.stageDigitsImage, 54, 75, (this.currentStage + 1) / 10 * 7, 0, 7, 10);
            this.drawImagePart(graphics, this.stageDigitsImage, 63, 75, (this.currentStage + 1) % 10 * 7, 0, 7, 10);
            break;
         }
      } else if(phase == 2) {
         this.drawImagePart(graphics, this.stageImage, 24, 50, 0, 19, 90, 20);
      } else if(phase == 3) {
         this.drawImagePart(graphics, this.stageImage, 24, 50, 0, 19, 90, 20);
         this.drawImagePart(graphics, this.stageImage, 36, 75, 16, 39, 52, 20);
      }

   }

   /**
    * Runs between levels. Step 1 ends the run when no tries remain, finishes the game after stage
    * 11, or advances currentStage and sets its time limit; steps 12, 13 and 14 show three timed
    * phases that any key skips; step 8 starts the level, picking the card game for stages 3 and 8
    * and the difference game otherwise.
    */
   public void updateStageIntro(Graphics graphics) {
      int phase = 0;
      switch(this.subState) {
      case 1:
         // Out of tries: record the score and open the ranking or menu directly; subState is still
         // 1, so that screen starts at its setup step.
         if(this.triesLeft <= 0) {
            this.insertScore(this.totalScore, this.roundNumber);
            if(this.rankSlot != 0) {
               this.screenId = SCREEN_RANK;
            } else {
               this.screenId = SCREEN_MENU;
            }

            return;
         }

         ++this.currentStage;
         // Twelve stages, 0 to 11; after the last one, screen 7 shows the ending.
         if(this.currentStage > 11) {
            this.currentStage = -1;
            this.screenId = 7;
            return;
         }

         this.subState = 12;
         if(this.bonusImage == null || this.stageImage == null) {
            try {
               this.bonusImage = Image.createImage("/stage_etc1.png");
               this.stageImage = Image.createImage("/stage_etc2.png");
               this.stageDigitsImage = Image.createImage("/stage_etc3.png");
            } catch (Exception e) {
            }
         }

         this.dirtyFlags = FLAG_ALL;
         this.foundCount = 0;
         this.idleTicks = 0;
         this.elapsedSec = 0L;
         this.phaseSec = 0L;
         ++this.roundNumber;
         // Limits are 60 s for stages 0 to 3, 50 s for 4 to 8 and 40 s for 9 to 11.
         if(this.currentStage <= 3) {
            this.timeLimitSec = TIME_LIMIT;
         } else if(this.currentStage <= 8) {
            this.timeLimitSec = 50;
         } else {
            this.timeLimitSec = 40;
         }
         break;
      case 8:
         // Starting the first stage resets lives, scores and the round number for the new run.
         if(this.currentStage == 0) {
            this.triesLeft = 5;
            this.totalScore = 0;
            this.levelScore = 0;
            this.bonusScore = 0;
            this.roundNumber = 1;
         }

         // changeScreen drops the intro images, so the chosen game screen loads its own pictures
         // in its setup step.
         if(this.currentStage != 3 && this.currentStage != 8) {
            this.screenId = 3;
         } else {
            this.screenId = 4;
         }

         this.changeScreen(this.screenId, 0);
         return;
      case 12:
         phase = 1;
         // Phases last about 2, 2 and 1 seconds; each uses a different hasElapsed value, so the
         // timer restarts between phases.
         if(this.hasElapsed(2003)) {
            this.subState = 13;
            this.dirtyFlags = FLAG_ALL;
         }

         if(this.keyCode != 0) {
            this.subState = 8;
         }
         break;
      case 13:
         phase = 2;
         if(this.hasElapsed(1999)) {
            this.subState = 14;
            this.dirtyFlags = FLAG_ALL;
         }

         if(this.keyCode != 0) {
            this.subState = 8;
         }
         break;
      case 14:
         phase = 3;
         if(this.hasElapsed(1001)) {
            this.subState = 8;
         }

         if(this.keyCode != 0) {
            this.subState = 8;
         }
         break;
      default:
         break;
      }

      this.keyCode = 0;
      this.drawStage(graphics, phase);
      this.dirtyFlags = 0;
   }

   /**
    * Compares the two picked cards and counts a pair; updateGame ends the card game when
    * matchCount reaches 9.
    */
   public int matchTiles() {
      if(this.cardValues[this.secondPick] == this.cardValues[this.firstPick]) {
         ++this.matchCount;
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Advances the card game by one select press or by one frame of the unmatched-pair display. In
    * MODE_SELECT the card under the cursor is turned if it is face down: the first turn is
    * remembered, the second compares the pair, keeping a match open and otherwise switching to
    * MODE_FLIP. MODE_FLIP counts frames and turns both cards back after 26 of them.
    */
   public void updateTileFlip(Graphics graphics) {
      // Pressing fire or 5 while a wrong pair is showing turns it face down at once instead of
      // waiting for flipTimer.
      if(this.flipMode == MODE_FLIP && (this.keyCode == KEY_FIRE || this.keyCode == KEY_NUM5)) {
         this.flipTimer = 0;
         this.flipMode = MODE_SELECT;
         this.cardOpen[this.firstPick] = false;
         this.cardOpen[this.secondPick] = false;
         this.selectTile(graphics, this.firstPick, this.secondPick, -1, -1);
         this.firstPick = -1;
         this.secondPick = -1;
      }

      if(this.flipMode == MODE_SELECT) {
         // Maps the cursor to a card: column (x − 10) / 20 and row (y − 54) / 29, six cards per
         // row; cursor (70, 83) gives column 3, row 1, card 9.
         int column = (this.cursorX - 10) / CELL_STEP;
         int tile = (this.cursorY - GRID_TOP) / ROW_STEP * 6 + column;
         if(!this.cardOpen[tile]) {
            ++this.clickCount;
            if(this.clickCount == 1) {
               this.cardOpen[tile] = true;
               this.firstPick = tile;
               this.secondPick = -1;
               this.selectTile(graphics, this.firstPick, -1, -1, -1);
            } else if(this.clickCount == 2) {
               this.cardOpen[tile] = true;
               this.secondPick = tile;
               this.selectTile(graphics, this.secondPick, -1, -1, -1);
               // A matched pair stays face up and the picks are cleared; a mismatch keeps both
               // cards open until MODE_FLIP turns them back.
               if(this.matchTiles() != 0) {
                  this.firstPick = -1;
                  this.secondPick = -1;
               } else {
                  this.flipMode = MODE_FLIP;
                  this.flipTimer = 0;
               }

               this.clickCount = 0;
            }
         }
      } else if(this.flipMode == MODE_FLIP) {
         // Counts repaints; on the 26th, both cards are turned face down again and selection
         // resumes.
         ++this.flipTimer;
         if(this.flipTimer > 25) {
            this.flipMode = MODE_SELECT;
            this.cardOpen[this.firstPick] = false;
            this.cardOpen[this.secondPick] = false;
            this.selectTile(graphics, this.firstPick, this.secondPick, -1, -1);
            this.firstPick = -1;
            this.secondPick = -1;
         }
      }

   }

   /**
    * Redraws up to two cards: first and second are card indexes, or -1 to skip. When x and y are
    * non-negative, the card under that cursor position replaces first, which drawBoard uses to
    * repair the card under the old cursor.
    */
   public void selectTile(Graphics graphics, int first, int second, int x, int y) {
      if(x >= 0 && y >= 0) {
         int column = (x - 10) / CELL_STEP;
         first = (y - GRID_TOP) / ROW_STEP * 6 + column;
      }

      if(first >= 0) {
         this.drawTile(graphics, first, this.cardOpen[first]);
      }

      if(second >= 0) {
         this.drawTile(graphics, second, this.cardOpen[second]);
      }

   }

   /**
    * Clears the 12 × 12 square where the cursor sits on this card, then draws the 16 × 22 card
    * face or back; the face for value v is cut from x = 16 + v × 16 of the card sheet, the back
    * from x 0.
    */
   public void drawTile(Graphics graphics, int tile, boolean open) {
      this.fillRectColor(graphics, 10 + tile % 6 * CELL_STEP, GRID_TOP + tile / 6 * ROW_STEP, 12, 12, 3981804);
      if(open) {
         int value = this.cardValues[tile];
         this.drawImagePart(graphics, this.menuImage, 2 + tile % 6 * CELL_STEP, 37 + tile / 6 * ROW_STEP, 16 + value % 9 * 16, 0, 16, 22);
      } else {
         this.drawImagePart(graphics, this.menuImage, 2 + tile % 6 * CELL_STEP, 37 + tile / 6 * ROW_STEP, 0, 0, 16, 22);
      }

   }

   /**
    * Draws and drives the card game every frame: frame, background and all 18 cards, then cursor
    * moves of one card (20 px across, 29 px down) while running, the pick logic, the cursor and
    * any overlay. The cursor is clamped to x 10 to 110 and y 54 to 112, which are the positions of
    * the six columns and three rows.
    */
   public void drawBoard(Graphics graphics) {
      boolean select = false;
      if(this.menuImage == null) {
         return;
      }

      this.drawFrame(graphics);
      this.fillRectColor(graphics, 0, 23, this.screenWidth, this.screenHeight, 3981804);

      for(int tile = 0; tile < 18; ++tile) {
         this.drawTile(graphics, tile, this.cardOpen[tile]);
      }

      if(this.subState == 2) {
         switch(this.keyCode) {
         case KEY_RIGHT:
         case KEY_NUM6:
            this.cursorX += CELL_STEP;
            break;
         case KEY_LEFT:
         case KEY_NUM4:
            this.cursorX -= CELL_STEP;
            break;
         case KEY_DOWN:
         case KEY_NUM8:
            this.cursorY += ROW_STEP;
            break;
         case KEY_UP:
         case KEY_NUM2:
            this.cursorY -= ROW_STEP;
            break;
         case KEY_NUM5:
            select = true;
            break;
         default:
            break;
         }
      }

      if(this.cursorX < 10) {
         this.cursorX = 10;
      } else if(this.cursorX > CURSOR_MAX_X) {
         this.cursorX = CURSOR_MAX_X;
      }

      if(this.cursorY < GRID_TOP) {
         this.cursorY = GRID_TOP;
      } else if(this.cursorY > CURSOR_MAX_Y) {
         this.cursorY = CURSOR_MAX_Y;
      }

      // The pick logic runs on key 5 in MODE_SELECT, and on every frame in MODE_FLIP so that its
      // timer advances.
      if(this.flipMode == MODE_FLIP || this.flipMode == MODE_SELECT && select) {
         this.updateTileFlip(graphics);
      }

      // When the cursor has moved, the card under its old position is redrawn to erase the old
      // cursor, and the new position is remembered.
      if(this.prevY != this.cursorY || this.prevX != this.cursorX) {
         this.selectTile(graphics, -1, -1, this.prevX, this.prevY);
         this.prevX = this.cursorX;
         this.prevY = this.cursorY;
      }

      this.drawCursor(graphics);
      if((this.dirtyFlags & FLAG_CLEAR) == FLAG_CLEAR) {
         this.drawImagePart(graphics, this.bonusImage, 22, 50, 0, 21, 75, 21);
      }

      if((this.dirtyFlags & FLAG_TIME_UP) == FLAG_TIME_UP) {
         this.drawImagePart(graphics, this.bonusImage, 18, 50, 0, 0, 84, 21);
      }

      if(this.subState == STATE_PAUSE_MENU) {
         this.drawPauseBar(graphics);
      }

   }

   /**
    * Deals nine pairs (card i gets value i % 9) and mixes them by swapping each card with the card
    * at a random index; swaps keep exactly two cards of every value. Also resets the pick state
    * and the match count.
    */
   public void shuffleTiles() {
      int[] targets = new int[18];

      for(int tile = 0; tile < 18; ++tile) {
         this.cardValues[tile] = tile % 9;
         this.cardOpen[tile] = false;
      }

      Random random = new Random(System.currentTimeMillis());

      for(int tile = 0; tile < 18; ++tile) {
         // Random.nextInt() can be negative, so the remainder is negated to give 0 to 23; % 18
         // below then picks the swap partner.
         int value = random.nextInt() % 24;
         if(value < 0) {
            value = -value;
         }

         targets[tile] = value;
      }

      for(int tile = 0; tile < 18; ++tile) {
         int other = targets[tile] % 18;
         int swap = this.cardValues[tile];
         this.cardValues[tile] = this.cardValues[other];
         this.cardValues[other] = swap;
      }

      this.flipMode = MODE_SELECT;
      this.matchCount = 0;
      this.firstPick = -1;
      this.secondPick = -1;
      this.clickCount = 0;
   }

   /**
    * Shows two splash images, m.png for the first 2 s and md.png until 4 s, held in menuImage and
    * endingImage, then loads the cursor and frame art and opens screen 1, which drops the splash
    * images.
    */
   public void updateIntro(Graphics graphics) {
      this.fillRectColor(graphics, 0, 0, this.screenWidth, this.screenHeight, 16777215);
      switch(this.subState) {
      case 1:
         this.startTime = this.nowTime = System.currentTimeMillis();
         this.subState = 2;
         if(this.menuImage == null && this.endingImage == null) {
            try {
               this.menuImage = Image.createImage("/m.png");
               this.endingImage = Image.createImage("/md.png");
            } catch (Exception e) {
               System.out.println(e);
            }
         }

         this.dirtyFlags = FLAG_ALL;
         break;
      case 2:
         this.nowTime = System.currentTimeMillis();
         // The white fill at the top of this method clears the screen every frame, so after 4 s
         // only the white background shows until step 8 runs.
         if(this.nowTime - this.startTime <= 2000L) {
            this.drawImagePart(graphics, this.menuImage, 0, 0, 0, 0, 128, 128);
         } else if(this.nowTime - this.startTime < 4000L) {
            this.drawImagePart(graphics, this.endingImage, 0, 0, 0, 0, 128, 128);
         } else if(this.nowTime - this.startTime >= 4000L) {
            this.subState = 8;
            this.dirtyFlags = FLAG_ALL;
         }
         break;
      case 8:
         try {
            this.panelImage = Image.createImage("/panXO.png");
            this.layoutImage = Image.createImage("/layout.png");
         } catch (Exception e) {
            System.out.println(e);
         }

         this.changeScreen(1, 0);
         return;
      default:
         break;
      }

   }

   /**
    * Runs the card bonus game: step 1 deals the cards unless resuming; step 2 tracks the clock and
    * ends on time-up (step 9) or all nine pairs (step 10); steps 9 to 11 show the result; step 8
    * returns to the stage intro. drawBoard draws every frame and handles moves and picks.
    */
   public void updateGame(Graphics graphics) {
      // While running, fire or the left soft key pauses the game before the switch below reads the
      // state.
      if(this.subState != STATE_PAUSE_MENU && this.subState == 2) {
         this.subMode = 0;
         this.enterPause();
      }

      switch(this.subState) {
      case 1:
         this.subState = 2;
         // Here menuImage holds the card sheet and bonusImage the result messages; both are null
         // after changeScreen dropped them.
         if(this.menuImage == null && this.bonusImage == null) {
            try {
               this.menuImage = Image.createImage("/bonus_card.png");
               this.bonusImage = Image.createImage("/bonus_msg.png");
            } catch (Exception e) {
            }
         }

         if(this.pausedFlag == 0) {
            this.cursorX = 10;
            this.prevX = 10;
            this.cursorY = GRID_TOP;
            this.prevY = GRID_TOP;
            this.startTime = this.nowTime = System.currentTimeMillis();
            this.elapsedSec = 0L;
            this.phaseSec = 0L;
            this.shuffleTiles();
         } else {
            this.pausedFlag = 0;
            this.subState = this.prevState;
         }

         this.dirtyFlags = FLAG_ALL;
         break;
      case 2:
         this.nowTime = System.currentTimeMillis();
         this.elapsedSec = (this.nowTime - this.startTime) / 1000L;
         // Bit 1 marks a new second; drawBoard redraws on every frame whatever the flags.
         if(this.elapsedSec != this.lastSecond) {
            this.lastSecond = this.elapsedSec;
            this.dirtyFlags |= 1;
         }

         // Time-up is checked before the pair count, so the game counts as timed out whenever the
         // limit has passed.
         if(this.elapsedSec > this.timeLimitSec) {
            this.startTime = this.nowTime = System.currentTimeMillis();
            this.subState = 9;
            break;
         }

         if(this.matchCount == 9) {
            this.startTime = this.nowTime = System.currentTimeMillis();
            this.subState = 10;
         }
         break;
      case 8:
         this.changeScreen(5, 0);
         return;
      case 9:
         this.dirtyFlags |= FLAG_TIME_UP;
         if(this.hasElapsed(2004)) {
            this.subState = 8;
         }
         break;
      case 10:
         this.nowTime = System.currentTimeMillis();
         this.phaseSec = (this.nowTime - this.startTime) / 1000L;
         // Clearing all pairs shows the clear overlay from 1 s and awards one extra try at 2 s.
         if(this.nowTime - this.startTime > 2000L) {
            ++this.triesLeft;
            this.dirtyFlags |= 2;
            this.subState = 11;
            this.startTime = this.nowTime = System.currentTimeMillis();
            break;
         }

         if(this.nowTime - this.startTime > 1000L) {
            this.dirtyFlags |= FLAG_CLEAR;
         }
         break;
      // The extra try stays on screen about 2 s before the stage intro takes over.
      case 11:
         if(this.hasElapsed(2003)) {
            this.subState = 8;
         }
         break;
      case STATE_PAUSE_MENU:
         this.handlePauseKeys();
         break;
      default:
         break;
      }

      this.drawBoard(graphics);
      this.dirtyFlags = 0;
      this.keyCode = 0;
   }

   /**
    * Like drawClippedImage, but it trims the clip to the 128-pixel screen width when the target
    * runs off either side: x 124 with width 5 clips to 4 pixels. Only x is trimmed.
    */
   public void drawImagePart(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      if(x < 0 && x + width > 128) {
         graphics.setClip(0, y, 128, height);
      } else if(x < 0) {
         graphics.setClip(0, y, width + x, height);
      } else if(x + width > 128) {
         graphics.setClip(x, y, 128 - x, height);
      } else {
         graphics.setClip(x, y, width, height);
      }

      graphics.drawImage(image, x - srcX, y - srcY, 16 | 4);
      graphics.setClip(0, 0, 128, 128);
   }

   /**
    * Draws the 12 × 12 cursor but narrows it so it ends at x 62, the right edge of the left
    * picture, and at y 125: at cursorX 58 the width is 12 − 8 = 4. With draw 0, nothing is drawn.
    */
   public void drawClippedCursor(Graphics graphics, int draw) {
      int width = 12;
      int height = 12;
      if(draw != 0) {
         if(this.cursorX >= 50) {
            width = 12 - (this.cursorX - 50);
         }

         // At cursorY 123, the limit moveCursor allows, the height is 12 − 10 = 2.
         if(this.cursorY >= 113) {
            height = 12 - (this.cursorY - 113);
         }

         this.drawImagePart(graphics, this.panelImage, this.cursorX, this.cursorY, 33, 0, width, height);
      }

   }

   public void drawCursor(Graphics graphics) {
      this.drawImagePart(graphics, this.panelImage, this.cursorX, this.cursorY, 33, 0, 12, 12);
   }

   /**
    * Marks a found spot near (x, y) on the left picture; drawRightMarker draws the same mark 61
    * pixels further right, over the matching place on the right picture.
    */
   public void drawLeftMarker(Graphics graphics, int x, int y, int visible) {
      this.drawImagePart(graphics, this.panelImage, x - 4, y - 5, 0, 0, 12, 12);
   }

   public void drawRightMarker(Graphics graphics, int x, int y, int visible) {
      this.drawImagePart(graphics, this.panelImage, x + 57, y - 5, 0, 0, 12, 12);
   }

   /**
    * Draws the miss cross only when visible is non-zero.
    */
   public void drawLeftBadge(Graphics graphics, int x, int y, int visible) {
      if(visible != 0) {
         this.drawImagePart(graphics, this.panelImage, x - 4, y - 5, 12, 0, 10, 10);
      }

   }

   public void drawLeftHint(Graphics graphics, int x, int y, int visible) {
      if(visible != 0) {
         this.drawImagePart(graphics, this.panelImage, x - 4, y - 5, 22, 0, 11, 11);
      }

   }

   public void drawRightHint(Graphics graphics, int x, int y, int visible) {
      if(visible != 0) {
         this.drawImagePart(graphics, this.panelImage, x + 57, y - 5, 22, 0, 11, 11);
      }

   }

   /**
    * Draws the play frame from layout.png: top bar, three columns of 5-pixel separators, bottom
    * line, then one life icon per remaining try, the remaining seconds as two digits, and one
    * marker per found spot placed right to left from x 85.
    */
   public void drawFrame(Graphics graphics) {
      if(this.layoutImage == null) {
         return;
      }

      this.drawImagePart(graphics, this.layoutImage, 0, 0, 0, 0, 128, 23);
      this.drawImagePart(graphics, this.layoutImage, 62, 22, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 62, 64, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 62, 106, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 0, 22, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 0, 64, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 0, 106, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 124, 22, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 124, 64, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 124, 106, 129, 0, 5, 42);
      this.drawImagePart(graphics, this.layoutImage, 0, 126, 0, 24, 128, 2);

      for(int life = 0; life < this.triesLeft; ++life) {
         this.drawImagePart(graphics, this.layoutImage, 97 + life * 4, 3, 0, 36, 6, 4);
      }

      // The time shown is clamped to 0 to timeLimitSec so the counter never goes negative: limit
      // 60 with 13 s elapsed shows 47, taking digits from x 24 and 42 of the digit strip.
      long shown = this.elapsedSec;
      if(shown < 0L) {
         shown = 0L;
      } else if(shown > this.timeLimitSec) {
         shown = this.timeLimitSec;
      }

      int remaining = this.timeLimitSec - (int)shown;
      this.drawImagePart(graphics, this.layoutImage, 8, 10, remaining / 10 * 6, 27, 6, 8);
      this.drawImagePart(graphics, this.layoutImage, 14, 10, remaining % 10 * 6, 27, 6, 8);

      for(int found = 0; found < this.foundCount; ++found) {
         this.drawImagePart(graphics, this.layoutImage, 85 - found * 12, 12, 61, 27, 8, 9);
      }

   }

   /**
    * Shows logo.png until a key is pressed; the right soft key exits the application, any other
    * key opens the main menu.
    */
   public void drawLogo(Graphics graphics) {
      switch(this.subState) {
      case 1:
         this.subState = 2;
         if(this.menuImage == null) {
            try {
               this.menuImage = Image.createImage("/logo.png");
            } catch (Exception e) {
            }
         }

         this.dirtyFlags = FLAG_ALL;
         break;
      case 2:
         if(this.keyCode != 0) {
            if(this.keyCode == KEY_SOFT_RIGHT) {
               this.exitApp();
               this.keyCode = 0;
               return;
            }

            this.subState = 8;
            this.keyCode = 0;
         }
         break;
      case 8:
         this.changeScreen(SCREEN_MENU, 0);
         return;
      default:
         break;
      }

      graphics.setColor(0);
      graphics.drawRect(-1, -1, 129, 129);
      graphics.drawImage(this.menuImage, 0, 0, 16 | 4);
   }

   /**
    * Draws the difference game whenever any dirty bit is set: both halves from the same picture at
    * x 5 and 67, the five differing patches pasted onto the right half from the spot tables, then
    * the miss cross, hints, markers, cursor and any overlay. With dirtyFlags zero nothing is
    * drawn, so the previous frame, including a score board drawn by drawScoreBoard, is left on
    * screen.
    */
   public void drawPlayField(Graphics graphics) {
      if(this.menuImage != null && this.dirtyFlags != 0) {
         this.drawFrame(graphics);
         this.drawImagePart(graphics, this.menuImage, 5, 23, 0, 0, 57, 102);
         this.drawImagePart(graphics, this.menuImage, 67, 23, 0, 0, 57, 102);

         // Paste the differing patches onto the right-hand picture.
         for(int spot = 0; spot < 5; ++spot) {
            // Spot rectangles are relative to the picture: a patch at cellX 10, cellY 20 lands at
            // (77, 43) on the right half, copied from (cellSrcX, cellSrcY) of the picture image.
            this.drawImagePart(graphics, this.menuImage, this.cellX[this.currentMap][spot] + 5 + 62, this.cellY[this.currentMap][spot] + 23, this.cellSrcX[this.currentMap][spot], this.cellSrcY[this.currentMap][spot], this.cellW[this.currentMap][spot], this.cellH[this.currentMap][spot]);
            graphics.setColor(255, 0, 0);
         }

         this.drawClippedCursor(graphics, 0);
         if(this.tappedX[5] != -1) {
            this.drawLeftBadge(graphics, this.tappedX[5], this.tappedY[5], 1);
         }

         // Once flashTicks has returned to 0, the miss slot is cleared so the cross is no longer
         // drawn.
         if(this.tappedX[5] != -1 && this.flashTicks == 0) {
            this.drawLeftBadge(graphics, this.tappedX[5], this.tappedY[5], 0);
            this.tappedY[5] = -1;
            this.tappedX[5] = -1;
            this.dirtyFlags |= 504;
         }

         // Hints exist only after time-up or game over; phaseSec is in milliseconds in those
         // steps, so phaseSec / 500 % 2 blinks them every half second.
         if(this.subState != 1 && this.subState != 2) {
            for(int spot = 0; spot < 5; ++spot) {
               if(this.hintX[spot] != -1) {
                  this.drawLeftHint(graphics, this.hintX[spot], this.hintY[spot], (int)(this.phaseSec / 500L % 2L));
                  this.drawRightHint(graphics, this.hintX[spot], this.hintY[spot], (int)(this.phaseSec / 500L % 2L));
               }
            }
         }

         // Markers for found spots are drawn on both halves.
         for(int spot = 0; spot < 5; ++spot) {
            if(this.tappedX[spot] != -1) {
               this.drawLeftMarker(graphics, this.tappedX[spot], this.tappedY[spot], 1);
               this.drawRightMarker(graphics, this.tappedX[spot], this.tappedY[spot], 1);
            }
         }

         for(int spot = 0; spot < 5; ++spot) {
            if(this.tappedX[spot] != -1) {
               this.drawLeftMarker(graphics, this.tappedX[spot], this.tappedY[spot], 1);
               this.drawRightMarker(graphics, this.tappedX[spot], this.tappedY[spot], 1);
            }
         }

         // Remembering the drawn position lets moveCursor detect movement on the next frame.
         this.prevY = this.cursorY;
         this.prevX = this.cursorX;
         this.drawClippedCursor(graphics, 1);
         if((this.dirtyFlags & FLAG_CLEAR) == FLAG_CLEAR) {
            this.drawImagePart(graphics, this.bonusImage, 39, 50, 0, 0, 39, 19);
            this.drawImagePart(graphics, this.bonusImage, 31, 75, 47, 0, 57, 19);
         }

         if((this.dirtyFlags & FLAG_TIME_UP) == FLAG_TIME_UP) {
            this.drawImagePart(graphics, this.bonusImage, 23, 50, 0, 23, 90, 47);
         }

         if((this.dirtyFlags & FLAG_GAME_OVER) == FLAG_GAME_OVER) {
            this.drawImagePart(graphics, this.bonusImage, 18, 50, 0, 73, 57, 19);
            this.drawImagePart(graphics, this.bonusImage, 38, 75, 57, 73, 59, 19);
         }

         if(this.subState == STATE_PAUSE_MENU) {
            this.drawPauseBar(graphics);
         }

      }
   }

   /**
    * Tests the cursor against each spot not yet found, using the spot rectangle on the left
    * picture with inclusive edges. A hit records the spot centre and counts it; a miss stores the
    * cursor as the cross in slot 5, starts flashTicks and costs one try.
    */
   public void handleTap() {
      for(int spot = 0; spot < 5; ++spot) {
         if(this.tappedX[spot] == -1) {
            int left = this.cellX[this.currentMap][spot] + 5;
            int top = this.cellY[this.currentMap][spot] + 23;
            int right = left + this.cellW[this.currentMap][spot];
            int bottom = top + this.cellH[this.currentMap][spot];
            if(this.cursorX >= left && this.cursorX <= right && this.cursorY >= top && this.cursorY <= bottom) {
               // A spot with left 20, top 40 and size 10 × 8 records centre (25, 44).
               this.tappedX[spot] = left + (right - left) / 2;
               this.tappedY[spot] = top + (bottom - top) / 2;
               this.dirtyFlags = this.dirtyFlags | 16 | 4;
               ++this.foundCount;
               return;
            }
         }
      }

      // A miss: flash a cross and lose a try.
      this.tappedX[5] = this.cursorX;
      this.tappedY[5] = this.cursorY;
      // The cross's y is raised to at least 26.
      if(this.tappedY[5] < 26) {
         this.tappedY[5] = 26;
      }

      this.flashTicks = 1;
      this.dirtyFlags |= 2;
      --this.triesLeft;
   }

   /**
    * Fills hintX/hintY with the centre of every spot not found, raised to at least x 8 and y 28;
    * found spots keep -1 and get no hint.
    */
   public void computeHints() {
      for(int spot = 0; spot < 5; ++spot) {
         if(this.tappedX[spot] == -1) {
            int left = this.cellX[this.currentMap][spot] + 5;
            int top = this.cellY[this.currentMap][spot] + 23;
            int right = left + this.cellW[this.currentMap][spot];
            int bottom = top + this.cellH[this.currentMap][spot];
            this.hintX[spot] = left + (right - left) / 2;
            this.hintY[spot] = top + (bottom - top) / 2;
            if(this.hintX[spot] < 8) {
               this.hintX[spot] = 8;
            }

            if(this.hintY[spot] < 28) {
               this.hintY[spot] = 28;
            }
         }
      }

   }

   /**
    * Moves the cursor 3 pixels per key, treats key 5 as a tap, clamps the cursor to the left
    * picture (x 3 to 58, y 23 to 123), and requests a redraw when the position differs from the
    * last one drawn. Returns 1 when the cursor moved.
    */
   public int moveCursor() {
      switch(this.keyCode) {
      case KEY_RIGHT:
      case KEY_NUM6:
         this.cursorX += 3;
         break;
      case KEY_LEFT:
      case KEY_NUM4:
         this.cursorX -= 3;
         break;
      case KEY_DOWN:
      case KEY_NUM8:
         this.cursorY += 3;
         break;
      case KEY_UP:
      case KEY_NUM2:
         this.cursorY -= 3;
         break;
      // keyCode is zeroed before the tap, so the same press is not tested again on the next frame.
      case KEY_NUM5:
         this.keyCode = 0;
         this.handleTap();
         break;
      default:
         break;
      }

      if(this.cursorX > BOARD_RIGHT) {
         this.cursorX = BOARD_RIGHT;
      } else if(this.cursorX < 3) {
         this.cursorX = 3;
      }

      if(this.cursorY < BOARD_TOP) {
         this.cursorY = BOARD_TOP;
      } else if(this.cursorY > BOARD_BOTTOM) {
         this.cursorY = BOARD_BOTTOM;
      }

      if(this.prevY == this.cursorY && this.prevX == this.cursorX) {
         return 0;
      }

      this.dirtyFlags |= 504;
      return 1;
   }

   /**
    * Runs one difference level. Step 1 loads the picture and resets the level; step 2 moves the
    * cursor and checks time, finds and lives; steps 4 (all found), 5 (time-up) and 6 (out of
    * tries) play their timed endings; step 7 holds the score board; step 8 drops the level images
    * and returns to the stage intro. flashTicks times the miss cross in every step.
    */
   public void updateLevel(Graphics graphics) {
      if(this.subState != STATE_PAUSE_MENU && this.subState == 2) {
         this.enterPause();
      }

      switch(this.subState) {
      case 1:
         this.subState = 2;
         if(this.menuImage == null) {
            // The stage's map comes from levelOrder, and map m uses picture mapId m + 1: record
            // mapId + 1 of the pack when the store holds it, otherwise resource mapId.png.
            // Example: map 0 reads record 2 or /1.png.
            int map = this.levelOrder[this.currentStage];
            int mapId = this.mapIds[map];

            try {
               this.recordStore = RecordStore.openRecordStore(recordStoreName, true);
               if(this.recordStore.getNumRecords() >= mapId + 1) {
                  byte[] record = this.recordStore.getRecord(mapId + 1);
                  this.menuImage = Image.createImage(record, 0, record.length);
                  record = null;
               } else {
                  this.menuImage = Image.createImage((new StringBuffer()).append("/").append(mapId).append(".png").toString());
               }

               this.recordStore.closeRecordStore();
               this.bonusImage = Image.createImage("/stage_msg.png");
            } catch (Exception e) {
            }

            // currentMap selects the row of the spot tables that handleTap and drawPlayField use
            // for this level.
            this.currentMap = this.levelOrder[this.currentStage];
         }

         // A fresh start clears every found, miss and hint slot and puts the cursor at (25, 50); a
         // resume restores the saved step instead.
         if(this.pausedFlag == 0) {
            try {
               for(int spot = 0; spot < 6; ++spot) {
                  this.tappedY[spot] = -1;
                  this.tappedX[spot] = -1;
               }

               for(int spot = 0; spot < 5; ++spot) {
                  this.hintY[spot] = -1;
                  this.hintX[spot] = -1;
               }
            } catch (Exception e) {
            }

            this.cursorX = 25;
            this.prevX = 25;
            this.cursorY = 50;
            this.prevY = 50;
            this.flashTicks = 0;
            this.foundCount = 0;
            this.idleTicks = 0;
            this.keyCode = 0;
            this.startTime = this.nowTime = System.currentTimeMillis();
            this.elapsedSec = 0L;
            this.phaseSec = 0L;
         } else {
            this.pausedFlag = 0;
            this.subState = this.prevState;
         }

         this.dirtyFlags = FLAG_ALL;
         break;
      case 2:
         this.moveCursor();
         this.nowTime = System.currentTimeMillis();
         this.elapsedSec = (this.nowTime - this.startTime) / 1000L;
         if(this.elapsedSec != this.lastSecond) {
            this.lastSecond = this.elapsedSec;
            this.dirtyFlags |= 1;
         }

         // Time-up: each spot still missing costs a try, so 3 found loses 2; the clock is pinned
         // to the limit so the score board gives no time bonus.
         if(this.elapsedSec > this.timeLimitSec) {
            this.startTime = this.nowTime = System.currentTimeMillis();
            this.elapsedSec = this.timeLimitSec;
            this.computeHints();
            this.subState = 5;
            this.triesLeft -= 5 - this.foundCount;
            this.dirtyFlags |= 2;
         } else if(this.foundCount == 5) {
            this.startTime = this.nowTime = System.currentTimeMillis();
            this.subState = 4;
         }

         // Checked after time-up, so a time-up that uses the last tries becomes game over (step
         // 6).
         if(this.triesLeft <= 0) {
            this.startTime = this.nowTime = System.currentTimeMillis();
            this.computeHints();
            this.subState = 6;
         }
         break;
      case 4:
         this.nowTime = System.currentTimeMillis();
         this.phaseSec = (this.nowTime - this.startTime) / 1000L;
         // phaseSec is in whole seconds here; after more than 3 s the score board is drawn once
         // and step 7 holds it.
         if(this.phaseSec > 3L) {
            this.startTime = this.nowTime = System.currentTimeMillis();
            this.subState = 7;
            this.drawScoreBoard(graphics);
            break;
         }

         if(this.nowTime - this.startTime > 1000L && (this.dirtyFlags & FLAG_CLEAR) != FLAG_CLEAR) {
            this.dirtyFlags |= FLAG_CLEAR;
         }
         break;
      case 5:
         this.nowTime = System.currentTimeMillis();
         // Here phaseSec is in milliseconds: hints blink for 5 s, then the time-up overlay shows,
         // and after 7 s the score board follows.
         this.phaseSec = this.nowTime - this.startTime;
         if(this.phaseSec > 7000L) {
            this.subState = 7;
            this.drawScoreBoard(graphics);
            this.startTime = this.nowTime = System.currentTimeMillis();
            break;
         }

         if(this.nowTime - this.startTime > 5000L) {
            if((this.dirtyFlags & FLAG_TIME_UP) != FLAG_TIME_UP) {
               this.dirtyFlags |= FLAG_TIME_UP;
            }
            break;
         }

         // These low bits only make drawPlayField redraw each frame, so the hints keep blinking.
         this.dirtyFlags = this.dirtyFlags | 128 | 8 | 16;
         break;
      // Same timing as step 5, but it ends at step 8 without a score board; the stage intro then
      // sees no tries left and ends the run.
      case 6:
         this.nowTime = System.currentTimeMillis();
         this.phaseSec = this.nowTime - this.startTime;
         if(this.phaseSec > 7000L) {
            this.subState = 8;
            this.startTime = this.nowTime = System.currentTimeMillis();
            break;
         }

         if(this.nowTime - this.startTime > 5000L) {
            if((this.dirtyFlags & FLAG_GAME_OVER) != FLAG_GAME_OVER) {
               this.dirtyFlags |= FLAG_GAME_OVER;
            }
            break;
         }

         this.dirtyFlags = this.dirtyFlags | 128 | 8 | 16;
         break;
      case 7:
         this.nowTime = System.currentTimeMillis();
         if(this.nowTime - this.startTime > 3000L) {
            this.subState = 8;
         }
         break;
      // Dropping the level images lets the stage intro reload its own; screen 5 starts at its step
      // 1 because subState is set to 1 here.
      case 8:
         if(this.menuImage != null) {
            this.menuImage = null;
         }

         if(this.bonusImage != null) {
            this.bonusImage = null;
         }

         if(this.stageImage != null) {
            this.stageImage = null;
         }

         if(this.stageDigitsImage != null) {
            this.stageDigitsImage = null;
         }

         this.subState = 1;
         this.screenId = 5;
         break;
      case STATE_PAUSE_MENU:
         this.handlePauseKeys();
         break;
      default:
         break;
      }

      // flashTicks counts frames from 1 after a miss; past 30 it returns to 0, which lets
      // drawPlayField remove the cross.
      if(this.flashTicks != 0) {
         ++this.flashTicks;
         if(this.flashTicks == 2) {
            this.dirtyFlags |= 32;
         } else if(this.flashTicks > 30) {
            this.flashTicks = 0;
            this.dirtyFlags |= 64;
         }
      }

      this.drawPlayField(graphics);
      this.dirtyFlags = 0;
   }

   /**
    * Dispatches to the current screen's update method, which advances that screen's state and
    * draws in the same call, so all game logic runs at the repaint rate set by run.
    */
   public void paint(Graphics graphics) {
      System.gc();
      switch(this.screenId) {
      case 1:
         this.drawLogo(graphics);
         break;
      case 2:
         this.updateIntro(graphics);
         break;
      case 3:
         this.updateLevel(graphics);
         break;
      case 4:
         this.updateGame(graphics);
         break;
      case 5:
         this.updateStageIntro(graphics);
         break;
      // Screen 6 shuts the application down.
      case 6:
         this.midlet.destroyApp(false);
         this.midlet.notifyDestroyed();
         this.midlet = null;
         break;
      case 7:
         this.updateEnding(graphics);
         break;
      case SCREEN_MENU:
         this.updateMenu(graphics);
         break;
      case SCREEN_IMAGES:
         this.updateImageList(graphics);
         break;
      case SCREEN_HELP:
         this.updateHelp(graphics);
         break;
      case SCREEN_RANK:
         this.updateRanking(graphics);
         break;
      default:
         break;
      }

   }

   /**
    * Only records the key; the screens read and clear keyCode on the next paint.
    */
   public void keyPressed(int keyCode) {
      this.keyCode = keyCode;
   }

   /**
    * Clearing on release means a key is seen only while held, until a screen consumes it.
    */
   protected void keyReleased(int keyCode) {
      this.keyCode = 0;
   }

   /**
    * Requests a repaint about every 10 ms until stopThread replaces thread.
    */
   public void run() {
      while(this.thread == Thread.currentThread()) {
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }

         this.repaint();
      }
   }

   public void exitApp() {
      this.midlet.destroyApp(false);
      this.midlet.notifyDestroyed();
      this.midlet = null;
   }

   // Loads the difference-spot table from the downloaded pack or the bundled /dat.bin.
   public void loadMap() {
      InputStream input = null;

      try {
         // The table comes from record 1 of a complete pack (11 records) or from /dat.bin, a
         // comma-separated list of signed byte values, and fills six tables of 10 maps × 7 spots
         // in that order. Errors are swallowed, so an unreadable source leaves the tables as they
         // were.
         int count = 0;
         this.recordStore = RecordStore.openRecordStore(recordStoreName, true);
         byte[] record;
         if(this.recordStore.getNumRecords() == 11) {
            record = this.recordStore.getRecord(1);
         } else {
            // Only values followed by a comma are parsed, each by Byte.parseByte, so every value
            // must lie between -128 and 127.
            input = this.getClass().getResourceAsStream("/dat.bin");
            byte[] raw = new byte[1542];
            record = new byte[1542];
            input.read(raw);
            String text = new String(raw);

            while(text.indexOf(",") != -1) {
               String value = text.substring(0, text.indexOf(","));
               text = text.substring(text.indexOf(",") + 1);
               record[count] = Byte.parseByte(value);
               ++count;
            }
         }

         int offset = 0;

         // The byte for a given table, map and spot sits at offset table × 70 + map × 7 + spot:
         // cellW (table 2) of map 1, spot 3 is byte 150.
         for(int table = 0; table < 6; ++table) {
            for(int map = 0; map < 10; ++map) {
               for(int spot = 0; spot < 7; ++spot) {
                  switch(table) {
                  case 0:
                     this.cellX[map][spot] = record[offset];
                     break;
                  case 1:
                     this.cellY[map][spot] = record[offset];
                     break;
                  case 2:
                     this.cellW[map][spot] = record[offset];
                     break;
                  case 3:
                     this.cellH[map][spot] = record[offset];
                     break;
                  case 4:
                     this.cellSrcX[map][spot] = record[offset];
                     break;
                  case 5:
                     this.cellSrcY[map][spot] = record[offset];
                     break;
                  default:
                     break;
                  }

                  ++offset;
               }
            }
         }

         if(input != null) {
            input.close();
         }

         if(this.recordStore != null) {
            this.recordStore.closeRecordStore();
         }
      } catch (Exception e) {
      }

      // Map m always uses picture number m + 1.
      this.mapIds[0] = 1;
      this.mapIds[1] = 2;
      this.mapIds[2] = 3;
      this.mapIds[3] = 4;
      this.mapIds[4] = 5;
      this.mapIds[5] = 6;
      this.mapIds[6] = 7;
      this.mapIds[7] = 8;
      this.mapIds[8] = 9;
      this.mapIds[9] = 10;
      this.columnX[0] = this.columnX[6] = this.columnX[12] = 2;
      this.columnX[1] = this.columnX[7] = this.columnX[13] = 22;
      this.columnX[2] = this.columnX[8] = this.columnX[14] = 42;
      this.columnX[3] = this.columnX[9] = this.columnX[15] = 62;
      this.columnX[4] = this.columnX[10] = this.columnX[16] = 82;
      this.columnX[5] = this.columnX[11] = this.columnX[17] = 102;
      this.rowY[0] = this.rowY[1] = this.rowY[2] = this.rowY[3] = this.rowY[4] = this.rowY[5] = 37;
      this.rowY[6] = this.rowY[7] = this.rowY[8] = this.rowY[9] = this.rowY[10] = this.rowY[11] = 66;
      this.rowY[12] = this.rowY[13] = this.rowY[14] = this.rowY[15] = this.rowY[16] = this.rowY[17] = 96;
   }

   /**
    * Starts a new run: shuffles the ten maps into levelOrder, copies the maps at stages 3 and 8 to
    * stages 10 and 11, and applies one random permutation of the seven candidate spots to every
    * map, so the first five after shuffling are the ones played. Also resets tries, rank slot,
    * round and stage.
    */
   public void shuffleMap() {
      int[] targets = new int[10];
      Random random = new Random(System.currentTimeMillis());

      // Each index is swapped with a random index 0 to 9; swaps keep levelOrder a permutation of 0
      // to 9.
      for(int index = 0; index < 10; ++index) {
         int value = random.nextInt() % 10;
         if(value < 0) {
            value = -value;
         }

         targets[index] = value;
         this.levelOrder[index] = index;
      }

      for(int index = 0; index < 10; ++index) {
         int swap = this.levelOrder[index];
         this.levelOrder[index] = this.levelOrder[targets[index]];
         this.levelOrder[targets[index]] = swap;
      }

      // Stages 3 and 8 are card games, so their maps are played at stages 10 and 11 and all ten
      // maps appear once per run.
      this.levelOrder[10] = this.levelOrder[3];
      this.levelOrder[11] = this.levelOrder[8];

      // The first seven random targets are reused, reduced to 0 to 6, as spot swap partners.
      for(int index = 0; index < 7; ++index) {
         targets[index] %= 7;
      }

      // The same swaps are applied to all six tables, so each spot's rectangle and source stay
      // together.
      for(int map = 0; map < 10; ++map) {
         for(int spot = 0; spot < 7; ++spot) {
            int swap = this.cellSrcX[map][spot];
            this.cellSrcX[map][spot] = this.cellSrcX[map][targets[spot]];
            this.cellSrcX[map][targets[spot]] = swap;
            swap = this.cellSrcY[map][spot];
            this.cellSrcY[map][spot] = this.cellSrcY[map][targets[spot]];
            this.cellSrcY[map][targets[spot]] = swap;
            swap = this.cellX[map][spot];
            this.cellX[map][spot] = this.cellX[map][targets[spot]];
            this.cellX[map][targets[spot]] = swap;
            swap = this.cellY[map][spot];
            this.cellY[map][spot] = this.cellY[map][targets[spot]];
            this.cellY[map][targets[spot]] = swap;
            swap = this.cellW[map][spot];
            this.cellW[map][spot] = this.cellW[map][targets[spot]];
            this.cellW[map][targets[spot]] = swap;
            swap = this.cellH[map][spot];
            this.cellH[map][spot] = this.cellH[map][targets[spot]];
            this.cellH[map][targets[spot]] = swap;
         }
      }

      this.triesLeft = 5;
      this.rankSlot = 0;
      this.roundNumber = 0;
      this.currentStage = -1;
   }

   /**
    * Prepares the first screen: the intro at step 1, saved scores and nickname loaded, an
    * incomplete pack deleted, spot tables loaded and shuffled, and the cursor and frame images
    * loaded. The screen size is fixed at 128 × 128.
    */
   public boolean initGame() {
      this.screenId = 2;
      this.subState = 1;
      this.menuImage = null;
      this.bonusImage = null;
      this.stageImage = null;
      this.stageDigitsImage = null;
      this.iconImage = null;
      this.loadData();
      // A pack store without exactly 11 records is deleted here, before loadMap reads the tables.
      this.checkRecordStore();
      this.roundNumber = 0;
      this.spareCounter = 0;
      this.imageNames = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      this.timeLimitSec = TIME_LIMIT;
      this.loadMap();
      this.shuffleMap();

      try {
         this.panelImage = Image.createImage("/panXO.png");
         this.layoutImage = Image.createImage("/layout.png");
      } catch (Exception e) {
      }

      this.screenWidth = 128;
      this.screenHeight = 128;
      return true;
   }

   public void releaseImages() {
      if(this.menuImage != null) {
         this.menuImage = null;
      }

      if(this.panelImage != null) {
         this.panelImage = null;
      }

      if(this.layoutImage != null) {
         this.layoutImage = null;
      }

      if(this.bonusImage != null) {
         this.bonusImage = null;
      }

      if(this.stageImage != null) {
         this.stageImage = null;
      }

      if(this.stageDigitsImage != null) {
         this.stageDigitsImage = null;
      }

      if(this.iconImage != null) {
         this.iconImage = null;
      }

   }

   /**
    * Returns base raised to exponent by repeated multiplication; for exponent 1 or less it returns
    * base unchanged, and large results overflow int. Example: power(5, 3) = 125.
    */
   public int power(int base, int exponent) {
      int factor = base;

      for(int step = 0; step < exponent - 1; ++step) {
         base *= factor;
      }

      return base;
   }

   // Builds the check key sent with an uploaded score from the digits of the best score.
   public String buildKey() {
      // The decimal digits are split into chunks below 33, taking two digits when they form a
      // number under 33 and one otherwise; each chunk is cubed mod 33 and the results are joined.
      // Example: 450 splits into 4, 5, 0, giving 31, 26, 0 and the key 31260.
      String digits = (new StringBuffer()).append("").append(bestScores[0]).toString();
      int exponent = 3;
      int modulus = 33;
      String key = "";
      int chunk = 0;

      while(!digits.equals("")) {
         if(digits.length() > 1) {
            chunk = Integer.parseInt(digits.substring(0, 2));
            if(chunk >= modulus) {
               chunk = Integer.parseInt(digits.substring(0, 1));
               digits = digits.substring(1);
            } else {
               digits = digits.substring(2);
            }
         } else if(digits.length() > 0) {
            chunk = Integer.parseInt(digits);
            digits = "";
         }

         int powered;
         if(exponent > 4) {
            int base = chunk;
            int fourth = this.power(chunk, 4) % modulus;
            int product = fourth;

            for(int step = 0; step < exponent / 4; ++step) {
               product *= fourth;
            }

            powered = product * (this.power(base, exponent % 4) % modulus);
         } else {
            powered = this.power(chunk, exponent);
         }

         chunk = powered % modulus;
         key = (new StringBuffer()).append(key).append(chunk).toString();
      }

      return key;
   }

   // Escapes the nickname and cuts it to a limited display width, appending ".." when shortened.
   public String encodeUser(String name) {
      // Each character becomes a six-character backslash-u token; characters below 0x100 count as
      // width 1, others as 2. When the width has reached 8 (narrow) or 6 (wide) and more
      // characters follow, the escaped ".." is appended after the current token. Example: ten
      // ASCII letters keep nine plus "..", five wide characters keep four plus "..".
      String escaped = toUnicodeEscape(name);
      String result = "";
      int width = 0;

      String token;
      for(; escaped.indexOf("\\") != -1; escaped = escaped.substring(token.length(), escaped.length())) {
         token = escaped.substring(0, 6);
         result = (new StringBuffer()).append(result).append(token).toString();
         if(token.indexOf("\\u00") != -1) {
            if(width >= 8 && escaped.length() > token.length()) {
               return (new StringBuffer()).append(result).append(toUnicodeEscape("..")).toString();
            }

            ++width;
         } else {
            if(width >= 6 && escaped.length() > token.length()) {
               return (new StringBuffer()).append(result).append(toUnicodeEscape("..")).toString();
            }

            width += 2;
         }
      }

      return result;
   }

   public static String toUnicodeEscape(String text) {
      char[] chars = text.toCharArray();
      String result = "";

      for(int index = 0; index < chars.length; ++index) {
         String hex = Integer.toHexString(chars[index]);
         while(hex.length() < 4) {
            hex = (new StringBuffer()).append("0").append(hex).toString();
         }

         result = (new StringBuffer()).append(result).append("\\u").append(hex).toString();
      }

      return result;
   }

   /**
    * Labels for the four items of the ranking screen's network menu, in the order rankSelected
    * uses in updateRanking.
    */
   public void drawRankLabel(Graphics graphics, int index, int x, int y) {
      switch(index) {
      case 0:
         graphics.drawString("返回排行榜", x, y, 4 | 16);
         break;
      case 1:
         graphics.drawString("网络排行榜", x, y, 4 | 16);
         break;
      case 2:
         graphics.drawString("最高分上传", x, y, 4 | 16);
         break;
      case 3:
         graphics.drawString("返回主菜单", x, y, 4 | 16);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the ranking screen's network box and starts its jobs: subMode 2 uploads the top score
    * with ScoreUploader, subMode 3 downloads the online ranking with RankDownloader, each started
    * when networkState reaches 0 and networkBusy is clear. The result states 2 to 9 pick the
    * message.
    */
   public void drawNetworkStatus(Graphics graphics) {
      int left = 10;
      graphics.setColor(0);
      graphics.setFont(smallFont);
      if(animTick++ >= 120) {
         animTick = 0;
      }

      String dots = "";
      if(networkState != 2) {
         for(int dot = 0; dot < animTick % 5; ++dot) {
            dots = (new StringBuffer()).append(dots).append(".").toString();
         }
      }

      // From -2, this raises networkState to -1 and the branch below raises it to 0, starting the
      // job on the first repaint.
      if(networkState < 0) {
         ++networkState;
      }

      if(networkState == 0) {
         ++animTick;

         for(int dot = 0; dot < animTick % 5; ++dot) {
            dots = (new StringBuffer()).append(dots).append(".").toString();
         }

         graphics.drawString((new StringBuffer()).append("连接服务器").append(dots).toString(), left, 45, 4 | 16);
      } else if(this.subMode != 1) {
         if(this.subMode == 2) {
            graphics.drawString("上传积分:", left, 45, 4 | 16);
            if(networkState < 0) {
               ++networkState;
            }

            if(networkState == 0) {
               graphics.drawString((new StringBuffer()).append("开始上传").append(dots).toString(), left, 61, 4 | 16);
               if(false == networkBusy) {
                  animTick = 0;
                  networkBusy = true;
                  (new Thread(new GameCanvas.ScoreUploader())).start();
               }
            }

            if(networkState == 1) {
               graphics.drawString((new StringBuffer()).append("正在上传").append(dots).toString(), left, 61, 4 | 16);
            }

            if(networkState == 3) {
               graphics.setColor(129, 218, 248);
               graphics.fillRect(6, 36, 114, 84);
               graphics.setColor(0, 0, 0);
               graphics.drawString("上传成功!!", left, 40, 16 | 4);
               graphics.drawString("您目前的积分排名:", 10, 60, 16 | 4);
               graphics.drawString("第", 10, 80, 16 | 4);
               graphics.drawString("名", 100, 80, 16 | 4);
               graphics.setColor(255, 0, 0);
               // Centres the reply at x 64 by moving left 3 pixels per character: a two-character
               // rank starts at x 58.
               graphics.drawString(serverReply, 64 - 3 * serverReply.length(), 82, 16 | 4);
            }

            if(networkState == 2) {
               graphics.drawString("服务暂时无法使用", left, 61, 4 | 16);
            }

            if(networkState == 4) {
               graphics.drawString("您的积分已上传过!", left, 61, 4 | 16);
            }

            if(networkState == 5) {
               graphics.drawString("未知错误,请重新上传", left, 61, 4 | 16);
            }

            if(networkState == 6) {
               graphics.drawString("下载中断,请重新上传", left, 61, 4 | 16);
            }

            if(networkState == 7) {
               graphics.drawString("您的手机号码有误,", left, 61, 4 | 16);
               graphics.drawString("请更正后上传!!", left, 81, 4 | 16);
            }

            if(networkState == 8) {
               graphics.drawString("您的昵称已被注册,", left, 61, 4 | 16);
               graphics.drawString("请更换后上传!!", left, 81, 4 | 16);
            }

            if(networkState == 9) {
               graphics.drawString("上传积分非法,", left, 61, 4 | 16);
               graphics.drawString("请重新下载应用!!", left, 81, 4 | 16);
            }
         } else if(this.subMode == 3) {
            graphics.drawString("下载排行榜:", left, 45, 4 | 16);
            if(networkState < 0) {
               ++networkState;
            }

            if(networkState == 0) {
               graphics.drawString((new StringBuffer()).append("开始下载").append(dots).toString(), left, 61, 4 | 16);
               if(false == networkBusy) {
                  animTick = 0;
                  networkBusy = true;
                  (new Thread(new GameCanvas.RankDownloader())).start();
               }
            }

            if(networkState == 1) {
               graphics.drawString((new StringBuffer()).append("正在下载").append(dots).toString(), left, 61, 4 | 16);
            }

            if(networkState == 3) {
               graphics.setColor(129, 218, 248);
               graphics.fillRect(6, 36, 114, 84);
               graphics.setColor(0);
               graphics.setFont(smallFont);
               // helpPage picks the page: 0 shows places 1 to 5, 1 shows 6 to 10; the score area
               // is cleared before each score so a shorter number leaves no old digits.
               if(this.helpPage == 0) {
                  for(int place = 0; place < 5; ++place) {
                     graphics.drawString((new StringBuffer()).append("").append(place + 1).append(".").toString(), 10, 38 + 15 * place, 16 | 4);
                     graphics.drawString((new StringBuffer()).append("").append(rankNames[place]).toString(), 25, 38 + 15 * place, 16 | 4);
                     graphics.setColor(129, 218, 248);
                     graphics.fillRect(90, 36 + 15 * place, 20, 20);
                     graphics.setColor(0);
                     graphics.drawString((new StringBuffer()).append("").append(rankScores[place]).toString(), 90, 38 + 15 * place, 16 | 4);
                  }
               } else {
                  for(int place = 5; place < 10; ++place) {
                     graphics.drawString((new StringBuffer()).append("").append(place + 1).append(".").toString(), 10, 38 + 15 * (place - 5), 16 | 4);
                     graphics.drawString((new StringBuffer()).append("").append(rankNames[place]).toString(), 25, 38 + 15 * (place - 5), 16 | 4);
                     graphics.setColor(129, 218, 248);
                     graphics.fillRect(90, 36 + 15 * (place - 5), 20, 20);
                     graphics.setColor(0);
                     graphics.drawString((new StringBuffer()).append("").append(rankScores[place]).toString(), 90, 38 + 15 * (place - 5), 16 | 4);
                  }
               }
            }

            if(networkState == 2) {
               graphics.drawString("服务暂时无法使用", left, 61, 4 | 16);
            }

            if(networkState == 5) {
               graphics.drawString("未知错误,请重新下载", left, 61, 4 | 16);
            }

            if(networkState == 6) {
               graphics.drawString("下载中断,请重新下载", left, 61, 4 | 16);
            }
         }
      }

      graphics.setFont(bigFont);
   }

   static {
      // Default nickname and phone prefix, used until loadData reads saved values and written by
      // createRecords when it first builds the store.
      nickname = "昵称";
      phone = "13";
      // Font.getFont(0, 0, 16) and (0, 0, 8) are the system face, plain style, in large and medium
      // sizes.
      bigFont = Font.getFont(0, 0, 16);
      smallFont = Font.getFont(0, 0, 8);
   }

   /**
    * Fetches the online top ten: posts cmd 2 with a game id as request headers to scoreServerUrl
    * and reads one UTF string of comma-terminated fields alternating name and score. Success sets
    * subMode 3 and networkState 3; an empty reply or a parse error gives 5, another HTTP status 6,
    * a connection failure 2.
    */
   class RankDownloader implements Runnable {
      public void run() {
         GameCanvas.networkState = 1;

         try {
            HttpConnection connection = (HttpConnection)Connector.open(GameCanvas.scoreServerUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("cmd", "2");
            connection.setRequestProperty("gameid", "1");
            DataInputStream input = connection.openDataInputStream();

            try {
               if(connection.getResponseCode() == 200) {
                  int field = 0;
                  String reply = input.readUTF();
                  if(reply.length() == 0) {
                     GameCanvas.networkState = 5;
                     return;
                  }

                  // The reply alternates name and score, separated by commas.
                  while(reply.indexOf(",") != -1) {
                     // Field f goes to entry f / 2, with names on even f: "a,10,b,20," fills names
                     // a and b with scores 10 and 20. Text after the last comma is ignored, and
                     // more than ten pairs or a non-number ends in state 5.
                     String value = reply.substring(0, reply.indexOf(","));
                     if(field % 2 == 0) {
                        GameCanvas.rankNames[field / 2] = value;
                     } else if(field % 2 != 0) {
                        GameCanvas.rankScores[field / 2] = Integer.parseInt(value);
                     }

                     reply = reply.substring(reply.indexOf(",") + 1);
                     ++field;
                  }

                  if(input != null) {
                     input.close();
                  }

                  if(connection != null) {
                     connection.close();
                  }

                  GameCanvas.this.subMode = 3;
                  GameCanvas.networkState = 3;
               } else {
                  GameCanvas.networkState = 6;
               }
            } catch (Exception e) {
               GameCanvas.networkState = 5;
            } finally {
               GameCanvas.networkBusy = false;
               if(connection != null) {
                  connection.close();
               }

               if(input != null) {
                  input.close();
               }
            }
         } catch (Exception e) {
            GameCanvas.networkBusy = false;
            GameCanvas.networkState = 2;
         }

      }
   }

   /**
    * Uploads the best local score: posts cmd 1 with the escaped nickname, phone, score and the
    * buildKey check value as request headers, then reads one UTF reply. "-1" gives state 8 and
    * "-2" state 9; anything else is the player's rank, kept in serverReply, and marks the top
    * score as uploaded and saves.
    */
   class ScoreUploader implements Runnable {
      int attempts = 0;

      public void run() {
         GameCanvas.networkState = 1;

         try {
            HttpConnection connection = (HttpConnection)Connector.open(GameCanvas.scoreServerUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("cmd", "1");
            connection.setRequestProperty("gameid", "1");
            connection.setRequestProperty("user", GameCanvas.this.encodeUser(GameCanvas.nickname));
            connection.setRequestProperty("phone", GameCanvas.phone);
            connection.setRequestProperty("score", (new StringBuffer()).append("").append(GameCanvas.bestScores[0]).toString());
            connection.setRequestProperty("key", GameCanvas.this.buildKey());
            DataInputStream input = null;

            try {
               if(connection.getResponseCode() == 200) {
                  input = connection.openDataInputStream();
                  String reply = input.readUTF();
                  GameCanvas.serverReply = reply;
                  if(GameCanvas.serverReply.equals("-1")) {
                     GameCanvas.networkState = 8;
                  } else if(GameCanvas.serverReply.equals("-2")) {
                     GameCanvas.networkState = 9;
                  } else {
                     GameCanvas.networkState = 3;
                     GameCanvas.scorePlayed[0] = 1;
                     GameCanvas.this.saveData();
                  }
               } else {
                  GameCanvas.networkState = 6;
               }
            } catch (Exception e) {
               GameCanvas.networkState = 5;
            } finally {
               GameCanvas.networkBusy = false;
               if(connection != null) {
                  connection.close();
               }

               if(input != null) {
                  input.close();
               }
            }
         } catch (Exception e) {
            GameCanvas.networkBusy = false;
            GameCanvas.networkState = 2;
         }

      }
   }

   /**
    * Form for editing the nickname and phone before an upload, shown by the ranking screen. OK
    * returns to the canvas and, when the first choice is selected, saves the new values and
    * switches the ranking screen to the upload status; a phone number that is not 11 characters
    * long goes straight to state 7 and no upload starts.
    */
   static class ScoreForm extends Form implements CommandListener, Runnable {
      private ChoiceGroup serverChoice;
      private StringItem scoreItem;
      private TextField nameField;
      private TextField phoneField;
      private Command okCommand;
      GameCanvas gameCanvas;
      private final GameCanvas owner;

      public ScoreForm(GameCanvas owner, GameCanvas gameCanvas) {
         super("积分上传");
         this.owner = owner;
         this.gameCanvas = gameCanvas;

         try {
            this.scoreItem = new StringItem("您的最高分是:", String.valueOf((new StringBuffer("")).append(GameCanvas.bestScores[0]).append("分")));
            // Nickname up to 8 characters of any kind, phone up to 11 with the phone-number
            // constraint (3); the choice group below is exclusive (1).
            this.nameField = new TextField("您的昵称:", GameCanvas.nickname, 8, 0);
            this.phoneField = new TextField("您的手机号:", GameCanvas.phone, 11, 3);
            this.serverChoice = new ChoiceGroup("上传服务器", 1);
            this.serverChoice.append("是", null);
            this.serverChoice.append("否", null);
            this.setCommandListener(this);
            // Command type 6 is Command.STOP.
            this.okCommand = new Command("确定", 6, 1);
            this.addCommand(this.okCommand);
            this.append(this.scoreItem);
            this.append(this.nameField);
            this.append(this.phoneField);
            this.append(this.serverChoice);
         } catch (Exception e) {
         }

      }

      /**
       * Does nothing, so the thread started with the form ends at once.
       */
      public void run() {
      }

      public void commandAction(Command command, Displayable displayable) {
         if(command == this.okCommand) {
            GameCanvas.display.setCurrent(this.gameCanvas);
            if(this.serverChoice.getSelectedIndex() == 0) {
               GameCanvas.nickname = this.nameField.getString();
               GameCanvas.phone = this.phoneField.getString();
               System.out.println((new StringBuffer()).append("myName:").append(GameCanvas.nickname).toString());

               try {
                  this.owner.saveData();
                  GameCanvas.rankMode = 2;
                  this.owner.subMode = 2;
                  // -2 makes drawNetworkStatus start ScoreUploader on its next repaint.
                  GameCanvas.networkState = -2;
                  if(GameCanvas.phone.length() != 11) {
                     GameCanvas.networkState = 7;
                  }
               } catch (Exception e) {
               }
            }

         }
      }
   }

   /**
    * Downloads the list of picture packs as UTF-8 text and splits it at commas into imageNames,
    * counting entries in imageCount; the text after the last comma is kept as the final entry, so
    * "a,b,c" gives three names. Success (state 3) needs a known, non-zero length.
    */
   class ListDownloader implements Runnable {
      public void run() {
         int length = 0;
         GameCanvas.networkState = 1;

         try {
            String url = (new StringBuffer()).append(GameCanvas.serverUrl).append("/youkong/list.lst").toString();
            // The text is read from a stream opened separately from the ContentConnection used for
            // its length.
            InputStream input = Connector.openInputStream(url);
            ContentConnection connection = (ContentConnection)Connector.open(url);

            try {
               // getLength returns -1 when the length is unknown; the text then stays empty.
               length = (int)connection.getLength();
               String list = "";
               if(length != -1) {
                  byte[] data = new byte[length];
                  new DataInputStream(input).readFully(data);
                  list = new String(data, "UTF-8");
               }

               // imageNames has 40 entries; a longer list ends in an exception and state 2.
               for(GameCanvas.this.imageCount = 0; list.indexOf(",") != -1; list = list.substring(list.indexOf(",") + 1)) {
                  GameCanvas.this.imageNames[GameCanvas.this.imageCount++] = list.substring(0, list.indexOf(","));
               }

               GameCanvas.this.imageNames[GameCanvas.this.imageCount] = list;
               ++GameCanvas.this.imageCount;
            } catch (Exception e) {
               GameCanvas.networkState = 2;
            } finally {
               GameCanvas.networkBusy = false;
               if(input != null) {
                  input.close();
               }

               if(connection != null) {
                  connection.close();
               }
            }
         } catch (Exception e) {
            GameCanvas.networkBusy = false;
            GameCanvas.networkState = 2;
         }

         // The final state is set here, after the finally block, so a zero or unknown length
         // reports state 2 even without an exception.
         if(length > 0 && GameCanvas.networkState != 2) {
            GameCanvas.networkState = 3;
         } else {
            GameCanvas.networkState = 2;
         }
      }
   }

   /**
    * Downloads the pack chosen in the list, number imagePage × 4 + imageItem (page 1, item 2 is
    * pack 6): first the spot table as comma-separated text, then a binary file of pictures. After
    * a storage check it deletes and recreates the pack store, adds the table as record 1 and each
    * picture as a further record. States: 3 success, 4 not enough storage, 5 missing or corrupt
    * data, 2 connection failure.
    */
   class PackDownloader implements Runnable {
      public void run() {
         try {
            GameCanvas.networkState = 1;
            String url = (new StringBuffer()).append(GameCanvas.serverUrl).append("/youkong/40/").append(GameCanvas.this.imagePage * 4 + GameCanvas.this.imageItem).append("/dat.bin").toString();
            HttpConnection connection = (HttpConnection)Connector.open(url);
            int tableLength = (int)connection.getLength();
            connection.close();
            InputStream input = Connector.openInputStream(url);
            // Holds up to 504 table bytes; loadMap reads the first 420 of them (6 × 10 × 7).
            byte[] table = new byte[504];
            if(tableLength > 0) {
               // Each table entry takes at most five characters ("-128,"), so nothing past that can be parsed.
               int rawLength = tableLength;
               // Example: a 3000-character table text is read only up to 2520 characters.
               if(rawLength > table.length * 5) {
                  rawLength = table.length * 5;
               }

               byte[] raw = new byte[rawLength];
               new DataInputStream(input).readFully(raw);
               String text = new String(raw);
               int count = 0;

               while(count < table.length && text.indexOf(",") != -1) {
                  String value = text.substring(0, text.indexOf(","));
                  text = text.substring(text.indexOf(",") + 1);
                  table[count] = Byte.parseByte(value);
                  ++count;
               }

               if(input != null) {
                  input.close();
               }

               if(connection != null) {
                  connection.close();
               }

               String dataUrl = (new StringBuffer()).append(GameCanvas.serverUrl).append("/youkong/40/").append(GameCanvas.this.imagePage * 4 + GameCanvas.this.imageItem).append("/data.bin").toString();
               HttpConnection dataConnection = null;
               InputStream dataInput = null;
               DataInputStream records = null;

               try {
                  dataConnection = (HttpConnection)Connector.open(dataUrl);
                  int dataLength = (int)dataConnection.getLength();
                  dataConnection.close();
                  dataInput = Connector.openInputStream(dataUrl);
                  GameCanvas.this.recordStore = RecordStore.openRecordStore(recordStoreName, true);
                  // The store's current size plus its free space must exceed both downloads
                  // together; otherwise state 4 is reported before anything is deleted.
                  if((long)GameCanvas.this.recordStore.getSize() + (long)GameCanvas.this.recordStore.getSizeAvailable() <= (long)dataLength + (long)tableLength) {
                     GameCanvas.this.recordStore.closeRecordStore();
                     GameCanvas.networkState = 4;
                     return;
                  }

                  try {
                     GameCanvas.this.recordStore.closeRecordStore();
                     // Deleting first makes the table record 1 and the pictures records 2 onward,
                     // the layout loadMap and updateLevel read.
                     RecordStore.deleteRecordStore(recordStoreName);
                     GameCanvas.this.recordStore = RecordStore.openRecordStore(recordStoreName, true);
                  } catch (Exception e) {
                     GameCanvas.this.recordStore.closeRecordStore();
                     GameCanvas.networkState = 4;
                     return;
                  }

                  GameCanvas.this.recordStore.addRecord(table, 0, table.length);
                  if(dataLength <= 0) {
                     GameCanvas.this.recordStore.closeRecordStore();
                     if(dataConnection != null) {
                        dataConnection.close();
                     }

                     if(dataInput != null) {
                        dataInput.close();
                     }

                     GameCanvas.networkState = 5;
                     return;
                  }

                  // The pack is a count byte followed by length-prefixed picture records.
                  byte[] data = new byte[dataLength];
                  new DataInputStream(dataInput).readFully(data);
                  records = new DataInputStream(new ByteArrayInputStream(data));
                  // The first byte is the picture count; each picture is then a signed 16-bit
                  // length followed by that many bytes, and a negative length ends with state 5. A
                  // pack needs ten pictures for the store to reach the 11 records checkRecordStore
                  // and loadMap accept.
                  int recordCount = records.readUnsignedByte();

                  for(int index = 0; index < recordCount; ++index) {
                     short recordLength = records.readShort();
                     if(recordLength < 0) {
                        GameCanvas.this.recordStore.closeRecordStore();
                        GameCanvas.networkState = 5;
                        return;
                     }

                     byte[] picture = new byte[recordLength];
                     records.readFully(picture);
                     GameCanvas.this.recordStore.addRecord(picture, 0, recordLength);
                  }

                  GameCanvas.this.recordStore.closeRecordStore();
                  GameCanvas.networkState = 3;
                  GameCanvas.networkBusy = false;
               } catch (Exception e) {
                  GameCanvas.this.recordStore.closeRecordStore();
                  // Rethrown to the outer handler, which reports state 2.
                  throw e;
               } finally {
                  GameCanvas.networkBusy = false;
                  if(dataConnection != null) {
                     dataConnection.close();
                  }

                  if(dataInput != null) {
                     dataInput.close();
                  }

                  if(records != null) {
                     records.close();
                  }
               }

               return;
            }

            if(input != null) {
               input.close();
            }

            if(connection != null) {
               connection.close();
            }

            // A table with no known length ends in state 5 without touching the store.
            GameCanvas.networkState = 5;
            return;
         } catch (Exception e) {
            GameCanvas.networkState = 2;
            GameCanvas.networkBusy = false;
            return;
         }
      }
   }
}
