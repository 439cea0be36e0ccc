import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The picture list and a pack's download (J11, J12) against the stand-in server, as MicroEmulator runs the game. */
public class PicturePackTest {
   private YoukongServer server;

   @After
   public void stopServer() {
      this.server.stop();
   }

   /** Five packs: the bundled one four times, then one whose spots are 7 high and whose pictures are 120 wide. */
   private File[] packs() throws Exception {
      File bundled = new File("src/main/resources");
      Path fifth = Files.createDirectories(Paths.get("target/packs/fifth"));
      StringBuffer table = new StringBuffer();
      String[] values = new String(Files.readAllBytes(new File(bundled, "dat.bin").toPath()), "UTF-8").split(",");
      for(int index = 0; index < 420; ++index) {
         table.append(index / 70 == 3 ? "7" : values[index]).append(',');
      }
      Files.write(fifth.resolve("dat.bin"), table.toString().getBytes("UTF-8"));
      for(int picture = 1; picture <= 10; ++picture) {
         ImageIO.write(new BufferedImage(120, 102, BufferedImage.TYPE_INT_RGB), "png", fifth.resolve(picture + ".png").toFile());
      }
      return new File[]{bundled, bundled, bundled, bundled, fifth.toFile()};
   }

   private Phone pictureList(File... packs) throws Exception {
      this.server = new YoukongServer(0, packs);
      Phone phone = Phone.fresh(Phone.jadFor(this.server)).toMenu();
      phone.openMenuItem(1);
      phone.waitFor("the list", 5000L, () -> phone.canvas.screenId == 102 && phone.canvas.subMode == 1);
      return phone;
   }

   @Test
   public void listShowsThePacksFourAPage() throws Exception {
      Phone phone = this.pictureList(this.packs());
      GameCanvas c = phone.canvas;
      assertEquals(5, c.imageCount);
      assertEquals("01resources", c.imageNames[0]);
      assertEquals("05fifth", c.imageNames[4]);
      for(int row = 0; row < 4; ++row) {
         phone.press(GameCanvas.KEY_DOWN);
      }
      assertEquals(1, c.imagePage);
      assertEquals(1, c.imageItem);
      phone.press(GameCanvas.KEY_DOWN);
      assertEquals("the last page holds one", 1, c.imageItem);
      phone.press(GameCanvas.KEY_LEFT);
      assertEquals(0, c.imagePage);
   }

   @Test
   public void aPackFromTheSecondPageIsStoredAndPlayedAfterARestart() throws Exception {
      Phone phone = this.pictureList(this.packs());
      phone.press(GameCanvas.KEY_RIGHT);
      phone.press(GameCanvas.KEY_FIRE);
      phone.press(GameCanvas.KEY_FIRE);
      phone.waitFor("the download", 10000L, () -> phone.canvas.subMode == 4);
      assertEquals("please restart", 0, Phone.networkState());
      RecordStore store = RecordStore.openRecordStore("themap", false);
      assertEquals(11, store.getNumRecords());
      assertEquals("the fifth pack's table", 7, store.getRecord(1)[210]);
      store.closeRecordStore();
      phone.press(GameCanvas.KEY_FIRE);
      phone.screen(100);
      phone.press(GameCanvas.KEY_SOFT_RIGHT);

      GameCanvas c = new Phone(Phone.jadFor(this.server)).canvas;
      for(int map = 0; map < 10; ++map) {
         for(int spot = 0; spot < 7; ++spot) {
            assertEquals(7, c.cellH[map][spot]);
         }
      }
      Phone again = new Phone(Phone.jadFor(this.server)).toMenu().toStage(0);
      assertEquals("the stage's picture comes from the store", 120, again.canvas.menuImage.getWidth());
   }

   @Test
   public void aPackTheServerLacksEndsTheDownload() throws Exception {
      Phone phone = this.pictureList(new File("src/main/resources"), new File("target/packs/none"));
      phone.press(GameCanvas.KEY_DOWN);
      phone.press(GameCanvas.KEY_FIRE);
      phone.press(GameCanvas.KEY_FIRE);
      // the host's HTTP throws on the 404 when the table is opened: 服务暂时无法使用
      phone.waitFor("服务暂时无法使用", 5000L, () -> Phone.networkState() == 2);
      assertEquals(3, phone.canvas.subMode);
   }
}
