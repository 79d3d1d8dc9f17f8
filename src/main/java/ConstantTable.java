/**
 * Index constants and lookup tables.
 */
public final class ConstantTable {
    /**
     * Each sprite constant subtracts 5 from its raw value through decodeIndex, so 20 gives 15
     * here.
     */
    public static final int PADDLE_SPRITE = decodeIndex(20);
    public static final int ICON_SPRITE = decodeIndex(21);
    public static final int MAX_ANGLE = 12867 - FixedMath.parseFixed("0.210");
    public static final int BALL_SPRITE = decodeIndex(26);
    public static final int SHOT_SPRITE = decodeIndex(24);

    /**
     * Four mutable shared flags, all starting false.
     */
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean flagC = false;
    public static boolean flagD = false;

    static {
        // The three arrays run in parallel with sixteen entries each, one per slot.
        int[] slotIndices = new int[]{
                0,  4, 6, 8, 9,
                10, 11, 12, 13, 14,
                15, 16, 17, 18, 19,
                20
        };

        int[] slotCosts = new int[]{
                4, 2, 2, 1, 1,
                1, 1, 1, 1, 1,
                1, 1, 1, 1, 1,
                1
        };

        int[] rawCodes = new int[]{
                1, 0, 1, 0, 1,
                1, 0, 1, 0, 1,
                0, 1, 1, 0, 1,
                2
        };
    }

    /**
     * Ten ascending values.
     */
    public static final int[] bonusAbilities = new int[]{
            0, 2, 3, 4, 5,
            7, 10, 13, 15, 17
    };

    /**
     * Read as four triples; the first three are identical and the last differs.
     */
    public static final int[] cornerGroups = new int[]{
            20, 115, 50,
            20, 115, 50,
            20, 115, 50,
            10, 130, 65
    };

    /**
     * Entries 0 to 6 stay 0 and entry 17 is -1; every other entry is a decoded index, for example
     * decodeIndex(7) gives 2.
     */
    public static final int[] unitSpriteSlots = new int[]{
            0, 0, 0, 0, 0,
            0, 0, decodeIndex(7), decodeIndex(8), decodeIndex(9),
            decodeIndex(10), decodeIndex(11), decodeIndex(12), decodeIndex(13), decodeIndex(22),
            decodeIndex(23), decodeIndex(25), -1, decodeIndex(14), decodeIndex(16),
            decodeIndex(15), decodeIndex(18), decodeIndex(17), decodeIndex(19), decodeIndex(27)
    };

    // Raw indices are stored shifted up by 5.
    public static final int decodeIndex(int index) {
        // For example, 26 becomes 21 for BALL_SPRITE; an input below 5 gives a negative result.
        return index - 5;
    }

}
