/*
 * Runs local-push commands that arrive as start intents. Payloads are JSON, optionally
 * Base64-encoded, and are read into NPNotificationData. Each one is stored through GNPersistent
 * and armed with AlarmManager. A cancel removes both the stored entry and the alarm. Schedule and
 * cancel build their PendingIntent the same way from the id, so they address the same alarm. The
 * service stops itself after every command.
 */
package kr.co.callalin.npaccount.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.callalin.core.util.NXJsonUtil;

import java.nio.charset.StandardCharsets;

import kr.co.callalin.mdev.android.push.local.GNPersistent;
import kr.co.callalin.mdev.android.push.local.NPNotification;
import kr.co.callalin.mdev.android.push.local.NPNotificationData;

/**
 * Carries out NPNotification's commands: 0 adds one entry, 1 a list, 2 cancels one id, 3 several
 * ids, 4 all. Each entry is kept in GNPersistent and gets an alarm at its fireTime whose broadcast
 * reaches NPNotification with the int extra "id".
 */
public class ToyLocalPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to run, but the service still stops.
        if (intent != null) {
            // One flag covers both payload extras. When it is false, the extras are read as plain
            // JSON.
            boolean isBase64 = intent.getBooleanExtra("notification_base64_encoded", false);
            switch (intent.getIntExtra("command", -1)) {
                case 0:
                    schedule(NXJsonUtil.fromJsonString(
                            decode(intent.getStringExtra("notification_data"), isBase64), NPNotificationData.class));
                    break;
                case 1:
                    for (NPNotificationData data : NXJsonUtil.fromJsonString(
                            decode(intent.getStringExtra("notification_data_list"), isBase64), NPNotificationData[].class)) {
                        schedule(data);
                    }
                    break;
                case 2:
                    cancel(intent.getIntExtra("notification_id", 0));
                    break;
                case 3:
                    for (int id : intent.getIntArrayExtra("notification_ids")) {
                        cancel(id);
                    }
                    break;
                case 4:
                    // loadIds hands back a copy, so entries can be removed during the loop. Ids
                    // are stored as decimal strings, which is why they are parsed back to int.
                    for (String id : GNPersistent.loadIds(this)) {
                        cancel(Integer.parseInt(id));
                    }
                    break;
                default:
                    break;
            }
        }
        // stopSelf(startId) stops the service only if no newer start has arrived, so overlapping
        // commands are not cut short.
        stopSelf(startId);
        // The system is not asked to recreate the service after killing it. Pending alarms are
        // held by AlarmManager, not by this service.
        return START_NOT_STICKY;
    }

    private static String decode(String data, boolean isBase64) {
        return isBase64 ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : data;
    }

    private void schedule(NPNotificationData data) {
        GNPersistent.save(this, data);
        // RTC_WAKEUP compares fireTime with wall-clock milliseconds and wakes the device. set may
        // deliver late because the system batches alarms. Scheduling an id again replaces both its
        // stored entry and its alarm.
        getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, data.fireTime, alarmIntent(data.notificationID));
    }

    private void cancel(int id) {
        GNPersistent.remove(this, String.valueOf(id));
        getSystemService(AlarmManager.class).cancel(alarmIntent(id));
    }

    private PendingIntent alarmIntent(int id) {
        Intent intent = new Intent(this, NPNotification.class).putExtra("id", id);
        // The id serves as the request code, so each notification gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and cancel builds an equal
        // intent so it matches the alarm that schedule set.
        return PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
