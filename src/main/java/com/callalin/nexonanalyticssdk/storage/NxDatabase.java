/*
 * Stores analytics logs and summary counters in a local SQLite file, reached through a single
 * shared helper instance. Each log row points by log_key to a log_common_info row holding a time
 * difference, a time-sync flag and a country name; reads join the two tables and add that
 * difference to the stored log time. Statements run while holding the static LOCK, and each one
 * opens the database through a retry loop with growing sleeps before it gives up. Opening the file
 * can trigger onCreate, onUpgrade or onDowngrade, which build, migrate or rebuild the tables.
 * Summary rows are drained atomically by popSummaryInfo.
 */
package com.callalin.nexonanalyticssdk.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.callalin.nexonanalyticssdk.core.NxLogManager;
import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.exception.NxExceptionManager;
import com.callalin.nexonanalyticssdk.feature.stage.NxInternalStage;
import com.callalin.nexonanalyticssdk.storage.mapper.NxLogMapper;
import com.callalin.nexonanalyticssdk.util.NxLogcat;
import com.callalin.nexonanalyticssdk.util.NxStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLite Database Class
 */
public class NxDatabase extends SQLiteOpenHelper
{
    /**
     * SQLite Database Instance
     */
    private static NxDatabase instance;

    /**
     * Static monitor shared by every method below; Java monitors are reentrant, so nested calls
     * such as popSummaryInfo into selectTotalSummaryInfo take it again without deadlocking.
     */
    private static final Object LOCK = new Object();
    /**
     * Version 7 of the schema; onUpgrade adds country_name for version 6 files and rebuilds the
     * log tables for version 5 or older.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * With 5 attempts and a 400 ms step the waits are 400, 800, 1200 and 1600 ms, so a failing
     * open sleeps 4000 ms in total before throwing.
     */
    private static final int DATABASE_OPEN_RETRY_MAX = 5;
    private static final int DATABASE_OPEN_RETRY_BACK_OFF = 400;

    private static final String TABLE_NAME_FUNNELS = "funnels";
    private static final String TABLE_NAME_SUMMARY_INFO = "summary_info";
    private static final String TABLE_NAME_SUMMARY_SUB_INFO = "summary_sub_info";
    private static final String TABLE_NAME_LOG = "log";
    private static final String TABLE_NAME_LOG_COMMON_INFO = "log_common_info";
    /**
     * SQLite's own table that keeps the last AUTOINCREMENT value per table; read and written here
     * to carry log_key numbering across a table rebuild.
     */
    private static final String TABLE_NAME_SQLITE_SEQUENCE = "sqlite_sequence";

    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_LOGID = "log_id";
    private static final String COLUMN_CONTENTS = "contents";
    private static final String COLUMN_LOG_TIME = "log_time";
    private static final String COLUMN_LOG_KEY = "log_key";
    private static final String COLUMN_LOG_TYPE = "log_type";
    private static final String COLUMN_TIME_DIFF = "time_diff";
    private static final String COLUMN_TIMESYNC = "time_sync";
    private static final String COLUMN_SEQ = "seq";
    private static final String COLUMN_SUMMARY_BEGIN_TIME = "summary_begin_time";
    private static final String COLUMN_SUMMARY_TYPE = "summary_type";
    private static final String COLUMN_IS_NXLOG_TYPE = "is_nxlog_type";
    private static final String COLUMN_COUNTRY_NAME = "country_name";

    /**
     * File name handed to SQLiteOpenHelper, so all instances of this class on one device share the
     * same database file.
     */
    public static final String DATABASE_NAME = "nxlog";

    /**
     * constructor. Create NxDatabase OpenHelper
     *
     * @param context Context
     */
    private NxDatabase(Context context)
    {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Get NxDatabase instance
     *
     * @param context Context
     * @return NxDatabase instance
     */
    public static NxDatabase getInstance(Context context)
    {
        // A null context yields null instead of a helper, so callers have to check the result.
        if (context == null)
        {
            return null;
        }
        // Only the first non-null context creates the helper; later calls return that same object
        // and ignore their context argument.
        if (instance == null)
        {
            instance = new NxDatabase(context);
        }
        return instance;
    }

    /**
     * SQL queries
     */
    private final String QUERY_CREATE_LOG_TABLE =
        "CREATE TABLE " + TABLE_NAME_LOG + "(" +
            COLUMN_LOGID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CONTENTS + " TEXT, " +
            COLUMN_LOG_TIME + " INTEGER, " +
            COLUMN_LOG_KEY + " INTEGER, " +
            COLUMN_LOG_TYPE + " TEXT, " +
            COLUMN_IS_NXLOG_TYPE + " INTEGER, " +
            "FOREIGN KEY(" + COLUMN_LOG_KEY + ") REFERENCES " +
            TABLE_NAME_LOG_COMMON_INFO + " (" + COLUMN_LOG_KEY + ")" +
        ");";
    /**
     * AUTOINCREMENT keeps log_key values from being reused after deletes, as long as the matching
     * sqlite_sequence row survives; time_sync starts at 0 unless an update sets it.
     */
    private final String QUERY_CREATE_LOG_COMMON_INFO_TABLE =
        "CREATE TABLE " + TABLE_NAME_LOG_COMMON_INFO + "(" +
            COLUMN_LOG_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_TIME_DIFF + " INTEGER, " +
            COLUMN_TIMESYNC + " INTEGER DEFAULT 0, " +
            COLUMN_COUNTRY_NAME + " TEXT" +
        ")";
    /**
     * Each row pairs an event type with a summary type; rows are appended and later drained
     * together.
     */
    private final String QUERY_CREATE_SUMMARY_INFO_TABLE =
        "CREATE TABLE " + TABLE_NAME_SUMMARY_INFO + "(" +
            COLUMN_LOG_TYPE + " TEXT, " +
            COLUMN_SUMMARY_TYPE + " INTEGER " +
        ");";
    /**
     * Holds one begin time, always read and updated at rowid 1.
     */
    private final String QUERY_CREATE_SUMMARY_SUB_INFO_TABLE =
        "CREATE TABLE " + TABLE_NAME_SUMMARY_SUB_INFO + "(" +
            COLUMN_SUMMARY_BEGIN_TIME + " INTEGER " +
        ");";

    /**
     * The %s receives a table name, inside quotes, through formatWithUSLocale.
     */
    private final String QUERY_DROP_TABLE =
        "DROP TABLE IF EXISTS '%s'";
    /**
     * Reads the current AUTOINCREMENT counter for log_common_info; gives no row when no key was
     * ever assigned.
     */
    private final String QUERY_SELECT_LOG_COMMON_INFO_SEQ =
        "SELECT " + COLUMN_SEQ + " FROM " + TABLE_NAME_SQLITE_SEQUENCE + " " +
            "WHERE " + COLUMN_NAME + " = '" + TABLE_NAME_LOG_COMMON_INFO + "'";
    /**
     * The %d takes the log_key; the same shape is used for the country-name lookup below.
     */
    private final String QUERY_SELECT_TIME_DIFF =
        "SELECT " + COLUMN_TIME_DIFF + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " " +
            "WHERE " + COLUMN_LOG_KEY + " = %d ";
    private final String QUERY_SELECT_COUNTRY_NAME =
        "SELECT " + COLUMN_COUNTRY_NAME + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " " +
            "WHERE " + COLUMN_LOG_KEY + " = %d ";
    private final String QUERY_SELECT_COUNT =
        "SELECT COUNT(" + COLUMN_LOGID + ") FROM " + TABLE_NAME_LOG;
    /**
     * Smallest log_key, which the AUTOINCREMENT key makes the oldest common-info row still
     * present.
     */
    private final String QUERY_SELECT_LOG_KEY =
        "SELECT " + COLUMN_LOG_KEY + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " ORDER BY " + COLUMN_LOG_KEY + " ASC LIMIT 1;";
    private final String QUERY_SELECT_LAST_LOG_KEY =
        "SELECT " + COLUMN_LOG_KEY + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " ORDER BY " + COLUMN_LOG_KEY + " DESC LIMIT 1";
    /**
     * Joins every log with its common-info row, oldest log_id first, and keeps at most %d rows;
     * logs whose log_key has no common-info row are left out by the inner join.
     */
    private final String QUERY_SELECT_LOG_INFO_WITH_LIMIT =
        "SELECT " +
            TABLE_NAME_LOG + "." + COLUMN_LOGID + ", " +
            TABLE_NAME_LOG + "." + COLUMN_CONTENTS + ", " +
            TABLE_NAME_LOG + "." + COLUMN_LOG_TIME + ", " +
            TABLE_NAME_LOG + "." + COLUMN_LOG_TYPE + ", " +
            TABLE_NAME_LOG + "." + COLUMN_IS_NXLOG_TYPE + ", " +
            TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_TIME_DIFF + ", " +
            TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_TIMESYNC + ", " +
            TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_COUNTRY_NAME +
            " FROM " + TABLE_NAME_LOG +
            " INNER JOIN " +
            TABLE_NAME_LOG_COMMON_INFO +
        " ON " +
            TABLE_NAME_LOG + "." + COLUMN_LOG_KEY + " = " +
            TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY +
        " ORDER BY " + TABLE_NAME_LOG + "." + COLUMN_LOGID + " ASC" +
        " LIMIT %d " + ";";
    /**
     * Same join and ordering as the query above, but limited to the logs of one log_key; the two
     * %d take the key and then the limit, in that order.
     */
    private final String QUERY_SELECT_LOG =
        "SELECT " +
                TABLE_NAME_LOG + "." + COLUMN_LOGID + ", " +
                TABLE_NAME_LOG + "." + COLUMN_CONTENTS + ", " +
                TABLE_NAME_LOG + "." + COLUMN_LOG_TIME + ", " +
                TABLE_NAME_LOG + "." + COLUMN_LOG_TYPE + ", " +
                TABLE_NAME_LOG + "." + COLUMN_IS_NXLOG_TYPE + ", " +
                TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_TIME_DIFF + ", " +
                TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_TIMESYNC + ", " +
                TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_COUNTRY_NAME +
            " FROM " + TABLE_NAME_LOG +
            " INNER JOIN " +
                TABLE_NAME_LOG_COMMON_INFO +
            " ON " +
                TABLE_NAME_LOG + "." + COLUMN_LOG_KEY + " = " +
                TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY +
            " WHERE " +
                TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY + " = %d" + // logKey
            " ORDER BY " + TABLE_NAME_LOG + "." + COLUMN_LOGID + " ASC" +
            " LIMIT %d " + ";";
    private final String QUERY_SELECT_SUMMARY_INFO =
        "SELECT " + COLUMN_LOG_TYPE + ", " + COLUMN_SUMMARY_TYPE + " FROM " + TABLE_NAME_SUMMARY_INFO;
    /**
     * Reads only rowid 1, so a second inserted row would never be returned.
     */
    private final String QUERY_SELECT_SUMMARY_BEGIN_TIME =
        "SELECT " + COLUMN_SUMMARY_BEGIN_TIME + " FROM " + TABLE_NAME_SUMMARY_SUB_INFO + " WHERE ROWID = 1";
    /**
     * Writes a counter row for log_common_info so the next AUTOINCREMENT key continues after the
     * given value.
     */
    private final String QUERY_INSERT_LOG_COMMON_INFO_SEQ =
        "INSERT INTO " + TABLE_NAME_SQLITE_SEQUENCE +
            " (" + COLUMN_NAME + ", " + COLUMN_SEQ + ")" +
            " VALUES ( '%s', %d );";
    /**
     * Only time_diff is given: log_key comes from AUTOINCREMENT, time_sync takes its default 0 and
     * country_name stays NULL.
     */
    private final String QUERY_INSERT_TIME_DIFF =
        "INSERT INTO " + TABLE_NAME_LOG_COMMON_INFO +
            " (" + COLUMN_TIME_DIFF + ")" +
            " VALUES ( %d );";
    /**
     * Bound parameters, so log text with quotes is stored as is; the five placeholders follow the
     * column order listed here.
     */
    private final String QUERY_INSERT_LOG =
        "INSERT INTO " + TABLE_NAME_LOG +
        " ( " + COLUMN_CONTENTS + ", " +
            COLUMN_LOG_TIME + ", " +
            COLUMN_LOG_KEY + ", " +
            COLUMN_LOG_TYPE + ", " +
            COLUMN_IS_NXLOG_TYPE + ")" +
            " VALUES ( ?, ?, ?, ?, ? );";
    private final String QUERY_INSERT_SUMMARY_INFO =
        "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " ( " +
            COLUMN_LOG_TYPE + ", " +
            COLUMN_SUMMARY_TYPE +
            " ) VALUES ( ?, ? )";
    private final String QUERY_INSERT_SUMMARY_BEGIN_TIME =
        "INSERT INTO " + TABLE_NAME_SUMMARY_SUB_INFO + " ( " +
            COLUMN_SUMMARY_BEGIN_TIME +
            " ) VALUES ( %d )";
    /**
     * The %s receives a ready list of value tuples built by NxDatabaseQueryUtil, so one statement
     * inserts many rows.
     */
    private final String QUERY_INSERT_BULK_SUMMARY_INFO =
        "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " VALUES %s;";

    private final String QUERY_UPDATE_TIME_DIFF_AND_TIMESYNC =
        "UPDATE " + TABLE_NAME_LOG_COMMON_INFO +
            " SET " + COLUMN_TIME_DIFF + " = %d, " + COLUMN_TIMESYNC + " = %d" +
            "  WHERE " + COLUMN_LOG_KEY + " = %d;";
    private final String QUERY_UPDATE_COUNTRY_NAME =
            "UPDATE " + TABLE_NAME_LOG_COMMON_INFO +
                    " SET " + COLUMN_COUNTRY_NAME + " = ?" +
                    "  WHERE " + COLUMN_LOG_KEY + " = ?;";
    private final String QUERY_UPDATE_SUMMARY_BEGIN_TIME =
        "UPDATE " + TABLE_NAME_SUMMARY_SUB_INFO + " SET " + COLUMN_SUMMARY_BEGIN_TIME + " = %d WHERE rowid = 1";

    private final String QUERY_DELETE_SUMMARY_INFO =
        "DELETE FROM " + TABLE_NAME_SUMMARY_INFO;
    /**
     * Used as a WHERE clause for SQLiteDatabase.delete, which adds the DELETE FROM part itself.
     */
    private final String QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY =
        COLUMN_LOG_KEY + " = %d";
    /**
     * The %s receives a comma-separated id list, for example 12, 13, 14.
     */
    private final String QUERY_DELETE_LOG_WHERE_SELECTED_LOGID =
            COLUMN_LOGID + " IN ( %s )";

    /**
     * getWritableDatabase may run onCreate, onUpgrade or onDowngrade on first open; the two caught
     * exception types are logged and rethrown so the retry loop can catch them, while any other
     * failure passes through without a log line.
     */
    private SQLiteDatabase getConnection() {
        synchronized (LOCK) {
            try {
                return getWritableDatabase();
            } catch (SQLiteCantOpenDatabaseException ex) {
                NxLogcat.e("DB connection Exception :" + ex);
                throw ex;
            } catch (SQLiteDatabaseLockedException dblex) {
                NxLogcat.e("DB connection Exception :" + dblex);
                throw dblex;
            }
        }
    }

    /**
     * Tries to open up to DATABASE_OPEN_RETRY_MAX times; only cannot-open and locked errors are
     * retried, and the sleeps between tries happen while LOCK is held, so other threads wanting
     * the database wait too.
     */
    private SQLiteDatabase getSQLiteDatabaseWithRetries() {
        synchronized (LOCK) {
            // The first error is the one rethrown in the end, while the last one supplies the
            // message sent to the internal stage log.
            SQLiteException firstException = null;
            SQLiteException lastException;
            for (int ii = 0;; ii++) {
                try {
                    return getConnection();
                } catch (SQLiteCantOpenDatabaseException ex) {
                    lastException = ex;
                } catch (SQLiteDatabaseLockedException dblex) {
                    lastException = dblex;
                }

                if (firstException == null) {
                    firstException = lastException;
                }

                // Example: on the fifth failure ii is 4, so 4 + 1 >= 5 ends the loop; earlier
                // failures sleep 400 * (ii + 1) ms instead.
                if (ii + 1 >= DATABASE_OPEN_RETRY_MAX) {
                    NxInternalStage.getInstance().sendInternalStageLog(4,
                            NxStringUtils.formatWithUSLocale("Failed to open database:(%s)", lastException.getMessage()));
                    throw firstException;
                } else {
                    SystemClock.sleep(DATABASE_OPEN_RETRY_BACK_OFF * (ii + 1));
                }
            }
        }
    }

    /**
     * Called by the helper when the file has no schema yet; creates all four tables, with
     * log_common_info made before log, whose foreign key names it.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        synchronized (LOCK) {
            NxLogcat.i("DB tables are created.");

            // Create log_common_info, log tables
            sqLiteDatabase.execSQL(QUERY_CREATE_LOG_COMMON_INFO_TABLE);
            sqLiteDatabase.execSQL(QUERY_CREATE_LOG_TABLE);

            // Create summary_info, summary_sub_info tables
            sqLiteDatabase.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
            sqLiteDatabase.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
        }
    }

    /**
     * The helper calls this only when oldVersion is below 7, inside its open transaction; because
     * every exception is caught here, the open still completes and records version 7.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        synchronized (LOCK) {
            try {
                NxLogcat.i("DB Upgrade, Old DB Version : " + oldVersion + ", Current DB version : " + DATABASE_VERSION);

                // Stays true for any version not handled below, and only a failed upgrade path
                // leads to the rebuild branch.
                boolean isUpgradeSuccess = true;

                // Files at version 5 or older are not migrated column by column; they take the
                // rebuild path, which drops stored logs but keeps summary tables.
                if (oldVersion <= 5) {
                    isUpgradeSuccess = false;
                } else if (oldVersion == 6) {
                    isUpgradeSuccess = addCountryNameColumn(sqLiteDatabase);
                }

                if (isUpgradeSuccess == true) {
                    NxInternalStage.getInstance().sendInternalStageLog(32, "The Database Upgrade succeeded.");
                } else {
                    // The counter is read before the drop because dropping log_common_info also
                    // removes its sqlite_sequence row; putting it back keeps new log_key values
                    // above the old ones.
                    int seq = getLogCommonInfoSeq(sqLiteDatabase);
                    resetLogTable(sqLiteDatabase);
                    insertLogCommonInfoSeq(sqLiteDatabase, seq);
                    NxInternalStage.getInstance().sendInternalStageLog(33,
                            "The DB is recreated after removal, due to DB upgrade failure.");
                }

                NxLogcat.i("DB New Version : " + newVersion + ", Upgrade Success : " + isUpgradeSuccess);
            } catch (Exception ex) {
                NxExceptionManager.getInstance().writeException(ex);
            }
        }
    }

    /**
     * Get Sequence at sqlite_sequence table.
     */
    public int getLogCommonInfoSeq(SQLiteDatabase sqLiteDatabase) {
        // Returns 0 when the counter row is missing or the query fails; failures are only logged,
        // so the upgrade path keeps going.
        synchronized (LOCK) {
            int result = 0;
            Cursor cursor = null;
            try {
                cursor = sqLiteDatabase.rawQuery(QUERY_SELECT_LOG_COMMON_INFO_SEQ, null);
                cursor.moveToFirst();

                // moveToFirst leaves the cursor after the last row when the result is empty, so
                // this check stands for "at least one row".
                if (cursor.isAfterLast() == false) {
                    result = cursor.getInt(0);
                }
            } catch (Exception ex) {
                NxLogcat.e("getLogCommonInfoSeq, " + ex.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * Insert Sequence at sqlite_sequence table.
     */
    public void insertLogCommonInfoSeq(SQLiteDatabase sqLiteDatabase, int seq) {
        // Example: with seq 120 the next row inserted into log_common_info gets log_key 121.
        synchronized (LOCK) {
            // Sequence 값까지 INSERT
            sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(QUERY_INSERT_LOG_COMMON_INFO_SEQ,
                    TABLE_NAME_LOG_COMMON_INFO, seq));
        }
    }

    /**
     * Drop and create log and log_common_info table.
     */
    public void resetLogTable(SQLiteDatabase sqLiteDatabase) {
        // Drops and recreates only log and log_common_info, so every stored log and its common
        // info is lost while summary tables stay.
        synchronized (LOCK) {
            sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(QUERY_DROP_TABLE, TABLE_NAME_LOG));
            sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(QUERY_DROP_TABLE, TABLE_NAME_LOG_COMMON_INFO));
            sqLiteDatabase.execSQL(QUERY_CREATE_LOG_TABLE);
            sqLiteDatabase.execSQL(QUERY_CREATE_LOG_COMMON_INFO_TABLE);
        }
    }

    /**
     * Returns false on any exception, for example a column that already exists, which makes
     * onUpgrade fall back to rebuilding the log tables; existing rows get NULL in the new column.
     */
    public boolean addCountryNameColumn(SQLiteDatabase sqLiteDatabase) {
        boolean isSuccess = true;
        synchronized (LOCK) {
            try {
                String alterQuery = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT NULL";
                sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(alterQuery, TABLE_NAME_LOG_COMMON_INFO, COLUMN_COUNTRY_NAME));
            } catch (Exception e) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Overriding this stops SQLiteOpenHelper from throwing on a downgrade; instead every table is
     * dropped and recreated empty, with no sequence carried over.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        synchronized (LOCK) {
            NxLogcat.i("DB downgrade, Old DB Version : " + oldVersion + ", Current DB version : " + DATABASE_VERSION);

            removeAllTables(sqLiteDatabase);

            // call onCreate Function.
            onCreate(sqLiteDatabase);
            NxInternalStage.getInstance().sendInternalStageLog(31, "The Database Downgrade is completed.");
        }
    }

    /**
     * Also drops the funnels table, which onCreate does not recreate, so that table is removed for
     * good.
     */
    public void removeAllTables(SQLiteDatabase sqLiteDatabase) {
        synchronized (LOCK) {
            NxLogcat.w("Sqlite All table Remove.");
            sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(QUERY_DROP_TABLE, TABLE_NAME_FUNNELS));
            sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(QUERY_DROP_TABLE, TABLE_NAME_SUMMARY_INFO));
            sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(QUERY_DROP_TABLE, TABLE_NAME_SUMMARY_SUB_INFO));
            sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(QUERY_DROP_TABLE, TABLE_NAME_LOG));
            sqLiteDatabase.execSQL(NxStringUtils.formatWithUSLocale(QUERY_DROP_TABLE, TABLE_NAME_LOG_COMMON_INFO));
        }
    }

    /**
     * Execute SQL Query
     *
     * @param query String - SQL query
     * @throws NxDatabaseException
     */
    private void executeSqlQuery(String query) throws NxDatabaseException
    {
        // Any failure, including a database that still can't be opened after the retries, is
        // logged with the query text and rethrown as NxDatabaseException.
        synchronized (LOCK) {
            try {
                SQLiteDatabase db = getSQLiteDatabaseWithRetries();
                db.execSQL(query);
            } catch (Exception ex) {
                NxLogcat.e("Exception " + ex.toString() + ", Query : " + query);
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }
        }
    }

    /**
     * Same as the variant above, but the values in bindArgs are bound to the ? placeholders
     * instead of being written into the SQL text.
     */
    private void executeSqlQuery(String query, Object[] bindArgs) throws NxDatabaseException
    {
        synchronized (LOCK) {
            try {
                SQLiteDatabase db = getSQLiteDatabaseWithRetries();
                db.execSQL(query, bindArgs);
            } catch (Exception ex) {
                NxLogcat.e("Exception " + ex.toString() + ", Query : " + query);
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }
        }
    }

    /**
     * Errors are not converted here; callers wrap it in try-with-resources, which closes the
     * cursor, and turn exceptions into NxDatabaseException.
     */
    private Cursor executeSqlQueryForCursor(String query) {
        synchronized (LOCK) {
            SQLiteDatabase db = getSQLiteDatabaseWithRetries();
            return db.rawQuery(query, null);
        }
    }

    /**
     * Get time difference
     *
     * @param logKey long - LOG_KEY
     * @return long - time difference
     * @throws NxDatabaseException
     */
    public long getTimeDiff(long logKey) throws NxDatabaseException
    {
        // Returns 0 when no common-info row has this key, which callers cannot tell apart from a
        // stored difference of 0.
        synchronized (LOCK) {
            long result = 0L;
            String query = NxStringUtils.formatWithUSLocale(QUERY_SELECT_TIME_DIFF, logKey);

            try (Cursor cursor = executeSqlQueryForCursor(query)) {
                cursor.moveToFirst();

                if (cursor.isAfterLast() == false) {
                    result = cursor.getLong(0); // 첫번째 컬럼이 시간 데이터임.
                }

            } catch (Exception ex) {
                NxLogcat.e("Exception : " + ex.toString() + ", Query : " + query);
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }

            return result;
        }
    }

    /**
     * Get Country Name
     *
     * @param logKey long - LOG_KEY
     * @return String - CountryName
     * @throws NxDatabaseException
     */
    public String getCountryName(long logKey) throws NxDatabaseException
    {
        // Returns null both when the key has no row and when the row's country_name is NULL.
        synchronized (LOCK) {
            String countryName = null;
            String query = NxStringUtils.formatWithUSLocale(QUERY_SELECT_COUNTRY_NAME, logKey);

            try (Cursor cursor = executeSqlQueryForCursor(query)) {
                cursor.moveToFirst();

                if (cursor.isAfterLast() == false) {
                    // First column country name
                    countryName = cursor.getString(0);
                }

            } catch (Exception ex) {
                NxLogcat.e("Exception : " + ex.toString() + ", Query : " + query);
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }

            return countryName;
        }
    }

    /**
     * Get latest log key
     *
     * @return long - latest LOG_KEY
     * @throws NxDatabaseException
     */
    public long getLatestLogKey() throws NxDatabaseException
    {
        // Largest log_key still in log_common_info, or 0 when that table is empty.
        synchronized (LOCK) {
            long result = 0L;

            try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_LAST_LOG_KEY)) {
                cursor.moveToFirst();

                if (cursor.isAfterLast() == false) {
                    result = cursor.getLong(0); // first column of log_key
                }

            } catch (Exception ex) {
                NxLogcat.e("Exception : " + ex.toString() + ", Query : " + QUERY_SELECT_LAST_LOG_KEY);
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }

            return result;
        }
    }

    /**
     * Get oldest log key.
     *
     * @return long - oldest LOG_KEY
     * @throws NxDatabaseException
     */
    public long getOldestLogKey() throws NxDatabaseException
    {
        // Smallest log_key still present, or 0 when log_common_info has no rows.
        synchronized (LOCK) {
            long oldestLogKey = 0L;

            try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_LOG_KEY)) {
                cursor.moveToFirst();

                if (cursor.isAfterLast() == false) {
                    oldestLogKey = cursor.getInt(0);
                }
            } catch (Exception ex) {
                NxLogcat.e("Exception : " + ex.toString() + ", Query : " + QUERY_SELECT_LOG_KEY);
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }

            return oldestLogKey;
        }
    }

    /**
     * Get log count in database.
     *
     * @return int - log count
     * @throws NxDatabaseException
     */
    public int getLogCount() throws NxDatabaseException
    {
        // Counts rows in the log table only; common-info rows are not included.
        synchronized (LOCK) {
            int result = 0;

            try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_COUNT)) {
                cursor.moveToFirst();

                if (cursor.isAfterLast() == false) {
                    result = cursor.getInt(0);
                }
            } catch (Exception ex) {
                NxLogcat.e("Exception : " + ex.toString() + ", Query : " + QUERY_SELECT_COUNT);
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }
            return result;
        }
    }

    /**
     * Insert time difference at database.
     *
     * @param diff long - time difference
     * @throws NxDatabaseException
     */
    public void insertTimeDiff(long diff) throws NxDatabaseException
    {
        // Adds a new common-info row whose AUTOINCREMENT key is larger than any before, so
        // getLatestLogKey returns it when no other insert runs in between.
        executeSqlQuery(NxStringUtils.formatWithUSLocale(QUERY_INSERT_TIME_DIFF, diff));
    }

    /**
     * Insert log at database.
     *
     * @param currentLogString String - log string
     * @param logKey long - timeDiff log key
     * @param currentTime long - logTime. current send time
     * @param dbLogType String - log type name
     * @throws NxDatabaseException
     */
    public void insertLog(String currentLogString,
                             long logKey,
                             long currentTime,
                             String dbLogType,
                             boolean isNxlogType) throws NxDatabaseException
    {
        // The array follows the column order of QUERY_INSERT_LOG, so currentTime comes before
        // logKey even though the parameters are declared the other way; the flag is stored as 1 or
        // 0.
        executeSqlQuery(QUERY_INSERT_LOG,
                new Object[] { currentLogString, currentTime, logKey, dbLogType, isNxlogType ? 1 : 0 });
    }


    /**
     * Update time difference and TimeSync at database.
     *
     * @param diff long - Time difference.
     * @param timeSync boolean - Time Sync. true : trusted time, false : diff time
     * @param logKey long - Log Key.
     * @throws NxDatabaseException
     */
    public void updateTimeDiffAndTimeSync(long diff, boolean timeSync, long logKey) throws NxDatabaseException
    {
        // Example: diff 250, timeSync true, logKey 3 gives SET time_diff = 250, time_sync = 1
        // WHERE log_key = 3; a missing key updates nothing and raises no error.
        executeSqlQuery(NxStringUtils.formatWithUSLocale(QUERY_UPDATE_TIME_DIFF_AND_TIMESYNC, diff, timeSync ? 1 : 0, logKey));
    }

    /**
     * Update Country Name at database.
     *
     * @param countryName String - CountryName
     * @param logKey long - Log Key.
     * @throws NxDatabaseException
     */
    public void updateCountryName(String countryName, long logKey) throws NxDatabaseException
    {
        // Bound parameters, so a country name containing quotes is stored unchanged.
        executeSqlQuery(QUERY_UPDATE_COUNTRY_NAME, new Object[] { countryName, logKey });
    }

    /**
     * Delete sql query.
     *
     * @param table String - sql table name
     * @param where String - sql where query
     * @return int - deleted row count
     * @throws NxDatabaseException
     */
    public int deleteSqlQuery(String table, String where) throws NxDatabaseException {
        // The where text is passed with no bind arguments and the count of removed rows is
        // returned, 0 when nothing matched.
        synchronized (LOCK) {
            try {
                SQLiteDatabase db = getSQLiteDatabaseWithRetries();
                return db.delete(table, where, null);
            } catch (Exception ex) {
                NxLogcat.e("Exception " + ex.toString());
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }
        }
    }

    /**
     * Delete log key at log common info table.
     *
     * @param logKey long - logKey
     * @return boolean - is success
     * @throws NxDatabaseException
     */
    public boolean deleteLogKey(long logKey) throws NxDatabaseException {
        // Gives false when the key was not found; log rows that point to that key are not removed
        // here.
        int count = deleteSqlQuery(TABLE_NAME_LOG_COMMON_INFO,
                NxStringUtils.formatWithUSLocale(QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY, logKey));
        return count == 1;
    }

    public int deleteLog(List<Long> logIds) throws NxDatabaseException {
        // Null or empty lists return 0 without opening the database.
        if (logIds == null || logIds.isEmpty()) {
            NxLogcat.w("delete DataList null or empty : " + logIds);
            return 0;
        }
        // Turns the ids into comma-separated text for the IN clause of the string overload.
        String bulkQuery = NxDatabaseQueryUtil.INSTANCE.createBulkLogIdsQuery(logIds);
        return deleteLog(bulkQuery);
    }

    /**
     * Delete log at log table.
     *
     * @param selectedLogIds String - logIds. ex) ("12, 13, 14")
     * @return int - deleted log count.
     * @throws NxDatabaseException
     */
    public int deleteLog(String selectedLogIds) throws NxDatabaseException {
        // Example: "12, 13, 14" becomes the clause log_id IN ( 12, 13, 14 ), and the return value
        // is how many of those rows existed.
        return deleteSqlQuery(TABLE_NAME_LOG,
                NxStringUtils.formatWithUSLocale(QUERY_DELETE_LOG_WHERE_SELECTED_LOGID, selectedLogIds));
    }


    /**
     * Insert summary info at summary_info table in database.
     *
     * @param logType String - event type.
     * @param summaryType int - summary type.
     * @throws NxDatabaseException
     */
    public void insertSummaryInfo(String logType, int summaryType) throws NxDatabaseException
    {
        // Appends one row; duplicates are kept, since the table has no key.
        executeSqlQuery(QUERY_INSERT_SUMMARY_INFO, new Object[] { logType, summaryType });
    }

    /**
     * Returns null for an empty result but an empty list when every row lacks contents; each
     * model's time is the stored log time plus the joined time difference.
     */
    private List<NxLogModel> getLogInfo(String query) throws NxDatabaseException
    {
        synchronized (LOCK) {
            try (Cursor cursor = executeSqlQueryForCursor(query)) {
                cursor.moveToFirst();
                if (cursor.getCount() == 0) {
                    return null;
                }

                List<NxLogModel> models = new ArrayList<>();

                while (cursor.isAfterLast() == false) {
                    long logId = cursor.getLong(0);
                    String contents = cursor.getString(1);

                    // The cursor must still advance before continue, otherwise the loop would read
                    // the same row forever.
                    if (contents == null) {
                        // Skip the row without contents
                        cursor.moveToNext();
                        continue;
                    }

                    long logTime = cursor.getLong(2);
                    String logType = cursor.getString(3);
                    int isNxlogType = cursor.getInt(4);
                    long timeDiff = cursor.getLong(5);
                    boolean timeSync = (cursor.getInt(6) == 1);
                    // Example: log_time 1000 with time_diff 250 gives 1250 in the model.
                    long logTimeWithTimeDiff = logTime + timeDiff;

                    String countryName = cursor.getString(7);

                    NxLogModel model = new NxLogModel(logId, logType, isNxlogType, contents, timeSync, logTimeWithTimeDiff, countryName, null);
                    models.add(model);

                    // Move next Row
                    cursor.moveToNext();
                }

                return models;
            } catch (Exception ex) {
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }
        }
    }

    /**
     * Select logInfo from log, log_common_info table.
     *
     * @param logKey long - log key.
     * @param limit int - query limit
     * @return List<NxLogModel> - result.
     * @throws NxDatabaseException
     */
    public List<NxLogModel> getLogInfo(long logKey, int limit) throws NxDatabaseException
    {
        // Generate query
        String query = NxStringUtils.formatWithUSLocale(QUERY_SELECT_LOG, logKey, limit);
        return getLogInfo(query);
    }

    /**
     * A count of zero or less returns null without a query; otherwise the oldest logs across all
     * keys are read, up to that many.
     */
    public List<NxLogModel> getLogInfo(int deleteCount) throws NxDatabaseException
    {
        if (deleteCount <= 0) {
            NxLogcat.e("Delete count less than 0.");
            return null;
        }

        // Generate query
        String query = NxStringUtils.formatWithUSLocale(QUERY_SELECT_LOG_INFO_WITH_LIMIT, deleteCount);
        return getLogInfo(query);
    }

    /**
     * Select summary begin time from summary_sub_info table.
     *
     * @return long - summary begin time
     * @throws NxDatabaseException
     */
    public long getSummaryBeginTime() throws NxDatabaseException
    {
        // Returns 0 when summary_sub_info has no row with rowid 1.
        synchronized (LOCK) {
            long result = 0L;

            try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_SUMMARY_BEGIN_TIME)) {
                cursor.moveToFirst();

                if (cursor.isAfterLast() == false) {
                    result = cursor.getLong(0);
                }

            } catch (Exception ex) {
                NxLogcat.e("Exception : " + ex.toString() + QUERY_SELECT_SUMMARY_BEGIN_TIME);
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }

            return result;
        }
    }

    /**
     * Update summary begin time.
     *
     * @param beginTime long - summary begin time
     * @throws NxDatabaseException
     */
    public void updateSummaryBeginTime(long beginTime) throws NxDatabaseException
    {
        // Changes only rowid 1, so nothing happens until insertSummaryBeginTime has created that
        // row.
        executeSqlQuery(NxStringUtils.formatWithUSLocale(QUERY_UPDATE_SUMMARY_BEGIN_TIME, beginTime));
    }

    /**
     * Insert summary begin time to summary_sub_info table.
     *
     * @param beginTime long - summary begin time
     * @throws NxDatabaseException
     */
    public void insertSummaryBeginTime(long beginTime) throws NxDatabaseException
    {
        // A row inserted when rowid 1 already exists gets a higher rowid, which
        // getSummaryBeginTime never reads.
        executeSqlQuery(NxStringUtils.formatWithUSLocale(QUERY_INSERT_SUMMARY_BEGIN_TIME, beginTime));
    }

    /**
     * Insert summary info at summary_info table by bulk query.
     * If 'logs' is null -> nothing happened.
     *
     * @param logs List<NxLogModel> - log info
     * @param summaryType summary type
     * @throws NxDatabaseException
     */
    public void insertBulkSummaryInfo(List<NxLogModel> logs, int summaryType) throws NxDatabaseException
    {
        // Null or empty input and an empty set of generated statements both return without
        // touching the database.
        synchronized (LOCK) {
            if (logs == null || logs.size() == 0) {
                return;
            }

            // Generate bulk queries
            List<String> queries = NxDatabaseQueryUtil.INSTANCE.createBulkSummaryInsertQuery(logs, summaryType);

            if (queries == null || queries.isEmpty()) {
                return;
            }

            // Each chunk runs as its own statement, so a failure partway leaves the earlier chunks
            // in the table unless the caller holds a transaction.
            for (int ii = 0; ii < queries.size(); ii++) {
                executeSqlQuery(NxStringUtils.formatWithUSLocale(QUERY_INSERT_BULK_SUMMARY_INFO, queries.get(ii)));
            }
        }
    }

    /**
     * Select summary_info table. Get total summary info.
     *
     * @return List<NxSummaryModel> result.
     * @throws NxDatabaseException
     */
    public List<NxSummaryModel> selectTotalSummaryInfo() throws NxDatabaseException
    {
        // Returns an empty list, never null, when summary_info has no rows.
        synchronized (LOCK) {
            List<NxSummaryModel> models = new ArrayList<>();

            try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_SUMMARY_INFO)) {
                cursor.moveToFirst();

                while (cursor.isAfterLast() == false) {
                    String logType = cursor.getString(0);
                    int summaryType = cursor.getInt(1);

                    models.add(new NxSummaryModel(logType, summaryType));

                    // Move next Row
                    cursor.moveToNext();
                }
            } catch (Exception ex) {
                NxLogcat.e("Exception : " + ex.getMessage());
                throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
            }

            return models;
        }
    }

    /**
     * Delete total summary info at summary info table.
     *
     * @throws NxDatabaseException
     */
    public void deleteTotalSummaryInfo() throws NxDatabaseException
    {
        // LOCK is taken inside executeSqlQuery; failures come back as NxDatabaseException.
        try {
            executeSqlQuery(QUERY_DELETE_SUMMARY_INFO);
        } catch (Exception ex) {
            NxLogcat.e("Exception : " + ex.getMessage());
            throw NxExceptionManager.getInstance().createNxDatabaseException(ex);
        }
    }

    /**
     * pop summary info at summary info table.
     * Select -> Delete -> set Transaction successful.
     *
     * @return null if failed.
     */
    public Map<String, Object> popSummaryInfo() {
        // The select and the delete run in one transaction, so the rows handed back are exactly
        // the rows removed. The nested calls reuse the same writable database through the helper.
        // On NxDatabaseException the transaction is not marked successful, so endTransaction rolls
        // the delete back, the scheduler is stopped, and null is returned. A database that can't be
        // opened after the retries stops the scheduler and gives null in the same way.
        synchronized (LOCK) {
            // Stays null on any caught failure, so callers get either every drained row or
            // nothing.
            Map<String, Object> result = null;
            List<NxSummaryModel> summaryInfo = null;
            SQLiteDatabase db = null;
            try {
                db = getSQLiteDatabaseWithRetries();
                // Statements run by the nested calls use this same connection and so join this
                // transaction.
                db.beginTransaction();
                summaryInfo = selectTotalSummaryInfo();
                deleteTotalSummaryInfo();
                db.setTransactionSuccessful();
            } catch (NxDatabaseException | SQLiteException e) {
                summaryInfo = null;
                NxLogManager.getInstance().stopScheduler(-1);
                NxExceptionManager.getInstance().writeException(e);
            } finally {
                if (db != null) {
                    // endTransaction commits only when setTransactionSuccessful was reached;
                    // otherwise the delete is undone.
                    db.endTransaction();
                }
            }

            // Mapping happens outside the transaction; an empty table yields the mapping of an
            // empty list rather than null.
            if (summaryInfo != null) {
                result = NxLogMapper.INSTANCE.convertToSummaryInfo(summaryInfo);
            }

            return result;
        }
    }

}
