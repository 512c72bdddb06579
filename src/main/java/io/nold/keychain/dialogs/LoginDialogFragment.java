/*
 * Asks the user to sign in again. It shows e-mail and password fields, fills the e-mail from the
 * "email" argument, inserts that e-mail into a formatted description, and focuses the password
 * field with the soft keyboard when the dialog starts. The login button passes both fields to the
 * host MainActivity by calling its onActivityResult directly with request code 174 and RESULT_OK.
 * Cancel only closes the dialog.
 */
package io.nold.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.MainActivity;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

public class LoginDialogFragment extends androidx.fragment.app.DialogFragment {

	private String title;

	private EditText emailField;
	private EditText passwordField;
	private TextInputLayout emailLayout;
	private TextInputLayout passwordLayout;

	private TextView titleView;
	private View headerView;
	private TextView descView;
	private View contentView;

	public LoginDialogFragment() {
		// Required empty public constructor
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String email = AppUtils.getString(getArguments(), "email", "");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_login_input, null);
		headerView = inflater.inflate(R.layout.dialog_text_input_header, null);
		titleView = (TextView) AppUtils.findView(headerView, R.id.tvTextInputTitle);
		emailLayout = (TextInputLayout) AppUtils.findView(contentView, R.id.tilEmail);
		passwordLayout = (TextInputLayout) AppUtils.findView(contentView, R.id.tilPassword);

		emailField = (EditText) AppUtils.findView(contentView, R.id.etEmail);
		passwordField = (EditText) AppUtils.findView(contentView, R.id.etPassword);
		descView = (TextView) AppUtils.findView(contentView, R.id.tvModalDesc);

		emailField.setHint("E-mail address");
		emailField.setText(email);
		passwordField.setHint( AppUtils.getFragmentStringRes(this, R.string.hint_Password, "title"));

		titleView.setText(AppUtils.getFragmentStringRes(this, R.string.sign_in, "title"));

		// dialog_login_again_desc is used as a format string whose single argument is the e-mail.
		String description = String.format(AppUtils.getFragmentStringRes(this, R.string.dialog_login_again_desc, "title"), email);

		descView.setText(description);

		String submitText = AppUtils.getFragmentStringRes(this, R.string.btn_Login, "dialog button text");
		String cancel = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Cancel, "dialog button text");
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.getActivity(), R.style.custom_dialog_style)
						.setView(contentView)
						.setCustomTitle(headerView)
						.setPositiveButton(submitText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								// Both fields are read when the button is pressed and passed on as
								// typed, with no trimming or checks here; an empty field is sent
								// as an empty string.
								String email = emailField.getText().toString();
								String password = passwordField.getText().toString();
								intent.putExtra("email", email);
								intent.putExtra("password", password);

								// The host must be a MainActivity, because any other activity
								// makes this cast throw ClassCastException.
								MainActivity target = (MainActivity)getActivity();
								target.onActivityResult(174, Activity.RESULT_OK, intent);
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
		// Posting moves the focus request and the keyboard call onto the field's message queue, so
		// they run after onStart returns. Any exception while posting is printed, and the dialog
		// still shows.
		try{
			passwordField.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					passwordField.requestFocus();
					imm.showSoftInput(passwordField, 0);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
