/*
 * Lets the user pick a start and an end date, each from a date picker capped at the current
 * moment. Once the range is valid, it reports both `Calendar`s to the parent fragment through
 * `OnDateSelectedListener`. The OK button's click handler is installed in `onShow`, replacing the
 * builder's default, so validation failures show an error and keep the dialog open. Each picked
 * date has its time fields cleared, which makes the range check compare whole days.
 */
package com.talmetec.tapclicks.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.R;

import java.util.Calendar;

public class CustomDateRangeDialog extends DialogFragment {

    private Button btnStartDate, btnEndDate;
    /**
     * Both are null until picked. Each then holds midnight of the chosen day in the default time
     * zone.
     */
    private Calendar endDate, startDate;
    private TextView textError;

    public interface OnDateSelectedListener {
        void onDateSelected(Calendar startDate, Calendar endDate);
    }

    private OnDateSelectedListener mCallback;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_date_range, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Alert_TapClicks);
        builder.setView(view);

        textError = (TextView) view.findViewById(R.id.textError);

        btnStartDate = (Button) view.findViewById(R.id.btn_start);
        btnEndDate = (Button) view.findViewById(R.id.btn_end);

        try {
            // The listener is the parent fragment, not the activity. A failed cast is logged and a
            // missing parent gives null; either way OK never closes the dialog.
            mCallback = (OnDateSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        btnEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });

        builder.setTitle("Select date range");
        // No listener is passed here, because the builder's handler would dismiss before
        // validation. The real handler is attached in `onShow`.
        builder.setPositiveButton("OK", null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // The positive button only exists once the dialog is shown, which is why it is
                // wired here.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (startDate == null || endDate == null) {
                            textError.setText("Select both dates");
                            return;
                        }

                        // The check is strict, so equal days pass. For example, picking the same
                        // day for both gives a one-day range.
                        if (startDate.after(endDate)) {
                            textError.setText("Invalid range");
                            return;
                        }

                        // The dialog is dismissed only after the listener receives the range.
                        if (mCallback != null) {
                            mCallback.onDateSelected(startDate, endDate);
                            dialog.dismiss();
                        }

                    }
                });
            }
        });

        return alertDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops a late click from reaching a detached parent.
        mCallback = null;
    }

    private void showStartDatePicker() {
        Calendar c = Calendar.getInstance();

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar selected = Calendar.getInstance();
                // The time is cleared, so the two dates compare by day alone.
                selected.clear();
                selected.set(year, month, day);
                startDate = selected;

                btnStartDate.setText(DateUtils.getStringDate(selected));
                textError.setText("");
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) - 1);

        // The cap is the current moment, so no future day can be selected.
        dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        dialog.show();
    }

    /**
     * Mirrors `showStartDatePicker` but fills `endDate` and the end button.
     */
    private void showEndDatePicker() {
        Calendar c = Calendar.getInstance();

        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar selected = Calendar.getInstance();
                // As with the start date, clearing makes the stored value midnight of the picked
                // day.
                selected.clear();
                selected.set(year, month, day);
                endDate = selected;

                btnEndDate.setText(DateUtils.getStringDate(selected));
                textError.setText("");
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) - 1);

        dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        dialog.show();
    }

}
