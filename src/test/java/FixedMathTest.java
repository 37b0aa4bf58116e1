/*
 * Pins down GameScreen's fixed-point arithmetic, where ONE is 65536. It covers multiply, divide
 * and conversion with their rounding and overflow, floored division, square root, sine, cosine,
 * arctangent and angle scaling. It also covers interpolation, colour blending, rectangle and
 * circle tests, random ints and placeholder formatting, each with a worked value and the exact int
 * expected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest
{
    private static final int ONE = 65536;
    /**
     * QUARTER is the angle these cases treat as a quarter turn, since fixedSin of 2 * EIGHTH is
     * ONE; EIGHTH is half of it.
     */
    private static final int QUARTER = 102944;
    private static final int EIGHTH = 51472;

    @Test
    public void multiplyDivideAndConvert()
    {
        assertEquals(6 * ONE, GameScreen.fixedMul(2 * ONE, 3 * ONE));
        // Halves round upward: 1 times one half gives 1 and -1 times one half gives 0. For
        // 0x40000000 squared the product is 2^60, and 2^60 >> 16 = 2^44 has no bits in the low 32,
        // so the result is 0.
        assertEquals(1, GameScreen.fixedMul(1, ONE / 2));
        assertEquals(0, GameScreen.fixedMul(-1, ONE / 2));
        assertEquals(0, GameScreen.fixedMul(0x40000000, 0x40000000));
        assertEquals(-21845, GameScreen.fixedDiv(-ONE, 3 * ONE));
        // -1 / 3 gives -21845, while ONE / 1 would need 2^32 and wraps to 0.
        assertEquals(0, GameScreen.fixedDiv(ONE, 1));
        assertEquals(32767 * ONE, GameScreen.intToFixed(32767));
        // Only -32768 to 32767 convert; anything outside gives 0 rather than a wrapped value.
        assertEquals(0, GameScreen.intToFixed(32768));
        assertEquals(-32768 * ONE, GameScreen.intToFixed(-32768));
        assertEquals(0, GameScreen.intToFixed(-32769));
        // Division is floored: -7 / 2 is -4 with remainder 1. MIN_VALUE mod -1, the one
        // overflowing quotient, gives 0.
        assertEquals(1, GameScreen.fixedMod(-7, 2));
        assertEquals(-4, GameScreen.fixedFloorDiv(-7, 2));
        assertEquals(0, GameScreen.fixedMod(Integer.MIN_VALUE, -1));
        assertEquals(2 * ONE, GameScreen.fixedSqrt(4 * ONE));
        assertEquals(92682, GameScreen.fixedSqrt(2 * ONE), 1);
    }

    @Test
    public void trigonometryAndAngles()
    {
        // 46340 is ONE times the sine of an eighth turn, and cosine is the same table shifted by
        // two eighths.
        int sines[] = { 0, 46340, ONE, 46340, 0, -46340, -ONE, -46340 };
        for(int i = 0; i < 8; i++)
        {
            assertEquals(sines[ i ], GameScreen.fixedSin(i * EIGHTH));
            assertEquals(sines[ (i + 2) % 8 ], GameScreen.fixedCos(i * EIGHTH));
        }
        assertEquals(-ONE, GameScreen.fixedSin(-QUARTER));
        // The x argument comes first: (ONE, 0) is 0 and (0, ONE) is QUARTER. Results run from just
        // above minus a half turn up to plus a half turn.
        assertEquals(0, GameScreen.fixedAtan2(ONE, 0));
        assertEquals(QUARTER, GameScreen.fixedAtan2(0, ONE));
        assertEquals(2 * QUARTER, GameScreen.fixedAtan2(-ONE, 0));
        assertEquals(-QUARTER, GameScreen.fixedAtan2(0, -ONE));
        assertEquals(EIGHTH, GameScreen.fixedAtan2(ONE, ONE));
        assertEquals(3 * EIGHTH, GameScreen.fixedAtan2(-ONE, ONE));
        assertEquals(-3 * EIGHTH, GameScreen.fixedAtan2(-ONE, -ONE));
        assertEquals(-EIGHTH, GameScreen.fixedAtan2(ONE, -ONE));
        // With both arguments zero there is no angle, and the result is 0x80000000, which
        // getDirectionAngle also gives with no key held.
        assertEquals(0x80000000, GameScreen.fixedAtan2(0, 0));
        // Splits the angle into 8 sectors, where true floors and false rounds and wraps. 4 *
        // QUARTER - 1000 is just under 8 sectors, so true gives 7, while false rounds to 8, which
        // wraps to 0.
        assertEquals(2, GameScreen.scaleAngle(QUARTER, 8, true));
        assertEquals(2, GameScreen.scaleAngle(QUARTER, 8, false));
        assertEquals(7, GameScreen.scaleAngle(4 * QUARTER - 1000, 8, true));
        assertEquals(0, GameScreen.scaleAngle(4 * QUARTER - 1000, 8, false));
    }

    @Test
    public void interpolationAndColours()
    {
        // Linear from 0 at t 0 to 100 at t 18: t 9 gives 50 and t 36 extrapolates to 200. An empty
        // span, 3 to 3, returns the start value.
        assertEquals(50, GameScreen.interpolate(0, 100, 0, 18, 9));
        assertEquals(200, GameScreen.interpolate(0, 100, 0, 18, 36));
        assertEquals(5, GameScreen.interpolate(5, 100, 3, 3, 9));
        // The parabola is ONE high at the middle of a 2 * ONE span and 0 at its end.
        assertEquals(ONE, GameScreen.fixedParabola(ONE, 2 * ONE, ONE));
        assertEquals(0, GameScreen.fixedParabola(2 * ONE, 2 * ONE, ONE));
        // Each channel blends on its own and truncates: 0xff, 0x80 and 0x40 halfway from zero give
        // 0x7f, 0x40 and 0x20.
        assertEquals(0x7f4020, GameScreen.lerpColor(0x000000, 0xff8040, 0, 2, 1));
    }

    @Test
    public void geometry()
    {
        // Approximate: the exact length of (-30, 40) is 50.
        assertEquals(49, GameScreen.approxHypot(-30, 40));
        int rect[] = new int[ 4 ];
        // Rectangles are x0, y0, x1, y1 corners. An all-zero target counts as empty and is
        // replaced, and later unions take the min and max corners.
        GameScreen.unionRect(rect, new int[] { 5, 6, 7, 8 });
        assertArrayEquals(new int[] { 5, 6, 7, 8 }, rect);
        GameScreen.unionRect(rect, new int[] { 1, 7, 6, 20 });
        assertArrayEquals(new int[] { 1, 6, 7, 20 }, rect);
        // Circles are x, y, radius; centres 10 apart with radii 5 and 5 only touch and do not
        // count, while 9 apart overlap.
        assertFalse(GameScreen.circlesOverlap(new int[] { 0, 0, 5 }, new int[] { 10, 0, 5 }));
        assertTrue(GameScreen.circlesOverlap(new int[] { 0, 0, 5 }, new int[] { 9, 0, 5 }));
        int square[] = { 0, 0, 10, 10 };
        assertFalse(GameScreen.rectOverlapsCircle(square, new int[] { 15, 5, 5 }));
        assertTrue(GameScreen.rectOverlapsCircle(square, new int[] { 14, 5, 5 }));
        int out[] = new int[ 4 ];
        // out receives the intersection corners even when it is empty; here {10, 0, 10, 10} has
        // zero width, so the call returns false.
        assertFalse(GameScreen.intersectRect(square, new int[] { 10, 0, 20, 10 }, out));
        assertArrayEquals(new int[] { 10, 0, 10, 10 }, out);
        assertTrue(GameScreen.intersectRect(square, new int[] { 9, 5, 20, 10 }, out));
        assertArrayEquals(new int[] { 9, 5, 10, 10 }, out);
    }

    @Test
    public void randomIntAndFormatString()
    {
        boolean seen[] = new boolean[ 3 ];
        // 300 draws must hit each of 0, 1 and 2; a bound of 0 or below gives 0.
        for(int i = 0; i < 300; i++)
            seen[ GameScreen.randomInt(3) ] = true;
        assertArrayEquals(new boolean[] { true, true, true }, seen);
        assertEquals(0, GameScreen.randomInt(0));
        assertEquals(0, GameScreen.randomInt(-5));
        // Placeholders are 1-based, and %10 reads two digits. Each index is filled only once, a
        // null argument prints as null, and a null array leaves the text unchanged.
        assertEquals("3 of 5", GameScreen.formatString("%1 of %2", new Object[] { new Integer(3), new Integer(5) }));
        assertEquals("X1", GameScreen.formatString("%10%1", new Object[] { "1", "", "", "", "", "", "", "", "", "X" }));
        assertEquals("null %1", GameScreen.formatString("%1 %1", new Object[] { null }));
        assertEquals("a%1", GameScreen.formatString("a%1", null));
    }
}
