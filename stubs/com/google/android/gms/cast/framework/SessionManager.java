// Stand-in for play-services-cast-framework's SessionManager: no cast device is rebuilt; startSession plays the
// part of a device being picked.
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {

    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private volatile CastSession currentSession;

    SessionManager() {
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Stand-in only: opens a session under the given id and tells the listeners it is starting and started. */
    public CastSession startSession(String sessionId) {
        CastSession session = new CastSession(sessionId);
        currentSession = session;
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarting(session);
        }
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarted(session, sessionId);
        }
        return session;
    }
}
