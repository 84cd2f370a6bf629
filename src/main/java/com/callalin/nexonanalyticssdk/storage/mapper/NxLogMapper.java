/*
 * Turns a list of summary pairs into nested count maps. Keys are summary types written as strings,
 * and an empty list gives an empty map.
 */
package com.callalin.nexonanalyticssdk.storage.mapper;

import com.callalin.nexonanalyticssdk.storage.NxSummaryModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NxLogMapper {
    public static final NxLogMapper INSTANCE = new NxLogMapper();

    private NxLogMapper() {
    }

    /**
     * Counts each log type under its summary type: { "1": { "typeA": 2, "typeB": 1 }, ... }, the
     * summary type written as a string.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> convertToSummaryInfo(List<NxSummaryModel> summaryInfo) {
        Map<String, Object> result = new HashMap<>();
        for (NxSummaryModel model : summaryInfo) {
            // The cast holds because this lambda makes every value placed in result.
            Map<String, Integer> counts = (Map<String, Integer>) result.computeIfAbsent(
                    String.valueOf(model.getSummaryType()), key -> new HashMap<String, Integer>());
            // The first sighting of a type stores 1, and each later one adds 1.
            counts.merge(model.getLogType(), 1, Integer::sum);
        }
        return result;
    }
}
