// Stand-in for androidx.mediarouter's MediaRouteButton: no cast device is rebuilt; a plain button.
package androidx.mediarouter.app;

import android.content.Context;
import android.widget.ImageButton;

public class MediaRouteButton extends ImageButton {

    public MediaRouteButton(Context context) {
        super(context);
    }
}
