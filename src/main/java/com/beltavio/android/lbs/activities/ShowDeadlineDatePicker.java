package com.beltavio.android.lbs.activities;

import android.app.DatePickerDialog;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Built on the UI thread on the activity that AppHelper holds (the shown one), with the handler
 * receiving the chosen date.
 */
class ShowDeadlineDatePicker implements Runnable
{

    final DatePickerHandler handler;
    final int year;
    final int month;
    final int day;

    @Override
    public void run()
    {
        (new DatePickerDialog(AppHelper.getContext(), handler, year, month, day)).show();
    }

    ShowDeadlineDatePicker(DatePickerHandler handler, int year, int month, int day)
    {
    	super();
        this.handler = handler;
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
