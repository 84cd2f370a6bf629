package com.callalin.core.session;

import com.callalin.core.requestpostman.constants.NXToyLoginType;

/**
 * A signed-in user's session as sign-in hands it over. The empty session stands for no user.
 */
public class NXToySession {
    private final int type;
    private final String userId;
    private final String nptoken;

    public NXToySession() {
        this(NXToyLoginType.LoginTypeNotLogined.getValue(), "", "");
    }

    public NXToySession(int type, String userId, String nptoken) {
        this.type = type;
        this.userId = userId;
        this.nptoken = nptoken;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getNptoken() {
        return nptoken;
    }
}
