package app.player;

/**
 * Fixed string resource ids; they must match the build's resource table.
 */
public final class StringIds
{
    public static int stringId1 = 2131886166;
    public static int stringId2 = 2131886187;
    public static int stringId3 = 2131886191;
    public static int stringId4 = 2131886228;
    public static int stringId5 = 2131886233;
    public static int stringId6 = 2131886251;
}
