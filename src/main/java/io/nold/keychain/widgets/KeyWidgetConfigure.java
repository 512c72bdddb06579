/*
 * Lets the user pick which device a newly placed widget opens, then saves that choice and returns
 * the widget id to the host. Devices are read once from the database and shown as radio buttons
 * whose ids 1 to n match their position in the array. The Add button maps the checked id back to a
 * device and stores "address|relay" under the widget id. It then renders the widget through
 * KeyWidget.updateWidget and finishes with RESULT_OK. The result is set to cancelled first, so
 * leaving early or launching without a widget id reports a cancelled setup.
 */
package io.nold.keychain.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.log.LogHelper;

public class KeyWidgetConfigure extends Activity  {
    private AppWidgetManager appWidgetManager;
    private RemoteViews widgetViews;

    private Button addButton;

    /**
     * Stays invalid when the launch intent carries no widget id, which ends the activity below.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * 0 means nothing is checked; button ids start at 1.
     */
    int selectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if they gave us an intent without the widget id, just bail.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configure);

        appWidgetManager = AppWidgetManager.getInstance(this);
        widgetViews = new RemoteViews(getPackageName(), R.layout.widget);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Finishes with the cancelled result already set.
        if (this.mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        DeviceDatabaseHelper db = new DeviceDatabaseHelper(KeyWidgetConfigure.this);
        // The same array is read again by the click handler, so button ids and array positions
        // stay in step.
        Bundle[] devices = db.getAllDevices();
        db.close();

        RadioGroup rgDeviceList = findViewById(R.id.rgDeviceList);
        rgDeviceList.removeAllViews();

        int index = 1;
        for (Bundle device : devices) {
            String device_name = AppUtils.getString(device,"device_name", null);

            RadioButton radioButton = new RadioButton(this);
            // Ids follow array order from 1, which lets the handler find a device by counting
            // positions.
            radioButton.setId(index++);
            radioButton.setText(device_name);
            radioButton.setBackground(ContextCompat.getDrawable(this, R.drawable.rect_white));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.settings_row));
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.settings_row_padding), 0,
                    getResources().getDimensionPixelSize(R.dimen.settings_row_padding), getResources().getDimensionPixelSize(R.dimen.settings_row_margin));

            radioButton.setLayoutParams(layoutParams);
            rgDeviceList.addView(radioButton);
        }

        rgDeviceList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                LogHelper.logInfo(getClass(), "savewidgetaddressshit " + id);
                // Holds the checked button's id, which equals the device's 1-based position.
                selectedIndex = id;
            }
        });

        addButton = findViewById(R.id.btAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = KeyWidgetConfigure.this;
                LogHelper.logInfo(getClass(), "savewidgetaddressshitclick " + selectedIndex);
                // Does nothing until a device is checked.
                if (selectedIndex > 0) {

                    LogHelper.logInfo(getClass(), "savewidgetaddressshit " + selectedIndex);
                    String address = "";
                    String nameOfSelected = "";
                    int relay = 0;
                    int countIndex = 1;
                    for (Bundle device : devices) {
                        LogHelper.logInfo(getClass(), "savewidgetaddressshitindex " + countIndex);
                        // Ids are unique, so exactly one position matches a checked id.
                        if (countIndex == selectedIndex) {
                            nameOfSelected  = AppUtils.getString(device,"device_name", null);
                            relay  = AppUtils.getInt(device,"relay", 0);
                            address  = AppUtils.getString(device,"device_address", null);
                            LogHelper.logInfo(getClass(), "savewidgetaddressshitindexfound " + nameOfSelected);
                        }
                        countIndex++;
                    }

                    // A device without a stored address leaves the activity open and saves
                    // nothing.
                    if (address != null && !address.isEmpty()) {
                        widgetViews.setTextViewText(R.id.ivKeyName, nameOfSelected);

                        // The form that KeyWidget.buildRemoteViews splits: address "AA:BB" with
                        // relay 1 becomes "AA:BB|1".
                        String addressToSave = address + "|" + relay;
                        LogHelper.logInfo(getClass(), "savewidgetaddressshit " + addressToSave);
                        // Saved before updateWidget, which looks the address up by widget id.
                        App.getInstance().getSettingsHelper().addAppWidgetId(addressToSave, mAppWidgetId);
                        KeyWidget.updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                        // Make sure we pass back the original appWidgetId
                        Intent resultValue = new Intent();
                        // The host matches the result to the widget being placed by this id.
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        setResult(RESULT_OK, resultValue);
                        finish();
                    }
                }
            }
        });
    }
}
