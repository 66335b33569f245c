// Stand-in for play-services-cast-framework's Session: no cast device is rebuilt.
package com.google.android.gms.cast.framework;

public class Session {

    private final String sessionId;

    protected Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
