// Stand-in for the licence server that the game asks when the JAD sets EnableMRC: ON. Written for
// this project; it refuses every request. Run: java stubs/licence/LicenceServer.java [port]
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      byte[] answer = "refused".getBytes("US-ASCII");
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    System.out.println("Licence stand-in refusing every request on http://127.0.0.1:" + port + "/");
  }
}
