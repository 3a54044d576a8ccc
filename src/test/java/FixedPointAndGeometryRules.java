/*
 * Tests the fixed-point math and the geometry helpers as pure functions on plain values. The test
 * names FixedMath and ByteGeometryUtil directly, so it needs no running game and calls nothing in
 * Game. Angles are whole degrees, sine is scaled by 16384 and the other fractions use 8.8 fixed
 * point (256 = 1.0). The byte-reading checks also use ByteGeometryUtil's read cursor, which
 * setData resets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* FixedMath (degrees, sine x 16384, 8.8 fixed point) and the geometry of ByteGeometryUtil. */
public class FixedPointAndGeometryRules
{
    @Test
    public void sineHasItsSignAndSizeInEveryQuadrantAndWraps()
    {
        // The list includes -90 and 450 to check wrap-around beyond 0-359; sin 30 is 0.5 × 16384 =
        // 8192.
        int[] angles = {0, 30, 90, 150, 180, 210, 270, 330, 360, -90, 450};
        int[] sines = {0, 8192, 16384, 8192, 0, -8192, -16384, -8192, 0, -16384, 16384};
        for (int i = 0; i < angles.length; i++)
        {
            assertEquals("sin " + angles[i], sines[i], FixedMath.sin(angles[i]));
        }
        // cos 180 = -1, scaled by 100, gives -100.
        assertEquals(-100, ByteGeometryUtil.cosScaled(180, 100));
        assertEquals(100, ByteGeometryUtil.sinScaled(90, 100));
    }

    @Test
    public void squareRootIsTheFloorOverTheWholeRange()
    {
        // For MAX_VALUE the floor is 46340: 46340² = 2147395600 fits in an int, while 46341² =
        // 2147488281 does not, so the search must not overflow.
        int[] n = {0, 1, 15, 16, 17, 1 << 30, Integer.MAX_VALUE};
        int[] r = {0, 1, 3, 4, 4, 32768, 46340};
        for (int i = 0; i < n.length; i++)
        {
            assertEquals("sqrt " + n[i], r[i], FixedMath.sqrt(n[i]));
        }
        // From (1,1) to (4,5): dx 3, dy 4, √25 = 5.
        assertEquals(5, ByteGeometryUtil.distance(1, 1, 4, 5));
    }

    @Test
    public void fixedPointProductsAndQuotientsKeepSignAndScale()
    {
        // 384 is 1.5 and 512 is 2.0, so the product 3.0 is 768.
        assertEquals(3 << 8, FixedMath.fixedMul(384, 512));
        assertEquals(-(3 << 8), FixedMath.fixedMul(-384, 512));
        // 25600000 × 512 = 13107200000 before scaling back, far past the int range; the exact
        // 200000 << 8 shows the product is formed without int overflow.
        assertEquals("no overflow", 200000 << 8, FixedMath.fixedMul(100000 << 8, 2 << 8));
        // 3.0 / 2.0 = 1.5 = 384 and -1.0 / 2.0 = -0.5 = -128, so the quotient keeps both scale and
        // sign.
        assertEquals(384, FixedMath.fixedDiv(3 << 8, 2 << 8));
        assertEquals(-128, FixedMath.fixedDiv(-256, 512));
        // 640 is 2.5: fromFixed gives 3 and fixedToInt gives 2, dropping the fraction.
        assertEquals(3, ByteGeometryUtil.fromFixed(640));
        assertEquals(2, ByteGeometryUtil.fixedToInt(640));
    }

    @Test
    public void aScaledVectorHasTheGivenLengthAlongItsDirection()
    {
        // (3,4) has length 5, so scaling it to 5.0 returns about 3.0 and 4.0, within 4/256 px.
        int[] v = ByteGeometryUtil.makeScaledVector(3, 4, false, 5 << 8);
        assertEquals(3 << 8, v[0], 4);
        assertEquals(4 << 8, v[1], 4);
        // An axis-aligned vector scales exactly: (0,-7) becomes (0,-512).
        assertArrayEquals(new int[] {0, -(2 << 8)}, ByteGeometryUtil.makeScaledVector(0, -7, false, 2 << 8));
        // The offset for direction 1 with 10 px is in 8.8; its length, √(x² + y²), must come to 10
        // << 8 within 4.
        int[] diagonal = EntityBehaviors.getDirectionOffset(1, 10);
        assertEquals("10 px down-right", 10 << 8, FixedMath.sqrt(diagonal[0] * diagonal[0] + diagonal[1] * diagonal[1]), 4);
    }

    @Test
    public void approachStepsTowardATargetWithoutPassingIt()
    {
        // 10 moves 3 toward 0 to give 7; from 1 a step of 3 would pass 0, so the result is 0; from
        // -1 toward 5 a step of -3 still moves +3, giving 2.
        assertEquals(7, ByteGeometryUtil.approach(10, 3, 0));
        assertEquals(0, ByteGeometryUtil.approach(1, 3, 0));
        assertEquals("the step's sign does not matter", 2, ByteGeometryUtil.approach(-1, -3, 5));
        int[] p = {0, 0};
        int steps = 0;
        // moveTowards returns true once p reaches the target; 100 steps bound the loop. The
        // distance is √(30² + 40²) = 50 px, about 25 steps of 2 px.
        while (!ByteGeometryUtil.moveTowards(p, 2 << 8, new int[] {30 << 8, 40 << 8}) && steps < 100)
        {
            steps++;
        }
        assertArrayEquals(new int[] {30 << 8, 40 << 8}, p);
        assertTrue("about 25 steps of 2 px over 50 px", steps < 30);
    }

    @Test
    public void rectanglesOverlapOnlyInsideButTouchAtTheirEdges()
    {
        int[] a = {0, 0, 10, 10};
        // a spans 0-10. A box from 9 overlaps it; a box from 10 only shares the edge x 10 and so
        // touches without overlapping; a box from 11 leaves a gap. The point at x 10 is outside a,
        // so its right edge is excluded.
        assertTrue(ByteGeometryUtil.rectsOverlap(a, new int[] {9, 9, 20, 20}));
        assertFalse(ByteGeometryUtil.rectsOverlap(a, new int[] {10, 0, 20, 10}));
        assertTrue(ByteGeometryUtil.rectsTouch(a, new int[] {10, 0, 20, 10}));
        assertFalse(ByteGeometryUtil.rectsTouch(a, new int[] {11, 0, 20, 10}));
        assertTrue(ByteGeometryUtil.isPointInRect(5, 5, a));
        assertFalse(ByteGeometryUtil.isPointInRect(10, 5, a));
    }

    @Test
    public void segmentsIntersectOnlyWhenTheyCross()
    {
        int[] p = {0, 0}, q = {10, 10};
        // The two diagonals cross at (5,5). The segment (0,10)-(4,6) lies on the same line x + y =
        // 10 but ends before (5,5).
        assertTrue(ByteGeometryUtil.segmentsIntersect(p, q, new int[] {0, 10}, new int[] {10, 0}));
        assertFalse(ByteGeometryUtil.segmentsIntersect(p, q, new int[] {20, 0}, new int[] {30, 10}));
        assertFalse("short of the line", ByteGeometryUtil.segmentsIntersect(p, q, new int[] {0, 10}, new int[] {4, 6}));
        int[] at = {0, 0};
        assertTrue(ByteGeometryUtil.lineIntersection(0, 0, 10, 10, 0, 10, 10, 0, at));
        assertArrayEquals(new int[] {5, 5}, at);
        // Both lines have slope 1, so there is no single crossing point and the result is false.
        assertFalse("parallel", ByteGeometryUtil.lineIntersection(0, 0, 10, 10, 0, 2, 10, 12, at));
    }

    @Test
    public void anglesWrapIntoOneTurn()
    {
        // Results fall in 0-359: -90 → 270, 450 → 90, 360 → 0.
        assertEquals(270, ByteGeometryUtil.wrapAngle(-90));
        assertEquals(90, ByteGeometryUtil.wrapAngle(450));
        assertEquals(0, ByteGeometryUtil.wrapAngle(360));
    }

    @Test
    public void dataNumbersAreReadWithTheirByteOrderAndSign()
    {
        // The bytes are FF FE 01 02: big-endian 0xFFFE0102, little-endian 0x0201FEFF.
        byte[] d = {(byte) 0xFF, (byte) 0xFE, 0x01, 0x02};
        assertEquals(0xFFFE0102, ByteGeometryUtil.readInt32BE(d, 0));
        assertEquals(0x0201FEFF, ByteGeometryUtil.readInt32LE(d, 0));
        // setData starts the cursor at byte 0: readShort takes FF FE as -2, then the little-endian
        // unsigned read takes 01 02 as 0x0201.
        ByteGeometryUtil.setData(d);
        assertEquals(-2, ByteGeometryUtil.readShort());
        assertEquals(0x0201, ByteGeometryUtil.readUnsignedShortLE());
        // Restarting at byte 0: FF FE read little-endian is 0xFEFF = -257, and the next byte reads
        // as 1.
        ByteGeometryUtil.setData(d);
        assertEquals(-257, ByteGeometryUtil.readShortLE());
        assertEquals(1, ByteGeometryUtil.readUnsignedByte());
    }
}
