import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The level board, then a level played by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameScreen screen;
    static int failedSlot = -1;
    static short failedId;

    @Test
    public void a_boardWalksToAnUnlockedLevelAndStartsIt() throws Exception {
        Play.start();
        Play.waitFor("the splash", () -> Play.current() instanceof SplashCanvas, 5000);
        Play.game.setSelected(2);
        GameCanvas game = Play.toMainMenu();
        Play.pay();
        Play.key(Play.FIRE);
        Play.waitFor("the level board", () -> MenuScreen.m_state == 14 && !game.isFading(), 5000);
        Play.key(Play.RIGHT);
        Play.waitFor("level 2 reached", () -> boardLevel(game) == 1, 3000);
        Play.key(Play.UP);
        Play.waitFor("level 3 reached", () -> boardLevel(game) == 2, 3000);
        failFirstAnimationImage(2);
        Play.key(Play.FIRE);
        Play.waitFor("the level", () -> game.currentScene instanceof GameScreen, 5000);
        screen = (GameScreen) game.currentScene;
        assertEquals(2, game.getSelectedLevel());
        assertEquals("intro panel", 1, Play.getInt(screen, "state"));
    }

    @Test
    public void b_levelLoadsPlayerMovesJumpsAttacksAndHitsAnEnemy() {
        try {
            Play.waitFor("the animation images", () -> Play.getInt(screen, "tick") >= 25, 15000);
            int time = Play.getInt(screen, "stateTime");
            Play.waitFor("frames go on while an image fails to load", () -> Play.getInt(screen, "stateTime") > time + 500, 3000);
            assertTrue("loading waits for it", Play.getInt(screen, "tick") < 95);
        } finally {
            ItemIdTable.imageIds[failedSlot] = failedId;
        }
        Play.waitFor("the level loaded", () -> Play.getInt(screen, "tick") == 100, 15000);
        assertEquals("the panel waits for a key", 1, Play.getInt(screen, "state"));
        Play.waitFor("play", () -> {
            if (Play.getInt(screen, "state") == 3) {
                return true;
            }
            Play.key(Play.FIRE);
            return false;
        }, 10000);
        Fighter player = (Fighter) Play.get(screen, "player");
        Fighter enemy = null;
        for (Widget w : (Widget[]) Play.get(screen, "actors")) {
            if (w instanceof Fighter && w != player && w.isInUse()) {
                enemy = (Fighter) w;
            }
        }
        assertNotNull("an enemy on the stage", enemy);
        int x = player.getX(), y = player.getY();
        press(Play.RIGHT);
        Play.waitFor("moved right", () -> player.getX() > x + (10 << 16), 3000);
        release(Play.RIGHT);
        press(Play.UP);
        Play.waitFor("jumping off the ground", () -> player.currentState == Fighter.JUMP && player.getY() < y, 3000);
        release(Play.UP);
        Play.waitFor("landed", () -> player.currentState < Fighter.JUMP, 3000);
        int hp = enemy.getHealth();
        boolean attacked = false;
        press(Play.RIGHT);
        long end = System.currentTimeMillis() + 15000;
        for (int i = 0; System.currentTimeMillis() < end && enemy.getHealth() == hp; i++) {
            Play.sleep(100);
            if (Math.abs(enemy.getX() - player.getX()) < (40 << 16)) {
                attacked |= attack(player);
            } else if (i % 4 == 0) {
                Play.key(Play.UP);
            }
        }
        release(Play.RIGHT);
        assertTrue("attacked", attacked);
        assertTrue("the enemy was hit", enemy.getHealth() < hp);
    }

    /** The first animation image the level loads fails, as under low memory, until the test puts its id back. */
    private static void failFirstAnimationImage(int level) {
        int mask = GameScreen.levelTable[level][8] | GameScreen.levelTable[level][9];
        int id = -1;
        for (int i = 0; id < 0; i++) {
            if ((GameCanvas.imageGroupTable[2 * i + 1] & mask) != 0 && GameCanvas.imageGroupTable[2 * i] != GameScreen.levelTable[level][3]) {
                id = GameCanvas.imageGroupTable[2 * i];
            }
        }
        for (int k = 0; failedSlot < 0; k++) {
            if (ItemIdTable.imageIds[k] == id) {
                failedSlot = k;
            }
        }
        failedId = ItemIdTable.imageIds[failedSlot];
        ItemIdTable.imageIds[failedSlot] = -1;
    }

    private static int boardLevel(GameCanvas game) {
        Object board = game.currentScene;
        return Play.onBoardNode(board) ? MenuScreen.getSelectedIndex((short[]) Play.get(board, "m_menuData")) : -1;
    }

    /** Fire held until the attack state shows (sampled while the key is down); true when it was seen. */
    private static boolean attack(Fighter player) {
        press(Play.FIRE);
        boolean seen = false;
        for (long end = System.currentTimeMillis() + 2000; !seen && System.currentTimeMillis() < end; Play.sleep(5)) {
            seen = player.currentState == Fighter.ATTACK;
        }
        release(Play.FIRE);
        Play.sleep(80);
        return seen;
    }

    private static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    private static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }
}
