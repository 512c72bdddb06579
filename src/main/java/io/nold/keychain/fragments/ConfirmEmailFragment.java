/*
 * Tells the user that a verification email was sent and moves on once the address is confirmed.
 * Both onEmailVerified and a tap on the already-confirmed view call navigateNext. navigateNext
 * picks the next page from the workflow: SearchDevicesFragment when it is workflow_start, and
 * KeychainFragment otherwise. onViewStateRestored builds the message with the account email
 * colored green.
 */
package io.nold.keychain.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

public class ConfirmEmailFragment extends BaseKeychainFragment implements View.OnClickListener {
    private TextView messageView;
    private TextView alreadyConfirmedView;


    private void navigateNext() {
        try {
            Bundle args = new Bundle();
            saveState(args);
            // Comparing from the constant side means a null workflow takes the else branch instead
            // of throwing.
            if ("workflow_start".equals(getWorkflow())) {
                getPageNavigator().switchPage(KeychainFragment.class, SearchDevicesFragment.class, args, true, true, SearchDevicesFragment.class);
            } else {
                getPageNavigator().switchPage(KeychainFragment.class, KeychainFragment.class, args, true, true);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void proceed() {
        navigateNext();
    }

    @Override
    protected void onEmailVerified() {
        super.onEmailVerified();
        // Verification moves straight on without waiting for the user to tap the already-confirmed
        // view.
        navigateNext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_confirm_email, container, false);

        messageView = AppUtils.findView(rootView, R.id.tvMessage);
        alreadyConfirmedView = AppUtils.findView(rootView, R.id.tvAlreadyConfirmed);

        return rootView;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        String storedEmail = getSettings().getEmail(accountId, "");
        // The stored email for accountId is the fallback passed to AppUtils.getString, which also
        // receives the arguments and the saved state under the email key.
        String accountEmail = AppUtils.getString(getArguments(), savedInstanceState, "email", storedEmail);
        String text = "We have sent an email to %s to confirm your email address. Please click on" +
                " the verification link included in the email to activate your account. " +
                "Check the spam folder too, just in case.";
        String formattedText = String.format(text, accountEmail);

        int emailIndex = formattedText.indexOf(accountEmail);

        SpannableString spannableText = new SpannableString(formattedText);

        spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_1ad56c)), emailIndex,
                emailIndex + accountEmail.length(), 0);

        messageView.setText(spannableText);

        AppUtils.setClickListenerAll(this, alreadyConfirmedView);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvAlreadyConfirmed:
                proceed();
                break;
        }
    }
}
