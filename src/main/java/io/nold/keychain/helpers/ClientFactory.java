/*
 * Returns a new SharedPrefsStore from the Stormpath Android SDK, built from the given application
 * context.
 */
package io.nold.keychain.helpers;

import android.content.Context;

public class ClientFactory {
    public static com.stormpath.sdk.android.SharedPrefsStore createTokenStore(Context appContext) {
        return new com.stormpath.sdk.android.SharedPrefsStore(appContext);
    }
}
