package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.RemoteMessage;

import io.nold.keychain.helpers.AccountPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.BleDevice;

/** Pushes from the server, delivered as the messaging library and Android deliver them. */
public class PushTest extends AppTest {
    private static final String MASTER = "000102030405060708090A0B0C0D0E0F";
    private static final String PUK = "101112131415161718191A1B1C1D1E1F";
    private static final String PIN = "202122232425262728292A2B2C2D2E2F";
    private static int messages;

    /** Android binds the app's service that takes MESSAGING_EVENT when the messaging library asks for it. */
    @Before
    public void bindableMessagingService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ServiceInfo service = app.getPackageManager().resolveService(bind, 0).serviceInfo;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service.packageName, service.name),
                Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), bind).create().get()
                        .onBind(bind));
    }

    /** The next test is a new process: the library's binding to the messaging service ends with this one. */
    @After
    public void unbindMessagingService() {
        FcmBroadcastProcessor.reset();
    }

    @Test
    public void aRenamedDeviceShowsItsNewNameOnTheKeychain() throws Exception {
        String token = owner("olga.rename@example.com", "secret1", "A1B2C3D4E541", "Front door");
        logIn("olga.rename@example.com", "secret1");
        eventually(() -> assertTrue(textOf(view(R.id.vgContainer)).contains("Front door")));
        // renamed on the owner's other phone; the server tells this one
        String id = server.device("A1B2C3D4E541").get("_id").toString();
        serverCall("POST", "device/edit/" + id + "/1", token, new JSONObject().put("name", "Garage"));
        push("action", "device_name_changed", "device_id", id, "relay", "1", "name", "Garage");

        eventually(() -> assertTrue(textOf(view(R.id.vgContainer)).contains("Garage")));
    }

    @Test
    public void guestKeyEventsAreNotified() throws Exception {
        push("action", "guest_key_downloaded", "title", "Key accepted", "message", "", "avatar", "",
                "device", "Front door", "guest", "Gus");
        push("action", "guest_key_connected", "title", "Key used", "message", "", "avatar", "",
                "device", "Back door", "guest", "Gus");
        push("action", "guest_key_tried", "title", "Key refused", "message", "Gus tried an expired key");

        eventually(() -> assertEquals(3, notifications().getActiveNotifications().length));
        assertNotification(91, "Gus", "accepted your key to Front door", "nold_activity_channel");
        assertNotification(92, "Gus", "used your key to Back door", "nold_activity_channel");
        assertNotification(9, "Key refused", "Gus tried an expired key", "nold_activity_channel");
    }

    @Test
    public void aNewMessagingTokenIsSentToTheServer() throws Exception {
        account("ann.token@example.com", "secret1");
        logIn("ann.token@example.com", "secret1");
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-ann-1"));

        eventually(() -> assertEquals(List.of("token-ann-1"), server.account("ann.token@example.com").get("pushTokens")));
    }

    @Test
    public void theGatewayOpensTheDoorOnARemoteRequest() throws Exception {
        BleDevice door = gateway("olga.remote@example.com", "AA:BB:CC:DD:EE:51");
        String id = server.device("AABBCCDDEE51").get("_id").toString();
        push("action", "remote_connect", "time", utc(0), "device_id", id, "relay", "1", "signature", "sig-51",
                "sn", "AABBCCDDEE51");

        eventually(() -> assertEquals(1, door.relayState(1)));
        assertNotification(11, "Gateway connected", "", "nold_gateway_channel");
        eventually(() -> assertEquals("success", serverCall("GET", "gateway/remote_connect/" + id + "/1",
                token("olga.remote@example.com"), null).getString("status")));
    }

    @Test
    public void aRemoteRequestOlderThanFifteenSecondsIsIgnored() throws Exception {
        BleDevice door = gateway("olga.late@example.com", "AA:BB:CC:DD:EE:52");
        String id = server.device("AABBCCDDEE52").get("_id").toString();
        push("action", "remote_connect", "time", utc(-20), "device_id", id, "relay", "1", "signature", "sig-52",
                "sn", "AABBCCDDEE52");
        settle(3000);

        assertEquals(0, door.relayState(1));
        assertEquals(0, notifications().getActiveNotifications().length);
        assertEquals("fail", serverCall("GET", "gateway/remote_connect/" + id + "/1",
                token("olga.late@example.com"), null).getString("status"));
    }

    @Test
    public void theGatewayReportsTheDoorSensorAndAnswersHealthChecks() throws Exception {
        BleDevice door = gateway("olga.status@example.com", "AA:BB:CC:DD:EE:53");
        String id = server.device("AABBCCDDEE53").get("_id").toString();
        push("action", "remote_status", "device_id", id, "relay", "1", "signature", "sig-53", "sn", "AABBCCDDEE53");
        push("action", "remote_ping");

        String token = token("olga.status@example.com");
        eventually(() -> assertEquals("success",
                serverCall("GET", "gateway/remote_status/" + id + "/1", token, null).getString("status")));
        assertEquals(0, serverCall("GET", "gateway/remote_status/" + id + "/1", token, null)
                .getJSONObject("data").getInt("status"));
        assertEquals(0, door.relayState(1));
        assertNotification(12, "Gateway status", "", "nold_gateway_channel");
        assertNotification(13, "Gateway health", "", "nold_gateway_health_channel");
    }

    /**
     * An owner's phone made the account's gateway (with the messaging token it had then), signed in, its
     * device in range.
     */
    private BleDevice gateway(String email, String address) throws Exception {
        BleDevice door = BleStandIn.add(new BleDevice(address, MASTER, PUK, PIN));
        server.registerFactoryDevice(address.replace(":", ""), MASTER, PUK, PIN);
        owner(email, "secret1", address.replace(":", ""), "Front door");
        logIn(email, "secret1");
        eventually(() -> assertTrue(textOf(view(R.id.vgContainer)).contains("Front door")));
        new AccountPreferences(RuntimeEnvironment.getApplication()).setGatewayAndSync(true, "token-gateway");
        eventually(() -> assertEquals(List.of("token-gateway"), server.account(email).get("gateways")));
        return door;
    }

    private static String token(String email) throws Exception {
        return serverCall("POST", "oauth/token", null, new JSONObject().put("grant_type", "password")
                .put("username", email).put("password", "secret1")).getString("access_token");
    }

    /** The time a request is sent, seconds from now, as the server writes it. */
    private static String utc(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /** A data message from the server: key, value, ... */
    private static void push(String... data) throws Exception {
        Bundle message = new Bundle();
        message.putString("google.message_id", "m" + ++messages);
        message.putString("from", "000000000000");
        for (int i = 0; i < data.length; i += 2) message.putString(data[i], data[i + 1]);
        deliver(new RemoteMessage(message).toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"));
    }

    /** The library's receiver (or its token refresh) hands the event to its broadcast processor, which binds the service. */
    private static void deliver(Intent event) throws Exception {
        Task<Integer> handed = new FcmBroadcastProcessor(RuntimeEnvironment.getApplication()).process(event);
        eventually(() -> assertTrue(handed.isComplete()));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void assertNotification(int id, String title, String text, String channel) {
        Notification n = shadowOf(notifications()).getNotification(id);
        assertEquals(channel, n.getChannelId());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT, "")));
    }
}
