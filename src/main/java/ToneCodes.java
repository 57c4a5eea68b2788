// ============================================================
// ToneCodes.java -- Fixed code sequence and a position in it
// ============================================================

public final class ToneCodes {
    /**
     * Characters stored as ints; codeIndex marks the next expected position.
     */
    public static final int[] codes = {'*', '#', '0', '0', '3'};
    public static int codeIndex = 0;
}
