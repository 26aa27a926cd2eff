/*
 * Wraps a date-time string without a zone, parsed into a Date when the object is built. It also
 * acts as a Simple Transform that writes back the original text.
 */
package com.beltavio.android.lbs.poi.forms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.transform.Transform;

public class IsoDateTime implements Transform {
	private Date date;
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Each instance has its own formatter. It parses in the default time zone, because the pattern
	 * carries no offset.
	 */
	public final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
	public final String text;
	public IsoDateTime(String text) {
		this.text = text;
		if (text != null) {
			try {
				// DateFormat.parse reads from the start of the text and can ignore trailing
				// characters. On failure it prints the stack trace and leaves the date null.
				this.date = formatter.parse(text);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
    public IsoDateTime fromText(String s) {
        return new IsoDateTime(s.trim());
    }

    public String toText(IsoDateTime a) {
        // Returns the text exactly as given, not a reformatted date.
        return a.text;
    }

	@Override
	public Object read(String s) throws Exception {
		return fromText(s);
	}

	@Override
	public String write(Object o) throws Exception {
		return toText((IsoDateTime)o);
	}

}
