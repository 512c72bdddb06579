// Stand-in for the Stormpath Android SDK, which no registry serves: the account of GET /me,
// {"account":{"href","email","givenName","surname","fullName","status","customData":{..}}}.
package com.stormpath.sdk.models;

import org.json.JSONObject;

public class UserProfile {

    private final String href;
    private final String email;
    private final String givenName;
    private final String surname;
    private final String fullName;
    private final String status;
    private final AccountStatus accountStatus;

    /** account: the "account" object of the response. */
    public UserProfile(JSONObject account) {
        href = account.optString("href");
        email = account.optString("email");
        givenName = account.optString("givenName");
        surname = account.optString("surname");
        fullName = account.optString("fullName");
        status = account.optString("status");
        JSONObject customData = account.optJSONObject("customData");
        accountStatus = customData != null ? new AccountStatus(customData) : null;
    }

    public String getHref() {
        return href;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }

    public String getFullName() {
        return fullName;
    }

    public String getStatus() {
        return status;
    }

    /** Null when the account has no customData. */
    public AccountStatus getAccountStatus() {
        return accountStatus;
    }

    @Override
    public String toString() {
        return "UserProfile{href=" + href + ", email=" + email + ", fullName=" + fullName + ", status=" + status + "}";
    }
}
