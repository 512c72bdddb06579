/*
 * Asks for a delay in milliseconds using a seek bar whose steps map non-linearly onto delays. When
 * Save is pressed, the chosen delay goes to the target fragment as "int_value". The arguments set
 * the hint shown as the header text, the starting delay, the seek bar maximum and an optional
 * title. The label under the bar is redrawn through progressToDelay on each change.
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

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

public class DelayDialogFragment extends androidx.fragment.app.DialogFragment implements SeekBar.OnSeekBarChangeListener {

	private String title;

	private SeekBar delaySeekBar;
	private TextView valueView;
	private View progressView;
	private TextView titleView;
	private View headerView;
	private int maxProgress;
	private String hint;
	private int defaultDelay;
	private int currentDelay;

	public DelayDialogFragment() {
		// Required empty public constructor
	}

	private void showDelay(int progress) {
			valueView.setText(String.format("%dms", progress));
	}

	// Seek bar steps grow coarser as the delay gets longer
	private int progressToDelay(int progress) {
		// There are four bands: 0 to 15 step by 50 from 200 (0 gives 200, 15 gives 950), 16 to 25
		// step by 100 from 1000, 26 to 40 step by 200 from 2000, and 41 onward step by 500 from
		// 5000. The default maximum of 55 gives 5000 + 14 * 500 = 12000 ms.
		if (progress < 16) {
			return 200 + progress * 50;
		} else if (progress < 26) {
			return 1000 + (progress - 16) * 100;
		} else if (progress < 41) {
			return 2000 + (progress - 26) * 200;
		} else {
			return 5000 + (progress - 41) * 500;
		}
	}


	/**
	 * Reverses progressToDelay with integer division, so a delay between two steps rounds down to
	 * the lower step. The default 250 gives (250 - 200) / 50 = 1, which maps back to exactly 250,
	 * and 275 also gives 1.
	 */
	private int delayToProgress(int delay) {
		if (delay < 1000) {
			return (delay - 200)/50;
		} else if (delay < 2000) {
			return 16 + (delay - 1000)/100;
		} else if (delay < 5000) {
			return 26 + (delay - 2000)/200;
		} else {
			return 41 + (delay - 5000)/500;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		hint = AppUtils.getString(getArguments(), "hint", "");
		defaultDelay = AppUtils.getInt(getArguments(),"default", 250);
		currentDelay = defaultDelay;
		maxProgress = AppUtils.getInt(getArguments(),"max", 55);
		title = AppUtils.getString(getArguments(), "title", "");


		LayoutInflater inflater = getActivity().getLayoutInflater();
		progressView = inflater.inflate(R.layout.dialog_progressbar, null);
		headerView = inflater.inflate(R.layout.dialog_text_input_header, null);
		titleView = (TextView) AppUtils.findView(headerView, R.id.tvTextInputTitle);
		delaySeekBar = (SeekBar) AppUtils.findView(progressView, R.id.skDelay);
		valueView = (TextView) AppUtils.findView(progressView, R.id.tvValue);

		titleView.setText(hint);

		showDelay(defaultDelay);

		delaySeekBar.setMax(maxProgress);
		delaySeekBar.setProgress(delayToProgress(defaultDelay));
		// The listener is attached after setProgress, so the starting position does not fire
		// onProgressChanged. The label keeps showing the raw default until the user moves the bar.
		delaySeekBar.setOnSeekBarChangeListener(this);

		String submitText = AppUtils.getFragmentStringRes(this, R.string.btn_Save, "dialog button text");
		String cancel = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Cancel, "dialog button text");
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.getActivity(), R.style.MyAlertDialogStyle)
						.setView(progressView)
						.setCustomTitle(headerView)
						.setPositiveButton(submitText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								// The delay is recomputed from the bar position instead of read
								// from currentDelay; both use the same mapping.
								int delay = progressToDelay(delaySeekBar.getProgress());
								intent.putExtra("int_value", delay);
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
							}
						})
						.setNegativeButton(cancel, null);

		if(!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		currentDelay = progressToDelay(progress);
		showDelay(currentDelay);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}


}
