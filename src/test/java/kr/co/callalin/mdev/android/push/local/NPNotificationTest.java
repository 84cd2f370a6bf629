/*
 * Robolectric tests for local push, which runs in a fixed order. NPNotification.dispatch stores
 * entries and starts ToyLocalPushService, and the test runs that started service itself so the
 * alarm gets set. The test then fires the alarm's PendingIntent and idles the main looper. The
 * receive path then posts the notification, marks the GNPersistent entry confirmed and writes a
 * push log to NxDatabase. The class named in initLocalPush decides the receive path:
 * NXPFcmMessagingService leads to a posted notification, while GameReceiver gets the bundle
 * through onLocalPush.
 */
package kr.co.callalin.mdev.android.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.nexonanalyticssdk.storage.NxDatabase;
import com.callalin.nexonanalyticssdk.storage.NxDatabaseTest;
import com.callalin.nexonanalyticssdk.storage.NxLogModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kr.co.callalin.npaccount.gcm.NXPFcmMessagingService;
import kr.co.callalin.npaccount.push.service.ToyLocalPushService;

@RunWith(RobolectricTestRunner.class)
public class NPNotificationTest {
    /**
     * Fetched again in setUp from the Robolectric application, so each test inspects fresh
     * shadows.
     */
    private Application app;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    /**
     * A game's own receive class, called by reflection.
     */
    public static class GameReceiver {
        /**
         * Static because the test only passes the class name and never holds the instance. It
         * keeps the bundle of the last call and is not cleared between tests.
         */
        static Bundle received;

        public void onLocalPush(Context context, Bundle bundle) {
            received = bundle;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resets the NxDatabase singleton so the latest log key and the log count reflect only
        // this test's writes.
        NxDatabaseTest.resetInstance();
        app = RuntimeEnvironment.getApplication();
        alarmManager = app.getSystemService(AlarmManager.class);
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        NxDatabaseTest.resetInstance();
    }

    /**
     * Message and meta are derived from the id: id 7 gives "message 7" and "meta 7", which the log
     * assertions rely on. fireTime is one minute ahead, the value the first test expects as the
     * alarm's trigger time.
     */
    private static NPNotificationData data(int id, String title) {
        NPNotificationData data = new NPNotificationData();
        data.notificationID = id;
        data.title = title;
        data.message = "message " + id;
        data.meta = "meta " + id;
        data.fireTime = System.currentTimeMillis() + 60000;
        return data;
    }

    /**
     * The phone's part: runs the service with the intent that NPNotification started.
     */
    private void runStartedService() {
        // getNextStartedService removes the intent it returns, so each dispatch or cancel is
        // followed by exactly one call here to run that operation's service start.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ToyLocalPushService.class, intent).create().startCommand(0, 1);
    }

    private void fireNextAlarm() throws Exception {
        // Alarms are not fired by the clock here, so the earliest alarm's PendingIntent is sent by
        // hand and removed from the list. Idling the main looper then delivers the broadcast.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedPushIsPostedConfirmedAndLogged() throws Exception {
        // With NXPFcmMessagingService as the receive class, a fired push ends up as a system
        // notification.
        NPNotification.initLocalPush(app, NXPFcmMessagingService.class.getName());
        NPNotificationData energy = data(7, "Energy");
        NPNotification.dispatch(app, energy);
        runStartedService();
        // Uses peek before fireNextAlarm, because that call takes the alarm out of the scheduled
        // list.
        assertEquals(energy.fireTime, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);

        fireNextAlarm();

        // The notification is posted under the entry's notificationID, 7 here.
        Notification notification = shadowOf(notificationManager).getNotification(7);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("message 7", notification.extras.getString(Notification.EXTRA_TEXT));
        // Firing marks the stored entry confirmed; entries are keyed by the id as a string.
        assertTrue(GNPersistent.get(app, "7").confirmedNotification);

        NxDatabase database = NxDatabase.getInstance(app);
        NxLogModel log = database.getLogInfo(database.getLatestLogKey(), 10).get(0);
        assertEquals("TOY_PushLog", log.getLogType());
        // Every content field is a string, the id included: pushid is "7", not 7.
        assertEquals(1, log.getIsNxlogType());
        JSONObject contents = new JSONObject(log.getContents());
        assertEquals("7", contents.getString("pushid"));
        assertEquals("Energy", contents.getString("subject"));
        assertEquals("message 7", contents.getString("body"));
        assertEquals("meta 7", contents.getString("meta"));
        assertEquals("1000", contents.getString("toyserviceid"));

        // removeAllNotificationBarData leaves no posted notification behind.
        NPNotification.removeAllNotificationBarData(app);
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void anyOtherReceiveClassIsCalledByReflection() throws Exception {
        NPNotification.initLocalPush(app, GameReceiver.class.getName());
        // The list overload of dispatch, with a single entry.
        NPNotification.dispatch(app, Arrays.asList(data(3, "Raid")));
        runStartedService();
        fireNextAlarm();

        // The bundle carries strings only, so the id arrives as "3" and the local-push flag as
        // "true".
        assertEquals("Raid", GameReceiver.received.getString("title"));
        assertEquals("3", GameReceiver.received.getString("notificationID"));
        assertEquals("true", GameReceiver.received.getString("isLocalPush"));
    }

    @Test
    public void entriesAreScheduledAndCancelledById() {
        // One dispatch of three entries needs one service run, and the Base64 overload below needs
        // another.
        NPNotification.dispatch(app, Arrays.asList(data(1, "a"), data(2, "b"), data(3, "c")));
        runStartedService();
        // Entry 4 goes in as Base64 of its UTF-8 JSON; with entries 1 to 3 that makes four alarms.
        String base64 = Base64.encodeToString(NXJsonUtil.toJsonString(data(4, "d")).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        NPNotification.dispatch(app, base64, true);
        runStartedService();
        assertEquals(4, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals("d", GNPersistent.get(app, "4").title);

        // Cancelling id 2 removes both its alarm and its stored entry, while 1 and 3 stay.
        NPNotification.cancel(app, 2);
        runStartedService();
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
        assertNull(GNPersistent.get(app, "2"));
        assertNotNull(GNPersistent.get(app, "1"));

        // The array form cancels 1 and 3 together, leaving only entry 4's alarm.
        NPNotification.cancel(app, new int[] {1, 3});
        runStartedService();
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        // cancelAll clears the last alarm and the stored entry for 4.
        NPNotification.cancelAll(app);
        runStartedService();
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertNull(GNPersistent.get(app, "4"));
    }

    @Test
    public void anIntentWithoutAStoredEntryDoesNothing() throws Exception {
        NPNotification.initLocalPush(app, NXPFcmMessagingService.class.getName());
        // onReceive is called directly, once with no extras and once with id 99, which has no
        // stored entry. Neither call may post, log or store anything.
        new NPNotification().onReceive(app, new Intent());
        new NPNotification().onReceive(app, new Intent().putExtra("id", 99));

        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(0, NxDatabase.getInstance(app).getLogCount());
        assertFalse(GNPersistent.loadIds(app).contains("99"));
    }
}
