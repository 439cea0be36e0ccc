/*
 * Tests the network ranking and the score upload against YoukongServer. post sets up players
 * directly over HTTP, and the game, started on a JAD pointed at the server, is driven through the
 * menu of its ranking screen. JUnit makes a new instance for each test, so every test starts with
 * an empty server on a free port. Results show in the static networkState, read by reflection, and
 * in GameCanvas's static ranking fields.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Network ranking and score upload against the stand-in server, as MicroEmulator runs the game. */
public class ScoreServerTest {
   private final YoukongServer server;

   public ScoreServerTest() throws Exception {
      this.server = new YoukongServer(0);
   }

   @After
   public void stopServer() {
      this.server.stop();
   }

   private String post(String cmd, String user, String phone, int score) throws Exception {
      HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + this.server.port() + "/servlet/com.example.servlet.scoreMgr").openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("cmd", cmd);
      connection.setRequestProperty("gameid", "1");
      connection.setRequestProperty("user", GameCanvas.toUnicodeEscape(user));
      connection.setRequestProperty("phone", phone);
      connection.setRequestProperty("score", String.valueOf(score));
      return new DataInputStream(connection.getInputStream()).readUTF();
   }

   /** From the ranking screen, opens an item of its menu with the left soft key. */
   private static void rankMenu(Phone phone, int item) throws Exception {
      phone.press(GameCanvas.KEY_SOFT_LEFT);
      // The static rankSelected moves one step per press until it reaches the item. The first left
      // soft key opens the menu and the second opens the item.
      while(GameCanvas.rankSelected != item) {
         phone.press(GameCanvas.rankSelected < item ? GameCanvas.KEY_DOWN : GameCanvas.KEY_UP);
      }
      phone.press(GameCanvas.KEY_SOFT_LEFT);
   }

   private static Phone ranking(Phone phone) throws Exception {
      phone.toMenu().openMenuItem(3);
      phone.screen(104);
      return phone;
   }

   /** Fills the upload form as a player does and confirms it with its command. */
   private static void upload(Phone phone, String nickname, String number) throws Exception {
      rankMenu(phone, 2);
      Display display = Display.getDisplay(phone.midlet);
      phone.waitFor("the upload form", 3000L, () -> display.getCurrent() instanceof GameCanvas.ScoreForm);
      GameCanvas.ScoreForm form = (GameCanvas.ScoreForm)display.getCurrent();
      ((TextField)form.get(1)).setString(nickname);
      ((TextField)form.get(2)).setString(number);
      // okCommand is private, so it is read by reflection and fired through the host's
      // DisplayAccess, as pressing the command would fire it.
      Field ok = GameCanvas.ScoreForm.class.getDeclaredField("okCommand");
      ok.setAccessible(true);
      MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction((Command)ok.get(form), form);
      phone.waitFor("the game back", 3000L, () -> display.getCurrent() == phone.canvas);
   }

   private static void waitForNetwork(Phone phone, int state) throws Exception {
      phone.waitFor("network state " + state, 5000L, () -> Phone.networkState() == state);
   }

   @Test
   public void networkRankingShowsTheTopTenFivePerPage() throws Exception {
      // Eleven players score 100 to 1100, so the top ten leaves out p1 and ends at p2 with 200.
      for(int player = 1; player <= 11; ++player) {
         this.post("1", "p" + player, "139000000" + (10 + player), player * 100);
      }
      Phone phone = ranking(Phone.fresh(Phone.jadFor(this.server.port())));
      rankMenu(phone, 1);
      waitForNetwork(phone, 3);
      assertEquals("p11", GameCanvas.rankNames[0]);
      assertEquals(1100, GameCanvas.rankScores[0]);
      assertEquals("p2", GameCanvas.rankNames[9]);
      assertEquals(200, GameCanvas.rankScores[9]);
      phone.press(GameCanvas.KEY_DOWN);
      assertEquals("the second page", 1, phone.canvas.helpPage);
   }

   @Test
   public void uploadSendsTheBestScoreAndShowsItsRank() throws Exception {
      this.post("1", "other", "13900000001", 900);
      Phone phone = ranking(Phone.fresh(Phone.jadFor(this.server.port())));
      phone.canvas.insertScore(640, 1);
      // A nickname outside ASCII exercises the escapes in both directions. 640 ranks second behind
      // 900.
      upload(phone, "玩家abc", "13912345678");
      waitForNetwork(phone, 3);
      phone.waitFor("the upload to end", 3000L, () -> Boolean.FALSE.equals(Phone.hidden("networkBusy")));
      assertEquals("2", GameCanvas.serverReply);
      assertEquals("other,900,玩家abc,640,", this.post("2", "", "", 0));
      GameCanvas.nickname = "";
      GameCanvas.scorePlayed = new int[5];
      // Clearing the nickname and the flags before loadData proves that the upload saved the
      // nickname, the number and the uploaded mark.
      phone.canvas.loadData();
      assertEquals("玩家abc", GameCanvas.nickname);
      assertEquals("13912345678", GameCanvas.phone);
      assertEquals("the score is marked uploaded", 1, GameCanvas.scorePlayed[0]);
   }

   @Test
   public void uploadRefusesABadPhoneAHeldNicknameAndAScoreSentBefore() throws Exception {
      this.post("1", "taken", "13900000001", 900);
      Phone phone = ranking(Phone.fresh(Phone.jadFor(this.server.port())));
      phone.canvas.insertScore(640, 1);
      upload(phone, "mine", "1391234");
      waitForNetwork(phone, 7);
      phone.press(GameCanvas.KEY_SOFT_RIGHT);
      upload(phone, "taken", "13912345678");
      waitForNetwork(phone, 8);
      // A seven-digit number gave state 7 and a nickname held by another phone gave state 8. The
      // list still holding only taken shows that neither upload added an entry, and each error is
      // dismissed with the right soft key.
      assertEquals("taken,900,", this.post("2", "", "", 0));
      phone.press(GameCanvas.KEY_SOFT_RIGHT);
      upload(phone, "mine", "13912345678");
      waitForNetwork(phone, 3);
      phone.press(GameCanvas.KEY_SOFT_RIGHT);
      rankMenu(phone, 2);
      // A score that has already been uploaded is refused on the phone itself, with state 4 and
      // subMode 2.
      assertEquals("already uploaded", 4, Phone.networkState());
      assertEquals(2, phone.canvas.subMode);
   }

   @Test
   public void anEmptyNetworkRankingShowsAnError() throws Exception {
      Phone phone = ranking(Phone.fresh(Phone.jadFor(this.server.port())));
      rankMenu(phone, 1);
      // With no players the server answers an empty list, which the game shows as state 5.
      waitForNetwork(phone, 5);
   }
}
