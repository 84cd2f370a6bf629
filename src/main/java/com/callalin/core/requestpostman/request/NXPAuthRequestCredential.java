package com.callalin.core.requestpostman.request;

/**
 * The signed-in user's credential, sent inside a request's JSON.
 */
public class NXPAuthRequestCredential {
    private final String userId;
    private final String nptoken;

    public NXPAuthRequestCredential(String userId, String nptoken) {
        this.userId = userId;
        this.nptoken = nptoken;
    }
}
