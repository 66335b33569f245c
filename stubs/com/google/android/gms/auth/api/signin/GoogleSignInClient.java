/*
 * Stand-in (see GoogleSignIn): the sign-in intent holds the local account "user@example.com".
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("stand-in.google.SIGN_IN").putExtra("id", "100000000000000000001")
                .putExtra("email", "user@example.com").putExtra("name", "User");
    }
}
