/*
 * Hosts a screen whose logic lives in a ProxyDelegate subclass named by the "proxyClass" intent
 * extra, which ProxyDelegate.createIntent sets. onCreate builds the delegate by reflection before
 * anything else, and later callbacks forward to it. Plain lifecycle callbacks call super first and
 * then the delegate. For activity results, saving and restoring state, and closeActivity, the
 * delegate runs first, and its boolean return decides whether the base behaviour also runs. If no
 * delegate exists, a callback finishes the activity instead of forwarding.
 */
package com.jalriro.common.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

import app.base.BaseActivity;

public class ProxyActivity extends BaseActivity {

    private ProxyDelegate delegate;

    /**
     * Guards each forward: with no delegate the activity finishes and the caller skips the
     * delegate call.
     */
    private boolean hasDelegate() {
        if (delegate == null) {
            finish();
            return false;
        }
        return true;
    }

    /**
     * An existing delegate is only re-attached. The named class must extend ProxyDelegate and have
     * a public no-argument constructor. Any reflection failure or bad cast is rethrown unchecked,
     * so onCreate fails rather than going on without a delegate. A missing or empty extra finishes
     * the activity and leaves delegate null.
     */
    private void initDelegate() {
        if (delegate != null) {
            delegate.setActivity(this);
            return;
        }
        try {
            String delegateClass = getIntent().getStringExtra("proxyClass");
            if (StringUtils.isEmpty(delegateClass)) {
                finish();
                return;
            }
            delegate = (ProxyDelegate) Class.forName(delegateClass).newInstance();
            delegate.setActivity(this);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A false return from the delegate marks the result as handled and skips the base
        // handling.
        if (hasDelegate() && delegate.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (hasDelegate()) {
            delegate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the delegate is already set when the base class's onCreate
        // runs.
        initDelegate();
        super.onCreate(savedInstanceState);
        if (hasDelegate()) {
            delegate.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hasDelegate()) {
            delegate.onDestroy();
        }
    }

    @Override
    @Subscribe
    public void onEventAsync(Object event) {
        if (hasDelegate()) {
            delegate.onEventAsync(event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (hasDelegate()) {
            delegate.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hasDelegate()) {
            delegate.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (hasDelegate()) {
            delegate.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (hasDelegate() && delegate.onRestoreInstanceState(savedInstanceState)) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasDelegate()) {
            delegate.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (hasDelegate() && delegate.onSaveInstanceState(outState)) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hasDelegate()) {
            delegate.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (hasDelegate()) {
            delegate.onStop();
        }
    }

    @Override
    public void closeActivity() {
        // The delegate can keep the activity open by returning false from onBack.
        if (hasDelegate() && delegate.onBack()) {
            super.closeActivity();
        }
    }

}
