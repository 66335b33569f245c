/*
 * Holds one attribute resource id as an integer literal in a non-final static field.
 */
package app.res.ids2;

public final class AttrIds {
    public static int themeAttr = 2130772008;
}
