// Stand-in for play-services-cast-framework's CastButtonFactory: no cast device is rebuilt; a click on the button
// starts a session at once instead of opening a device chooser.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setOnClickListener(v -> CastContext.getSharedInstance(context).getSessionManager()
                .startSession("stand-in-" + System.currentTimeMillis()));
    }
}
