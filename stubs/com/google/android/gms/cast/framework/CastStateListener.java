// Stand-in for play-services-cast-framework's CastStateListener: no cast device is rebuilt.
package com.google.android.gms.cast.framework;

public interface CastStateListener {

    void onCastStateChanged(int state);
}
