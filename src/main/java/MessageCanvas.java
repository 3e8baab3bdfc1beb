import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MessageCanvas extends Canvas implements Runnable {
  private MessageBox box;

  public MessageCanvas(MessageBox box) {
    this.box = box;
    setFullScreenMode(true);
  }

  /**
   * Repaints every 100 ms until box.running is false.
   */
  public void run() {
    while (box.running) {
      repaint();
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void keyPressed(int keyCode) {
    box.keyPressed(keyCode);
  }

  protected void paint(Graphics g) {
    int w = box.width;
    int h = box.height;
    int bar = box.barHeight();
    int lineHeight = MessageBox.FONT.getHeight();
    g.setFont(MessageBox.FONT);
    g.setColor(0x000000);
    // Clears the whole canvas because the box may be smaller than the screen.
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0x203060);
    g.fillRect(0, 0, w, bar);
    g.fillRect(0, h - bar, w, bar);
    g.setColor(0xffffff);
    g.drawString(box.titleText, w / 2, 3, Graphics.TOP | Graphics.HCENTER);
    String[] lines = box.lines;
    // Never draws past the last line, even when fewer lines remain than fit.
    int count = Math.min(box.visibleLines(), lines.length - box.sliderPos);
    for (int i = 0; i < count; i++) {
      g.drawString(lines[box.sliderPos + i], 8, bar + 8 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
    }
    g.drawString(box.leftLabel(), 4, h - 3, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(box.rightLabel(), w - 4, h - 3, Graphics.BOTTOM | Graphics.RIGHT);
  }
}
