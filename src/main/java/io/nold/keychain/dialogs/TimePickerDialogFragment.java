package io.nold.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker dialog. It returns the chosen hour and minute as separate int extras.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 means "not supplied".
        int hourOfDay = io.nold.keychain.helpers.AppUtils.getInt(getArguments(), "hour_of_day", -1);
        int minute = io.nold.keychain.helpers.AppUtils.getInt(getArguments(), "minute", -1);

        final Calendar c = Calendar.getInstance();

        // no valid time passed in: start at the current time
        if (hourOfDay < 0 || minute < 0){
            hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        return new TimePickerDialog(getActivity(), this, hourOfDay, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Logs zero-padded values, so 7 and 5 are written as 07:05.
        io.nold.keychain.helpers.AppUtils.logDebug(getClass(), String.format("onTimeSet %02d:%02d", hourOfDay, minute));
        Intent intent = new Intent();
        intent.putExtra("hour_of_day", hourOfDay);
        intent.putExtra("minute", minute);
        // The result is sent only while the picker view is on screen and getTargetFragment() is non-null.
        // Otherwise the chosen time is logged and dropped.
        if (getTargetFragment() != null && view != null && view.isShown()) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
}
