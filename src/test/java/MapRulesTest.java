import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** Map collision, triggers and stage records on the real maps, loaded as GameScreen loads them. */
public class MapRulesTest {
    private static FlagUtil load(int level) {
        Play.start();
        // Column 5 of levelTable is the map data. A null image is enough for collision and trigger
        // checks.
        return new FlagUtil(GameScreen.levelTable[level][5], null);
    }

    @Test
    public void collisionLandingWallsPlatformsAndMovingBoxes() {
        FlagUtil m = load(0);
        int[] out = new int[2];
        // The last argument is a mask: 1 counts solids only, 5 counts platforms too.
        assertTrue("ground row is solid", m.hitsSolid(100, 256, 8, 1, 1));
        assertFalse("air above it is not", m.hitsSolid(100, 200, 8, 55, 1));
        // Target position comes first, then the start, both 16.16. out receives where the box
        // stops: falling from y 200 toward 300, it stops at the ground top, 256.
        assertTrue("falling box lands on the ground", m.moveBox(out, 100 << 16, 300 << 16, 100 << 16, 200 << 16, 0, -16, 8, 16, 5));
        assertEquals("stops with its feet on top of the ground", 256, out[1] >> 16);
        assertTrue("left wall stops a box walking left", m.moveBox(out, 0, 240 << 16, 40 << 16, 240 << 16, 0, -16, 8, 16, 1));
        assertEquals(16, out[0] >> 16);
        assertTrue(m.hitsWall(10, 230, 8, 16, 1));
        assertFalse(m.hitsWall(100, 230, 8, 26, 1));
        assertTrue("clear line over the ground", m.testTiles(40 << 16, 200 << 16, 300 << 16, 200 << 16, 1));
        assertFalse("blocked line into it", m.testTiles(40 << 16, 200 << 16, 300 << 16, 300 << 16, 1));
        FlagUtil shaft = load(3);
        // Level 3 has a one-way platform at y 64. A box coming down from 40 toward 90 stops on it;
        // one rising from 90 to 60 passes through.
        assertTrue("platform holds a box coming down", shaft.moveBox(out, 40 << 16, 90 << 16, 40 << 16, 40 << 16, 0, -16, 8, 16, 5));
        assertEquals(64, out[1] >> 16);
        assertFalse("but not one jumping up through it", shaft.moveBox(out, 40 << 16, 60 << 16, 40 << 16, 90 << 16, 0, -16, 8, 16, 5));
        assertFalse("and not when only solids count", shaft.moveBox(out, 40 << 16, 90 << 16, 40 << 16, 40 << 16, 0, -16, 8, 16, 1));
    }

    @Test
    public void tilesAbove127PaintFromTheirOwnColumn() {
        Play.start();
        // A strip of 256 tiles, 16 px each, where only tile 200 is red.
        Image tiles = Image.createImage(256 * 16, 16);
        Graphics g = tiles.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(200 * 16, 0, 16, 16);
        FlagUtil m = new FlagUtil(GameScreen.levelTable[0][5], tiles);
        ((byte[]) Play.get(m, "tiles"))[0] = (byte) 200;
        m.setViewport(0, 0, 16, 16);
        Image screen = Image.createImage(16, 16);
        m.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void triggersFireOnceAndResetAndStageGoals() {
        FlagUtil m = load(0);
        assertTrue(m.getTriggerCount() > 0);
        assertFalse(m.isTriggerUsed(0));
        m.useTrigger(0);
        assertTrue(m.isTriggerUsed(0));
        assertFalse(m.isTriggerUsed(1));
        m.reset();
        assertFalse("reset clears it", m.isTriggerUsed(0));
        short[] st = m.getStageData();
        int last = m.getStageCount() - 1;
        // Stage record fields: 6 is the goal kind (0 ends on a trigger) and 7 is the trigger
        // index.
        assertEquals("last stage of a level ends on a trigger", 0, st[last * 10 + 6]);
        assertTrue(st[last * 10 + 7] >= 0 && st[last * 10 + 7] < m.getTriggerCount());
        for (int level = 0; level < 10; level++) {
            FlagUtil l = load(level);
            short[] s = l.getStageData();
            assertTrue("level " + level + " has stages", l.getStageCount() > 0);
            for (int i = 0; i < l.getStageCount(); i++) {
                // Fields 4 and 5 are the start x and feet y. The 16-px-tall box above the start
                // must be clear of walls.
                assertTrue("start inside the stage, level " + level, l.isInStage(i, s[i * 10 + 4], s[i * 10 + 5]));
                assertFalse("start not inside a wall, level " + level, l.hitsSolid(s[i * 10 + 4], s[i * 10 + 5] - 16, 8, 16, 1));
            }
        }
    }
}
