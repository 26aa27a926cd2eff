/*
 * Edits the date of a form field's time point. showDatePickerForModel opens a DatePickerDialog on
 * the UI thread, preset to the stored date or to today. onDateSet writes the picked date back into
 * the field, then refreshes the date label, the field's summary state, the form's validity and its
 * header.
 */
package com.beltavio.android.lbs.activities;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.poi.PoiFormField;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class PoiFormDateListener
        implements DatePickerDialog.OnDateSetListener
{

    final PoiFormInput form;
    final PoiFormField model;
    final TextView dateText;
    final TextView summaryText;

    public PoiFormDateListener(PoiFormInput form, PoiFormField model, TextView dateText, TextView summaryText)
    {
    	super();
        this.form = form;
        this.model = model;
        this.dateText = dateText;
        this.summaryText = summaryText;
    }

    private void showDatePicker(Calendar calendar)
    {
        // Only a null calendar reaches showDatePickerForModel, and that method always passes a
        // non-null calendar back, so the fallback runs at most once.
        if(calendar != null)
        {
            // MONTH is zero-based.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            AppHelper.runOnUiThread(new ShowFormDatePicker(this, year, month, day));
        } else
        {
            showDatePickerForModel();
        }
    }

    public void showDatePickerForModel()
    {
        Date date = model.getTimepointField().getDate();
        // With no stored date, the picker opens on the current day.
        if(date == null)
            date = Calendar.getInstance().getTime();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        showDatePicker(calendar);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        // The date is stored before getDateText and isValid run, so the label and the validity
        // flag both reflect the new value; the time of day is midnight in the default time zone.
        java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(year, month, day);
        model.getTimepointField().setDate(calendar.getTime());
        dateText.setText(model.getDateText());
        form.updateFieldState(model, summaryText, model.getTimepointField().isValid());
        form.currentForm().updateValidity(true);
        form.updateHeader();
    }

}
