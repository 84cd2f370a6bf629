/*
 * Robolectric tests for NXPTrustedDevice against AccountServerStub, an HTTP server bound to the
 * account URL's port. That server answers the trusted-device validate call from its own table of
 * users, tokens and device statuses. requestStatus answers through a callback, and showSettings
 * shows either a dialog holding a WebView or an error AlertDialog, so the helpers idle the main
 * looper and poll until a value appears. The settings page loads through an /insign URL carrying
 * the session token, and intercepted safetydevice links drive registration, deletion and closing.
 * Session, environment and application are reset after each test, because NXPTrustedDevice,
 * NXToySessionManager and NXPService are reached through getInstance and outlive a test.
 */
package kr.co.callalin.npaccount.security.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXCrypto.NXCrypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import accountserver.AccountServerStub;
import kr.co.callalin.npaccount.auth.NXPAuthenticationEnvironment;
import kr.co.callalin.npaccount.listener.NXPTrustedDeviceSettingsListener;
import kr.co.callalin.npaccount.security.device.internal.TrustedDeviceError;
import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceSettingsResult;
import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceStatusResult;
import kr.co.callalin.npaccount.security.device.result.model.NXPTrustedDeviceStatus;
import kr.co.callalin.npaccount.services.NXPService;

@RunWith(RobolectricTestRunner.class)
public class NXPTrustedDeviceTest {
    private AccountServerStub server;
    private Activity activity;
    private String uuid;
    /**
     * Collects every settings result in delivery order; tests index into it to tell the flows
     * apart.
     */
    private final List<NXPTrustedDeviceSettingsResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AccountServerStub.start(NXPApplicationConfigManager.getInstance()
                .getServerURL(NXPApplicationConfigInterface.ServerType.Account)).addUser("user1", "token1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device UUID; the server keys device statuses by user plus this value.
        uuid = NXToyCommonPreferenceController.getInstance().getUUID();
    }

    @After
    public void tearDown() {
        server.stop();
        NXToySessionManager.getInstance().setSession(null);
        NXPService.getInstance().setAuthenticationEnvironment(NXPAuthenticationEnvironment.DEFAULT);
        // onTerminate closes an open settings dialog without delivering a result, as the last test
        // shows, so no dialog carries into the next test.
        RuntimeEnvironment.getApplication().onTerminate();
    }

    private static void signIn(NXToyLoginType type, String userId, String token) {
        // The session stores the login type's int value; Email and Guest lead to the allowed path
        // and the guest-rejected path.
        NXToySessionManager.getInstance().setSession(new NXToySession(type.getValue(), userId, token));
    }

    /**
     * Lets the main looper run, as the phone would, until the value is there.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Idling alone does not wait for the HTTP round trip, so a 10 ms sleep follows each idle.
        // 500 rounds cap the wait at roughly five seconds before the test fails.
        for (int ii = 0; ii < 500; ii++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private NXPTrustedDeviceStatusResult requestStatus() throws InterruptedException {
        AtomicReference<NXPTrustedDeviceStatusResult> result = new AtomicReference<>();
        // The callback may run later on the main looper, so the result is parked in an
        // AtomicReference and polled.
        NXPTrustedDevice.getInstance().requestStatus(result::set);
        return await(result::get);
    }

    private Dialog showSettings() throws InterruptedException {
        return showSettings(results::add);
    }

    private Dialog showSettings(NXPTrustedDeviceSettingsListener listener) throws InterruptedException {
        NXPTrustedDevice.getInstance().showSettings(activity, listener);
        // Returns the latest showing dialog, whether it is the error alert or the WebView dialog.
        return await(NXPTrustedDeviceTest::shownDialog);
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while no dialog exists or the latest one is dismissed, which keeps await polling.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static WebView webView(Dialog dialog) {
        // The WebView is the first child of the dialog's content view.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The page that the InSign URL on the web view leads to.
     */
    private static Uri page(Dialog dialog) {
        // The WebView loads /insign with the token and, in its url parameter, the real page. The
        // token assert pins this helper to sessions using token1.
        Uri inSign = Uri.parse(shadowOf(webView(dialog)).getLastLoadedUrl());
        assertEquals("/insign", inSign.getPath());
        assertEquals("token1", inSign.getQueryParameter("token"));
        return Uri.parse(inSign.getQueryParameter("url"));
    }

    private static void loadUrl(Dialog dialog, String url) {
        WebView webView = webView(dialog);
        // The client must claim the URL by returning true, so safetydevice links are handled in
        // code rather than loaded. The idle then runs whatever they post.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestStatusGivesTheServersStatusForTheSignedInUser() throws Exception {
        signIn(NXToyLoginType.LoginTypeEmail, "user1", "token1");
        // Statuses follow the server: no entry (0) gives NOT_REGISTERED_DEVICE, 1 gives REGISTERED
        // and 2 gives CAN_NOT_REGISTER_ANYMORE.
        assertEquals(NXPTrustedDeviceStatus.NOT_REGISTERED_DEVICE, requestStatus().result.status);
        server.setDeviceStatus("user1", uuid, 1);
        assertEquals(NXPTrustedDeviceStatus.REGISTERED, requestStatus().result.status);
        server.setDeviceStatus("user1", uuid, 2);
        NXPTrustedDeviceStatusResult result = requestStatus();
        assertEquals(NXPTrustedDeviceStatus.CAN_NOT_REGISTER_ANYMORE, result.result.status);
        assertEquals(0, result.errorCode);
    }

    @Test
    public void requestStatusRejectsNoSessionAndGuests() throws Exception {
        // With no session at all, the result is NEED_TO_LOGIN with status UNKNOWN.
        NXPTrustedDeviceStatusResult result = requestStatus();
        assertEquals(TrustedDeviceError.NEED_TO_LOGIN.code, result.errorCode);
        assertEquals("Please sign in first.", result.errorText);
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, result.result.status);

        // A guest session is rejected even though user1 and token1 are valid on the server.
        signIn(NXToyLoginType.LoginTypeGuest, "user1", "token1");
        result = requestStatus();
        assertEquals(TrustedDeviceError.GUEST_UNSUPPORTED.code, result.errorCode);
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, result.result.status);
    }

    @Test
    public void requestStatusReportsServerErrorsAndUnknownStatuses() throws Exception {
        signIn(NXToyLoginType.LoginTypeEmail, "stranger", "token9");
        // stranger is absent from the server table, so the server answers INVALID_CREDENTIAL with
        // a detail naming the user. The code passes code, text and detail through.
        NXPTrustedDeviceStatusResult result = requestStatus();
        assertEquals(AccountServerStub.INVALID_CREDENTIAL, result.errorCode);
        assertEquals("Invalid credential.", result.errorText);
        assertTrue(result.errorDetail.contains("stranger"));
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, result.result.status);

        signIn(NXToyLoginType.LoginTypeEmail, "user1", "token1");
        // Status 7 maps to none of the known values, so the code reports INTERNAL_ERROR and
        // UNKNOWN.
        server.setDeviceStatus("user1", uuid, 7);
        result = requestStatus();
        assertEquals(TrustedDeviceError.INTERNAL_ERROR.code, result.errorCode);
        assertEquals(NXPTrustedDeviceStatus.UNKNOWN, result.result.status);
    }

    @Test
    public void settingsRegisterTheDeviceAndCloseWithItsStatus() throws Exception {
        signIn(NXToyLoginType.LoginTypeEmail, "user1", "token1");
        // No status is cached yet, so the server is asked, and with no entry the registration page
        // opens.
        Dialog dialog = showSettings();

        Uri page = page(dialog);
        assertEquals("/trusteddevice/mobile/devices/registration", page.getPath());
        assertEquals("1000", page.getQueryParameter("serviceid"));
        assertEquals(uuid, page.getQueryParameter("mid"));
        assertEquals("Toy Game", page.getQueryParameter("gamename"));
        assertEquals("Android", page.getQueryParameter("os"));

        // The registration link delivers nothing by itself. Close then delivers REGISTERED
        // although the server table still says 0, so the link updated the status locally.
        loadUrl(dialog, "safetydevice://registration");
        assertTrue(results.isEmpty());
        loadUrl(dialog, "safetydevice://close");
        assertFalse(dialog.isShowing());
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).errorCode);
        assertEquals(NXPTrustedDeviceStatus.REGISTERED, results.get(0).result.status);

        // A listener may open the settings again from its result; the new dialog shows and closes.
        dialog = showSettings(result -> NXPTrustedDevice.getInstance().showSettings(activity, results::add));
        // Closing runs the listener, which opens a second dialog that the next line awaits.
        loadUrl(dialog, "safetydevice://close");
        dialog = await(NXPTrustedDeviceTest::shownDialog);
        loadUrl(dialog, "safetydevice://close");
        assertFalse(dialog.isShowing());
        // The outer listener adds nothing to results, so index 1 is the inner dialog's result.
        assertEquals(NXPTrustedDeviceStatus.REGISTERED, results.get(1).result.status);
    }

    @Test
    public void cachedStatusOpensSettingsWithoutARequestAndDeletionOfThisDeviceUpdatesIt() throws Exception {
        signIn(NXToyLoginType.LoginTypeEmail, "user1", "token1");
        server.setDeviceStatus("user1", uuid, 1);
        // Caches REGISTERED. The server is then stopped, so settings opening at all shows that no
        // request was needed.
        requestStatus();
        server.stop();

        Dialog dialog = showSettings();
        Uri page = page(dialog);
        // A registered device gets the device list page, where mid is the SHA-256 hex of the UUID,
        // not the raw UUID.
        assertEquals("/trusteddevice/mobile/devices", page.getPath());
        assertEquals(NXCrypto.sha256HexString(uuid), page.getQueryParameter("mid"));

        // Deleting some other key leaves this device REGISTERED.
        loadUrl(dialog, "safetydevice://delete?key=another-device");
        loadUrl(dialog, "safetydevice://close");
        assertEquals(NXPTrustedDeviceStatus.REGISTERED, results.get(0).result.status);

        dialog = showSettings();
        // Deleting with this device's own UUID, URL-encoded, turns the cached status into
        // NOT_REGISTERED_DEVICE.
        loadUrl(dialog, "safetydevice://delete?key=" + Uri.encode(uuid));
        loadUrl(dialog, "safetydevice://close");
        assertEquals(NXPTrustedDeviceStatus.NOT_REGISTERED_DEVICE, results.get(1).result.status);
    }

    @Test
    public void jppcPagesAreUnderTheirPrefix() throws Exception {
        NXPService.getInstance().setAuthenticationEnvironment(NXPAuthenticationEnvironment.JPPC);
        signIn(NXToyLoginType.LoginTypeEmail, "user1", "token1");

        // In the JPPC environment, /global/jppc is inserted before /mobile in the page path.
        assertEquals("/trusteddevice/global/jppc/mobile/devices/registration", page(showSettings()).getPath());
    }

    @Test
    public void alertsDeliverTheirResultOnceAndBlockASecondFlow() throws Exception {
        // Not signed in, so an AlertDialog with the sign-in message comes up instead of the
        // WebView.
        AlertDialog alert = (AlertDialog) showSettings();
        assertEquals("Please sign in first.", shadowOf(alert).getMessage().toString());
        // A second flow while the alert is up shows no new dialog, and its listener, which would
        // add null, never fires.
        NXPTrustedDevice.getInstance().showSettings(activity, result -> results.add(null));
        assertSame(alert, ShadowDialog.getLatestDialog());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the button and then cancelling still delivers exactly one result.
        alert.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(TrustedDeviceError.NEED_TO_LOGIN.code, results.get(0).errorCode);
        assertEquals("Confirm", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        signIn(NXToyLoginType.LoginTypeGuest, "user1", "token1");
        alert = (AlertDialog) showSettings();
        alert.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrustedDeviceError.GUEST_UNSUPPORTED.code, results.get(1).errorCode);

        signIn(NXToyLoginType.LoginTypeEmail, "user1", "token1");
        server.setDeviceStatus("user1", uuid, 2);
        // Status 2 brings an alert instead of the page, and the result keeps that status.
        alert = (AlertDialog) showSettings();
        alert.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NXPTrustedDeviceStatus.CAN_NOT_REGISTER_ANYMORE, results.get(2).result.status);

        signIn(NXToyLoginType.LoginTypeEmail, "stranger", "token9");
        alert = (AlertDialog) showSettings();
        // Server errors show their text, then the code in parentheses on a new line.
        assertEquals("Invalid credential.\n(" + AccountServerStub.INVALID_CREDENTIAL + ")", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void sessionChangesDropTheCacheAndTeardownClearsAndReinitialises() throws Exception {
        signIn(NXToyLoginType.LoginTypeEmail, "user1", "token1");
        server.setDeviceStatus("user1", uuid, 1);
        requestStatus();
        // After REGISTERED is cached, user1 gets token2 and status 0. Signing in with token2 must
        // drop the cache, as the token2 registration URL shows.
        server.addUser("user1", "token2");
        server.setDeviceStatus("user1", uuid, 0);
        signIn(NXToyLoginType.LoginTypeEmail, "user1", "token2");

        Dialog dialog = showSettings();
        assertTrue(shadowOf(webView(dialog)).getLastLoadedUrl().contains("token2"));
        assertTrue(shadowOf(webView(dialog)).getLastLoadedUrl().contains("registration"));

        Application application = RuntimeEnvironment.getApplication();
        // Terminating closes the open dialog without delivering any result.
        application.onTerminate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(results.isEmpty());

        // After onCreate the object answers again: with the session cleared, requestStatus gives
        // the sign-in text.
        application.onCreate();
        NXToySessionManager.getInstance().setSession(null);
        assertEquals("Please sign in first.", requestStatus().errorText);
    }
}
