package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.transform.Transform;

public class LabelTransform implements Transform<LabelTransform> {

	public String value;

	/**
	 * The constructor.
	 *
	 * @param label the raw string value for the label.
	 */
	public LabelTransform(final String label) {
		super();
		// Stored as given; read has already trimmed it.
		this.value = label;
	}

	/**
	 * Parse a string to return a Label [Transform] instance.
	 *
	 * @param s the string value instance.
	 * @return a valid instance of type Label initialized with the given value.
	 */
	@Override
	public LabelTransform read(final String s) {
		// Trimmed; a null string throws.
		return new LabelTransform(s.trim());
	}

	/**
	 * Indicate how the given label should be represented within a serialized string.
	 *
	 * @param item that needs to be serialized.
	 * @return a valid serialized representation of the input.
	 */
	@Override
	public String write(final LabelTransform item) {
		// Returns the stored text unchanged.
		return item.value;
	}
}
