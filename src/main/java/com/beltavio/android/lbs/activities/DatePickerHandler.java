/*
 * Lets the user pick a deadline date for one object of interest. showDatePicker posts a
 * DatePickerDialog to the UI thread, preset to the given day or to today, and the dialog calls
 * back onDateSet. onDateSet stores the picked date on the object and refreshes the overlay view.
 */
package com.beltavio.android.lbs.activities;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerHandler
        implements DatePickerDialog.OnDateSetListener
{

    final LbsActivity activity;
    private ObjectOfInterest poi;

    public DatePickerHandler(LbsActivity activity, ObjectOfInterest poi)
    {
        this.activity = activity;
        this.poi = null;
        this.poi = poi;
    }

    public void showDatePicker(Calendar calendar)
    {
        // A null calendar falls back to today. showDatePickerForToday always passes a non-null
        // calendar, so the two methods cannot call each other in a loop.
        if(calendar != null)
        {
            // MONTH is zero-based, which matches what DatePickerDialog expects.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            AppHelper.runOnUiThread(new ShowDeadlineDatePicker(this, year, month, day));
        } else
        {
            showDatePickerForToday();
        }
    }

    public void showDatePickerForToday()
    {
        Calendar calendar = Calendar.getInstance();
        showDatePicker(calendar);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        // The dialog's zero-based month goes straight into the constructor, and the deadline
        // carries no time of day, so it is midnight in the default time zone.
        GregorianCalendar deadline = new GregorianCalendar(year, month, day);
        poi.setDeadline(deadline);
        // resetOverlays is called once for each step and returns the view controller; its state is
        // reset before a redraw is requested with postInvalidate.
        activity.resetOverlays().resetViewState();
        activity.resetOverlays().postInvalidate();
    }

}
