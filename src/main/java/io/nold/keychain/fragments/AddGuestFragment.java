/*
 * Lets the user enter a guest's name and email address, checks the email, and returns both to the
 * previous page through the page navigator. onViewStateRestored fills the form from the fragment
 * arguments or saved state, and onSaveInstanceState writes non-empty entries back under the same
 * "name" and "email" keys. onStart focuses the first empty field and opens the keyboard, and
 * onStop hides it. The next button, the add menu item and the email field's done or save action
 * all go through submit, while the back button returns without the entered values. An app bar
 * offset listener fades the large subtitle and brings in a small title as the header collapses.
 */
package io.nold.keychain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddGuestFragment extends BaseKeychainFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	private TextInputLayout nameLayout;
	private EditText nameField;
	private TextInputLayout emailLayout;
	private EditText emailField;
	private AppBarLayout appBarLayout;
	private ViewGroup toolbarView;
	private TextView titleView;
	private TextView subtitleView;
	private TextView titleSmallView;
	private TextView nextView;
	private ImageView backView;
	private View toolbarBorder;

	public AddGuestFragment () {}

	@Override
	protected BaseKeychainFragment getSelf () {
		return this;
	}

	@Override
	public void onCreateOptionsMenu (final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.add_guest, menu);
		AppUtils.localizeFragmentMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected (final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add:
				submit();
				return true;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_add_guest, container, false);
		nameLayout = AppUtils.findView(view, R.id.tilName);
		nameField = AppUtils.findView(view, R.id.etName);
		emailLayout = AppUtils.findView(view, R.id.tilEmail);
		emailField = AppUtils.findView(view, R.id.etEmail);
		appBarLayout = AppUtils.findView(view, R.id.app_bar);
		toolbarView = AppUtils.findView(view, R.id.vgToolbar);
		titleView = AppUtils.findView(view, R.id.tvTitle);
		subtitleView = AppUtils.findView(view, R.id.tvSubtitle);
		titleSmallView = AppUtils.findView(view, R.id.tvTitleSmall);
		nextView = AppUtils.findView(view, R.id.tvNext);
		backView = AppUtils.findView(view, R.id.ivBack);
		toolbarBorder = AppUtils.findView(view, R.id.vgToolbarBorder);

		final float density = getMainActivity().getResources().getDisplayMetrics().density;
		// verticalOffset is 0 when the header is fully expanded and grows more negative as it
		// collapses, so every threshold below compares its absolute value against sizes in dp
		// converted to pixels with density.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged (final AppBarLayout appBarLayout, final int verticalOffset) {
				// Toolbar subtitle fade out
				if (Math.abs(verticalOffset) < Math.round(density * 33)) {
					// The subtitle fades linearly over the first 20dp of scrolling: at density 2
					// the divisor is 40px, so an offset of -20 gives alpha 1 - 20/40 = 0.5; from
					// 33dp on it is forced to 0.
					final float alpha = (float) Math.abs(verticalOffset) / Math.round(density * 20);
					subtitleView.setAlpha(1.0f - alpha);
				} else {
					subtitleView.setAlpha(0f);
				}

				// Show finished title small and necessary background
				final int toolbarCutoff = appBarLayout.getTotalScrollRange() - Math.round(density * 10);
				// The cutoff sits 10dp before full collapse: with density 2 and a 200px scroll
				// range it is 200 - 20 = 180px.
				if (Math.abs(verticalOffset) > toolbarCutoff) {
					// Past the cutoff the top padding shrinks by each extra pixel scrolled, e.g.
					// offset -190 gives 40 - (190 - 180) = 30px, and full collapse at -200 leaves
					// 20px.
					final int topPadding = Math.round(density * 20) - (Math.abs(verticalOffset) - toolbarCutoff);
					toolbarView.setPadding(Math.round(density * 20), topPadding, Math.round(density * 20), 0);
					// Runs on every offset change, so each call starts a new 150ms fade toward the
					// target alpha.
					titleSmallView.animate().alpha(1f).setDuration(150);
					toolbarBorder.animate().alpha(1f).setDuration(150);
				} else {
					toolbarView.setPadding(Math.round(density * 20), Math.round(density * 20), Math.round(density * 20), 0);
					titleSmallView.animate().alpha(0f).setDuration(150);
					toolbarBorder.animate().alpha(0f).setDuration(150);
				}
			}
		});

		return view;
	}

	@Override
	public void onViewCreated (final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView.setText(AppUtils.getFragmentStringRes(this, R.string.add_a_new_guest, "Title"));
		subtitleView.setText(AppUtils.getFragmentStringRes(this, R.string.enter_a_name_and_email_address_to_add_a_guest_manually, "Title"));
		titleSmallView.setText(AppUtils.getFragmentStringRes(this, R.string.add_guest, "Title"));
		nameLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Name, "add guest hint"));
		emailLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Email_address, "E-mail address hint"));
	}

	@Override
	public void onViewStateRestored (final Bundle inState) {
		super.onViewStateRestored(inState);
		final Bundle args = getArguments();
		final String text = AppUtils.getString(args, "text", null);
		final String paramName = AppUtils.getString(args, inState,"name", null);
		final String paramEmail = AppUtils.getString(args, inState,"email", null);
		// A non-empty "text" argument takes priority, so the saved or passed name and email are
		// not applied when it is present.
		if (!TextUtils.isEmpty(text)) {
			// Any '@' sends the text to the email field, e.g. "ann@host" fills email and "Ann"
			// fills name, leaving the other field as it was.
			final boolean isEmail = text.contains("@");
			(isEmail ? emailField : nameField).setText(text);
		} else {
			if (!TextUtils.isEmpty(paramName)) {
				nameField.setText(paramName);
			}
			if (!TextUtils.isEmpty(paramEmail)) {
				emailField.setText(paramEmail);
			}
		}
		// Only the email field gets the editor listener, which is why onEditorAction checks only
		// etEmail.
		emailField.setOnEditorActionListener(this);
		AppUtils.setClickListenerAll(this, new View[]{backView, nextView});
	}

	@Override
	public void onSaveInstanceState (final Bundle outState) {
		super.onSaveInstanceState(outState);

		final String name = nameField.getText().toString();
		final String email = emailField.getText().toString();
		// Empty fields leave their key out of the bundle rather than storing an empty string.
		if (!TextUtils.isEmpty(name)) {
			outState.putString("name", name);
		}
		if (!TextUtils.isEmpty(email)) {
			outState.putString("email", email);
		}
	}

	@Override
	public void onStart () {
		super.onStart();

		try {
			// Request focus on the first empty field and show the keyboard after a short delay
			EditText focus = null;
			// Focus goes to the name field if it is empty, otherwise to the email field if that is
			// empty; when both are filled nothing is focused and no keyboard is shown.
			if (TextUtils.isEmpty(nameField.getText().toString())) {
				focus = nameField;
			} else {
				if (TextUtils.isEmpty(emailField.getText().toString())) {
					focus = emailField;
				}
			}

			if (focus != null) {
				final EditText target = focus;
				// The try block covers only choosing and posting; both runnables run later,
				// outside it.
				focus.post(new Runnable() {
					@Override
					public void run () {
						final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						final Handler handler = new Handler();
						// The focus and keyboard request run 600ms after the post, after the view
						// has been laid out.
						handler.postDelayed(new Runnable() {
							@Override
							public void run () {
								target.requestFocus();
								imm.showSoftInput(target, 0);
							}
						}, 600);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop () {
		super.onStop();
		hideKeyboard(new View[]{nameField, emailField});
	}

	private void submit () {
		boolean success = true;
		String errorMessage = null;
		final String name = nameField.getText().toString();
		final String email = emailField.getText().toString();
		// matches() must cover the whole input, so text with an address embedded among other
		// characters is rejected; the name field is never validated and may be empty.
		final Pattern pattern = Patterns.EMAIL_ADDRESS;
		final Matcher matcher = pattern.matcher(email);

		// Check email address
		if (TextUtils.isEmpty(email)) {
			success = false;
			emailLayout.setErrorEnabled(true);
			errorMessage = AppUtils.getFragmentStringRes(this, R.string.err_email_cannot_empty, "E-mail empty error message");
		} else {
			if (!matcher.matches()) {
				success = false;
				emailLayout.setErrorEnabled(true);
				errorMessage = AppUtils.getFragmentStringRes(this, R.string.err_email_not_valid, "E-mail not valid error message");
			} else {
				// A valid email clears any error left from an earlier attempt.
				emailLayout.setErrorEnabled(false);
				emailLayout.setError("");
			}
		}

		// Pass values back to caller.
		if (success) {
			try {
				final Bundle result = new Bundle();
				// saveState fills the bundle first, so the name and email put afterwards replace
				// any values it stored under the same keys.
				saveState(result);
				result.putString("name", name);
				result.putString("email", email);
				getPageNavigator().showCurrentPage(result, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Reached only on an empty or invalid email; the error shows under the email field.
			emailLayout.setError(errorMessage);
		}
	}

	@Override
	public void onClick (final View v) {
		switch (v.getId()) {
			case R.id.tvNext:
				submit();
				break;

			// Back returns the saveState bundle alone, without the name and email keys.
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

	@Override
	public boolean onEditorAction (final TextView v, final int actionId, final KeyEvent event) {
		switch (v.getId()) {
			case R.id.etEmail: {
				// Submits on the standard done action or on the app-defined action id held in
				// R.integer.save; returning true consumes the event, while other actions fall
				// through to false.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == getResources().getInteger(R.integer.save)) {
					submit();
					return true;
				}
				break;
			}
		}
		return false;
	}
}
