/*
 * Shows a modal prompt while an NFC write is waiting, with an optional title and a single cancel
 * button. Leaving it by the button, the back key or a tap outside turns off the activity's NFC
 * foreground dispatch, so the activity stops receiving tag intents through that route.
 */
package io.nold.keychain.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

public class NfcWriteDialogFragment extends androidx.fragment.app.DialogFragment {

	private String title;

	private TextView titleView;
	private View headerView;
	private View contentView;

	public NfcWriteDialogFragment() {
		// Required empty public constructor
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When a title is given it fills the custom header; otherwise the header keeps the text
		// from its layout.
		title = AppUtils.getString(getArguments(), "title", "");

		int type = AppUtils.getInt(getArguments(), "input_type", InputType.TYPE_CLASS_TEXT);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_nfc_writing, null);
		headerView = inflater.inflate(R.layout.dialog_text_input_header, null);
		titleView = (TextView) AppUtils.findView(headerView, R.id.tvTextInputTitle);


		if(!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}

		String cancel = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Cancel, "dialog button text");

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.getActivity(), R.style.MyAlertDialogStyle)
						.setView(contentView)
						.setCustomTitle(headerView)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// getDefaultAdapter returns null on hardware without NFC, so every
								// disable call checks for null first.
								NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(getActivity());
								if (mAdapter != null)
									mAdapter.disableForegroundDispatch(getActivity());
							}
						})
						.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(getActivity());
								if (mAdapter != null)
									mAdapter.disableForegroundDispatch(getActivity());
							}
						});

		if(!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		Dialog dialog = builder.create();

		return dialog;
	}

	/**
	 * DialogFragment puts its own cancel listener on the dialog, in place of the builder's, and it
	 * calls this on the back key or a tap outside.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Uses the same null-checked disable as the button listener, covering cancels that do not
		// go through the button.
		NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(getActivity());
		if (mAdapter != null)
			mAdapter.disableForegroundDispatch(getActivity());
	}

}
