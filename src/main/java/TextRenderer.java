import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {

    static final int TEXT_RESOURCE = 163;
    static final int LINE_GAP = 2;
    static final int CODEC = 1;

    private static Graphics graphics;
    private static Font font = Font.getDefaultFont();
    private static String[] texts = new String[0];
    private static int language;

    public static void setGraphics(Graphics g) {
        graphics = g;
        g.setFont(font);
    }

    /**
     * Hash with multiplier 31 over the unsigned bytes; overflow wraps.
     */
    public static int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum = sum * 31 + (data[i] & 0xff);
        }
        return sum;
    }

    /**
     * Loads the whole text resource whatever the index. On any exception, the earlier texts are
     * kept and a stack trace is printed.
     */
    public static void setLanguage(int index) {
        language = index;
        try {
            InputStream in = new ResourceLoader().openStream(TEXT_RESOURCE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            // Splits on '\n' only, so a '\r' stays in the line. The segment after the last newline
            // is always added, even when it is empty.
            for (int end = all.indexOf('\n'); end >= 0; end = all.indexOf('\n', start)) {
                lines.addElement(all.substring(start, end));
                start = end + 1;
            }
            lines.addElement(all.substring(start));
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getLanguage() {
        return language;
    }

    public static TextBuffer getText(int id, TextBuffer reuse) {
        TextBuffer t = reuse == null ? new TextBuffer() : reuse;
        // Ids outside the table give empty text.
        t.set(id >= 0 && id < texts.length ? texts[id] : "", CODEC);
        return t;
    }

    public static void getHeaderText(int lang, int id, TextBuffer out) {
        // lang is not used.
        getText(id, out);
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int getAscent() {
        return LINE_GAP;
    }

    public static int getLineGap() {
        return LINE_GAP;
    }

    public static int getLineHeight() {
        return font.getHeight() + LINE_GAP;
    }

    public static int getMaxLines() {
        return font.getHeight();
    }

    public static int textWidth(TextBuffer text) {
        return font.charsWidth(text.chars, 0, text.length);
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        drawChars(text.chars, 0, text.length, x, y, anchor);
    }

    public static void drawLine(String text, int x, int y, int anchor) {
        drawChars(text.toCharArray(), 0, text.length(), x, y, anchor);
    }

    /**
     * lines[0] receives the line count and lines[1..count] the start offsets. Line breaks come at
     * breakChar, at '\n', or when the line gets too wide, after the last space or else before the
     * character. Stops once the array is full.
     */
    public static void wrapText(TextBuffer text, short[] lines, int maxWidth, short breakChar) {
        char[] c = text.chars;
        int count = 1;
        int lineStart = 0;
        int width = 0;
        int space = -1;
        lines[1] = 0;
        for (int i = 0; i < text.length && count < lines.length - 1; i++) {
            char ch = c[i];
            // && binds tighter than ||, so the width test applies only to a space, which is then
            // dropped at the break.
            if (ch == breakChar || ch == '\n' || ch == ' ' && width + font.charWidth(ch) > maxWidth && i > lineStart) {
                lineStart = i + 1;
                lines[++count] = (short) lineStart;
                width = 0;
                space = -1;
                continue;
            }
            int w = font.charWidth(ch);
            if (width + w > maxWidth && i > lineStart) {
                // Breaks after the last space on the line if there is one, otherwise at this
                // character.
                lineStart = space > lineStart ? space + 1 : i;
                lines[++count] = (short) lineStart;
                // The width restarts with the characters carried over to the new line.
                width = font.charsWidth(c, lineStart, i - lineStart);
                space = -1;
            }
            if (ch == ' ') {
                space = i;
            }
            width += w;
        }
        lines[0] = (short) count;
    }

    public static void drawWrapped(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        int pitch = font.getHeight() + LINE_GAP;
        if ((anchor & Graphics.VCENTER) != 0) {
            // The block height is count lines minus the gap after the last line; half of it is
            // taken for centering.
            y -= count * pitch - LINE_GAP >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * pitch - LINE_GAP;
        }
        anchor &= Graphics.HCENTER | Graphics.RIGHT;
        char[] c = text.chars;
        for (int e = first; e < first + count; e++) {
            int start = lines[e];
            // The last line ends at the text length.
            int end = e < lines[0] ? lines[e + 1] : text.length;
            // Trailing '|', newline and space are not drawn.
            while (end > start && (c[end - 1] == '|' || c[end - 1] == '\n' || c[end - 1] == ' ')) {
                end--;
            }
            drawChars(c, start, end - start, x, y, anchor);
            y += pitch;
        }
    }

    private static void drawChars(char[] c, int off, int len, int x, int y, int anchor) {
        Graphics g = graphics;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.charsWidth(c, off, len) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.charsWidth(c, off, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        int color = g.getColor();
        g.setColor(0);
        // Draws a black copy one pixel down and right as a shadow, then the white text; the
        // previous colour is restored afterwards.
        g.drawChars(c, off, len, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawChars(c, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
    }
}
