/*
 * postRequest builds the URL and JSON body on the caller's thread, then starts a fresh thread for
 * each request that blocks on the HTTP exchange. The answer is parsed with Gson into the request's
 * result class and handed to the listener through a main-looper Handler. The listener therefore
 * runs only when the main looper processes messages.
 */
package com.callalin.core.requestpostman;

import android.os.Handler;
import android.os.Looper;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a request's JSON to the account server on a worker thread and calls the listener on the
 * main thread with the answer read into the request's result class. A failed connection gives a
 * result with SERVER_CONNECTION_FAILED.
 */
public class NXToyRequestPostman {
    /**
     * Used for both the connect and the read timeout; the read timeout applies to each wait for
     * data.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private static final NXToyRequestPostman instance = new NXToyRequestPostman();

    public static NXToyRequestPostman getInstance() {
        return instance;
    }

    public void postRequest(NXToyRequest request, NXToyRequestListener listener) {
        // Read before the thread starts, so the application must already be set.
        String url = NXPApplicationConfigManager.getInstance()
                .getServerURL(NXPApplicationConfigInterface.ServerType.Account) + request.getPath();
        String body = NXJsonUtil.toJsonString(request);
        new Thread(() -> {
            NXToyResult result;
            try {
                // RuntimeException also covers malformed JSON from Gson, which then reports as a
                // connection failure.
                result = NXJsonUtil.fromJsonString(post(url, body), request.getResultClass());
            } catch (IOException | RuntimeException e) {
                ToyLog.e("request failed: " + url + ", " + e);
                result = new NXToyResult(NXToyErrorCode.SERVER_CONNECTION_FAILED.getCode(), e.toString(), url);
            }
            // An effectively final copy, so the lambda below can capture it.
            NXToyResult answer = result;
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(answer));
        }).start();
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for HTTP error statuses (400 and above), so those
            // also end as SERVER_CONNECTION_FAILED.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, read);
                }
                return answer.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs whether the exchange succeeds or throws.
            connection.disconnect();
        }
    }
}
