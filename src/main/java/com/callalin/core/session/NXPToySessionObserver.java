package com.callalin.core.session;

public interface NXPToySessionObserver {
    /**
     * Another user signed in, or the session ended (null).
     */
    void onChange(NXToySession session);

    /**
     * The same user's session was handed over again, for example with a new token.
     */
    void onUpdate(NXToySession session);
}
