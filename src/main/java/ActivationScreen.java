/*
 * Runs a prompt-then-activate flow. start either reports success at once, when config is disabled,
 * or builds a MessageBox prompt, shows it on a MessageCanvas running in its own thread, and starts
 * an UpdateLoop thread that holds this screen. Soft-key commands arrive through dispatchCommand
 * and handleCommand, which step the prompt through button states: runStage calls activate, and
 * finishByState or the success state calls finish. activate fetches config.url, picks
 * config.message from codes in the response, records results in config, and may post channel
 * stats. finish stops the prompt, calls the callback, restores the return screen and persists
 * config.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ActivationScreen {
  private Display display;
  private MessageBox promptPage;
  private ActivationCallback callback;
  private HttpRequest request;
  public AppConfig config;
  public int modeOne = 1;
  public int modeZero = 0;

  /**
   * The mode is kept in a fresh AppConfig; it later becomes the prompt's buttonColumn and is
   * compared with modeOne and modeZero in activate.
   */
  public ActivationScreen(int mode) {
    System.out.println("Playact V2.0.4");
    config = new AppConfig();
    config.mode = mode;
  }

  public void start(Display display, Displayable displayable, int softLeft, int softRight, String text,
      ActivationCallback callback, String channelId, boolean mirrored, int width, int height,
      int keyUp, int keyDown) {
    // When config is disabled no display, callback or prompt is stored, so nothing that reads
    // promptPage may run for this screen.
    if (!config.enabled) {
      callback.onSuccess();
    } else {
      this.display = display;
      config.returnScreen = displayable;
      this.callback = callback;
      config.setChannelId(channelId);
      promptPage = new MessageBox(width, height, text, 0);
      promptPage.keySoftLeft = softLeft;
      promptPage.keySoftRight = softRight;
      promptPage.mirrored = mirrored;
      promptPage.titleText = "\u63d0\u793a";
      promptPage.buttonColumn = config.mode;
      promptPage.keyUp = keyUp;
      promptPage.keyDown = keyDown;
      // launch runs after every prompt field is set, so the canvas and update threads only see a
      // fully configured prompt.
      launch();
    }
  }

  /**
   * Only the first call (callCount 0) reads settings, and it returns true only when successKey
   * holds "1300"; every later call returns GlobalState.lastResult, which activate also sets to
   * true on success.
   */
  public boolean isActivated() {
    if (!config.enabled) {
      return true;
    }
    boolean z1 = false;
    if (GlobalState.callCount == 0) {
      if (config.readStatus(config.successKey).equals("1300")) {
        z1 = true;
      }
      if (!z1) {
        config.readStatus(config.failKey).equals("1301");
        try {
          // Any other outcome deletes the failKey entry, ignoring errors, so a stored "1301" never
          // counts as activated on a later start.
          config.settings.deleteEntry(config.failKey);
        } catch (Exception e2) {
        }
        z1 = false;
      }
      GlobalState.lastResult = z1;
    } else {
      z1 = GlobalState.lastResult;
    }
    GlobalState.callCount++;
    return z1;
  }

  private void launch() {
    MessageCanvas lp = new MessageCanvas(promptPage);
    new Thread(lp).start();
    display.setCurrent(lp);
    new Thread(new UpdateLoop(this)).start();
  }

  private void finish() {
    // running is cleared before the callback, so the prompt is marked stopped whatever the
    // callback does.
    promptPage.running = false;
    System.gc();
    if (callback != null) {
      if (config.activated) {
        callback.onSuccess();
      } else {
        callback.onFailure();
      }
    }
    if (config.returnScreen != null) {
      display.setCurrent(config.returnScreen);
    }
    // State is saved last, after the callback and the screen switch.
    persistState();
  }

  public void persistState() {
    config.saveState();
  }

  /**
   * mirrored swaps the soft keys: unmirrored, left runs the stage and right finishes; mirrored,
   * the reverse. Any other key code is ignored.
   */
  private void handleCommand(int command) {
    if (command == promptPage.keySoftLeft) {
      if (promptPage.mirrored) {
        finishByState();
      } else {
        runStage();
      }
    } else if (command == promptPage.keySoftRight) {
      if (promptPage.mirrored) {
        runStage();
      } else {
        finishByState();
      }
    }
  }

  /**
   * Button states: 0 (initial) and 3 (failed) start an activation; 1 (waiting) does nothing; 2
   * (succeeded) finishes. activate runs on the calling thread, so state 1 and its text show only
   * while it blocks.
   */
  private void runStage() {
    switch (promptPage.buttonIndex) {
      case 0:
      case 3:
        config.clearState();
        promptPage.setButtonAndText(1, "\u6e38\u620f\u8054\u7f51\u6fc0\u6d3b\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85...");
        promptPage.titleText = "\u63d0\u793a";
        config.activated = activate(1);
        promptPage.sliderPos = 0;
        if (config.activated) {
          promptPage.setButtonAndText(2, config.getMessage());
          break;
        }
        promptPage.setButtonAndText(3, config.getMessage());
        break;
      case 2:
        finish();
        break;
    }
  }

  /**
   * Only states 0 and 3 finish here; in states 1 and 2 this key is ignored.
   */
  private void finishByState() {
    switch (promptPage.buttonIndex) {
      case 0:
        finish();
        break;
      case 3:
        finish();
        break;
    }
  }

  /**
   * Exceptions from the client are not caught here but in activate, which turns them into a
   * failure message.
   */
  private String fetchResponse(String s) {
    HttpClient client = new HttpClient();
    request = new HttpRequest(0);
    request.setUrl(s);
    client.execute(request);
    return request.response;
  }

  /**
   * Posts the channel id and URL-encoded user agent to channelUrl; returns true and stores "1"
   * under saveKey only when the response contains "200", and false on any exception.
   */
  private boolean reportChannel() {
    try {
      HttpClient client = new HttpClient();
      request = new HttpRequest(0);
      request.setUrl(config.channelUrl);
      request.method = "POST";
      String c1 = config.channelId;
      // Example: id "ABCD1234" becomes "ABCD" followed by the fixed suffix "0007000c0006000a".
      if (config.countStats) {
        try {
          c1 = new StringBuffer().append(c1.substring(0, 4)).append("0007000c0006000a").toString();
        } catch (Exception e2) {
          // keep the full id
        }
      }
      request.body = new StringBuffer().append("id=").append(c1).append("&").append("ua=").append(UrlEncoder.encode(request.userAgent, "UTF-8"))
          .toString();
      config.log(new StringBuffer().append("channel url :").append(config.channelUrl).toString());
      config.log(new StringBuffer().append("Value :").append(request.body).toString());
      config.log(new StringBuffer().append("ua:").append(request.userAgent).toString());
      try {
        config.log(new StringBuffer().append("ua:").append(System.getProperty("microedition.platform")).toString());
      } catch (Exception e) {
        config.log("err: get ua error");
      }
      client.execute(request);
      if (request.response.indexOf("200") <= -1) {
        return false;
      }
      config.settings.saveEntry(config.saveKey, "1");
      return true;
    } catch (Exception e2) {
      e2.printStackTrace();
      return false;
    }
  }

  /**
   * Returns true only when the response has no "<?xml" and contains "1300" or "1301"; a network
   * error, an XML reply or any other reply leaves false with a failure message in config.message.
   */
  private boolean activate(int code) {
    boolean z1 = false;
    String s = null;
    promptPage.titleText = "\u63d0\u793a";
    config.log(new StringBuffer().append("url:").append(config.url).toString());
    try {
      s = fetchResponse(config.url);
    } catch (Exception e2) {
      e2.printStackTrace();
      config.message = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u5c1d\u8bd5\u91cd\u65b0\u6fc0\u6d3b!";
      config.log(new StringBuffer().append("err :").append(e2.getMessage()).toString());
      return z1;
    }
    config.log(new StringBuffer().append("info:").append(s).toString());
    if (s.indexOf("<?xml") == -1) {
      // Failure messages are chosen in order: "1874" first, then "1323" or "1316", then "9602",
      // else a general message.
      if (s.indexOf("1300") <= -1 && s.indexOf("1301") <= -1) {
        if (s.indexOf("1874") > -1) {
          config.message = "\u5bf9\u4e0d\u8d77,\u60a8\u7684\u7535\u8bdd\u5361\u4e0d\u652f\u6301\u6b64\u9879\u670d\u52a1\u3002";
        } else if (s.indexOf("1323") <= -1 && s.indexOf("1316") <= -1) {
          if (s.indexOf("9602") > -1) {
            config.message = "\u8bf7\u60a8\u4f7f\u7528CMWAP\u65b9\u5f0f\u8fde\u63a5\u7f51\u7edc\u3002";
          } else {
            config.message = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u5c1d\u8bd5\u91cd\u65b0\u6fc0\u6d3b\u3002";
          }
        } else {
          config.message = "\u60a8\u6ca1\u6709\u5b9a\u5236\u8be5\u4e1a\u52a1,\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u3002";
        }
      } else {
        // "1300" takes precedence; for example a reply holding both "1300" and "1301" records only
        // the success key.
        if (s.indexOf("1300") > -1) {
          if (config.mode == modeOne) {
            config.message = "\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002";
          }
          if (config.mode == modeZero) {
            config.message = "\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f";
          }
          config.record(config.successKey, "1300", config.debug);
        } else {
          config.record(config.failKey, "1301", config.debug);
          if (config.mode == modeOne) {
            config.message = "\u6fc0\u6d3b\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002";
          }
          if (config.mode == modeZero) {
            config.message = "\u6fc0\u6d3b\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002";
          }
        }
        // saveKey is reset to "0" first, so it reads "1" only after reportChannel succeeds; report
        // errors never change the activation result.
        if (config.countStats || s.indexOf("1300") > -1) {
          config.record(config.saveKey, "0", config.debug);
          try {
            boolean z2 = reportChannel();
            config.log(new StringBuffer().append("\u6e20\u9053\u7edf\u8ba1\uff1a").append(z2).toString());
          } catch (Exception e) {
            config.log(new StringBuffer().append("\u6e20\u9053\u7edf\u8ba1\uff1a\u5f02\u5e38").append(e.getMessage())
                .toString());
          }
        }
        z1 = true;
        GlobalState.lastResult = z1;
      }
    } else {
      config.message = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u5c1d\u8bd5\u91cd\u65b0\u6fc0\u6d3b\u3002";
    }
    request = null;
    return z1;
  }

  /**
   * Static access points that let code holding a screen read its prompt and send it key commands.
   */
  static MessageBox getPromptPage(ActivationScreen screen) {
    return screen.promptPage;
  }

  static void dispatchCommand(ActivationScreen screen, int command) {
    screen.handleCommand(command);
  }
}
