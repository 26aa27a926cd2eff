package com.beltavio.android.backend.launchConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.transform.Transform;

/**
 * This converter parses a local date-time String without time zone into a Date.
 *
 */
class LocalDateTimeTransform implements Transform<LocalDateTimeTransform> {

	/**
	 * No zone part, so the time is read in the device's default time zone.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * One formatter per instance.
	 */
	public final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

	public final String value;

	Date date;

	/**
	 * @param value
	 */
	public LocalDateTimeTransform(final String value) {
		this.value = value;
		if (value != null) {
			try {
				// An unparsable value leaves date null; Availability checks that use it then fail.
				date = formatter.parse(value);
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parse a string to return a LocalDateTimeTransform instance.
	 *
	 * @param s the string value instance.
	 * @return a valid instance of type LocalDateTimeTransform initialized with the given value.
	 */
	@Override
	public LocalDateTimeTransform read(final String s) {
		// Trimmed before parsing; a null string throws.
		return new LocalDateTimeTransform(s.trim());
	}

	/**
	 * Indicate how the given LocalDateTimeTransform should be represented within a serialized string.
	 *
	 * @param item that needs to be serialized.
	 * @return a valid serialized representation of the input.
	 */
	@Override
	public String write(final LocalDateTimeTransform item) {
		return item.value;
	}


}
