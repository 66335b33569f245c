/*
 * Adds computeScrollOffset to FlingScroller by forwarding it to the shared OverScroller.
 */
package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IcsFlingScroller extends FlingScroller {
    public IcsFlingScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // Returns true while the fling is still moving, after updating getCurrX and getCurrY.
        return this.scroller.computeScrollOffset();
    }
}
