// Stand-in for the game's score and picture server, for this machine only: it listens on loopback and
// answers as GameCanvas asks (scoreMgr cmd=1 upload and cmd=2 top ten; list.lst and each pack's dat.bin and
// data.bin). Scores are kept in memory while it runs. Start: java stubs/server/YoukongServer.java PORT [PACK_DIR ...]
// where each PACK_DIR holds a dat.bin and the pictures 1.png..10.png (src/main/resources is one).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;

public class YoukongServer {
   static final int PICTURES = 10;

   static class Player {
      final String name;
      final String phone;
      int score;

      Player(String name, String phone) {
         this.name = name;
         this.phone = phone;
      }
   }

   private final List<Player> players = new ArrayList<>();
   private final File[] packs;
   private final HttpServer server;

   public YoukongServer(int port, File... packs) throws IOException {
      this.packs = packs;
      this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      this.server.createContext("/servlet/com.example.servlet.scoreMgr", this::scores);
      this.server.createContext("/youkong/", this::pictures);
      this.server.start();
   }

   public int port() {
      return this.server.getAddress().getPort();
   }

   public void stop() {
      this.server.stop(0);
   }

   private void scores(HttpExchange exchange) throws IOException {
      String reply;
      synchronized(this.players) {
         if("1".equals(exchange.getRequestHeaders().getFirst("cmd"))) {
            reply = this.upload(unescape(exchange.getRequestHeaders().getFirst("user")),
                  exchange.getRequestHeaders().getFirst("phone"),
                  Integer.parseInt(exchange.getRequestHeaders().getFirst("score")));
         } else {
            reply = this.topTen();
         }
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      new DataOutputStream(body).writeUTF(reply);
      send(exchange, body.toByteArray());
   }

   /** Keeps the player's score; the reply is the rank among the scores held, or -1 for a nickname another phone holds. */
   private String upload(String name, String phone, int score) {
      Player player = null;
      for(Player held : this.players) {
         if(held.name.equals(name)) {
            player = held;
         }
      }
      if(player == null) {
         player = new Player(name, phone);
         this.players.add(player);
      } else if(!player.phone.equals(phone)) {
         return "-1";
      }
      player.score = score;
      int rank = 1;
      for(Player other : this.players) {
         if(other.score > score) {
            ++rank;
         }
      }
      return String.valueOf(rank);
   }

   private String topTen() {
      List<Player> best = new ArrayList<>(this.players);
      best.sort((a, b) -> b.score - a.score);
      StringBuilder reply = new StringBuilder();
      for(Player player : best.subList(0, Math.min(10, best.size()))) {
         reply.append(player.name).append(',').append(player.score).append(',');
      }
      return reply.toString();
   }

   /** Decodes the \\uXXXX escapes the client sends the nickname in. */
   static String unescape(String escaped) {
      StringBuilder text = new StringBuilder();
      for(int at = escaped.indexOf("\\u"); at != -1 && at + 6 <= escaped.length(); at = escaped.indexOf("\\u", at + 6)) {
         text.append((char)Integer.parseInt(escaped.substring(at + 2, at + 6), 16));
      }
      return text.toString();
   }

   /** list.lst names the packs, each behind two characters the client drops; 40/N/ serves pack N (from 1). */
   private void pictures(HttpExchange exchange) throws IOException {
      String[] path = exchange.getRequestURI().getPath().substring("/youkong/".length()).split("/");
      if(path.length == 1 && path[0].equals("list.lst")) {
         StringBuilder list = new StringBuilder();
         for(int index = 0; index < this.packs.length; ++index) {
            list.append(index == 0 ? "" : ",").append(String.format("%02d", index + 1)).append(this.packs[index].getName());
         }
         send(exchange, list.toString().getBytes(StandardCharsets.UTF_8));
         return;
      }
      int pack = path.length == 3 && path[0].equals("40") && path[1].matches("[0-9]{1,3}") ? Integer.parseInt(path[1]) : 0;
      try {
         if(pack < 1 || pack > this.packs.length) {
            throw new NoSuchFileException(path[0]);
         }
         this.pack(exchange, this.packs[pack - 1], path[2]);
      } catch(NoSuchFileException e) {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      }
   }

   private void pack(HttpExchange exchange, File pack, String file) throws IOException {
      if(file.equals("dat.bin")) {
         send(exchange, Files.readAllBytes(new File(pack, "dat.bin").toPath()));
      } else if(file.equals("data.bin")) {
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(body);
         data.writeByte(PICTURES);
         for(int picture = 1; picture <= PICTURES; ++picture) {
            byte[] png = Files.readAllBytes(new File(pack, picture + ".png").toPath());
            data.writeShort(png.length);
            data.write(png);
         }
         send(exchange, body.toByteArray());
      } else {
         throw new NoSuchFileException(file);
      }
   }

   private static void send(HttpExchange exchange, byte[] body) throws IOException {
      exchange.sendResponseHeaders(200, body.length);
      try(OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   public static void main(String[] args) throws IOException {
      File[] packs = new File[args.length - 1];
      for(int index = 1; index < args.length; ++index) {
         packs[index - 1] = new File(args[index]);
      }
      YoukongServer server = new YoukongServer(Integer.parseInt(args[0]), packs);
      System.out.println("Youkong server stand-in on http://127.0.0.1:" + server.port() + " with " + packs.length + " packs");
   }
}
