import javax.microedition.lcdui.Font;

public class MessageBox {
  /**
   * These are the MIDP constants for proportional face, plain style and small size.
   */
  public static final Font FONT = Font.getFont(32, 0, 8);
  /**
   * Indexed by buttonIndex; an empty string shows no label.
   */
  private static final String[] RUN_LABELS = { "\u6fc0\u6d3b", "", "\u786e\u5b9a", "\u91cd\u8bd5" };
  private static final String[] BACK_LABELS = { "\u8fd4\u56de", "", "", "\u8fd4\u56de" };

  public int keySoftLeft;
  public int keySoftRight;
  public int keyUp;
  public int keyDown;
  public boolean mirrored;
  public String titleText = "";
  public int buttonColumn;
  public int buttonIndex;
  public int sliderPos;
  public boolean running = true;
  public int width;
  public int height;
  public String[] lines;
  private int pendingKey;

  public MessageBox(int width, int height, String text, int stage) {
    this.width = width;
    this.height = height;
    setButtonAndText(stage, text);
  }

  public void setButtonAndText(int stage, String text) {
    lines = new TextUtils().wrapText(text, width, FONT, 16, null);
    sliderPos = 0;
    buttonIndex = stage;
  }

  public int barHeight() {
    return FONT.getHeight() + 6;
  }

  public int visibleLines() {
    // Counts the lines that fit between the two bars after 16 px of padding.
    return (height - 2 * barHeight() - 16) / FONT.getHeight();
  }

  public String leftLabel() {
    // mirrored swaps which soft key shows which label.
    return mirrored ? BACK_LABELS[buttonIndex] : RUN_LABELS[buttonIndex];
  }

  public String rightLabel() {
    return mirrored ? RUN_LABELS[buttonIndex] : BACK_LABELS[buttonIndex];
  }

  public synchronized void keyPressed(int keyCode) {
    if (keyCode == keyUp) {
      if (sliderPos > 0) {
        sliderPos--;
      }
    } else if (keyCode == keyDown) {
      // Stops scrolling once the last line is on screen.
      if (sliderPos < lines.length - visibleLines()) {
        sliderPos++;
      }
    } else if (buttonIndex != 1) {
      pendingKey = keyCode;
    }
  }

  /**
   * Returns the last pending key and clears it, or 0 if there is none. It is synchronized with
   * keyPressed, which runs on the event thread.
   */
  public synchronized int isActivated() {
    int key = pendingKey;
    pendingKey = 0;
    return key;
  }
}
