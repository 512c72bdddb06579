/*
 * Tests the key widget from end to end: launchOwnerNear gives an owner account with one device
 * nearby, Robolectric's ShadowAppWidgetManager hosts a widget, the configure activity ties the
 * widget to a key, and a tap on the widget starts InstantOpenIntentService. Robolectric does not
 * run started services by itself, so the test reads the started intent and runs the service by
 * hand. The second test shows what a widget shows when its saved key matches no stored device.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.services.InstantOpenIntentService;
import io.nold.keychain.widgets.KeyWidget;
import io.nold.keychain.widgets.KeyWidgetConfigure;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.BleDevice;

/** J6 the widget's configuration, J33 the key widget, J29 a tap on it (InstantOpenIntentService). */
public class WidgetTest extends AppTest {

    @Test
    public void aConfiguredWidgetOpensItsDoorAndShowsItConnected() throws Exception {
        // The returned device is kept so that the relay state can be read after the tap.
        BleDevice door = launchOwnerNear("widget@example.com", "AABBCCDDEE31", "Porch");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(KeyWidget.class, R.layout.widget); // the user drops a key widget

        Activity configure = configure(id);
        // The owner has a single device, so its key is the first radio button.
        RadioButton key = (RadioButton) ((RadioGroup) configure.findViewById(R.id.rgDeviceList)).getChildAt(0);
        assertEquals("Porch", key.getText().toString());
        key.performClick();
        configure.findViewById(R.id.btAdd).performClick();
        settle(500);
        // A configure activity must end with RESULT_OK and the widget's id in the result, or the
        // host removes the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.isFinishing());
        // The widget is stored under the MAC address in colon form plus "|" and the relay number:
        // AABBCCDDEE31 on relay 1 gives "AA:BB:CC:DD:EE:31|1".
        assertEquals("AA:BB:CC:DD:EE:31|1", new AccountPreferences(configure).getDeviceAddressByWidget(id));
        assertEquals("Porch", text(widgets.getViewFor(id), R.id.ivKeyName));

        widgets.getViewFor(id).findViewById(R.id.full_widget).performClick(); // the host sends the tap's PendingIntent
        // getNextStartedService returns the intent that the click's PendingIntent started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InstantOpenIntentService.class.getName(), started.getComponent().getClassName());
        IntentServiceController<InstantOpenIntentService> service =
                Robolectric.buildIntentService(InstantOpenIntentService.class, started).create();
        // handleIntent runs the service's work on the test thread; destroy then ends the service.
        service.handleIntent().destroy();
        settle(2000);

        // After the open, relay 1 of the device reports state 1.
        assertEquals(1, door.relayState(1));
        // ivFilter becomes visible once the key shows as connected.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.ivFilter).getVisibility());
    }

    @Test
    public void aWidgetOfAKeyThatIsGoneShowsDeleted() throws Exception {
        launchOwnerNear("widget.gone@example.com", "AABBCCDDEE33", "Shed");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(KeyWidget.class, R.layout.widget);
        // The widget is tied to an address ending in 99, while the only stored device ends in 33,
        // so no device matches the key.
        new AccountPreferences(RuntimeEnvironment.getApplication()).addAppWidgetId("AA:BB:CC:DD:EE:99|1", id);

        // Updating the widgets for a key with no device turns its name into "Deleted".
        App.getInstance().updateWidgets("AA:BB:CC:DD:EE:99", 1);

        assertEquals("Deleted", text(widgets.getViewFor(id), R.id.ivKeyName));
    }

    /** What the launcher starts for a new widget. */
    private static Activity configure(int id) throws InterruptedException {
        // This is the intent a launcher sends for a new widget; setup takes the activity through
        // create, start and resume.
        Activity configure = Robolectric.buildActivity(KeyWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        // Gives the device list time to fill before the test reads it.
        settle(200);
        return configure;
    }

    /**
     * ivKeyName is read as a TextView, so the cast must match the layout.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
