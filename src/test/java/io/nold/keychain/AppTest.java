package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.stormpath.sdk.Stormpath;
import com.stormpath.sdk.StormpathCallback;
import com.stormpath.sdk.models.RegisterParams;
import com.stormpath.sdk.models.StormpathError;

import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.helpers.NoldApiClient;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import standin.BackendServer;
import standin.BleDevice;
import standin.PhoneContacts;

/**
 * Base of the tests that run the app as Android would here: the backend stand-in on a loopback port,
 * the app pointed at it, Firebase's init provider started as the system starts it, the phone's contacts
 * provider stand-in registered, Bluetooth on with the BLE device stand-in's shadows (BleStandIn), the camera
 * stand-in (CameraStandIn). Conscrypt is off: its EC parameters break the JDK's TLS, which the app's HTTPS to
 * the stand-in uses.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {BleStandIn.Gatt.class, BleStandIn.Manager.class, LoadingSoundPool.class, CameraStandIn.class})
public abstract class AppTest {
    protected static BackendServer server;
    private static int messages;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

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
        BleStandIn.setUp();
    }

    /**
     * Ends the activity as Android would, so its screens stop taking the app's broadcasts; the next test
     * is a new process: no receivers left from this one's app and screens.
     */
    @After
    public void closeActivity() {
        if (controller != null) controller.close();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The next test is a new process: the link SDK's instance and session and the messaging library's binding to
     * the app's messaging service end with this one.
     */
    @After
    public void shutDownLibraries() {
        ReflectionHelpers.callStaticMethod(io.branch.referral.Branch.class, "shutDown");
        FcmBroadcastProcessor.reset();
    }

    protected ActivityController<MainActivity> launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(500);
        return controller;
    }

    /** Android hands the running MainActivity (singleTask) a new intent: paused, onNewIntent, resumed. */
    protected void newIntent(Intent intent) throws InterruptedException {
        controller.newIntent(intent);
        settle(1000);
    }

    /** Starts MainActivity as Android starts it for this intent (a clicked link). */
    protected ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle(500);
        return controller;
    }

    /** Signs up and in through the sign-in stand-in, as the app's sign-in does. */
    protected static void signUp(String email) throws InterruptedException {
        int[] calls = {0};
        StormpathCallback<Void> done = new StormpathCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                calls[0]++;
            }

            @Override
            public void onFailure(StormpathError error) {
                throw new AssertionError(error.message());
            }
        };
        Stormpath.register(new RegisterParams("Olga", "Owner", email, "secret123"), done);
        for (int i = 0; i < 100 && calls[0] < 1; i++) settle(100);
        Stormpath.login(email, "secret123", done);
        for (int i = 0; i < 100 && calls[0] < 2; i++) settle(100);
    }

    /**
     * An owner as the app gets one: signed up and signed in, a device (relay 1) added and confirmed through the
     * app's API client; the started app's own sync stores the device and, Bluetooth allowed, the keychain shows it.
     */
    protected MainActivity launchOwner(String email, String sn, String deviceName) throws Exception {
        signUp(email);
        NoldApiClient api = new NoldApiClient();
        api.fetchRelayStatus(api.addDevice(sn, deviceName, 1)[0].getString("device_id"), 1);
        MainActivity activity = launch().get();
        allow(activity);
        settle(1000);
        return activity;
    }

    /** The factory codes of the BLE device stand-ins that the tests put in range. */
    protected static final String MASTER = "000102030405060708090A0B0C0D0E0F";
    protected static final String PUK = "101112131415161718191A1B1C1D1E1F";
    protected static final String PIN = "202122232425262728292A2B2C2D2E2F";

    /** A factory-new device in range whose codes the backend knows. */
    protected static BleDevice inRange(String address) {
        server.registerFactoryDevice(address.replace(":", ""), MASTER, PUK, PIN);
        return BleStandIn.add(new BleDevice(address, MASTER, PUK, PIN));
    }

    /** launchOwner with the device in range: a BLE device stand-in (relay 1) with the factory codes the server knows. */
    protected BleDevice launchOwnerNear(String email, String sn, String deviceName) throws Exception {
        BleDevice device = inRange(sn.replaceAll("(..)(?!$)", "$1:"));
        launchOwner(email, sn, deviceName);
        return device;
    }

    /** The user allows what the system's permission prompt asks (the permissions last requested), if it asks. */
    protected static void allow(Activity activity) throws InterruptedException {
        answer(activity, true);
    }

    /** The user denies what the system's permission prompt asks. */
    protected static void deny(Activity activity) throws InterruptedException {
        answer(activity, false);
    }

    private static void answer(Activity activity, boolean granted) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        int[] results = new int[request.requestedPermissions.length];
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // the prompt is closed, so the activity may ask again
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(500);
    }

    /**
     * Runs the main looper while background work (HTTP, BLE) goes on, advancing the clock by millis, and
     * runs the intent services the app starts, as Android would.
     */
    protected static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            runServices();
        }
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    static void runServices() {
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getComponent() == null) continue;
            try {
                Class<?> cls = Class.forName(service.getComponent().getClassName());
                if (DfuBaseService.class.isAssignableFrom(cls)) {
                    // its upload waits for GATT callbacks on the main looper: a worker thread, as Android gives it
                    IntentService dfu = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), service).create().get();
                    Intent work = service;
                    new Thread(() -> ReflectionHelpers.callInstanceMethod(dfu, "onHandleIntent",
                            ReflectionHelpers.ClassParameter.from(Intent.class, work))).start();
                } else if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls.asSubclass(IntentService.class), service).create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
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

    /** The view with this id in the dialog on top, else in the activity, once it is shown (waits up to 30 steps). */
    protected <T extends View> T view(int id) throws InterruptedException {
        for (int step = 0; ; step++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            T v = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView()
                    .findViewById(id);
            if (v != null && v.isShown()) return v;
            assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), step < 30);
            settle(1000);
        }
    }

    /** Checks what the user or the server sees once the app's background work has caught up (up to 30 steps). */
    protected static void eventually(Check check) throws Exception {
        for (int step = 0; step < 30; step++) {
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                settle(1000);
            }
        }
        check.run();
    }

    protected interface Check {
        void run() throws Exception;
    }

    protected String text(int id) throws InterruptedException {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tap(int id) throws InterruptedException {
        view(id).performClick();
        settle(1000);
    }

    protected void type(int id, String text) throws InterruptedException {
        ((EditText) view(id)).setText(text);
        settle(100);
    }

    /** Starts the app signed out and logs in on the login screen. */
    protected void logIn(String email, String password) throws InterruptedException {
        launch();
        tap(R.id.tvLogin);
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        tap(R.id.tvContinue);
    }

    /** The HTTP status the server stand-in answers: GET with a bearer token, or POST with a form. */
    protected static int serverStatus(String path, String bearer, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c.getResponseCode();
    }

    /** An account on the server stand-in, as if made on another phone. */
    protected static void account(String email, String password) throws IOException {
        serverStatus("register", null, "givenName=Ann&surname=Lee&email=" + email + "&password=" + password);
    }

    /** The key's settings, then its advanced settings as read from the device in range. */
    protected void advancedSettings() throws Exception {
        tap(activity.findViewById(R.id.vgContainer), "Settings");
        tap(R.id.tvAdvancedSettings);
        eventually(() -> assertEquals("Connected to Front gate", text(R.id.tvSubtitle)));
    }

    /** Developer mode as the developer menu stores it; the menu's password gate is not passed here. */
    protected static void developerMode() {
        new AccountPreferences(RuntimeEnvironment.getApplication()).setDeveloperMode(true);
    }

    /** The device settings' firmware row, "Download": the device's firmware is checked with the server. */
    protected void downloadFirmware() throws InterruptedException {
        tap(R.id.tvFirmwareUpdate);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Download", ((TextView) options.getChildAt(0)).getText().toString());
        options.performItemClick(options.getChildAt(0), 0, 0);
        settle(1000);
    }

    /** A request another phone sends to the server stand-in: a JSON body or none, a bearer token or none; the answer. */
    protected static JSONObject serverCall(String method, String path, String bearer, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** An account on the server stand-in with active devices (sn, name, ... on relay 1), set up on another phone; its token. */
    protected static String owner(String email, String password, String... snAndName) throws Exception {
        account(email, password);
        String token = serverCall("POST", "oauth/token", null, new JSONObject().put("grant_type", "password")
                .put("username", email).put("password", password)).getString("access_token");
        for (int i = 0; i < snAndName.length; i += 2) {
            String id = serverCall("POST", "device", token, new JSONObject().put("sn", snAndName[i])
                    .put("name", snAndName[i + 1]).put("relay", 1)).getJSONObject("data").getString("_id");
            serverCall("POST", "device/status/" + id, token, new JSONObject().put("relay", 1));
        }
        return token;
    }

    /** A data message from the server (key, value, ...), delivered as the messaging library and Android deliver it. */
    protected static void push(String... data) throws Exception {
        Bundle message = new Bundle();
        message.putString("google.message_id", "m" + ++messages);
        message.putString("from", "000000000000");
        for (int i = 0; i < data.length; i += 2) message.putString(data[i], data[i + 1]);
        deliver(new RemoteMessage(message).toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"));
    }

    /**
     * The library's receiver (or its token refresh) hands the event to its broadcast processor, which binds the
     * service that takes MESSAGING_EVENT; Android binds the app's messaging service.
     */
    protected static void deliver(Intent event) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ServiceInfo service = app.getPackageManager().resolveService(bind, 0).serviceInfo;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service.packageName, service.name),
                Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), bind).create().get()
                        .onBind(bind));
        Task<Integer> handed = new FcmBroadcastProcessor(app).process(event);
        eventually(() -> assertTrue(handed.isComplete()));
    }

    /** The image URL the app stores for the key of sn (relay 1): the device's image on the server, a JPEG. */
    protected static String storedImage(String sn) throws Exception {
        String url = new DeviceDatabaseHelper(RuntimeEnvironment.getApplication()).getDevice(sn, 1).getString("image");
        assertEquals(server.device(sn).get("image"), url);
        assertTrue(url.startsWith(server.baseUrl() + "images/"));
        try (InputStream in = new URL(url).openStream()) {
            byte[] jpeg = in.readAllBytes();
            assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        }
        return url;
    }

    protected static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
