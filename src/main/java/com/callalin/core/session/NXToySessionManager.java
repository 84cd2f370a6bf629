package com.callalin.core.session;

import com.callalin.core.util.NXStringUtil;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the current session. Sign-in, a service that this SDK does not hold, hands each session
 * over through setSession, which tells the observers.
 */
public class NXToySessionManager {
    private static final NXToySessionManager instance = new NXToySessionManager();

    private final Set<NXPToySessionObserver> observers = new CopyOnWriteArraySet<>();
    private NXToySession session;

    public static NXToySessionManager getInstance() {
        return instance;
    }

    /**
     * Never null: an empty session when nobody is signed in.
     */
    public NXToySession getSession() {
        return session != null ? session : new NXToySession();
    }

    /**
     * The session when a user is signed in with a token, otherwise null.
     */
    public NXToySession getValidSession() {
        if (session == null || NXStringUtil.isNullOrEmpty(session.getNptoken())) {
            return null;
        }
        return session;
    }

    public void addToySessionObserver(NXPToySessionObserver observer) {
        observers.add(observer);
    }

    /**
     * A session of the same user is an update; another user, or null for a sign-out, a change.
     */
    public void setSession(NXToySession newSession) {
        boolean sameUser = session != null && newSession != null
                && session.getUserId().equals(newSession.getUserId());
        session = newSession;
        for (NXPToySessionObserver observer : observers) {
            if (sameUser) {
                observer.onUpdate(newSession);
            } else {
                observer.onChange(newSession);
            }
        }
    }
}
