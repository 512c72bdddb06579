/*
 * Binds an array of key records, each a Bundle with device address, relay, owner flag, owner id
 * and image URL, to swipeable card rows in a RecyclerView. For each row, updateKeyView merges the
 * per-key settings stored in AccountPreferences with the live BLE connection state from BleManager
 * to set the access text, status icon, connection lines, open/closed switch, spinner and image.
 * bindKey runs updateKeyView first, because that call stores the record Bundle as the view tag,
 * and then attaches shared listeners that read the Bundle back from whichever view fires. Card
 * taps and long presses call MainActivity directly. The settings, share and delete buttons send
 * local broadcasts that carry the key id and the Bundle.
 */
package io.nold.keychain.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.Transformation;

import io.nold.ble.BleManager;
import io.nold.ble.KeyId;
import io.nold.log.LogHelper;
import io.nold.keychain.App;
import io.nold.keychain.MainActivity;
import io.nold.keychain.R;
import io.nold.keychain.fragments.KeychainFragment;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rambler.libs.swipe_layout.SwipeLayout;

/**
 * Each row reads its record by position straight from the keys array. Every listener below is
 * created once per adapter and shared by all rows, so per-row data comes only from view tags.
 */
public class KeyListAdapter extends RecyclerView.Adapter {

    /**
     * Used for string lookups, for new AccountPreferences instances, for toasts and for the key
     * actions such as flipKey, setPin, setPuk and setKeyOnline.
     */
    private final MainActivity activity;
    /**
     * Gets the key's visual branding on every card tap.
     */
    private final KeychainFragment statusListener;
    /**
     * getItemCount returns its length and bindKey indexes it by position, so the two stay in step
     * as long as the array is not swapped without notifying the adapter.
     */
    private Bundle[] keys;

    public KeyListAdapter(MainActivity activity, Bundle[] keys, KeychainFragment statusListener) {
        this.activity = activity;
        this.statusListener = statusListener;
        this.keys = keys;
    }

    /**
     * Static so it can refresh a single holder from any Activity, not only during binding. It
     * reads the stored status, name, expiry, restrictions and brand, then builds three things in
     * order: the access line (typeText), the connection lines (subline1/subline2) and the status
     * icon. After that it applies visibility, animations, the spinner, the filter overlay and the
     * image.
     */
    public static void updateKeyView(Activity act, Bundle device, KeyViewHolder holder) {
        String deviceAddr = device.getString("device_address");
        int relayId = device.getInt("relay");

        AccountPreferences sh = App.getInstance().getSettingsHelper();
        // With the "" default, the status switch further down falls through to no case, and the
        // row shows no pending icon.
        String sStatus = sh.getStatus(deviceAddr, "");
        String name = sh.getDeviceName(deviceAddr, relayId, "");
        boolean isExpired = sh.isExpired(deviceAddr, relayId, false);
        String restrictions = sh.getKeyRestrictions(deviceAddr, relayId, null);
        String brand = sh.getKeyBrand(deviceAddr, relayId, null);

        LogHelper.logInfo(KeyListAdapter.class, "restrictions: %s", restrictions);

        // Both views carry the record Bundle. Every click, long-click and touch listener casts
        // getTag() back to Bundle to find the key.
        holder.rootView.setTag(device);
        holder.cardView.setTag(device);

        LogHelper.logInfo(KeyListAdapter.class, "deviceName: %s", name);
        holder.nameText.setText(name);

        BleManager bm = App.getInstance().getDeviceManager();
        int keyConnectionState = bm.getConnectionState(deviceAddr);
        LogHelper.logInfo(KeyListAdapter.class, "key updateview state" + keyConnectionState);

        String subline1 = "";
        String subline2 = "";
        // 0 means the delete button is shown and 1 means it is hidden. It is set once, after the
        // restriction logic has had a chance to mark the key expired.
        int deleteBadge = 0;
        String typeText = ""; // should be filled only when it is needed

        // Owners get no access line. For other users the text comes from the restrictions JSON, or
        // from owner_id when no restriction applies.
        boolean is_owner = device.getBoolean("is_owner");
        if (is_owner) {
            typeText = "";
        } else {
            JSONObject c_r = null;
            String rest_mode = "";
            boolean is_restricted = false;
            // Only a "mode" of "range" or "recurring" counts as restricted. An unparsable string
            // or any other mode falls to the owner_id branch further down.
            if (restrictions != null && !restrictions.isEmpty()) {
                try {
                    c_r = new JSONObject(restrictions);
                    if ((c_r.has("mode")) && (c_r.getString("mode").equals("range") || c_r.getString("mode").equals("recurring"))) {
                        is_restricted = true;
                        rest_mode = c_r.getString("mode");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (is_restricted) {
                typeText = AppUtils.getStringRes(act, R.string.limited_access, "Key adapter abel");
                Drawable drawableInactive = act.getResources().getDrawable(R.drawable.ic_icon_key_inactive);
                Drawable drawableActive = act.getResources().getDrawable(R.drawable.ic_icon_key_active);
                String locked_text = "-";
                // Captured once, so every comparison in both modes uses the same instant.
                Date now_time = Calendar.getInstance().getTime();
                Date start_date = null;
                Date end_date = null;
                if (rest_mode.equals("range") || rest_mode.equals("recurring")) {
                    String start = null;
                    String end = null;
                    try {
                        start = c_r.getString("start");
                        end = c_r.getString("end");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The pattern letter Z parses numeric offsets like "+0000" and not a
                        // literal "Z", so a trailing Z is rewritten first. For example,
                        // "…T10:00:00.000Z" becomes "…T10:00:00.000+0000" before parsing.
                        start_date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse((start.replaceAll("Z$", "+0000")));
                        end_date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(end.replaceAll("Z$", "+0000"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // "-" keeps the restriction text that is set on the view below
                    typeText = "-";
                }
                // Range mode has three outcomes. Strictly between start and end, the line says
                // "available until" the end, with the active icon. Before start, it says
                // "available from" the start, with the inactive icon. Otherwise, at or past the
                // end (including the exact start or end instant), the key is shown as expired.
                if (rest_mode.equals("range")) {
                    if (now_time.after(start_date) && now_time.before(end_date)) {
                        // The date pattern ends in two spaces so the text always closes with
                        // whitespace that the icon can replace.
                        locked_text = String.format(act.getString(R.string.key_will_be_available_until_x), new SimpleDateFormat("MMMM d, HH:mm  ").format(end_date));
                        SpannableString ss = new SpannableString(locked_text);
                        drawableActive.setBounds(0, 0, drawableActive.getIntrinsicWidth(), drawableActive.getIntrinsicHeight());
                        ImageSpan span = new ImageSpan(drawableActive, ImageSpan.ALIGN_BASELINE);
                        // The ImageSpan covers only the final character, which is the last of
                        // those two spaces. The icon therefore sits after a one-space gap and
                        // hides no real text.
                        ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        holder.typeText.setText(ss);
                    } else if (now_time.before(start_date)) {
                        locked_text = String.format(act.getString(R.string.key_will_be_available_from_x), new SimpleDateFormat("MMMM d, HH:mm  ").format(start_date));
                        SpannableString ss = new SpannableString(locked_text);
                        drawableInactive.setBounds(0, 0, drawableInactive.getIntrinsicWidth(), drawableInactive.getIntrinsicHeight());
                        ImageSpan span = new ImageSpan(drawableInactive, ImageSpan.ALIGN_BASELINE);
                        ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        holder.typeText.setText(ss);
                    } else {
                        // Renders the end time relative to now at minute resolution, for example
                        // "5 minutes ago".
                        CharSequence relativeEnd = DateUtils.getRelativeTimeSpanString(
                                end_date.getTime(),
                                System.currentTimeMillis(),
                                DateUtils.MINUTE_IN_MILLIS);
                        locked_text = String.format(act.getString(R.string.this_key_expired_x), relativeEnd.toString());
                        typeText = "-";
                        // Forcing expiry here also selects the expired icon and the greyed image
                        // further down, and, for a non-owner, shows the delete button.
                        isExpired = true;
                        holder.typeText.setText(locked_text);
                    }
                } else if (rest_mode.equals("recurring")) {
                    try {
                        // In recurring mode, start and end still bound the whole schedule. Inside
                        // that window, each entry in "days" decides whether the key works right
                        // now. Before the window or after it, the text matches range mode.
                        if (now_time.after(start_date) && now_time.before(end_date)) {
                            JSONArray days = c_r.getJSONArray("days");
                            ArrayList<String> times = new ArrayList<String>();
                            String end_dates = "  "; // In order to have space for icon
                            String start_dates = "  ";

                            boolean is_work_now = false;

                            // Each entry overwrites the texts in turn. A matching weekday inside
                            // its hours sets start_dates and is_work_now, which stays true once
                            // set. Any other entry replaces end_dates. So the active text wins if
                            // any entry covers now; otherwise the last non-matching entry's text
                            // is shown.
                            for (int i = 0; i < days.length(); i++) {
                                String day = days.getJSONObject(i).getString("day");
                                String start_day = days.getJSONObject(i).getString("start");
                                String end_day = days.getJSONObject(i).getString("end");
                                String current_time_zone = TimeZone.getDefault().getID();

                                // Only the weekday of "day" and the clock time of "start" and
                                // "end" are used from these parsed dates.
                                Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(day.replaceAll("Z$", "+0000"));
                                Date D1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(start_day.replaceAll("Z$", "+0000"));
                                Date D2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(end_day.replaceAll("Z$", "+0000"));
                                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

                                // Formatting uses the default time zone, so UTC times appear in
                                // local time. For example, a start of "…T08:00:00.000+0000" gives
                                // ts "10:00" in a UTC+2 zone.
                                String ts = new SimpleDateFormat("HH:mm").format(D1);
                                String te = new SimpleDateFormat("HH:mm").format(D2);
                                // Reparsing "HH:mm" strips the calendar date, so ts, te and
                                // current_time all fall on the same base day and compare only by
                                // time of day.
                                Date ts_formatted = formatter.parse(ts);
                                Date te_formatted = formatter.parse(te);
                                String day_of_today = new SimpleDateFormat("EEEE").format(now_time);
                                // Weekdays are compared as names in the default locale, for
                                // example "Monday" against "Monday".
                                String day_of_current_date = new SimpleDateFormat("EEEE").format(d);
                                Date current_time = formatter.parse(new SimpleDateFormat("HH:mm").format(now_time));

                                if (day_of_current_date.equals(day_of_today)) {
                                    // The bounds are strict: at exactly the start minute,
                                    // current_time equals ts_formatted and the key counts as not
                                    // working yet.
                                    if (current_time.after(ts_formatted) && current_time.before(te_formatted)) {
                                        // The two trailing spaces leave room for the icon span, as
                                        // in range mode.
                                        start_dates = String.format(act.getString(R.string.key_works_until_x), te) + "  ";
                                        is_work_now = true;
                                    } else {
                                        locked_text = String.format(act.getString(R.string.key_will_be_available_from_x_to_x), ts, te);
                                        locked_text += "  ";
                                        end_dates = locked_text;
                                    }

                                } else {
                                    locked_text = String.format(act.getString(R.string.key_will_be_available_on_x), new SimpleDateFormat("EEEE").format(d), ts, te);
                                    locked_text += "  ";
                                    end_dates = locked_text;
                                }

                            }
                            SpannableString ss = null;
                            // The active icon goes with the "works until" text, and the inactive
                            // icon with the next-availability text.
                            if (is_work_now) {
                                ss = new SpannableString(start_dates);
                                drawableActive.setBounds(0, 0, drawableActive.getIntrinsicWidth(), drawableActive.getIntrinsicHeight());
                                ImageSpan span = new ImageSpan(drawableActive, ImageSpan.ALIGN_BASELINE);
                                ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                holder.typeText.setText(ss);
                            } else {
                                ss = new SpannableString(end_dates);
                                drawableInactive.setBounds(0, 0, drawableInactive.getIntrinsicWidth(), drawableInactive.getIntrinsicHeight());
                                ImageSpan span = new ImageSpan(drawableInactive, ImageSpan.ALIGN_BASELINE);
                                ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                holder.typeText.setText(ss);
                            }
                        } else if (now_time.before(start_date)) {
                            locked_text = String.format(act.getString(R.string.key_will_be_available_from_x), new SimpleDateFormat("MMMM d, HH:mm  ").format(start_date));
                            SpannableString ss = new SpannableString(locked_text);
                            drawableInactive.setBounds(0, 0, drawableInactive.getIntrinsicWidth(), drawableInactive.getIntrinsicHeight());
                            ImageSpan span = new ImageSpan(drawableInactive, ImageSpan.ALIGN_BASELINE);
                            ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            holder.typeText.setText(ss);
                        } else {
                            CharSequence relativeEnd = DateUtils.getRelativeTimeSpanString(
                                    end_date.getTime(),
                                    System.currentTimeMillis(),
                                    DateUtils.MINUTE_IN_MILLIS);
                            locked_text = String.format(act.getString(R.string.this_key_expired_x), relativeEnd.toString());
                            typeText = "-";
                            isExpired = true;
                            holder.typeText.setText(locked_text);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // With no owner_id, the key shows as unlimited access.
                String owner = AppUtils.getString(device, "owner_id", "");
                if (owner == null || owner.isEmpty()) {
                    typeText = AppUtils.getStringRes(act, R.string.lbl_Unlimited_access, "Key adapter abel");
                } else {
                    // Only the part before the first "(" is used as the sender, so "abc (x)"
                    // yields "abc ". An owner_id without "(" shows no line at all.
                    String[] str = owner.split("\\(");
                    typeText = String.format(act.getString(R.string.key_sent_by_x), str[0]);
                    if (!owner.contains("(")) {
                        typeText = "";
                    }
                }
            }
        }
        // Only non-owner expired keys get the delete button. Owners and keys that are still valid
        // keep it hidden.
        deleteBadge = ((!is_owner) && isExpired) ? 0 : 1;

        // The connection state picks subline1. Only the connected state also reads relay data for
        // subline2.
        switch (keyConnectionState) {
            case BluetoothGatt.STATE_CONNECTING:
                subline1 = AppUtils.getStringRes(act, R.string.lbl_Connecting, "Key adapter label");
                break;
            case BluetoothGatt.STATE_CONNECTED:

                // Relay values are stored under per-relay names, so relay 2 reads "state2",
                // "mode2" and "closed2". Each is -1 when absent.
                BleManager.DeviceConnection gatt = bm.getOrCreateConnection(deviceAddr);
                int relayState = gatt.getInt("state"+String.valueOf(relayId), -1);
                int relayMode = gatt.getInt("mode"+String.valueOf(relayId), -1);
                int closedState = gatt.getInt("closed"+String.valueOf(relayId), -1);

                subline1 = AppUtils.getStringRes(act, R.string.lbl_Connected, "Key adapter label");
                String readyString = AppUtils.getStringRes(act, R.string.lbl_Ready, "Key adapter label");
                String workingString = AppUtils.getStringRes(act, R.string.lbl_Working, "Key adapter label");
                String unknownString = AppUtils.getStringRes(act, R.string.lbl_Unknown, "Key adapter label");
                subline2 = unknownString;
                // The literals "open" and "closed" double as markers that later pick the switch
                // layout for this row.
                if (relayState == 1) {
                    subline2 = "open";
                } else {
                    if (relayState == 0) {
                        subline2 = "closed";
                    }
                }
                // For modes -1, 0 and 1, the relay state is replaced. closedState 1 gives
                // "in_closed", closedState 0 gives "in_open", and any other value gives Ready, or
                // Working when a command is marked as running. For example, mode 0 with closed 1
                // shows the status group with the open text scaled to 0.
                if (relayMode == -1 || relayMode == 0 || relayMode == 1) {
                    if(sh.isWorking(deviceAddr, relayId)) {
                        readyString = workingString;
                    }
                    if(closedState == 0)
                        readyString = "in_open";
                    if(closedState == 1)
                        subline2 = "in_closed";
                    else
                        subline2 = readyString;
                }
                // Binding a connected key also switches scanning mode off in the stored settings.
                App.getInstance().getSettingsHelper().setScanningMode(false);
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                subline1 = AppUtils.getStringRes(act, R.string.lbl_Disconnecting, "Key adapter label");
                break;
            default:
                subline1 = AppUtils.getStringRes(act, R.string.lbl_Not_connected, "Key adapter label");
                break;
        }

        // A non-owner expired key that still has no text gets the revoked-or-expired label.
        if ((!is_owner) && isExpired && typeText.isEmpty()) {
            typeText = AppUtils.getStringRes(act, R.string.access_revoked_or_expired, "Key adapter abel");
        }

        int statusIcon = 0;
        // Passed straight to setVisibility below.
        int statusIconVisibility = View.GONE;
        // Pending and draft keys replace any access text with the "connect to activate" prompt and
        // show the pending icon.
        switch (sStatus) {
            case "active":
                break;
            case "pending":
            case "draft":
                statusIcon = R.drawable.ic_icon_key_pending;
                statusIconVisibility = View.VISIBLE;
                typeText = AppUtils.getStringRes(act, R.string.connect_to_activate_the_recent_changes, "Key adapter abel");
                break;
        }

        // Checked after the status switch, so the expired icon replaces the pending icon when both
        // apply.
        if (isExpired) {
            statusIcon = R.drawable.ic_icon_key_expired;
            statusIconVisibility = View.VISIBLE;
        }

        // The "-" literal marks text already put on the view, such as the spans above. The view is
        // made visible, but its text is not overwritten.
        if (typeText == null || typeText.isEmpty()) {
            holder.typeText.setVisibility(View.GONE);
        } else {
            if(typeText != "-")
                holder.typeText.setText(typeText);
            holder.typeText.setVisibility(View.VISIBLE);
        }
        if (statusIcon != 0) {
            holder.indicatorImage.setImageResource(statusIcon);
        }
        holder.indicatorImage.setVisibility(statusIconVisibility);
        // The brand logo only ever becomes visible here, when no status icon is shown and a brand
        // is stored.
        if(statusIconVisibility == View.GONE && brand != null && !brand.isEmpty())
            holder.brandLogoImage.setVisibility(View.VISIBLE);

        holder.subline1Text.setText(subline1);
        holder.subline2Text.setText(subline2);

        // The subline2 markers choose between two layouts. The switch group is used for "closed"
        // and "open", and the status group for "in_open" and "in_closed". Any other text hides
        // both.
        if(subline2 == "closed") {
            holder.statusGroup.setVisibility(View.INVISIBLE);
            holder.switchGroup.setVisibility(View.VISIBLE);
            holder.switchBgText.animate().alpha(0).setDuration(300);
            float density = act.getApplicationContext().getResources().getDisplayMetrics().density;
            // The toggle moves down 18 dp, converted to pixels. At density 2.0 that is 36 px. The
            // "open" case moves it back to 0.
            float offset = density * 18;
            holder.switchToggleText.animate().translationY(offset);
        } else if (subline2 == "open") {
            holder.statusGroup.setVisibility(View.INVISIBLE);
            holder.switchGroup.setVisibility(View.VISIBLE);
            holder.switchBgText.animate().alpha(1).setDuration(300);
            holder.switchToggleText.animate().translationY(0);
        } else if (subline2 == "in_open") {
            holder.switchGroup.setVisibility(View.INVISIBLE);
            holder.statusGroup.setVisibility(View.VISIBLE);
            // Scales the open indicator to full size. The "in_closed" case shrinks it to 0 so it
            // disappears.
            holder.statusOpenText.animate().scaleX(1).setDuration(300);
            holder.statusOpenText.animate().scaleY(1).setDuration(300);
        } else if (subline2 == "in_closed") {
            holder.switchGroup.setVisibility(View.INVISIBLE);
            holder.statusGroup.setVisibility(View.VISIBLE);
            holder.statusOpenText.animate().scaleX(0).setDuration(300);
            holder.statusOpenText.animate().scaleY(0).setDuration(300);
        } else {
            holder.switchGroup.setVisibility(View.INVISIBLE);
            holder.statusGroup.setVisibility(View.INVISIBLE);
        }

        if (deleteBadge == 0) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Left swipe reveals the share button, and only owners can use it.
        if(!is_owner) {
            holder.swipeLayout.setLeftSwipeEnabled(false);
        } else {
            holder.swipeLayout.setLeftSwipeEnabled(true);
        }

        // The spinner shows only while connecting or disconnecting, and only for the key marked to
        // connect by a tap. The visibility checks keep each rebind from restarting the rotation or
        // clearing an already stopped one.
        if ((keyConnectionState == BluetoothGatt.STATE_CONNECTING || keyConnectionState == BluetoothGatt.STATE_DISCONNECTING) && sh.isKeycardToConnect(deviceAddr, relayId)) {
            if (holder.connectingImage.getVisibility() != View.VISIBLE) {
                holder.connectingImage.setVisibility(View.VISIBLE);
                holder.connectingImage.startAnimation(holder.spinAnimation);
            }
        } else {
            if (holder.connectingImage.getVisibility() == View.VISIBLE) {
                holder.connectingImage.setVisibility(View.INVISIBLE);
                holder.connectingImage.clearAnimation();
            }
        }

        holder.filterImage.setVisibility(View.VISIBLE);
        // The overlay fades in over 150 ms for the tapped key whenever it is not disconnected, and
        // fades out otherwise. The view stays VISIBLE and only its alpha changes.
        ViewPropertyAnimator filterAnim = (keyConnectionState != BluetoothGatt.STATE_DISCONNECTED && sh.isKeycardToConnect(deviceAddr, relayId)) ? holder.filterImage.animate().alpha(1f) : holder.filterImage.animate().alpha(0f);
        filterAnim.setDuration(150);
        String imageUrl = device.getString("image");
        if (!TextUtils.isEmpty(imageUrl)) {
            // The URL kept as the view tag stops Glide from reloading the same image on every
            // rebind. The image is center-cropped, then its corners are rounded by 4 px.
            if (holder.iconImage.getTag() == null || !holder.iconImage.getTag().equals(imageUrl)) {

                com.bumptech.glide.Glide.with(act.getApplicationContext())
                        .load(imageUrl)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(4))
                        .into(holder.iconImage);
                holder.iconImage.setTag(imageUrl);
            }
            // Expired keys get a zero-saturation greyscale filter at 75% alpha. The else branch
            // resets both, because holders are recycled across rows.
            if (isExpired) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                holder.iconImage.setColorFilter(filter);
                holder.iconImage.setAlpha(.75f);
            } else {
                holder.iconImage.clearColorFilter();
                holder.iconImage.setAlpha(1f);
            }
        }

    }

    @Override
    public int getItemCount() {
        return keys.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createKeyViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
        bindKey((KeyViewHolder) recyclerViewHolder, position);
    }

    /**
     * Binds a row: updateKeyView first stores the Bundle as tag on the root and card, then the
     * three buttons get the same Bundle so their listeners can resolve the key.
     */
    public void bindKey(KeyViewHolder holder, int position) {
        Bundle device = keys[position];
        String deviceAddr = device.getString("device_address");
        int relayId = device.getInt("relay");
        new AccountPreferences(activity).getFunction(deviceAddr, relayId, -1);

        updateKeyView(activity, device, holder);

        holder.cardView.setOnClickListener(clickListener);
        holder.cardView.setOnLongClickListener(longClickListener);
        holder.functionButton.setTag(device);
        holder.deleteButton.setTag(device);
        holder.shareButton.setTag(device);

        boolean is_owner = device.getBoolean("is_owner");
        boolean isExpired = App.getInstance().getSettingsHelper().isExpired(deviceAddr, relayId, false);
        holder.functionButton.setOnClickListener(settingsClickListener);
        holder.deleteButton.setOnClickListener(deleteClickListener);
        // For owners the share slot opens the share popup. For other users it opens the settings
        // popup.
        holder.shareButton.setOnClickListener(is_owner ? shareClickListener : settingsClickListener);
    }

    /**
     * Inflates one row and sizes both swipe buttons to the screen width minus 20 dp. For example,
     * 1080 px at density 3 gives 1020 px. The cast needs the parent's context to be an Activity.
     */
    public KeyViewHolder createKeyViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_key, parent, false);
        final KeyViewHolder holder = new KeyViewHolder(v);
        float density = parent.getContext().getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screen_width = metrics.widthPixels;
        float margin = density*20;
        holder.functionButton.getLayoutParams().width = screen_width - Math.round(margin);
        holder.shareButton.getLayoutParams().width = screen_width - Math.round(margin);
        holder.swipeLayout.setOnSwipeListener(new SwipeLayout.OnSwipeListener() {
            @Override
            public void onBeginSwipe(SwipeLayout view, boolean isLeft) {
                LogHelper.logInfo(KeyListAdapter.class, "onBeginSwipe: %s", isLeft);
            }

            @Override
            public void onSwipeClampReached(SwipeLayout view, boolean isLeft) {
                LogHelper.logInfo(KeyListAdapter.class, "onSwipeClampReached: %s", isLeft);
                View button = isLeft ? holder.shareButton : holder.functionButton;
                button.performClick();
            }

            @Override
            public void onLeftStickyEdge(SwipeLayout view, boolean isLeft) {
                LogHelper.logInfo(KeyListAdapter.class, "onLeftStickyEdge: %s", isLeft);
            }

            @Override
            public void onRightStickyEdge(SwipeLayout view, boolean isLeft) {
                LogHelper.logInfo(KeyListAdapter.class, "onRightStickyEdge: %s", isLeft);
            }
        });

        return holder;
    }

    /**
     * Press-and-hold handling. After 500 ms of holding, flipKey runs. Releasing after that point
     * calls stopWaitingAndDisconnect. The state is shared by every view this listener is attached to.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Holds the key of the view touched most recently. It is overwritten on every touch event,
        // and the delayed runnable reads it when it runs.
        KeyId keyId = null;
        public long pressTime = 0L;
        boolean pressed = false;
        float downX = 0;
        float downY = 0;
        Handler handler = null;
        Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    activity.flipKey(keyId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // Cancels any pending long press first, so releasing before 500 ms stops flipKey from
        // firing.
        boolean release() {
            LogHelper.logInfo(KeyListAdapter.class, "release started");
            if (handler != null)
                handler.removeCallbacks(longPressRunnable);
            // Only a press held longer than 500 ms counts. A short tap releases without calling
            // stopWaitingAndDisconnect.
            boolean stopAction = pressed && (System.currentTimeMillis() - pressTime) > 500;

            Log.e("Touch", stopAction ? "stop action" : "nothing");
            if (stopAction) {
                try {
                    activity.stopWaitingAndDisconnect(keyId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Resets the press state so the next ACTION_DOWN starts fresh. Returns true only when
            // the stop action ran.
            pressed = false;
            downX = 0;
            downY = 0;
            pressTime = 0L;
            return stopAction;
        }

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            LogHelper.logInfo(KeyListAdapter.class, "onTouch");
            // Only tagged views are handled, and the tag must be the record Bundle.
            if (v != null && v.getTag() != null) {
                LogHelper.logInfo(KeyListAdapter.class, "onTouch has view and tag");
                Bundle bundle = (Bundle) v.getTag();
                keyId = AppUtils.deviceKeyFromBundle(bundle);
                int ev = motionEvent.getAction();
                Log.e("Touch", "motionEvent: " + motionEvent.toString());
                if (ev == MotionEvent.ACTION_DOWN) {
                    AccountPreferences sh = new AccountPreferences(activity);
                    // Only function 1 arms the long press. Every other value shows a toast and
                    // leaves pressed false, so the later branches do nothing.
                    int function = sh.getFunctionOfRecord(keyId, -1);
                    if (function == 1) {
                        pressed = true;
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        pressTime = System.currentTimeMillis();
                        // The Handler binds to the looper of the thread delivering the touch, so
                        // flipKey runs on that thread about 500 ms after the press.
                        handler = new Handler();
                        handler.postDelayed(longPressRunnable, 500);
                    } else {
                        Toast.makeText(activity, "Not in pool mode", Toast.LENGTH_SHORT).show();
                    }
                }
                if (ev == MotionEvent.ACTION_MOVE) {
                    // This tests the sum of the down coordinates, not the distance moved. A press
                    // starting at x 600, y 500 (sum 1100) releases on its first move.
                    if (pressed && (downX + downY > 1000)) {
                        return release();
                    }
                    // Once held past 500 ms, moves are consumed so nothing else reacts to them.
                    if (pressed && (System.currentTimeMillis() - pressTime) > 500) {
                        return true;
                    }
                }
                if (pressed && (ev == MotionEvent.ACTION_UP || ev == MotionEvent.ACTION_CANCEL)) {
                    return release();
                }
            }
            return false;
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v != null && v.getTag() != null) {
                Object tag = v.getTag();
                // Returning true consumes the long press, so no click follows it.
                if (tag != null && tag instanceof Bundle) {
                    Bundle device = (Bundle) tag;
                    String deviceAddress = device.getString("device_address");
                    try {
                        activity.flipKey(AppUtils.deviceKeyFromBundle(device));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            }
            return false;
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The card tap marks the key to connect, clears its local status, updates branding,
            // then acts by stored status and type.
            if (v == null || v.getTag() == null) return;
            Object tag = v.getTag();
            if (tag != null && tag instanceof Bundle) {
                Bundle device = (Bundle) tag;

                String deviceAddr = device.getString("device_address");
                int relayId = device.getInt("relay");

                AccountPreferences sh = App.getInstance().getSettingsHelper();
                sh.getFunction(deviceAddr, relayId, -1);
                // Set before acting, because updateKeyView shows the spinner and filter only for
                // keys marked this way.
                sh.setKeycardToConnect(deviceAddr, relayId, true);

                // The "unknown" default lands in the default branch of the switch below.
                String status = sh.getStatus(deviceAddr, "unknown");
                boolean is_owner = AppUtils.getBoolean(device, "is_owner", false);
                String account_id = AppUtils.getString(device, "account_id", null);
                String code = AppUtils.getString(device, "code", null);

                sh.setLocalStatus(deviceAddr, null);

                boolean isExpired = sh.isExpired(deviceAddr, relayId, false);
                String type = sh.getType(deviceAddr, relayId);

                String keyBrand = sh.getKeyVisual(deviceAddr, relayId, null);
                statusListener.updateBranding(keyBrand);
                App.getInstance();
                LogHelper.logInfo(KeyListAdapter.class, "key tapped status" + status);
                long tap_start_time = System.nanoTime();

                LogHelper.logInfo(KeyListAdapter.class, "TIMEDEBUG START " + tap_start_time);

                try {
                    // Pending and draft keys act only for the owner: pending sets the PIN,
                    // draft the PUK. Everyone else gets a toast.
                    switch (status) {
                        case "pending":
                            if(is_owner) {
                                activity.setPin(AppUtils.deviceKeyFromBundle(device));
                            } else {
                                String toastString = AppUtils.getStringRes(activity, R.string.toast_Cant_open_it, "Can't open it toast");
                                Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "draft":
                            if(is_owner) {
                                activity.setPuk(AppUtils.deviceKeyFromBundle(device));
                            } else {
                                String toastString = AppUtils.getStringRes(activity, R.string.toast_Cant_open_it, "Can't open it toast");
                                Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            // Online keys skip BLE entirely. Otherwise owners, and non-owners
                            // whose key has not expired, flip the key only when it is fully
                            // disconnected or connected. Taps while connecting or disconnecting do
                            // nothing.
                            if ("online".equalsIgnoreCase(type)) {
                                activity.setKeyOnline(AppUtils.deviceKeyFromBundle(device));
                            } else {
                                if (is_owner || !isExpired) {
                                    BleManager bm = App.getInstance().getDeviceManager();
                                    int keyConnectionState = bm.getConnectionState(deviceAddr);
                                    if(keyConnectionState == BluetoothGatt.STATE_DISCONNECTED || keyConnectionState == BluetoothGatt.STATE_CONNECTED) {
                                        LogHelper.logInfo(KeyListAdapter.class, "key tapped flip");
                                        activity.flipKey(AppUtils.deviceKeyFromBundle(device));
                                    }
                                } else {
                                    String toastString = AppUtils.getStringRes(activity, R.string.toast_Key_expired, "Key expired toast");
                                    Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show();
                                }
                            }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Opens the settings popup through a local broadcast. The intent carries the key id under
     * "key_id" and the full record under "device", for receivers registered with
     * LocalBroadcastManager.
     */
    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null || v.getTag() == null) return;
            Object tag = v.getTag();
            if (tag != null && tag instanceof Bundle) {
                Bundle device = (Bundle) tag;
                Intent intent = new Intent("io.nold.keychain.action_press_popup_settings");
                intent.putExtra("key_id", AppUtils.deviceKeyFromBundle(device));
                intent.putExtra("device", device);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
        }
    };

    /**
     * Same broadcast pattern as the settings button, with the share action.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null || v.getTag() == null) return;
            Object tag = v.getTag();
            if (tag != null && tag instanceof Bundle) {
                Bundle device = (Bundle) tag;
                Intent intent = new Intent("io.nold.keychain.action_press_popup_share");
                intent.putExtra("key_id", AppUtils.deviceKeyFromBundle(device));
                intent.putExtra("device", device);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
        }
    };

    /**
     * Same broadcast pattern, with the delete action. Only non-owner expired rows show this
     * button.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null || v.getTag() == null) return;
            Object tag = v.getTag();
            if (tag != null && tag instanceof Bundle) {
                Bundle device = (Bundle) tag;
                Intent intent = new Intent("io.nold.keychain.action_press_popup_delete");
                intent.putExtra("key_id", AppUtils.deviceKeyFromBundle(device));
                intent.putExtra("device", device);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
        }
    };

    /**
     * Looks up every row view once, so binding never searches the layout again. The private fields
     * stay reachable from the enclosing adapter.
     */
    public static class KeyViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        private final CardView cardView;
        public LinearLayout keyContainer;
        public TextView nameText;
        public ImageView iconImage;
        public TextView typeText;
        public ImageView filterImage;
        public ImageView connectingImage;
        public RotateAnimation spinAnimation;
        public LinearLayout functionButton;
        public LinearLayout shareButton;
        public TextView deleteButton;
        private final ViewGroup bottomGroup;
        public ImageView brandLogoImage;
        public ImageView indicatorImage;
        public TextView subline1Text;
        public TextView subline2Text;
        public SwipeLayout swipeLayout;

        private final ViewGroup switchGroup;
        public TextView switchBgText;
        public TextView switchToggleText;
        private final ViewGroup statusGroup;
        public TextView statusOpenText;


        public KeyViewHolder(View view) {
            super(view);

            rootView = view;
            cardView = (CardView) AppUtils.findView(view, R.id.cardView);
            keyContainer = (LinearLayout) AppUtils.findView(view, R.id.vgKey);
            nameText = (TextView) AppUtils.findView(view, R.id.tvName);
            iconImage = (ImageView) AppUtils.findView(view, R.id.ivIcon);
            typeText = (TextView) AppUtils.findView(view, R.id.tvType);
            filterImage = (ImageView) AppUtils.findView(view, R.id.ivFilter);
            connectingImage = (ImageView) AppUtils.findView(view, R.id.pbConnecting);
            functionButton = (LinearLayout) AppUtils.findView(view, R.id.tvFunction);
            shareButton = (LinearLayout) AppUtils.findView(view, R.id.tvFunctionShare);
            deleteButton = (TextView) AppUtils.findView(view, R.id.tvFunctionDelete);
            bottomGroup = (ViewGroup) AppUtils.findView(view, R.id.vgBottom);
            indicatorImage = (ImageView) AppUtils.findView(view, R.id.ivIndicator);
            brandLogoImage = (ImageView) AppUtils.findView(view, R.id.ivBrandLogo);
            subline1Text = (TextView) AppUtils.findView(view, R.id.tvSubline1);
            subline2Text = (TextView) AppUtils.findView(view, R.id.tvSubline2);
            swipeLayout = (SwipeLayout) AppUtils.findView(view, R.id.root);
            // Spins about the view's center once per second and repeats until cleared. Each holder
            // has its own animation, so spinners on different rows run independently.
            spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            spinAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            spinAnimation.setDuration(1000);
            spinAnimation.setRepeatCount(Animation.INFINITE);

            switchGroup = (ViewGroup) AppUtils.findView(view, R.id.vgSwitch);
            switchBgText = (TextView) AppUtils.findView(view, R.id.tvSwitchBgOn);
            switchToggleText = (TextView) AppUtils.findView(view, R.id.tvSwitchToggle);
            statusGroup = (ViewGroup) AppUtils.findView(view, R.id.vgStatus);
            statusOpenText = (TextView) AppUtils.findView(view, R.id.tvStatusOpen);
        }
    }

    /**
     * Shrinks a pressed view by 3% over 200 ms and restores scale 1 on release. It returns false
     * so the view's own click handling still runs.
     */
    public final View.OnTouchListener scaleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch(motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleXBy(-0.03f).setDuration(200).start();
                    view.animate().scaleYBy(-0.03f).setDuration(200).start();
                    break;
                case MotionEvent.ACTION_UP:
                    view.animate().cancel();
                    view.animate().scaleX(1).setDuration(200).start();
                    view.animate().scaleY(1).setDuration(200).start();
                    break;
            }
            return false;
        }
    };
}
