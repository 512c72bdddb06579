package io.nold.keychain;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import standin.BackendServer;

/**
 * Base of the tests that run the app as Android would here: the backend stand-in on a loopback port,
 * the app pointed at it, Firebase's init provider started as the system starts it, Bluetooth on with
 * the BLE device stand-in's shadows (BleStandIn).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleStandIn.Gatt.class, BleStandIn.Manager.class, LoadingSoundPool.class})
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
        BleStandIn.setUp();
    }

    /** The next test is a new process: no receivers left from this one's app and screens. */
    @After
    public void dropReceivers() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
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
}
