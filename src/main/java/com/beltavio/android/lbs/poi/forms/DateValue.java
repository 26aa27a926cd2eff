/*
 * Wraps a date together with its text in one fixed pattern with a zone offset. Each constructor
 * derives the other form, and Simple's Transform methods read and write the text.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.simpleframework.xml.transform.Transform;

public class DateValue implements Transform {
	private Date date;
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ";
	public final String text;
	public DateValue(Date date) {
		this.date = date;
		// A null date leaves both forms null.
		if (date != null) {
			this.text = formatDate(date);
		} else {
			this.text = null;
		}
	}
	public DateValue(String text) {
		// The original text is kept even when parsing fails; only the date is then null.
		this.text = text;
		if (text != null) {
			this.date = parseDate(text);
		} else {
			this.date = null;
		}
	}
    /**
     * The input must be non-null because it is trimmed first.
     */
    public DateValue fromText(String s) {
        return new DateValue(s.trim());
    }

    public String toText(DateValue a) {
        return a.text;
    }

	public String getText() {
		return text;
	}

	public Date getDate() { return date; }

	/**
	 * Accepts only DATE_FORMAT. On a parse failure it prints the stack trace and returns null
	 * instead of throwing.
	 */
	public static Date parseDate(String text) {
		Date date = null;
		try {
			date = DateUtils.parseDate(text, new String[] {DATE_FORMAT});
		} catch (DateParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String formatDate(Date date) {
		return DateUtils.formatDate(date, DATE_FORMAT);
	}

	@Override
	public Object read(String s) throws Exception {
		return fromText(s);
	}

	@Override
	public String write(Object dateValue) throws Exception {
		return toText((DateValue)dateValue);
	}
}
