package kr.co.callalin.mdev.android.push.local;

/**
 * One local push, as the game hands it to NPNotification.dispatch and as GNPersistent keeps it
 * (JSON through NXJsonUtil).
 */
public class NPNotificationData {
    public String title;
    public String message;
    public String meta;
    public int notificationID;
    /**
     * Set once the alarm has fired and the push was received.
     */
    public boolean confirmedNotification;
    /**
     * When the push fires, in milliseconds since the epoch (System.currentTimeMillis()).
     */
    public long fireTime;
}
