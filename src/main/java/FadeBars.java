import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class FadeBars {

  private int alpha=0;
  private int left=0;
  private int top=0;
  private int width=0;
  private int height=0;

  static private final int[] buffer = new int[44*44];
  static private boolean initialized=false;
  static private Image cachedImage = null;


  public void setAlpha(int newAlpha) {
    alpha = newAlpha;
  }

  public void setBounds(int newLeft, int newTop, int newWidth, int newHeight) {
    left=newLeft;
    top=newTop;
    width=newWidth;
    height=newHeight;
  }

  public void setProgress(int newProgress) {
    // progress is ignored
  }

  public void drawBars(Graphics g) {

    // two black bars, one from the top and one from the bottom;
    // at alpha 0 each covers half the height, and they shrink
    // as alpha grows

    int shrink = (alpha&0xff)*height>>9;
    // Only the low 8 bits of alpha count. With height 320 and alpha 128, shrink is 128*320>>9 =
    // 80, so each bar is 160-80 = 80 pixels tall. At alpha 255 the bars nearly vanish.
    int midPoint = (height>>1) - shrink;

    g.setColor(0);
    g.fillRect(left, top, width, midPoint);
    g.fillRect(left, top+height-midPoint, width, midPoint);
  }
}
