import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the real MIDlet in MicroEmulator's headless mode and plays it by keys. */
public class Play {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static GameCanvas game;

    /** Starts the MIDlet once per JVM (Surefire forks a JVM for each test class). */
    public static GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/monkey-properties.jad", "MonkeyApp"});
            waitFor("the canvas", () -> GameCanvas.getInstance() != null, 10000);
            game = GameCanvas.getInstance();
        }
        return game;
    }

    /** Start, answer the sound question (sound off), and wait for the main menu. */
    public static GameCanvas toMainMenu() {
        start();
        waitFor("the splash", () -> current() instanceof SplashCanvas, 5000);
        waitFor("the sound question", () -> !SplashCanvas.showLogo, 10000);
        key(RIGHT_SOFT);
        introToMenu();
        return game;
    }

    /** The intro, once it has faded in, skipped by a key to the main menu. */
    public static void introToMenu() {
        GameCanvas canvas = GameCanvas.getInstance();
        waitFor("the intro", () -> canvas.currentScene instanceof MenuScreen && MenuScreen.m_state == 18 && !canvas.isFading(), 20000);
        key(FIRE);
        waitFor("the main menu", () -> MenuScreen.m_state == 9 && !canvas.isFading(), 10000);
    }

    /** Writes the paid state the activation server would have written (the test's own call). */
    public static void pay() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("playact", true);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF("act_ok");
        out.writeUTF("1300");
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** A key pressed and released on the current screen, as the device sends it. */
    public static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sleep(80);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(80);
    }

    public static void hold(int code, int ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(80);
    }

    /** A key that moves the menu's selection, and the move seen (the menu read anew, as a scene may rebuild it). */
    public static void moveIn(java.util.function.Supplier<short[]> menu, int code) {
        int at = MenuScreen.getSelectedIndex(menu.get());
        key(code);
        waitFor("the selection moved", () -> MenuScreen.getSelectedIndex(menu.get()) != at, 2000);
    }

    /** The level board's marker rests on a node (no move under way). */
    public static boolean onBoardNode(Object board) {
        return getInt(board, "m_moveStep") >= getInt(board, "m_moveLimit");
    }

    public static void waitFor(String what, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field the game keeps private. */
    public static Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }
}
