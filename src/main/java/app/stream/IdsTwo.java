package app.stream;

/**
 * Fixed resource id values used by this package.
 */
public final class IdsTwo {
    public static int resIdFirst = 2131558448;

    public static int resIdSecond = 2131558449;

    public static int resIdThird = 2131558450;
}
