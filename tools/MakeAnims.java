import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** Writes the animations (resource 0, /a), the palette (13, /n), the part table (36, /ak) and the plain-colour
 *  placeholder images the parts cut from (every id in ItemIdTable.imageIds) into src/main/resources.
 *  The layouts are the ones AnimationResource reads. Run from the project root: java tools/MakeAnims.java
 *
 *  A frame is written in a small shape language, one token per element:
 *  cN colour N | Fx,y,w,h fillRect | Rx,y,w,h drawRect | Ex,y,w,h fillArc | Ox,y,w,h drawArc | Lx1,y1,x2,y2 line |
 *  Bx,y,w,h collision box | Px,y fire point | Ires,kind,x,y part of image res (J: mirrored). */
public class MakeAnims {

    static final String OUT = "src/main/resources/", SRC = "src/main/java/";
    static final int ANIMS = 425, PARTS = 772;
    /** Parts cut from each image slot: kind 0 is the whole image, the others a w x h piece of its top left corner. */
    static final int[][] KIND = { { 0, 0 }, { 12, 14 }, { 16, 16 }, { 8, 8 }, { 24, 6 }, { 4, 4 } };
    static final int[] PAL = {
        0x141828, 0xffffff, 0x000000, 0xfadc3c, 0xe63c28, 0x3caa46, 0x961e28, 0x3c5a8c, 0x96bee6, 0x284682,
        0x785028, 0xc8965a, 0xe6c850, 0x1e325a, 0xdcdce6, 0x5a96dc, 0x286e32, 0x8cc85a, 0x503c28, 0xa0a0aa,
        0x5a5a64, 0xf08c28, 0xaa46aa, 0x3cb4b4, 0xf096b4, 0x6e281e, 0xc8e6fa, 0x46321e, 0x6e5032, 0x1e2850,
        0x5a5a5a, 0x3c3c3c, 0x787878, 0x969696, 0x28a028, 0x78e678, 0x1e821e, 0x145a14, 0x963c1e, 0xf0b45a,
        0x5a2814, 0x32283c, 0xfa783c, 0x643c82, 0xaaaab4, 0x3c3c6e, 0x7878be, 0xff5a5a, 0xfff0b4, 0x143c78,
        0xb4783c, 0x46825a };

    record Fr(int dur, List<int[]> el) {}
    static final Fr[][] A = new Fr[ANIMS][];
    static short[] items;
    static String[] paths;

    // ---- shape language -------------------------------------------------------------------------------------

    static List<int[]> p(String s) {
        List<int[]> r = new ArrayList<>();
        for (String t : s.trim().split("\\s+")) {
            if (t.isEmpty()) continue;
            String[] a = t.substring(1).split(",");
            int[] e = new int[a.length + 1];
            e[0] = t.charAt(0);
            for (int i = 0; i < a.length; i++) e[i + 1] = Integer.parseInt(a[i]);
            r.add(e);
        }
        return r;
    }

    static int slot(int res) {
        for (int i = 0; i < items.length; i++) if (items[i] == res) return i;
        throw new IllegalArgumentException("image " + res + " is not in ItemIdTable");
    }

    static boolean intro(int res) { return res >= 42 && res <= 51; }
    static int imgW(int res) { return intro(res) ? 200 : 64; }
    static int imgH(int res) { return intro(res) ? 64 : 64; }
    static int partW(int res, int kind) { return kind == 0 ? imgW(res) : KIND[kind][0]; }

    static int[] mirror(int[] e) {
        int[] m = e.clone();
        switch (e[0]) {
            case 'c': break;
            case 'L': m[1] = -e[1]; m[3] = -e[3]; break;
            case 'P': m[1] = -e[1]; break;
            case 'I': case 'J': m[0] = e[0] == 'I' ? 'J' : 'I'; m[3] = -e[3] - partW(e[1], e[2]); break;
            default: m[1] = -e[1] - e[3];
        }
        return m;
    }

    static List<int[]> mirror(List<int[]> l) {
        List<int[]> r = new ArrayList<>();
        for (int[] e : l) r.add(mirror(e));
        return r;
    }

    static void def(int id, int dur, String... frames) {
        Fr[] f = new Fr[frames.length];
        for (int i = 0; i < f.length; i++) f[i] = new Fr(dur, p(frames[i]));
        A[id] = f;
    }

    static void def(int id, int[] durs, List<List<int[]>> frames) {
        Fr[] f = new Fr[frames.size()];
        for (int i = 0; i < f.length; i++) f[i] = new Fr(durs[Math.min(i, durs.length - 1)], frames.get(i));
        A[id] = f;
    }

    static void mirrorOf(int id, int src) {
        Fr[] f = new Fr[A[src].length];
        for (int i = 0; i < f.length; i++) f[i] = new Fr(A[src][i].dur, mirror(A[src][i].el));
        A[id] = f;
    }

    /** A filled triangle of lines, centred on (cx, cy), s pixels across, pointing l/r/u/d. */
    static String tri(int cx, int cy, int s, char dir) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i <= s; i++) {
            int h = i / 2, o = i - s / 2;
            switch (dir) {
                case 'l': b.append(" L").append(cx + o).append(',').append(cy - h).append(',').append(cx + o).append(',').append(cy + h); break;
                case 'r': b.append(" L").append(cx - o).append(',').append(cy - h).append(',').append(cx - o).append(',').append(cy + h); break;
                case 'u': b.append(" L").append(cx - h).append(',').append(cy + o).append(',').append(cx + h).append(',').append(cy + o); break;
                default: b.append(" L").append(cx - h).append(',').append(cy - o).append(',').append(cx + h).append(',').append(cy - o);
            }
        }
        return b.toString();
    }

    static String f(String fmt, Object... a) { return String.format(fmt, a); }

    // ---- actors (fighter tables A..M of SpriteIdTable: 24 actions x 2 facings) -----------------------------------

    /** Actions as Fighter plays them: 0 stand, 1 walk, 2/3 hurt, 5 look down, 7 climb, 9..15 attacks, 16/17 jump/fall,
     *  18/20 dying. Style: body, skin, accent colour, image resource of the emblem part, extra (0 none, 1 tail, 2 horns, 3 helmet, 4 cape) */
    static final int[][] STYLE = {
        { 10, 11, 4, 83, 1 },   // A player -1
        { 22, 48, 3, 125, 1 },  // B player -5
        { 49, 11, 3, 114, 1 },  // C player -2
        { 24, 11, 25, 27, 2 },  // D enemy 5
        { 23, 50, 20, 26, 3 },  // E thrower 22
        { 26, 11, 12, 30, 4 },  // F ally 25
        { 5, 17, 16, 92, 2 },   // G enemy 16
        { 51, 17, 3, 93, 2 },   // H enemy 17
        { 25, 50, 47, 12, 3 },  // I enemy 20
        { 19, 33, 20, 37, 3 },  // J enemy 21
        { 42, 11, 18, 23, 4 },  // K enemy 26
        { 18, 50, 3, 24, 2 },   // L enemy 3
        { 43, 11, 1, 25, 4 } }; // M enemy 4

    static final int IDLE = 0, WALK = 1, AIR = 2, CROUCH = 3, MISC = 4, ATTACK = 5, HURT = 6, DYING = 7, DEAD = 8;

    static int category(int action) {
        if (action == 0) return IDLE;
        if (action == 1) return WALK;
        if (action <= 3) return HURT;
        if (action <= 6) return CROUCH;
        if (action >= 9 && action <= 15) return ATTACK;
        if (action == 16 || action == 17) return AIR;
        if (action == 18 || action == 20) return DYING;
        if (action == 19) return DEAD;
        return MISC;
    }

    static final int[] FRAMES = { 2, 4, 2, 2, 2, 3, 2, 3, 1 };
    static final int[][] DURS = { { 400 }, { 110 }, { 150 }, { 200 }, { 250 }, { 80, 120, 100 }, { 100 }, { 150 }, { 200 } };

    /** One frame of an actor facing left, feet on (0,0), 24 x 40 px. */
    static List<int[]> actor(int[] s, int cat, int fr) {
        int body = s[0], skin = s[1], acc = s[2], res = s[3];
        if (cat == DEAD || cat == DYING && fr == 2)
            return p(f("B-14,-10,28,10 c%d F-14,-8,20,7 c2 L-14,-2,-20,-1 L-14,-5,-20,-4 c%d E4,-11,12,10 c2 F10,-8,2,2 c%d F-8,-8,6,2 P0,-6",
                body, skin, acc));
        int dy = 0, l1 = -4, l2 = 4, lift1 = 0, lift2 = 0, hx = -6, hy = -16, lean = 0;
        boolean hit = false, red = false;
        switch (cat) {
            case IDLE: dy = fr; hy = -16 + fr; break;
            case WALK: { int[] w = { -7, -3, 3, -3 }; l1 = w[fr]; l2 = -w[fr]; lift1 = fr == 1 ? 3 : 0; lift2 = fr == 3 ? 3 : 0; hx = w[fr] / 2 - 2; hy = -15; dy = fr & 1; break; }
            case AIR: l1 = -6; l2 = 2; lift1 = 5; lift2 = 3 + 2 * fr; hx = -8; hy = -34 + 4 * fr; break;
            case CROUCH: dy = 6 + fr; l1 = -7; l2 = 7; hx = -11; hy = -16; break;
            case MISC: hx = fr == 0 ? -9 : -4; hy = fr == 0 ? -36 : -30; dy = fr; break;
            case ATTACK: { int[][] a = { { 6, -34 }, { -18, -26 }, { -10, -22 } }; hx = a[fr][0]; hy = a[fr][1]; hit = fr == 1; lean = fr == 1 ? -2 : 1; l1 = -6; l2 = 5; break; }
            case HURT: dy = 2; lean = 3; hx = 7; hy = -31; red = fr == 0; break;
            default: dy = 8; lean = 4; hx = 6; hy = -12; red = true; l1 = -8; l2 = 6; lift1 = 2; break;
        }
        StringBuilder b = new StringBuilder("B-8,-40,16,40 c2");
        b.append(f(" L-2,%d,%d,%d L-1,%d,%d,%d L2,%d,%d,%d L3,%d,%d,%d", -14 + dy, l1, -lift1, -14 + dy, l1 + 1, -lift1, -14 + dy, l2, -lift2, -14 + dy, l2 + 1, -lift2));
        if (s[4] == 1) b.append(f(" c%d L6,%d,11,%d L11,%d,13,%d", body, -16 + dy, -22 + dy, -22 + dy, -28 + dy));
        if (s[4] == 4) b.append(f(" c%d F%d,%d,5,18", acc, 4 + lean, -28 + dy));
        b.append(f(" c%d L1,%d,4,%d c%d F%d,%d,12,14 I%d,3,%d,%d", skin, -25 + dy, -16 + dy, body, -6 + lean, -28 + dy, res, -4 + lean, -24 + dy));
        if (red) b.append(f(" c47 R%d,%d,12,14", -6 + lean, -28 + dy));
        int hd = lean + lean / 2;
        b.append(f(" c%d E%d,%d,14,13 c2 F%d,%d,2,2 F%d,%d,3,1", skin, -7 + hd, -41 + dy, -5 + hd, -37 + dy, -6 + hd, -32 + dy));
        if (s[4] == 2) b.append(f(" c%d L%d,%d,%d,%d L%d,%d,%d,%d", acc, -4 + hd, -40 + dy, -6 + hd, -45 + dy, 3 + hd, -40 + dy, 5 + hd, -45 + dy));
        else if (s[4] == 3) b.append(f(" c%d F%d,%d,16,4", acc, -8 + hd, -42 + dy));
        else b.append(f(" c%d F%d,%d,14,2", acc, -7 + hd, -39 + dy));
        b.append(f(" c%d L-1,%d,%d,%d L0,%d,%d,%d F%d,%d,3,3", skin, -25 + dy, hx, hy, -25 + dy, hx + 1, hy, hx - 1, hy - 1));
        if (hit) b.append(f(" c%d L%d,%d,%d,%d L%d,%d,%d,%d B%d,%d,14,12", acc, hx, hy, hx - 8, hy, hx, hy + 1, hx - 8, hy + 1, hx - 10, hy - 6));
        b.append(f(" P%d,%d", hx, hy));
        return p(b.toString());
    }

    static void actors(String src) {
        Matcher m = Pattern.compile("idTable([A-M])\\s*=\\s*\\{([^}]*)\\}").matcher(src);
        while (m.find()) {
            int[] st = STYLE[m.group(1).charAt(0) - 'A'];
            String[] v = m.group(2).trim().split("\\s*,\\s*");
            for (int i = 0; i < v.length; i += 2) {
                int l = Integer.parseInt(v[i].trim()), r = Integer.parseInt(v[i + 1].trim());
                if (l < 0) continue;
                if (A[l] == null) {
                    int cat = category(i >> 1);
                    List<List<int[]>> fs = new ArrayList<>();
                    for (int k = 0; k < FRAMES[cat]; k++) fs.add(actor(st, cat, k));
                    def(l, DURS[cat], fs);
                }
                if (r >= 0 && A[r] == null) mirrorOf(r, l);
            }
        }
    }

    // ---- traps: six-step sequences idle, trigger, wind-up, strike, hold (collision), retract ---------------------

    static List<int[]> trap(int style, int e /* extension 0..100 */, boolean warn) {
        StringBuilder b = new StringBuilder();
        switch (style) {
            case 0: { // floor spikes
                int h = 4 + 20 * e / 100;
                b.append("c20 F-16,-4,32,4 I12,4,-12,-4 c19");
                for (int k = 0; k < 4; k++) b.append(f(" L%d,-4,%d,%d L%d,-4,%d,%d", -15 + k * 8, -12 + k * 8, -4 - h, -9 + k * 8, -12 + k * 8, -4 - h));
                if (e > 0) b.append(f(" B-16,%d,32,%d", -4 - h, h));
                break;
            }
            case 1: { // rising saw
                int d = 8 + 16 * e / 100;
                b.append(f("c20 F-14,-3,28,3 I12,4,-12,-3 c44 E%d,%d,%d,%d c2 O%d,%d,%d,%d L%d,%d,%d,%d", -d / 2, -3 - d, d, d, -d / 2, -3 - d, d, d, -d / 2, -3 - d / 2, d / 2, -3 - d / 2));
                if (e > 0) b.append(f(" B%d,%d,%d,%d", -d / 2, -3 - d, d, d));
                break;
            }
            case 2: { // hammer from above
                int y = -48 + 40 * e / 100;
                b.append(f("c18 F-3,-52,6,4 L0,-50,0,%d L1,-50,1,%d c20 F-10,%d,20,8 I12,5,-2,%d c31 R-10,%d,20,8", y, y, y, y + 2, y));
                if (e > 0) b.append(f(" B-10,%d,20,8", y));
                break;
            }
            case 3: { // flame jet
                int h = 2 + 30 * e / 100;
                b.append(f("c20 F-6,-4,12,4 I12,5,-2,-4 c21 E-6,%d,12,%d c3 E-3,%d,6,%d", -4 - h, h, -4 - h * 2 / 3, h * 2 / 3));
                if (e > 0) b.append(f(" B-6,%d,12,%d", -4 - h, h));
                break;
            }
            default: { // crusher block
                int y = -52 + 40 * e / 100;
                b.append(f("c20 F-14,-64,28,6 c31 L-1,-58,-1,%d L1,-58,1,%d c19 F-12,%d,24,12 I12,4,-12,%d c2 R-12,%d,24,12", y, y, y, y + 3, y));
                if (e > 0) b.append(f(" B-12,%d,24,12", y));
            }
        }
        if (warn) b.append(" c47 F-2,-10,4,4");
        return p(b.toString());
    }

    static void traps(int style, short[] seq) {
        int idle = seq[0], warn = seq[1], strike = seq[3], hold = seq[4], retract = seq[5];
        List<List<int[]>> l = new ArrayList<>();
        l.add(trap(style, 0, false));
        def(idle, new int[] { 500 }, l);
        l = List.of(trap(style, 8, true), trap(style, 0, false));
        def(warn, new int[] { 120 }, l);
        l = List.of(trap(style, 25, false), trap(style, 50, false), trap(style, 75, false), trap(style, 100, false));
        def(strike, new int[] { 60 }, l);
        l = List.of(trap(style, 100, false), trap(style, 95, false));
        def(hold, new int[] { 150 }, l);
        l = List.of(trap(style, 75, false), trap(style, 50, false), trap(style, 25, false), trap(style, 0, false));
        def(retract, new int[] { 90 }, l);
    }

    static short[] table(String src, String name) {
        Matcher m = Pattern.compile(name + "\\s*=\\s*\\{([^}]*)\\}").matcher(src);
        m.find();
        String[] v = m.group(1).trim().split("\\s*,\\s*");
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; i++) r[i] = Short.parseShort(v[i].trim());
        return r;
    }

    // ---- everything else ---------------------------------------------------------------------------------------

    /** Level board: node of level L (index into levels), in px from the screen centre. */
    static final int[][] NODE = { { 40, 110 }, { 85, 80 }, { 90, 30 }, { 50, -5 }, { 5, 25 }, { -45, 0 }, { -15, -65 }, { -85, -100 }, { -50, -55 }, { -95, -15 } };
    static final int[] MAPPING = { 9, 8, 6, 7, 5, 3, 4, 0, 1, 2 };          // MenuScreen._MAPPING
    static final int[][] EDGE = { { 0, 1 }, { 1, 2 }, { 2, 3 }, null, { 6, 7 }, { 7, 8 }, { 8, 9 }, null, { 4, 5 }, null, { 3, 4 }, { 5, 6 } }; // MenuScreen.m_gotoR

    static void board() {
        String[] nodes = new String[10];
        for (int lv = 0; lv < 10; lv++) {
            int x = NODE[lv][0], y = NODE[lv][1];
            String deco = (lv & 1) == 0 ? f("c10 L%d,%d,%d,%d c16 E%d,%d,9,8", x + 9, y - 4, x + 9, y - 14, x + 5, y - 20)
                    : f("c38 F%d,%d,8,6 c25 L%d,%d,%d,%d", x - 14, y - 9, x - 15, y - 9, x - 10, y - 14);
            nodes[MAPPING[lv]] = f("c16 E%d,%d,36,18 c5 E%d,%d,32,14 c17 O%d,%d,32,14 %s P%d,%d", x - 18, y - 7, x - 16, y - 9, x - 16, y - 9, deco, x, y);
        }
        def(423, 100, nodes);
        String[] edges = new String[12];
        for (int i = 0; i < 12; i++) {
            if (EDGE[i] == null) { edges[i] = "P0,0"; continue; }
            int[] a = NODE[EDGE[i][0]], b = NODE[EDGE[i][1]];
            int dist = (int) Math.hypot(b[0] - a[0], b[1] - a[1]), n = Math.max(3, dist / 10 + 1);
            StringBuilder s = new StringBuilder();
            for (int k = 0; k < n; k++) s.append(f(" P%d,%d", a[0] + (b[0] - a[0]) * k / (n - 1), a[1] + (b[1] - a[1]) * k / (n - 1)));
            edges[i] = s.toString();
        }
        def(424, 100, edges);
        def(418, 100, "c12 O-6,-5,12,10 c3 F-2,-2,4,4");
        def(419, 100, "c48 E-2,-2,5,5");
        int[][] who = { STYLE[0], STYLE[2], STYLE[1] };     // markers of players -1, -2, -5
        for (int i = 0; i < 3; i++)
            def(420 + i, 300, f("c2 L-2,-5,-3,0 L2,-5,3,0 c%d F-3,-11,7,7 c%d E-4,-17,9,8 c%d F-4,-17,9,2", who[i][0], who[i][1], who[i][2]),
                f("c2 L-2,-5,-4,0 L2,-5,4,0 c%d F-3,-12,7,7 c%d E-4,-18,9,8 c%d F-4,-18,9,2", who[i][0], who[i][1], who[i][2]));
    }

    static void menu() {
        def(58, 100, "c49 F0,0,240,90 c15 F0,90,240,130 c8 F0,150,240,70 c17 F0,220,240,100 I35,2,186,30");
        def(54, 100, "c5 E-40,225,180,110 c16 E110,238,190,100 c36 E40,255,160,90");
        def(55, 100, "c26 E-70,34,50,18 E-56,26,30,16");
        StringBuilder bamboo = new StringBuilder("c10 F0,0,12,320 c18 L3,0,3,319 c50 L8,0,8,319 c18");
        for (int y = 40; y < 320; y += 60) bamboo.append(" F0,").append(y).append(",12,2");
        def(66, 100, bamboo.toString());
        def(67, 100, "c16 E-30,-30,110,70 c5 E150,-25,120,65 c36 E20,-20,60,40");
        def(65, 100, "c38 F0,40,110,22 c39 L0,40,109,40 c40 L0,61,109,61 c3 E8,44,14,14");
        def(60, 100, "c21 E0,0,120,60 c3 E6,4,108,52 c25 O0,0,120,60 c10 F30,24,60,12 c1 F34,27,52,6");
        def(59, 100, "c1 L120,120,120,180 L90,150,150,150 L100,130,140,170 L100,170,140,130");
        def(61, 100, "c7 F0,0,16,20 c8 L0,0,15,0 c9 L0,19,15,19");
        def(62, 100, "c9 F0,0,16,10 c8 L0,0,15,0");
        def(63, 100, "c45 F0,2,36,16 c46 R0,2,36,16");
        def(64, 100, "P0,92");
        def(56, 100, "c21 E-60,-40,120,80 c3 O-60,-40,120,80 c25 F-40,-6,80,12");
        def(57, 100, "c15 E-60,-40,120,80 c1 O-60,-40,120,80 c49 F-40,-6,80,12");
        int[][] icon = { { 22, 3 }, { 4, 48 }, { 23, 1 } }; // store icons 92..94, drawn from their top centre
        for (int i = 0; i < 3; i++) def(92 + i, 100, f("c%d F-20,0,40,40 c%d E-14,6,28,28 c14 R-20,0,40,40", icon[i][0], icon[i][1]));
        // arrows: pager left/right (389..392), description up/down (394/395, 387/388)
        def(389, 100, "c3" + tri(0, 8, 8, 'l'));
        def(390, 80, "c1" + tri(-2, 8, 8, 'l'), "c3" + tri(-3, 8, 8, 'l'), "c3" + tri(0, 8, 8, 'l'));
        def(391, 100, "c3" + tri(0, 8, 8, 'r'));
        def(392, 80, "c1" + tri(2, 8, 8, 'r'), "c3" + tri(3, 8, 8, 'r'), "c3" + tri(0, 8, 8, 'r'));
        def(394, 200, "c3" + tri(-7, 6, 8, 'u'), "c3" + tri(-7, 5, 8, 'u'), "c39" + tri(-7, 4, 8, 'u'));
        def(395, 80, "c1" + tri(-7, 3, 8, 'u'), "c3" + tri(-7, 5, 8, 'u'));
        def(387, 200, "c3" + tri(-7, -7, 8, 'd'), "c3" + tri(-7, -6, 8, 'd'), "c39" + tri(-7, -5, 8, 'd'));
        def(388, 80, "c1" + tri(-7, -4, 8, 'd'), "c3" + tri(-7, -6, 8, 'd'));
        // dialog frame pieces (MenuScreen.drawFrame): edges 4 px thick, 8 px long
        def(412, 100, "c12 F-4,0,4,8 c10 L-4,0,-4,7");
        def(413, 100, "c12 F0,0,4,8 c10 L3,0,3,7");
        def(415, 100, "c12 F0,-4,8,4 c10 L0,-4,7,-4");
        def(408, 100, "c12 F0,0,8,4 c10 L0,3,7,3");
        def(416, 100, "c39 F-4,-4,4,4");
        def(417, 100, "c39 F0,-4,4,4");
        def(409, 100, "c39 F-4,0,4,4");
        def(410, 100, "c39 F0,0,4,4");
        def(411, 100, "c12 F-4,-4,8,8");
        def(414, 100, "c12 F-4,-4,8,8");
    }

    static void hud() {
        def(401, 100, "c9 F0,0,16,31 c8 L0,0,15,0 c0 L0,30,15,30 I30,5,6,2");
        def(402, 100, "c12 F0,0,16,2 c18 L0,2,15,2");
        def(403, 100, "c12 F0,0,4,31 c10 L3,0,3,30");
        def(404, 100, "c12 F-4,0,4,31 c10 L-4,0,-4,30");
        def(405, 100, "c9 F0,0,16,20 c8 L0,0,15,0 I35,5,6,8");
        def(407, 100, "c12 F0,0,3,20");
        int[][] who = { STYLE[0], STYLE[4], STYLE[2], STYLE[1] }; // portraits 396 (-1), 397 (other speaker), 398 (-2), 399 (-5)
        for (int i = 0; i < 4; i++) {
            int[] s = who[i];
            String face = f("c%d F-14,-16,28,32 c%d E-10,-12,20,22 c%d F-10,-13,20,4 I%d,4,-12,10", s[0], s[1], s[2], s[3]);
            def(396 + i, new int[] { 1500, 150 }, List.of(p(face + " c2 F-6,-4,3,3 F3,-4,3,3 F-3,4,6,2"), p(face + " c2 F-6,-3,3,1 F3,-3,3,1 F-3,4,6,2")));
        }
        def(400, 100, "c3 O-16,-16,32,32 F-2,-18,4,4", "c48 O-17,-17,34,34 F14,-2,4,4", "c3 O-16,-16,32,32 F-2,14,4,4", "c48 O-17,-17,34,34 F-18,-2,4,4");
        for (int i = 0; i < 3; i++) {
            int[] s = STYLE[new int[] { 0, 2, 1 }[i]];
            def(48 + i, 100, f("c%d E0,0,10,10 c%d E2,2,6,6 c2 F3,4,1,1 F6,4,1,1", s[0], s[1]));
        }
        def(51, 100, "c3 E-6,-6,12,12 c21 O-6,-6,12,12 c10 L0,-6,1,-8");
        def(43, 100, "c19 F-6,-3,12,8 c20 F-7,-4,14,2 c1 L-3,-7,-3,-5 L2,-7,2,-5");
        def(52, 100, "c45 F-12,-20,24,20 c14 R-12,-20,24,20 c3" + tri(0, -10, 10, 'd'));
        def(53, 100, "c45 F-12,-20,24,20 c14 R-12,-20,24,20 c3" + tri(0, -10, 10, 'u'));
        int[] sc = { 1, 3, 26, 48, 12, 24, 8 };   // stars 31..37
        for (int i = 0; i < 7; i++) {
            int d = 1 + i % 3;
            def(31 + i, 100, i % 2 == 0 ? f("c%d F0,0,%d,%d", sc[i], d + 1, d + 1) : f("c%d L%d,0,%d,%d L0,%d,%d,%d", sc[i], d, d, 2 * d, d, 2 * d, d));
        }
    }

    static void scenes() {
        int[] sky = { 29, 42, 15, 43 }, hill1 = { 16, 25, 17, 22 }, hill2 = { 49, 38, 5, 41 }, sun = { 26, 3, 1, 24 };
        for (int i = 0; i < 4; i++)
            def(i, 100, f("c%d F0,0,240,266 c%d F0,150,240,116 c%d E%d,%d,26,26 c%d E-40,170,200,140 c%d E120,185,170,120 c26 E%d,40,60,18",
                sky[i], sky[i] == 15 ? 8 : hill2[i], sun[i], 170 - 30 * i, 20 + 10 * i, hill1[i], hill2[i], 20 + 40 * i));
        int[] gnd = { 5, 18, 16, 20, 10, 38, 51, 49, 25, 43 };
        for (int lv = 0; lv < 10; lv++) {
            StringBuilder b = new StringBuilder(f("I%d,0,0,0 c%d F0,48,200,16 c%d E%d,24,80,40 c%d E%d,6,14,14", 42 + lv, gnd[lv], gnd[(lv + 3) % 10], (20 + lv * 13) % 120, lv % 3 == 0 ? 26 : 3, 170 - lv * 8));
            for (int k = 0; k <= lv % 4; k++) b.append(f(" c10 L%d,48,%d,38 c16 E%d,26,12,14", 12 + k * 22, 12 + k * 22, 6 + k * 22));
            b.append(" c14 R0,0,200,64");
            def(82 + lv, 100, b.toString());
        }
    }

    static void effects() {
        def(15, 80, "c48 O-4,-4,8,8", "c3 O-8,-8,16,16", "c21 O-12,-12,24,24");
        def(16, 80, "c19 E-4,-4,8,8", "c33 E-6,-6,12,12");
        def(17, 60, "c1 L-3,0,3,0 L0,-3,0,3", "c3 L-6,0,6,0 L0,-6,0,6 L-4,-4,4,4", "c48 L-8,0,8,0 L0,-8,0,8 L-5,5,5,-5");
        def(18, 100, "c33 E-5,-10,10,10", "c19 E-7,-14,14,12", "c20 E-8,-18,16,12");
        def(19, 150, "c17 E-3,-2,6,4", "c5 E-2,-3,4,6", "c17 E-3,-2,6,4", "c36 L-3,0,3,0");
        def(20, 90, "c33 E-8,-6,16,6", "c19 E-12,-9,24,9", "c44 E-14,-10,28,10");
        def(21, 60, "c3 L-2,0,2,0 L0,-2,0,2", "c48 L-2,-2,2,2 L-2,2,2,-2");
        def(22, 60, "c21 L-2,0,2,0 L0,-2,0,2", "c3 L-2,-2,2,2 L-2,2,2,-2");
        def(23, 80, "c50 F-2,-2,4,3", "c10 F-1,-2,3,4");
        def(24, 80, "c10 F-2,-1,5,2", "c50 F-1,-2,2,5");
        def(25, 80, "c19 F-2,-2,4,4", "c20 L-2,-2,2,2 L-2,-1,2,3");
        def(26, 80, "c32 F-2,-2,5,3", "c19 F-1,-2,3,5");
        def(27, 80, "c31 F-3,-3,6,6", "c20 F-2,-3,5,6");
        def(28, 80, "c18 F-3,-3,6,5", "c31 F-3,-2,6,5");
        def(29, 100, "c33 E-3,-3,6,6", "c44 E-4,-4,8,8");
        def(30, 100, "c44 E-2,-2,5,5", "c33 E-3,-3,7,7");
        def(81, 70, "c1 O-4,-16,8,8", "c3 O-7,-19,14,14 L0,-22,0,-8", "c48 O-10,-22,20,20 L-12,-12,12,-12", "c3 L-12,-12,12,-12 L0,-24,0,0");
        def(110, 70, "c3 E-8,-8,16,16", "c21 E-16,-16,32,32 c3 E-8,-8,16,16", "c4 E-25,-25,50,50 c21 E-16,-16,32,32 c3 E-6,-6,12,12",
            "c19 E-20,-20,40,40 c21 E-10,-10,20,20", "c20 E-12,-12,24,24");
        def(69, 90, "c3 O-8,-20,16,16", "c48 O-10,-22,20,20 F-1,-24,2,4", "c1 O-12,-24,24,24");
    }

    static void props() {
        // scenery the maps place as items (bottom centre on the ground)
        def(4, 300, "c5 L-5,0,-7,-8 L0,0,0,-10 L5,0,7,-8", "c5 L-5,0,-6,-8 L0,0,1,-10 L5,0,8,-8");
        def(5, 300, "c36 L0,0,0,-10 c24 E-4,-16,8,7 c3 F-1,-13,2,2");
        def(6, 100, "c19 E-10,-10,20,10 c20 O-10,-10,20,10");
        def(7, 100, "c48 F-2,-8,4,8 c4 E-7,-14,14,8 c1 F-3,-12,2,2 F2,-11,2,2");
        def(8, 100, "c16 E-14,-14,28,14 c5 E-10,-16,20,12");
        def(9, 100, "c18 L0,0,0,-20 c50 F-10,-22,20,10 c18 R-10,-22,20,10");
        def(10, 100, "c10 F-8,-20,16,20 c18 L-8,-14,7,-14 L-8,-6,7,-6 R-8,-20,16,20");
        def(11, 100, "c50 F-24,0,48,8 c39 L-24,0,23,0 c18 L-24,7,23,7 I37,4,-12,2");
        // falling block 74 (14 idle, 12 shaking, 13 falling) and ledge 102 (97 idle, 99 shaking, 98 falling)
        def(14, 100, "c20 F-24,-8,48,16 c31 R-24,-8,48,16 L-8,-8,-8,7 L8,-8,8,7 I37,4,-12,-6");
        def(12, 70, "c20 F-23,-8,48,16 c47 R-23,-8,48,16", "c20 F-25,-8,48,16 c31 R-25,-8,48,16", "c20 F-24,-8,48,16 c47 R-24,-8,48,16");
        def(13, 90, "c20 F-24,-8,48,16 c2 L-20,-6,-10,4 L5,-8,12,6 R-24,-8,48,16", "c20 F-24,-7,48,16 c2 L-20,-5,-10,5 L5,-7,12,7 R-24,-7,48,16");
        def(97, 100, "c50 F-32,0,64,8 c39 L-32,0,31,0 c18 L-32,7,31,7 I37,4,-12,2");
        def(99, 70, "c50 F-31,0,64,8 c47 L-31,0,32,0", "c50 F-33,0,64,8 c39 L-33,0,30,0");
        def(98, 100, "c50 F-32,0,64,8 c2 L-20,1,-12,7 L8,0,14,6", "c50 F-32,1,64,8 c2 L-20,2,-12,8 L8,1,14,7");
        // pickups
        def(68, 200, "B-8,-18,16,16 c4 E-8,-18,16,16 c5 L0,-18,3,-22 c1 F-4,-14,3,3", "B-8,-18,16,16 c4 E-8,-20,16,16 c5 L0,-20,3,-24 c1 F-4,-16,3,3");
        def(70, 100, "B-9,-18,18,18 c10 E-9,-18,18,18 c18 L-9,-12,8,-12 L-9,-6,8,-6 O-9,-18,18,18");
        def(71, 250, "c3 E-6,-16,12,14 c21 O-6,-16,12,14 c10 L0,-16,2,-19", "c3 E-6,-17,12,14 c21 O-6,-17,12,14 c10 L0,-17,2,-20");
        def(77, 250, "c24 E-7,-15,14,14 c4 O-7,-15,14,14 c5 L0,-15,-3,-18", "c24 E-7,-16,14,14 c4 O-7,-16,14,14 c5 L0,-16,-3,-19");
        def(74, 100, "c3 E-6,-12,12,12 c10 L0,-12,2,-15", "c3 E-6,-12,12,12 c10 L0,-12,-3,-14", "c3 E-6,-12,12,12 c10 L0,-12,0,-16");
        A[74][2] = new Fr(30000, A[74][2].el); // a piece lies on the floor half a minute before it vanishes
        def(75, 100, "c33 E-8,-16,16,16 c1 O-8,-16,16,16");
        def(76, 250, "c4 E-8,-16,9,9 E-1,-16,9,9 c4" + tri(0, -6, 14, 'd'), "c47 E-8,-16,9,9 E-1,-16,9,9 c47" + tri(0, -6, 14, 'd'));
        def(78, 100, "B-10,-20,20,20 c50 F-10,-20,20,20 c18 R-10,-20,20,20 L-10,-20,9,-1 L-10,-1,9,-20 I37,5,-2,-12 P0,-10");
        def(79, 100, "c3 E-6,-14,12,12 c12 O-6,-14,12,12", "c3 E-4,-14,8,12", "c12 F-1,-14,3,12", "c3 E-4,-14,8,12");
        def(80, 100, "B-12,-18,24,18 c10 F-12,-14,24,14 c50 F-12,-18,24,5 c3 F-2,-12,4,4 c18 R-12,-18,24,18 P-6,-10 P6,-10");
        // kitchen minigame (object 87: 73 idle, 72 hit; fire point 0 of 72 frame 0 is the kitchen point)
        def(73, 300, "c19 F-16,-20,32,20 c20 E-14,-26,28,8 c31 R-16,-20,32,20 c4 F-10,-4,20,3", "c19 F-16,-20,32,20 c20 E-14,-27,28,8 c31 R-16,-20,32,20 c21 F-10,-4,20,3");
        def(72, 80, "P0,-28 c19 F-14,-20,32,20 c20 E-12,-30,28,8 c33 E-4,-40,10,8", "c19 F-18,-20,32,20 c20 E-16,-28,28,8 c33 E-6,-44,12,10", "c19 F-16,-20,32,20 c20 E-14,-26,28,8 c26 E-8,-46,14,10");
        // rock dropped from above (75): 95 falling, 96 trigger
        def(95, 100, "B-12,-24,24,24 c20 E-12,-24,24,24 c19 E-8,-20,8,6", "B-12,-24,24,24 c20 E-12,-24,24,24 c19 E0,-12,8,6");
        def(96, 80, "c20 E-13,-24,24,24 c47 O-13,-24,24,24", "c20 E-11,-24,24,24", "c20 E-12,-23,24,24 c47 O-12,-23,24,24");
        // walkers 80..85 (100 left, 101 right)
        List<List<int[]>> w = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            int o = k % 2 == 0 ? 2 : -2;
            w.add(p(f("c2 L-12,-8,%d,0 L-4,-8,%d,0 L4,-8,%d,0 L12,-8,%d,0 c22 E-18,-33,36,26 c43 O-18,-33,36,26 c1 F-14,-26,4,4 c2 F-13,-25,2,2 c24 F-16,-16,6,2 P-10,-20 P10,-20",
                -14 + o, -5 - o, 4 + o, 13 - o)));
        }
        def(100, new int[] { 130 }, w);
        mirrorOf(101, 100);
        // caged creatures 102/103 (collision box, remains fire points), their hurt 104/105, cages 106..108
        for (int i = 0; i < 2; i++) {
            int b = i == 0 ? 10 : 22, s = i == 0 ? 11 : 24;
            String c = "B-18,-40,36,40 c%d E-9,-%d,18,18 c%d E-6,-%d,12,10 c2 F-4,-%d,2,2 F2,-%d,2,2 P-8,-20 P8,-20 P0,-34";
            def(102 + i, 300, f(c, b, 28, s, 25, 22, 22), f(c, b, 29, s, 26, 23, 23));
            def(104 + i, 100, f("c47 E-9,-28,18,18 c%d E-6,-25,12,10", s), f("c%d E-9,-27,18,18 c47 E-6,-24,12,10", b));
        }
        for (int i = 0; i < 3; i++) {
            StringBuilder cg = new StringBuilder(f("B-18,-40,36,40 c%d F-19,-43,38,4 F-19,-3,38,3 c%d", new int[] { 18, 20, 25 }[i], new int[] { 50, 19, 12 }[i]));
            for (int x = -18; x <= 18; x += 6) cg.append(f(" L%d,-40,%d,-3", x, x));
            def(106 + i, 100, cg.toString());
        }
        // exploding wall 67 (111 idle, 109 fuse, 110 explosion)
        String wall = "B-26,-28,48,46 c50 F-24,-28,48,44 c18 R-24,-28,48,44 L-24,-17,23,-17 L-24,-6,23,-6 L-24,5,23,5 L-8,-28,-8,-17 L8,-17,8,-6 L-8,-6,-8,5 I24,4,-12,6";
        def(111, 100, wall);
        def(109, 120, wall + " c3 E-3,-34,6,6", wall + " c21 E-2,-33,4,4");
        // rolling logs -7/-8 (132, 133)
        List<List<int[]>> log = new ArrayList<>();
        int[][] spoke = { { -8, 0, 8, 0 }, { -6, -6, 6, 6 }, { 0, -8, 0, 8 }, { -6, 6, 6, -6 } };
        for (int k = 0; k < 4; k++)
            log.add(p(f("B-10,-20,20,20 c10 E-10,-20,20,20 c18 O-10,-20,20,20 L%d,%d,%d,%d", spoke[k][0], spoke[k][1] - 10, spoke[k][2], spoke[k][3] - 10)));
        def(133, new int[] { 80 }, log);
        def(132, new int[] { 80 }, List.of(log.get(3), log.get(2), log.get(1), log.get(0)));
        // pendulum (135 chain link, 134 spiked tip) and chained ball (136)
        def(135, 100, "c44 E-3,-3,6,6 c20 O-3,-3,6,6");
        def(134, 100, "B-10,-10,20,20 c20 E-10,-10,20,20 c19 L-13,0,13,0 L0,-13,0,13 L-9,-9,9,9 L-9,9,9,-9");
        def(136, 100, "B-8,-8,16,16 c31 E-8,-8,16,16 c33 E-5,-6,5,5");
        // flying blades -9/-10 (collision -55,-5,110,10 is set by the code)
        List<List<int[]>> bl = new ArrayList<>();
        for (int k = 0; k < 3; k++) bl.add(p(f("c44 F-55,-3,110,6 c14 L-55,%d,54,%d c20 E-6,-6,12,12 c3 F%d,-2,4,4", -3 + 3 * k, 3 - 3 * k, -2 + (k - 1) * 3)));
        def(266, new int[] { 60 }, bl);
        mirrorOf(267, 266);
        // shuriken -11..-16 and bomb -20/-21
        def(297, 60, "c44 L-5,0,5,0 L0,-5,0,5 c1 F-1,-1,3,3", "c44 L-4,-4,4,4 L-4,4,4,-4 c1 F-1,-1,3,3");
        def(298, 60, "c19 L-5,0,5,0 L0,-5,0,5 c4 F-1,-1,3,3", "c19 L-4,-4,4,4 L-4,4,4,-4 c4 F-1,-1,3,3");
        def(299, 120, "c2 E-7,-7,15,15 c20 O-7,-7,15,15 c10 L3,-7,6,-11 c3 F5,-13,3,3", "c2 E-7,-7,15,15 c20 O-7,-7,15,15 c10 L3,-7,6,-11 c4 F5,-13,3,3");
        // breakable columns 98..101 (157/158 5 rows, 159/160 6, 161/162 7)
        for (int i = 0; i < 3; i++) {
            int h = (5 + i) * 16;
            StringBuilder s = new StringBuilder(f("c50 F-8,-%d,16,%d c18 R-8,-%d,16,%d", h, h, h, h));
            for (int y = 16; y < h; y += 16) s.append(f(" L-8,-%d,7,-%d", y, y));
            String broken = s + f(" c2 L-4,-%d,3,-%d L3,-%d,-2,-%d P0,-12 P0,-%d P0,-%d", h - 10, h / 2, h / 2, 20, h / 2, h - 12);
            def(157 + 2 * i, 100, s.toString());
            def(158 + 2 * i, 100, broken);
        }
        // knockable totem 86 (163 idle, 164/165 hurt)
        String totem = "c38 F-12,-%d,24,28 c39 E-8,-%d,6,6 E2,-%d,6,6 c2 F-6,-%d,2,2 F4,-%d,2,2 c40 F-6,-%d,12,3";
        def(163, 200, f(totem, 28, 24, 24, 22, 22, 12), f(totem, 29, 25, 25, 23, 23, 13), f(totem, 28, 24, 24, 22, 22, 12));
        def(164, 90, "B-12,-28,24,28 c47 F-10,-28,24,28 c2 F-5,-22,3,2 F5,-22,3,2", "B-10,-28,24,28 c38 F-8,-28,24,28 c2 F-3,-22,3,2 F7,-22,3,2",
            "B-12,-28,24,28 c38 F-11,-28,24,28 c2 F-6,-22,3,2 F4,-22,3,2");
        mirrorOf(165, 164);
        // stalactites 89..92 (166, big 167)
        def(166, 100, "B-6,-24,12,24 c19 F-6,-24,12,10 c44" + tri(0, -7, 12, 'd') + " c20 R-6,-24,12,10");
        def(167, 100, "B-8,-32,16,32 c19 F-8,-32,16,14 c44" + tri(0, -9, 16, 'd') + " c20 R-8,-32,16,14");
        // bear trap (sequence S: 112 open, 116 trigger, 115 snap, 113 closed, 114 reopen)
        String base = "c20 F-12,-3,24,3 I12,4,-12,-3 c44";
        def(112, 300, base + " L-12,-3,-15,-12 L12,-3,15,-12 L-14,-9,-11,-9 L14,-9,11,-9");
        def(116, 90, base + " L-12,-3,-14,-12 L12,-3,14,-12 c47 F-2,-6,4,3", base + " L-12,-3,-15,-12 L12,-3,15,-12");
        def(115, 60, base + " L-12,-3,-9,-12 L12,-3,9,-12 B-12,-12,24,12", base + " L-12,-3,-3,-12 L12,-3,3,-12 B-12,-12,24,12");
        def(113, 200, base + " L-12,-3,0,-12 L12,-3,0,-12 L-6,-8,6,-8 B-12,-12,24,12");
        def(114, 90, base + " L-12,-3,-6,-12 L12,-3,6,-12", base + " L-12,-3,-12,-12 L12,-3,12,-12");
    }

    /** Anything no caller is known for: a small distinct prop standing on (0,0). */
    static void generic(int id) {
        int c = new int[] { 3, 4, 5, 15, 21, 22, 23, 24, 17, 42 }[id % 10];
        String[] shape = { "E-8,-16,16,16", "F-8,-16,16,16", "F-4,-20,8,20", "E-10,-12,20,12" };
        String s = shape[id % 4];
        def(id, 200, f("B-8,-16,16,16 c%d %s c2 %s P0,-8", c, s, s.replace('E', 'O').replace('F', 'R')));
    }

    // ---- output -------------------------------------------------------------------------------------------------

    static void write(DataOutputStream o, int[] e) throws IOException {
        switch (e[0]) {
            case 'c': o.writeByte(10); o.writeByte(e[1]); return;
            case 'I': case 'J': o.writeByte(e[0] == 'I' ? 0 : 11); o.writeShort(slot(e[1]) * KIND.length + e[2]); o.writeShort(e[3]); o.writeShort(e[4]); return;
            case 'P': o.writeByte(7); o.writeShort(e[1]); o.writeShort(e[2]); return;
        }
        o.writeByte("?KBRFOE?L".indexOf(e[0]));
        for (int i = 1; i <= 4; i++) o.writeShort(e[i]);
    }

    public static void main(String[] args) throws IOException {
        Matcher m = Pattern.compile("imageIds[^{]*\\{([^}]*)\\}").matcher(Files.readString(Path.of(SRC + "ItemIdTable.java")));
        m.find();
        String[] v = m.group(1).trim().split("\\s*,\\s*");
        items = new short[v.length];
        for (int i = 0; i < v.length; i++) items[i] = Short.parseShort(v[i].trim());
        List<String> ps = new ArrayList<>();
        m = Pattern.compile("\"(/[^\"]+)\"").matcher(Files.readString(Path.of(SRC + "ResourceTables.java")));
        while (m.find()) ps.add(m.group(1));
        paths = ps.toArray(new String[0]);
        String sprites = Files.readString(Path.of(SRC + "SpriteIdTable.java"));

        scenes(); menu(); board(); hud(); effects(); props();
        int i = 0;
        for (String t : new String[] { "idTableN", "idTableO", "idTableP", "idTableQ", "idTableR" }) traps(i++, table(sprites, t));
        actors(sprites);
        for (int id = 0; id < ANIMS; id++) if (A[id] == null) generic(id);

        new File(OUT).mkdirs();
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + paths[0].substring(1)))) {
            for (Fr[] fs : A) {
                o.writeByte(fs.length);
                for (Fr fr : fs) {
                    if (fr.el.size() > 127 || fr.dur <= 0) throw new IllegalStateException("bad frame");
                    o.writeShort(fr.dur);
                    o.writeByte(fr.el.size());
                    for (int[] e : fr.el) write(o, e);
                }
            }
        }
        try (FileOutputStream o = new FileOutputStream(OUT + paths[13].substring(1))) {
            for (int c : PAL) o.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c });
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + paths[36].substring(1)))) {
            for (int id = 0; id < PARTS; id++) {
                int s = Math.min(id / KIND.length, items.length - 1), k = id < items.length * KIND.length ? id % KIND.length : 0;
                o.writeByte(s);
                o.writeShort(0);
                o.writeShort(0);
                o.writeShort(k == 0 ? imgW(items[s]) : KIND[k][0]);
                o.writeShort(k == 0 ? imgH(items[s]) : KIND[k][1]);
            }
        }
        for (int s = 0; s < items.length; s++) {
            int res = items[s];
            BufferedImage img = new BufferedImage(imgW(res), imgH(res), BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((s * 0.381966f) % 1f, 0.55f, 0.9f);
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ImageIO.write(img, "png", new File(OUT + paths[res].substring(1)));
        }
    }
}
