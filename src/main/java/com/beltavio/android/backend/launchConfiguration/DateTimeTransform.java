package com.beltavio.android.backend.launchConfiguration;

import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.simpleframework.xml.transform.Transform;

/**
 * This converter parses a String into a Date using the pattern DATE_FORMAT.
 *
 */
class DateTimeTransform implements Transform<DateTimeTransform> {

	/**
	 * Includes a zone offset, e.g. "2015-03-01T12:00:00+0100".
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ";

	/**
	 * The raw string value to keep.
	 */
	public final String value;

	private Date date;

	/**
	 * @param value
	 */
	public DateTimeTransform(final String value) {
		this.value = value;
		// A null value, used for the matcher prototype, is kept without parsing.
		if (value != null) {
			try {
				date = DateUtils.parseDate(value, new String[] { DATE_FORMAT });
			} catch (DateParseException e) {
				// A parse failure leaves date null but keeps the raw value, so write still returns
				// the original text.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parse a string to return a DateTimeTransform instance.
	 *
	 * @param s the string value instance.
	 * @return a valid instance of type DateTimeTransform initialized with the given value.
	 */
	@Override
	public DateTimeTransform read(final String s) {
		// Input is trimmed before parsing; a null string throws.
		return new DateTimeTransform(s.trim());
	}

	/**
	 * Indicate how the given DateTimeTransform should be represented within a serialized string.
	 *
	 * @param item that needs to be serialized.
	 * @return a valid serialized representation of the input.
	 */
	@Override
	public String write(final DateTimeTransform item) {
		return item.value;
	}
}
