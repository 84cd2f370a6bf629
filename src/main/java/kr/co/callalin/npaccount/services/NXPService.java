/*
 * Process-wide holder of the chosen sign-in environment, reached through its single instance.
 */
package kr.co.callalin.npaccount.services;

import kr.co.callalin.npaccount.auth.NXPAuthenticationEnvironment;

public class NXPService {
    private static final NXPService instance = new NXPService();

    /**
     * Stays DEFAULT until setAuthenticationEnvironment is called. Each call replaces the value for
     * the whole process.
     */
    private NXPAuthenticationEnvironment authenticationEnvironment = NXPAuthenticationEnvironment.DEFAULT;

    public static NXPService getInstance() {
        return instance;
    }

    public NXPAuthenticationEnvironment getAuthenticationEnvironment() {
        return authenticationEnvironment;
    }

    /**
     * The game picks its environment before it shows any account page.
     */
    public void setAuthenticationEnvironment(NXPAuthenticationEnvironment authenticationEnvironment) {
        this.authenticationEnvironment = authenticationEnvironment;
    }
}
