// Stand-in for the Stormpath Android SDK, which no registry serves: the token store, kept in the
// SharedPreferences file "stormpath-shared-prefs". Stormpath.accessToken() reads the same store.
package com.stormpath.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsStore {

    private static final String PREFS = "stormpath-shared-prefs";
    private static final String ACCESS_TOKEN = "stormpath-access-token";
    private static final String REFRESH_TOKEN = "stormpath-refresh-token";

    private final SharedPreferences prefs;

    public SharedPrefsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        return prefs.getString(ACCESS_TOKEN, null);
    }

    /** null removes the token. */
    public void setAccessToken(String accessToken) {
        put(ACCESS_TOKEN, accessToken);
    }

    public String getRefreshToken() {
        return prefs.getString(REFRESH_TOKEN, null);
    }

    /** null removes the token. */
    public void setRefreshToken(String refreshToken) {
        put(REFRESH_TOKEN, refreshToken);
    }

    private void put(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }
}
