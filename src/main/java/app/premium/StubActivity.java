/*
 * An activity built on ProxyDelegate whose creation hook is overridden with an empty body.
 */
package app.premium;

import android.os.Bundle;

import com.jalriro.common.proxy.ProxyDelegate;

public class StubActivity extends ProxyDelegate {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }
}
