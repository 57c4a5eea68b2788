// ============================================================
// ToneCodes.java -- Fixed code sequence and a position in it
// ============================================================

public final class ToneCodes {
    /**
     * Characters stored as ints; position marks the next expected position.
     */
    public static final int[] sequence = {'*', '#', '0', '0', '3'};
    public static int position = 0;
}
