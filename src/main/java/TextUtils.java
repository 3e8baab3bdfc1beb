/*
 * String helpers for a J2ME UI: colon-value extraction, a key lookup in the jar manifest, and
 * wrapText, which splits text into lines at a separator, at line breaks, or where a Font's pixel
 * width fills the line; lastSegment builds on wrapText.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtils {

  /**
   * Example: "Key: v " gives "v"; with no colon the whole text is trimmed.
   */
  public String extractValue(String text) {
    int colonIndex = text.indexOf(":");
    if (colonIndex > -1) {
      return text.substring(colonIndex + 1).trim();
    }
    return text.trim();
  }

  /**
   * Spaces (byte 32) are dropped while reading, so the key must be given without spaces; the value
   * starts one character after the key and runs to the next "\n". Example: "Name: Foo\n" is read
   * as "Name:Foo\n", and key "Name" gives "Foo".
   */
  public String readManifestValue(String key, String defaultValue) {
    String fallback = defaultValue;
    DataInputStream manifest = new DataInputStream("uti1.class".getClass().getResourceAsStream(
        "/META-INF/MANIFEST.MF"));
    int ch = 0;
    StringBuffer content = new StringBuffer();
    try {
      while (ch != -1) {
        ch = manifest.read();
        if (ch != 32) {
          content.append((char) ch);
        }
      }
      manifest.close();
    } catch (Exception e) {
      // swallow
    }
    int index = content.toString().indexOf(key);
    if (index == -1) {
      return defaultValue;
    }
    String value = content.toString().substring(index + key.length() + 1, content.length());
    return value.substring(0, value.indexOf("\n")).trim();
  }

  /**
   * Splits on commas; with three segments it takes the last, otherwise the second-to-last, then
   * returns the part after its last dot. Example: "a,b.c,d" gives "c"; "x.y,z" gives "y"; text
   * with no comma comes back unchanged.
   */
  public String lastSegment(String s) {
    String[] segments = wrapText(s, 1000, null, 0, ",");
    if (segments.length > 1) {
      String[] parts = wrapText(segments[segments.length == 3 ? segments.length - 1
          : segments.length - 2], 1000, null, 0, ".");
      return parts.length == 0 ? "" : parts[parts.length - 1];
    }
    return s;
  }

  public String[] wrapText(String text, int width, Font font, int margin, String separator) {
    Vector lines = null;
    int maxWidth = width - margin;
    String wrapped = text;
    // Appending the separator guarantees the final segment ends in one, so the loop below emits
    // it.
    if (separator != null && separator != "" && !text.endsWith(separator)) {
      wrapped = new StringBuffer().append(wrapped).append(separator).toString();
    }
    if (font == null) {
      // Defaults to the small, plain, monospace system font.
      font = Font.getFont(32, 0, 8);
    }
    int lastIndex = 0;
    lines = new Vector();
    String piece = null;
    int lastBreak = 0;
    int segStart = 0;
    for (int index = 0; index < wrapped.length(); index++) {
      lastIndex = index;
      // piece excludes the character at index, so a separator is seen one step after it is passed.
      piece = wrapped.substring(segStart, lastIndex);
      int pieceWidth = font.stringWidth(piece);
      String line;
      if (separator != null && piece.endsWith(separator)) {
        line = wrapped.substring(segStart, lastIndex - separator.length());
        if (line.length() > 0) {
          lines.addElement(line);
        }
        segStart = lastIndex;
        lastBreak = lastIndex;
      } else if (piece.endsWith("\r\n")) {
        line = wrapped.substring(segStart, lastIndex - 2);
        if (line.length() > 0) {
          lines.addElement(line);
        }
        segStart = lastIndex;
        lastBreak = lastIndex;
      } else if (piece.endsWith("\n") || piece.endsWith("\r")) {
        line = wrapped.substring(segStart, lastIndex - 1);
        if (line.length() > 0) {
          lines.addElement(line);
        }
        segStart = lastIndex;
        lastBreak = lastIndex;
      } else if (pieceWidth > maxWidth - font.stringWidth("\u4e00")
          && pieceWidth <= maxWidth) {
        lines.addElement(piece);
        segStart = lastIndex;
        lastBreak = lastIndex;
      }
    }
    // Whatever follows the last break is emitted as a final line, minus one trailing line break or
    // separator character.
    if (lastIndex < wrapped.length()) {
      try {
        piece = wrapped.substring(lastBreak, wrapped.length());
        if (piece.endsWith("\r\n")) {
          piece = piece.substring(0, piece.length() - 2);
        } else if (piece.endsWith("\n") || piece.endsWith("\r")) {
          piece = piece.substring(0, piece.length() - 1);
        } else if (separator != null && piece.endsWith(separator)) {
          piece = piece.substring(0, piece.length() - 1);
        }
        if (piece != null && piece.length() > 0) {
          lines.addElement(piece);
        }
      } catch (Exception e) {
        // swallow
      }
    }
    String[] result = new String[lines.size()];
    for (int index = 0; index < lines.size(); index++) {
      result[index] = (String) lines.elementAt(index);
    }
    return result;
  }
}
