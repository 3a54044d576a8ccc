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
        ByteGeometryUtil.unit = 256;
        ByteGeometryUtil.tableNinth = FixedMath.quarterTurn / 9;
    }
    
 
	static boolean isBetween(final int n, int n2, int n3) {
      
		if (n2 > n3) {
            n3 += n2;
            n2 = n3 - n2;
            n3 -= n2;
        }
        return n >= n2 && n <= n3;
    }
    
    public static int readInt32BE(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }
    
    public static int readInt32LE(final byte[] array, final int n) {
        return (array[n] & 0xFF) | ((array[n + 1] & 0xFF) << 8) | ((array[n + 2] & 0xFF) << 16) | ((array[n + 3] & 0xFF) << 24);
    }
    
    public static int readUInt16LE(final byte[] array, final int n) {
        return (array[n] & 0xFF) | ((array[n + 1] & 0xFF) << 8);
    }
    
    static int readStreamInt() throws IOException {
        return ((readStreamByte() & 0xFF) << 24) | ((readStreamByte() & 0xFF) << 16) | ((readStreamByte() & 0xFF) << 8) | (readStreamByte() & 0xFF);
    }
    
    private static int readStreamByte() throws IOException {
        final int read;
        if ((read = ByteGeometryUtil.input.read()) >= 0) {
            ++ByteGeometryUtil.bytesRead;
        }
        return read;
    }
    
    static int readStream(final byte[] array) throws IOException {
        final int read;
        ByteGeometryUtil.bytesRead += (read = ByteGeometryUtil.input.read(array));
        return read;
    }
    
    static void closeStream() throws IOException {
        if (ByteGeometryUtil.input != null) {
            ByteGeometryUtil.input.close();
            ByteGeometryUtil.input = null;
        }
    }
    
    public static InputStream input;
    public static byte[] data;
    public static int position;
    private static int bytesRead;
    
    public static void setData(final byte[] data) { ByteGeometryUtil.data = data; ByteGeometryUtil.position = 0; }
    
    public static void skip(final int n) { ByteGeometryUtil.position += n; }
    
    public static boolean isEndOfData() { return ByteGeometryUtil.position >= data.length; }
    
    private static int nextByte() { return ByteGeometryUtil.data[ByteGeometryUtil.position++]; }
    
    public static void writeByte(final byte b) { ByteGeometryUtil.data[ByteGeometryUtil.position] = b; ByteGeometryUtil.position++; }
    
    public static int readUnsignedByte() { final int nextByte; return (((nextByte = nextByte()) < 0) ? (0x100 + nextByte) : nextByte); }
    
    public static int readByte() { return nextByte(); }
    
    public static int readUnsignedShort() { return ((nextByte() & 0xFF) << 8) + ((nextByte() & 0xFF)); }
    
    public static void writeShort(final short n) {
        final byte b = (byte)(n >> 8);
        final byte b2 = (byte)n;
        writeByte(b);
        writeByte(b2);
    }
    
    public static int readShort() { return (short)readUnsignedShort(); }
    
    public static int readInt() { return ((nextByte() & 0xFF) << 24) + (((nextByte() & 0xFF))<<16) + (((nextByte() & 0xFF))<<8) + ((nextByte() & 0xFF)); }
    
    public static void writeInt(final int n) {
        writeByte((byte)(n >>> 24));
        writeByte((byte)(n >> 16));
        writeByte((byte)(n >> 8));
        writeByte((byte)n);
    }
    
    public static int readUnsignedShortLE() { return (nextByte() & 0xFF) + ((((nextByte() & 0xFF)) << 8)); }
    
    public static byte peekByte(final int n) { return ByteGeometryUtil.data[ByteGeometryUtil.position + n]; }
    
    public static int readShortLE() { return (short)readUnsignedShortLE(); }
    
    public static int readIntLE() { return ((nextByte() & 0xFF)) + (((nextByte() & 0xFF)) << 8) + (((nextByte() & 0xFF)) << 16) + (((nextByte() & 0xFF)) << 24); }
    
    public static int toFixed (final int n)         { return n << 8;}
    
    public static int fromFixed (final int n)       { return n + 128 >> 8;}
    
    public static int fixedToInt (final int n)      { return n >> 8; }
    
    static int approach(final int n, final int n2, final int n3) {
        if (n == n3) {
            return n;
        }
        final boolean b = n < n3;
        int n4 = n + (b ? Math.abs(n2) : (-Math.abs(n2)));
        if (b && n4 >= n3) {
            n4 = n3;
        }
        if (!b && n4 <= n3) {
            n4 = n3;
        }
        return n4;
    }
    
    public static int[] subtract(final int[] array, final int[] array2) {
        return new int[] { array2[0] - array[0], array2[1] - array[1] };
    }
    
    public static void subtract(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = approach(array[i], n, 0);
        }
    }
    
    public static int[] makePoint(final int n, final int n2, final boolean b) {
        if (b) {
            return new int[] { n, n2 };
        }
        return new int[] { n << 8, n2 << 8 };
    }
    
    public static int[] makeScaledVector(final int n, final int n2, final boolean b, final int n3) {
        final int[] point = makePoint(n, n2, false);
        normalize(point);
        scale(point, n3);
        return point;
    }
    
    public static void normalize(final int[] array) {
        int e;
        if (array[0] == 0) {
            e = Math.abs(array[1]);
        }
        else if (array[1] == 0) {
            e = Math.abs(array[0]);
        }
        else {
            // integer square root of the squared length
            long n = array[0] * (long)array[0] + array[1] * (long)array[1];
            long n2 = 0L;
            
            for (long n3 = 4611686018427387904L; n3 > 0L; n3 >>= 2) {
                if (n >= n2 + n3) {
                    n -= n2 + n3;
                    n2 = (n2 >> 1) + n3;
                }
                else {
                    n2 >>= 1;
                }
            }
            e = (int)n2;
        }
        if (e != 0) {
            array[0] = FixedMath.fixedDiv(array[0], e);
            array[1] = FixedMath.fixedDiv(array[1], e);
        }
        else {
            array[0] = (array[1] = 0);
        }
    }
    
    public static void scale(final int[] array, final int n) {
        array[0] = FixedMath.fixedMul(array[0], n);
        array[1] = FixedMath.fixedMul(array[1], n);
    }
    
    public static boolean moveTowards(final int[] array, final int n, final int[] array2) {
        final int[] subtract = subtract(array, array2);
        normalize(subtract);
        scale(subtract, n);
        array[0] = approach(array[0], Math.abs(subtract[0]), array2[0]);
        array[1] = approach(array[1], Math.abs(subtract[1]), array2[1]);
        return (array == null && array2 == null) || (array != null && array2 != null && array[0] == array2[0] && array[1] == array2[1]);
    }
    
    public static boolean lineIntersection(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, final int[] array) {
        final int n9 = (n2 - n4) * n3 - (n - n3) * n4;
        final int n10 = (n6 - n8) * n7 - (n5 - n7) * n8;
        final int n11 = (n2 - n4) * (n5 - n7);
        final int n12 = (n2 - n4) * n10;
        final int n13 = (n6 - n8) * (n - n3);
        final int n14 = (n6 - n8) * n9;
        if (n11 != n13) {
            final int y = (n14 - n12) / (n11 - n13);
            final int x;
            if (n == n3) {
                x = n;
            }
            else if (n5 == n7) {
                x = n5;
            }
            else if (n6 - n8 != 0) {
                x = ((n5 - n7) * y - (n5 - n7) * n8 + (n6 - n8) * n7) / (n6 - n8);
            }
            else {
                x = ((n - n3) * y - (n - n3) * n4 + (n2 - n4) * n3) / (n2 - n4);
            }
            
            array[0] = x;
            array[1] = y;
        }
        else {
            return false;
        }
        return isBetween(array[0], n, n3) && isBetween(array[0], n5, n7) && isBetween(array[1], n2, n4) && isBetween(array[1], n6, n8);
    }
    
    public static boolean segmentsIntersect(final int[] p, final int[] a, final int[] b, final int[] c) {
        final int abX = a[0] - p[0];
        final int abY = a[1] - p[1];
        final int pbX = b[0] - p[0];
        final int pbY = b[1] - p[1];
        final int pcX = c[0] - p[0];
        final int pcY = c[1] - p[1];
        final int n3 = pbX * abY - pbY * abX;
        final int n5 = abX * pcY - abY * pcX;
        final boolean b2 = n3 >= 0 && n5 >= 0 || n3 <= 0 && n5 <= 0;
        if (!b2) {
            return false;
        }
        final int bcX = c[0] - b[0];
        final int bcY = c[1] - b[1];
        final int bpX = p[0] - b[0];
        final int bpY = p[1] - b[1];
        final int baX = a[0] - b[0];
        final int baY = a[1] - b[1];
        final int n4 = bpX * bcY - bpY * bcX;
        final int n6 = bcX * baY - bcY * baX;
        return n4 >= 0 && n6 >= 0 || (n4 <= 0 && n6 <= 0);
    }
    
    // true when the point lies on the inner side of every edge of the polygon
    public static boolean isConvex(final int[] array, final int[] array2, final int n) {
        for (int i = 0; i < n; i++) {
            final int n5 = 0 + (i << 1);
            final int n6 = array2[n5];
            final int n7 = array2[n5 + 1];
            int n10;
            int n11;
            if (i == n - 1) {
            	n10 = array2[0];
            	n11 = array2[1];
            } else {
                n10 = array2[n5 + 2];
                n11 = array2[n5 + 3];
            }
            final int n12 = array[0] - n10;
            if ((n10 - n6) * (array[1] - n11) - n12 * (n11 - n7) < 0) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean isPointInRect(final int n, final int n2, final int[] array) {
        return n > array[0] && n < array[2] && n2 > array[1] && n2 < array[3];
    }
    
    public static boolean isRectInside(final int[] array, final int[] array2) {
        return array[0] > array2[0] && array[2] < array2[2] && array[1] > array2[1] && array[3] < array2[3];
    }
    
    public static boolean isRectContained(final int[] array, final int[] array2) {
        return array[0] >= array2[0] && array[2] <= array2[2] && array[1] >= array2[1] && array[3] <= array2[3];
    }
    
    public static boolean rectsOverlap(final int[] array, final int[] array2) {
        return array[0] < array2[2] && array[1] < array2[3] && array[2] > array2[0] && array[3] > array2[1];
    }
    
    public static boolean rectsTouch(final int[] array, final int[] array2) {
        return array[0] <= array2[2] && array[1] <= array2[3] && array[2] >= array2[0] && array[3] >= array2[1];
    }
    
    public static boolean contains(final int[] array, final int[] array2) {
        return isRectContained(array2, array);
    }
    
    public static boolean hasFlag(final int n, final int n2) {
        return (n & n2) != 0x0;
    }
    
    public static int rotatedSine(final int n, final int n2) {
        return FixedMath.sin(tableSize - FixedMath.angleStep * n) * n2 >> 14;
    }
    
    public static int cosScaled(final int n, final int n2) {
        return FixedMath.sin(tableSize - n) * n2 >> 14;
    }
    
    public static int sinScaled(final int n, final int n2) {
        return FixedMath.sin(n) * n2 >> 14;
    }
    
    public static int distance(final int n, final int n2, final int n3, final int n4) {
        int n5, n6;
        return FixedMath.sqrt((n5 = n3 - n) 
        		* n5 
        		+ (n6 = n4 - n2) 
        		* n6);
    }
    
    public static int wrapAngle(int n) {
        if (n > 0) {
            n %= ByteGeometryUtil.fullCircle;
        }
        else {
            while (n < 0) {
                n += ByteGeometryUtil.fullCircle;
            }
        }
        return n;
    }
}
