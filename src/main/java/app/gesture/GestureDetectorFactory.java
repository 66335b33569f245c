/*
 * Builds the detector the app uses and attaches the listener before returning it, so callers never
 * get a detector without a listener.
 */
package app.gesture;

import android.content.Context;

public final class GestureDetectorFactory {
    public static GestureDetector create(Context context, OnGestureListener onGestureListener) {
        GestureDetector detector = new BasicGestureDetector(context);
        detector.setListener(onGestureListener);
        return detector;
    }
}
