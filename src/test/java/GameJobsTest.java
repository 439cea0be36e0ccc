/*
 * Drives whole jobs of the game through Phone. Each test starts a fresh MIDlet over a wiped record
 * store, walks its screens with key presses and checks the GameCanvas fields that the game's own
 * thread changes. Waits poll through Phone.waitFor and Phone.screen, because a press returns
 * before the game has finished reacting. GameCanvas.bestScores is static and lasts within the JVM,
 * so a test that must prove a load from the store clears it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test a job of the game that needs no server, as MicroEmulator runs the MIDlet. */
public class GameJobsTest {
   /**
    * Screen 2 is the splash. It must still be up after 2.5 s, then give way to screen 1 within
    * Phone.screen's 15 s. The right soft key there ends the MIDlet, which clears both midlet and
    * thread.
    */
   @Test
   public void startShowsSplashThenLogoWhoseRightSoftKeyExits() throws Exception {
      Phone phone = Phone.fresh();
      GameCanvas c = phone.canvas;
      assertTrue(c.isShown());
      assertEquals(2, c.screenId);
      Thread.sleep(2500L);
      assertEquals("still on the splash after 2.5 s", 2, c.screenId);
      phone.screen(1);
      phone.press(GameCanvas.KEY_SOFT_RIGHT);
      phone.waitFor("exit", 3000L, () -> c.midlet == null && c.thread == null);
   }

   /**
    * Up from item 0 wraps to item 4, so the menu holds five items. Item 2 opens screen 103, whose
    * right soft key returns to the menu, and the right soft key on the menu exits.
    */
   @Test
   public void menuWrapsAndOpensItsItems() throws Exception {
      Phone phone = Phone.fresh().toMenu();
      GameCanvas c = phone.canvas;
      phone.press(GameCanvas.KEY_UP);
      assertEquals(4, c.menuIndex);
      phone.press(GameCanvas.KEY_DOWN);
      assertEquals(0, c.menuIndex);
      phone.openMenuItem(2);
      phone.screen(103);
      phone.press(GameCanvas.KEY_SOFT_RIGHT);
      phone.screen(100);
      phone.press(GameCanvas.KEY_SOFT_RIGHT);
      phone.waitFor("exit", 3000L, () -> c.midlet == null);
   }

   /**
    * Two presses right leave page 1 rather than wrapping to 0, so help has exactly two pages. Fire
    * leaves it for the menu.
    */
   @Test
   public void helpTurnsItsTwoPagesAndGoesBack() throws Exception {
      Phone phone = Phone.fresh().toMenu();
      phone.openMenuItem(2);
      phone.screen(103);
      phone.press(GameCanvas.KEY_RIGHT);
      phone.press(GameCanvas.KEY_RIGHT);
      assertEquals(1, phone.canvas.helpPage);
      phone.press(GameCanvas.KEY_LEFT);
      assertEquals(0, phone.canvas.helpPage);
      phone.press(GameCanvas.KEY_FIRE);
      phone.screen(100);
   }

   @Test
   public void stageIsWonByMarkingItsFiveSpots() throws Exception {
      Phone phone = Phone.fresh().toMenu().toStage(0);
      GameCanvas c = phone.canvas;
      phone.winStage();
      assertEquals(5, c.foundCount);
      phone.waitFor("the next stage", 15000L, () -> c.screenId == 5 && c.currentStage == 1);
      // Five spots at 50 points each give 250. The total adds a time bonus, which a quick win
      // makes at least 250 as well, and with no miss all five tries remain.
      assertEquals(250, c.levelScore);
      assertEquals(250 + c.bonusScore, c.totalScore);
      assertTrue(c.bonusScore >= 5 * 50);
      assertEquals(5, c.triesLeft);
   }

   @Test
   public void bonusRoundMatchesPairsAndGivesATry() throws Exception {
      // Phone.toStage waits for screen 4 for stage 3. The cards lie 6 by 3 (tile < 18), and the
      // loops below assume that each of nine values sits on two cards.
      Phone phone = Phone.fresh().toMenu().toStage(3);
      GameCanvas c = phone.canvas;
      int other = 1;
      // Finds the first card after card 0 that has another value, so that the first pair picked is
      // sure to mismatch.
      while(c.cardValues[other] == c.cardValues[0]) {
         ++other;
      }
      int mismatch = other;
      pick(phone, 0);
      pick(phone, mismatch);
      assertTrue(c.cardOpen[0] && c.cardOpen[mismatch]);
      phone.waitFor("a mismatch to close", 3000L, () -> !c.cardOpen[0] && !c.cardOpen[mismatch]);
      // Picks each value's cards in turn: the first opens a card and the second completes the
      // pair, so matchCount rises by exactly one per value.
      for(int value = 0; value < 9; ++value) {
         for(int tile = 0; tile < 18; ++tile) {
            if(c.cardValues[tile] == value) {
               pick(phone, tile);
            }
         }
         assertEquals(value + 1, c.matchCount);
      }
      phone.waitFor("the next stage", 10000L, () -> c.screenId == 5 && c.currentStage == 4);
      // Clearing all nine pairs gains a try, so five become six.
      assertEquals(6, c.triesLeft);
   }

   /**
    * Cards sit in columns 20 px apart from x 10 and rows 29 px apart from y 54. For tile 13
    * (column 1, row 2) the loops step the cursor until cursorX is 30 to 49 and cursorY is 112 to
    * 140, then 5 picks the card.
    */
   private static void pick(Phone phone, int tile) throws Exception {
      GameCanvas c = phone.canvas;
      while((c.cursorX - 10) / 20 != tile % 6) {
         phone.press((c.cursorX - 10) / 20 < tile % 6 ? GameCanvas.KEY_RIGHT : GameCanvas.KEY_LEFT);
      }
      while((c.cursorY - 54) / 29 != tile / 6) {
         phone.press((c.cursorY - 54) / 29 < tile / 6 ? GameCanvas.KEY_DOWN : GameCanvas.KEY_UP);
      }
      phone.press(GameCanvas.KEY_NUM5);
   }

   @Test
   public void pauseHoldsTheClockThenContinuesOrEnds() throws Exception {
      Phone phone = Phone.fresh().toMenu().toStage(0);
      GameCanvas c = phone.canvas;
      Thread.sleep(1000L);
      phone.press(GameCanvas.KEY_FIRE);
      assertEquals(111, c.subState);
      Thread.sleep(2500L);
      phone.press(GameCanvas.KEY_FIRE);
      assertEquals(2, c.subState);
      // After 1 s of play and a 2.5 s pause, less than 2.5 s shows as elapsed, so resuming moved
      // startTime on by the paused time.
      assertTrue("the clock ran on while paused", System.currentTimeMillis() - c.startTime < 2500L);
      phone.press(GameCanvas.KEY_SOFT_LEFT);
      phone.press(GameCanvas.KEY_RIGHT);
      phone.press(GameCanvas.KEY_FIRE);
      phone.screen(100);
   }

   /**
    * Stage 11 is followed by screen 7 instead of another stage. Fire goes on to the ranking, where
    * the score takes rankSlot 1, counted from 1, in a fresh store's empty table.
    */
   @Test
   public void endingEntersTheScoreIntoTheTopFive() throws Exception {
      Phone phone = Phone.fresh().toMenu().toStage(11);
      GameCanvas c = phone.canvas;
      phone.winStage();
      phone.screen(7);
      phone.press(GameCanvas.KEY_FIRE);
      phone.screen(104);
      assertEquals(1, c.rankSlot);
      assertTrue(c.totalScore > 250);
      assertArrayEquals(new int[]{c.totalScore, 0, 0, 0, 0}, GameCanvas.bestScores);
   }

   @Test
   public void localRankingStandsAfterARestart() throws Exception {
      Phone phone = Phone.fresh().toMenu();
      phone.canvas.insertScore(300, 1);
      phone.press(GameCanvas.KEY_SOFT_RIGHT);
      // Only a load from the file store can refill the cleared static table; new Phone, unlike
      // fresh, keeps that store.
      GameCanvas.bestScores = new int[5];
      Phone again = new Phone("target/Youkong.jad").toMenu();
      again.openMenuItem(3);
      again.screen(104);
      assertArrayEquals(new int[]{300, 0, 0, 0, 0}, GameCanvas.bestScores);
      again.press(GameCanvas.KEY_SOFT_RIGHT);
      again.screen(100);
   }

   @Test
   public void exitFromTheMenuDestroysTheMidlet() throws Exception {
      Phone phone = Phone.fresh().toMenu();
      phone.openMenuItem(4);
      phone.waitFor("exit", 3000L, () -> phone.canvas.midlet == null && phone.canvas.thread == null);
      // Once menu item 4 has exited, MicroEmulator holds no context for the MIDlet.
      assertNull(org.microemu.MIDletBridge.getMIDletContext(phone.midlet));
   }
}
