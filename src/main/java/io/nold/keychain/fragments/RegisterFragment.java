/*
 * Runs the account sign-up screen: it checks a first name, last name, e-mail and password, then
 * hands them to the main activity's register call while the form is locked. onCreateView only
 * binds the views; onViewStateRestored then fills in texts and hooks up listeners, so the
 * listeners exist only after both have run. Results come back through the base-class callbacks. An
 * error unlocks the form and shows the message. A login unlocks the form and moves to the next
 * page based on verification and workflow.
 */
package io.nold.keychain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

/**
 * Registration form. A valid submit locks the form and calls the main activity's register. The
 * form is unlocked again by onRegisterError, onLoginError or onLoggedIn.
 */
public class RegisterFragment extends BaseKeychainFragment implements View.OnClickListener, TextView.OnEditorActionListener {

	private EditText passwordField;
	private EditText emailField;
	private EditText lastNameField;
	private EditText firstNameField;

	private TextInputLayout passwordLayout;
	private TextInputLayout emailLayout;
	private TextInputLayout lastNameLayout;
	private TextInputLayout firstNameLayout;

	private TextView createButton;
	private TextView titleView;
	private TextView subtitleView;
	private TextView termsView;
	private ImageView closeButton;

	/**
	 * Undoes lockForm in the reverse order: it hides the progress indicator, then re-enables the
	 * fields and both buttons. Any exception is printed and swallowed, so the callbacks that call
	 * this still go on to show their message or navigate.
	 */
	private void unlockForm() {
		try {
			getMainActivity().setProgressVisibility(View.GONE);
			AppUtils.setEnabledAll(true, passwordField, emailField, lastNameField, firstNameField, createButton,
				closeButton);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The keyboard is hidden before validation, so field errors are visible and not covered by the
	 * keyboard. The values are read before validateForm, which reads the same fields again, and
	 * nothing changes them in between.
	 */
	private void submitForm() {
		hideKeyboard(passwordField, emailField, lastNameField, firstNameField);

		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String first_name = firstNameField.getText().toString();
		String last_name = lastNameField.getText().toString();

		if (validateForm()) {
			Bundle result = new Bundle();

			result.putString("email", email);
			result.putString("password", password);
			// The bundle keys differ from the field names: the last name goes under "surname" and
			// the first name under "givenName".
			result.putString("surname", last_name);
			result.putString("givenName", first_name);

			// Locking comes before register, so the create button and the password field are
			// disabled while the request runs. This stops a second tap or Done action from
			// submitting twice.
			lockForm();

			getMainActivity().register(result);
		}
	}

	/**
	 * Returns true only when the e-mail is non-empty and matches Patterns.EMAIL_ADDRESS and the
	 * other three fields are non-empty. Otherwise it marks each failing field and clears the error
	 * on the others, so every problem shows at once. For example, "a@b" fails the pattern because
	 * the domain needs at least one dot-separated part, which gives "Not valid e-mail address". A
	 * name made only of spaces is not empty, so it passes.
	 */
	private boolean validateForm() {
		boolean isValid = false;
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String first_name = firstNameField.getText().toString();
		String last_name = lastNameField.getText().toString();

		if (!TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() &&
			!TextUtils.isEmpty(password) && !TextUtils.isEmpty(first_name) && !TextUtils.isEmpty(last_name)) {
			emailLayout.setErrorEnabled(false);
			passwordLayout.setErrorEnabled(false);
			firstNameLayout.setErrorEnabled(false);
			lastNameLayout.setErrorEnabled(false);

			isValid = true;
		} else {
			if ((TextUtils.isEmpty(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
				emailLayout.setErrorEnabled(true);
				// An empty field and a malformed address get different messages. The emptiness
				// check comes first, so an empty field never reports as malformed.
				emailLayout.setError(TextUtils.isEmpty(email) ? "E-mail address can not be empty" : "Not valid e-mail address");
			} else {
				emailLayout.setErrorEnabled(false);
			}

			if (TextUtils.isEmpty(password)) {
				passwordLayout.setErrorEnabled(true);
				passwordLayout.setError("Password can not be empty");
			} else {
				passwordLayout.setErrorEnabled(false);
			}

			if (TextUtils.isEmpty(first_name)) {
				firstNameLayout.setErrorEnabled(true);
				firstNameLayout.setError("First name can not be empty");
			} else {
				firstNameLayout.setErrorEnabled(false);
			}

			if (TextUtils.isEmpty(last_name)) {
				lastNameLayout.setErrorEnabled(true);
				lastNameLayout.setError("Last name can not be empty");
			} else {
				lastNameLayout.setErrorEnabled(false);
			}

			isValid = false;
		}

		return isValid;
	}

	private void lockForm() {
		try {
			AppUtils.setEnabledAll(false, passwordField, emailField, lastNameField, firstNameField, createButton,
				closeButton);
			getMainActivity().setProgressVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The switch has no cases, so every item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRegistered() {
		super.onRegistered();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is not attached here (attachToRoot is false); the fragment manager
		// adds it to the container itself.
		View view = inflater.inflate(R.layout.fragment_register, container, false);
		firstNameLayout = AppUtils.findView(view, R.id.tilFirstName);
		lastNameLayout = AppUtils.findView(view, R.id.tilLastName);
		emailLayout = AppUtils.findView(view, R.id.tilEmail);
		passwordLayout = AppUtils.findView(view, R.id.tilPassword);

		firstNameField = AppUtils.findView(view, R.id.etFirstName);
		lastNameField = AppUtils.findView(view, R.id.etLastName);
		emailField = AppUtils.findView(view, R.id.etEmail);
		passwordField = AppUtils.findView(view, R.id.etPassword);

		createButton = AppUtils.findView(view, R.id.tvCreate);
		closeButton = AppUtils.findView(view, R.id.ivClose);
		titleView = AppUtils.findView(view, R.id.tvTitle);
		subtitleView = AppUtils.findView(view, R.id.tvSubtitle);
		termsView = AppUtils.findView(view, R.id.tvTerms);

		return view;
	}

	@Override
	protected BaseKeychainFragment getSelf() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The blurred background is set on the host activity's window, so it stays after this
		// fragment is gone.
		Window window = getActivity().getWindow();
		window.setBackgroundDrawableResource(R.drawable.intro_1_blurred);
	}

	/**
	 * The superclass runs first, then the form is unlocked so the user can correct the input and
	 * retry, and finally the message is shown.
	 */
	@Override
	protected void onRegisterError(String type, String message) {
		super.onRegisterError(type, message);
		unlockForm();
		getMainActivity().showErrorMessage(message);
	}

	@Override
	protected void onLoginError(String type, String message) {
		super.onLoginError(type, message);
		unlockForm();
		getMainActivity().showErrorMessage(message);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		emailLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Email_address, "Email address hint"));
		firstNameLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_First_name, "First name hint"));
		lastNameLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Last_name, "Last name hint"));
		passwordLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Password, "Password hint"));
		createButton.setText(AppUtils.getFragmentStringRes(this, R.string.btn_Create, "Last name hint"));
		titleView.setText(AppUtils.getFragmentStringRes(this, R.string.create_an_account, "Last name hint"));
		subtitleView.setText(AppUtils.getFragmentStringRes(this, R.string.so_you_can_setup_your_new_device, "Last name hint"));
		passwordField.setOnEditorActionListener(this);

		// The terms text is parsed as HTML, and LinkMovementMethod makes any links in it tappable
		// instead of plain text.
		Spanned from = Html.fromHtml(AppUtils.getFragmentStringRes(this, R.string.register_terms, "Register terms & conditions"));
		termsView.setText(from);
		termsView.setMovementMethod(LinkMovementMethod.getInstance());

		// Both the create and the close button go to onClick, which tells them apart by view id.
		AppUtils.setClickListenerAll(this, createButton, closeButton);
	}

	@Override
	protected void onLoggedIn(int verified) {
		// The form is unlocked even though the screen is about to change, so the views are not
		// left disabled.
		super.onLoggedIn(verified);
		unlockForm();
		try {
			Bundle result = new Bundle();
			// The fragment's saved state is copied into the bundle first, so every target page
			// gets it along with any extras added below.
			saveState(result);
			if (verified == 0) {
				// An unverified account first sees the confirm e-mail screen, which goes on the same way.
				result.putString("email", emailField.getText().toString());
				getPageNavigator().showClass(ConfirmEmailFragment.class, result);
			} else if ("workflow_start".equalsIgnoreCase(getWorkflow())) {
				getPageNavigator().switchPage(KeychainFragment.class, SearchDevicesFragment.class, result, true, true, SearchDevicesFragment.class);
			} else {
				getPageNavigator().showClass(KeychainFragment.class, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			// Focus the first name field and show the keyboard once the view is laid out
			firstNameField.post(new Runnable() {
				@Override
				public void run() {
				// The outer post runs after the field is laid out. The inner Handler, created on
				// the UI thread, then waits 600 ms before focusing the field and opening the
				// keyboard.
				final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						firstNameField.requestFocus();
						inputMethodManager.showSoftInput(firstNameField, 0);
					}
				}, 600);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the keyboard for all four fields so it does not stay open over the next screen.
		hideKeyboard(passwordField, emailField, lastNameField, firstNameField);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvCreate: {
				submitForm();
				break;
			}
			case R.id.ivClose: {
				try {
					Bundle result = new Bundle();
					saveState(result);
					// Close saves state and re-shows the current page with it, forcing the change
					// through the true flag.
					getPageNavigator().showCurrentPage(result, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}


		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (v.getId()) {
			case R.id.etPassword: {
				// Only the password field has this listener. It submits on the Done action or on
				// the custom action id read from R.integer.create_account. Returning true consumes
				// the action; any other action falls through to false so the system handles it.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == getResources().getInteger(R.integer.create_account)) {
					submitForm();
					return true;
				}
				break;
			}
			default: {
				break;
			}
		}

		return false;
	}
}
