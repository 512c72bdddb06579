/*
 * Shows a date picker that starts on the date in the "timestamp" argument, or on today when that
 * argument is missing or not positive. The chosen date is reported to the target fragment through
 * onActivityResult with RESULT_OK. The result carries the caller's "id" argument, the date in
 * epoch milliseconds and the date as a yyyy-MM-dd string.
 */
package io.nold.keychain.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import io.nold.keychain.helpers.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

	private int requestId;


	public DatePickerFragment() {
		// Required empty public constructor
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept so that onDateSet can send the id back, which lets one target tell several pickers
		// apart.
		requestId = AppUtils.getInt(getArguments(), "id", 0);
		long timestamp = AppUtils.getLong(getArguments(), "timestamp", 0L);

		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year, month, day;
		if(timestamp <= 0) {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		} else {
			c.setTimeInMillis(timestamp);
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DATE);

			// The month is zero-based as Calendar returns it, so a January timestamp logs as 00.
			AppUtils.logDebug(this.getClass(), String.format("parse %04d/%02d/%02d", year, month, day));
		}

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(this.getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		AppUtils.logDebug(this.getClass(), String.format("onDateSet %d/%02d/%02d", year, month, day));
		Intent intent = new Intent();
		// Only the year, month and date are replaced, so the time of day stays the current one and
		// the timestamp is the chosen day at the current clock time.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DATE, day);
		intent.putExtra("id", requestId);
		intent.putExtra("timestamp", c.getTimeInMillis());

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		intent.putExtra("date", simpleDateFormat.format(c.getTime()));

		// The result is sent only when a target fragment is set and the picker view is on screen.
		if(getTargetFragment() != null && view != null && view.isShown())
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}


}
