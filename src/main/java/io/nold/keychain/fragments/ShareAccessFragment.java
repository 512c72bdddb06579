/*
 * Builds a screen where the user picks how a key is shared with the guests handed in: unlimited,
 * with or without the activity switch, or scheduled, either by a date range or by a list of weekly
 * time slots. Every choice ends up in restrictionMode (0 or 1 for unlimited with the switch off or
 * on, 2 for date range, 3 for recurring) plus startTime, endTime, guests and recurringRules.
 * onCreateView binds the views, onViewCreated sets the labels, and onViewStateRestored rebuilds
 * the state from saved state and arguments before attaching the listeners. Clicks change the mode,
 * open the date picker whose answer returns through onActivityResult, or hand a bundle of the
 * current state to the page navigator; submit passes the final choice on to GuestShareFragment.
 */
package io.nold.keychain.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;

import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.model.Contact;
import io.nold.log.LogHelper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ShareAccessFragment extends BaseKeychainFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView titleText;
    private TextView subtitleText;

    private RadioButton radioOffline;
    private TextView offlineAccessText;
    private RadioButton radioUnlimited;
    private TextView unlimitedAccessText;
    private RadioButton radioDateRange;
    private TextView dateRangeText;
    private RadioButton radioRecurring;
    private TextView recurringAccessText;

    private ViewGroup dateRangeGroup;
    private TextView startTitle;
    private TextView startDate;
    private TextView endTitle;
    private TextView endDate;
    private ViewGroup recurringGroup;
    private TextView recurringStartTitle;
    private TextView recurringStartDate;
    private TextView addRecurringDate;
    private TextView recurringEndTitle;
    private TextView recurringEndDate;

    private TextView inviteButton;

    private TextView unlimitedTitle;
    private TextView unlimitedText;
    private TextView scheduledTitle;
    private TextView scheduledText;
    private TextView activityTitle;
    private TextView activityText;

    private ViewGroup unlimitedModeGroup;
    private ViewGroup scheduledModeGroup;
    private View unlimitedSwitchView;
    private View scheduledSwitchView;
    private Switch activitySwitch;

    private ViewGroup scheduledDetailsGroup;
    private ViewGroup scheduledDateGroup;
    private ViewGroup scheduledRecurringGroup;
    private TextView scheduledDateLabel;
    private TextView scheduledRecurringLabel;
    private View scheduledDateSwitchView;
    private View scheduledRecurringSwitchView;

    private ViewGroup recurringList;

    /**
     * Guests passed in through the arguments or saved state, saved again by onSaveInstanceState
     * and forwarded by submit under the same "guests" key.
     */
    Contact[] guests;
    /**
     * Chosen start and end in epoch milliseconds. Each value is shared by the date-range and
     * recurring sections: every update shows it in both of their text views.
     */
    private long startTime;
    private long endTime;

    /**
     * 0: unlimited with the activity switch off; 1: unlimited with the switch on; 2: scheduled by
     * date range; 3: scheduled by recurring rules. A restore with no saved value uses 1.
     */
    private int restrictionMode;

    /**
     * Each bundle holds day_of_week, time_from and time_to, the times in minutes after midnight,
     * read as hour = value / 60 and minute = value % 60. The list order is the order of the rows
     * in recurringList.
     */
    private ArrayList<Bundle> recurringRules;

    // toolbar
    private AppBarLayout appBar;
    private ViewGroup toolbarGroup;
    private ImageView closeIcon;
    private ImageView guestStepIcon;
    private ImageView guestStepIconSecond;
    private View toolbarBorder;
    private TextView selectedGuestCount;


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Guests come from the arguments or the saved state. The count display further down
        // dereferences this array. Read back from a parcel, the array is a plain Parcelable[], so
        // it is copied into a Contact[].
        Parcelable[] savedGuests = AppUtils.getParcelableArray(getArguments(), savedInstanceState, "guests", null);
        guests = savedGuests == null ? null : Arrays.copyOf(savedGuests, savedGuests.length, Contact[].class);


        // The calendar starts at now, so with no saved values the range runs from now to the same
        // moment one day later. The same calendar is reused further down only to format rule
        // times.
        Calendar calendar = Calendar.getInstance();
        startTime = AppUtils.getLong(savedInstanceState, "start_ts", calendar.getTimeInMillis());

        calendar.add(Calendar.DAY_OF_YEAR, 1);
        endTime = AppUtils.getLong(savedInstanceState, "end_ts", calendar.getTimeInMillis());

        // Each timestamp goes to both sections, so the date-range and recurring views always
        // agree. showDate also stores the value as each view's tag, which the click handlers and
        // submit read back.
        showDate(startTime, startDate);
        showDate(startTime, recurringStartDate);
        showDate(endTime, endDate);
        showDate(endTime, recurringEndDate);

        if (guests != null) {
            for (Contact guest : guests) {
                LogHelper.logInfo(getClass(), "guest: %s", guest.getEmail());
            }
        }

        activitySwitch.setChecked(true);
        restrictionMode = AppUtils.getInt(savedInstanceState, "restriction_mode", 1);
        // The controls show the restored mode, as the taps that chose it left them.
        activitySwitch.setChecked(restrictionMode != 0);
        // Order matters: choosing the recurring type first makes recurringGroup visible, so the
        // scheduled-mode click that follows reads it and keeps 3. For mode 2, that click takes 2
        // or 3 from recurringGroup's visibility at that moment.
        if (restrictionMode == 3) onClick(scheduledRecurringGroup);
        if (restrictionMode >= 2) onClick(scheduledModeGroup);

        // The rules saved by onSaveInstanceState, or an empty list when nothing was saved.
        recurringRules = (ArrayList<Bundle>) AppUtils.getSerializable(savedInstanceState, "recurring", new ArrayList<>());

        // A rule passed in the arguments is appended to the restored rules once: it is taken out
        // of the arguments, which a later restore reads again. The screen then switches to
        // scheduled access with the recurring type selected and the activity switch locked on.
        if (getArguments().containsKey("day_of_week")) {
            // A key missing from the arguments reads as -1.
            int dayOfWeek = AppUtils.getInt(getArguments(), "day_of_week", -1);
            int timeFrom = AppUtils.getInt(getArguments(), "time_from", -1);
            int timeTo = AppUtils.getInt(getArguments(), "time_to", -1);

            // Stored under the same keys that the row-building loop below reads.
            Bundle recurring = new Bundle();
            recurring.putInt("day_of_week", dayOfWeek);
            recurring.putInt("time_from", timeFrom);
            recurring.putInt("time_to", timeTo);

            recurringRules.add(recurring);
            getArguments().remove("day_of_week");

            unlimitedSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_off);
            scheduledSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_on);
            activitySwitch.setChecked(true);
            activitySwitch.setEnabled(false);
            scheduledDetailsGroup.setVisibility(View.VISIBLE);
            scheduledDateSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_off);
            scheduledRecurringSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_on);
            dateRangeGroup.setVisibility(View.GONE);
            recurringGroup.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = onGetLayoutInflater(savedInstanceState);
        // Each rule gets one row in recurringList, in list order, including a rule just appended
        // from the arguments.
        for (Bundle recurring: recurringRules) {
            int dayOfWeek = AppUtils.getInt(recurring, "day_of_week", -1);
            int timeFrom = AppUtils.getInt(recurring, "time_from", -1);
            int timeTo = AppUtils.getInt(recurring, "time_to", -1);

            View itemView = inflater.inflate(R.layout.listitem_recurring, recurringList, false);
            TextView text = AppUtils.findView(itemView, R.id.tvText);

            // Tapping a row deletes that rule. The listener captures this exact bundle and row, so
            // both the list entry and the view go, and the next save no longer carries the rule.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recurringRules.remove(recurring);
                    recurringList.removeView(itemView);
                }
            });

            // time_from counts minutes after midnight; for example, 570 gives 9:30. Seconds and
            // milliseconds are zeroed, and only the time part is formatted, so the calendar's date
            // has no effect.
            calendar.set(Calendar.HOUR_OF_DAY, timeFrom / 60);
            calendar.set(Calendar.MINUTE, timeFrom % 60);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Short time style in the app's locale, so the same minutes can read differently under
            // another locale.
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, App.getInstance().getAppLocale());
            String timeFromText = timeFormat.format(calendar.getTime());

            calendar.set(Calendar.HOUR_OF_DAY, timeTo / 60);
            calendar.set(Calendar.MINUTE, timeTo % 60);
            String timeToText = timeFormat.format(calendar.getTime());

            DateFormatSymbols symbols = new DateFormatSymbols(getApp().getAppLocale());
            // getWeekdays is indexed by the Calendar constants, 1 for Sunday through 7 for
            // Saturday. The formula maps day_of_week 0 to (0 + 8) % 7 + 1 = 2, Monday, 1 to 3,
            // Tuesday, and 6 to 14 % 7 + 1 = 1, Sunday, so 0 to 6 runs Monday to Sunday.
            String weekdayName = symbols.getWeekdays()[(dayOfWeek + 6 + 2) % 7 + 1];

            // For example, day 0 with 570 and 1020 minutes reads "Monday 9:30 AM-5:00 PM" in an
            // English locale.
            text.setText(String.format("%s %s-%s", weekdayName, timeFromText, timeToText));

            recurringList.addView(itemView);
        }

        // Listeners are attached only after the state above is restored. The setChecked calls made
        // during the restore therefore reach no onCheckedChanged and cannot overwrite
        // restrictionMode.
        radioOffline.setOnCheckedChangeListener(this);
        radioUnlimited.setOnCheckedChangeListener(this);
        radioDateRange.setOnCheckedChangeListener(this);
        radioRecurring.setOnCheckedChangeListener(this);

        AppUtils.setClickListenerAll(this, offlineAccessText, unlimitedAccessText, dateRangeText, recurringAccessText);
        AppUtils.setClickListenerAll(this, startDate, endDate, recurringStartDate, recurringEndDate, addRecurringDate, inviteButton);
        AppUtils.setClickListenerAll(this, unlimitedModeGroup, scheduledModeGroup, scheduledDateGroup, scheduledRecurringGroup, guestStepIcon, guestStepIconSecond, closeIcon);
        activitySwitch.setOnCheckedChangeListener(this);

        selectedGuestCount.setText("" + guests.length);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onViewStateRestored reads back: guests, restriction_mode, start_ts,
        // end_ts and recurring. guests is left out when it is null.
        super.onSaveInstanceState(outState);
        if (guests != null) {
            outState.putParcelableArray("guests", guests);
        }
        outState.putInt("restriction_mode", restrictionMode);
        outState.putLong("start_ts", startTime);
        outState.putLong("end_ts", endTime);
        outState.putSerializable("recurring", recurringRules);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Only binds the views and sets up the toolbar scroll effect. State and listeners are set
        // in onViewStateRestored, and labels in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_share_access_v2, viewGroup, false);

        offlineAccessText = AppUtils.findView(view, R.id.tvOfflineAccess2);
        radioOffline = AppUtils.findView(view, R.id.rbOfflineAccess2);

        recurringList = AppUtils.findView(view, R.id.vgRecurringList);

        radioUnlimited = AppUtils.findView(view, R.id.rbUnlimitedAccess);
        unlimitedAccessText = AppUtils.findView(view, R.id.tvUnlimitedAccess);

        radioDateRange = AppUtils.findView(view, R.id.rbDateRange);
        dateRangeText = AppUtils.findView(view, R.id.tvDateRange);

        radioRecurring = AppUtils.findView(view, R.id.rbRecurringAccess);
        recurringAccessText = AppUtils.findView(view, R.id.tvRecurringAccess);

        dateRangeGroup = AppUtils.findView(view, R.id.vgDateRange);
        startTitle = AppUtils.findView(view, R.id.tvStartTitle);
        startDate = AppUtils.findView(view, R.id.tvStartDate);
        endTitle = AppUtils.findView(view, R.id.tvEndTitle);
        endDate = AppUtils.findView(view, R.id.tvEndDate);

        recurringGroup = AppUtils.findView(view, R.id.vgRecurring);
        recurringStartTitle = AppUtils.findView(view, R.id.tvStartRecurringTitle);
        recurringStartDate = AppUtils.findView(view, R.id.tvStartRecurringDate);
        addRecurringDate = AppUtils.findView(view, R.id.tvAddRecurringDate);
        recurringEndTitle = AppUtils.findView(view, R.id.tvEndRecurringTitle);
        recurringEndDate = AppUtils.findView(view, R.id.tvEndRecurringDate);

        inviteButton = AppUtils.findView(view, R.id.tvKeyDownloadDone);

        unlimitedTitle = AppUtils.findView(view, R.id.tvKeyModeUnlimited);
        unlimitedText = AppUtils.findView(view, R.id.tvKeyModeUnlimitedText);
        scheduledTitle = AppUtils.findView(view, R.id.tvKeyModeScheduled);
        scheduledText = AppUtils.findView(view, R.id.tvKeyModeScheduledText);
        activityTitle = AppUtils.findView(view, R.id.tvKeyModeActivity);
        activityText = AppUtils.findView(view, R.id.tvKeyModeActivityText);

        unlimitedModeGroup = AppUtils.findView(view, R.id.vgKeyModeUnlimited);
        scheduledModeGroup = AppUtils.findView(view, R.id.vgKeyModeScheduled);
        unlimitedSwitchView = AppUtils.findView(view, R.id.vgKeyModeUnlimitedSW);
        scheduledSwitchView = AppUtils.findView(view, R.id.vgKeyModeScheduledSW);
        activitySwitch = AppUtils.findView(view, R.id.vgKeyModeActivitySW);

        scheduledDetailsGroup = AppUtils.findView(view, R.id.vgKeyModeScheduledDetails);
        scheduledDateGroup = AppUtils.findView(view, R.id.vgScheduledTypeDate);
        scheduledRecurringGroup = AppUtils.findView(view, R.id.vgScheduledTypeRecurring);
        scheduledDateSwitchView = AppUtils.findView(view, R.id.vgScheduledTypeDateSW);
        scheduledRecurringSwitchView = AppUtils.findView(view, R.id.vgScheduledTypeRecurringSW);
        scheduledDateLabel = AppUtils.findView(view, R.id.tvScheduledTypeDate);
        scheduledRecurringLabel = AppUtils.findView(view, R.id.tvScheduledTypeRecurring);

        appBar = AppUtils.findView(view, R.id.app_bar);
        toolbarGroup = AppUtils.findView(view, R.id.vgToolbar);
        closeIcon = AppUtils.findView(view, R.id.ivClose);
        guestStepIcon = AppUtils.findView(view, R.id.ivStepGuest);
        selectedGuestCount = AppUtils.findView(view, R.id.tvSelectedGuestCount);
        guestStepIconSecond = AppUtils.findView(view, R.id.ivStepGuest);
        toolbarBorder = AppUtils.findView(view, R.id.vgToolbarBorder);

        this.titleText = AppUtils.findView(view, R.id.tvTitle);
        this.subtitleText = AppUtils.findView(view, R.id.tvSubtitle);

        // Padding values below are given in dp and scaled to pixels by the screen density.
        float density = getMainActivity().getResources().getDisplayMetrics().density;
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The toolbar starts shrinking in the last 15 dp of the collapse. For example,
                // with density 2 and a scroll range of 200 px the threshold is 170; at offset -180
                // the delta is 10, so the top padding drops from 40 to 30 px.
                int threshold = appBarLayout.getTotalScrollRange() - Math.round(15 * density);
                if (Math.abs(i) > threshold) {
                    int scrollDelta = Math.abs(i) - threshold;
                    toolbarGroup.setPadding(Math.round(20 * density), Math.round(20 * density) - scrollDelta, Math.round(20 * density), 0);
                    // The border fades in over 150 ms once the bar is past the threshold. Below
                    // it, full padding returns and the border fades out.
                    toolbarBorder.animate().alpha(1).setDuration(150);
                } else {
                    toolbarGroup.setPadding(Math.round(20 * density), Math.round(20 * density), Math.round(20 * density), 0);
                    toolbarBorder.animate().alpha(0).setDuration(150);
                }
            }
        });

        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the activity switch changes the mode here; the radio buttons use this listener too
        // but leave restrictionMode alone. In scheduled mode the switch is disabled, so user taps
        // toggle only between 0 and 1.
        if (buttonView.getId() == R.id.vgKeyModeActivitySW) {
            restrictionMode = isChecked ? 1 : 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id. onViewStateRestored also calls this method directly with the
        // mode groups to replay a restored choice.
        switch (v.getId()) {
            case R.id.vgKeyModeUnlimited:
                unlimitedSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_on);
                scheduledSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_off);
                activitySwitch.setEnabled(true);
                scheduledDetailsGroup.setVisibility(View.GONE);
                // Returning to unlimited re-enables the switch and takes the mode from it: 1 when
                // on, 0 when off.
                restrictionMode = activitySwitch.isChecked() ? 1 : 0;
                break;
            case R.id.vgKeyModeScheduled:
                unlimitedSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_off);
                scheduledSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_on);
                activitySwitch.setChecked(true);
                activitySwitch.setEnabled(false);
                scheduledDetailsGroup.setVisibility(View.VISIBLE);
                // This must stay after setChecked(true). That call fires onCheckedChanged when the
                // switch was off, which sets restrictionMode to 1, and this line then puts it back
                // to the scheduled type shown: 3 for recurring, else 2.
                restrictionMode = recurringGroup.getVisibility() == View.VISIBLE ? 3 : 2;
                break;
            case R.id.vgScheduledTypeDate:
                // Each scheduled type shows its own inputs and hides the other's; 2 and 3 are the
                // values submit branches on.
                scheduledDateSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_on);
                scheduledRecurringSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_off);
                dateRangeGroup.setVisibility(View.VISIBLE);
                recurringGroup.setVisibility(View.GONE);
                restrictionMode = 2;
                break;
            case R.id.vgScheduledTypeRecurring:
                scheduledDateSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_off);
                scheduledRecurringSwitchView.setBackgroundResource(R.drawable.ic_icon_radio_on);
                dateRangeGroup.setVisibility(View.GONE);
                recurringGroup.setVisibility(View.VISIBLE);
                restrictionMode = 3;
                break;
            case R.id.tvKeyDownloadDone:
                submit();
                break;
            case R.id.tvEndDate: {
                // The tag holds the Long last stored by showDate, and 0 is sent when no tag is
                // set. The view id is passed along, and onActivityResult routes the result by the
                // same ids.
                long ts = 0;
                if (endDate.getTag() != null) {
                    ts = (Long) endDate.getTag();
                }
                showDatePicker(R.id.tvEndDate, ts);
                break;
            }
            case R.id.tvEndRecurringDate: {
                long ts = 0;
                if (recurringEndDate.getTag() != null) {
                    ts = (Long) recurringEndDate.getTag();
                }
                showDatePicker(R.id.tvEndRecurringDate, ts);
                break;
            }
            case R.id.tvStartDate: {
                long ts = 0;
                if (startDate.getTag() != null) {
                    ts = (Long) startDate.getTag();
                }
                showDatePicker(R.id.tvStartDate, ts);
                break;
            }
            case R.id.tvStartRecurringDate: {
                long ts = 0;
                if (recurringStartDate.getTag() != null) {
                    ts = (Long) recurringStartDate.getTag();
                }
                showDatePicker(R.id.tvStartRecurringDate, ts);
                break;
            }
            case R.id.ivBack:
            // Both ids return to the guest step with the current state in a fresh bundle. Failures
            // are printed and the screen stays as it is.
            case R.id.ivStepGuest: {
                try {
                    Bundle bundle = new Bundle();
                    saveState(bundle);
                    getPageNavigator().showCurrentPage(bundle, true);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                break;
            }
            case R.id.ivClose: {
                try {
                    Bundle bundle = new Bundle();
                    saveState(bundle);
                    // Hands the current state to restoreCurrent; as above, any exception is
                    // printed and swallowed.
                    getPageNavigator().restoreCurrent(bundle);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                break;
            }
            case R.id.tvAddRecurringDate: {
                try {
                    Bundle bundle = new Bundle();
                    saveState(bundle);
                    // The current state is written into the bundle before the rule editor opens.
                    getPageNavigator().showClass(AddRecurringFragment.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Builds the bundle for GuestShareFragment: first the saved state, then a start and end chosen
     * by mode. Mode 1 adds mode "online"; mode 2 reads the date-range fields; mode 3 reads the
     * recurring fields and adds the rules under "recurrings". Mode 0 adds neither, so start_ts and
     * end_ts go out as 0.
     */
    private void submit() {
        try {
            Bundle bundle = new Bundle();
            saveState(bundle);
            long sts = 0;
            long ets = 0;

            if (restrictionMode == 1) {
                bundle.putString("mode", "online");
            } else if (restrictionMode == 2) {
                sts = 0;
                // The tags hold Long values set by showDate, and a missing tag leaves 0. Because
                // start and end are always shown in both sections, the date-range and recurring
                // tags carry equal values.
                if (startDate.getTag() != null) {
                    sts = (Long) startDate.getTag();
                }

                ets = 0;
                if (endDate.getTag() != null) {
                    ets = (Long) endDate.getTag();
                }
            } else if (restrictionMode == 3) {
                sts = 0;
                if (recurringStartDate.getTag() != null) {
                    sts = (Long) recurringStartDate.getTag();
                }

                ets = 0;
                if (recurringEndDate.getTag() != null) {
                    ets = (Long) recurringEndDate.getTag();
                }

                bundle.putSerializable("recurrings", recurringRules);
            }

            // Written after saveState, so these values replace any start_ts or end_ts that
            // saveState put in the bundle.
            bundle.putLong("start_ts", sts);
            bundle.putLong("end_ts", ets);

            bundle.putParcelableArray("guests", guests);

            getPageNavigator().showClass(GuestShareFragment.class, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the timestamp to 23:59:59.000 of the same day in the default time zone. For example,
     * 10:15 becomes 23:59:59 that day. Picked end dates pass through here; a picked start keeps
     * the time of day the picker gives it.
     */
    private long endOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 171: date picker request
        if (requestCode != 171) {
            return;
        }

        // A cancelled or failed picker leaves every field unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Bundle bundle = AppUtils.getExtras(data);

        // Either start field updates the shared startTime, and either end field updates the shared
        // endTime; each value is then shown in both sections. A missing timestamp reads as 0.
        switch (AppUtils.getInt(bundle, "id", 0)) {
            case R.id.tvStartDate:
            case R.id.tvStartRecurringDate: {
                startTime = AppUtils.getLong(bundle, "timestamp", 0);
                showDate(startTime, startDate);
                showDate(startTime, recurringStartDate);
                break;
            }
            case R.id.tvEndDate:
            case R.id.tvEndRecurringDate: {
                // Unlike starts, ends pass through endOfDay, so a range covers the whole of its
                // last day.
                endTime = endOfDay(AppUtils.getLong(bundle, "timestamp", 0));
                showDate(endTime, endDate);
                showDate(endTime, recurringEndDate);
                break;
            }
        }
    }

    private void showDate(long ts, TextView textView) {
        // The tag keeps the value as a Long for the click handlers and submit. A value of 0 or
        // below shows blank text but is still stored.
        textView.setTag(ts);
        textView.setText(ts > 0 ? AppUtils.formatDateTime(ts) : "");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each label comes from getFragmentStringRes with a string resource and the "label" key.
        // The views already exist here because onCreateView ran first.
        titleText.setText(AppUtils.getFragmentStringRes(this, R.string.send_a_key, "label"));
        subtitleText.setText(AppUtils.getFragmentStringRes(this, R.string.what_type_of_key_would_you_like_to_send, "label"));

        unlimitedTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Unlimited_access, "label"));
        unlimitedText.setText(AppUtils.getFragmentStringRes(this, R.string.works_until_manually_revoked, "label"));
        scheduledTitle.setText(AppUtils.getFragmentStringRes(this, R.string.scheduled_access, "label"));
        scheduledText.setText(AppUtils.getFragmentStringRes(this, R.string.scheduled_access_text, "label"));
        activityTitle.setText(AppUtils.getFragmentStringRes(this, R.string.activity_feed_and_notifications, "label"));
        activityText.setText(AppUtils.getFragmentStringRes(this, R.string.activity_feed_and_notifications_text, "label"));

        scheduledDateLabel.setText(AppUtils.getFragmentStringRes(this, R.string.on_every_day, "label"));
        scheduledRecurringLabel.setText(AppUtils.getFragmentStringRes(this, R.string.on_specific_days, "label"));

        inviteButton.setText(AppUtils.getFragmentStringRes(this, R.string.invite_selected_guests, "label"));

        // This label alone uses a literal default text instead of a string resource.
        unlimitedAccessText.setText(AppUtils.getFragmentStringOrDefault(this, "Unlimited access with log", "label"));
        dateRangeText.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Date_range, "label"));
        recurringAccessText.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Recurring_access, "label"));

        startTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Starts, "label"));
        endTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Ends, "label"));
        recurringStartTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Starts, "label"));
        recurringEndTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Ends, "label"));
        addRecurringDate.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Add_recurring_date, "label"));
    }
}
