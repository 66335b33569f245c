package app.res.ids2;

/**
 * Holds one colour resource id as a mutable static int.
 */
public final class ColorIds {
    public static int primaryColor = 2131099792;
}
