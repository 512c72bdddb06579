/*
 * Tests NoldApiClient against the AppTest server: the client renews an expired token itself, and
 * its errors become the message, status and owner email that the screens read.
 */
package io.nold.keychain.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.stormpath.sdk.Stormpath;

import io.nold.keychain.AppTest;

import org.junit.Test;

import java.io.IOException;

public class NoldApiClientTest extends AppTest {

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        signUp("refresh@example.com");
        String before = Stormpath.accessToken();
        server.expireTokens();
        // The call still succeeds after every token has expired, and a new account has no devices.
        assertEquals(0, new NoldApiClient().getDevices().length);
        // A changed token shows that a refresh took place.
        assertNotEquals(before, Stormpath.accessToken());
    }

    @Test
    public void errorsMapToTheMessageAndCodeTheScreensShow() throws Exception {
        signUp("owner@example.com");
        new NoldApiClient().addDevice("A1B2C3D4E5F6", "Door", 1);
        // The second sign-up makes the other user current, so the next call runs as someone who
        // does not own the device.
        signUp("other@example.com");
        try {
            new NoldApiClient().addDevice("A1B2C3D4E5F6", "Door", 1);
            fail();
        } catch (NoldApiClient.ApiException e) {
            Bundle error = NoldApiClient.buildErrorBundle(e);
            assertEquals("device_not_yours", error.getString("status"));
            // The error names the device's owner.
            assertEquals("owner@example.com", e.getEmail());
            assertFalse(error.getString("message").isEmpty());
            assertEquals(e.getErrorMessage(), NoldApiClient.describeError(e));
        }
        // An IOException is reported as a network problem.
        assertEquals("Network is unavailable", NoldApiClient.describeError(new IOException()));
        // With no exception at all, the bundle still carries the generic message.
        assertEquals("Something went wrong", NoldApiClient.buildErrorBundle(null).getString("message"));
    }
}
