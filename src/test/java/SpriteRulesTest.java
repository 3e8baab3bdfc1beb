import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the sprites rest on: FixedMath (16.16) and the animation player over the game's own animations. */
public class SpriteRulesTest {
    static final int ONE = 1 << 16;

    @Test
    public void fixedMathMulDivRoundSqrtSinCos() {
        assertEquals(-7 * ONE, FixedMath.mul(ONE * 7 / 2, -2 * ONE));
        assertEquals("long intermediate", 40000000, FixedMath.mul(40000, 1000 * ONE));
        assertEquals(ONE / 2, FixedMath.div(100 * ONE, 200 * ONE));
        assertEquals(21845, FixedMath.div(ONE, 3 * ONE));
        assertEquals(-ONE / 4, FixedMath.div(-ONE, 4 * ONE));
        assertEquals(3, FixedMath.round(ONE * 5 / 2));
        assertEquals(1, FixedMath.round(ONE * 149 / 100));
        assertEquals(-2, FixedMath.round(-ONE * 5 / 2));
        assertEquals(2 * ONE, FixedMath.sqrt(4 * ONE));
        assertEquals(92681, FixedMath.sqrt(2 * ONE), 1);
        assertEquals(0, FixedMath.sin(0));
        assertEquals(ONE, FixedMath.cos(0));
        assertEquals("radians: pi/2", ONE, FixedMath.sin(102944), 2);
        assertEquals(-ONE, FixedMath.cos(205887), 2);
        assertEquals("a full turn as Projectile uses it (411775)", 0, FixedMath.sin(411775), 2);
    }

    @Test
    public void cursorLoopsStopsOnTheLastFrameAndPlaysInReverse() {
        AnimationResource res = new AnimationResource();
        assertTrue(res.loadAnimations(new ResourceLoader()));
        Cursor c = new Cursor(res);
        c.select(19, true, true);
        int d = res.getFrameDuration(19, 0), n = res.getFrameCount(19);
        assertEquals(4, n);
        c.tick(d - 1);
        assertEquals("a frame lasts its duration", 0, c.getFrame());
        c.tick(1);
        assertEquals(1, c.getFrame());
        c.tick(d * (n - 1));
        assertEquals("looped", 0, c.getFrame());
        assertTrue(c.isPlaying());

        c.select(15, true, false);
        int d15 = res.getFrameDuration(15, 0);
        c.tick(d15 * 10);
        assertEquals("one-shot ends on its last frame", 2, c.getFrame());
        assertFalse(c.isPlaying());
        c.select(15, false, false);
        assertEquals("not restarted", 2, c.getFrame());

        c.setReverse(true);
        c.select(19, true, false);
        assertEquals("reverse starts at the end", 3, c.getFrame());
        c.tick(d);
        assertEquals(2, c.getFrame());
        c.tick(d * 5);
        assertEquals(0, c.getFrame());
        assertFalse(c.isPlaying());
    }
}
