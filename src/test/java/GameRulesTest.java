/*
 * Checks the rules under the jobs: where insertScore puts a score and what it saves, what counts
 * as a miss, what a timeout or losing every try costs, and how a bonus round ends on time. Each
 * test runs on a fresh MIDlet driven through Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the stage, bonus round and ranking jobs rest on, in the game as MicroEmulator runs it. */
public class GameRulesTest {
   @Test
   public void insertScoreKeepsTheTopFiveInOrderAndSavesIt() throws Exception {
      GameCanvas c = Phone.fresh().toMenu().canvas;
      GameCanvas.bestScores = new int[]{500, 400, 300, 200, 100};
      GameCanvas.scorePlayed = new int[]{1, 1, 1, 1, 1};
      c.rankSlot = 0;
      // 50 is below all five scores, so nothing moves and rankSlot stays 0. 300 ties the third
      // score and goes after it, at slot 4 counted from 1. 200 moves down, 100 drops off,
      // scorePlayed shifts along with the scores and the new entry gets 0.
      c.insertScore(50, 1);
      assertEquals("too low to enter", 0, c.rankSlot);
      c.insertScore(300, 1);
      assertEquals("an equal score goes after the one held", 4, c.rankSlot);
      assertArrayEquals(new int[]{500, 400, 300, 300, 200}, GameCanvas.bestScores);
      assertArrayEquals("a new entry is not uploaded yet", new int[]{1, 1, 1, 0, 1}, GameCanvas.scorePlayed);
      GameCanvas.bestScores = new int[5];
      GameCanvas.scorePlayed = new int[5];
      // Both arrays are emptied first, so only loadData can bring the table back, which proves
      // insertScore saved it.
      c.loadData();
      assertArrayEquals(new int[]{500, 400, 300, 300, 200}, GameCanvas.bestScores);
      assertArrayEquals(new int[]{1, 1, 1, 0, 1}, GameCanvas.scorePlayed);
   }

   @Test
   public void aMarkOutsideTheSpotsOrOnOneFoundIsAMiss() throws Exception {
      Phone phone = Phone.fresh().toMenu().toStage(0);
      GameCanvas c = phone.canvas;
      phone.press(GameCanvas.KEY_NUM5);
      assertEquals("the start (25,50) lies between the spots", 4, c.triesLeft);
      assertEquals(0, c.foundCount);
      // A miss is recorded after the five spot slots, at index 5, with the cursor's x.
      assertEquals(25, c.tappedX[5]);
      phone.mark(2);
      assertEquals(1, c.foundCount);
      assertEquals(4, c.triesLeft);
      // A found spot is recorded at its centre, the point that mark aims for within 3 px. Marking
      // it again counts as a miss.
      assertEquals(c.cellX[c.currentMap][2] + 5 + c.cellW[c.currentMap][2] / 2, c.tappedX[2]);
      phone.press(GameCanvas.KEY_NUM5);
      assertEquals(1, c.foundCount);
      assertEquals(3, c.triesLeft);
   }

   @Test
   public void timeOutShowsHintsAndCostsATryForEachSpotNotFound() throws Exception {
      Phone phone = Phone.fresh().toMenu().toStage(0);
      GameCanvas c = phone.canvas;
      phone.mark(0);
      phone.mark(1);
      phone.mark(2);
      // Moving startTime back 61 s makes the clock run out at its next check. The two spots not
      // found cost a try each (5 - 2 = 3), and only those spots get hints.
      c.startTime -= 61000L;
      phone.waitFor("time out", 1000L, () -> c.subState == 5);
      assertEquals(3, c.triesLeft);
      assertEquals(-1, c.hintX[0]);
      assertEquals(c.cellY[c.currentMap][4] + 23 + c.cellH[c.currentMap][4] / 2, c.hintY[4]);
      phone.waitFor("the next stage", 15000L, () -> c.screenId == 5 && c.currentStage == 1);
      // Three spots at 50 points give 150, and with no time left the bonus is 0.
      assertEquals(150, c.levelScore);
      assertEquals("no time left", 0, c.bonusScore);
   }

   @Test
   public void triesRunningOutEndTheGameAndANilScoreGoesToTheMenu() throws Exception {
      Phone phone = Phone.fresh().toMenu().toStage(0);
      GameCanvas c = phone.canvas;
      for(int miss = 0; miss < 5; ++miss) {
         phone.press(GameCanvas.KEY_NUM5);
      }
      phone.waitFor("game over", 1000L, () -> c.subState == 6);
      // No spot was found, so spot 0 has a hint. A nil score then skips the ranking and goes to
      // the menu.
      assertTrue(c.hintX[0] != -1);
      phone.screen(100);
      assertEquals(0, c.rankSlot);
      assertArrayEquals(new int[5], GameCanvas.bestScores);
   }

   @Test
   public void bonusTimeUpGoesOnWithoutATry() throws Exception {
      Phone phone = Phone.fresh().toMenu().toStage(8);
      GameCanvas c = phone.canvas;
      phone.press(GameCanvas.KEY_NUM5);
      phone.press(GameCanvas.KEY_NUM5);
      assertEquals("an open card is not picked again", 1, c.clickCount);
      // Time running out in a bonus round moves on to stage 9, with no try gained and none lost.
      c.startTime -= 61000L;
      phone.waitFor("the next stage", 6000L, () -> c.screenId == 5 && c.currentStage == 9);
      assertEquals(5, c.triesLeft);
   }
}
