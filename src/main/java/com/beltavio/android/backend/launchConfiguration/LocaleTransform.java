package com.beltavio.android.backend.launchConfiguration;

import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

class LocaleTransform implements Transform<LocaleTransform> {

	/**
	 * The original string value of the locale.
	 */
	public final String value;

	/**
	 * The parsed locale
	 */
	Locale locale;

	/**
	 * @param value
	 */
	public LocaleTransform(final String value) {
		this.value = value;
		if (value != null) {
			// Only the first two dash-separated parts are used. For example, "de-CH" gives
			// language de and country CH, and "de" gives language de only.
			final String[] s = value.split("-");
			if (s.length > 1) {
				locale = new Locale(s[0], s[1]);
			} else {
				locale = new Locale(value);
			}
		}
	}

	/**
	 * Parse a string to return a LocaleTransform instance.
	 *
	 * @param s the string value instance.
	 * @return a valid instance of type LocaleTransform initialized with the given value.
	 */
	@Override
	public LocaleTransform read(final String s) {
		// Trimmed before splitting; a null string throws.
		return new LocaleTransform(s.trim());
	}

	/**
	 * Indicate how the given LocaleTransform should be represented within a serialized string.
	 *
	 * @param item that needs to be serialized.
	 * @return a valid serialized representation of the input.
	 */
	@Override
	public String write(final LocaleTransform item) {
		// Returns the raw text, not the parsed Locale.
		return item.value;
	}
}
