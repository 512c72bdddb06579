// Stand-in for the Stormpath Android SDK, which no registry serves: the callback the app passes to
// Stormpath.login, register and getUserProfile. Both methods are called on the main thread.
package com.stormpath.sdk;

import com.stormpath.sdk.models.StormpathError;

public interface StormpathCallback<T> {

    void onSuccess(T result);

    void onFailure(StormpathError error);
}
