/*
 * Shows a dialog with one text field and returns the typed text to the fragment that opened it.
 * onCreateDialog reads hint, default, title and input_type from the arguments and fills the field
 * and a header with the hint. It makes the Save button send the text back through the target
 * fragment's onActivityResult under the extra "string_value". onStart then focuses the field and
 * raises the soft keyboard so the user can type at once.
 */
package io.nold.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.R;

public class TextInputDialogFragment extends DialogFragment {

    private EditText inputEdit;
    private String hint;
    private View headerView;
    private String defaultValue;
    private View inputView;
    private String title;
    private TextView headerText;
    private TextInputLayout inputLayout;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hint = io.nold.keychain.helpers.AppUtils.getString(getArguments(), "hint", "");
        // An absent default leaves the field empty. A given default is prefilled and sent back
        // unchanged if the user saves without editing.
        defaultValue = io.nold.keychain.helpers.AppUtils.getString(getArguments(), "default", "");
        title = io.nold.keychain.helpers.AppUtils.getString(getArguments(), "title", "");
        // The default InputType.TYPE_CLASS_TEXT gives plain text entry.
        int inputType = io.nold.keychain.helpers.AppUtils.getInt(getArguments(), "input_type", InputType.TYPE_CLASS_TEXT);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        inputView = inflater.inflate(R.layout.dialog_text_input, null);
        headerView = inflater.inflate(R.layout.dialog_text_input_header, null);
        headerText = (TextView) io.nold.keychain.helpers.AppUtils.findView(headerView, R.id.tvTextInputTitle);
        inputLayout = (TextInputLayout) io.nold.keychain.helpers.AppUtils.findView(inputView, R.id.tilText);
        inputEdit = (EditText) io.nold.keychain.helpers.AppUtils.findView(inputView, R.id.etText);
        // The input type comes straight from the caller, so a numeric or password class passed as
        // input_type changes the keyboard and how the text is shown.
        inputEdit.setInputType(inputType);
        inputEdit.setHint(hint);
        inputEdit.setText(defaultValue);
        // The hint is used both as the field's placeholder and as the header text.
        headerText.setText(hint);

        String okString = io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.btn_Save,"dialog button text");
        String cancelString = io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Cancel,"dialog button text");

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.MyAlertDialogStyle).setView(inputView).setCustomTitle(headerView)
                .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        // Sends whatever the field holds, including an empty string. The caller
                        // must have set a target fragment, because getTargetFragment() is used
                        // without a null check.
                        intent.putExtra("string_value", inputEdit.getText().toString());
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                })
                .setNegativeButton(cancelString, null);
        // With an empty title argument, only the custom header is shown.
        if (!TextUtils.isEmpty(title)){
            builder.setTitle(title);
        }
        return builder.create();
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
        try {
            // View.post defers the focus and keyboard request until the field is attached to the
            // dialog window. A keyboard request for a view that is not yet attached and focused
            // would be ignored.
            inputEdit.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Focus must come first, because the input method opens only for the view that
                    // currently holds focus.
                    inputEdit.requestFocus();
                    imm.showSoftInput(inputEdit, 0);
                }});
        }
        catch (Exception ex){
            // A failure here only loses the automatic keyboard; the dialog itself still works.
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
