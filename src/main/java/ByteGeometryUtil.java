import java.io.IOException;
import java.io.InputStream;

public final class ByteGeometryUtil
{
    public static final int tableSize = FixedMath.quarterTurn;
    public static final int halfTableSize;
    public static final int quarterTableSize;
    public static final int halfCircle;
    public static final int fullCircle;
    public static int unit;
    private static int tableNinth;
    
    static {
        halfCircle = FixedMath.halfTurn;
        fullCircle = FixedMath.fullTurn;
        halfTableSize = FixedMath.quarterTurn / 2;
        quarterTableSize = halfTableSize / 2;
        // 256 is 1.0 with the 8 fractional bits used by toFixed.
        ByteGeometryUtil.unit = 256;
        ByteGeometryUtil.tableNinth = FixedMath.quarterTurn / 9;
    }
    
 
	static boolean isBetween(final int value, int low, int high) {
      
		// Swaps without a temporary. For low 5 and high 2: high becomes 7, low 2, high 5. Both
		// bounds are inclusive.
		if (low > high) {
            high += low;
            low = high - low;
            high -= low;
        }
        return value >= low && value <= high;
    }
    
    /**
     * Works on any array and leaves position untouched. Bytes 1,2,3,4 give 0x01020304, and
     * 0x04030201 in the little-endian form.
     */
    public static int readInt32BE(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }
    
    public static int readInt32LE(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8) | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
    }
    
    public static int readUInt16LE(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }
    
    /**
     * Java evaluates operands left to right, so the first byte from the stream lands in the top
     * eight bits.
     */
    static int readStreamInt() throws IOException {
        return ((readStreamByte() & 0xFF) << 24) | ((readStreamByte() & 0xFF) << 16) | ((readStreamByte() & 0xFF) << 8) | (readStreamByte() & 0xFF);
    }
    
    private static int readStreamByte() throws IOException {
        final int read;
        if ((read = ByteGeometryUtil.input.read()) >= 0) {
            // Only real bytes are counted. End of stream returns -1 uncounted.
            ++ByteGeometryUtil.bytesRead;
        }
        return read;
    }
    
    static int readStream(final byte[] buffer) throws IOException {
        final int read;
        ByteGeometryUtil.bytesRead += (read = ByteGeometryUtil.input.read(buffer));
        return read;
    }
    
    static void closeStream() throws IOException {
        if (ByteGeometryUtil.input != null) {
            ByteGeometryUtil.input.close();
            // Clearing the field makes a second close a no-op.
            ByteGeometryUtil.input = null;
        }
    }
    
    /**
     * All cursor readers share this one static buffer and position. setData resets position to 0.
     */
    public static InputStream input;
    public static byte[] data;
    public static int position;
    private static int bytesRead;
    
    public static void setData(final byte[] data) { ByteGeometryUtil.data = data; ByteGeometryUtil.position = 0; }
    
    public static void skip(final int count) { ByteGeometryUtil.position += count; }
    
    public static boolean isEndOfData() { return ByteGeometryUtil.position >= data.length; }
    
    private static int nextByte() { return ByteGeometryUtil.data[ByteGeometryUtil.position++]; }
    
    /**
     * Overwrites in place and never grows data.
     */
    public static void writeByte(final byte value) { ByteGeometryUtil.data[ByteGeometryUtil.position] = value; ByteGeometryUtil.position++; }
    
    /**
     * Maps a signed byte to 0..255: -1 becomes 255.
     */
    public static int readUnsignedByte() { final int nextByte; return (((nextByte = nextByte()) < 0) ? (0x100 + nextByte) : nextByte); }
    
    public static int readByte() { return nextByte(); }
    
    public static int readUnsignedShort() { return ((nextByte() & 0xFF) << 8) + ((nextByte() & 0xFF)); }
    
    public static void writeShort(final short value) {
        final byte high = (byte)(value >> 8);
        final byte low = (byte)value;
        writeByte(high);
        writeByte(low);
    }
    
    /**
     * The cast reinterprets the value: 0xFFFF reads as -1.
     */
    public static int readShort() { return (short)readUnsignedShort(); }
    
    public static int readInt() { return ((nextByte() & 0xFF) << 24) + (((nextByte() & 0xFF))<<16) + (((nextByte() & 0xFF))<<8) + ((nextByte() & 0xFF)); }
    
    public static void writeInt(final int value) {
        writeByte((byte)(value >>> 24));
        writeByte((byte)(value >> 16));
        writeByte((byte)(value >> 8));
        writeByte((byte)value);
    }
    
    public static int readUnsignedShortLE() { return (nextByte() & 0xFF) + ((((nextByte() & 0xFF)) << 8)); }
    
    /**
     * Reads relative to position without advancing it.
     */
    public static byte peekByte(final int offset) { return ByteGeometryUtil.data[ByteGeometryUtil.position + offset]; }
    
    public static int readShortLE() { return (short)readUnsignedShortLE(); }
    
    public static int readIntLE() { return ((nextByte() & 0xFF)) + (((nextByte() & 0xFF)) << 8) + (((nextByte() & 0xFF)) << 16) + (((nextByte() & 0xFF)) << 24); }
    
    public static int toFixed (final int value)         { return value << 8;}
    
    /**
     * Adds half of 256 before shifting to round to nearest: 384 gives 2 and 383 gives 1.
     */
    public static int fromFixed (final int value)       { return value + 128 >> 8;}
    
    /**
     * Truncates toward negative infinity: -1 gives -1.
     */
    public static int fixedToInt (final int value)      { return value >> 8; }
    
    /**
     * Moves current toward target by the absolute step and never overshoots. For current 10, step
     * -3, target 5 the result is 7. From 6 it is 5.
     */
    static int approach(final int current, final int step, final int target) {
        if (current == target) {
            return current;
        }
        final boolean rising = current < target;
        int next = current + (rising ? Math.abs(step) : (-Math.abs(step)));
        if (rising && next >= target) {
            next = target;
        }
        if (!rising && next <= target) {
            next = target;
        }
        return next;
    }
    
    public static int[] subtract(final int[] from, final int[] to) {
        return new int[] { to[0] - from[0], to[1] - from[1] };
    }
    
    public static void subtract(final int[] values, final int step) {
        for (int i = 0; i < values.length; ++i) {
            values[i] = approach(values[i], step, 0);
        }
    }
    
    /**
     * Whole numbers get 8 fractional bits: (3, 4) becomes (768, 1024).
     */
    public static int[] makePoint(final int x, final int y, final boolean isFixed) {
        if (isFixed) {
            return new int[] { x, y };
        }
        return new int[] { x << 8, y << 8 };
    }
    
    public static int[] makeScaledVector(final int x, final int y, final boolean b, final int length) {
        final int[] point = makePoint(x, y, false);
        normalize(point);
        scale(point, length);
        return point;
    }
    
    public static void normalize(final int[] vector) {
        int length;
        // An axis-aligned vector has the other component's absolute value as its length, so the
        // root is skipped.
        if (vector[0] == 0) {
            length = Math.abs(vector[1]);
        }
        else if (vector[1] == 0) {
            length = Math.abs(vector[0]);
        }
        else {
            // integer square root of the squared length
            long rest = vector[0] * (long)vector[0] + vector[1] * (long)vector[1];
            long root = 0L;
            
            // Integer square root, two bits at a time: bit starts at the highest power of four a
            // long holds and falls by a factor of four. Root ends as the floor of the square root.
            // For (3, 4), rest is 25 and root ends as 5.
            for (long bit = 1L << 62; bit > 0L; bit >>= 2) {
                if (rest >= root + bit) {
                    rest -= root + bit;
                    root = (root >> 1) + bit;
                }
                else {
                    root >>= 1;
                }
            }
            length = (int)root;
        }
        if (length != 0) {
            vector[0] = FixedMath.fixedDiv(vector[0], length);
            vector[1] = FixedMath.fixedDiv(vector[1], length);
        }
        else {
            vector[0] = (vector[1] = 0);
        }
    }
    
    public static void scale(final int[] vector, final int factor) {
        vector[0] = FixedMath.fixedMul(vector[0], factor);
        vector[1] = FixedMath.fixedMul(vector[1], factor);
    }
    
    public static boolean moveTowards(final int[] position, final int speed, final int[] target) {
        final int[] direction = subtract(position, target);
        normalize(direction);
        scale(direction, speed);
        // Absolute values are used because approach chooses the direction itself. Each axis moves
        // in proportion to the direction, so both reach the target together.
        position[0] = approach(position[0], Math.abs(direction[0]), target[0]);
        position[1] = approach(position[1], Math.abs(direction[1]), target[1]);
        return (position == null && target == null) || (position != null && target != null && position[0] == target[0] && position[1] == target[1]);
    }
    
    /**
     * Intersects the infinite lines through (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) using truncating
     * integer division. True only if the point lies in both segments' ranges on both axes.
     */
    public static boolean lineIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, final int[] out) {
        final int c1 = (y1 - y2) * x2 - (x1 - x2) * y2;
        final int c2 = (y3 - y4) * x4 - (x3 - x4) * y4;
        final int dy1dx2 = (y1 - y2) * (x3 - x4);
        final int dy1c2 = (y1 - y2) * c2;
        final int dy2dx1 = (y3 - y4) * (x1 - x2);
        final int dy2c1 = (y3 - y4) * c1;
        // Equal products mean parallel or degenerate lines. Out is then left unchanged.
        if (dy1dx2 != dy2dx1) {
            final int y = (dy2c1 - dy1c2) / (dy1dx2 - dy2dx1);
            final int x;
            // A vertical line fixes x directly. Using it in the slope formula would divide by
            // zero.
            if (x1 == x2) {
                x = x1;
            }
            else if (x3 == x4) {
                x = x3;
            }
            else if (y3 - y4 != 0) {
                x = ((x3 - x4) * y - (x3 - x4) * y4 + (y3 - y4) * x4) / (y3 - y4);
            }
            else {
                x = ((x1 - x2) * y - (x1 - x2) * y2 + (y1 - y2) * x2) / (y1 - y2);
            }
            
            out[0] = x;
            out[1] = y;
        }
        else {
            return false;
        }
        return isBetween(out[0], x1, x2) && isBetween(out[0], x3, x4) && isBetween(out[1], y1, y2) && isBetween(out[1], y3, y4);
    }
    
    /**
     * Segment p-a against segment b-c. The first pair of cross products has the same sign only
     * when b and c lie on opposite sides of line p-a. The second checks p and a against line b-c.
     * A zero counts as touching.
     */
    public static boolean segmentsIntersect(final int[] p, final int[] a, final int[] b, final int[] c) {
        final int abX = a[0] - p[0];
        final int abY = a[1] - p[1];
        final int pbX = b[0] - p[0];
        final int pbY = b[1] - p[1];
        final int pcX = c[0] - p[0];
        final int pcY = c[1] - p[1];
        final int crossB = pbX * abY - pbY * abX;
        final int crossC = abX * pcY - abY * pcX;
        final boolean straddles = crossB >= 0 && crossC >= 0 || crossB <= 0 && crossC <= 0;
        if (!straddles) {
            return false;
        }
        final int bcX = c[0] - b[0];
        final int bcY = c[1] - b[1];
        final int bpX = p[0] - b[0];
        final int bpY = p[1] - b[1];
        final int baX = a[0] - b[0];
        final int baY = a[1] - b[1];
        final int crossP = bpX * bcY - bpY * bcX;
        final int crossA = bcX * baY - bcY * baX;
        return crossP >= 0 && crossA >= 0 || (crossP <= 0 && crossA <= 0);
    }
    
    // true when the point lies on the inner side of every edge of the polygon
    public static boolean isConvex(final int[] point, final int[] polygon, final int count) {
        for (int i = 0; i < count; i++) {
            final int offset = i << 1;
            final int x1 = polygon[offset];
            final int y1 = polygon[offset + 1];
            int x2;
            int y2;
            if (i == count - 1) {
            	x2 = polygon[0];
            	y2 = polygon[1];
            } else {
                x2 = polygon[offset + 2];
                y2 = polygon[offset + 3];
            }
            final int pointDx = point[0] - x2;
            if ((x2 - x1) * (point[1] - y2) - pointDx * (y2 - y1) < 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Rect is [minX, minY, maxX, maxY]. Points on the border are outside.
     */
    public static boolean isPointInRect(final int x, final int y, final int[] rect) {
        return x > rect[0] && x < rect[2] && y > rect[1] && y < rect[3];
    }
    
    public static boolean isRectInside(final int[] inner, final int[] outer) {
        return inner[0] > outer[0] && inner[2] < outer[2] && inner[1] > outer[1] && inner[3] < outer[3];
    }
    
    /**
     * Inclusive form of isRectInside, so shared edges still count as contained.
     */
    public static boolean isRectContained(final int[] inner, final int[] outer) {
        return inner[0] >= outer[0] && inner[2] <= outer[2] && inner[1] >= outer[1] && inner[3] <= outer[3];
    }
    
    /**
     * Strict, so rectangles sharing only an edge do not overlap. rectsTouch accepts that case.
     */
    public static boolean rectsOverlap(final int[] a, final int[] b) {
        return a[0] < b[2] && a[1] < b[3] && a[2] > b[0] && a[3] > b[1];
    }
    
    public static boolean rectsTouch(final int[] a, final int[] b) {
        return a[0] <= b[2] && a[1] <= b[3] && a[2] >= b[0] && a[3] >= b[1];
    }
    
    /**
     * The argument order is the reverse of isRectContained.
     */
    public static boolean contains(final int[] outer, final int[] inner) {
        return isRectContained(inner, outer);
    }
    
    public static boolean hasFlag(final int flags, final int mask) {
        return (flags & mask) != 0;
    }
    
    public static int rotatedSine(final int steps, final int radius) {
        return FixedMath.sin(tableSize - FixedMath.angleStep * steps) * radius >> 14;
    }
    
    /**
     * The quarter turn minus the angle turns the sine into a cosine. Shifting by 14 returns radius
     * units only if sine values are scaled by 16384.
     */
    public static int cosScaled(final int angle, final int radius) {
        return FixedMath.sin(tableSize - angle) * radius >> 14;
    }
    
    public static int sinScaled(final int angle, final int radius) {
        return FixedMath.sin(angle) * radius >> 14;
    }
    
    public static int distance(final int x1, final int y1, final int x2, final int y2) {
        int dx, dy;
        return FixedMath.sqrt((dx = x2 - x1) 
        		* dx 
        		+ (dy = y2 - y1) 
        		* dy);
    }
    
    /**
     * The result lies in [0, fullCircle). Negative input climbs by whole turns, one loop pass per
     * turn.
     */
    public static int wrapAngle(int angle) {
        if (angle > 0) {
            angle %= ByteGeometryUtil.fullCircle;
        }
        else {
            while (angle < 0) {
                angle += ByteGeometryUtil.fullCircle;
            }
        }
        return angle;
    }
}
