/*
 * Sends server pushes to the app as the messaging library and Android would deliver them, then
 * checks the effects. push is called with alternating keys and values. deliver hands a raw Intent
 * to the app. eventually retries an assertion until the keychain view, the notification manager or
 * the test server shows the result. assertNotification reads a notification by id and checks its
 * channel, its title and text, and that its tap target ends at MainActivity.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Pushes from the server, delivered as the messaging library and Android deliver them. */
public class PushTest extends AppTest {

    @Test
    public void aRenamedDeviceShowsItsNewNameOnTheKeychain() throws Exception {
        String token = owner("olga.rename@example.com", "secret1", "A1B2C3D4E541", "Front door");
        logIn("olga.rename@example.com", "secret1");
        eventually(() -> assertTrue(textOf(view(R.id.vgContainer)).contains("Front door")));
        // renamed on the owner's other phone; the server tells this one
        String id = server.device("A1B2C3D4E541").get("_id").toString();
        // The server is updated first, so the push announces a name the server already holds.
        serverCall("POST", "device/edit/" + id + "/1", token, new JSONObject().put("name", "Garage"));
        push("action", "device_name_changed", "device_id", id, "relay", "1", "name", "Garage");

        eventually(() -> assertTrue(textOf(view(R.id.vgContainer)).contains("Garage")));
    }

    @Test
    public void guestKeyEventsAreNotified() throws Exception {
        // The two pushes that carry a device and a guest become notifications 91 and 92, titled
        // with the guest and with a text built from the device. The push with only a title and a
        // message becomes notification 9 with those texts.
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
        // The action the messaging library uses to hand the app a new registration token.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-ann-1"));

        // The account's pushTokens on the server must become exactly this one token.
        eventually(() -> assertEquals(List.of("token-ann-1"), server.account("ann.token@example.com").get("pushTokens")));
    }

    private static void assertNotification(int id, String title, String text, String channel) {
        Notification n = shadowOf(notifications()).getNotification(id);
        assertEquals(channel, n.getChannelId());
        // A content intent can hold a stack of intents; the last one is the screen a tap opens,
        // and it must be MainActivity.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The default "" lets a notification without text compare as an empty string.
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT, "")));
    }
}
