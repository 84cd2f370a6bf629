/*
 * Schedules, cancels and delivers local push notifications. Each public static method builds an
 * Intent with an integer "command" code and its payload extras, then starts ToyLocalPushService to
 * do the work: 0 for one item, 1 for a list, 2 for one id, 3 for an id array, 4 for all. When a
 * notification broadcast arrives, onReceive loads the stored NPNotificationData for its "id"
 * extra, marks it confirmed and saves it. It then logs the event and passes a Bundle to the
 * receiver class whose name initLocalPush stored.
 */
package kr.co.callalin.mdev.android.push.local;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;
import kr.co.callalin.npaccount.gcm.NXPFcmMessagingService;
import kr.co.callalin.npaccount.push.service.ToyLocalPushService;
import kr.co.callalin.npaccount.stats.NXLog;

public class NPNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ToyLog.d("onReceive ");
		Bundle bundle = intent.getExtras();
		// Without an "id" extra there is no key for the persisted data, so the broadcast is
		// ignored.
		if(bundle == null || !bundle.containsKey("id")) {
			ToyLog.d("containsKey \"id\" not found.");
			return;
		}
		
		// The int id becomes a string key by concatenation, e.g. id 7 looks up "7"; if nothing is
		// stored under it, the broadcast is dropped.
		NPNotificationData data = GNPersistent.get(context, "" + bundle.getInt("id"));
		if(data != null) {
			ToyLog.d("NotificationData found " + data.message);
			data.confirmedNotification = true;
			// Saving before delivery keeps the confirmed flag stored even if the receiver call
			// below throws.
			GNPersistent.save(context, data);
			sendReceiveClass(context, data);
		}
	}

	private static void sendReceiveClass(Context context, NPNotificationData data) {
		// Every value goes in as a string, including the numeric notificationID and the "true"
		// isLocalPush marker, because onLocalPush receives only this Bundle.
		Bundle b = new Bundle();
		b.putString("title", data.title);
		b.putString("message", data.message);
		b.putString("meta", data.meta);
		b.putString("notificationID", String.valueOf(data.notificationID));
		b.putString("isLocalPush", "true");

		// Logging happens before the receiver is resolved, so the event is logged even when the
		// receiver class cannot be loaded.
		localPushReceivedLog(b); 
		
		try {
			String className = GNPersistent.loadReceiveClassName(context);
			// The two known service classes are created directly. Any other name goes through
			// reflection and needs a public onLocalPush(Context, Bundle) and a public no-argument
			// constructor. Reflection failures are only printed, so a wrong name silently drops
			// the delivery.
			if(className.equals(NXPFcmMessagingService.class.getName())) {
				NXPFcmMessagingService instance = new NXPFcmMessagingService();
				instance.onLocalPush(context, b);
			} else if (className.equals(NXPBaseFcmMessagingService.class.getName())) {
				NXPBaseFcmMessagingService instance = new NXPBaseFcmMessagingService();
				instance.onLocalPush(context, b);
			} else {
				Class<?> receiveClass = Class.forName(className);
				Method m = receiveClass.getMethod("onLocalPush", Context.class, Bundle.class);
				m.invoke(receiveClass.newInstance(), context, b);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} 
	}
	
	public static void initLocalPush(Context context, String receiveClassName){
		// The stored fully qualified class name is what sendReceiveClass later compares and loads.
		GNPersistent.saveReceiveClassName(context, receiveClassName);
	}

	@Deprecated
	public static void removeAllNotificationBarData(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public static void dispatch(Context context, List<NPNotificationData> listItem) {
		// The whole list is serialized to one JSON string and queued as command 1.
		String json = NXJsonUtil.toJsonString(listItem);
		dispatchList(context, json);
	}

	public static void dispatchList(Context context, String listItems) {
		dispatchList(context, listItems, false);
	}

	public static void dispatchList(Context context, String listItems, boolean isBase64) {
		Intent intent = new Intent(context, ToyLocalPushService.class);
		intent.putExtra("command", 1);
		intent.putExtra("notification_data_list", listItems);
		// The flag is only passed through; ToyLocalPushService decides how to decode the payload.
		intent.putExtra("notification_base64_encoded", isBase64);
		context.startService(intent);
	}

	/**
	 * 로컬푸시 데이터를 큐에 넣습니다.
	 * @param context
	 * @param npnd
	 */
	public static void dispatch(Context context, NPNotificationData npnd) {
		String data = NXJsonUtil.toJsonString(npnd);
		dispatch(context, data);
	}

	/**
	 * 로컬푸시 데이터를 큐에 넣습니다.
	 * @param context
	 * @param data
	 */
	public static void dispatch(Context context, String data) {
		dispatch(context, data, false);
	}

	/**
	 * 로컬푸시 데이터를 큐에 넣습니다.
	 * @param context
	 * @param data
	 * @param isBase64
	 */
	public static void dispatch(Context context, String data, boolean isBase64) {
		Intent intent = new Intent(context, ToyLocalPushService.class);
		// Command 0 queues a single JSON item, unlike command 1 used for lists.
		intent.putExtra("command", 0);
		intent.putExtra("notification_data", data);
		intent.putExtra("notification_base64_encoded", isBase64);
		context.startService(intent);
	}

	/**
	 * 등록되어 있는 NotificationBar Data중 입력된 ID 를 가진 요소들을 삭제합니다. <br/>
	 * 등록시 입력한 notificationID 와 동일한 값을 입력해야 합니다.
	 * @param notificationIDs
	 */
	public static void cancel(Context context, int[] notificationIDs) {
		Intent intent = new Intent(context, ToyLocalPushService.class);
		// Command 3 carries an id array, while the single-id cancel uses command 2 with
		// "notification_id".
		intent.putExtra("command", 3);
		intent.putExtra("notification_ids", notificationIDs);
		context.startService(intent);
	}

	/**
	 * 등록되어 있는 NotificationBar Data중 입력된 ID 를 가진 하나의 요소만 삭제합니다. <br/>
	 * 등록시 입력한 notificationID 와 동일한 값을 입력해야 합니다.
	 * @param id
	 */
	public static void cancel(Context context, int id) {
		Intent intent = new Intent(context, ToyLocalPushService.class);
		intent.putExtra("command", 2);
		intent.putExtra("notification_id", id);
		context.startService(intent);
	}

	/**
	 * 모든 로컬푸시를 제거합니다.
	 * @param context
	 */
	public static void cancelAll(Context context) {
		Intent intent = new Intent(context, ToyLocalPushService.class);
		// Command 4 needs no payload extra.
		intent.putExtra("command", 4);
		context.startService(intent);
	}
	
	private static void localPushReceivedLog(Bundle bundle){
		Map<String, String> logData = new HashMap<>();
		// The type, OS and local-push flag values are fixed strings on every local push log entry.
		logData.put("pushlogtype", "0");
		logData.put("ostype", "1");
		logData.put("toyserviceid", NXPApplicationConfigManager.getInstance().getServiceId());
		logData.put("pushid", bundle.getString("notificationID"));

		// Meta and subject are added only when non-blank, while body below is put even if the
		// message is null.
		if (!NXStringUtil.isNullOrBlank(bundle.getString("meta")))
		{
			logData.put("meta", bundle.getString("meta"));
		}
		if (!NXStringUtil.isNullOrBlank(bundle.getString("title")))
		{
			logData.put("subject", bundle.getString("title"));
		}

		logData.put("body", bundle.getString("message"));
		logData.put("localpushflag", "1");
		logData.put("pushsourcetype", "toy");

		// The map is sent as a JSON string under the "TOY_PushLog" log type.
		NXLog.getInstance().sendNXLog("TOY_PushLog", NXJsonUtil.toJsonString(logData));
	}

}
