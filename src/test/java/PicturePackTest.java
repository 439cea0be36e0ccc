/*
 * Serves picture packs from YoukongServer through a relay that slows the replies, and points a
 * copy of the JAD at that relay. Each test opens menu item 1. The tests check the list's paging,
 * that a chosen pack lands in the themap record store and is used after restarts, and that an
 * over-long list or a missing pack ends in network state 2. openPictureUpdate starts the server,
 * and stopServer stops it after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The picture list and a pack's download against the stand-in server, as MicroEmulator runs the game. */
public class PicturePackTest {
   private YoukongServer server;
   private String jad;

   @After
   public void stopServer() {
      this.server.stop();
   }

   /** Five packs: the bundled one four times, then one whose spots are 7 high and whose pictures are 120 wide,
    *  grainy as photos are, so that its data.bin is too long to come in one piece. */
   private File[] packs() throws Exception {
      File bundled = new File("src/main/resources");
      Path fifth = Files.createDirectories(Paths.get("target/packs/fifth"));
      StringBuffer table = new StringBuffer();
      String[] values = new String(Files.readAllBytes(new File(bundled, "dat.bin").toPath()), "UTF-8").split(",");
      // dat.bin holds 420 comma-separated values, here taken as six groups of 70. Group 3 (indexes
      // 210 to 279) becomes all 7, which later shows as cellH for ten maps of seven spots.
      for(int index = 0; index < 420; ++index) {
         table.append(index / 70 == 3 ? "7" : values[index]).append(',');
      }
      Files.write(fifth.resolve("dat.bin"), table.toString().getBytes("UTF-8"));
      for(int picture = 1; picture <= 10; ++picture) {
         BufferedImage image = new BufferedImage(120, 102, BufferedImage.TYPE_BYTE_GRAY);
         // The random bytes are seeded by the picture number, so every run writes the same files.
         // They barely compress, so each PNG stays near 120 × 102 = 12240 bytes and data.bin runs
         // past 100 kB.
         new Random(picture).nextBytes(((DataBufferByte)image.getRaster().getDataBuffer()).getData());
         ImageIO.write(image, "png", fifth.resolve(picture + ".png").toFile());
      }
      return new File[]{bundled, bundled, bundled, bundled, fifth.toFile()};
   }

   /** Relays the phone's connections to the server, handing the replies on a kilobyte at a time as a slow network does. */
   private static int slowLink(int port) throws Exception {
      // Port 0 takes a free loopback port. Each phone connection gets its own connection to the
      // server, copied both ways by relay, and the copy back pauses 10 ms after each piece of up
      // to 1 KB. Any exception ends the loop silently.
      ServerSocket link = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      Thread accept = new Thread(() -> {
         try {
            while(true) {
               Socket phone = link.accept();
               Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
               relay(phone.getInputStream(), server.getOutputStream(), 0L);
               relay(server.getInputStream(), phone.getOutputStream(), 10L);
            }
         } catch(Exception e) {
         }
      });
      accept.setDaemon(true);
      accept.start();
      return link.getLocalPort();
   }

   private static void relay(InputStream in, OutputStream out, long pause) {
      Thread copy = new Thread(() -> {
         byte[] piece = new byte[1024];
         try {
            for(int count; (count = in.read(piece)) != -1; Thread.sleep(pause)) {
               out.write(piece, 0, count);
               out.flush();
            }
            // Closing the output when the input ends passes the end of the stream on to the other
            // side.
            out.close();
         } catch(Exception e) {
         }
      });
      copy.setDaemon(true);
      copy.start();
   }

   private Phone openPictureUpdate(File... packs) throws Exception {
      this.server = new YoukongServer(0, packs);
      this.jad = Phone.jadFor(slowLink(this.server.port()));
      Phone phone = Phone.fresh(this.jad).toMenu();
      phone.openMenuItem(1);
      return phone;
   }

   private Phone pictureList(File... packs) throws Exception {
      Phone phone = this.openPictureUpdate(packs);
      phone.waitFor("the list", 5000L, () -> phone.canvas.screenId == 102 && phone.canvas.subMode == 1);
      return phone;
   }

   @Test
   public void listShowsThePacksFourAPage() throws Exception {
      Phone phone = this.pictureList(this.packs());
      GameCanvas c = phone.canvas;
      assertEquals(5, c.imageCount);
      // A name is the server's two-digit number followed by the folder name, so index 4 with the
      // folder fifth gives 05fifth.
      assertEquals("01resources", c.imageNames[0]);
      assertEquals("05fifth", c.imageNames[4]);
      for(int row = 0; row < 4; ++row) {
         phone.press(GameCanvas.KEY_DOWN);
      }
      // With four packs to a page, the fifth pack stands as item 1 of page 1. A further press down
      // leaves it there.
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
      // Right turns to page 1, fire chooses the pack and fire again confirms it. Even over the
      // slow relay the download must reach subMode 4 within 10 s.
      phone.press(GameCanvas.KEY_RIGHT);
      phone.press(GameCanvas.KEY_FIRE);
      phone.press(GameCanvas.KEY_FIRE);
      phone.waitFor("the download", 10000L, () -> phone.canvas.subMode == 4);
      assertEquals("please restart", 0, Phone.networkState());
      RecordStore store = RecordStore.openRecordStore("themap", false);
      // Record 1 holds the table as one byte per value, so byte 210, the first of group 3, is 7.
      // Records 2 to 11 hold the ten PNGs exactly as served.
      assertEquals(11, store.getNumRecords());
      assertEquals("the fifth pack's table", 7, store.getRecord(1)[210]);
      for(int picture = 1; picture <= 10; ++picture) {
         assertArrayEquals(Files.readAllBytes(Paths.get("target/packs/fifth/" + picture + ".png")), store.getRecord(picture + 1));
      }
      store.closeRecordStore();
      phone.press(GameCanvas.KEY_FIRE);
      phone.screen(100);
      phone.press(GameCanvas.KEY_SOFT_RIGHT);

      // A restart without wiping reads the table back from the store. A second restart then plays
      // stage 0 with the stored picture, which is 120 wide.
      GameCanvas c = new Phone(this.jad).canvas;
      for(int map = 0; map < 10; ++map) {
         for(int spot = 0; spot < 7; ++spot) {
            assertEquals(7, c.cellH[map][spot]);
         }
      }
      Phone again = new Phone(this.jad).toMenu().toStage(0);
      assertEquals("the stage's picture comes from the store", 120, again.canvas.menuImage.getWidth());
   }

   @Test
   public void aListLongerThanTheGameHoldsIsAnError() throws Exception {
      File[] packs = new File[41];
      Arrays.fill(packs, new File("src/main/resources"));
      Phone phone = this.openPictureUpdate(packs);
      phone.waitFor("服务暂时无法使用", 5000L, () -> Phone.networkState() == 2);
      Thread.sleep(300L);
      // State 2 must still hold 300 ms after it first appears.
      assertEquals(2, Phone.networkState());
      assertEquals("no list shown", 0, phone.canvas.subMode);
   }

   @Test
   public void aPackTheServerLacksEndsTheDownload() throws Exception {
      // The second folder does not exist, so the server answers its files with 404. subMode stays
      // at 3.
      Phone phone = this.pictureList(new File("src/main/resources"), new File("target/packs/none"));
      phone.press(GameCanvas.KEY_DOWN);
      phone.press(GameCanvas.KEY_FIRE);
      phone.press(GameCanvas.KEY_FIRE);
      // the host's HTTP throws on the 404 when the table is opened: 服务暂时无法使用
      phone.waitFor("服务暂时无法使用", 5000L, () -> Phone.networkState() == 2);
      assertEquals(3, phone.canvas.subMode);
   }
}
