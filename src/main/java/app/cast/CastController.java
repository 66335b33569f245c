/*
 * Hosts a hidden media route button in the given container and registers cast state and session
 * listeners on the shared CastContext at construction. When a session starts, it takes the current
 * URL from the inherited getUrl, which may first start the local media server for non-web paths.
 * It then loads that URL on the receiver as buffered media with autoplay. The connected flag is
 * written from session callbacks and read through isConnected. release unregisters both listeners
 * from the shared context.
 */
package app.cast;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.jalriro.common.util.FileUtils2;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import app.stream.MediaUrlSource;

public class CastController extends MediaUrlSource {

    private static final String tag = "a";

    /**
     * Volatile because it is written in session callbacks and read by callers of isConnected. It
     * is true after a start or resume, and false only after a session ends. Suspension and failed
     * starts or resumes leave it unchanged.
     */
    private volatile boolean connected = false;
    private ViewGroup container;
    private MediaRouteButton castButton;

    private CastContext castContext;
    private CastStateListener stateListener;
    private SessionManagerListener<Session> sessionListener;

    public CastController(Context context, ViewGroup container, Supplier<String> urlSupplier) {
        super(context, urlSupplier);
        this.container = container;

        // The button is added as GONE, so the device chooser is reached through triggerCastButton
        // rather than by the user tapping it.
        castButton = new MediaRouteButton(context);
        castButton.setVisibility(View.GONE);
        container.addView(castButton);

        // 构建投屏按钮,用于连设备,建立投屏
        try {
            // If setup throws, the failure is only shown as a toast. castContext may then stay
            // null, in which case release does nothing.
            setupCast();
        } catch (Exception e) {
            Toast.makeText(context, "init chromecast failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupCast() {
        CastButtonFactory.setUpMediaRouteButton(context, castButton);

        castContext = CastContext.getSharedInstance(context);
        stateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int state) {
                Log.d(tag, "Chromecast投屏onCastStateChanged=" + state);
            }
        };
        sessionListener = new SessionManagerListener<Session>() {
            @Override
            public void onSessionEnded(@NonNull Session session, int error) {
                Log.d(tag, "Chromecast投屏onSessionEnded=" + error);
                connected = false;
            }

            @Override
            public void onSessionEnding(@NonNull Session session) {
                Log.d(tag, "Chromecast投屏onSessionEnding");
            }

            @Override
            public void onSessionResumeFailed(@NonNull Session session, int error) {
                Log.d(tag, "Chromecast投屏onSessionResumeFailed=" + error);
            }

            @Override
            public void onSessionResumed(@NonNull Session session, boolean wasSuspended) {
                Log.d(tag, "Chromecast投屏onSessionResumed=" + wasSuspended);
                connected = true;
            }

            @Override
            public void onSessionResuming(@NonNull Session session, @NonNull String sessionId) {
                Log.d(tag, "Chromecast投屏onSessionResuming=" + sessionId);
            }

            @Override
            public void onSessionStartFailed(@NonNull Session session, int error) {
                Log.d(tag, "Chromecast投屏onSessionStartFailed=" + error);
            }

            @Override
            public void onSessionStarted(@NonNull Session session, @NonNull String sessionId) {
                Log.d(tag, "Chromecast投屏onSessionStarted=" + sessionId);
                connected = true;

                // The URL is read at session start, not at construction, so the supplier must give
                // the media to play at that moment. A non-web path makes getUrl start the local
                // server and return its address instead.
                final String mediaUrl = getUrl();
                final String contentType = FileUtils2.getMimeType(mediaUrl);
                if (StringUtils.isEmpty(mediaUrl)) {
                    return;
                }
                // Assumes the session delivered by the Cast framework is a CastSession.
                final RemoteMediaClient remoteMediaClient = ((CastSession) session).getRemoteMediaClient();
                if (remoteMediaClient == null) {
                    Toast.makeText(context, "fail to get remoteMediaClient", Toast.LENGTH_SHORT).show();
                    return;
                }
                final MediaInfo.Builder mediaInfo = new MediaInfo.Builder(mediaUrl);
                mediaInfo.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                mediaInfo.setContentType(contentType);

                // Autoplay is true and playback starts at position 0 ms.
                remoteMediaClient.load(mediaInfo.build(), true, 0);
                Log.d(tag, "Chromecast投屏 mediaUrl=" + mediaUrl);
                Toast.makeText(context, "cast success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSessionStarting(@NonNull Session session) {
                Log.d(tag, "Chromecast投屏onSessionStarting");
            }

            @Override
            public void onSessionSuspended(@NonNull Session session, int reason) {
                Log.d(tag, "Chromecast投屏onSessionSuspended=" + reason);
            }
        };

        // Listeners are registered only after both are built. From here on, any session that
        // starts triggers the media load.
        castContext.addCastStateListener(stateListener);
        castContext.getSessionManager().addSessionManagerListener(sessionListener);

        Log.d(tag, "Chromecast投屏初始化");
    }

    public void release() {
        if (castContext != null) {
            castContext.removeCastStateListener(stateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener);

            // Nulling the context makes a second release call a no-op.
            castContext = null;

            Log.d(tag, "Chromecast投屏销毁");
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void triggerCastButton() {
        // Clicks the hidden button, which MediaRouteButton answers by opening its device chooser.
        // Picking a device then leads to onSessionStarted.
        castButton.performClick();
    }
}
