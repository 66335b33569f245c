/*
 * Base class for screen logic run inside ProxyActivity: the activity creates the subclass by name,
 * passes itself through setActivity and then forwards its lifecycle callbacks. The helpers
 * delegate to that activity, so they work only after setActivity has run. Boolean hooks return
 * true by default, which tells ProxyActivity to run its own base handling as well.
 */
package com.jalriro.common.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;

import ui.binding.ConfigListener;

public abstract class ProxyDelegate {

    private ProxyActivity activity;
    protected ConfigListener vm;

    /**
     * Stores only the class name; ProxyActivity instantiates it by reflection, so the subclass
     * needs a public no-argument constructor.
     */
    public static Intent createIntent(Context context, Class<? extends ProxyDelegate> delegateClass) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra("proxyClass", delegateClass.getName());
        return intent;
    }

    public <T extends View> T findViewById(int id) {
        return activity.findViewById(id);
    }

    public void finish() {
        activity.finish();
    }

    public ProxyActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    /**
     * tClass only fixes E for the caller; the cast is unchecked, so a wrong type fails where the
     * result is used.
     */
    @SuppressWarnings("unchecked")
    public <E> E getView(int viewId, Class<E> tClass) {
        return (E) findViewById(viewId);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    public boolean onBack() {
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onDestroy() {

    }

    public void onEventAsync(Object event) {

    }

    protected void onNewIntent(Intent intent) {

    }

    protected void onPause() {

    }

    protected void onRestart() {

    }

    protected boolean onRestoreInstanceState(Bundle savedInstanceState) {
        return true;
    }

    protected void onResume() {

    }

    protected boolean onSaveInstanceState(Bundle outState) {
        return true;
    }

    protected void onStart() {

    }

    protected void onStop() {

    }

    protected void setActivity(ProxyActivity activity) {
        this.activity = activity;
    }

    /**
     * After inflating the layout, a new ConfigListener targeting this delegate replaces vm, so
     * each call rebinds to the new content.
     */
    public void setContentView(@LayoutRes int layoutResID) {
        activity.setContentView(layoutResID);
        vm = new ConfigListener(activity);
        vm.setTarget(this);
    }

    public View getView(int id) {
        return findViewById(id);
    }

}
