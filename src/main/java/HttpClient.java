import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpClient {

  public void execute(HttpRequest request) {
    HttpConnection conn = null;
    OutputStream out = null;
    InputStream in = null;
    // Cleared first, so the response stays empty if the request fails.
    request.response = "";
    try {
      // The third argument asks for timeout exceptions.
      conn = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, true);
      conn.setRequestMethod(request.method);
      conn.setRequestProperty("User-Agent", request.userAgent);
      if (HttpConnection.POST.equals(request.method)) {
        // Content-Length counts the UTF-8 bytes, not the characters.
        byte[] body = request.body.getBytes("UTF-8");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(body.length));
        out = conn.openOutputStream();
        out.write(body);
        out.flush();
      }
      in = conn.openInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int ch;
      while ((ch = in.read()) != -1) {
        buf.write(ch);
      }
      request.response = new String(buf.toByteArray(), "UTF-8");
    } catch (IOException e) {
      // Rethrown with only its message text; the finally block still closes everything.
      throw new RuntimeException(e.toString());
    } finally {
      // Errors while closing are ignored.
      try {
        if (out != null) {
          out.close();
        }
        if (in != null) {
          in.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (IOException e) {
      }
    }
  }
}
