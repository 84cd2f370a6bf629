/*
 * One log type paired with a summary type; NxLogMapper.convertToSummaryInfo counts these pairs.
 */
package com.callalin.nexonanalyticssdk.storage;

public class NxSummaryModel {
    private final String logType;
    private final int summaryType;

    public NxSummaryModel(String logType, int summaryType) {
        this.logType = logType;
        this.summaryType = summaryType;
    }

    public String getLogType() {
        return logType;
    }

    public int getSummaryType() {
        return summaryType;
    }
}
