/*
 * A dialog fragment that shows a date picker opening on today and reports the picked date to its
 * parent fragment as an MM/dd/yyyy string. Optional limits travel in the arguments bundle as
 * seconds before now. They are read in onCreate and turned into picker bounds when the dialog is
 * built.
 */
package com.prinorix.ui.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String TAG = "DatePickerFragment";
    private static final String PARAM_MIN_DATE = "min_date";
    private static final String PARAM_MAX_DATE = "max_date";

    /**
     * Zero means no limit, and a missing argument also reads back as zero.
     */
    private long minDateSeconds = 0;
    private long maxDateSeconds = 0;

    private OnDateSelectedListener listener;

    /**
     * Creates a new DatePickerFragment
     *
     * @return The new DatePickerFragment.
     */
    public static DatePickerFragment newInstance(Long minDateSeconds, Long maxDateSeconds) {
        DatePickerFragment f = new DatePickerFragment();
        Bundle args = new Bundle();
        if (minDateSeconds != null) {
            args.putLong(PARAM_MIN_DATE, minDateSeconds);
        }
        if (maxDateSeconds != null) {
            args.putLong(PARAM_MAX_DATE, maxDateSeconds);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a parent fragment can receive the result. When the host is an activity, or the
        // parent does not implement the interface, the picked date is dropped.
        if (getParentFragment() != null && getParentFragment() instanceof OnDateSelectedListener) {
            listener = (OnDateSelectedListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            minDateSeconds = args.getLong(PARAM_MIN_DATE);
            maxDateSeconds = args.getLong(PARAM_MAX_DATE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        final DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), this, year, month, day);
        setDateLimits(datePickerDialog.getDatePicker());
        return datePickerDialog;
    }

    private void setDateLimits(@NonNull DatePicker datePicker) {
        long now = System.currentTimeMillis();
        // Each offset is subtracted from now, so a larger offset gives an earlier date. The pair
        // is then sorted, which makes the order of the two arguments irrelevant: offsets of 100
        // and 1000 seconds allow dates from 1000 s ago up to 100 s ago.
        long minMillis = minDateSeconds > 0 ? (now - TimeUnit.SECONDS.toMillis(minDateSeconds)) : 0;
        long maxMillis = maxDateSeconds > 0 ? (now - TimeUnit.SECONDS.toMillis(maxDateSeconds)) : 0;
        long max = Math.max(maxMillis, minMillis);
        long min = Math.min(maxMillis, minMillis);
        // With only one offset the other side is 0, so min stays 0 and that single offset always
        // becomes the maximum date.
        if (min != 0) {
            datePicker.setMinDate(min);
        }
        if (max != 0) {
            datePicker.setMaxDate(max);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (listener != null) {
            // The month is zero-based here, as in the picker, and the calendar's time of day is
            // midnight in the default time zone.
            GregorianCalendar gc = new GregorianCalendar(year, month, dayOfMonth);
            Date dateSelected = gc.getTime();
            String formattedDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(dateSelected);
            listener.onDateSelected(formattedDate);
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(String formattedDate);
    }
}
