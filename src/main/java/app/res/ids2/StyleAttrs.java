/*
 * Copies styleable attribute arrays and their indexes out of R into static fields, so view code
 * reads its attributes through this class.
 */
package app.res.ids2;

import com.jalriro.tube.R;

/**
 * Styleable arrays and indexes of the juicer views, taken from R.
 */
public final class StyleAttrs {
    public static int[] JListView = R.styleable.JListView;
    public static int JListView_itemTypeCount = R.styleable.JListView_itemTypeCount;
    public static int[] JImageView = R.styleable.JImageView;
    public static int JImageView_diskCache = R.styleable.JImageView_diskCache;
    public static int JImageView_placeholder = R.styleable.JImageView_placeholder;
    /**
     * The shapeable view's fields use constant-style names without the view prefix; each of the
     * next four indexes is an offset into this array.
     */
    public static int[] JSHAPEABLE_STYLEABLE = R.styleable.JShapeableImageView;
    public static int CORNER_RADIUS = R.styleable.JShapeableImageView_cornerRadius;
    public static int DISK_CACHE_ENABLED = R.styleable.JShapeableImageView_diskCache;
    public static int CROSS_FADE_ENABLED = R.styleable.JShapeableImageView_crossFade;
    public static int PLACEHOLDER = R.styleable.JShapeableImageView_placeholder;
    public static int[] JMediumBoldTextView = R.styleable.JMediumBoldTextView;
    /**
     * The index comes from the boldStrokeWidth attribute.
     */
    public static int JMediumBoldTextView_strokeWidth = R.styleable.JMediumBoldTextView_boldStrokeWidth;
}
