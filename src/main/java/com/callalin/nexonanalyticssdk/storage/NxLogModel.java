/*
 * An immutable value: every field is final, is set once by the constructor and is returned
 * unchanged by its getter. The constructor stores its arguments as given, including the extras
 * map, without copying or checking them. GameExample reads the id, type, contents and country name
 * to print each log.
 */
package com.callalin.nexonanalyticssdk.storage;

import java.util.Map;

/**
 * One queued log as NxDatabase.getLogInfo reads it, its time already shifted by its key's time
 * difference.
 */
public class NxLogModel {
    private final long logId;
    private final String logType;
    private final int isNxlogType;
    private final String contents;
    private final boolean timeSync;
    private final long logTime;
    /**
     * GameExample prints this after NxDatabase.updateCountryName has set it for the log's key.
     */
    private final String countryName;
    private final Map<String, Object> extras;

    public NxLogModel(long logId, String logType, int isNxlogType, String contents, boolean timeSync,
                      long logTime, String countryName, Map<String, Object> extras) {
        this.logId = logId;
        this.logType = logType;
        this.isNxlogType = isNxlogType;
        this.contents = contents;
        this.timeSync = timeSync;
        this.logTime = logTime;
        this.countryName = countryName;
        this.extras = extras;
    }

    public long getLogId() {
        return logId;
    }

    public String getLogType() {
        return logType;
    }

    public int getIsNxlogType() {
        return isNxlogType;
    }

    public String getContents() {
        return contents;
    }

    public boolean isTimeSync() {
        return timeSync;
    }

    public long getLogTime() {
        return logTime;
    }

    public String getCountryName() {
        return countryName;
    }
}
