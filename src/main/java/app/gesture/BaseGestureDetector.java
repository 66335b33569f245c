/*
 * Turns raw touch events into drag and fling callbacks on an OnGestureListener, with subclasses
 * choosing which pointer's coordinates to read through getActiveX and getActiveY. A gesture starts
 * at ACTION_DOWN, which records the start point and opens a VelocityTracker. Moves are held back
 * until the finger has gone touchSlop pixels; after that, each move reports its offset and feeds
 * the tracker. ACTION_UP may end the gesture with a fling, and both UP and CANCEL recycle the
 * tracker.
 */
package app.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class BaseGestureDetector implements GestureDetector {

    /**
     * Must be set before the first drag, because onTouchEvent calls it without a null check.
     */
    protected OnGestureListener listener;
    /**
     * Kept package-private so a subclass can move the reference point when the tracked pointer
     * changes.
     */
    float lastX;
    float lastY;
    /**
     * Both thresholds come from ViewConfiguration, so they are already scaled to the screen
     * density.
     */
    final float touchSlop;
    final float minFlingVelocity;
    /**
     * Set to false only on ACTION_DOWN, so isDragging keeps reporting the last gesture after UP
     * until a new one begins.
     */
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public BaseGestureDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = (float)configuration.getScaledMinimumFlingVelocity();
        touchSlop = (float)configuration.getScaledTouchSlop();
    }

    /**
     * Always returns true, which consumes every event it receives.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The action is not masked, so multi-pointer actions such as ACTION_POINTER_UP match no
        // case here.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                } else {
                    Log.i("CupcakeGestureDetector", "Velocity tracker is null");
                }

                lastX = getActiveX(ev);
                lastY = getActiveY(ev);
                // Every new gesture has to travel past touchSlop again before it drags.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                // Until dragging starts, lastX and lastY still hold the down point, so dx and dy
                // measure the whole distance from where the finger landed.
                final float dx = x - lastX,
                        dy = y - lastY;

                // For example, with touchSlop 8, dx 6 and dy 8 give a distance of 10, so dragging
                // starts and that same move is reported as onDrag(6, 8).
                if (!dragging) {
                    // Use Pythagoras to see if drag length reaches the
                    // touch slop
                    dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                if (dragging) {
                    listener.onDrag(dx, dy);
                    // Each later move then reports only the offset from the previously reported
                    // position.
                    lastX = x;
                    lastY = y;

                    if (null != velocityTracker) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A tap that never passed the slop gives no fling.
                if (dragging) {
                    if (null != velocityTracker) {
                        lastX = getActiveX(ev);
                        lastY = getActiveY(ev);

                        // Compute velocity in pixels per second
                        velocityTracker.addMovement(ev);
                        // The argument 1000 sets the units to pixels per second, matching the
                        // units of minFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);

                        // A fling needs only one axis fast enough; with minFlingVelocity 50, vX
                        // -120 and vY 30 pass, because 120 is at least 50.
                        final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();

                        // If the velocity reaches minVelocity, perform a fling
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            // The velocities are negated, so the example above calls onFling with
                            // 120 and -30, opposite to the finger's direction.
                            listener.onFling(lastX, lastY, -vX, -vY);
                        }
                    }
                }

                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    // The field is nulled after recycling so later events never touch a recycled
                    // tracker.
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Each subclass decides which pointer of the event supplies the coordinates.
     */
    abstract float getActiveX(MotionEvent ev);

    abstract float getActiveY(MotionEvent ev);

    @Override
    public void setListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }
}
