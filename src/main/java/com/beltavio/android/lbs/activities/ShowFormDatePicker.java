package com.beltavio.android.lbs.activities;

import android.app.DatePickerDialog;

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
        DatePickerDialog datepickerdialog = new DatePickerDialog(listener.form, listener, year, month, day);
        // Forces spinner-style pickers where the dialog theme supports them.
        datepickerdialog.getDatePicker().setSpinnersShown(true);
        datepickerdialog.show();
    }

    ShowFormDatePicker(PoiFormDateListener poiformdatelistener, int i, int j, int k)
    {
    	super();
        listener = poiformdatelistener;
        year = i;
        month = j;
        day = k;
    }
}
