// Stand-in for the licence (activation) server, for local runs only; it is not part of the MIDlet.
// Run: java stubs/LicenceServer.java [port]   (default port 18080, listens on 127.0.0.1)
// Every activation request (GET) is refused with code 1874 after a second (so the "please wait" stage shows);
// the channel report (POST) gets "0".
// It never answers 1300 or 1301, so it never activates the game.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer {
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        while (in.read() != -1) {
        }
        String answer = "POST".equals(ex.getRequestMethod()) ? "0" : "1874";
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + answer);
        byte[] body = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    System.out.println("LicenceServer stand-in on http://127.0.0.1:" + port + "/");
  }
}
