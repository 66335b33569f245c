package app.player;

/**
 * Fixed layout resource ids; videoProgressLayout is inflated by VideoProgressView.
 */
public final class LayoutIds
{
    public static int layoutId1 = 2131558621;
    public static int layoutId2 = 2131558622;
    public static int layoutId3 = 2131558623;
    public static int layoutId4 = 2131558624;
    public static int layoutId5 = 2131558625;
    public static int layoutId6 = 2131558626;
    public static int layoutId7 = 2131558627;
    public static int videoProgressLayout = 2131558628;
    public static int layoutId9 = 2131558630;
    public static int layoutId10 = 2131558631;
    public static int layoutId11 = 2131558632;
}
