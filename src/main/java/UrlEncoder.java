import java.io.UnsupportedEncodingException;

public class UrlEncoder {
  private static final String HEX = "0123456789ABCDEF";

  public static String encode(String s, String enc) throws UnsupportedEncodingException {
    byte[] bytes = s.getBytes(enc);
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xff;
      // Letters, digits and - _ . * pass through, a space becomes '+', and every other byte
      // becomes %XX in uppercase hex. For example, 'é' in UTF-8 gives %C3%A9.
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_'
          || b == '.' || b == '*') {
        out.append((char) b);
      } else if (b == ' ') {
        out.append('+');
      } else {
        out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
      }
    }
    return out.toString();
  }
}
