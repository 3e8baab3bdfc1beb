import javax.microedition.midlet.MIDlet;

public class MonkeyApp extends MIDlet {
   public static boolean billingEnabled = true;
   public static boolean altChannel = false;
   public static boolean fullVersion = false;
   private boolean started = false;

   protected void startApp() {
      // startApp runs again after a pause; this flag makes sure the canvas and splash are created
      // only once.
      if(!this.started) {
         this.started = true;
         GameCanvas.create(this);
         GameCanvas canvas = GameCanvas.getInstance();
         canvas.purchase = new Purchase(this, canvas);
         new SplashCanvas(this, canvas, canvas, -6, -7, 240, 320, "audio/midi");
      }

   }

   protected void pauseApp() {
      GameCanvas.getInstance().pauseGame();
   }

   protected void destroyApp(boolean unconditional) {
      GameCanvas.getInstance().stopGame();
   }

   public String readProperty(String key) {
      return this.getAppProperty(key);
   }

   public void openUrl(String url) {
      try {
         // Failures of platformRequest are ignored.
         this.platformRequest(url);
      } catch (Exception e) {
         ;
      }

   }
}
