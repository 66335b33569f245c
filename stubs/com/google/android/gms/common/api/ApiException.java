/*
 * Stand-in (see com.google.android.gms.auth.api.signin.GoogleSignIn): a failed sign-in.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
