/*
 * Stand-in (see com.google.android.gms.auth.api.signin.GoogleSignIn): an already finished task.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (error != null) {
            // Mismatched error types throw ClassCastException, not RuntimeExecutionException.
            throw type.cast(error);
        }
        return result;
    }
}
