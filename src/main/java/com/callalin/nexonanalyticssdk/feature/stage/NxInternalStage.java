package com.callalin.nexonanalyticssdk.feature.stage;

import com.callalin.nexonanalyticssdk.util.NxLogcat;

/**
 * Reports the SDK's internal stages, such as database upgrades and open failures, by code.
 */
public class NxInternalStage {
    private static final NxInternalStage instance = new NxInternalStage();

    public static NxInternalStage getInstance() {
        return instance;
    }

    public void sendInternalStageLog(int code, String message) {
        NxLogcat.i("InternalStage " + code + " : " + message);
    }
}
