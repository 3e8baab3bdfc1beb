import javax.microedition.lcdui.Display;

public class Purchase implements ActivationCallback {
  public ActivationScreen status;
  private MonkeyApp app;
  private GameCanvas canvas;

  public Purchase(MonkeyApp app, GameCanvas canvas) {
    this.app = app;
    this.canvas = canvas;
    status = new ActivationScreen(1);
  }

  public void showPurchase() {
    // Passes this object as the callback, so the result reaches onSuccess or onFailure, which both
    // do nothing.
    status.start(Display.getDisplay(app), canvas, -6, -7,
        "\u6fc0\u6d3b\u5b8c\u6574\u7248\u6e38\u620f\u540e\u5373\u53ef\u7ee7\u7eed\u7545\u73a9\u5168\u90e8\u5173\u5361\uff0c\u662f\u5426\u73b0\u5728\u8054\u7f51\u6fc0\u6d3b\uff1f",
        this, status.config.channelId, false, 240, 320, -1, -2);
  }

  public void onSuccess() {
  }

  public void onFailure() {
  }
}
