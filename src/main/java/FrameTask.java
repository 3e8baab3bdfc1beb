import java.util.TimerTask;

final class FrameTask extends TimerTask {
   private final GameCanvas canvas;
   private long lastTime;

   FrameTask(GameCanvas canvas) {
      this.canvas = canvas;
      this.lastTime = System.currentTimeMillis();
   }

   public void run() {
      long now = System.currentTimeMillis();
      // Time is measured on every tick, even when paused, so resuming does not produce one large
      // delta.
      int elapsed = (int)(now - this.lastTime);
      this.lastTime = now;
      if(GameCanvas.getRunningFlag(this.canvas) && !GameCanvas.getPausedFlag(this.canvas)) {
         this.canvas.updateFrame(elapsed);
         // Skips the repaint while one is still pending so repaints do not pile up.
         if(!GameCanvas.isRepaintPending(this.canvas)) {
            GameCanvas.setRepaintPending(this.canvas, true);
            this.canvas.repaint();
         }
      }

   }
}
