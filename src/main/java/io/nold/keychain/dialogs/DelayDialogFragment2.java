/*
 * Shows a dialog with a slider for choosing a delay in seconds and returns the choice to the
 * fragment that opened it. onCreateDialog reads hint, default, max and title from the arguments
 * and builds the header and slider views. It wires the Save button to send the value back through
 * the target fragment's onActivityResult under the extra "int_value". The slider works in progress
 * units that are five below the seconds shown, so valueToProgress and progressToValue convert
 * between the two. onProgressChanged keeps the seconds label in step while the user drags.
 */
package io.nold.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.nold.keychain.R;

public class DelayDialogFragment2 extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    private String hint;
    private int defaultValue;
    private int maxValue;
    private String title;
    private TextView valueText;
    private SeekBar seekBar;
    private View headerView;
    private View progressView;
    private TextView headerText;
    private int currentValue;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hint = io.nold.keychain.helpers.AppUtils.getString(getArguments(), "hint", "");
        // A default of 5 seconds maps to slider progress 0, the leftmost position.
        defaultValue = io.nold.keychain.helpers.AppUtils.getInt(getArguments(), "default", 5);
        currentValue = defaultValue;
        maxValue = io.nold.keychain.helpers.AppUtils.getInt(getArguments(), "max", 25);
        title = io.nold.keychain.helpers.AppUtils.getString(getArguments(), "title", "");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        progressView = inflater.inflate(R.layout.dialog_progressbar, null);

        headerView = inflater.inflate(R.layout.dialog_text_input_header, null);
        headerText = (TextView) io.nold.keychain.helpers.AppUtils.findView(headerView, R.id.tvTextInputTitle);
        seekBar = (SeekBar) io.nold.keychain.helpers.AppUtils.findView(progressView, R.id.skDelay);
        valueText = (TextView) io.nold.keychain.helpers.AppUtils.findView(progressView, R.id.tvValue);


        headerText.setText(hint);
        // The label is set by hand because setProgress below runs before the listener is attached,
        // so onProgressChanged does not fill it for the starting value.
        updateValueText(defaultValue);

        // The max applies to progress, not to seconds: with the default max of 25 the slider
        // covers progress 0 to 25, which is 5 to 30 seconds.
        seekBar.setMax(maxValue);
        seekBar.setProgress(valueToProgress(defaultValue));
        seekBar.setOnSeekBarChangeListener(this);
        String okString = io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.btn_Save,"dialog button text");
        String cancelString = io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Cancel,"dialog button text");

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.MyAlertDialogStyle).setView(progressView).setCustomTitle(headerView)
                .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        // Reads the slider directly and adds the five-second offset. The caller
                        // must have set a target fragment, because getTargetFragment() is used
                        // here without a check.
                        intent.putExtra("int_value", progressToValue(seekBar.getProgress()));
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                })
                .setNegativeButton(cancelString, null);
        if (!TextUtils.isEmpty(title)){
            builder.setTitle(title);
        }
        return builder.create();
    }

    private void updateValueText(int value) {
        valueText.setText(String.format("%d sec", value));
    }

    // seek bar progress 0 stands for 5 seconds
    private int progressToValue(int value){
        return value + 5;
    }

    /**
     * Inverse of progressToValue: for example, 12 seconds gives progress 7.
     */
    private int valueToProgress(int value){
        return value - 5;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Runs for user drags and for programmatic changes alike, because the fromUser flag b is
        // not checked.
        currentValue = progressToValue(i);
        updateValueText(currentValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
