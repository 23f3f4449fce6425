/*
 * Shows a password prompt in an alert dialog and compares the SHA-256 hex digest of the entry with
 * a stored digest. On a match, it calls `onLoginDialog` on the hosting activity. The listener is
 * taken from the activity when the dialog is created and cleared on detach, so a match after
 * detaching has no effect.
 */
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

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DebugLoginDialog extends DialogFragment {

    public interface OnDebugDialogListener {
        void onLoginDialog();
    }

    /** SHA-256 of the password, in hex; the password itself is not kept in the app. */
    private static final String PASSWORD_SHA256 = "0a80c454351b7f79b4cfa0d70de12b96895bdb5c857590579d8eec48807959ad";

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
            // The host activity must implement `OnDebugDialogListener`. A failed cast is logged
            // and leaves the callback null, so a correct entry then does nothing.
            mCallback = (OnDebugDialogListener) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        builder.setTitle("Enter password");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry's digest must match exactly, so the check is case-sensitive, with no
                // trimming. The dialog closes on OK whether or not it matches.
                if (!mEdit.getText().toString().isEmpty() && PASSWORD_SHA256.equals(sha256(mEdit.getText().toString()))) {
                    if (mCallback != null) {
                        mCallback.onLoginDialog();
                    }
                }
            }
        });

        return builder.create();
    }

    /**
     * The text is hashed as UTF-8, so the digest depends on the exact characters entered.
     */
    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps a digest whose first bit is set from being read as negative. `%064x`
            // left-pads with zeros to the full 64 lowercase hex digits, so a digest starting with
            // byte 0x00 still gives 64 characters to compare.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this only wraps an unexpected
            // failure as unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback means a click after detaching reaches no activity.
        mCallback = null;
    }
}
