package com.callalin.platform;

/**
 * Clears a part's state when the application is torn down (NXPApplication.onTerminate).
 */
public interface NXPFinalizer {
    void onFinalize();
}
