// Integer trigonometry (angles in degrees, sine scaled by 16384) and 8.8 fixed-point arithmetic.
public final class FixedMath
{
    /**
     * Only 0..90 degrees are stored, each rounded from sine times 16384, so SINE[30] is 8192 and
     * SINE[90] is 16384; sin folds every other angle onto this table.
     */
    public static final int quarterTurn = 90;
    public static final int halfTurn = 180;
    public static final int fullTurn = 360;
    public static final int angleStep = 10;

    private static final short[] SINE = new short[quarterTurn + 1];

    static {
        for (int i = 0; i <= quarterTurn; i++) {
            SINE[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 16384 + 0.5);
        }
    }

    public static int sin(int a) {
        // Java's remainder keeps the sign, so -30 stays -30, becomes 330 here, and the last branch
        // returns -SINE[30], which is -8192.
        a %= fullTurn;
        if (a < 0) {
            a += fullTurn;
        }
        if (a <= quarterTurn) {
            return SINE[a];
        }
        if (a <= halfTurn) {
            return SINE[halfTurn - a];
        }
        if (a <= halfTurn + quarterTurn) {
            return -SINE[a - halfTurn];
        }
        return -SINE[fullTurn - a];
    }

    public static int sqrt(int n) {
        int root = 0;
        // Settles one root bit per pass from the top and yields the floor of the square root, so
        // 10 gives 3; a negative n never passes the test and gives 0.
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    public static int fixedMul(int a, int b) {
        // Widening to long keeps the 16 fraction bits of the product from overflowing before the
        // shift, so 1.5 (0x180) times 2.0 (0x200) gives 0x300.
        return (int) ((long) a * b >> 8);
    }

    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 8) / b);
    }
}
