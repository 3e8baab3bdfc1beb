public class TextBuffer {

    /**
     * Starts with room for 16 chars; withMaxLength sets the exact capacity, and put grows it as
     * needed.
     */
    char[] chars = new char[16];
    int length;
    int codec;

    public static TextBuffer ofText(String text, int codec) {
        return withMaxLength(text.length(), codec).appendText(text);
    }

    public static TextBuffer withMaxLength(int max, int codec) {
        TextBuffer t = new TextBuffer();
        t.chars = new char[max];
        t.codec = codec;
        return t;
    }

    public int getCodec() {
        return codec;
    }

    public int length() {
        return length;
    }

    public void truncate(int n) {
        // Only shortens; a larger n is ignored.
        if (n < length) {
            length = n;
        }
    }

    public TextBuffer copy() {
        // The copy is sized to the current length.
        return withMaxLength(length, codec).append(this);
    }

    public TextBuffer concat(TextBuffer other) {
        return copy().append(other);
    }

    public TextBuffer append(TextBuffer other) {
        put(other.chars, other.length);
        return this;
    }

    public TextBuffer appendText(String text) {
        put(text.toCharArray(), text.length());
        return this;
    }

    void set(String text, int codec) {
        this.codec = codec;
        length = 0;
        appendText(text);
    }

    private void put(char[] src, int n) {
        if (length + n > chars.length) {
            // Grows to twice the needed size, so 10 chars plus 8 gives a capacity of 36.
            char[] c = new char[(length + n) * 2];
            System.arraycopy(chars, 0, c, 0, length);
            chars = c;
        }
        System.arraycopy(src, 0, chars, length, n);
        length += n;
    }
}
