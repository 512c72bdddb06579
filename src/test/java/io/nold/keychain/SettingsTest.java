/*
 * Checks the settings screen reached through the keychain logo: the switches, the gateway switch,
 * device order by drag, plan text, version, the developer password gate and the link rows. Most
 * tests flip controls, leave with ivStepGuest and reopen settings with keychainLogo. Whatever
 * shows after reopening has to come from what was stored, not from the previous screen. chosenLink
 * checks that a link row starts a chooser around an ACTION_VIEW intent and returns that intent's
 * address. drag sends a finger gesture to a row handle.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.nold.keychain.helpers.AccountPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** App settings: switches, gateway, device order, plan, version, developer menu gate and the links. */
public class SettingsTest extends AppTest {

    @Test
    public void switchesAreKeptInTheSettings() throws Exception {
        owner("olga.switches@example.com", "secret1", "A1B2C3D4E511", "Door 1", "A1B2C3D4E512", "Door 2",
                "A1B2C3D4E513", "Door 3", "A1B2C3D4E514", "Door 4");
        logIn("olga.switches@example.com", "secret1");
        tap(R.id.keychainLogo);
        // Magic key is the one switch that is on when the settings first open.
        assertTrue(checked(R.id.swMagicKey));
        tap(R.id.swMagicKey);
        tap(R.id.swSound);
        tap(R.id.swVibrate);
        tap(R.id.swLegacyMode);
        // Leaves settings and reopens them, so the checks below read what was stored, not the
        // switches just tapped.
        tap(R.id.ivStepGuest);
        tap(R.id.keychainLogo);

        assertFalse(checked(R.id.swMagicKey));
        assertTrue(checked(R.id.swSound));
        assertTrue(checked(R.id.swVibrate));
        assertTrue(checked(R.id.swLegacyMode));
    }

    @Test
    public void theGatewayStaysOffWithoutAMessagingToken() throws Exception {
        owner("olga.gateway@example.com", "secret1", "A1B2C3D4E521", "Gate");
        logIn("olga.gateway@example.com", "secret1");
        tap(R.id.keychainLogo);
        // The switch turns on at first, before any token has been asked for.
        tap(R.id.swGateway);
        assertTrue(checked(R.id.swGateway));
        // PlayServicesToken is not configured for the tests' phone, so this token request fails.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        eventually(() -> assertTrue(token.isComplete()));
        settle(1000);

        // Without a token no gateway reaches the server, and the stored switch is off again when
        // settings reopen.
        assertFalse(token.isSuccessful());
        assertEquals(List.of(), server.account("olga.gateway@example.com").get("gateways"));
        tap(R.id.ivStepGuest);
        tap(R.id.keychainLogo);
        assertFalse(checked(R.id.swGateway));
    }

    @Test
    public void theDraggedDeviceOrderIsSavedOnBack() throws Exception {
        owner("olga.order@example.com", "secret1", "A1B2C3D4E531", "Door A", "A1B2C3D4E532", "Door B");
        logIn("olga.order@example.com", "secret1");
        tap(R.id.keychainLogo);
        assertEquals("Door A\nDoor B\n", textOf(view(R.id.vgYourDevicesList)));
        // The first row of the list; its first child is used as the drag handle.
        ViewGroup first = (ViewGroup) ((ViewGroup) view(R.id.vgYourDevicesList)).getChildAt(0);
        // Drags one and a half rows down, so the first row ends past the middle of the second;
        // with a row height of 100 px that is 150 px.
        drag(first.getChildAt(0), first.getHeight() * 3 / 2);
        tap(R.id.ivStepGuest);

        // The stored order lists each device's serial with 1 appended, separated by ";", with Door
        // B first after the drag.
        assertEquals("A1B2C3D4E5321;A1B2C3D4E5311",
                new AccountPreferences(RuntimeEnvironment.getApplication()).getDevicesOrder());
        tap(R.id.keychainLogo);
        assertEquals("Door B\nDoor A\n", textOf(view(R.id.vgYourDevicesList)));
    }

    @Test
    public void planVersionAndLinks() throws Exception {
        owner("olga.links@example.com", "secret1");
        logIn("olga.links@example.com", "secret1");
        tap(R.id.keychainLogo);
        assertEquals("You are on the free plan.", text(R.id.tvSubtitle));
        assertEquals("2.0.2 (93)", text(R.id.tvAppVersion));

        assertEquals("https://help.vendor.example/", chosenLink(R.id.tvHelp));
        assertEquals("https://www.vendor.example/terms", chosenLink(R.id.tvLegal));
        assertEquals("https://cloud.vendor.example/#/subscription", chosenLink(R.id.tvCloudTitle));
        // The notifications row opens the system's notification settings for this app's package.
        tap(R.id.tvNotifications);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("io.nold.keychain", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void aPremiumAccountSeesItsPlan() throws Exception {
        owner("olga.premium@example.com", "secret1");
        // With an active subscription the subtitle and the cloud row change to the premium texts.
        server.setSubscription("olga.premium@example.com", "active");
        logIn("olga.premium@example.com", "secret1");
        tap(R.id.keychainLogo);

        assertEquals("You are on the premium plan.", text(R.id.tvSubtitle));
        assertEquals("Manage your subscription", text(R.id.tvCloudTitle));
    }

    @Test
    public void aWrongDeveloperPasswordIsRefused() throws Exception {
        owner("olga.developer@example.com", "secret1");
        logIn("olga.developer@example.com", "secret1");
        tap(R.id.keychainLogo);
        // Seven taps on the version row bring up the password dialog.
        for (int i = 0; i < 7; i++) tap(R.id.vgAppVersion);
        type(R.id.etText, "letmein");
        // android.R.id.button1 is the dialog's positive button.
        tap(android.R.id.button1);

        assertEquals("Password wrong", ShadowToast.getTextOfLatestToast());
        // A wrong password closes the dialog and leaves developer mode off.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new AccountPreferences(RuntimeEnvironment.getApplication()).isDeveloperMode());
    }

    private boolean checked(int id) throws InterruptedException {
        return ((Checkable) view(id)).isChecked();
    }

    /** Taps a link row; the address of the page the started chooser offers to open. */
    private String chosenLink(int id) throws InterruptedException {
        tap(id);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** Drags a row of the device list by its handle, dy pixels down, as a finger does. */
    private static void drag(View handle, float dy) throws InterruptedException {
        // All four events share down time t, 100 ms apart: down at the handle, a move halfway, a
        // move to the full dy, then up there. The following settle lets the list finish the move
        // before anything is read.
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 10 + dy / 2, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
        settle(500);
    }
}
