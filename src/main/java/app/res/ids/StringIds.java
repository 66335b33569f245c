package app.res.ids;

/**
 * Integer string resource ids.
 */
public final class StringIds {
    /**
     * Values must match the packaged string table.
     */
    public static int stringOne = 2131886118;
    public static int stringTwo = 2131886119;
    public static int stringThree = 2131886246;
    public static int stringFour = 2131886248;
}
