// Fixed-point arithmetic with 13 fractional bits (1.0 == 8192)
public abstract class FixedMath
{

    /**
     * Coefficients of the polynomial that sin evaluates.
     */
    private static final int angleConsts[] = {
        62, 1360
    };
    private static int sineTable[];
    /**
     * Results of rotate, overwritten on every call.
     */
    public static int rotatedX;
    public static int rotatedY;

    static {
        int costable[] = {
            -154, 608, 1737, 12867
        };
        int sintable[] = {
            5461, 3276, 2340, 1820, 1489, 1254, 1212
        };
        int cosIntersectPts[] = {
            1365, -23, 0, -1, 0
        };
        // sin of 0..90 degrees, scaled by 10000
        sineTable = (new int[] {
            0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564,
            1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256,
            3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848,
            5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293,
            6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547,
            7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572,
            8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336,
            9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816,
            9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998,
            10000
        });
    }

    /**
     * E.g. 3 becomes 24576 and -3 becomes -24576.
     */
    public static int toFixed(int i)
    {
        return i >= 0 ? i << 13 : -(-i << 13);
    }

    /**
     * Truncates toward zero: -12288 (-1.5) gives -1, where an arithmetic shift would give -2.
     */
    public static int fromFixed(int i)
    {
        return i >= 0 ? i >> 13 : -(-i >> 13);
    }

    /**
     * s must be non-empty. At most five fraction digits are kept, padded to five. E.g. "-2.5": k =
     * 2, fraction 50000, 16384 + (50000 << 13) / 100000 = 20480, negated to -20480.
     */
    public static int parseFixed(String s)
    {
        String s1 = null;
        boolean flag = false;
        if(s.charAt(0) == '-')
        {
            flag = true;
            s = s.substring(1, s.length());
        }
        int i = s.indexOf('.');
        int k;
        if(i < 0)
        {
            k = Integer.parseInt(s);
        } else
        if(i == 0)
        {
            k = 0;
            s1 = s.substring(1, s.length());
        } else
        if(i == s.length() - 1)
        {
            k = Integer.parseInt(s.substring(0, i));
        } else
        {
            k = Integer.parseInt(s.substring(0, i));
            s1 = s.substring(i + 1, s.length());
        }
        int j = 0;
        if(s1 != null)
        {
            if(s1.length() > 5)
                s1 = s1.substring(0, 5);
            if(s1.length() > 0)
            {
                j = Integer.parseInt(s1);
                for(int l = 0; l < 5 - s1.length(); l++)
                    j *= 10;

            }
        }
        int i1 = (k << 13) + ((j << 13) / 100000);
        if(flag)
            i1 = -i1;
        return i1;
    }

    public static int abs(int i)
    {
        return i >= 0 ? i : -i;
    }

    /**
     * Rounds half away from zero: 12288 (1.5) plus 4096 is 16384, and masking off the 13 fraction
     * bits leaves 2.0.
     */
    public static int roundFixed(int i)
    {
        boolean flag = false;
        if(i < 0)
        {
            flag = true;
            i = -i;
        }
        i += 4096;
        int j = i & 0xffffe000;
        return !flag ? j : -j;
    }

    public static int multiply(int i, int j)
    {
        if(i == 0 || j == 0)
            return 0;
        int k = 0;
        int l = 0;
        if(i < 0)
        {
            k = 1;
            i = -i;
        }
        if(j < 0)
        {
            l = 1;
            j = -j;
        }
        // Summing four partial products of the whole and 13-bit fraction parts avoids one 64-bit
        // product. E.g. 1.5 * 2.0: (1 * 2) << 13 = 16384, plus 4096 * 2 = 8192, gives 24576, i.e.
        // 3.0.
        int i1 = ((i >> 13) * (j >> 13) << 13) + (i & 0x1fff) * (j >> 13) + (i >> 13) * (j & 0x1fff) + (((i & 0x1fff) * (j & 0x1fff)) >> 13);
        if((k ^ l) == 1)
            i1 = -i1;
        return i1;
    }

    public static int divide(int i, int j)
    {
        if(i == 0)
            return 0;
        if(j == 0)
        {
            // A zero divisor yields the largest magnitude with the dividend's sign.
            if(i < 0)
                return 0x80000001;
            else
                return 0x7fffffff;
        }
        int k = 0;
        int l = 0;
        if(i < 0)
        {
            k = 1;
            i = -i;
        }
        if(j < 0)
        {
            l = 1;
            j = -j;
        }
        int i1 = 0;
        int j1 = 0;
        // normalise the dividend up and the divisor down to keep precision
        for(; (i & 1 << 30 - i1) == 0; i1++) { }
        for(; (j & 1 << j1) == 0; j1++) { }
        // (i << i1) / (j >> j1) carries a scale of 2^(i1 + j1), so shifting by k1 leaves a scale
        // of 2^13. E.g. 3.0 / 2.0: i1 = 16, j1 = 14, and 1610612736 >> 17 = 12288, i.e. 1.5.
        int k1 = 13 - (i1 + j1);
        int l1 = (i << i1) / (j >> j1);
        int i2;
        if(k1 > 0)
            i2 = l1 << k1;
        else
            i2 = l1 >> -k1;
        if((k ^ l) == 1)
            i2 = -i2;
        return i2;
    }

    public static int sqrt(int i)
    {
        // Eight fixed Newton steps j = (j + i / j) / 2, starting from (i + 1.0) / 2. For 4.0 the
        // values run 20480, then 16793, settling near 16384.
        int j = i + 8192 >> 1;
        for(int k = 0; k < 8; k++)
            j = j + divide(i, j) >> 1;

        return j;
    }

    // Angle in fixed-point radians; reduced to the first quadrant, then a polynomial approximation
    public static int sin(int i)
    {
        int k = 1;
        // Java's % keeps the dividend's sign, hence the correction to a non-negative remainder
        // before the bands below fold it into the first.
        if((i %= 51470) < 0)
            i += 51470;
        if(i > 12867 && i <= 25735)
            i = 25735 - i;
        else
        if(i > 25735 && i <= 38602)
        {
            i -= 25735;
            k = -1;
        } else
        if(i > 38602)
        {
            i = 51470 - i;
            k = -1;
        }
        // Evaluates ((62x^2 - 1360)x^2 + 1.0)x on the reduced angle, and k restores the sign
        // folded away above.
        int squared = multiply(i, i);
        int j = multiply(angleConsts[0], squared);
        j -= angleConsts[1];
        j = multiply(j, squared);
        j = j + 8192;
        j = multiply(j, i);
        return k * j;
    }

    public static int cos(int i)
    {
        // sin reduces any angle, so a negative 12867 - i is fine.
        return sin(12867 - i);
    }

    // Angle in degrees, any whole turn or sign; stores the rotated vector (j, 0) in rotatedX/rotatedY
    public static void rotate(int i, int j)
    {
        // k picks the quadrant of the angle taken into 0..359; the table only covers 0..90
        // degrees, scaled by 10000.
        i = (i % 360 + 360) % 360;
        int k = i / 90;
        i -= k * 90;
        // Each product must fit an int, so |j| may be at most 214748.
        int l = sineTable[90 - i] * j;
        int i1 = sineTable[i] * j;
        // E.g. 120 degrees, j = 100: k = 1, i = 30, l = 866000, i1 = 500000. That gives -500000
        // and 866000, which the division below turns into -50 and 86.
        switch(k)
        {
        case 0:
            rotatedX = l;
            rotatedY = i1;
            break;

        case 1:
            rotatedX = -i1;
            rotatedY = l;
            break;

        case 2:
            rotatedX = -l;
            rotatedY = -i1;
            break;

        case 3:
            rotatedX = i1;
            rotatedY = -l;
            break;
        }
        // Integer division truncates toward zero for both signs.
        rotatedX /= 10000;
        rotatedY /= 10000;
    }

}
