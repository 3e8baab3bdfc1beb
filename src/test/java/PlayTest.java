import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void a_explore() throws Exception {
        Play.start();
        Play.waitFor("the splash", () -> Play.current() instanceof SplashCanvas, 5000);
        Play.game.setSelected(2);
        GameCanvas game = Play.toMainMenu();
        Play.pay();
        Play.key(Play.FIRE);
        Play.waitFor("board", () -> MenuScreen.m_state == 14, 5000);
        Play.key(Play.RIGHT);
        Play.sleep(1500);
        Play.key(Play.UP);
        Play.sleep(1500);
        Play.key(Play.FIRE);
        Play.waitFor("game", () -> game.currentScene instanceof GameScreen, 5000);
        Object gs = game.currentScene;
        Play.waitFor("loaded", () -> Play.getInt(gs, "tick") == 100, 15000);
        Play.key(Play.FIRE);
        Play.waitFor("play", () -> { if (Play.getInt(gs, "state") == 3) return true; Play.key(Play.FIRE); Play.sleep(300); return false; }, 10000);
        Widget[] actors = (Widget[]) Play.get(gs, "actors");
        Fighter p = (Fighter) Play.get(gs, "player");
        Fighter e = null;
        for (Widget w : actors) if (w instanceof Fighter && w != p && w.isInUse()) e = (Fighter) w;
        press(Play.RIGHT);
        for (int i = 0; i < 60; i++) {
            Play.sleep(150);
            int d = (e.getX() - p.getX()) >> 16;
            System.out.println("p " + (p.getX() >> 16) + "," + (p.getY() >> 16) + " ps " + p.selectedIndex + " hp " + p.getHealth() + " e " + (e.getX() >> 16) + " hp " + e.getHealth() + " st " + e.selectedIndex);
            if (Math.abs(d) < 40) Play.key(Play.FIRE); else if (i % 3 == 0) Play.key(Play.UP);
        }
        release(Play.RIGHT);
    }

    private static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    private static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }
}
