package com.callalin.nexonanalyticssdk.storage;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class NxDatabaseQueryUtil {
    public static final NxDatabaseQueryUtil INSTANCE = new NxDatabaseQueryUtil();

    /**
     * SQLite takes at most 500 rows in one VALUES list (SQLITE_MAX_COMPOUND_SELECT).
     */
    private static final int MAX_ROWS_PER_INSERT = 500;

    private NxDatabaseQueryUtil() {
    }

    /**
     * For example, [12, 13, 14] gives "12, 13, 14".
     */
    public String createBulkLogIdsQuery(List<Long> logIds) {
        return TextUtils.join(", ", logIds);
    }

    /**
     * The VALUES parts of the bulk summary inserts, such as "('typeA', 1), ('typeB', 1)", at most
     * MAX_ROWS_PER_INSERT rows each, with each log type escaped as an SQL literal.
     */
    public List<String> createBulkSummaryInsertQuery(List<NxLogModel> logs, int summaryType) {
        List<String> queries = new ArrayList<>();
        StringBuilder values = new StringBuilder();
        int rows = 0;
        for (NxLogModel log : logs) {
            if (rows > 0) {
                values.append(", ");
            }
            values.append('(').append(DatabaseUtils.sqlEscapeString(log.getLogType()))
                    .append(", ").append(summaryType).append(')');
            if (++rows == MAX_ROWS_PER_INSERT) {
                queries.add(values.toString());
                values.setLength(0);
                rows = 0;
            }
        }
        if (rows > 0) {
            queries.add(values.toString());
        }
        return queries;
    }
}
