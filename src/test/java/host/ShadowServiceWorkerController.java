/*
 * Stands in for ServiceWorkerController.getInstance under Robolectric with one shared controller.
 * Its settings object stores each value it is given and returns it on the matching getter. The
 * client setter discards its argument.
 */
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host (Robolectric) has no WebView provider: web views get a service-worker controller that keeps its settings. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Static, so each call returns the same controller, and settings set once are seen by every
     * later caller in the same class loader.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        private final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
            // Until set, the getters return Java defaults: 0 and false.
            private int cacheMode;
            private boolean content, file, block;
            @Override public void setCacheMode(int mode) { cacheMode = mode; }
            @Override public int getCacheMode() { return cacheMode; }
            @Override public void setAllowContentAccess(boolean allow) { content = allow; }
            @Override public boolean getAllowContentAccess() { return content; }
            @Override public void setAllowFileAccess(boolean allow) { file = allow; }
            @Override public boolean getAllowFileAccess() { return file; }
            @Override public void setBlockNetworkLoads(boolean flag) { block = flag; }
            @Override public boolean getBlockNetworkLoads() { return block; }
        };
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        // The client is dropped, so no callback is ever made to it.
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
