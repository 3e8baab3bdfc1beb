import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    private static GameCanvas game;
    private static final int[] DIRS = {Play.UP, Play.RIGHT, Play.DOWN, Play.LEFT};

    private static short[] menu() {
        return (short[]) Play.get(game.currentScene, "m_menuData");
    }

    /** Walks the level board to the node by its paths (MenuScreen.m_gotoTable: up, right, down, left). */
    private static void walkTo(int target) {
        for (int n = 0; n < 12 && MenuScreen.getSelectedIndex(menu()) != target; n++) {
            int from = MenuScreen.getSelectedIndex(menu());
            int[] first = new int[10];
            java.util.Arrays.fill(first, -1);
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(from);
            first[from] = 4;
            while (!queue.isEmpty()) {
                int at = queue.poll();
                for (int d = 0; d < 4; d++) {
                    int to = MenuScreen.m_gotoTable[at][d];
                    if (to >= 0 && to <= game.getSelected() && first[to] < 0) {
                        first[to] = at == from ? d : first[at];
                        queue.add(to);
                    }
                }
            }
            Play.key(DIRS[first[target]]);
            Play.waitFor("board move", () -> Play.getInt(game.currentScene, "m_moveStep") >= Play.getInt(game.currentScene, "m_moveLimit"), 5000);
        }
    }

    /** From the main menu or the board: progress set to the level through the game's save, the level started. */
    private static GameScreen enter(int level) throws Exception {
        if (game == null) {
            Play.start();
            Play.waitFor("the splash", () -> Play.current() instanceof SplashCanvas, 5000);
            Play.game.setSelected(9);
            game = Play.toMainMenu();
            Play.pay();
        }
        Play.waitFor("menu", () -> game.currentScene instanceof MenuScreen && (MenuScreen.m_state == 9 || MenuScreen.m_state == 14) && !game.isFading(), 8000);
        game.setSelected(level);
        game.saveData();
        if (MenuScreen.m_state == 9) {
            for (int i = 0; i < 10 && MenuScreen.getSelectedCommand(menu()) != 22; i++) {
                Play.key(Play.DOWN);
            }
            Play.key(Play.FIRE);
            Play.waitFor("board", () -> MenuScreen.m_state == 14 && !game.isFading(), 6000);
        }
        walkTo(level);
        Play.key(Play.FIRE);
        Play.waitFor("game", () -> game.currentScene instanceof GameScreen, 6000);
        GameScreen gs = (GameScreen) game.currentScene;
        Play.waitFor("loaded", () -> Play.getInt(gs, "tick") == 100, 20000);
        assertEquals(level, game.getSelectedLevel());
        return gs;
    }

    private static int st(GameScreen gs) {
        return Play.getInt(gs, "state");
    }

    /** Plays on through intro panel and cutscenes (fire) until the level is in play. */
    private static void toPlay(GameScreen gs) {
        Play.waitFor("play", () -> {
            if (st(gs) == 3 && !(Boolean) Play.get(gs, "paused")) {
                return true;
            }
            Play.key(Play.FIRE);
            return false;
        }, 20000);
    }

    private static void log(GameScreen gs, String what) {
        Fighter p = (Fighter) Play.get(gs, "player");
        System.out.println(what + " state " + st(gs) + " stage " + Play.getInt(gs, "stageIndex") + " p " + (p.getX() >> 16) + "," + (p.getY() >> 16) + " hp " + p.getHealth() + " lives " + game.getStringLength() + " kills " + Play.getInt(gs, "kills") + " t " + Play.getInt(gs, "elapsedTime"));
    }

    @Test
    public void a_probe() throws Exception {
        GameScreen gs = enter(7);
        toPlay(gs);
        for (int i = 0; i < 30; i++) {
            log(gs, "L");
            Play.hold(Play.LEFT, 500);
        }
        for (Widget w : (Widget[]) Play.get(gs, "actors")) if (w != null && w.isInUse()) System.out.println(w.getClass().getName() + " type " + w.getType() + " at " + (w.getX() >> 16) + "," + (w.getY() >> 16) + " hp " + w.scrollX);
    }
}
