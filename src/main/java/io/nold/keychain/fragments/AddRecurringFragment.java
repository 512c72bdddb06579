/*
 * Lets the user pick a weekday and a from/to time for a recurring slot and returns them to the
 * previous page through the page navigator. Each current choice lives only as the tag on its row
 * view: the day row holds a picker index from 0 to 6 and the time rows hold minutes since
 * midnight. onViewStateRestored seeds the rows from arguments or saved state, defaulting to index
 * 0, 480 and 960. Day changes come from a list dialog; time changes arrive in onActivityResult
 * from time pickers started with request codes 175 and 176. The create button and add menu item
 * call save, which reads the three tags into the result bundle.
 */
package io.nold.keychain.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class AddRecurringFragment extends BaseKeychainFragment implements View.OnClickListener {
	private ViewGroup dayView;
	private ViewGroup fromView;
	private ViewGroup toView;
	private TextView dayTitle;
	private TextView fromTitle;
	private TextView toTitle;
	private TextView daySubtitle;
	private TextView fromSubtitle;
	private TextView toSubtitle;
	private TextView createView;
	private ImageView backView;
	/**
	 * Resolved once when the fragment is constructed; DateFormatSymbols puts Sunday at index 1
	 * through Saturday at index 7, with index 0 unused.
	 */
	public String[] weekdays = new DateFormatSymbols(getApp().getAppLocale()).getWeekdays();

	public AddRecurringFragment () {}

	private int getTagValue (final ViewGroup container) {
		final Object tag = container.getTag();
		// -1 marks a row whose tag was never set.
		return tag != null ? (Integer) tag : -1;
	}

	private void showTime (final int hours, final int minutes, final ViewGroup container, final TextView label) {
		// The tag stores minutes since midnight, e.g. 13:45 gives 13 * 60 + 45 = 825.
		final int minuteOfDay = hours * 60 + minutes;
		container.setTag(minuteOfDay);

		final Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hours);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, App.getInstance().getAppLocale());
		label.setText(timeFormat.format(c.getTime()));
	}

	private void save () {
		// Get day
		final Object dayTag = dayView.getTag();
		// Each tag falls back to -1 if it was never set.
		final int day = dayTag != null ? (Integer) dayTag : -1;

		// Get from
		final Object fromTag = fromView.getTag();
		final int from = fromTag != null ? (Integer) fromTag : -1;

		// Get to
		final Object toTag = toView.getTag();
		final int to = toTag != null ? (Integer) toTag : -1;

		// Pass data back
		final Bundle result = new Bundle();
		saveState(result);
		// day_of_week carries the picker index, where 0 is Monday and 6 is Sunday, not a Calendar
		// day constant.
		result.putInt("day_of_week", day);
		result.putInt("time_from", from);
		result.putInt("time_to", to);
		try {
			getPageNavigator().showCurrentPage(result, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setDay (final int index) {
		// Maps the picker position to a DateFormatSymbols weekday index
		final int mappedIndex = ((index + 6 + 2) % 7) + 1;
		final String dayName = weekdays[mappedIndex];
		daySubtitle.setText(dayName);
		dayView.setTag(index);
	}

	private void showDayPicker () {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
		final ArrayList<String> weekdaysList = new ArrayList<>();

		// Uses the same mapping as setDay, so the list runs Monday to Sunday and the tapped
		// position is the index setDay expects.
		for (int i = 0; i <= 6; i++) {
			final int mappedIndex = ((i + 6 + 2) % 7) + 1;
			weekdaysList.add(weekdays[mappedIndex]);
		}

		builder.setItems(weekdaysList.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick (final DialogInterface dialogInterface, final int day) {
				setDay(day);
			}
		});

		builder.show();
	}

	@Override
	public void onActivityResult (final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final Bundle extras = AppUtils.getExtras(data);

		switch (requestCode) {
			// 175 and 176 are the request codes onClick passes for the from and to rows; any other
			// code is ignored.
			case 175:
				final int fromHour = AppUtils.getInt(extras, "hour_of_day", -1);
				final int fromMinute = AppUtils.getInt(extras, "minute", -1);
				showTime(fromHour, fromMinute, fromView, fromSubtitle);
				break;

			case 176:
				final int toHour = AppUtils.getInt(extras, "hour_of_day", -1);
				final int toMinute = AppUtils.getInt(extras, "minute", -1);
				showTime(toHour, toMinute, toView, toSubtitle);
				break;
		}
	}

	@Override
	protected BaseKeychainFragment getSelf () {
		return this;
	}

	@Override
	public void onCreateOptionsMenu (final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.add_recurring, menu);
		AppUtils.localizeFragmentMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected (final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add:
				save();
				return true;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_add_recurring, container, false);
		dayView = AppUtils.findView(view, R.id.vgDay);
		fromView = AppUtils.findView(view, R.id.vgFrom);
		toView = AppUtils.findView(view, R.id.vgTo);
		dayTitle = AppUtils.findView(view, R.id.tvDayTitle);
		fromTitle = AppUtils.findView(view, R.id.tvFromTitle);
		toTitle = AppUtils.findView(view, R.id.tvToTitle);
		daySubtitle = AppUtils.findView(view, R.id.tvDaySubtitle);
		fromSubtitle = AppUtils.findView(view, R.id.tvFromSubtitle);
		toSubtitle = AppUtils.findView(view, R.id.tvToSubtitle);
		backView = AppUtils.findView(view, R.id.ivBack);
		createView = AppUtils.findView(view, R.id.tvCreate);
		return view;
	}

	@Override
	public void onViewCreated (final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		dayTitle.setText(AppUtils.getFragmentStringRes(this, R.string.day, "Title"));
		fromTitle.setText(AppUtils.getFragmentStringRes(this, R.string.from, "Title"));
		toTitle.setText(AppUtils.getFragmentStringRes(this, R.string.to, "Title"));
		createView.setText(AppUtils.getFragmentStringRes(this, R.string.add_recurring_day, "Title"));
	}

	@Override
	public void onViewStateRestored (final Bundle inState) {
		super.onViewStateRestored(inState);
		final Bundle args = getArguments();
		// The defaults are Monday, 480 minutes (08:00) and 960 minutes (16:00), split into hours
		// and minutes by / 60 and % 60.
		final int paramDay = AppUtils.getInt(args, inState, "day_of_week", 0);
		final int paramFrom = AppUtils.getInt(args, inState,"time_from", 480);
		final int paramTo = AppUtils.getInt(args, inState,"time_to", 960);
		setDay(paramDay);
		showTime(paramFrom / 60, paramFrom % 60, fromView, fromSubtitle);
		showTime(paramTo / 60, paramTo % 60, toView, toSubtitle);
		AppUtils.setClickListenerAll(this, new View[]{dayView, fromView, toView, backView, createView});
	}

	@Override
	public void onClick (final View view) {
		switch (view.getId()) {
			case R.id.vgDay:
				showDayPicker();
				break;

			case R.id.vgFrom:
				// Passes the row's current minute-of-day, or -1 if unset, so the picker starts at
				// the time already shown.
				showTimePickerFromMinutes(getTagValue(fromView), 175, "time_picker");
				break;

			case R.id.vgTo:
				showTimePickerFromMinutes(getTagValue(toView), 176, "time_picker");
				break;

			case R.id.tvCreate:
				save();
				break;

			// Back returns the saveState bundle alone, without the day and time keys.
			case R.id.ivBack: {
				try {
					Bundle result = new Bundle();
					saveState(result);
					getPageNavigator().showCurrentPage(result, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
