package kr.co.callalin.npaccount.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.util.NXApplicationUtil;

/**
 * Receives pushes for the SDK. A local push is posted as a notification on the SDK's own channel,
 * under its notificationID. Firebase is not in this project, so this does not extend its service.
 */
public class NXPBaseFcmMessagingService {
    private static final String CHANNEL_ID = "nxp_local_push";

    public void onLocalPush(Context context, Bundle bundle) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                NXApplicationUtil.getApplicationName(context), NotificationManager.IMPORTANCE_DEFAULT));

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(bundle.getString("title"))
                .setContentText(bundle.getString("message"))
                .setAutoCancel(true)
                .build();
        notificationManager.notify(Integer.parseInt(bundle.getString("notificationID")), notification);
    }
}
