/*
 * Makes the base detector follow one chosen finger when several are down. Before each event is
 * handed to the base logic, it updates the ID of the tracked pointer, then finds that pointer's
 * index in the event. getActiveX and getActiveY read coordinates at that index. When the tracked
 * finger lifts, tracking moves to another finger and the reference point is reset to it, so the
 * next drag offset does not jump.
 */
package app.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

@TargetApi(5)
public abstract class MultiPointerGestureDetector extends BaseGestureDetector {
    /**
     * Holds -1 when no gesture is active.
     */
    private int activePointerId = -1;
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The first finger down becomes the tracked pointer.
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = GestureUtils.getPointerIndex(ev.getAction());
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    final int newPointerIndex;
                    // Only indexes 0 and 1 are tried, so the replacement is the first or second
                    // pointer of the event.
                    if (pointerIndex == 0) {
                        newPointerIndex = 1;
                    } else {
                        newPointerIndex = 0;
                    }
                    activePointerId = ev.getPointerId(newPointerIndex);
                    // Moving the reference point to the new finger keeps the next move from
                    // reporting the gap between the two fingers as a drag.
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }

        // findPointerIndex returns -1 when the ID is not in the event; the getters below then fall
        // back to the first pointer.
        activePointerIndex = ev.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the pointer calls is swallowed, and the event still
            // counts as handled.
            return true;
        }
    }

    @Override
    float getActiveX(MotionEvent ev) {
        try {
            // An out-of-range index throws, and the fallback reads the first pointer instead.
            float x = ev.getX(activePointerIndex);
            return x;
        } catch (Exception e) {
        }
        return ev.getX();
    }

    @Override
    float getActiveY(MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (Exception e) {
        }
        return ev.getY();
    }
}
