/*
 * Checks which fragment MainActivity shows in its container at launch and how the back button
 * walks the page history; shown() reads whatever fragment currently fills that container.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.nold.keychain.fragments.ForgotPasswordFragment;
import io.nold.keychain.fragments.KeychainFragment;
import io.nold.keychain.fragments.LoginFragment;
import io.nold.keychain.fragments.StartFragment;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.DeviceDatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.vgContainer);
    }

    @Test
    public void newUserSeesTheStartScreenWithSetUpAndLogIn() throws Exception {
        MainActivity activity = launch().get();
        assertTrue(shown(activity) instanceof StartFragment);
        TextView setup = activity.findViewById(R.id.tvSetup);
        assertEquals(View.VISIBLE, setup.getVisibility());
        assertTrue(setup.hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.tvLogin).hasOnClickListeners());
    }

    @Test
    public void aStoredDeviceOpensTheKeychainWithItsKey() throws Exception {
        // stored as a sync stores the account's devices (MainActivity.LoginTask)
        android.os.Bundle gate = ownedDevice("d1", "A1B2C3D4E5F6", "Front gate", 1);
        // The device goes into both the device table and the account preferences before launch.
        new DeviceDatabaseHelper(RuntimeEnvironment.getApplication()).replaceDevicesForAccount("acc1", "", gate);
        new AccountPreferences(RuntimeEnvironment.getApplication()).saveDevices(gate);
        // Permissions are granted up front; once they are refused, the keychain shows the
        // permission button instead of its keys.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        MainActivity activity = launch().get();
        assertTrue(shown(activity) instanceof KeychainFragment);
        assertTrue(textOf(activity.findViewById(R.id.vgContainer)).contains("Front gate"));
    }

    @Test
    public void backWalksThePagesHistory() throws Exception {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.tvLogin).performClick();
        // Each click is followed by a short settle so the page change completes before the next
        // view lookup.
        settle(300);
        activity.findViewById(R.id.tvForgot).performClick();
        settle(300);
        assertTrue(shown(activity) instanceof ForgotPasswordFragment);
        // Each back press removes one page: Forgot password returns to Login, then Login returns
        // to Start.
        activity.onBackPressed();
        settle(300);
        assertTrue(shown(activity) instanceof LoginFragment);
        activity.onBackPressed();
        settle(300);
        assertTrue(shown(activity) instanceof StartFragment);
    }
}
