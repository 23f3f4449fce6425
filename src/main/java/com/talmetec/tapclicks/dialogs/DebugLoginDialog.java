package com.talmetec.tapclicks.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.talmetec.tapclicks.R;

/**
 * Asks for a password and notifies the host activity when the entry matches.
 */
public class DebugLoginDialog extends DialogFragment {

    public interface OnDebugDialogListener {
        void onLoginDialog();
    }

    private OnDebugDialogListener mCallback;
    private EditText mEdit;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_debug_login, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Alert_TapClicks);

        builder.setView(view);

        mEdit = (EditText) view.findViewById(R.id.edit_debug);

        try {
            // The host activity must implement the interface. Otherwise mCallback stays null and a
            // correct entry does nothing.
            mCallback = (OnDebugDialogListener) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        builder.setTitle("Enter password");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The comparison is exact and case-sensitive, with no trimming. The dialog closes
                // on OK whether or not it matches.
                if (!mEdit.getText().toString().isEmpty() && mEdit.getText().toString().equals("DEBUG_PASSWORD_PLACEHOLDER")) {
                    if (mCallback != null) {
                        mCallback.onLoginDialog();
                    }
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the dialog holds no activity reference afterwards.
        mCallback = null;
    }
}
