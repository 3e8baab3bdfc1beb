import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** An interruption, then the pause menu. Left soft key confirms, the right one goes back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static GameCanvas game;
    static GameScreen screen;

    @Test
    public void b_pauseMenuResumeOptionsHelpRestartQuit() {
        pause();
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("resumed", () -> !paused() && state() == 3, 2000);

        pick(2);
        Play.waitFor("options", () -> state() == 12, 2000);
        boolean sound = game.getSoundPlayer().isSoundEnabled(), hints = game.isHintsOn();
        Play.key(Play.FIRE);
        Play.waitFor("sound toggled", () -> game.getSoundPlayer().isSoundEnabled() != sound, 2000);
        Play.key(Play.FIRE);
        Play.waitFor("and back", () -> game.getSoundPlayer().isSoundEnabled() == sound, 2000);
        assertFalse("the click of the toggle stopped with the sound", game.getSoundPlayer().isPlayingSound(8));
        Play.moveIn(() -> (short[]) Play.get(screen, "optionsMenu"), Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitFor("hints toggled", () -> game.isHintsOn() != hints, 2000);
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("back in the pause menu", () -> state() == 3 && paused(), 2000);

        pick(3);
        Play.waitFor("help", () -> state() == 11, 2000);
        assertTrue("help has pages", Play.getInt(game, "pageCount") > 1);
        Play.key(Play.RIGHT);
        Play.waitFor("next help page", () -> Play.getInt(game, "currentPage") == 2, 2000);
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("back in the pause menu", () -> state() == 3 && paused(), 2000);

        Fighter player = (Fighter) Play.get(screen, "player");
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("resumed", () -> !paused(), 2000);
        walkPast(player, player.getX() + (30 << 16), "walked on");
        pause();
        int walked = player.getX();
        pick(1);
        Play.waitFor("restart dialog", () -> state() == 13, 2000);
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("dialog refused", () -> state() == 3 && paused(), 2000);
        assertEquals("not restarted", walked, player.getX());
        pick(1);
        Play.waitFor("restart dialog", () -> state() == 13, 2000);
        Play.key(Play.LEFT_SOFT);
        Play.waitFor("restarted at the start", () -> !paused() && player.getX() < walked - (20 << 16), 2000);
        toState3();

        pick(4);
        Play.waitFor("quit dialog", () -> state() == 13, 2000);
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("dialog refused", () -> state() == 3 && paused(), 2000);
        pick(4);
        Play.waitFor("quit dialog", () -> state() == 13, 2000);
        Play.key(Play.LEFT_SOFT);
        Play.waitFor("the main menu", () -> game.currentScene instanceof MenuScreen, 5000);
    }

    @Test
    public void a_hidingPausesShowingAsksForAKeyThenPlayGoesOn() throws Exception {
        toPlay();
        Fighter player = (Fighter) Play.get(screen, "player");
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        Play.waitFor("hidden", () -> game.isPaused() && paused(), 3000);
        int x = player.getX();
        Play.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(game);
        Play.waitFor("shown", () -> !game.isPaused(), 3000);
        Play.hold(Play.RIGHT, 300);
        assertTrue("still waiting for a key", paused() && player.getX() == x);
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("play goes on", () -> !paused() && state() == 3, 2000);
        walkPast(player, x, "moves again");
    }

    /** The level board's first level, its intro panel and cutscene passed. */
    private static void toPlay() throws Exception {
        game = Play.toMainMenu();
        Play.pay();
        Play.key(Play.FIRE);
        Play.waitFor("the level board", () -> MenuScreen.m_state == 14 && !game.isFading(), 5000);
        Play.key(Play.FIRE);
        Play.waitFor("the level", () -> game.currentScene instanceof GameScreen, 5000);
        screen = (GameScreen) game.currentScene;
        toState3();
    }

    /** Past the intro panel and the cutscene pages. */
    private static void toState3() {
        Play.waitFor("play", () -> {
            if (state() == 3 && screen.isActive()) {
                return true;
            }
            if (Play.getInt(screen, "tick") == 100) {
                Play.key(Play.FIRE);
            }
            return false;
        }, 20000);
    }

    /** Walks right until the player is past x. */
    private static void walkPast(Fighter player, int x, String what) {
        Play.waitFor(what, () -> {
            Play.hold(Play.RIGHT, 100);
            return player.getX() > x;
        }, 5000);
    }

    /** Opens the pause menu and selects its n-th item. */
    private static void pick(int n) {
        if (!paused()) {
            pause();
        }
        while (MenuScreen.getSelectedIndex(screen.pauseMenu) != n) {
            Play.moveIn(() -> screen.pauseMenu, Play.DOWN);
        }
        Play.key(Play.FIRE);
    }

    private static void pause() {
        toState3();
        Play.key(Play.LEFT_SOFT);
        Play.waitFor("paused", () -> paused(), 2000);
    }

    private static boolean paused() {
        return (Boolean) Play.get(screen, "paused");
    }

    private static int state() {
        return Play.getInt(screen, "state");
    }
}
