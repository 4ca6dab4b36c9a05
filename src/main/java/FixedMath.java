/**
 * Signed fixed-point arithmetic on longs whose low fractionBits bits hold the fraction, 24 by
 * default so one is 1 << 24. All state is static, so setPrecision changes the format for every
 * caller and shifts pi, e and the sin coefficients right by 24 minus the new bit count. multiply
 * and divide return early when an operand has no fractional bits; otherwise they strip signs,
 * halve both operands until the larger is below 2^(63 - shift), compute, and shift back up, and
 * multiply throws ArithmeticException when its result turns negative. sin converts radians to
 * degrees, folds into [-90, 90], scales by 1/90 and evaluates an odd polynomial; cos is sin(pi/2 -
 * arg).
 */
public abstract class FixedMath {
    private static int fractionBits = 24;
    private static int decimalDigits = 8;
    private static long one = 16777216L;
    private static long fractionMask = 16777215L;
    private static long decimalScale = 100000000L;
    private static long shiftAmount = 0L;
    private static long piRaw = 52707178L;
    private static long[] sinTable = { one, 45605201L, 123967790L, 336979391L, 916004956L };
    public static long pi = piRaw;
    public static long e = sinTable[1];

    public static int setPrecision(int digits) {
        if (digits > 24 || digits < 0) {
            return decimalDigits;
        }
        fractionBits = digits;
        one = 1L << digits;
        shiftAmount = 24 - digits;
        decimalDigits = 0;
        decimalScale = 1L;
        fractionMask = one - 1L;
        pi = piRaw >> (int)shiftAmount;
        e = sinTable[1] >> (int)shiftAmount;
        long tmp = one;
        while (tmp != 0L) {
            tmp /= 10L;
            decimalDigits++;
            decimalScale *= 10L;
        }
        return decimalDigits;
    }

    public static long toInt(long value) {
        if (value < 0L) {
            return -(roundDecimal(-value, 0) >> fractionBits);
        }
        return roundDecimal(value, 0) >> fractionBits;
    }

    public static long toFixed(long base) {
        return base << fractionBits;
    }

    public static long max(long left, long right) {
        return left >= right ? left : right;
    }

    public static long roundDecimal(long value, int decimalOffset) {
        long divisor = 10L;
        for (int i = 0; i < decimalOffset; i++) {
            divisor *= 10L;
        }
        long offset = divide(toFixed(5L), toFixed(divisor));
        if (value < 0L) {
            offset = -offset;
        }
        return value + offset;
    }

    public static long multiply(long left, long right) {
        long tmp;
        int shift = fractionBits;
        long a = left;
        long b = right;
        boolean negate = false;
        long mask = fractionMask;
        if ((a & mask) == 0L) {
            return (a >> shift) * b;
        }
        if ((b & mask) == 0L) {
            return a * (b >> shift);
        }
        if ((a < 0L) && (b > 0L) || (a > 0L) && (b < 0L)) {
            negate = true;
        }
        if (a < 0L) {
            a = -a;
        }
        if (b < 0L) {
            b = -b;
        }
        // Drop precision until the partial products can no longer overflow
        while (max(a, b) >= 1L << 63 - shift) {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
            shift--;
        }
        long aHi = a >> shift;
        long bHi = b >> shift;
        long aLo = a & mask;
        long bLo = b & mask;
        if ((tmp = (aHi * bHi << shift) + ((aLo * bLo >> shift) + ((a & (mask ^ 0xFFFFFFFFFFFFFFFFL)) * bLo >> shift)) + (aLo * (b & (mask ^ 0xFFFFFFFFFFFFFFFFL)) >> shift) <<
            (fractionBits - shift)) < 0L) {
            throw new ArithmeticException("Overflow");
        }
        return negate ? -tmp : tmp;
    }

    public static long divide(long numerator, long denominator) {
        int shift = fractionBits;
        long num = numerator;
        long den = denominator;
        boolean negate = false;
        if (den == one) {
            return num;
        }
        if ((den & fractionMask) == 0L) {
            return num / (den >> shift);
        }
        if ((num < 0L) && (den > 0L) || (num > 0L) && (den < 0L)) {
            negate = true;
        }
        if (num < 0L) {
            num = -num;
        }
        if (den < 0L) {
            den = -den;
        }
        while (max(num, den) >= 1L << 63 - shift) {
            num >>= 1;
            den >>= 1;
            shift--;
        }
        long result = (num << shift) / den;
        result <<= fractionBits - shift;
        return negate ? -result : result;
    }

    // Folds the angle into [-90, 90] degrees and evaluates a polynomial approximation
    public static long sin(long arg) {
        long angle = multiply(arg, divide(toFixed(180L), pi)) % toFixed(360L);
        if (angle < 0L) {
            angle = toFixed(360L) + angle;
        }
        long adjusted = angle;
        if (angle >= toFixed(90L) && angle < toFixed(270L)) {
            adjusted = toFixed(180L) - angle;
        } else if (angle >= toFixed(270L) && angle < toFixed(360L)) {
            adjusted = -(toFixed(360L) - angle);
        }
        long scaled = adjusted / 90L;
        long sqr = multiply(scaled, scaled);
        return multiply(multiply(multiply(multiply(-73190L >> (int)shiftAmount, sqr) + (1333581L >> (int)shiftAmount), sqr) - (10836755L >> (int)shiftAmount), sqr) +
            (26353564 >> (int)shiftAmount), scaled);
    }

    public static long cos(long arg) {
        return sin(pi / 2L - arg);
    }

    public static long degreesToRadians(int degrees) {
        return degrees * pi / 180L;
    }
}
