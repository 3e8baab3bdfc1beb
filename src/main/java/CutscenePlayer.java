import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A cutscene: text pages with portraits, shown while the camera moves from its start to its point (or the end),
 * with a fade in from black and sprites of its own. Each page waits when its time is up.
 * Record: s16 id, u8 flags (1 shows the actors, 2 shows the player), s16 x, s16 y (camera point, x -1 = the end),
 * s16 move ms, s16 fade ms, u8 n + n pages (u8 text, u8 portrait, s16 ms), u8 n + n sprites (u8 anim, s16 x, s16 y).
 * Text is an index into KeyTables.cutsceneTextIds, portrait and sprite animations into KeyTables.cutsceneAnimIds.
 */
public final class CutscenePlayer implements KeyTables {

    private int id;
    private int flags;
    private int pointX;
    private int pointY;
    private int moveTime;
    private int fadeTime;
    private short[] pages;
    private short[] sprites;
    private Cursor[] cursors;
    private SoundPlayer sounds;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int verticalOffset;
    private boolean active;
    private boolean waiting;
    private int speed = 1;
    private int page;
    private int pageTime;
    private int time;

    static CutscenePlayer read(DataInputStream in) throws IOException {
        CutscenePlayer c = new CutscenePlayer();
        c.id = in.readShort();
        c.flags = in.readUnsignedByte();
        c.pointX = in.readShort();
        c.pointY = in.readShort();
        c.moveTime = in.readShort();
        c.fadeTime = in.readShort();
        // Pages are stored flat, three shorts each: text id, portrait animation id, ms.
        c.pages = new short[in.readUnsignedByte() * 3];
        for (int i = 0; i < c.pages.length; i += 3) {
            c.pages[i] = cutsceneTextIds[in.readUnsignedByte()];
            c.pages[i + 1] = cutsceneAnimIds[in.readUnsignedByte()];
            c.pages[i + 2] = in.readShort();
        }
        // Sprites are stored flat, three shorts each: animation id, x, y.
        c.sprites = new short[in.readUnsignedByte() * 3];
        for (int i = 0; i < c.sprites.length; i += 3) {
            c.sprites[i] = cutsceneAnimIds[in.readUnsignedByte()];
            c.sprites[i + 1] = in.readShort();
            c.sprites[i + 2] = in.readShort();
        }
        return c;
    }

    /**
     * The copy shares the pages and sprites arrays. Playback state (cursors, sound player, start
     * and end, page, time, speed) starts fresh, so one read record can back several plays.
     */
    CutscenePlayer copy() {
        CutscenePlayer c = new CutscenePlayer();
        c.id = id;
        c.flags = flags;
        c.pointX = pointX;
        c.pointY = pointY;
        c.moveTime = moveTime;
        c.fadeTime = fadeTime;
        c.pages = pages;
        c.sprites = sprites;
        return c;
    }

    public static void log(String message) {
    }

    public int getId() {
        return id;
    }

    public void setAnimations(AnimationResource res) {
        // Each sprite gets its own looping cursor. This must run before advance or paint, which
        // both use cursors.
        cursors = new Cursor[sprites.length / 3];
        for (int i = 0; i < cursors.length; i++) {
            cursors[i] = new Cursor(res);
            cursors[i].select(sprites[i * 3], true, true);
        }
    }

    public void setSoundPlayer(SoundPlayer sounds) {
        this.sounds = sounds;
    }

    public void setStart(int x, int y) {
        startX = x;
        startY = y;
    }

    public void setEnd(int x, int y) {
        endX = x;
        endY = y;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVerticalOffset(int offset) {
        verticalOffset = offset;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isWaiting() {
        return waiting;
    }

    /** Goes on to the next page after a wait. */
    public void resume() {
        // pageTime restarts so the next page gets its full time.
        waiting = false;
        page++;
        pageTime = 0;
    }

    public boolean isAtEnd() {
        // True on the last page or past it; with no pages it is true at once.
        return page >= pages.length / 3 - 1;
    }

    public boolean isFinished() {
        return page >= pages.length / 3;
    }

    public void advance(int ms) {
        if (!active || isFinished()) {
            return;
        }
        // speed scales the step. With speed 2, ms 50 moves time, sprites and page time by 100.
        // While waiting, time and sprites keep running; only page time stops.
        ms *= speed;
        time += ms;
        for (int i = 0; i < cursors.length; i++) {
            cursors[i].tick(ms);
        }
        if (!waiting) {
            pageTime += ms;
            if (pageTime >= pages[page * 3 + 2]) {
                waiting = true;
            }
        }
    }

    /** Text id of the page: 0 = no text box. */
    public int getTextId() {
        return isFinished() ? 0 : pages[page * 3];
    }

    /** Portrait animation id of the page, -1 = none. */
    public int getPortrait() {
        return isFinished() ? -1 : pages[page * 3 + 1];
    }

    public int getCameraX() {
        // A pointX of -1 sends the camera to the set end, and pointY is then ignored.
        return move(startX, pointX == -1 ? endX : pointX);
    }

    public int getCameraY() {
        // Half the vertical offset is added; an offset of 20 gives +10.
        return move(startY, pointX == -1 ? endY : pointY) + (verticalOffset >> 1);
    }

    /**
     * Linear from start to target over moveTime ms. From 0 to 200 with moveTime 1000, time 250
     * gives 50. A moveTime of 0 returns the target without dividing.
     */
    private int move(int from, int to) {
        if (time >= moveTime) {
            return to;
        }
        return from + (to - from) * time / moveTime;
    }

    public boolean showsActors() {
        return (flags & 1) != 0;
    }

    public boolean showsPlayer() {
        return (flags & 2) != 0;
    }

    /** 255 = black at the start, 0 once the fade time has passed. */
    public int getFade() {
        if (time >= fadeTime) {
            return 0;
        }
        // With fadeTime 500 and time 250 this gives 255 - 127 = 128.
        return 255 - 255 * time / fadeTime;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < cursors.length; i++) {
            cursors[i].draw(g, sprites[i * 3 + 1] + offsetX, sprites[i * 3 + 2] + offsetY);
        }
    }
}
