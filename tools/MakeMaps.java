import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the ten level maps (resources 52..61) and the parallax layers (62..64) in the format FlagUtil reads.
 * Run from /work/main: java tools/MakeMaps.java
 * Tiles: 1 ground, 2 ground top, 3 platform, 4 wall, 5..7 scenery. Cell flags: 1 solid, 4 platform, 8 unsafe.
 */
public class MakeMaps {

    static final String SRC = "src/main/java/";
    static short[] cutsceneAnimIds, cutsceneTextIds;
    static String[] paths;

    public static void main(String[] args) throws IOException {
        String keys = Files.readString(Path.of(SRC + "KeyTables.java"));
        cutsceneAnimIds = table(keys, "cutsceneAnimIds");
        cutsceneTextIds = table(keys, "cutsceneTextIds");
        // Collects every quoted "/name" in ResourceTables.java in order of appearance.
        // paths[resId] relies on that order matching the resource ids, and only lowercase letters
        // after the slash are matched.
        Matcher m = Pattern.compile("\"(/[a-z]+)\"").matcher(Files.readString(Path.of(SRC + "ResourceTables.java")));
        List<String> p = new ArrayList<>();
        while (m.find()) {
            p.add(m.group(1));
        }
        paths = p.toArray(new String[0]);

        level0();
        level1();
        level2();
        level3();
        level4();
        level5();
        level6();
        level7();
        level8();
        level9();
        back(62, 40, 5);
        back(63, 30, 6);
        back(64, 36, 7);
    }

    /**
     * Reads the literal initializer "name[] = new short[] { ... }" from source text. If the name
     * is missing, m.group throws IllegalStateException, and an empty initializer fails in
     * parseShort.
     */
    static short[] table(String src, String name) {
        Matcher m = Pattern.compile(name + "\\[\\]\\s*=\\s*new short\\[\\]\\s*\\{([^}]*)\\}").matcher(src);
        m.find();
        String[] parts = m.group(1).split(",");
        short[] t = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            t[i] = Short.parseShort(parts[i].trim());
        }
        return t;
    }

    /**
     * Returns the first position of id. Cutscene records store this position, not the id, so
     * reordering KeyTables changes the written maps.
     */
    static int index(short[] table, int id) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == id) {
                return i;
            }
        }
        throw new IllegalArgumentException("id " + id + " not in KeyTables");
    }

    static final int GROUND = 16;           // row of the ground top in the 20-row strips
    /**
     * The ground top row starts at pixel 16 * 16 = 256, so 255 is the lowest pixel above the
     * ground.
     */
    static final int FLOOR_Y = GROUND * 16 - 1;
    static final int SEG = 40;              // columns per stage

    // Level 0: tutorial. Tips on triggers, cutscene 8 for the first collectible (type 33).
    static void level0() throws IOException {
        Map m = strip(3, SEG, false);
        // Stage x origins: 16 skips the left wall column, and each stage is 40 * 16 = 640 px,
        // giving 16, 656 and 1296.
        int s0 = 16, s1 = 16 + SEG * 16, s2 = 16 + 2 * SEG * 16;
        m.tip(s0 + 80, 104);
        m.tip(s0 + 200, 106);
        m.tip(s0 + 360, 108);
        m.tip(s0 + 520, 110);
        m.tip(s1 + 80, 111);
        m.tip(s1 + 300, 112);
        m.tip(s2 + 80, 114);
        m.tip(s2 + 240, 116);
        m.tip(s2 + 400, 117);
        // The trigger's list index is used as the goal parameter of the last stage.
        int goal = m.endTrigger(s2 + SEG * 16 - 64);
        m.stage(s0, s0 + SEG * 16, s0 + 32, 1, 0, 0, -1);
        m.stage(s1, s1 + SEG * 16, s1 + 32, 2, 2, -1, -1);
        m.stage(s1, s2 + SEG * 16, s2 + 32, 0, goal, -1, 1);
        m.spread(0, s0, new int[] { -29, -6, 30, 2, 34, 27 });
        m.spread(1, s1, new int[] { -19, -19, 33, 28, 3 });
        m.spread(2, s2, new int[] { 29, 103, 4 });
        m.item(97, s0 + 440, 12 * 16, 1);
        m.item(5, s1 + 120, FLOOR_Y, 2);
        m.item(11, s2 + 300, 12 * 16, 4);
        // The first stage names cutscene 0 at its start, and the last stage names 1 at its end.
        // fadeMs is 500 only for the opening cutscene.
        m.cut(0, 3, 500).page(100, -1).page(101, 396).end();
        m.cut(1, 3, 0).page(102, 396).sprite(16, s2 + SEG * 16 - 40, FLOOR_Y).end();
        m.cut(8, 3, 0).page(103, -1).end();
        m.write(52);
    }

    // Level 1: the kitchen round, 60 s to break the objects (type 87); GameScreen ends it, so no stage goal.
    static void level1() throws IOException {
        Map m = strip(1, 30, false);
        m.stage(16, 16 + 30 * 16, 48, 5, 0, 0, -1);
        for (int i = 0; i < 16; i++) {
            m.spawn(87, 48 + i * 26, FLOOR_Y, 0, -1, 1);
        }
        m.cut(0, 3, 500).page(105, 396).page(107, 397).end();
        m.write(53);
    }

    static void level2() throws IOException {
        Map m = strip(3, SEG, false);
        int s0 = 16, s1 = 16 + SEG * 16, s2 = 16 + 2 * SEG * 16;
        int goal = m.endTrigger(s2 + SEG * 16 - 64);
        m.stage(s0, s0 + SEG * 16, s0 + 32, 1, 0, 0, -1);
        m.stage(s1, s1 + SEG * 16, s1 + 32, 3, 0, -1, -1);
        m.stage(s1, s2 + SEG * 16, s2 + 32, 0, goal, -1, 1);
        m.spread(0, s0, new int[] { -28, 35, -27, 36, 37, 5 });
        m.spread(1, s1, new int[] { -26, 16, -25, 17 });
        m.spread(2, s2, new int[] { 18, 38, 39, 19, 40 });
        m.item(97, s0 + 300, 12 * 16, 1);
        m.item(6, s2 + 100, FLOOR_Y, 4);
        m.cut(0, 3, 500).page(109, 398).page(113, 397).end();
        m.cut(1, 3, 0).page(115, 398).end();
        m.write(54);
    }

    // Level 3: the falling level. A shaft of ledges down to the goal, stalactites on the way.
    static void level3() throws IOException {
        int cols = 16, rows = 80;
        Map m = new Map(cols, rows);
        m.fill(0, 0, 0, rows - 1, 4, 1);
        m.fill(cols - 1, 0, cols - 1, rows - 1, 4, 1);
        // The ground top is row 76, which starts at pixel 1216. The goal trigger below ends at
        // 1215, just above it.
        m.fill(1, 76, cols - 2, 76, 2, 5);
        m.fill(1, 77, cols - 2, rows - 1, 1, 1);
        for (int i = 0; i < 9; i++) {
            // Ledges at rows 4, 12, ..., 68 alternate between the left (columns 1..10) and the
            // right (columns 5..14) walls. Columns 5..10 are covered either way.
            int row = 4 + i * 8;
            if (i % 2 == 0) {
                m.fill(1, row, 10, row, 3, 4);
            } else {
                m.fill(5, row, cols - 2, row, 3, 4);
            }
        }
        int goal = m.trigger(16, 1150, 240, 1215, 0, -1);
        // Stage record fields: x0, y0, x1, y1, startX, startY, goal, param, startCut, endCut. The
        // whole shaft is one stage.
        m.stages.add(new int[] { 0, 0, cols * 16, rows * 16, 40, 63, 0, goal, 0, 1 });
        m.spawn(93, 120, 16, 0, -1, 1);
        m.spawn(89, 120, 12 * 16 - 1, 0, -1, 1);
        m.spawn(-24, 120, 20 * 16 - 8, 0, -1, 1);
        m.spawn(91, 200, 20 * 16, 0, -1, 1);
        m.spawn(90, 120, 28 * 16 - 1, 0, -1, 1);
        m.spawn(92, 120, 44 * 16 - 1, 0, -1, 1);
        m.spawn(-23, 120, 52 * 16 - 8, 0, -1, 1);
        m.spawn(94, 120, 56 * 16, 0, -1, 1);
        m.cut(0, 3, 500).point(128, 1100, 1500).page(118, 398).page(119, -1).end();
        m.cut(1, 3, 0).page(144, 398).end();
        m.write(55);
    }

    static void level4() throws IOException {
        Map m = strip(3, SEG, false);
        int s0 = 16, s1 = 16 + SEG * 16, s2 = 16 + 2 * SEG * 16;
        int goal = m.endTrigger(s2 + SEG * 16 - 64);
        m.stage(s0, s0 + SEG * 16, s0 + 32, 1, 0, 0, -1);
        m.stage(s1, s1 + SEG * 16, s1 + 32, 4, 15000, -1, -1);
        m.stage(s1, s2 + SEG * 16, s2 + 32, 0, goal, -1, 1);
        m.spread(0, s0, new int[] { 41, -22, 42, 43, 44, 45 });
        m.spread(1, s1, new int[] { -20, 20, -21, 21 });
        m.spread(2, s2, new int[] { 46, 47, 48, 49, 50 });
        m.item(11, s1 + 200, 12 * 16, 2);
        m.item(7, s2 + 60, FLOOR_Y, 4);
        m.cut(0, 3, 500).page(120, 396).page(121, 397).end();
        m.cut(1, 3, 0).page(122, 396).end();
        m.write(56);
    }

    static void level5() throws IOException {
        Map m = strip(3, SEG, false);
        int s0 = 16, s1 = 16 + SEG * 16, s2 = 16 + 2 * SEG * 16;
        int goal = m.endTrigger(s2 + SEG * 16 - 64);
        m.stage(s0, s0 + SEG * 16, s0 + 32, 1, 0, 0, -1);
        m.stage(s1, s1 + SEG * 16, s1 + 32, 3, 0, -1, -1);
        m.stage(s1, s2 + SEG * 16, s2 + 32, 0, goal, -1, 1);
        m.spread(0, s0, new int[] { 51, 52, 53, 54, 55, 56 });
        m.spread(1, s1, new int[] { 22, 26 });
        m.spread(2, s2, new int[] { -18, 57, 58, -17, 59, 60 });
        m.item(97, s0 + 240, 12 * 16, 1);
        m.cut(0, 3, 500).page(123, 396).page(124, 397).end();
        m.cut(1, 3, 0).page(125, 396).end();
        m.write(57);
    }

    static void level6() throws IOException {
        Map m = strip(3, SEG, false);
        int s0 = 16, s1 = 16 + SEG * 16, s2 = 16 + 2 * SEG * 16;
        int goal = m.endTrigger(s2 + SEG * 16 - 64);
        m.stage(s0, s0 + SEG * 16, s0 + 32, 1, 0, 0, -1);
        m.stage(s1, s1 + SEG * 16, s1 + 32, 2, 2, -1, -1);
        m.stage(s1, s2 + SEG * 16, s2 + 32, 0, goal, -1, 1);
        m.spread(0, s0, new int[] { 61, 62, 63, 64 });
        m.spread(1, s1, new int[] { -19, -19, 65, 66, 67 });
        m.spread(2, s2, new int[] { 68, 70, 71, 69 });
        m.item(8, s0 + 60, FLOOR_Y, 1);
        m.cut(0, 3, 500).page(126, 398).page(127, 397).end();
        m.cut(1, 3, 0).page(128, 398).end();
        m.write(58);
    }

    // Level 7: three arenas; the player is put at each stage's start (facing left), the goal is on the left.
    static void level7() throws IOException {
        Map m = strip(3, 30, true);
        int w = 30 * 16;
        int t0 = m.trigger(32, 200, 64, FLOOR_Y, 0, -1);
        int t2 = m.trigger(2 * w + 32, 200, 2 * w + 64, FLOOR_Y, 0, -1);
        // The start is 48 px from the right edge, and trigger t0 at x 32..64 is on the left.
        m.stages.add(new int[] { 0, 0, w, 320, w - 48, FLOOR_Y - 5, 0, t0, 0, -1 });
        m.stages.add(new int[] { w, 0, 2 * w, 320, 2 * w - 48, FLOOR_Y - 5, 4, 10000, -1, -1 });
        m.stages.add(new int[] { 2 * w, 0, 3 * w, 320, 3 * w - 48, FLOOR_Y - 5, 0, t2, -1, 1 });
        m.spread(0, 16, w, new int[] { -16, 72, 73, -15, 74 });
        m.spread(1, w + 16, w, new int[] { -14, 75, 102, -13 });
        m.spread(2, 2 * w + 16, w, new int[] { 76, 77, -12, 78, 79, -11 });
        m.cut(0, 3, 500).page(129, 398).page(130, 397).end();
        m.cut(1, 3, 0).page(132, 398).end();
        m.write(59);
    }

    static void level8() throws IOException {
        Map m = strip(3, SEG, false);
        int s0 = 16, s1 = 16 + SEG * 16, s2 = 16 + 2 * SEG * 16;
        int mid = m.endTrigger(s1 + SEG * 16 - 64);
        int zone = m.trigger(s2 + 40, 100, s2 + 400, FLOOR_Y, 0, -1);
        int goal = m.endTrigger(s2 + SEG * 16 - 64);
        m.stage(s0, s0 + SEG * 16, s0 + 32, 1, 0, 0, -1);
        m.stage(s1, s1 + SEG * 16, s1 + 32, 0, mid, -1, -1);
        m.stage(s1, s2 + SEG * 16, s2 + 32, 0, goal, -1, 1);
        m.spread(0, s0, new int[] { 80, 81, 82, 83, 84, 85 });
        m.spread(1, s1, new int[] { 86, -10, 88, 23, -9, 24 });
        m.spread(2, s2, new int[] { -8, -7 });
        m.spawn(95, s2 + 120, 200, 0, zone, 4);
        m.spawn(96, s2 + 240, 200, 0, zone, 4);
        m.spawn(97, s2 + 360, 200, 0, zone, 4);
        m.cut(0, 3, 500).page(133, 398).page(134, 397).end();
        m.cut(1, 3, 0).page(138, 398).end();
        m.write(60);
    }

    // Level 9: the last level, arenas like level 7 (facing right, goal on the right).
    static void level9() throws IOException {
        Map m = strip(3, 30, true);
        int w = 30 * 16;
        int t0 = m.trigger(w - 64, 200, w - 32, FLOOR_Y, 0, -1);
        int t2 = m.trigger(3 * w - 64, 200, 3 * w - 32, FLOOR_Y, 0, -1);
        m.stages.add(new int[] { 0, 0, w, 320, 48, FLOOR_Y - 5, 0, t0, 0, -1 });
        m.stages.add(new int[] { w, 0, 2 * w, 320, w + 48, FLOOR_Y - 5, 3, 0, -1, -1 });
        m.stages.add(new int[] { 2 * w, 0, 3 * w, 320, 2 * w + 48, FLOOR_Y - 5, 0, t2, -1, 1 });
        m.spread(0, 16, w, new int[] { 25, 98, 99 });
        m.spread(1, w + 16, w, new int[] { 26 });
        m.spread(2, 2 * w + 16, w, new int[] { 100, 101 });
        m.item(11, 2 * w + 200, 12 * 16, 4);
        m.cut(0, 3, 500).page(139, 396).page(140, 397).page(141, 396).end();
        m.cut(1, 3, 0).page(142, 397).page(143, 396).sprite(16, 3 * w - 48, FLOOR_Y).end();
        m.write(61);
    }

    // Parallax layer: scenery only, no script.
    static void back(int resId, int cols, int tile) throws IOException {
        Map m = new Map(cols, 20);
        for (int c = 0; c < cols; c++) {
            // c * 7 % 5 is 0..4, so column tops vary between rows 13 and 17. For example, c = 1
            // gives 7 % 5 = 2, so top is row 15.
            int top = 13 + (c * 7 % 5);
            m.fill(c, top, c, 19, tile, 0);
            if (c % 6 == 2) {
                // Every sixth column gets one floating block on rows 3..6.
                m.set(c, 3 + c % 4, tile, 0);
            }
        }
        m.write(resId);
    }

    /** A strip of stages, 20 rows: ground from row 16, walls at both ends (and between the stages if walled). */
    static Map strip(int stages, int seg, boolean walled) {
        // The 2 extra columns are the end walls, so stage i starts at column 1 + i * seg.
        int cols = stages * seg + 2;
        Map m = new Map(cols, 20);
        // Flag 5 is solid | platform (1 | 4).
        m.fill(0, GROUND, cols - 1, GROUND, 2, 5);
        m.fill(0, GROUND + 1, cols - 1, 19, 1, 1);
        m.fill(0, 0, 0, GROUND - 1, 4, 1);
        m.fill(cols - 1, 0, cols - 1, GROUND - 1, 4, 1);
        // Scenery every 9 columns on the row above the ground, cycling tiles 5..7 by c % 3. Flag 0
        // gives no collision.
        for (int c = 3; c < cols - 3; c += 9) {
            m.set(c, GROUND - 1, 5 + c % 3, 0);
        }
        if (walled) {
            for (int i = 1; i < stages; i++) {
                // A divider at column i * seg is the last column of stage i - 1, counted from the
                // end-wall offset.
                m.fill(i * seg, 0, i * seg, GROUND - 1, 4, 1);
            }
        }
        return m;
    }

    static final class Map {
        final int cols, rows;
        final byte[] tiles, flags;
        final List<int[]> stages = new ArrayList<>();
        final List<int[]> triggers = new ArrayList<>();
        final List<int[]> spawns = new ArrayList<>();
        final List<int[]> items = new ArrayList<>();
        final List<Cut> cuts = new ArrayList<>();

        Map(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            tiles = new byte[cols * rows];
            flags = new byte[cols * rows];
        }

        void set(int c, int r, int tile, int flag) {
            // Row-major and unchecked. A column past cols - 1 lands in the next row without error,
            // and values are cut to a byte.
            tiles[r * cols + c] = (byte) tile;
            flags[r * cols + c] = (byte) flag;
        }

        void fill(int c0, int r0, int c1, int r1, int tile, int flag) {
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    set(c, r, tile, flag);
                }
            }
        }

        /** Stage of a strip: bounds x0..x1 over the whole height, start, goal type and parameter, cutscenes. */
        void stage(int x0, int x1, int startX, int goal, int param, int startCut, int endCut) {
            // startY = 255 - 5 = 250. For a 20-row strip, the height is 320.
            stages.add(new int[] { x0, 0, x1, rows * 16, startX, FLOOR_Y - 5, goal, param, startCut, endCut });
        }

        int trigger(int l, int t, int r, int b, int tipId, int cut) {
            // Trigger record: l, t, r, b, 0, tipId, cut. -1 means no cutscene. The returned index
            // is what stage params refer to.
            triggers.add(new int[] { l, t, r, b, 0, tipId, cut });
            return triggers.size() - 1;
        }

        void tip(int x, int tipId) {
            // A 32 px wide tip zone from y 100 down to the floor.
            trigger(x, 100, x + 32, FLOOR_Y, tipId, -1);
        }

        int endTrigger(int x) {
            return trigger(x, 100, x + 48, FLOOR_Y, 0, -1);
        }

        void spawn(int type, int x, int y, int variant, int param, int stageMask) {
            // stageMask has one bit per stage (1 << stage). Mask 4 means stage 2 only.
            spawns.add(new int[] { type, x, y, variant, param, stageMask });
        }

        /** Spawns the types one after another along the stage starting at x0. */
        void spread(int stage, int x0, int[] types) {
            spread(stage, x0, SEG * 16, types);
        }

        void spread(int stage, int x0, int width, int[] types) {
            // An empty types array divides by zero. For width 640 and 6 types, step = 73, so
            // spawns fall at x0 + 160 .. x0 + 525.
            int step = (width - 200) / types.length;
            for (int i = 0; i < types.length; i++) {
                int type = types[i];
                // Types 59..66 are placed at y 120. All others stand on the floor.
                int y = type >= 59 && type <= 66 ? 120 : FLOOR_Y;
                spawn(type, x0 + 160 + i * step, y, 0, -1, 1 << stage);
            }
        }

        void item(int anim, int x, int y, int stageMask) {
            items.add(new int[] { anim, x, y, stageMask });
        }

        Cut cut(int id, int flags, int fadeMs) {
            Cut c = new Cut(id, flags, fadeMs);
            cuts.add(c);
            return c;
        }

        /**
         * Record lengths are not written, so the reader must take stages as 10 shorts, triggers 7,
         * spawns 6 and items 4. Every value is truncated to 16 bits.
         */
        void write(int resId) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(cols);
            out.writeShort(rows);
            out.write(tiles);
            out.write(flags);
            // The order stages, triggers, spawns, items is part of the format.
            for (List<int[]> records : List.of(stages, triggers, spawns, items)) {
                out.writeShort(records.size());
                for (int[] record : records) {
                    for (int v : record) {
                        out.writeShort(v);
                    }
                }
            }
            out.writeShort(cuts.size());
            for (Cut c : cuts) {
                c.write(out);
            }
            // Relative to the working directory. resId must index a path found in
            // ResourceTables.java.
            Files.write(Path.of("src/main/resources" + paths[resId]), bytes.toByteArray());
            System.out.println(resId + " " + paths[resId] + " " + bytes.size() + " bytes");
        }
    }

    /** Cutscene: pages of (text id, portrait anim, ms), ending with a page without text. */
    static final class Cut {
        final int id, flags, fadeMs;
        /**
         * -1 / -1 / 0 is written when point() is never called.
         */
        int pointX = -1, pointY = -1, moveMs = 0;
        final List<int[]> pages = new ArrayList<>();
        final List<int[]> sprites = new ArrayList<>();

        Cut(int id, int flags, int fadeMs) {
            this.id = id;
            this.flags = flags;
            this.fadeMs = fadeMs;
        }

        Cut point(int x, int y, int ms) {
            pointX = x;
            pointY = y;
            moveMs = ms;
            return this;
        }

        Cut page(int textId, int portrait) {
            // Table positions and the page count are written as single bytes, so each must stay
            // below 256. Every page lasts 300 ms.
            pages.add(new int[] { index(cutsceneTextIds, textId), index(cutsceneAnimIds, portrait), 300 });
            return this;
        }

        Cut sprite(int anim, int x, int y) {
            sprites.add(new int[] { index(cutsceneAnimIds, anim), x, y });
            return this;
        }

        void end() {
            // The closing page is 400 ms with text 0 and portrait -1, and both must exist in
            // KeyTables. The cut is already in the map's list, so leaving out end() still writes
            // it, without this page.
            pages.add(new int[] { index(cutsceneTextIds, 0), index(cutsceneAnimIds, -1), 400 });
        }

        void write(DataOutputStream out) throws IOException {
            out.writeShort(id);
            out.writeByte(flags);
            out.writeShort(pointX);
            out.writeShort(pointY);
            out.writeShort(moveMs);
            out.writeShort(fadeMs);
            // Pages are written as byte, byte, short. Sprites are written as byte, short, short.
            out.writeByte(pages.size());
            for (int[] p : pages) {
                out.writeByte(p[0]);
                out.writeByte(p[1]);
                out.writeShort(p[2]);
            }
            out.writeByte(sprites.size());
            for (int[] s : sprites) {
                out.writeByte(s[0]);
                out.writeShort(s[1]);
                out.writeShort(s[2]);
            }
        }
    }
}
