package kr.co.callalin.npaccount.stats;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.storage.NxDatabase;

/**
 * Queues the SDK's own logs in the analytics log store as NX log types.
 */
public class NXLog {
    private static final NXLog instance = new NXLog();

    public static NXLog getInstance() {
        return instance;
    }

    /**
     * Stores the log under the latest log key, making one with a time difference of 0 when there
     * is none.
     */
    public void sendNXLog(String logType, String jsonBody) {
        NxDatabase database = NxDatabase.getInstance(NXPApplicationManager.getInstance().getApplicationContext());
        try {
            long logKey = database.getLatestLogKey();
            if (logKey == 0) {
                database.insertTimeDiff(0);
                logKey = database.getLatestLogKey();
            }
            database.insertLog(jsonBody, logKey, System.currentTimeMillis(), logType, true);
        } catch (NxDatabaseException e) {
            ToyLog.e("sendNXLog failed: " + logType + ", " + e);
        }
    }
}
