/*
 * Reports whether the signed-in account's current device is registered as a trusted device, and
 * opens a web dialog where the user can register or delete it. The status comes from the server
 * through fetchStatus and is cached in deviceStatus together with the token it was fetched with,
 * so showSettings can reuse it. The session observer drops that cache when the session goes away
 * or its token changes. A settings flow starts when settingListener is set and ends when
 * dispatchSettingsResult clears it, whether from an alert dialog or from closing the web dialog. A
 * finalizer registered with the lifecycle manager clears all state and arranges for init to run
 * again at the next application creation.
 */
package kr.co.callalin.npaccount.security.device;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationLifeCycleManager;
import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.locale.NXPStringResourceReader;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.session.NXPToySessionObserver;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXApplicationUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.NXPAuthenticationEnvironment;
import kr.co.callalin.npaccount.insign.NXPInSign;
import kr.co.callalin.npaccount.listener.NXPTrustedDeviceSettingsListener;
import kr.co.callalin.npaccount.listener.NXPTrustedDeviceStatusListener;
import kr.co.callalin.npaccount.security.device.internal.NXPValidateTrustedDeviceResult;
import kr.co.callalin.npaccount.security.device.internal.TrustedDeviceError;
import kr.co.callalin.npaccount.security.device.internal.TrustedDeviceStatus;
import kr.co.callalin.npaccount.security.device.internal.TrustedDeviceStatusType;
import kr.co.callalin.npaccount.security.device.request.NXPValidateTrustedDeviceRequest;
import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceSettingsResult;
import kr.co.callalin.npaccount.security.device.result.NXPTrustedDeviceStatusResult;
import kr.co.callalin.npaccount.security.device.result.model.NXPTrustedDeviceStatus;
import kr.co.callalin.npaccount.services.NXPService;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.android.ui.util.NXPCookieUtil;

public class NXPTrustedDevice {
    /**
     * Uses the holder-class idiom, so the private constructor runs on the first call and JVM class
     * initialisation makes that single construction thread-safe.
     */
    public static NXPTrustedDevice getInstance() {
        return NXPTrustedDevice.LazyHolder.INSTANCE;
    }

    /**
     * The web page navigates to these scheme URLs to signal events, and
     * showTrustedDeviceSettingsDialog registers one action for each of them.
     */
    private static final String DEVICE_REGISTRATION_SCHEME = "safetydevice://registration"; // for device registration
    private static final String DEVICE_DELETION_SCHEME = "safetydevice://delete"; // for device deletion
    private static final String DIALOG_CLOSE_SCHEME = "safetydevice://close"; // for dialog close

    /**
     * The listener is nulled before the dialog is dismissed, so if dismissal reaches
     * onCloseSettingsDialog, dispatchSettingsResult finds no listener and reports nothing.
     */
    private static final NXPFinalizer finalizer = () -> {
        NXPTrustedDevice device = NXPTrustedDevice.LazyHolder.INSTANCE;
        device.deviceStatus = null;
        device.settingListener = null;
        device.stringResourceReader = null;

        NXPWebDialog settingsDialog = device.settingsDialog;
        device.settingsDialog = null;

        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }

        // re-initialize once the application is created again
        NXPApplicationLifeCycleManager.getInstance().addApplicationLifecycleCallbacks(device.getApplicationLifecycleCallback());
    };
    /**
     * Created once by getApplicationLifecycleCallback and then reused, so the same instance that
     * is added can later be removed.
     */
    private NXPApplicationLifeCycleManager.ApplicationLifecycleCallbacks applicationLifecycleCallback;

    /**
     * Result channel for fetchStatus: every path through its response handler calls exactly one of
     * these methods and then returns.
     */
    private interface TrustedDeviceStatusCallback {
        void onSuccess(TrustedDeviceStatus trustedDeviceStatus);
        void onFailure(int errorCode, String errorText, String errorDetail);
    }

    private static class LazyHolder {
        private static final NXPTrustedDevice INSTANCE = new NXPTrustedDevice();
    }

    /**
     * Null means the status is unknown. Written by fetchStatus and updateDeviceStatusType, and
     * cleared by the session observer and the finalizer.
     */
    private TrustedDeviceStatus deviceStatus;
    private NXPWebDialog settingsDialog;
    private NXPStringResourceReader stringResourceReader;
    /**
     * Non-null while a settings flow is running, which makes it both the pending receiver and the
     * guard that makes showSettings ignore calls that overlap a running flow.
     */
    private NXPTrustedDeviceSettingsListener settingListener;
    /**
     * The callback runs init and then unregisters itself, so it fires for one application creation
     * only; the finalizer adds it again after each teardown.
     */
    private NXPApplicationLifeCycleManager.ApplicationLifecycleCallbacks getApplicationLifecycleCallback() {
        if (applicationLifecycleCallback == null) {
            applicationLifecycleCallback = application -> {
                ToyLog.dd("NXPTrustedDevice.onCreateApplication()");
                init();
                NXPApplicationLifeCycleManager.getInstance().removeApplicationLifeCycleCallbacks(applicationLifecycleCallback);
            };
        }

        return applicationLifecycleCallback;
    }

    /**
     * init must run before any request, because the error paths read stringResourceReader and the
     * cache depends on the session observer.
     */
    private NXPTrustedDevice() {
        init();
        NXPApplicationLifeCycleManager.getInstance().addFinalizer(finalizer);
    }

    /**
     * Takes the reader from the application context, not an Activity, because the singleton
     * outlives any single screen.
     */
    private void init() {
        stringResourceReader = NXToyLocaleManager.getInstance(NXPApplicationManager.getInstance().getApplicationContext());
        NXToySessionManager.getInstance().addToySessionObserver(sessionObserver);
    }

    /**
     * Calls the listener exactly once. It does so synchronously when there is no valid session or
     * the session is a guest, and otherwise after the network reply. Every error path sets status
     * UNKNOWN. It always fetches instead of reading the cache, and a successful fetch also
     * refreshes the cache that showSettings reads.
     */
    public void requestStatus(NXPTrustedDeviceStatusListener listener) {
        NXToySession session = NXToySessionManager.getInstance().getValidSession();
        NXPTrustedDeviceStatusResult result;
        if (session == null) {
            result = new NXPTrustedDeviceStatusResult(
                TrustedDeviceError.NEED_TO_LOGIN.code , 
                TrustedDeviceError.NEED_TO_LOGIN.getMessage(stringResourceReader)
            );
            result.result.status = NXPTrustedDeviceStatus.UNKNOWN;
            listener.onResult(result);
            return;
        }

        if (session.getType() == NXToyLoginType.LoginTypeGuest.getValue()) {
            result = new NXPTrustedDeviceStatusResult(
                TrustedDeviceError.GUEST_UNSUPPORTED.code,
                TrustedDeviceError.GUEST_UNSUPPORTED.getMessage(stringResourceReader)
            );
            result.result.status = NXPTrustedDeviceStatus.UNKNOWN;
            listener.onResult(result);
            return;
        }

        fetchStatus(session.getUserId(), session.getNptoken(), new TrustedDeviceStatusCallback() {
            @Override
            public void onSuccess(TrustedDeviceStatus trustedDeviceStatus) {
                NXPTrustedDeviceStatusResult result = new NXPTrustedDeviceStatusResult();
                // The internal type's integer value is mapped onto the public enum, so the two
                // enums must share values.
                result.result.status = NXPTrustedDeviceStatus.valueOf(trustedDeviceStatus.type.value);
                ToyLog.dd("return Status original:" + trustedDeviceStatus.type.value
                        + " result:" + result.result.status);
                listener.onResult(result);
            }

            @Override
            public void onFailure(int errorCode, String errorText, String errorDetail) {
                NXPTrustedDeviceStatusResult result = new NXPTrustedDeviceStatusResult(
                    errorCode,
                    errorText,
                    errorDetail
                );
                result.result.status = NXPTrustedDeviceStatus.UNKNOWN;
                listener.onResult(result);
            }
        });
    }

    /**
     * Only a SUCCESS error code counts as success. Any other code is forwarded as is, and a status
     * integer with no TrustedDeviceStatusType becomes INTERNAL_ERROR with an empty detail.
     */
    private void fetchStatus (String userId, String nptoken, TrustedDeviceStatusCallback callback) {
        NXPAuthRequestCredential credential = new NXPAuthRequestCredential(userId, nptoken);
        NXPValidateTrustedDeviceRequest request = new NXPValidateTrustedDeviceRequest(credential);

        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                callback.onFailure(result.errorCode, result.errorText, 
                    result.errorDetail);
                return;
            }

            // The cast is done only after the success check, because error replies come back as
            // the base result type.
            NXPValidateTrustedDeviceResult validateResult = (NXPValidateTrustedDeviceResult) result;
            int status = validateResult.result.status;
            TrustedDeviceStatusType deviceStatusType = TrustedDeviceStatusType.valueOf(status);
            if (deviceStatusType == null) {
                ToyLog.e("Undefined deviceStatus:" + status);
                callback.onFailure(
                    TrustedDeviceError.INTERNAL_ERROR.code,
                    TrustedDeviceError.INTERNAL_ERROR.getMessage(stringResourceReader),
                    ""
                );
                return;
            }

            // The cache stores the token that was sent with the request, not the session's current
            // token, so the session observer can later tell whether this status still belongs to
            // the session.
            deviceStatus = new TrustedDeviceStatus(deviceStatusType, nptoken);
            callback.onSuccess(deviceStatus);
        });
    }

    /**
     * A second call while a flow is running returns at once, and its listener never receives a
     * result. The listener is stored before the session checks, so even an early error is reported
     * through dispatchSettingsResult.
     */
    public void showSettings(final Activity activity, NXPTrustedDeviceSettingsListener listener) {
        if (settingListener != null) {
            return;
        }
        settingListener = listener;

        NXToySession session = NXToySessionManager.getInstance().getValidSession();
        if (session == null) {
            handleSettingsClientError(activity, TrustedDeviceError.NEED_TO_LOGIN);
            return;
        }

        if (session.getType() == NXToyLoginType.LoginTypeGuest.getValue()) {
            handleSettingsClientError(activity, TrustedDeviceError.GUEST_UNSUPPORTED);
            return;
        }

        // A cached status skips the network. CAN_NOT_REGISTER_ANYMORE ends the flow with an alert
        // and never opens the web page.
        if (deviceStatus != null) {
            if (deviceStatus.type == TrustedDeviceStatusType.CAN_NOT_REGISTER_ANYMORE) {
                handleSettingsClientError(activity, TrustedDeviceError.CAN_NOT_REGISTER_ANYMORE);
                return;
            }

            // Every type except REGISTERED opens the registration page; REGISTERED opens the
            // management page.
            showTrustedDeviceSettingsDialog(activity, deviceStatus.type 
                == TrustedDeviceStatusType.REGISTERED, deviceStatus.npToken);
            return;
        }

        fetchStatus(session.getUserId(), session.getNptoken(), new TrustedDeviceStatusCallback() {
            @Override
            public void onSuccess(TrustedDeviceStatus trustedDeviceStatus) {
                if (trustedDeviceStatus.type == TrustedDeviceStatusType.CAN_NOT_REGISTER_ANYMORE) {
                    handleSettingsClientError(activity, 
                        TrustedDeviceError.CAN_NOT_REGISTER_ANYMORE);
                } else {
                    boolean isRegisteredDevice = trustedDeviceStatus.type == 
                        TrustedDeviceStatusType.REGISTERED;
                    showTrustedDeviceSettingsDialog(activity, isRegisteredDevice, 
                        trustedDeviceStatus.npToken);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorText, String errorDetail) {
                // Server failures show the text and code in an alert and report status UNKNOWN
                // once it is dismissed.
                handleSettingsServerError(activity, errorCode, errorText, errorDetail);
            }
        });
    }

    /**
     * Wraps the page URL in an InSign SSO URL built from the cached or session token. The scheme
     * actions update only the cached status while the page is open, and the result is reported
     * when the dialog closes.
     */
    private void showTrustedDeviceSettingsDialog (final Activity activity, boolean isRegisteredDevice, String inSignToken) {
        final String url = getTrustedDeviceUrlString(activity, isRegisteredDevice);
        final String inSignSSOUrl = NXPInSign.createInSignSSOUrlString(inSignToken, url);
        ToyLog.dd("inSignSSOUrl:" + inSignSSOUrl);

        NXPWebInfo webInfo = new NXPWebInfo(inSignSSOUrl);
        webInfo.setTitleBar(false);

        webInfo.addSchemeAction(DEVICE_REGISTRATION_SCHEME, (loadedUrl, queryString) -> {
            ToyLog.dd("completed to device registration.");
            updateDeviceStatusType(TrustedDeviceStatusType.REGISTERED);
        });

        webInfo.addSchemeAction(DEVICE_DELETION_SCHEME, (loadedUrl, queryString) -> {
            ToyLog.dd("completed to device deletion. queryString:" + queryString);
            // The page passes the deleted device's id in the key parameter; a missing or empty
            // value leaves the cache unchanged.
            String uuid = (String) NXStringUtil.parseQueryString(queryString).get("key");
            if (NXStringUtil.isNullOrEmpty(uuid)) {
                ToyLog.e("invalid queryString. uuid:" + uuid);
                return ;
            }

            // only a deletion of this device changes the cached status
            if (!uuid.equals(NXToyCommonPreferenceController.getInstance().getUUID())) {
                return ;
            }
            updateDeviceStatusType(TrustedDeviceStatusType.NOT_REGISTERED_DEVICE);
        });

        webInfo.addSchemeAction(DIALOG_CLOSE_SCHEME, (loadedUrl, queryString) -> {
            ToyLog.dd("close webView");
            // The null check covers a close scheme that arrives after the field has already been
            // cleared.
            if (settingsDialog != null) {
                settingsDialog.dismiss();
            }
        });

        settingsDialog = NXPWebDialog.newInstance(activity, webInfo);
        settingsDialog.hideBackButton();
        // onCloseSettingsDialog reports whatever deviceStatus holds by then, including changes
        // made by the scheme actions above.
        settingsDialog.setCloseListener(result -> {
            onCloseSettingsDialog();
        });

        // Session cookies are removed first, and the dialog is shown only from the completion
        // callback, so the page loads without them.
        NXPCookieUtil.removeSessionCookies(() -> {
            settingsDialog.showDialog(activity, "NXPWebDialog");
        });
    }

    /**
     * Keeps the token of the existing cache. For example, a cached REGISTERED status with token T
     * becomes NOT_REGISTERED_DEVICE with token T. Without a cache it falls back to the current
     * session's token, which keeps the new entry tied to that session for the observer's check.
     */
    private void updateDeviceStatusType(TrustedDeviceStatusType statusType) {
        String nptoken;
        if (deviceStatus != null) {
            nptoken = deviceStatus.npToken;
        }
        else {
            ToyLog.i("trustedDeviceStatus is null. restore from default value");
            NXToySession session = NXToySessionManager.getInstance().getSession();
            nptoken = session.getNptoken();
        }

        deviceStatus = new TrustedDeviceStatus(statusType, nptoken);
    }

    /**
     * Two URLs. For a registered device it builds the settings path with serviceid, mid set to the
     * SHA-256 hex of the UUID (empty if hashing yields null) and locale. Otherwise it builds the
     * registration path with serviceid, gamename, the raw UUID as mid, model, os=Android and
     * locale. Example: JPPC and registered gives
     * serverURL/global/jppc/mobile/devices?serviceid=…&mid=…&locale=….
     */
    private String getTrustedDeviceUrlString (Context context, boolean isRegisteredDevice) {
        NXToyCommonPreferenceController preference = NXToyCommonPreferenceController.getInstance();
        String serviceId = NXPApplicationConfigManager.getInstance().getServiceId();
        String serverURL = NXPApplicationConfigManager.getInstance()
                .getServerURL(NXPApplicationConfigInterface.ServerType.TrustedDevice);

        String uuid = preference.getUUID();
        Uri.Builder uriBuilder;
        if (isRegisteredDevice) {
            uriBuilder = Uri.parse(serverURL).buildUpon();
            addPathForSettings(uriBuilder);
            uriBuilder.appendQueryParameter("serviceid", serviceId)
                .appendQueryParameter("mid", NXStringUtil.getOrEmpty(NXCrypto.sha256HexString(uuid)))
                .appendQueryParameter("locale", NXToyLocaleManager.getInstance(context).getLocale()
                    .getLocaleCode());
        }
        else {
            uriBuilder = Uri.parse(serverURL).buildUpon();
            addPathForRegistration(uriBuilder);
            uriBuilder.appendQueryParameter("serviceid", serviceId)
                .appendQueryParameter("gamename", NXApplicationUtil.getApplicationName(context))
                .appendQueryParameter("mid", uuid)
                .appendQueryParameter("model", preference.getDeviceModel())
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("locale", NXToyLocaleManager.getInstance(context).getLocale()
                    .getLocaleCode());
        }

        return uriBuilder.build().toString();
    }

    /**
     * Runs from the web dialog's close listener, whether the user closed it or the close scheme
     * dismissed it.
     */
    private void onCloseSettingsDialog() {
        // The settings flow always reports the success code 0 with empty texts when the dialog
        // closes. Only the status carries the outcome.
        NXPTrustedDeviceSettingsResult result = new NXPTrustedDeviceSettingsResult(
                NXToyErrorCode.SUCCESS.getCode(), "", "");
        NXPTrustedDeviceStatus resultStatus;
        if (deviceStatus == null) {
            ToyLog.e("deviceStatus unknown. cached status is null.");
            resultStatus = NXPTrustedDeviceStatus.UNKNOWN;
        }
        else {
            resultStatus = NXPTrustedDeviceStatus.valueOf(deviceStatus.type.value);
        }

        result.result.status = resultStatus;
        // The dialog field is cleared before the result is dispatched, so a dialog that the
        // listener opens from onResult keeps its reference.
        settingsDialog = null;
        dispatchSettingsResult(result);
    }

    /**
     * The listener is cleared before it is called, so a listener that calls showSettings again
     * from onResult starts a new flow instead of being stopped by the guard. With no flow running,
     * nothing happens.
     */
    private void dispatchSettingsResult (NXPTrustedDeviceSettingsResult result) {
        NXPTrustedDeviceSettingsListener listener = settingListener;
        settingListener = null;
        if (listener != null ) {
            listener.onResult(result);
        }
    }

    /**
     * Client errors show the localized message and report it as both the text and the detail. The
     * status is UNKNOWN for every error except CAN_NOT_REGISTER_ANYMORE, which keeps its own
     * status so callers can tell the device limit apart from a login problem.
     */
    private void handleSettingsClientError(Activity activity, TrustedDeviceError error) {
        int errorCode = error.code;
        String errorText = error.getMessage(stringResourceReader);
        showAlertDialog(activity, errorText, () -> {
            NXPTrustedDeviceSettingsResult result = new NXPTrustedDeviceSettingsResult(
                errorCode,
                errorText,
                errorText
            );
                NXPTrustedDeviceStatus trustedDeviceStatus = NXPTrustedDeviceStatus.UNKNOWN;
                if (error == TrustedDeviceError.CAN_NOT_REGISTER_ANYMORE) {
                    trustedDeviceStatus = NXPTrustedDeviceStatus.CAN_NOT_REGISTER_ANYMORE;
                }
                result.result.status = trustedDeviceStatus;
                dispatchSettingsResult(result);
            }
        );
    }

    private void handleSettingsServerError(Activity activity, int errorCode, String errorText, String errorDetail) {
        // Adds the code under the text; for example, errorText "Timeout" with code 5001 gives
        // "Timeout\n(5001)".
        String message = errorText + "\n" + "(" + errorCode + ")";
        showAlertDialog(activity, message, () -> {
                NXPTrustedDeviceSettingsResult result = new NXPTrustedDeviceSettingsResult(
                    errorCode,
                    errorText,
                    errorDetail
                );
                result.result.status = NXPTrustedDeviceStatus.UNKNOWN;
                dispatchSettingsResult(result);
            }
        );
    }

    /**
     * Both the confirm button and cancelling run the runnable, so each way of leaving the alert
     * reports a result. Once the first run has cleared settingListener, a second run would report
     * nothing.
     */
    private void showAlertDialog(Activity activity, String message, Runnable runnable) {
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity.getApplicationContext());
        final String confirm = localeManager.getString(R.string.confirm);
        new NXPAlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(confirm, view -> runnable.run())
            .setOnCancelListener(dialog -> runnable.run())
            .show();
    }

    /**
     * Keeps the cache tied to the session it was fetched for, so a status is never reused for
     * another account or token.
     */
    private final NXPToySessionObserver sessionObserver = new NXPToySessionObserver() {
        @Override
        public void onChange(NXToySession session) {
            clearCacheIfNeeded(session);
        }

        @Override
        public void onUpdate(NXToySession session) {
            clearCacheIfNeeded(session);
        }

        private void clearCacheIfNeeded(NXToySession session) {
            if (deviceStatus == null) {
                return;
            } 

            // A null session means logout, so the cached status no longer applies to anyone.
            if (session == null) {
                deviceStatus = null;
                return;
            } 

            // A token change means a new login or a refresh, and the status must then be fetched
            // again.
            if (!session.getNptoken().equals(deviceStatus.npToken)) {
                deviceStatus = null;
            }
        }
    };

    /**
     * JPPC and ARENA get a global/<environment> prefix, and every other environment adds no
     * prefix; registration then always ends in mobile/devices/registration.
     */
    private Uri.Builder addPathForRegistration(Uri.Builder uriBuilder) {
        NXPAuthenticationEnvironment environment = NXPService.getInstance().getAuthenticationEnvironment();
        switch (environment) {
            case JPPC:
                uriBuilder.appendPath("global").appendPath("jppc");
                break;
            case ARENA:
                uriBuilder.appendPath("global").appendPath("arena");
                break;
            default:
                break;
        }

        return uriBuilder.appendPath("mobile").appendPath("devices").appendPath("registration");
    }

    /**
     * Same prefix rule as addPathForRegistration, but the path stops at mobile/devices, the page
     * for an already registered device.
     */
    private Uri.Builder addPathForSettings(Uri.Builder uriBuilder) {
        NXPAuthenticationEnvironment environment = NXPService.getInstance().getAuthenticationEnvironment();
        switch (environment) {
            case JPPC:
                uriBuilder.appendPath("global").appendPath("jppc");
                break;
            case ARENA:
                uriBuilder.appendPath("global").appendPath("arena");
                break;
            default:
                break;
        }

        return uriBuilder.appendPath("mobile").appendPath("devices");
    }
}
