package com.beltavio.android.lbs.activities;

import android.app.DatePickerDialog;

/**
 * Runnable that opens a DatePickerDialog on the listener's form, preset to the year, month and day
 * given at construction, with spinners requested; the PoiFormDateListener both supplies the
 * context and receives the chosen date.
 */
class ShowFormDatePicker implements Runnable
{

    final PoiFormDateListener listener;
    final int year;
    final int month;
    final int day;

    @Override
    public void run()
    {
        // Uses the form as the dialog context, and this listener receives the result.
        DatePickerDialog dialog = new DatePickerDialog(listener.form, listener, year, month, day);
        // Forces spinner-style pickers where the dialog theme supports them.
        dialog.getDatePicker().setSpinnersShown(true);
        dialog.show();
    }

    ShowFormDatePicker(PoiFormDateListener listener, int year, int month, int day)
    {
    	super();
        this.listener = listener;
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
