import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Losing, completing levels (the kitchen round, the falling level, the last level's ending) by play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    private static GameCanvas game;
    /**
     * Same column order as MenuScreen.m_gotoTable, so column d is pressed as DIRS[d].
     */
    private static final int[] DIRS = {Play.UP, Play.RIGHT, Play.DOWN, Play.LEFT};

    private static short[] menu() {
        return (short[]) Play.get(game.currentScene, "m_menuData");
    }

    /** Walks the level board to the node along its paths (MenuScreen.m_gotoTable: up, right, down, left). */
    private static void walkTo(int target) {
        // At most 12 steps; each pass makes one move and recomputes the route from where the
        // marker landed.
        for (int n = 0; n < 12 && MenuScreen.getSelectedIndex(menu()) != target; n++) {
            Play.waitFor("the marker on a node", () -> Play.onBoardNode(game.currentScene), 5000);
            int from = MenuScreen.getSelectedIndex(menu());
            // first[n] is the direction of the first step on a shortest path from `from` to n, or
            // -1 if n is unreached. There are at most 10 nodes. `from` is marked 4 so it is never
            // queued again. An unreachable target leaves -1, and DIRS[-1] throws.
            int[] first = new int[10];
            java.util.Arrays.fill(first, -1);
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(from);
            first[from] = 4;
            while (!queue.isEmpty()) {
                int at = queue.poll();
                for (int d = 0; d < 4; d++) {
                    int to = MenuScreen.m_gotoTable[at][d];
                    // Negative entries are no path. Nodes above getSelected() are locked and
                    // cannot be walked through.
                    if (to >= 0 && to <= game.getSelected() && first[to] < 0) {
                        // A direct neighbour of `from` records its own direction; deeper nodes
                        // inherit their parent's first step.
                        first[to] = at == from ? d : first[at];
                        queue.add(to);
                    }
                }
            }
            Play.key(DIRS[first[target]]);
            // The next step waits until the marker has left `from` and settled on a node.
            Play.waitFor("board move", () -> MenuScreen.getSelectedIndex(menu()) != from && Play.onBoardNode(game.currentScene), 5000);
        }
    }

    /** Progress set through the game's own save, then Continue, the board, the level started and played into. */
    private static GameScreen enter(int level) throws Exception {
        // Started once and shared by all tests of the class, which run in name order.
        if (game == null) {
            Play.start();
            Play.waitFor("the splash", () -> Play.current() instanceof SplashCanvas, 5000);
            Play.game.setSelected(1);
            game = Play.toMainMenu();
            Play.pay();
        }
        // Presses FIRE until the main menu (9) or the board (14) shows with no fade, since an
        // earlier test may leave either.
        Play.waitFor("menu", () -> {
            if (game.currentScene instanceof MenuScreen && (MenuScreen.m_state == 9 || MenuScreen.m_state == 14)) {
                return !game.isFading();
            }
            Play.key(Play.FIRE);
            return false;
        }, 15000);
        // Saved before Continue, so the board opens nodes up to `level`.
        game.setSelected(level);
        game.saveData();
        if (MenuScreen.m_state == 9) {
            Play.key(Play.FIRE);
            Play.waitFor("board", () -> MenuScreen.m_state == 14 && !game.isFading(), 6000);
        }
        walkTo(level);
        Play.waitFor("game", () -> {
            if (game.currentScene instanceof GameScreen) {
                return true;
            }
            Play.key(Play.FIRE);
            return false;
        }, 8000);
        GameScreen gs = (GameScreen) game.currentScene;
        assertEquals(level, game.getSelectedLevel());
        // Playing means state 3 and not paused; FIRE skips whatever comes before.
        Play.waitFor("play", () -> {
            if (st(gs) == 3 && !(Boolean) Play.get(gs, "paused")) {
                return true;
            }
            Play.key(Play.FIRE);
            return false;
        }, 30000);
        return gs;
    }

    private static int st(GameScreen gs) {
        return Play.getInt(gs, "state");
    }

    private static Fighter player(GameScreen gs) {
        return (Fighter) Play.get(gs, "player");
    }

    /** Plays until the condition holds: walks on (turning where it is stuck), jumps, and fights the nearest enemy. */
    private static boolean playUntil(GameScreen gs, int dir, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        int lastX = -1, stuck = 0;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Fighter p = player(gs);
            // Outside play (another scene or state), FIRE advances. The walking direction is kept.
            if (game.currentScene != gs || st(gs) != 3) {
                Play.key(Play.FIRE);
                continue;
            }
            Fighter enemy = null;
            for (Fighter f : gs.getFighters()) {
                // Positions are 16.16 fixed point, so 48 << 16 is 48 pixels. The target is the
                // horizontally nearest live, in-use team-2 fighter within 48 px vertically.
                if (f.isInUse() && f.getTeam() == 2 && f.isAlive() && Math.abs(f.getY() - p.getY()) < 48 << 16
                        && (enemy == null || Math.abs(f.getX() - p.getX()) < Math.abs(enemy.getX() - p.getX()))) {
                    enemy = f;
                }
            }
            if (enemy != null && Math.abs(enemy.getX() - p.getX()) < 120 << 16) {
                int toward = enemy.getX() < p.getX() ? Play.LEFT : Play.RIGHT;
                // Beyond 40 px it walks for 120 ms; closer, a 20 ms nudge just faces the enemy
                // before two hits.
                Play.hold(toward, Math.abs(enemy.getX() - p.getX()) > 40 << 16 ? 120 : 20);
                Play.key(Play.FIRE);
                Play.key(Play.FIRE);
                continue;
            }
            int x = p.getX() >> 16;
            // If x has not changed since the last pass, odd counts jump and even counts turn
            // round. For example 1 jumps, 2 turns, 3 jumps again.
            if (x != lastX) {
                stuck = 0;
            } else if (++stuck % 2 == 0) {
                dir = dir == Play.RIGHT ? Play.LEFT : Play.RIGHT;
            } else {
                Play.key(Play.FIRE);
                Play.key(Play.UP);
            }
            lastX = x;
            Play.hold(dir, 400);
            Play.key(Play.FIRE);
        }
        return cond.getAsBoolean();
    }

    /** After the level's goal: its end cutscene played through, the results screen, the next level saved. */
    private static void toResults(GameScreen gs, int unlocked, long ms) {
        Play.waitFor("results", () -> {
            // Results are state 19. In the level, state 4 is skipped with FIRE.
            if (game.currentScene instanceof MenuScreen && MenuScreen.m_state == 19 && !game.isFading()) {
                return true;
            }
            if (game.currentScene == gs && st(gs) == 4) {
                Play.key(Play.FIRE);
            }
            return false;
        }, ms);
        assertEquals("next level unlocked", unlocked, game.getSelected());
        // Zeroing before the load proves the value came from the save.
        game.setSelected(0);
        game.loadData();
        assertEquals("and saved", unlocked, game.getSelected());
    }

    private static void toBoard() {
        Play.key(Play.FIRE);
        Play.waitFor("the board", () -> MenuScreen.m_state == 14 && !game.isFading(), 8000);
        // The board has one node per open level, so its item count is getSelected() + 1.
        assertEquals(game.getSelected(), MenuScreen.getMenuItemCount(menu()) - 1);
    }

    @Test
    public void a_firstLevelItsKillCountStageTakenSlowly() throws Exception {
        GameScreen gs = enter(0);
        assertTrue("into the kill-count stage", playUntil(gs, Play.RIGHT, () -> Play.getInt(gs, "stageIndex") == 1, 60000));
        // FIRE is pressed only outside play, so the player stands still until elapsedTime reaches
        // 10000.
        Play.waitFor("ten seconds looking round before going on", () -> {
            if (st(gs) != 3) {
                Play.key(Play.FIRE);
            }
            return Play.getInt(gs, "elapsedTime") >= 10000;
        }, 40000);
        assertTrue("the level played through", playUntil(gs, Play.RIGHT, () -> game.currentScene != gs, 90000));
        toResults(gs, 1, 10000);
        toBoard();
    }

    @Test
    public void a_kitchenRoundWonByBreaking50() throws Exception {
        GameScreen gs = enter(1);
        for (long end = System.currentTimeMillis() + 40000; gs.kills < 50 && System.currentTimeMillis() < end; ) {
            Play.hold(Play.RIGHT, 300);
            Play.key(Play.FIRE);
            Play.key(Play.FIRE);
            Play.key(Play.FIRE);
        }
        assertTrue("50 broken", gs.kills >= 50);
        // kitchenRunning still true shows the 50 were reached within the round.
        assertTrue("within the round", (Boolean) Play.get(gs, "kitchenRunning"));
        toResults(gs, 2, 70000);
        toBoard();
    }

    @Test
    public void b_fallingLevelToTheBottom() throws Exception {
        GameScreen gs = enter(3);
        int top = player(gs).getY();
        assertTrue("reached the goal", playUntil(gs, Play.RIGHT, () -> game.currentScene != gs || st(gs) != 3, 90000));
        // Y grows downward: this is a fall of more than 1000 px.
        assertTrue("fell down the shaft", player(gs).getY() - top > 1000 << 16);
        toResults(gs, 4, 20000);
        toBoard();
    }

    @Test
    public void e_losingLifeRespawnAndGameOver() throws Exception {
        GameScreen gs = enter(9);
        assertTrue("walked to the second arena", playUntil(gs, Play.RIGHT, () -> Play.getInt(gs, "stageIndex") == 1, 30000));
        Fighter p = player(gs);
        // Stage records are 10 shorts each; stages[14] is the start x of stage 1 (1 * 10 + 4).
        short[] stages = ((FlagUtil) Play.get(gs, "map")).getStageData();
        assertEquals(3, game.getLives());
        Play.waitFor("the enemies beat the player", () -> p.getHealth() == 0, 30000);
        Play.waitFor("a life lost and a respawn", () -> game.getLives() == 2 && p.getHealth() == p.getMaxHealth() && p.getState() != 9, 8000);
        assertEquals("at the checkpoint", stages[14], p.getX() >> 16);
        Play.waitFor("the last life lost", () -> game.getLives() == 0, 60000);
        Play.waitFor("game over", () -> st(gs) == 13 && !game.isFading(), 8000);
        assertEquals(37, Play.getInt(gs, "dialogMessage"));
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("back to the menu", () -> game.currentScene instanceof MenuScreen, 8000);
        assertEquals(9, game.getSelected());
    }

    @Test
    public void d_completingLevelsAndTheEnding() throws Exception {
        GameScreen gs = enter(7);
        // The drop block is the first in-use prop with stateCode 74. Its stats[5] turns non-zero
        // once it is touched.
        Projectile block = java.util.Arrays.stream(gs.getProps())
            .filter(p -> p.isInUse() && Play.getInt(p, "stateCode") == 74).findFirst().get();
        int[] blockStats = (int[]) Play.get(block, "stats");
        int top = block.getY();
        assertTrue("the drop block touched", playUntil(gs, Play.LEFT, () -> blockStats[5] != 0, 20000));
        Play.waitFor("and it falls", () -> block.getY() > top + (32 << 16), 5000);
        assertTrue("level 8 played through", playUntil(gs, Play.LEFT, () -> game.currentScene != gs, 60000));
        toResults(gs, 8, 5000);
        toBoard();
        GameScreen last = enter(9);
        ((FlagUtil) Play.get(last, "map")).getStageData()[9] = 1;
        assertTrue("the first arena ends with a cutscene", playUntil(last, Play.RIGHT, () -> Play.getInt(last, "stageIndex") == 1, 60000));
        Object cutscene = Play.get(last, "cutscene");
        Play.waitFor("play in the next arena", () -> {
            if (st(last) == 4) {
                Play.key(Play.FIRE);
            }
            return st(last) == 3 && Play.getInt(last, "pendingCutscene") == -1 && !(Boolean) Play.get(last, "curtainActive");
        }, 15000);
        // The same object afterwards means the cutscene was not started a second time.
        assertSame("that cutscene played once", cutscene, Play.get(last, "cutscene"));
        assertTrue("the last level played through", playUntil(last, Play.RIGHT, () -> game.currentScene != last, 240000));
        toResults(last, 10, 5000);
        // FIRE on the results after the last level leads to the ending (state 20).
        Play.key(Play.FIRE);
        Play.waitFor("the ending", () -> MenuScreen.m_state == 20, 8000);
    }
}
