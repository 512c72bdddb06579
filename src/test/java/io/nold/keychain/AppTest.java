package io.nold.keychain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.stormpath.sdk.Stormpath;
import com.stormpath.sdk.StormpathCallback;
import com.stormpath.sdk.models.RegisterParams;
import com.stormpath.sdk.models.StormpathError;

import io.nold.keychain.helpers.NoldApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;

import standin.BackendServer;
import standin.PhoneContacts;

/**
 * Base of the tests that run the app as Android would here: the backend stand-in on a loopback port,
 * the app pointed at it, Firebase's init provider started as the system starts it, the phone's contacts
 * provider stand-in registered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer server;
    private ActivityController<MainActivity> launched;

    @BeforeClass
    public static void startBackend() throws IOException {
        if (server == null) server = BackendServer.start();
        System.setProperty("keychain.server", server.baseUrl());
    }

    @Before
    public void startFirebase() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
        }
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    protected ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched = controller;
        settle(500);
        return controller;
    }

    /** Closes the app, so its screens stop taking the app's broadcasts (LocalBroadcastManager outlives a test). */
    @After
    public void closeApp() {
        if (launched != null) launched.pause().stop().destroy();
        launched = null;
    }

    /**
     * An owner as the app gets one: signed up and signed in through the sign-in stand-in, a device (relay 1)
     * added and confirmed through the app's API client; the started app's own sync stores the device and,
     * Bluetooth allowed, the keychain shows it.
     */
    protected MainActivity launchOwner(String email, String sn, String deviceName) throws Exception {
        StormpathCallback<Void> done = new StormpathCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
            }

            @Override
            public void onFailure(StormpathError error) {
                throw new AssertionError(error.message());
            }
        };
        Stormpath.register(new RegisterParams("Olga", "Owner", email, "secret123"), done);
        settle(1000);
        Stormpath.login(email, "secret123", done);
        settle(1000);
        NoldApiClient api = new NoldApiClient();
        api.fetchRelayStatus(api.addDevice(sn, deviceName, 1)[0].getString("device_id"), 1);
        MainActivity activity = launch().get();
        allow(activity);
        settle(1000);
        return activity;
    }

    /** The user allows what the system's permission prompt asks: the permissions last requested. */
    protected static void allow(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        settle(500);
    }

    /** Runs the main looper while background work (HTTP, BLE) goes on, advancing the clock by millis. */
    protected static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device as NoldApiClient.parseDevices hands it to the app's storage (owned by account acc1). */
    public static Bundle ownedDevice(String id, String sn, String name, int relay) {
        Bundle b = new Bundle();
        b.putString("device_id", id);
        b.putString("owner_id", "acc1");
        b.putString("serial_number", sn);
        b.putString("puk_code", "11111111111111111111111111111111");
        b.putString("pin_code", "22222222222222222222222222222222");
        b.putString("status", "active");
        b.putBoolean("is_owner", true);
        b.putString("device_name", name);
        b.putInt("relay", relay);
        return b;
    }

    /** Taps the first shown view under root with this text, or its nearest ancestor that takes clicks. */
    public static void tap(View root, String text) throws InterruptedException {
        View v = find(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle(1000);
    }

    private static View find(View v, String text) {
        if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** All text the visible views under v show, one line each. */
    public static String textOf(View v) {
        StringBuilder b = new StringBuilder();
        if (v.isShown() && v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(textOf(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
