/**
 * 16.16 fixed-point arithmetic. Angles are radians in 16.16, so 51472 is pi/4.
 */
public final class FixedMath {
    /**
     * Multiplies in 64 bits, then drops 16 fraction bits: 131072 (2.0) times 98304 (1.5) gives
     * 196608 (3.0).
     */
    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    /**
     * Shifting the dividend first keeps the quotient in 16.16.
     */
    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }
}
