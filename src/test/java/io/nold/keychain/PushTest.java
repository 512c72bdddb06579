package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Pushes from the server, delivered as the messaging library and Android deliver them. */
public class PushTest extends AppTest {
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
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
        assertNotification(91, "Gus", "accepted your key to Front door");
        assertNotification(92, "Gus", "used your key to Back door");
        assertNotification(9, "Key refused", "Gus tried an expired key");
    }

    @Test
    public void aNewMessagingTokenIsSentToTheServer() throws Exception {
        account("ann.token@example.com", "secret1");
        logIn("ann.token@example.com", "secret1");
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-ann-1"));

        eventually(() -> assertEquals(List.of("token-ann-1"), server.account("ann.token@example.com").get("pushTokens")));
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

    private static void assertNotification(int id, String title, String text) {
        Notification n = shadowOf(notifications()).getNotification(id);
        assertEquals("nold_activity_channel", n.getChannelId());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
