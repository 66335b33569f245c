package app.player;

/**
 * Geometry of touch points for the player's gestures.
 */
public class GestureMath {

    public static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }
}
