/*
 * Renders a home-screen tile for one stored device and keeps it updated. Each widget id maps to a
 * saved string of the form "address|relay". buildRemoteViews splits that string and reads the
 * connection state from the device manager. It looks up the name and image in the device database,
 * then sets the labels, colours, image and visibilities from that state and from a per-widget
 * column count kept in AccountPreferences. onAppWidgetOptionsChanged recomputes that column count
 * from the minimum width before rebuilding. updateWidget, called from onUpdate and by the
 * configure activity, pushes the views with a click PendingIntent to InstantOpenIntentService.
 */
package io.nold.keychain.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.transition.Transition;

import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.services.InstantOpenIntentService;
import io.nold.log.LogHelper;

/**
 * Implementation of App Widget functionality.
 */

public class KeyWidget extends AppWidgetProvider {

    /**
     * Expects deviceAddress to be null, empty or "address|relay" with an integer after the pipe. A
     * non-empty string without a pipe fails at the parse below. The result depends on the stored
     * column count, so callers that change it must store it first.
     */
    public static RemoteViews buildRemoteViews(Context context, String deviceAddress, int appWidgetId) {
        LogHelper.logInfo(KeyWidget.class, "updateAppWidget deviceAddress: %s", deviceAddress);
        // Construct the RemoteViews object
        RemoteViews views;

        views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Returns before any click action is set, so an unmapped widget gets the bare layout only.
        if (null == deviceAddress || deviceAddress.isEmpty())
            return views;

        Intent i = new Intent(context, InstantOpenIntentService.class);
        // Every PendingIntent here uses request code 0, and extras are ignored when intents are
        // compared. The per-widget action keeps each widget's intent distinct, so
        // FLAG_UPDATE_CURRENT cannot overwrite another widget's extras.
        i.setAction( String.valueOf(appWidgetId));
        i.putExtra("appWidgetId", appWidgetId);
        i.putExtra("device_address", deviceAddress);
        final int flags;
        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pi = PendingIntent.getService(context,
                0, i, flags);
        views.setOnClickPendingIntent( R.id.full_widget, pi);


        // split takes a regex, so the pipe is escaped. For example, "AA:BB|2" gives the address
        // "AA:BB" and relay 2.
        String[] data = deviceAddress.split("\\|");
        deviceAddress = data[0];
        int relay = Integer.parseInt(data[1]);

        String statusText = "";
        int state = -1;
        int filterState = 0;
        // Catches a stored value such as "|1", whose address part is empty after the split.
        if (null == deviceAddress || deviceAddress.isEmpty())
            return views;

        state = App.getInstance().getDeviceManager().getDeviceState(deviceAddress );
        AccountPreferences appPref = new AccountPreferences(context);

        DeviceDatabaseHelper db = new DeviceDatabaseHelper(App.getInstance());
        // A device is identified by its address together with its relay, so the same address can
        // appear under several relays.
        Bundle device = db.getDevice(deviceAddress, relay);
        // Closed right after the single lookup; the returned Bundle is used from here on.
        db.close();

        String deviceName = AppUtils.getString(device, "device_name", null);

        // A null name means no row matches this address and relay. The tile is labelled as deleted
        // and greyed out.
        if (deviceName == null) {
            //Device was deleted from database
            deviceName = context.getResources().getString(R.string.widget_deleted);
            int colorGrey = ContextCompat.getColor(context, R.color.border);

            views.setImageViewResource(R.id.noldLogo1, R.drawable.ic_icon_key_expired);
            views.setImageViewResource(R.id.noldLogo2, R.drawable.ic_icon_key_expired);

            views.setTextColor(R.id.ivKeyName, colorGrey);
            views.setTextColor(R.id.ivKeyName2, colorGrey);
            views.setTextColor(R.id.ivKeyName3, colorGrey);
        }

        // All three labels get the name; the column checks below decide which of them show.
        views.setTextViewText(R.id.ivKeyName, deviceName);
        views.setTextViewText(R.id.ivKeyName2, deviceName);
        views.setTextViewText(R.id.ivKeyName3, deviceName);

        String image = AppUtils.getString(device, "image", null);

        if (null == image || image.isEmpty()) {
            // With no image, the third label shows only in a one-column widget.
            if (appPref.getColumns(appWidgetId) < 2) views.setViewVisibility(R.id.ivKeyName3, View.VISIBLE);
            else views.setViewVisibility(R.id.ivKeyName3, View.GONE);
        } else {
            // The target pushes the loaded bitmap into ivIcon of this widget id itself; the
            // override only delegates to super.
            AppWidgetTarget awt = new AppWidgetTarget(context, R.id.ivIcon, views, appWidgetId) {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                    super.onResourceReady(resource, glideAnimation);
                }
            };

            RequestOptions options = new RequestOptions()
                    .override(300, 300)
                    .placeholder(R.drawable.rect_lightgrey_rounded)
                    .error(R.drawable.rect_lightgrey_rounded);
            RequestOptions cardOptions = RequestOptions.bitmapTransform(new RoundedCorners(14));

            // Loading is asynchronous, so the image usually arrives after this method has returned
            // and updated the widget.
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(image)
                    .apply(options)
                    .apply(cardOptions)
                    .into(awt);
        }

        LogHelper.logInfo(KeyWidget.class, "updateAppWidget state: %s", state);

        // The three checks are independent. Any other state, including the initial -1, leaves an
        // empty status and filterState 0, which hides both the filter and the indicator.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            statusText = "";
            filterState = 1;
        }
        if (state == BluetoothProfile.STATE_CONNECTING) {
            statusText = "Connecting...";
            filterState = 1;
        }
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            statusText = "";
            filterState = 0;
        }


        // Only the connecting state sets a status text, so the loading indicator shows only then.
        if (statusText.isEmpty()) {
            views.setViewVisibility(R.id.ivFilter, View.GONE);
            views.setViewVisibility(R.id.loading_indicator, View.GONE);
        } else {
            views.setViewVisibility(R.id.ivFilter, View.VISIBLE);
            views.setViewVisibility(R.id.loading_indicator, View.VISIBLE);
        }

        // Overrides the ivFilter visibility set just above. ivFilter follows filterState and the
        // loading indicator follows statusText. Connecting shows both; connected shows only ivFilter.
        if (filterState == 1) {
            views.setViewVisibility(R.id.ivFilter, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.ivFilter, View.GONE);
        }

        // Fewer than 3 columns show the vgKeyName2 group, and 3 or more show vgKeyName. For
        // example, a stored count of 2 selects vgKeyName2.
        if (appPref.getColumns(appWidgetId) < 3) {
            views.setViewVisibility(R.id.vgKeyName, View.GONE);
            views.setViewVisibility(R.id.vgKeyName2, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.vgKeyName, View.VISIBLE);
            views.setViewVisibility(R.id.vgKeyName2, View.GONE);
            
        }

        int size = appPref.getColumns(appWidgetId);
        LogHelper.logInfo(KeyWidget.class, "WIDGET-getsize" + size);

        return views;
    }

    /**
     * Reads the saved mapping, builds the views and pushes them to the host for one widget id.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        AccountPreferences appPref = new AccountPreferences(context);
        String deviceAddress = appPref.getDeviceAddressByWidget(appWidgetId);
        LogHelper.logInfo(KeyWidget.class, "updateAppWidget appWidgetId:%d, deviceAddress: %s", appWidgetId, deviceAddress);

        // Drops an empty mapping but still goes on to push the bare layout.
        if (null == deviceAddress || deviceAddress.isEmpty())
            new AccountPreferences(context).removeAppWidgetId(appWidgetId);


        // Construct the RemoteViews object
        RemoteViews views = buildRemoteViews(context, deviceAddress, appWidgetId);


        // Repeats the click intent from buildRemoteViews, replacing it. It also gives an unmapped
        // widget a click action that buildRemoteViews skips.
        Intent i = new Intent(context, InstantOpenIntentService.class);
        i.setAction( String.valueOf(appWidgetId));
        i.putExtra("appWidgetId", appWidgetId);
        i.putExtra("device_address", deviceAddress);

        final int flags;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pi = PendingIntent.getService(context,
                0, i, flags);
        views.setOnClickPendingIntent( R.id.full_widget, pi);



        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }


    // Number of columns that fit into the given minimum widget width
    private static int calculateCellCount(int size) {
        // Finds the smallest count n from 2 up with n*70-30 at least size, then returns n-1. Width
        // 110 gives 1, 180 gives 2 and 250 gives 3; any width up to 110, including a missing 0,
        // gives 1.
        int cellCount = 2;
        while (cellCount * 70 - 30 < size) {
            cellCount++;
        }
        return cellCount - 1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.logInfo(getClass(), "WIDGET-onReceive test-" + intent);

        // Dispatch to onUpdate, onDeleted and the other callbacks happens inside super, between
        // the two log lines.
        super.onReceive(context, intent);

        LogHelper.logInfo(getClass(), "WIDGET-onReceive test-" + intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A missing width option reads as 0, which maps to one column.
        Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        AccountPreferences appPref = new AccountPreferences(context);
        String deviceAddress = appPref.getDeviceAddressByWidget(appWidgetId);
        LogHelper.logInfo(KeyWidget.class, "updateAppWidget appWidgetId:%d, deviceAddress: %s", appWidgetId, deviceAddress);

        // Stored before building because buildRemoteViews reads the column count back for this
        // widget.
        appPref.setColumns(appWidgetId, calculateCellCount(minWidth));
        RemoteViews views = buildRemoteViews(context, deviceAddress, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Removes each deleted widget's saved mapping so it no longer refers to a device.
            new AccountPreferences(context).removeAppWidgetId(appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LogHelper.logInfo(getClass(), "WIDGET-onUpdate");
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
