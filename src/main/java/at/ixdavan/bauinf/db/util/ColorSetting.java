/*
 * Stores a setting's value as a String tagged TYPE.COLOR, so Setting.getColor passes its type
 * check and returns this value through getValue.
 */
package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.ApplicationSettings.APPLICATION;
import at.ixdavan.bauinf.db.ApplicationSettings.TYPE;

public class ColorSetting extends Setting {

	private String value;
	
	@Override
	protected Object getValue() {
		return getColorValue();
	}

	@Override
	public void setValue(Object value) {
		// A non-String argument throws ClassCastException here, while a String goes on to the
		// typed overload below.
		setValue((String) value);
	}

	public ColorSetting(final String key, final String value, final APPLICATION application) {
		super(key, TYPE.COLOR, application);
		this.value = value;
	}
	
	protected String getColorValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

}
