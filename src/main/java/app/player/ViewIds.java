package app.player;

/**
 * Fixed view resource ids used with findViewById. They must match the ids in the inflated layouts,
 * otherwise lookups return null and callers throw when they use the view.
 */
public final class ViewIds
{
    public static int viewId1 = 2131361881;
    public static int volumeProgress = 2131361896;
    public static int volumeLayout = 2131361901;
    public static int brightnessProgress = 2131361929;
    public static int brightnessLayout = 2131361930;
    public static int viewId6 = 2131361939;
    public static int viewId7 = 2131362028;
    public static int endPositionButton = 2131362071;
    public static int viewId9 = 2131362089;
    public static int viewId10 = 2131362114;
    public static int seekArrow = 2131362157;
    public static int seekLayout = 2131362158;
    public static int seekText = 2131362159;
    public static int closeButton = 2131362181;
    public static int viewId15 = 2131362204;
    public static int viewId16 = 2131362223;
    public static int viewId17 = 2131362378;
    public static int viewId18 = 2131362423;
    public static int viewId19 = 2131362451;
    public static int viewId20 = 2131362507;
    public static int viewId21 = 2131362508;
    public static int viewId22 = 2131362509;
    public static int startButton = 2131362522;
    public static int startPositionButton = 2131362524;
    public static int confirmButton = 2131362535;
    public static int viewId26 = 2131362583;
    
    /**
     * Further ids in the same block, referenced by name elsewhere.
     */
    public static int viewIdExtraA = 2131362620;
    public static int viewIdExtraB = 2131362622;
    public static int viewIdExtraC = 2131362623;
    public static int viewIdExtraD = 2131362624;
    public static int viewIdExtraE = 2131362625;
    public static int viewIdExtraF = 2131362626;
    public static int viewIdExtraG = 2131362627;
    public static int viewIdExtraH = 2131362628;
    public static int viewIdExtraI = 2131362629;
    public static int viewIdExtraJ = 2131362630;
    public static int viewIdExtraK = 2131362631;
    public static int viewIdExtraL = 2131362632;
    public static int viewIdExtraM = 2131362633;
    public static int viewIdExtraN = 2131362634;
    public static int viewIdExtraO = 2131362635;
    public static int viewIdExtraP = 2131362636;
    public static int viewIdExtraQ = 2131362637;
    public static int viewIdExtraR = 2131362638;
    public static int viewIdExtraS = 2131362639;
    public static int viewIdExtraT = 2131362640;
    public static int viewIdExtraU = 2131362641;
}
