package app.res.ids2;

/**
 * Holds string resource ids as mutable static ints.
 */
public final class StringIds {
    public static int stringId1 = 2131886167;
    public static int stringId2 = 2131886227;
}
