/*
 * Stand-in for the date picker library's DatePickerDialog (not served in this form): a support
 * DialogFragment around the platform's date picker that lets the user pick a day up to maxDate
 * and hands it to the listener, month zero-based.
 */
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
    }

    private OnDateSetListener listener;
    private int year, month, day;
    private SimpleMonthAdapter.CalendarDay maxDate;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day,
                                               boolean vibrate, SimpleMonthAdapter.CalendarDay maxDate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        dialog.maxDate = maxDate;
        return dialog;
    }

    /**
     * Does nothing in this stub, and newInstance also ignores its vibrate argument. The library's
     * dialog vibrates on taps when this is set.
     */
    public void setVibrate(boolean vibrate) {
    }

    /**
     * Does nothing here, unlike the library, where one tap on a day can close the dialog.
     */
    public void setCloseOnSingleTapDay(boolean close) {
    }

    public void setMaxDate(SimpleMonthAdapter.CalendarDay maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this, year, month, day);
        if (maxDate != null) {
            Calendar max = Calendar.getInstance();
            max.set(maxDate.year, maxDate.month, maxDate.day, 23, 59, 59);
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (listener != null) listener.onDateSet(this, year, month, day);
    }
}
