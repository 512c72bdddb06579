// Stand-in for the Stormpath Android SDK, which no registry serves: the new account's fields that
// Stormpath.register posts to /register.
package com.stormpath.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterParams {

    private final String givenName;
    private final String surname;
    private final String email;
    private final String password;

    public RegisterParams(String givenName, String surname, String email, String password) {
        this.givenName = givenName;
        this.surname = surname;
        this.email = email;
        this.password = password;
    }

    /** The request body of POST /register. */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("givenName", givenName);
        json.put("surname", surname);
        json.put("email", email);
        json.put("password", password);
        return json.toString();
    }
}
