/*
 * Shows one guest's details and lets the user resend or revoke that guest's access. onCreateView
 * inflates the layout, caches its views and attaches an app-bar scroll listener. onViewCreated
 * then sets the fixed labels and click handlers, and onViewStateRestored loads the Contact and
 * renders its restriction JSON into mode, start, end and recurring-day rows. Clicks pass the guest
 * to the main activity together with the inherited deviceAddress and relay. The base-class
 * callbacks onGuestsInvited, onRevokeAccess and onDeleteGuest show a toast or re-show the current
 * page through the page navigator, passing this fragment's saved state.
 */
package io.nold.keychain.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.AppBarLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.model.Contact;

/**
 * Serves as its own click listener for the action views and as the editor-action listener for the
 * email field; both callbacks dispatch on the view id.
 */
public class GuestDetailFragment extends BaseKeychainFragment implements View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Set in onViewStateRestored; onClick passes it to the main activity's renew and remove calls.
     */
    private Contact guest;
    private TextView nameSubtitle;
    private TextView emailSubtitle;
    private TextView sharedKeyDetails;
    private TextView resendAccess;
    private TextView revokeAccess;
    private AppBarLayout appBar;
    private ImageView stepGuest;
    private ViewGroup toolbar;
    private View toolbarBorder;
    private ViewGroup restrictionModeGroup;
    private ViewGroup restrictionStartGroup;
    private ViewGroup restrictionEndGroup;
    private ViewGroup restrictionDaysGroup;
    private TextView restrictionMode;
    private TextView restrictionStart;
    private TextView restrictionDays;
    private TextView restrictionEnd;
    private TextView restrictionModeTitle;

    private void submitEmail() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All views used here were assigned in onCreateView, which runs before onViewCreated, so
        // these setText calls depend on that lifecycle order.
        sharedKeyDetails.setText(AppUtils.getFragmentStringRes(this,
                R.string.lbl_shared_key_details, "guest detail label"));
        resendAccess.setText(AppUtils.getFragmentStringRes(this,
                R.string.lbl_Resend_access, "guest detail label"));
        revokeAccess.setText(AppUtils.getFragmentStringRes(this,
                R.string.lbl_Revoke_access, "guest detail label"));
        restrictionModeTitle.setText(AppUtils.getFragmentStringRes(this,
                R.string.lbl_restriction_mode_key, "guest detail label"));
        restrictionModeStart.setText(AppUtils.getFragmentStringRes(this,
                R.string.lbl_Starts, "guest detail label"));
        restrictionModeEnd.setText(AppUtils.getFragmentStringRes(this,
                R.string.lbl_Ends, "guest detail label"));
        restrictionModeDays.setText(AppUtils.getFragmentStringRes(this,
                R.string.lbl_restriction_mode_recurring_days, "guest detail label"));

        // Registers this fragment for all three views, so a tap on any of them reaches onClick,
        // which tells them apart by id.
        AppUtils.setClickListenerAll(this, new android.view.View[]{resendAccess, revokeAccess, stepGuest});
    }

    /**
     * Runs after the base class has handled the invite result and only adds a short confirmation
     * toast.
     */
    @Override
    protected void onGuestsInvited(final String address, final Bundle[] results) {
        super.onGuestsInvited(address, results);

        Toast.makeText(getActivity(), "Access resent", Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After the base class revokes access, the current page is rebuilt so it reflects the change.
     */
    @Override
    protected void onRevokeAccess() {
        super.onRevokeAccess();

        Bundle data = new Bundle();
        // The bundle filled by saveState is handed to the navigator, so the re-shown page receives
        // this fragment's state.
        saveState(data);

        try {
            // Any exception from navigation is caught and printed, so it does not leave this
            // callback.
            getPageNavigator().showCurrentPage(data, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same page refresh as onRevokeAccess, with a toast shown first.
     */
    @Override
    protected void onDeleteGuest() {
        super.onDeleteGuest();
        Toast.makeText(getActivity(), "Access revoked", Toast.LENGTH_SHORT).show();
        
        Bundle data = new Bundle();
        saveState(data);

        try {
            getPageNavigator().showCurrentPage(data, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout and caches every view that later callbacks read. The app-bar listener
     * registered here captures the screen density once, at creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_detail, container, false);

        nameSubtitle = AppUtils.findView(view, R.id.tvNameSubtitle);
        emailSubtitle = AppUtils.findView(view, R.id.tvEmailSubtitle);
        resendAccess = AppUtils.findView(view, R.id.tvResendAccess);
        revokeAccess = AppUtils.findView(view, R.id.tvRevokeAccess);
        appBar = AppUtils.findView(view, R.id.app_bar);
        toolbar = AppUtils.findView(view, R.id.vgToolbar);
        stepGuest = AppUtils.findView(view, R.id.ivStepGuest);
        toolbarBorder = AppUtils.findView(view, R.id.vgToolbarBorder);
        // Scale factor from dp to pixels; each dp constant below is multiplied by it and rounded.
        final float density = getMainActivity().getResources().getDisplayMetrics().density;
        // Fades the subtitle and pins the toolbar with its border as the app bar collapses
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Over the first 33dp of collapse the subtitle fades out against a 20dp divisor.
                // For example, at density 2 an offset of -20 gives alpha 20/40 = 0.5, so the
                // subtitle is drawn at half opacity; once 33dp (66px) is passed it is fully
                // hidden.
                if (Math.abs(verticalOffset) < Math.round(33 * density)) {
                    float alpha = (float) Math.abs(verticalOffset) / Math.round(20 * density);
                    emailSubtitle.setAlpha(1 - alpha);
                } else {
                    emailSubtitle.setAlpha(0);
                }
                // The toolbar starts pinning in the last 10dp of the scroll range. With a 200px
                // range at density 2 the threshold is 200 - 20 = 180px.
                int threshold = appBarLayout.getTotalScrollRange() - Math.round(10 * density);
                ViewPropertyAnimator pa;
                if (Math.abs(verticalOffset) > threshold) {

                    // The top padding shrinks one pixel per pixel scrolled past the threshold.
                    // With the numbers above, an offset of -190 gives 40 - (190 - 180) = 30px, and
                    // full collapse at -200 gives 20px.
                    int topPadding = Math.round(20 * density) - (Math.abs(verticalOffset) - threshold);
                    toolbar.setPadding(Math.round(20 * density), topPadding, Math.round(20 * density), 0);
                    // The border fades in only in the pinned zone and fades out again everywhere
                    // else.
                    pa = toolbarBorder.animate().alpha(1);

                } else {
                    toolbar.setPadding(Math.round(20 * density), Math.round(20 * density), Math.round(20 * density), 0);
                    pa = toolbarBorder.animate().alpha(0);
                }
                // ViewPropertyAnimator starts on its own, so setting the duration here is enough
                // to run the 150ms fade.
                pa.setDuration(150);
            }
        });

        // These lookups come after the listener setup, but onCreateView returns before any other
        // callback reads these fields.
        sharedKeyDetails = AppUtils.findView(view, R.id.tvSharedKeyDetails);

        restrictionMode = AppUtils.findView(view, R.id.tvRestrictionMode);
        restrictionStart = AppUtils.findView(view, R.id.tvRestrictionStart);
        restrictionDays = AppUtils.findView(view, R.id.tvRestrictionDays);
        restrictionEnd = AppUtils.findView(view, R.id.tvRestrictionEnd);

        restrictionModeTitle = AppUtils.findView(view, R.id.tvRestrictionModeTitle);
        restrictionModeStart = AppUtils.findView(view, R.id.tvRestrictionModeStart);
        restrictionModeEnd = AppUtils.findView(view, R.id.tvRestrictionModeEnd);
        restrictionModeDays = AppUtils.findView(view, R.id.tvRestrictionModeDays);

        restrictionModeGroup = AppUtils.findView(view, R.id.vgRestrictionMode);
        restrictionStartGroup = AppUtils.findView(view, R.id.vgRestrictionModeStart);
        restrictionEndGroup = AppUtils.findView(view, R.id.vgRestrictionModeEnd);
        restrictionDaysGroup = AppUtils.findView(view, R.id.vgRestrictionModeDays);

        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    /**
     * Label views for the start, end and recurring-days rows; they are assigned in onCreateView
     * and their text is set in onViewCreated.
     */
    private TextView restrictionModeStart;
    private TextView restrictionModeEnd;
    private TextView restrictionModeDays;

    /**
     * Loads the guest under the key "guest" from the arguments or the saved state, then fills the
     * header and the restriction rows.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        guest = (Contact) AppUtils.getParcelable(getArguments(), savedInstanceState, "guest",
                null);

        nameSubtitle.setText(guest.getName());
        // Email and phone are joined with a single space on one line.
        emailSubtitle.setText(guest.getEmail() + " " + guest.getPhone());

        // The restriction is a JSON string. A JSONException anywhere below is caught at the end,
        // which stops processing the keys that come after the failing one.
        String accessControl = guest.getRestriction();

        try {
            JSONObject jsonAccessControl = new JSONObject(accessControl);
            // Only "range" and "recurring" get their own labels; any other mode value shows the
            // unlimited-access label. The mode row is made visible only when the key exists.
            if (jsonAccessControl.has("mode")) {
                String mode = jsonAccessControl.getString("mode");
                if (mode.equals("range")) {
                    restrictionMode.setText(AppUtils.getFragmentStringRes(this,
                            R.string.lbl_Date_range, "Date range"));
                } else if (mode.equals("recurring")) {
                    restrictionMode.setText(AppUtils.getFragmentStringRes(this,
                            R.string.lbl_Recurring_access, "Recurring access"));
                } else {
                    restrictionMode.setText(AppUtils.getFragmentStringRes(this,
                            R.string.lbl_Unlimited_access, "Unlimited access"));
                }
                AppUtils.setVisibilityAll(View.VISIBLE, new android.view.View[]{restrictionModeGroup});
            }
            if (jsonAccessControl.has("start")) {
                String start = jsonAccessControl.getString("start");

                try {
                    // A trailing "Z" is rewritten to "+0000" because the Z pattern letter parses
                    // numeric offsets. The output pattern formats in the device's default time
                    // zone.
                    Date startDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                            .parse(start.replaceAll("Z$", "+0000"));
                    if (start != null && !start.isEmpty()) {
                        restrictionStart.setText(new SimpleDateFormat("yyyy. MM. dd. HH:mm")
                                .format(startDate));
                        AppUtils.setVisibilityAll(View.VISIBLE, new android.view.View[]{restrictionStartGroup});
                    }
                } catch (ParseException e) {
                    // An unparsable start value is printed, and its row is not made visible here.
                    e.printStackTrace();
                }
            }
            // Handled the same way as start, but fills the end row.
            if (jsonAccessControl.has("end")) {
                String end = jsonAccessControl.getString("end");
                try {
                    Date endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                            .parse(end.replaceAll("Z$", "+0000"));
                    if (end != null && !end.isEmpty()) {
                        restrictionEnd.setText(new SimpleDateFormat("yyyy. MM. dd. HH:mm")
                                .format(endDate));
                        AppUtils.setVisibilityAll(View.VISIBLE, new android.view.View[]{restrictionEndGroup});
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Each entry must have day, start and end keys; a missing key throws a JSONException
            // that ends the whole restriction parse. An entry whose dates fail to parse is
            // skipped, and the rest are still shown.
            if (jsonAccessControl.has("days")) {
                JSONArray jsonDays = jsonAccessControl.getJSONArray("days");
                ArrayList<String> dayList = new ArrayList();
                for (int d = 0; d < jsonDays.length(); d++) {
                    String dayDate = jsonDays.getJSONObject(d).getString("day");
                    String dayStart = jsonDays.getJSONObject(d).getString("start");
                    String dayEnd = jsonDays.getJSONObject(d).getString("end");
                    try {
                        Date day = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                .parse(dayDate.replaceAll("Z$", "+0000"));
                        Date start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                .parse(dayStart.replaceAll("Z$", "+0000"));
                        Date end = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                .parse(dayEnd.replaceAll("Z$", "+0000"));


                        // Produces text such as "Monday 08:00 - 17:00": the weekday name comes
                        // from day and the hours from start and end, using the default locale and
                        // time zone.
                        dayList.add(new SimpleDateFormat("EEEE").format(day) + " "
                                + new SimpleDateFormat("HH:mm").format(start) + " - "
                                + new SimpleDateFormat("HH:mm").format(end));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // List.toString gives "[a, b]"; stripping the brackets and the ", " separators
                // yields "a,b". For example, two entries become "Monday 08:00 - 12:00,Friday 09:00
                // - 10:00".
                String days = dayList.toString().replace("[", "").replace("]", "")
                        .replace(", ",",");
                // An empty list turns into an empty string, so the days row is shown only when at
                // least one entry was formatted.
                if (days != null && !days.isEmpty()) {
                    restrictionDays.setText(days);
                    AppUtils.setVisibilityAll(View.VISIBLE, new android.view.View[]{restrictionDaysGroup});
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The step image re-shows the current page with this fragment's saved state; any
            // navigation exception is printed rather than thrown.
            case R.id.ivStepGuest:
                try {
                    Bundle data = new Bundle();
                    saveState(data);
                    getPageNavigator().showCurrentPage(data, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.tvResendAccess:
                // Resend and revoke both hand the inherited deviceAddress and relay to the main
                // activity, together with the guest loaded in onViewStateRestored.
                getMainActivity().renewGuestKey(deviceAddress, relay, guest);
                break;

            case R.id.tvRevokeAccess:
                getMainActivity().removeGuest(deviceAddress, relay, guest);
                break;
                
        }
    }

    /**
     * Returns true, consuming the event, only for etEmail when the action is IME "done" or the
     * app's send action id. Every other case returns false, so the system's default handling
     * applies.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.etEmail:
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == getResources().getInteger(R.integer.send)) {
                    submitEmail();
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }
}
