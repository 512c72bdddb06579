// Stand-in for the Stormpath Android SDK, which no registry serves: the static facade the app calls.
// Requests go over HttpURLConnection to the configured base URL on a background thread; callbacks
// are delivered on the main thread. Tokens are kept in SharedPrefsStore.
//   login:          POST /oauth/token (form username, password, grant_type=password)
//   register:       POST /register (JSON givenName, surname, email, password)
//   getUserProfile: GET /me (Bearer access token)
//   logout:         clears the tokens, then POST /logout (Bearer, fire and forget)
// A non-2xx answer becomes a StormpathError from its JSON body {status, message, code, developerMessage}.
package com.stormpath.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.stormpath.sdk.android.SharedPrefsStore;
import com.stormpath.sdk.models.RegisterParams;
import com.stormpath.sdk.models.StormpathError;
import com.stormpath.sdk.models.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class Stormpath {

    private static final String TAG = "Stormpath";

    private static StormpathConfiguration config;
    private static SharedPrefsStore tokenStore;
    private static Handler mainHandler;
    private static int logLevel = Log.ERROR;

    private Stormpath() {
    }

    public static void init(Context context, StormpathConfiguration configuration) {
        config = configuration;
        tokenStore = new SharedPrefsStore(context);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** level: an android.util.Log priority; requests are logged at DEBUG. */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Forgets the configuration; init must be called again before the next call. */
    public static void reset() {
        config = null;
        tokenStore = null;
        mainHandler = null;
        logLevel = Log.ERROR;
    }

    /** The stored access token, null when there is none. */
    public static String accessToken() {
        checkInitialized();
        return tokenStore.getAccessToken();
    }

    public static void login(String username, String password, StormpathCallback<Void> callback) {
        checkInitialized();
        String form = "username=" + encode(username)
                + "&password=" + encode(password)
                + "&grant_type=password";
        run(callback, () -> {
            JSONObject json = new JSONObject(request("POST", "/oauth/token",
                    "application/x-www-form-urlencoded", form, null));
            String accessToken = json.optString("access_token");
            if (TextUtils.isEmpty(accessToken)) {
                throw new StormpathException(new StormpathError("No access token in the response", json.toString()));
            }
            tokenStore.setAccessToken(accessToken);
            tokenStore.setRefreshToken(json.optString("refresh_token", null));
            return null;
        });
    }

    public static void register(RegisterParams params, StormpathCallback<Void> callback) {
        checkInitialized();
        run(callback, () -> {
            request("POST", "/register", "application/json", params.toJson(), null);
            return null;
        });
    }

    public static void getUserProfile(StormpathCallback<UserProfile> callback) {
        String accessToken = accessToken();
        run(callback, () -> {
            if (TextUtils.isEmpty(accessToken)) {
                throw new StormpathException(new StormpathError("Not logged in", "No access token stored"));
            }
            JSONObject json = new JSONObject(request("GET", "/me", null, null, accessToken));
            return new UserProfile(json.getJSONObject("account"));
        });
    }

    public static void logout() {
        String accessToken = accessToken();
        tokenStore.setAccessToken(null);
        tokenStore.setRefreshToken(null);
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        new Thread(() -> {
            try {
                request("POST", "/logout", "application/json", "{}", accessToken);
            } catch (Exception e) {
                log("logout: " + e);
            }
        }, TAG).start();
    }

    private static void checkInitialized() {
        if (config == null) {
            throw new IllegalStateException("Stormpath.init() has not been called");
        }
    }

    private interface Call<T> {
        T call() throws Exception;
    }

    /** Runs call on a new thread and hands its result or error to callback on the main thread. */
    private static <T> void run(StormpathCallback<T> callback, Call<T> call) {
        Handler handler = mainHandler;
        new Thread(() -> {
            try {
                T result = call.call();
                handler.post(() -> callback.onSuccess(result));
            } catch (StormpathException e) {
                handler.post(() -> callback.onFailure(e.error));
            } catch (Exception e) {
                log(e.toString());
                StormpathError error = new StormpathError(e.getMessage(), e.toString());
                handler.post(() -> callback.onFailure(error));
            }
        }, TAG).start();
    }

    /** Returns the body of a 2xx answer; any other status throws a StormpathException. */
    private static String request(String method, String path, String contentType, String body,
                                  String accessToken) throws IOException, StormpathException {
        URL url = new URL(config.baseUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
            log(method + " " + url + " -> " + status);
            if (!ok) {
                throw new StormpathException(parseError(status, answer));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static StormpathError parseError(int status, String body) {
        try {
            JSONObject json = new JSONObject(body);
            return new StormpathError(json.optString("message", "HTTP " + status),
                    json.optString("developerMessage", body));
        } catch (JSONException e) {
            return new StormpathError("HTTP " + status, body);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    private static final class StormpathException extends Exception {
        final StormpathError error;

        StormpathException(StormpathError error) {
            super(error.message());
            this.error = error;
        }
    }
}
