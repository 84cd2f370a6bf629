package com.callalin.nexonanalyticssdk.core;

import com.callalin.nexonanalyticssdk.util.NxLogcat;

/**
 * No log sender is in this project, so no scheduler runs: stopping it logs the reason.
 */
public class NxLogManager {
    private static final NxLogManager instance = new NxLogManager();

    public static NxLogManager getInstance() {
        return instance;
    }

    public void stopScheduler(int reason) {
        NxLogcat.w("stopScheduler, reason : " + reason);
    }
}
