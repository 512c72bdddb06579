/*
 * Drives the keychain screen from sign-in to the door's relay. Each test registers a BLE device
 * with BleStandIn, or leaves it out to stay out of range, and makes an account on the test server
 * its owner through owner. It then signs that account in with signIn, which launches MainActivity,
 * and acts on the first key card. Asynchronous scans, connections and server calls are given time
 * with settle after each action. The checks then read relay 1 of the device, the row's texts or
 * the latest toast. The helpers row, key and text all read the first child of the recycler view,
 * so each test sets up a single key.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stormpath.sdk.Stormpath;
import com.stormpath.sdk.StormpathCallback;
import com.stormpath.sdk.models.StormpathError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import standin.BleDevice;

/** Opening a door from the keychain screen, through the BLE device stand-in and the backend stand-in. */
public class OpenDoorTest extends AppTest {

    @Test
    public void tapOpensTheDoorAndASecondTapClosesIt() throws Exception {
        // Adding the device to BleStandIn is what lets a scan find it; its address also becomes
        // the serial number owner registers on the server.
        BleDevice door = BleStandIn.add(new BleDevice("AA:BB:CC:DD:EE:01", MASTER, PUK, PIN));
        owner("tap@example.com", door, PIN, "Front door");
        MainActivity activity = signIn("tap@example.com");
        assertEquals("Front door", text(activity, R.id.tvName));

        // A tap toggles the door: relay 1 goes from 0 to 1 and the second subline reads open, and
        // the next tap brings both back.
        key(activity).performClick();
        settle(2000);
        assertEquals(1, door.relayState(1));
        assertEquals("Connected", text(activity, R.id.tvSubline1));
        assertEquals("open", text(activity, R.id.tvSubline2));

        key(activity).performClick();
        settle(2000);
        assertEquals(0, door.relayState(1));
        assertEquals("closed", text(activity, R.id.tvSubline2));
    }

    @Test
    public void longPressOpensTheDoor() throws Exception {
        BleDevice door = BleStandIn.add(new BleDevice("AA:BB:CC:DD:EE:02", MASTER, PUK, PIN));
        owner("hold@example.com", door, PIN, "Garage");
        MainActivity activity = signIn("hold@example.com");

        // performLongClick returns true only when a long-click listener handled the press, so this
        // also checks that the card has one.
        assertTrue(key(activity).performLongClick());
        settle(2000);
        assertEquals(1, door.relayState(1));
        assertEquals("open", text(activity, R.id.tvSubline2));
    }

    @Test
    public void aDoorThatRefusesTheCodeShowsWrongCode() throws Exception {
        // The device is built with a code other than PIN while the server is given PIN, so the
        // code the app sends does not match the device's.
        BleDevice door = BleStandIn.add(new BleDevice("AA:BB:CC:DD:EE:03", MASTER, PUK,
                "303132333435363738393A3B3C3D3E3F"));
        owner("wrong@example.com", door, PIN, "Back door");
        MainActivity activity = signIn("wrong@example.com");

        key(activity).performClick();
        settle(2000);
        // After the refusal the relay stays at 0 and the first subline falls back to Not
        // connected.
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertEquals(0, door.relayState(1));
        assertEquals("Not connected", text(activity, R.id.tvSubline1));
    }

    @Test
    public void noDoorAnsweringBeforeTheScanTimeOutShowsCantFind() throws Exception {
        // Never passed to BleStandIn.add, so no scan can find this address.
        BleDevice away = new BleDevice("AA:BB:CC:DD:EE:04", MASTER, PUK, PIN); // not in range
        owner("away@example.com", away, PIN, "Shed");
        MainActivity activity = signIn("away@example.com");

        key(activity).performClick();
        // At 9 s the toast must not be there yet and at 11 s it must be, which places the scan
        // timeout between those two waits.
        settle(9000);
        assertFalse("Can't find Shed".equals(ShadowToast.getTextOfLatestToast()));
        settle(2000);
        assertEquals("Can't find Shed", ShadowToast.getTextOfLatestToast());
        // No GATT connection may have been opened to the address, neither for the scan nor after
        // it.
        assertTrue(shadowOf(remote(away)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void anExpiredGuestKeyIsRefusedBeforeAnyConnection() throws Exception {
        BleDevice door = BleStandIn.add(new BleDevice("AA:BB:CC:DD:EE:05", MASTER, PUK, PIN));
        String token = owner("lend@example.com", door, PIN, "Cabin");
        // The owner's first device supplies the server id that the invite path needs.
        String deviceId = serverCall("GET", "devices", token, null).getJSONArray("data")
                .getJSONObject(0).getString("_id");
        // This first activity only redeems the key; the second launch is the one the test taps.
        MainActivity first = launch().get(); // the guest's app redeems a key that ends in 5 s
        // The key starts an hour before its end, so it is valid when redeemed and for about 5 s
        // after.
        OffsetDateTime end = OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(5);
        JSONObject restriction = new JSONObject().put("mode", "range")
                .put("start", end.minusHours(1).toString()).put("end", end.toString());
        // The invite's reply carries the guestID, invitationCode and keyID that acceptKey takes.
        JSONObject invite = serverCall("POST", "guests/invite/" + deviceId + "/1", token,
                new JSONObject().put("guests", new JSONArray().put(new JSONObject().put("email", "guest@example.com")
                        .put("name", "Guest"))).put("restriction", restriction)).getJSONArray("data").getJSONObject(0);

        first.acceptKey(invite.getString("guestID"), invite.getString("invitationCode"), invite.getString("keyID"));
        settle(1000);
        MainActivity activity = launch().get(); // the guest opens the app while the key is valid
        settle(1000);
        // Sleeps on the real clock until 500 ms past the key's end. If 3200 ms have passed since
        // end was computed, this sleeps 5000 - 3200 + 500 = 2300 ms; Math.max keeps the wait at
        // zero if the end has already passed.
        Thread.sleep(Math.max(0, end.toInstant().toEpochMilli() - System.currentTimeMillis() + 500));

        key(activity).performClick(); // the key's end has passed
        settle(2000);
        assertEquals("Key expired", ShadowToast.getTextOfLatestToast());
        // No GATT connection and no relay change: the key is turned down before the app reaches
        // the device.
        assertTrue(shadowOf(remote(door)).getBluetoothGatts().isEmpty());
        assertEquals(0, door.relayState(1));
    }

    @Test
    public void theClickSoundAndVibrationFollowTheSettings() throws Exception {
        BleDevice door = BleStandIn.add(new BleDevice("AA:BB:CC:DD:EE:06", MASTER, PUK, PIN));
        owner("click@example.com", door, PIN, "Gate");
        MainActivity activity = signIn("click@example.com");
        // The private soundPool field is read through reflection so its shadow can report which
        // resources were played.
        SoundPool sounds = ReflectionHelpers.getField(App.getInstance(), "soundPool");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        key(activity).performClick(); // sound and vibration are off by default
        settle(2000);
        assertEquals(1, door.relayState(1));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.satisfying_click));
        assertFalse(shadowOf(vibrator).isVibrating());
        // Puts relay 1 back to 0, so the tap after the settings change opens it again.
        key(activity).performClick(); // closed again
        settle(2000);

        activity.findViewById(R.id.keychainLogo).performClick(); // the settings screen
        settle(500);
        // Both switches are off at this point, so one click on each turns it on.
        activity.findViewById(R.id.swSound).performClick();
        activity.findViewById(R.id.swVibrate).performClick();
        // Leaves the settings screen so the keychain card can be tapped again.
        activity.onBackPressed();
        settle(500);

        key(activity).performClick();
        settle(2000);
        assertEquals(1, door.relayState(1));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.satisfying_click));
        // With vibration on, an opening vibrates for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aPoolModeDoorOpensWhileHeldAndClosesOnRelease() throws Exception {
        BleDevice pool = BleStandIn.add(new BleDevice("AA:BB:CC:DD:EE:07", MASTER, PUK, PIN)
                .relay(1, 0, 3000, 1) // pulse relay, 30 s pulse, pool mode
                .sensor(1, 1)); // the input a pool device reads as low battery
        owner("pool@example.com", pool, PIN, "Pool");
        MainActivity activity = signIn("pool@example.com");

        // Unlike a normal door, a tap on a pool device leaves relay 1 alone and starts
        // PoolActivity instead.
        key(activity).performClick();
        settle(2000);
        assertEquals(0, pool.relayState(1)); // a tap only brings up the pool screen
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PoolActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is only recorded, so the pool screen is built and set up from it by
        // hand.
        Activity screen = Robolectric.buildActivity(PoolActivity.class, started).setup().get();
        settle(200);
        assertEquals("Pool", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Low battery", ((TextView) screen.findViewById(R.id.tvSubtitle)).getText().toString());

        View button = screen.findViewById(R.id.ivButtonGreen);
        // Relay 1 follows the finger: ACTION_DOWN sets it to 1 and ACTION_UP sets it back to 0.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        settle(2000);
        assertEquals(1, pool.relayState(1));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        settle(2000);
        assertEquals(0, pool.relayState(1));

        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN)); // held again, then the system takes the gesture
        settle(2000);
        assertEquals(1, pool.relayState(1));
        // ACTION_CANCEL has to release the relay just as ACTION_UP does.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL));
        settle(2000);
        assertEquals(0, pool.relayState(1));
    }

    @Test
    public void refreshShowsTheKeysTheAccountHoldsNow() throws Exception {
        BleDevice door = BleStandIn.add(new BleDevice("AA:BB:CC:DD:EE:08", MASTER, PUK, PIN));
        String token = owner("sync@example.com", door, PIN, "Office");
        MainActivity activity = signIn("sync@example.com");
        String deviceId = serverCall("GET", "devices", token, null).getJSONArray("data")
                .getJSONObject(0).getString("_id");
        // The rename goes straight to the server, so the keychain keeps showing Office until it is
        // refreshed.
        serverCall("POST", "device/edit/" + deviceId + "/1", token, new JSONObject().put("name", "Meeting room"));

        activity.findViewById(R.id.ivRefresh).performClick();
        settle(2000);
        assertEquals("Meeting room", text(activity, R.id.tvName));
        key(activity).performClick();
        settle(2000);
        assertEquals(1, door.relayState(1));
    }

    /** An account owning the device, active as the app leaves it after adding it; returns its token. */
    private static String owner(String email, BleDevice device, String pin, String name) throws Exception {
        // The serial is the address without colons, for example AA:BB:CC:DD:EE:01 becomes
        // AABBCCDDEE01.
        String sn = device.address().replace(":", "");
        server.registerFactoryDevice(sn, MASTER, PUK, pin);
        // Uses the same fixed password "secret12" that signIn logs in with.
        return owner(email, "secret12", sn, name);
    }

    /** Signs in with the app's sign-in library, then starts the app, which loads the account's keys. */
    private MainActivity signIn(String email) throws Exception {
        // A one-element array lets the anonymous callback set a flag the method can read.
        boolean[] done = {false};
        Stormpath.login(email, "secret12", new StormpathCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                done[0] = true;
            }

            @Override
            public void onFailure(StormpathError error) {
                // A failed login fails the test from inside the callback.
                throw new AssertionError(error.message());
            }
        });
        // Waits up to 50 rounds of settle(100), about 5 s, and then goes on to launch even if the
        // login has not finished.
        for (int i = 0; i < 50 && !done[0]; i++) settle(100);
        MainActivity activity = launch().get();
        settle(500);
        return activity;
    }

    /** The card of the first key on the keychain screen. */
    private static View key(Activity activity) {
        return row(activity).findViewById(R.id.cardView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) row(activity).findViewById(id)).getText().toString();
    }

    private static View row(Activity activity) {
        // getChildAt(0) is the first attached row view; it is null while the list has no rows, and
        // the callers then fail with a NullPointerException.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0);
    }

    private static android.bluetooth.BluetoothDevice remote(BleDevice device) {
        // The adapter's device for the address gives access to its shadow, which lists the GATT
        // connections opened to it.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address());
    }

    private static MotionEvent touch(int action) {
        // The down time and the event time are both now, at point (10, 10) with no meta state.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }
}
