/*
 * Stand-in for the account server, a sign-in service that is not rebuilt here. It listens on
 * 127.0.0.1 and answers the trusted-device validate call (POST <account URL>/trusteddevice/validate)
 * from its own table of users, their tokens and their devices' statuses, which the test or the
 * example gives it at start. An unknown user, or a token that is empty or not the user's, gets an
 * error; a device with no entry is not registered (status 0).
 */
package accountserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServerStub {
    public static final int INVALID_CREDENTIAL = 2001;

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> deviceStatuses = new ConcurrentHashMap<>();

    /**
     * Starts the server at the host and port of the account server's URL, answering under its path.
     */
    public static AccountServerStub start(String accountServerURL) throws IOException {
        return new AccountServerStub(URI.create(accountServerURL));
    }

    private AccountServerStub(URI url) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath() + "/trusteddevice/validate", this::validate);
        server.start();
    }

    public AccountServerStub addUser(String userId, String nptoken) {
        tokens.put(userId, nptoken);
        return this;
    }

    public AccountServerStub setDeviceStatus(String userId, String uuid, int status) {
        deviceStatuses.put(userId + "/" + uuid, status);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void validate(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject credential = request.getAsJsonObject("credential");
        String userId = credential.get("userId").getAsString();
        String nptoken = credential.get("nptoken").getAsString();

        JsonObject answer = new JsonObject();
        if (nptoken.isEmpty() || !nptoken.equals(tokens.get(userId))) {
            answer.addProperty("errorCode", INVALID_CREDENTIAL);
            answer.addProperty("errorText", "Invalid credential.");
            answer.addProperty("errorDetail", "unknown user or token: " + userId);
        } else {
            JsonObject result = new JsonObject();
            result.addProperty("status", deviceStatuses.getOrDefault(userId + "/" + request.get("uuid").getAsString(), 0));
            answer.addProperty("errorCode", 0);
            answer.add("result", result);
        }

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
