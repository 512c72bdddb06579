// Stand-in for the Stormpath Android SDK, which no registry serves: the error a StormpathCallback
// receives, from an error body {status, message, code, developerMessage} or from a failed request.
package com.stormpath.sdk.models;

public class StormpathError {

    private final String message;
    private final String developerMessage;

    public StormpathError(String message, String developerMessage) {
        this.message = message;
        this.developerMessage = developerMessage;
    }

    public String message() {
        return message;
    }

    public String developerMessage() {
        return developerMessage;
    }

    @Override
    public String toString() {
        return "StormpathError{message=" + message + ", developerMessage=" + developerMessage + "}";
    }
}
