package io.nold.keychain;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

import standin.BackendServer;

/**
 * Base of the tests that run the app as Android would here: the backend stand-in on a loopback port,
 * the app pointed at it, Firebase's init provider started as the system starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer server;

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
    }

    protected ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(500);
        return controller;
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
