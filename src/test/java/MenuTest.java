import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.*;

/** Main menu, settings, help/about, exit and restart, played by keys; then the rules under them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared across tests, which run in name order; each starts from the main menu.
     */
    private static GameCanvas game;

    private static void atMenu() throws Exception {
        if (game == null) {
            game = Play.toMainMenu();
            Play.pay();
        }
        Play.waitFor("back at the main menu", () -> {
            if (MenuScreen.m_state == 9 && !game.isFading()) {
                return true;
            }
            // Right soft backs out of any page or dialog until the main menu (state 9) shows.
            Play.hold(Play.RIGHT_SOFT, 300);
            return false;
        }, 8000);
    }

    private static void state(int s) {
        Play.waitFor("menu state " + s, () -> MenuScreen.m_state == s && !game.isFading(), 6000);
    }

    private static short[] menu() {
        return (short[]) Play.get(game.currentScene, "m_menuData");
    }

    /** A key that turns the page, and the page it leads to seen. */
    private static void page(int key, int page, String what) {
        Play.key(key);
        Play.waitFor(what, () -> Play.getInt(game, "currentPage") == page, 2000);
    }

    /** Moves down the menu to the command and selects it with fire. */
    private static void choose(int command) {
        // At most 10 moves. The assertion fails if the command is not in the menu.
        for (int i = 0; i < 10 && MenuScreen.getSelectedCommand(menu()) != command; i++) {
            Play.moveIn(MenuTest::menu, Play.DOWN);
        }
        assertEquals(command, MenuScreen.getSelectedCommand(menu()));
        Play.key(Play.FIRE);
    }

    private static void loadSettings() throws Exception {
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("loadSettings");
        m.setAccessible(true);
        m.invoke(game);
    }

    @Test
    public void a_mainMenuMoveSelectContinueAndNewGame() throws Exception {
        atMenu();
        // Without progress, New game (23) comes first; with progress, Continue (22) is first.
        assertEquals("no progress: no Continue", 23, MenuScreen.getMenuItem(menu(), 0));
        int items = MenuScreen.getMenuItemCount(menu());
        int at = MenuScreen.getSelectedIndex(menu());
        Play.moveIn(MenuTest::menu, Play.DOWN);
        assertEquals((at + 1) % items, MenuScreen.getSelectedIndex(menu()));
        // at + 2 presses of UP from at + 1 pass item 0 and wrap to the last item.
        for (int i = 0; i <= at + 1; i++) {
            Play.moveIn(MenuTest::menu, Play.UP);
        }
        assertEquals("up wraps to the last item", items - 1, MenuScreen.getSelectedIndex(menu()));
        choose(23);
        state(14);
        assertEquals("board without progress: level 1 only", 1, MenuScreen.getMenuItemCount(menu()));
        Play.key(Play.RIGHT_SOFT);
        state(9);

        // The round trip through the state 8 dialog brings the main menu back, now built with
        // progress.
        game.setSelected(2);
        Play.key(Play.RIGHT_SOFT);
        state(8);
        Play.key(Play.RIGHT_SOFT);
        state(9);
        assertEquals("progress: Continue first", 22, MenuScreen.getMenuItem(menu(), 0));
        choose(22);
        state(14);
        assertEquals("three levels open", 3, MenuScreen.getMenuItemCount(menu()));
        Play.key(Play.RIGHT_SOFT);
        state(9);
        // New game with progress asks first (state 8, title 5). Right soft (No) keeps the
        // progress; left soft (Yes) clears it and opens the board.
        choose(23);
        state(8);
        assertEquals(5, Play.getInt(game.currentScene, "m_dialogTitleId"));
        Play.key(Play.RIGHT_SOFT);
        state(9);
        assertEquals("No keeps the progress", 2, game.getSelected());
        choose(23);
        state(8);
        Play.key(Play.LEFT_SOFT);
        state(14);
        assertEquals("Yes clears the progress", 0, game.getSelected());
        // Setting 5 before loading proves the 0 came from the store.
        game.setSelected(5);
        game.loadData();
        assertEquals("cleared progress saved", 0, game.getSelected());
        Play.key(Play.RIGHT_SOFT);
        state(9);
    }

    @Test
    public void b_settingsSoundHintsAndResetProgress() throws Exception {
        atMenu();
        game.setSelected(3);
        game.saveData();
        choose(25);
        state(10);
        boolean sound = game.getSoundPlayer().isSoundEnabled();
        boolean hints = game.isHintsOn();
        choose(47);
        Play.waitFor("sound toggled", () -> game.getSoundPlayer().isSoundEnabled() != sound, 2000);
        // The selection stays on sound after a toggle, so FIRE flips it back.
        Play.key(Play.FIRE);
        Play.waitFor("sound back", () -> game.getSoundPlayer().isSoundEnabled() == sound, 2000);
        choose(49);
        Play.waitFor("hints toggled", () -> game.isHintsOn() != hints, 2000);
        choose(54);
        state(8);
        Play.key(Play.RIGHT_SOFT);
        state(10);
        assertEquals("No keeps the progress", 3, game.getSelected());
        assertEquals(54, MenuScreen.getSelectedCommand(menu()));
        Play.key(Play.FIRE);
        state(8);
        Play.key(Play.LEFT_SOFT);
        state(10);
        game.loadData();
        assertEquals("reset progress saved", 0, game.getSelected());
        Play.key(Play.RIGHT_SOFT);
        state(9);
        assertEquals(25, MenuScreen.getSelectedCommand(menu()));
        // Hints are restored so later tests start with the same setting.
        game.setHintsOn(hints);
    }

    @Test
    public void c_helpAndAboutPagers() throws Exception {
        atMenu();
        choose(26);
        state(12);
        int pages = Play.getInt(game, "pageCount");
        assertTrue("help has pages", pages > 1);
        assertEquals(1, Play.getInt(game, "currentPage"));
        // LEFT on page 1 does nothing, so the following RIGHT must land on page 2.
        Play.key(Play.LEFT);
        page(Play.RIGHT, 2, "stops at the first page");
        for (int p = 3; p <= pages; p++) {
            page(Play.RIGHT, p, "page " + p);
        }
        // RIGHT on the last page does nothing, so LEFT must land on the page before it.
        Play.key(Play.RIGHT);
        page(Play.LEFT, pages - 1, "stops at the last page");
        Play.key(Play.RIGHT_SOFT);
        state(9);
        choose(24);
        state(13);
        assertEquals(1, Play.getInt(game, "currentPage"));
        assertTrue(Play.getInt(game, "pageCount") >= 1);
        Play.key(Play.RIGHT_SOFT);
        state(9);
        assertEquals(24, MenuScreen.getSelectedCommand(menu()));
    }

    @Test
    public void d_menuArrayHelpers() {
        short[] m = MenuScreen.createMenu(16);
        MenuScreen.setupMenu(m, 25);
        for (int i = 0; i < 16; i++) {
            MenuScreen.appendMenuItemWithFlag(m, 40 + i, i % 5 == 0);
        }
        assertEquals(16, MenuScreen.getMenuItemCount(m));
        for (int i = 0; i < 16; i++) {
            assertEquals("flag " + i, i % 5 == 0, MenuScreen.hasItemFlag(m, i));
        }
        MenuScreen.selectPrevious(m);
        assertEquals("previous wraps", 15, MenuScreen.getSelectedIndex(m));
        MenuScreen.selectNext(m);
        assertEquals("next wraps", 0, MenuScreen.getSelectedIndex(m));
        MenuScreen.selectCommand(m, (short) 47);
        assertEquals(47, MenuScreen.getSelectedCommand(m));
        // An unknown command selects index 0.
        MenuScreen.selectCommand(m, (short) 99);
        assertEquals("unknown command selects the first", 0, MenuScreen.getSelectedIndex(m));
        MenuScreen.setupMenu(m, 21);
        MenuScreen.appendMenuItem(m, 22);
        assertEquals(1, MenuScreen.getMenuItemCount(m));
        assertEquals(21, MenuScreen.getMenuTitle(m));
        assertFalse("a reused menu drops old flags", MenuScreen.hasItemFlag(m, 0));
    }

    @Test
    public void e_textWrappingWithBars() throws Exception {
        atMenu();
        short[] lines = new short[255];
        // lines[0] is the line count, then the start of each line. "ab|cd||e" gives 4 lines
        // starting at 0, 3, 6 and 7; each bar stays at the end of its line.
        TextRenderer.wrapText(TextBuffer.ofText("ab|cd||e", 0), lines, 1000, (short) '|');
        assertArrayEquals(new short[] {4, 0, 3, 6, 7}, java.util.Arrays.copyOf(lines, 5));

        TextBuffer words = TextBuffer.ofText("aaa bbb ccc", 0);
        int width = TextRenderer.textWidth(TextBuffer.ofText("aaa bbb", 0));
        // The width fits "aaa bbb" exactly, so the second line starts at 8, the "ccc".
        TextRenderer.wrapText(words, lines, width, (short) '|');
        assertArrayEquals("breaks at the space after a word that fits", new short[] {2, 0, 8},
            java.util.Arrays.copyOf(lines, 3));

        int pageWidth = Play.getInt(game, "pageWidth");
        TextBuffer help = TextRenderer.getText(61, null);
        TextRenderer.wrapText(help, lines, pageWidth, (short) '|');
        assertTrue(lines[0] > 10);
        for (int l = 1; l <= lines[0]; l++) {
            // The last line runs to the end of the text.
            int end = l < lines[0] ? lines[l + 1] : help.length;
            String line = new String(help.chars, lines[l], end - lines[l]);
            int bar = line.indexOf('|');
            assertTrue("'|' ends a line: " + line, bar < 0 || bar == line.length() - 1);
            String shown = bar < 0 ? line : line.substring(0, bar);
            assertTrue("fits: " + shown, TextRenderer.textWidth(TextBuffer.ofText(shown.trim(), 0)) <= pageWidth);
        }
    }

    @Test
    public void f_saveRecordsLayoutAndVersionCheck() throws Exception {
        atMenu();
        game.setSelected(4);
        game.setKitchenKills((short) 7);
        ((short[]) Play.get(game, "topScores"))[9] = 12;
        game.setHintsOn(false);
        game.setHiddenCharacter(true);
        assertTrue(game.saveData());
        assertTrue(game.saveSettings());
        game.resetScores();
        game.setHintsOn(true);
        game.loadData();
        loadSettings();
        assertEquals(4, game.getSelected());
        assertEquals(7, Play.getInt(game, "highestLevel"));
        assertEquals(12, ((short[]) Play.get(game, "topScores"))[9]);
        assertFalse(game.isHintsOn());
        assertTrue(game.isHiddenCharacter());

        for (String name : new String[] {"gamedata", "gamesett"}) {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            assertEquals(name + " holds one record", 1, rs.getNumRecords());
            byte[] rec = rs.getRecord(1);
            // The assertions below show that a record with byte 3 rewritten is rejected as an old
            // version. Loading it resets to defaults and writes those back.
            rec[3] = 8;
            rs.setRecord(1, rec, 0, rec.length);
            rs.closeRecordStore();
        }
        game.loadData();
        loadSettings();
        assertEquals("old version: progress reset", 0, game.getSelected());
        assertTrue("old version: settings reset", game.isHintsOn());
        assertFalse(game.isHiddenCharacter());
        game.setSelected(4);
        game.loadData();
        assertEquals("reset written back", 0, game.getSelected());

        // With the store gone, loading gives fresh progress and saveData creates the store again.
        RecordStore.deleteRecordStore("gamedata");
        game.setSelected(4);
        game.loadData();
        assertEquals("no store: fresh progress", 0, game.getSelected());
        assertTrue(game.saveData());
    }

    @Test
    public void x_exitWithProgressSavedAndMoreGamesPage() throws Exception {
        atMenu();
        // Command 188 opens state 22; right soft returns with the selection kept. Right soft on
        // the main menu asks to exit (state 8); Yes leads to state 23, whose right soft ends the
        // MIDlet.
        choose(188);
        state(22);
        Play.key(Play.RIGHT_SOFT);
        state(9);
        assertEquals(188, MenuScreen.getSelectedCommand(menu()));
        game.setSelected(6);
        boolean hints = game.isHintsOn();
        game.setHintsOn(!hints);
        Play.key(Play.RIGHT_SOFT);
        state(8);
        Play.key(Play.LEFT_SOFT);
        state(23);
        Play.key(Play.RIGHT_SOFT);
        Play.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MonkeyApp), 5000);
        // Memory is changed before loading, so the asserts prove the values were written on exit.
        game.resetScores();
        game.setHintsOn(hints);
        game.loadData();
        loadSettings();
        assertEquals("progress saved on exit", 6, game.getSelected());
        assertEquals("settings saved on exit", !hints, game.isHintsOn());
    }

    @Test
    public void y_progressAndSettingsSurviveRestart() throws Exception {
        if (game == null) {
            atMenu();
        }
        game.setSelected(5);
        game.setHintsOn(false);
        game.setHiddenCharacter(true);
        assertTrue(game.saveData() && game.saveSettings());
        // The MIDlet may already have ended in the exit test.
        if (MIDletBridge.getCurrentMIDlet() instanceof MonkeyApp) {
            MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext());
        }
        GameCanvas old = game;
        MenuScreen.m_state = 0; // a new VM would start the class afresh
        ((Common) Play.get(Common.class, "instance")).initMIDlet(true);
        Play.waitFor("a new canvas", () -> GameCanvas.getInstance() != old, 10000);
        game = GameCanvas.getInstance();
        assertEquals("progress loaded", 5, game.getSelected());
        assertFalse("hints stay off", game.isHintsOn());
        assertTrue(game.isHiddenCharacter());
        Play.introToMenu();
        assertEquals("Continue offered", 22, MenuScreen.getMenuItem(menu(), 0));
    }
}
