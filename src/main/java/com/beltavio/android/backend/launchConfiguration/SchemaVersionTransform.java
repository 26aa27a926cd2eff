package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.transform.Transform;

class SchemaVersionTransform implements Transform<SchemaVersionTransform> {

	/**
	 * The original string value of the version.
	 */
	public final String value;

	/**
	 * @param value
	 */
	public SchemaVersionTransform(final String value) {
		this.value = value;
	}

	/**
	 * Parse a string to return a SchemaVersionTransform instance.
	 *
	 * @param s the string value instance.
	 * @return a valid instance of type SchemaVersionTransform initialized with the given value.
	 */
	@Override
	public SchemaVersionTransform read(final String s) {
		// Trimmed; the version is kept as text and never compared.
		return new SchemaVersionTransform(s.trim());
	}

	/**
	 * Indicate how the given SchemaVersionTransform should be represented within a serialized string.
	 *
	 * @param item that needs to be serialized.
	 * @return a valid serialized representation of the input.
	 */
	@Override
	public String write(final SchemaVersionTransform item) {
		// Returns the stored text unchanged.
		return item.value;
	}
}
