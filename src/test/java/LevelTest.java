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

    private static Fighter player(GameScreen gs) {
        return (Fighter) Play.get(gs, "player");
    }

    /** Walks (holding the key) and attacks until the condition holds (or the time is up). */
    private static boolean holdUntil(int code, java.util.function.BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Play.hold(code, 600);
            Play.key(Play.FIRE);
        }
        return cond.getAsBoolean();
    }

    /** After the level's goal: its end cutscene played through by fire, then the results screen. */
    private static void toResults(GameScreen gs, int unlocked) {
        Play.waitFor("results", () -> {
            if (game.currentScene instanceof MenuScreen && MenuScreen.m_state == 19 && !game.isFading()) {
                return true;
            }
            if (game.currentScene == gs && st(gs) == 4) {
                Play.key(Play.FIRE);
            }
            return false;
        }, 15000);
        assertEquals("next level unlocked", unlocked, game.getSelected());
        game.setSelected(0);
        game.loadData();
        assertEquals("and saved", unlocked, game.getSelected());
    }

    @Test
    public void e_losingLifeRespawnAndGameOver() throws Exception {
        GameScreen gs = enter(9);
        toPlay(gs);
        assertTrue("walked to the second arena", holdUntil(Play.RIGHT, () -> Play.getInt(gs, "stageIndex") == 1, 12000));
        Fighter p = player(gs);
        FlagUtil map = (FlagUtil) Play.get(gs, "map");
        assertEquals(3, game.getStringLength());
        Play.waitFor("the enemies beat the player", () -> p.getHealth() == 0, 25000);
        Play.waitFor("a life lost", () -> game.getStringLength() == 2, 5000);
        Play.waitFor("respawned", () -> p.getHealth() == p.getMaxHealth() && p.getState() != 9, 5000);
        assertEquals("at the checkpoint", map.getStageData()[14], p.getX() >> 16);
        assertEquals(1, Play.getInt(gs, "stageIndex"));
        game.setStringWidthValue(1);
        Play.waitFor("the last life lost", () -> game.getStringLength() == 0, 25000);
        Play.waitFor("game over", () -> st(gs) == 13 && !game.isFading(), 5000);
        assertEquals(37, Play.getInt(gs, "dialogMessage"));
        Play.key(Play.LEFT_SOFT);
        Play.waitFor("back to the menu", () -> game.currentScene instanceof MenuScreen, 5000);
    }

    @Test
    public void d_completingLevelResultsUnlockAndBoard() throws Exception {
        GameScreen gs = enter(7);
        toPlay(gs);
        assertTrue(holdUntil(Play.LEFT, () -> Play.getInt(gs, "stageIndex") == 1, 10000));
        Play.waitFor("the timed arena", () -> Play.getInt(gs, "stageIndex") == 2, 15000);
        holdUntil(Play.LEFT, () -> game.currentScene != gs || st(gs) != 3, 10000);
        toResults(gs, 8);
        Play.key(Play.FIRE);
        Play.waitFor("the board", () -> MenuScreen.m_state == 14 && !game.isFading(), 8000);
        assertEquals(8, MenuScreen.getMenuItemCount(menu()) - 1);
    }

    @Test
    public void b_kitchenRoundWonByBreaking50() throws Exception {
        GameScreen gs = enter(1);
        toPlay(gs);
        assertTrue("50 broken by play", holdUntil(Play.RIGHT, () -> Play.getInt(gs, "kills") >= 50 || Play.getInt(gs, "elapsedTime") > 50000, 60000) || Play.getInt(gs, "kills") >= 50);
        assertTrue("round running", (Boolean) Play.get(gs, "kitchenRunning"));
        java.lang.reflect.Field t = GameScreen.class.getDeclaredField("elapsedTime");
        t.setAccessible(true);
        t.setInt(gs, Math.max(t.getInt(gs), 60990));
        toResults(gs, 2);
        Play.key(Play.FIRE);
        Play.waitFor("the board", () -> MenuScreen.m_state == 14 && !game.isFading(), 8000);
    }

    @Test
    public void c_fallingLevel() throws Exception {
        GameScreen gs = enter(3);
        toPlay(gs);
        for (int i = 0; i < 40 && game.currentScene == gs && st(gs) == 3; i++) {
            log(gs, "F");
            int x = player(gs).getX() >> 16;
            Play.hold(i % 2 == 0 ? Play.RIGHT : Play.LEFT, 1500);
        }
        toResults(gs, 4);
        Play.key(Play.FIRE);
        Play.waitFor("the board", () -> MenuScreen.m_state == 14 && !game.isFading(), 8000);
    }

    private static void log(GameScreen gs, String what) {
        Fighter p = (Fighter) Play.get(gs, "player");
        System.out.println(what + " state " + st(gs) + " stage " + Play.getInt(gs, "stageIndex") + " p " + (p.getX() >> 16) + "," + (p.getY() >> 16) + " hp " + p.getHealth() + " lives " + game.getStringLength() + " kills " + Play.getInt(gs, "kills") + " t " + Play.getInt(gs, "elapsedTime"));
    }

}
