/*
 * Shared constant byte sequences and a table of integer lengths. Nothing here computes or changes
 * them, so callers read the public static arrays directly.
 */
package app.idcard.reader;

public final class CommandTemplates {
    public static final CommandTemplates INSTANCE = new CommandTemplates();

    /**
     * Differs from AUTO_SEARCH_OFF at indexes 3 and 5.
     */
    public static final byte[] AUTO_SEARCH_ON = new byte[]{5, 0, 99, -1, 20, 118};
    public static final byte[] AUTO_SEARCH_OFF = new byte[]{5, 0, 99, 0, 20, 0};

    public static final byte[] APDU_PREFIX = new byte[]{0, 111};
    public static final byte[] SHORT_PREFIX = new byte[]{2, 0, 110};

    /**
     * The rows have 2, 3, 6 and 6 entries, summing to 278, 320, 1088 and 1088; the last two rows
     * are equal.
     */
    public static final Integer[][] READ_LENGTH_TABLE = {
            new Integer[]{64, 214},
            new Integer[]{64, 160, 96},
            new Integer[]{64, 240, 240, 240, 240, 64},
            new Integer[]{64, 240, 240, 240, 240, 64}
    };

    public static final byte[] SERIAL_AUTO_SEARCH_ON = new byte[]{-86, 4, -107, 1, 20, -44};
    /**
     * Differs from SERIAL_AUTO_SEARCH_ON only at index 3.
     */
    public static final byte[] SERIAL_AUTO_SEARCH_OFF = new byte[]{-86, 4, -107, 0, 20, -44};
}
