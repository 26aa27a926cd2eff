/*
 * Date field that stores its user value as ISO-style date text with a zone offset, while showing
 * and accepting dd.MM.yyyy text. Both formats are set to the default time zone once, when the
 * class loads.
 */
package com.beltavio.android.lbs.poi.forms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimePointField extends FormField {
	public static final String ELEMENT_NAME = "timePoint";
	
	private static final SimpleDateFormat isoFormat = 
			new SimpleDateFormat("yyyy-MM-ddZZZZZ");		//iso date format with time zone
	private final static SimpleDateFormat dateFormat = 
			new SimpleDateFormat("dd.MM.yyyy");

	//display format, currently fixed
	private static SimpleDateFormat displayFormat = dateFormat;
	
	static {
		//initialize date formats time zone to default timezone for date value parsing
		TimeZone tz = TimeZone.getDefault();
		TimeZone.getTimeZone("UTC");
		isoFormat.setTimeZone(tz);
		dateFormat.setTimeZone(tz);
	}

	/**
	 * The stored text is never null, so an empty or unparsable value reaches the catch, prints the
	 * trace and gives null.
	 */
	public Date getDate() {
		String userValue = getUserValueText();
		Date d = null;
		if (userValue != null) {
			try {
				d = isoFormat.parse(userValue);
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return d;
	}
	
	/**
	 * Shows the stored date as dd.MM.yyyy, or "" when there is none.
	 */
	@Override
	public String getValue() {
		String text = "";
		Date d = getDate();
		if (d != null)
			text = displayFormat.format(d);
		return text;
	}
	
	public boolean setDate(Date d) {
		return super.setUserValue(d != null ? isoFormat.format(d) : null);
	}
	
	/**
	 * Display text is parsed, then stored in ISO form through setDate. Text that fails to parse
	 * returns false and leaves the value unchanged. Null or empty text clears the value through
	 * setDate(null).
	 */
	@Override
	public boolean setUserValue(String text) {
		Date d = null;
		if (text != null) {
			try {
				d = displayFormat.parse(text);
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return d == null && text != null && !text.isEmpty() ?
			   false : setDate(d);
	}
}
