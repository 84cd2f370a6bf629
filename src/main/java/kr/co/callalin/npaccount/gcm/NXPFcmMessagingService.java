package kr.co.callalin.npaccount.gcm;

/**
 * The receive class that a game names by default; it posts pushes as its base does.
 */
public class NXPFcmMessagingService extends NXPBaseFcmMessagingService {
}
