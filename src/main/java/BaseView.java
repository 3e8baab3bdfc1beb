import javax.microedition.lcdui.Graphics;

/**
 * A screen with lifecycle hooks. runFrame only calls onEnter, and isActive reports ready, which
 * subclasses set.
 */
public abstract class BaseView {
   GameCanvas game;
   int startState;
   int tick;
   boolean ready;

   public BaseView(GameCanvas game, int startState) {
      this.game = game;
      this.startState = startState;
   }

   public boolean isActive() {
      return this.ready;
   }

   public void runFrame() {
      this.onEnter();
   }

   public abstract void onEnter();

   public abstract void onInput(int keys, int softKey);

   public abstract void onTick(int elapsed);

   public abstract void onPaint(Graphics g);

   public abstract void onPause();

   public abstract void onExit();
}
