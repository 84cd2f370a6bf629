package kr.co.callalin.npaccount.auth;

/**
 * Where the user signs in. JPPC and ARENA pages live under their own path prefix.
 */
public enum NXPAuthenticationEnvironment {
    DEFAULT,
    JPPC,
    ARENA
}
