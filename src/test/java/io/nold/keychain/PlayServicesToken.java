package io.nold.keychain;

import android.os.Bundle;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Google Play services' messaging registration, a stand-in: Robolectric's phone has no Play services, so the
 * messaging library's request for this phone's token (Rpc.send) fails there. This shadow answers it as Play
 * services does, with the phone's registration token, made at random once for the run. The start shell names
 * it in its @Config, so its phone has a token; the tests' phone has none.
 */
@Implements(Rpc.class)
public class PlayServicesToken {
    private static final String TOKEN = "fcm-" + UUID.randomUUID();

    @Implementation
    protected Task<Bundle> send(Bundle request) {
        Bundle reply = new Bundle();
        reply.putString("registration_id", TOKEN);
        return Tasks.forResult(reply);
    }
}
