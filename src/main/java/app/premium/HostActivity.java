/*
 * An activity that adds nothing to BaseActivity's creation beyond calling through to it.
 */
package app.premium;

import android.os.Bundle;

import app.base.BaseActivity;

public class HostActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
