/*
 * Robolectric tests for the analytics log store. Each test clears the singleton by reflection and
 * opens a fresh store in the test application. The tests cover the schema, logs and keys with time
 * correction, summary counting and popping, upgrades from versions 5 and 6, downgrade from a newer
 * version, and open retries. oldDatabase runs after setUp's getInstance and is still seen, which
 * shows the store opens its file only on its first query.
 */
package com.callalin.nexonanalyticssdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NxDatabaseTest {
    private Context context;
    private NxDatabase db;

    /**
     * NxDatabase's singleton outlives Robolectric's application; each test opens its own.
     */
    public static void resetInstance() throws ReflectiveOperationException {
        Field field = NxDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        NxDatabase old = (NxDatabase) field.get(null);
        if (old != null) {
            // The old store is closed first so its file handle is released before the next test
            // reuses the file.
            old.close();
        }
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetInstance();
        context = RuntimeEnvironment.getApplication();
        db = NxDatabase.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        resetInstance();
    }

    private static NxLogModel log(String logType) {
        // Only the log type matters to the summary tests. The other fields are zero, empty JSON or
        // null.
        return new NxLogModel(0, logType, 0, "{}", false, 0, null, null);
    }

    private static List<String> types(List<NxLogModel> logs) {
        List<String> types = new ArrayList<>();
        for (NxLogModel log : logs) {
            types.add(log.getLogType());
        }
        return types;
    }

    private List<String> tables() {
        List<String> tables = new ArrayList<>();
        // Skips tables that SQLite and Android create themselves, and sorts by name so the list
        // can be compared with a fixed order.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('sqlite_sequence', 'android_metadata') ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        return tables;
    }

    /**
     * A database left by an older (or newer) SDK: its log key sequence at 120, a log and a summary row.
     */
    private void oldDatabase(int version) {
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        context.getDatabasePath(NxDatabase.DATABASE_NAME).getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(NxDatabase.DATABASE_NAME), null)) {
            old.execSQL("CREATE TABLE log_common_info(log_key INTEGER PRIMARY KEY AUTOINCREMENT, time_diff INTEGER, time_sync INTEGER DEFAULT 0)");
            old.execSQL("CREATE TABLE log(log_id INTEGER PRIMARY KEY AUTOINCREMENT, contents TEXT, log_time INTEGER, log_key INTEGER, log_type TEXT, is_nxlog_type INTEGER)");
            old.execSQL("CREATE TABLE summary_info(log_type TEXT, summary_type INTEGER)");
            old.execSQL("CREATE TABLE summary_sub_info(summary_begin_time INTEGER)");
            old.execSQL("CREATE TABLE funnels(name TEXT)");
            // Seeding key 120 moves the AUTOINCREMENT sequence. The next key after an upgrade then
            // shows whether the sequence survived: 121 if it was kept, 1 if it was rebuilt.
            old.execSQL("INSERT INTO log_common_info (log_key, time_diff) VALUES (120, 0)");
            old.execSQL("INSERT INTO log (contents, log_time, log_key, log_type) VALUES ('{}', 1, 120, 'old')");
            old.execSQL("INSERT INTO summary_info VALUES ('typeA', 1)");
            // The stamped version makes the store's open path treat the file as an upgrade (below
            // 7) or a downgrade (above 7).
            old.setVersion(version);
        }
    }

    @Test
    public void openCreatesTheTablesAtVersion7() {
        // A null context gives null rather than a store.
        assertNull(NxDatabase.getInstance(null));
        assertEquals(7, db.getReadableDatabase().getVersion());
        assertEquals(Arrays.asList("log", "log_common_info", "summary_info", "summary_sub_info"), tables());
    }

    @Test
    public void queuedLogsAreReadOldestFirstWithTheirKeysTime() throws Exception {
        db.insertTimeDiff(250);
        long first = db.getLatestLogKey();
        db.insertTimeDiff(0);
        long second = db.getLatestLogKey();
        // The oldest key is the first one inserted, and keys grow with each insertTimeDiff.
        assertEquals(first, db.getOldestLogKey());
        assertTrue(second > first);

        db.insertLog("{\"a\":1}", first, 1000, "typeA", false);
        db.insertLog(null, first, 1100, "noContents", false);
        db.insertLog("{\"c\":3}", second, 2000, "typeC", true);
        db.insertLog("{\"d\":4}", first, 3000, "typeD", false);
        assertEquals(4, db.getLogCount());

        List<NxLogModel> logs = db.getLogInfo(first, 10);
        // Only logs under the given key come back, oldest first. The log with null contents is
        // skipped.
        assertEquals(Arrays.asList("typeA", "typeD"), types(logs));
        // The key's time difference is added to the stored time: 1000 + 250 = 1250.
        assertEquals(1250, logs.get(0).getLogTime());
        assertEquals("{\"a\":1}", logs.get(0).getContents());
        assertFalse(logs.get(0).isTimeSync());
        // A key with no logs gives null, not an empty list.
        assertNull(db.getLogInfo(second + 1, 10));

        // The one-argument form takes the three oldest rows across keys: typeA, noContents and
        // typeC. It drops the null-contents row, so the limit counts rows that are skipped.
        assertEquals(Arrays.asList("typeA", "typeC"), types(db.getLogInfo(3)));
        // A limit of 0 gives null.
        assertNull(db.getLogInfo(0));
        db.insertTimeDiff(0);
        db.insertLog(null, db.getLatestLogKey(), 1, "noContents", false);
        // A key whose only log has null contents gives an empty list, whereas a key with no logs
        // gives null.
        assertEquals(Collections.emptyList(), db.getLogInfo(db.getLatestLogKey(), 10));
    }

    @Test
    public void timeDifferenceSyncAndCountryAreKeptPerKey() throws Exception {
        db.insertTimeDiff(0);
        long key = db.getLatestLogKey();
        // The time sync flag and the country are stored on the key row and copied onto every log
        // read under that key.
        db.updateTimeDiffAndTimeSync(-500, true, key);
        db.updateCountryName("KR", key);
        db.insertLog("{}", key, 1000, "typeA", false);

        assertEquals(-500, db.getTimeDiff(key));
        assertEquals("KR", db.getCountryName(key));
        NxLogModel log = db.getLogInfo(key, 1).get(0);
        assertTrue(log.isTimeSync());
        // The stored time difference shifts the log time: 1000 + (-500) = 500.
        assertEquals(500, log.getLogTime());
        assertEquals("KR", log.getCountryName());
    }

    @Test
    public void sentLogsAndKeysAreRemoved() throws Exception {
        db.insertTimeDiff(0);
        long key = db.getLatestLogKey();
        for (int ii = 0; ii < 3; ii++) {
            db.insertLog("{}", key, ii, "typeA", false);
        }
        List<NxLogModel> logs = db.getLogInfo(key, 10);

        // Null and empty id lists delete nothing and return 0. The return value is the number of
        // rows removed.
        assertEquals(0, db.deleteLog((List<Long>) null));
        assertEquals(0, db.deleteLog(new ArrayList<Long>()));
        assertEquals(2, db.deleteLog(Arrays.asList(logs.get(0).getLogId(), logs.get(1).getLogId())));
        // The String overload deletes a single id given as text.
        assertEquals(1, db.deleteLog(String.valueOf(logs.get(2).getLogId())));
        assertEquals(0, db.getLogCount());
        assertTrue(db.deleteLogKey(key));
        // deleteLogKey reports whether a row went away, so deleting the same key a second time
        // gives false.
        assertFalse(db.deleteLogKey(key));
    }

    @Test
    public void summariesAreCountedPoppedAndTimed() throws Exception {
        db.insertSummaryInfo("typeA", 1);
        // One row per log: 1 + 3 = 4 rows. The type with an apostrophe checks that quoting in the
        // generated SQL holds.
        db.insertBulkSummaryInfo(Arrays.asList(log("typeA"), log("it's"), log("typeA")), 2);
        assertEquals(4, db.selectTotalSummaryInfo().size());

        Map<String, Object> popped = db.popSummaryInfo();
        // The popped map is keyed by the summary type as a string, then by log type with its
        // count, and popping empties the table.
        assertEquals(Collections.singletonMap("typeA", 1), popped.get("1"));
        Map<?, ?> second = (Map<?, ?>) popped.get("2");
        assertEquals(2, second.get("typeA"));
        assertEquals(1, second.get("it's"));
        assertTrue(db.selectTotalSummaryInfo().isEmpty());

        db.insertSummaryInfo("typeB", 1);
        db.deleteTotalSummaryInfo();
        assertTrue(db.selectTotalSummaryInfo().isEmpty());

        db.insertSummaryBeginTime(100);
        db.updateSummaryBeginTime(200);
        // The update replaces the earlier begin time.
        assertEquals(200, db.getSummaryBeginTime());
    }

    @Test
    public void bulkSummaryInsertIsSplitIntoBatchesOf500() throws Exception {
        List<NxLogModel> logs = new ArrayList<>();
        for (int ii = 0; ii < 1001; ii++) {
            logs.add(log("type" + ii));
        }
        List<String> batches = NxDatabaseQueryUtil.INSTANCE.createBulkSummaryInsertQuery(logs, 3);
        // 1001 logs in batches of 500 make 500, 500 and 1, so the third batch is the lone value
        // tuple of the last log.
        assertEquals(3, batches.size());
        assertTrue(batches.get(2).equals("('type1000', 3)"));

        db.insertBulkSummaryInfo(logs, 3);
        assertEquals(1001, db.selectTotalSummaryInfo().size());
    }

    @Test
    public void popSummaryInfoRollsBackAndGivesNullWhenTheDeleteFails() throws Exception {
        db.insertSummaryInfo("typeA", 1);
        // A trigger that aborts every delete makes the delete fail. The rows are kept and null is
        // returned, which shows the read and the delete are rolled back together.
        db.getWritableDatabase().execSQL("CREATE TRIGGER keep BEFORE DELETE ON summary_info BEGIN SELECT RAISE(ABORT, 'kept'); END");

        assertNull(db.popSummaryInfo());
        assertEquals(1, db.selectTotalSummaryInfo().size());
    }

    @Test
    public void version6GainsCountryNameAndKeepsItsLogs() throws Exception {
        oldDatabase(6);

        // Version 6 keeps its one log and gains a country column that works on the old key 120.
        assertEquals(1, db.getLogCount());
        db.updateCountryName("JP", 120);
        assertEquals("JP", db.getCountryName(120));
    }

    @Test
    public void version5RecreatesLogTablesKeepingSummariesAndTheKeySequence() throws Exception {
        oldDatabase(5);

        // Version 5 rebuilds the log tables, so the old log is gone. summary_info keeps its row,
        // and the key sequence continues from 120 to 121.
        assertEquals(0, db.getLogCount());
        assertEquals(1, db.selectTotalSummaryInfo().size());
        db.insertTimeDiff(0);
        assertEquals(121, db.getLatestLogKey());
    }

    @Test
    public void downgradeDropsEveryTableAndCreatesThemAnew() throws Exception {
        oldDatabase(8);

        // Going from version 8 to 7 drops every table, including funnels. The key sequence
        // restarts at 1.
        assertEquals(Arrays.asList("log", "log_common_info", "summary_info", "summary_sub_info"), tables());
        assertEquals(0, db.getLogCount());
        assertTrue(db.selectTotalSummaryInfo().isEmpty());
        db.insertTimeDiff(0);
        assertEquals(1, db.getLatestLogKey());
    }

    @Test
    public void openFailuresAreRetriedForFourSecondsThenReported() {
        // A directory where the database file belongs makes every open fail.
        context.getDatabasePath(NxDatabase.DATABASE_NAME).mkdirs();
        long start = SystemClock.uptimeMillis();
        try {
            db.getLogCount();
            fail();
        } catch (NxDatabaseException e) {
            assertTrue(e.getCause() instanceof SQLiteCantOpenDatabaseException);
        }
        // The exact 4000 ms holds because the retry waits run on SystemClock, whose time
        // Robolectric advances on sleep instead of letting real time pass.
        assertEquals(4000, SystemClock.uptimeMillis() - start);
        // The final failure is logged under the NxLogcat tag, and the exception that follows wraps
        // the SQLite open error.
        assertTrue(ShadowLog.getLogsForTag("NxLogcat").stream()
                .anyMatch(item -> item.msg.startsWith("InternalStage 4 : Failed to open database")));
    }
}
