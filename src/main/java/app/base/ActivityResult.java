/*
 * Carries the outcome of an activity launched for a result.
 */
package app.base;

public class ActivityResult {
    /**
     * True only when the launched activity returned RESULT_OK.
     */
    public boolean success;
    public Object result;
}
