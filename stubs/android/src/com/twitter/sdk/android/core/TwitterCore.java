// Stand-in for the Twitter SDK's TwitterCore: holds the session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore instance;

    /**
     * The session is held only in memory here, whereas the Twitter SDK persists it.
     */
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    static void initialize() {
        if (instance == null) {
            instance = new TwitterCore();
        }
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Twitter.initialize must be called first");
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
