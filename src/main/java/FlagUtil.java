import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map and level script of one map layer.
 * Map resource: u16 cols, u16 rows, cols*rows u8 tile, cols*rows u8 cell flags,
 * u16 n + n*10 s16 stages, u16 n + n*7 s16 triggers, u16 n + n*6 s16 spawns,
 * u16 n + n*4 s16 items, u16 n + n cutscenes (see CutscenePlayer.read).
 */
public final class FlagUtil {

    private final Image tileset;
    private int columns;
    private int rows;
    private byte[] tiles;
    private byte[] flags;
    private byte[] loadedFlags;
    private short[] stages;
    private short[] triggers;
    private boolean[] triggerUsed;
    private short[] spawns;
    private short[] items;
    private CutscenePlayer[] cutscenes;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private boolean transparent;
    private int scrollX;
    private int scrollY;

    /**
     * Reads the map resource described above. On IOException only a trace is written, and the
     * arrays not yet read stay null.
     */
    public FlagUtil(int resId, Image tileset) {
        this.tileset = tileset;
        try {
            DataInputStream in = new DataInputStream(GameCanvas.getInstance().getResourceLoader().openStream(resId));
            columns = in.readUnsignedShort();
            rows = in.readUnsignedShort();
            tiles = new byte[columns * rows];
            in.readFully(tiles);
            // The flags loaded from the resource are kept apart from the working flags, so reset()
            // can undo changes made through setTileFlags.
            loadedFlags = new byte[columns * rows];
            in.readFully(loadedFlags);
            flags = new byte[loadedFlags.length];
            System.arraycopy(loadedFlags, 0, flags, 0, flags.length);
            stages = readShorts(in, 10);
            triggers = readShorts(in, 7);
            // One used flag per trigger record of 7 shorts.
            triggerUsed = new boolean[triggers.length / 7];
            spawns = readShorts(in, 6);
            items = readShorts(in, 4);
            cutscenes = new CutscenePlayer[in.readUnsignedShort()];
            for (int i = 0; i < cutscenes.length; i++) {
                cutscenes[i] = CutscenePlayer.read(in);
            }
            in.close();
        } catch (IOException e) {
            GameCanvas.trace(false, "map " + resId + " failed to load");
        }
    }

    /**
     * Reads a u16 record count, then count * stride signed shorts. A count of 0 gives an empty
     * array.
     */
    private static short[] readShorts(DataInputStream in, int stride) throws IOException {
        short[] values = new short[in.readUnsignedShort() * stride];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static int tileW() {
        return 16;
    }

    public static int tileH() {
        return 16;
    }

    public static int tileShiftX() {
        return 4;
    }

    public static int tileShiftY() {
        return 4;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Row-major index with no bounds check; use tileFlags(col, row) where cells may lie outside
     * the map.
     */
    public int getTileIndex(int col, int row) {
        return row * columns + col;
    }

    public int getTileFlags(int index) {
        return flags[index] & 0xff;
    }

    public void setTileFlags(int index, int value) {
        flags[index] = (byte) value;
    }

    /** Flags of the cell; 0 outside the map. */
    public int tileFlags(int col, int row) {
        if (col < 0 || row < 0 || col >= columns || row >= rows) {
            return 0;
        }
        return flags[row * columns + col] & 0xff;
    }

    public int tileColumn(int fx) {
        // Converts 16.16 to pixels, then to a 16 px column. For example, fx = 40 << 16 gives
        // column 2.
        return fx >> 16 >> 4;
    }

    public int tileRow(int fy) {
        return fy >> 16 >> 4;
    }

    public int tileTopY(int py) {
        // Rounds a pixel down to the top row of its tile, so 37 gives 32.
        return py >> 4 << 4;
    }

    /** True if a cell under the pixel rectangle has one of the flags. */
    public boolean hitsSolid(int x, int y, int w, int h, int mask) {
        // The last covered pixel is x + w - 1, so a 16 px wide box at x = 16 checks only column 1.
        // Cells outside the map never match.
        int col1 = x + w - 1 >> 4;
        int row1 = y + h - 1 >> 4;
        for (int row = y >> 4; row <= row1; row++) {
            for (int col = x >> 4; col <= col1; col++) {
                if ((tileFlags(col, row) & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True if a cell at the left or right edge of the rectangle, above its bottom pixel row, has one of the flags. */
    public boolean hitsWall(int x, int y, int w, int h, int mask) {
        // Uses h - 2 so the bottom pixel row is left out and the floor under the box is not taken
        // as a wall.
        int row1 = y + h - 2 >> 4;
        for (int row = y >> 4; row <= row1; row++) {
            if ((tileFlags(x >> 4, row) & mask) != 0 || (tileFlags(x + w - 1 >> 4, row) & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the box (offset bx, by, size bw x bh px) from (fromX, fromY) towards (toX, toY) (16.16) pixel by pixel.
     * Cells with flag 1 in the mask stop it on contact, cells with flag 4 only when its bottom comes down onto
     * their top. Writes the reached position to out[0..1] and returns true if it was stopped.
     */
    public boolean moveBox(int[] out, int toX, int toY, int fromX, int fromY, int bx, int by, int bw, int bh, int mask) {
        // One step per whole pixel along the longer axis. With 0 steps the target is written out
        // and false is returned.
        int steps = Math.max(Math.abs((toX >> 16) - (fromX >> 16)), Math.abs((toY >> 16) - (fromY >> 16)));
        int x = fromX;
        int y = fromY;
        for (int i = 1; i <= steps; i++) {
            // The long product keeps delta * i from overflowing for large 16.16 distances.
            int nx = fromX + (int) ((long) (toX - fromX) * i / steps);
            int ny = fromY + (int) ((long) (toY - fromY) * i / steps);
            int left = (nx >> 16) + bx;
            int top = (ny >> 16) + by;
            int bottom = top + bh - 1;
            boolean blocked = (mask & 1) != 0 && hitsSolid(left, top, bw, bh, 1);
            // A one-way cell stops the box only when its bottom lands on a tile's top pixel row
            // and it has moved down since the last free step.
            if (!blocked && (mask & 4) != 0 && (bottom & 15) == 0 && bottom > (y >> 16) + by + bh - 1) {
                blocked = hitsSolid(left, bottom, bw, 1, 4);
            }
            if (blocked) {
                // Reports the last free position, not the one that hit.
                out[0] = x;
                out[1] = y;
                return true;
            }
            x = nx;
            y = ny;
        }
        out[0] = toX;
        out[1] = toY;
        return false;
    }

    /** True if no cell between the two points (16.16) has one of the flags. */
    public boolean testTiles(int x0, int y0, int x1, int y1, int mask) {
        // Tests the whole bounding box of the two points, inclusive, not just the line between
        // them.
        int left = Math.min(x0, x1) >> 16;
        int top = Math.min(y0, y1) >> 16;
        return !hitsSolid(left, top, (Math.max(x0, x1) >> 16) - left + 1, (Math.max(y0, y1) >> 16) - top + 1, mask);
    }

    public short[] getStageData() {
        return stages;
    }

    public int getStageCount() {
        return stages.length / 10;
    }

    /** A stage without a goal (type 1) is left by walking into the next one. */
    public boolean canLeaveStage(int stage) {
        // Field 6 of the 10-short stage record.
        return stages[stage * 10 + 6] == 1;
    }

    public boolean isInStage(int stage, int px, int py) {
        int base = stage * 10;
        // Fields 0..3 are left, top, right and bottom in pixels; right and bottom are exclusive.
        return px >= stages[base] && py >= stages[base + 1] && px < stages[base + 2] && py < stages[base + 3];
    }

    public short[] getTriggers() {
        return triggers;
    }

    public int getTriggerCount() {
        return triggerUsed.length;
    }

    public boolean isTriggerUsed(int trigger) {
        return triggerUsed[trigger];
    }

    public void useTrigger(int trigger) {
        triggerUsed[trigger] = true;
    }

    public short[] getSpawns() {
        return spawns;
    }

    public int getSpawnCount() {
        return spawns.length / 6;
    }

    public short[] getItems() {
        return items;
    }

    public int getItemCount() {
        return items.length / 4;
    }

    /** Clears the used triggers and restores the cell flags of the map. */
    public void reset() {
        for (int i = 0; i < triggerUsed.length; i++) {
            triggerUsed[i] = false;
        }
        System.arraycopy(loadedFlags, 0, flags, 0, flags.length);
    }

    public CutscenePlayer createCutscene(int id) {
        for (int i = 0; i < cutscenes.length; i++) {
            if (cutscenes[i].getId() == id) {
                // Returns copy() of the first cutscene with the id, or null if none matches.
                return cutscenes[i].copy();
            }
        }
        return null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public int getViewX() {
        return viewX;
    }

    public int getViewY() {
        return viewY;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setScrollX(int x) {
        scrollX = x;
    }

    public void setScrollY(int y) {
        scrollY = y;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    /** Draws the cells in the viewport; tile t comes from x = t*16 of the tileset, 0 is empty. */
    public void paint(Graphics g) {
        // Scroll is 16.16. Only the tiles inside the viewport and inside the map are visited.
        int sx = scrollX >> 16;
        int sy = scrollY >> 16;
        int col0 = Math.max(sx >> 4, 0);
        int row0 = Math.max(sy >> 4, 0);
        int col1 = Math.min(sx + viewWidth - 1 >> 4, columns - 1);
        int row1 = Math.min(sy + viewHeight - 1 >> 4, rows - 1);
        for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) {
                int t = tiles[row * columns + col] & 0xff;
                if (t != 0) {
                    // The tileset is one row of 16 px tiles; tile t is taken from x = t * 16.
                    g.drawRegion(tileset, t << 4, 0, 16, 16, 0, viewX + (col << 4) - sx, viewY + (row << 4) - sy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
