/*
 * Drives the SDK as a game would, inside Robolectric, and prints each result after a "[game]"
 * prefix. play runs four steps in a fixed order and then tears the application down. Local push
 * schedules an alarm and posts a notification. The log store reads and adds analytics logs.
 * Payment builds a purchase request. Trusted device talks to a local account-server stub. The log
 * step prints the first log under the latest key as the push log, so it relies on the push step
 * having run before it. Work the SDK posts to the main looper runs only when idleMainLooper is
 * called.
 */
package com.callalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.nexonanalyticssdk.storage.NxDatabase;
import com.callalin.nexonanalyticssdk.storage.NxLogModel;
import com.callalin.platform.store.billing.PaymentInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import accountserver.AccountServerStub;
import kr.co.callalin.mdev.android.push.local.NPNotification;
import kr.co.callalin.mdev.android.push.local.NPNotificationData;
import kr.co.callalin.npaccount.billing.NXPPaymentInfo;
import kr.co.callalin.npaccount.gcm.NXPFcmMessagingService;
import kr.co.callalin.npaccount.push.service.ToyLocalPushService;
import kr.co.callalin.npaccount.security.device.NXPTrustedDevice;
import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceStatusResult;

/**
 * A game app that uses the SDK, run under Robolectric (the phone here): a few calls of each part,
 * printing what each returned. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * The Robolectric application; every step uses it as context, and play ends by calling its
     * onTerminate.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void print(String what, Object value) {
        System.out.println("[game] " + what + " -> " + value);
    }

    /**
     * Runs every task queued on the main looper; results handed back there, such as
     * NXToyRequestPostman's listener calls, are delivered only when this runs.
     */
    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        localPush();
        logStore();
        payment();
        trustedDevice();
        // Tears the application down last; when it is the SDK's NXPApplication, this runs the
        // registered finalizers.
        app.onTerminate();
    }

    private void localPush() throws Exception {
        NPNotification.initLocalPush(app, NXPFcmMessagingService.class.getName());
        NPNotificationData data = new NPNotificationData();
        data.notificationID = 42;
        data.title = "Energy full";
        data.message = "Come back and play!";
        // One hour (3,600,000 ms) from now.
        data.fireTime = System.currentTimeMillis() + 3600000;
        NPNotification.dispatch(app, data);

        // Robolectric records started services without running them, so the intent that dispatch
        // started is taken here and its service is created and started by hand.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ToyLocalPushService.class, started).create().startCommand(0, 1);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // peek leaves the alarm queued so the next step can take it and fire it.
        print("alarm scheduled at", shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);

        // Fires the alarm's PendingIntent now instead of waiting the hour; idling the looper then
        // lets the notification be posted.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        idleMainLooper();
        // 42 is the notificationID set above.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
        print("notification posted", notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
    }

    private void logStore() throws Exception {
        NxDatabase database = NxDatabase.getInstance(app);
        long logKey = database.getLatestLogKey();
        // get(0) throws if nothing is stored under that key.
        print("push log stored", database.getLogInfo(logKey, 10).get(0).getContents());

        // The country is set for that key; the loop below prints it on each log.
        database.updateCountryName("KR", logKey);
        database.insertLog(new JSONObject().put("stage", 3).toString(), logKey, System.currentTimeMillis(), "StageClear", false);
        for (NxLogModel log : database.getLogInfo(logKey, 10)) {
            print("log " + log.getLogId(), log.getLogType() + " " + log.getContents() + " country " + log.getCountryName());
        }
        print("log count", database.getLogCount());
    }

    private void payment() throws Exception {
        // The print below shows which of the chained values createPaymentInfo carried over.
        PaymentInfo paymentInfo = new NXPPaymentInfo("gem_pack_100")
                .setItemId("gem100").setCharacterId("hero-7").setQuantity(2).setMaxQuantity(5)
                .setMultiQuantityEnabled(true).setMeta(new JSONObject().put("event", "winter"))
                .createPaymentInfo("player1");
        print("payment info", paymentInfo.getProductId() + " for " + paymentInfo.getUserId()
                + ", item " + paymentInfo.getItemId() + ", quantity " + paymentInfo.getQuantity()
                + " of " + paymentInfo.getMaxQuantity() + ", meta " + paymentInfo.getMeta());
    }

    private void trustedDevice() throws Exception {
        // Starts the stub at the configured Account URL, the same URL NXToyRequestPostman posts
        // to, and gives it player1 with token-abc.
        AccountServerStub server = AccountServerStub.start(NXPApplicationConfigManager.getInstance()
                .getServerURL(NXPApplicationConfigInterface.ServerType.Account)).addUser("player1", "token-abc");
        try {
            // The session's user and token match the ones the stub was given.
            NXToySessionManager.getInstance().setSession(
                    new NXToySession(NXToyLoginType.LoginTypeEmail.getValue(), "player1", "token-abc"));
            AtomicReference<NXPTrustedDeviceStatusResult> status = new AtomicReference<>();
            NXPTrustedDevice.getInstance().requestStatus(status::set);
            // Polls every 10 ms and idles the looper so that a result posted to it is delivered;
            // it waits without limit if no result arrives.
            while (status.get() == null) {
                Thread.sleep(10);
                idleMainLooper();
            }
            print("trusted device status", status.get().result.status);

            // A created, started and resumed activity to host the settings dialog.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            NXPTrustedDevice.getInstance().showSettings(activity,
                    result -> print("settings closed with status", result.result.status));
            // The same polling, until the settings dialog has been shown.
            while (ShadowDialog.getLatestDialog() == null) {
                Thread.sleep(10);
                idleMainLooper();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The WebView is taken as the first child of the dialog's content view.
            WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            print("settings dialog opened", shadowOf(webView).getLastLoadedUrl());

            // the player registers this device on the page, which then closes itself
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "safetydevice://registration");
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "safetydevice://close");
            // Lets work posted by the close run, so the settings callback can print.
            idleMainLooper();
        } finally {
            // Stops the stub even when a step above throws.
            server.stop();
        }
    }
}
