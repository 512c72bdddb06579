// Stand-in for the Stormpath Android SDK, which no registry serves: the vendor's extra account
// model, read from the "customData" object of GET /me.
package com.stormpath.sdk.models;

import org.json.JSONObject;

public class AccountStatus {

    private final boolean verified;
    private final String subscription;
    private final String accountId;

    AccountStatus(JSONObject customData) {
        verified = customData.optBoolean("verified");
        subscription = customData.optString("subscription");
        accountId = customData.optString("accountId");
    }

    public boolean isVerified() {
        return verified;
    }

    /** Empty when customData has no subscription. */
    public String getSubscription() {
        return subscription;
    }

    /** Empty when customData has no accountId. */
    public String getAccountId() {
        return accountId;
    }
}
