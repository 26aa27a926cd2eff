package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.ApplicationSettings.APPLICATION;
import at.ixdavan.bauinf.db.ApplicationSettings.TYPE;

/**
 * A boolean setting value with Column name and type information
 */
public class BooleanSetting extends Setting {

	/**
	 * Boxed so setValue can store null, though the constructor always supplies a value.
	 */
	private Boolean value;
	
	@Override
	protected Object getValue() {
		return getBooleanValue();
	}

	@Override
	public void setValue(Object value) {
		// A non-Boolean argument throws ClassCastException.
		setValue((Boolean) value);
	}
	
	/**
	 * Instantiates a new boolean setting.
	 *
	 * @param key the key (column name)
	 * @param value the value
	 * @param application the application
	 */
	public BooleanSetting(final String key, final boolean value, final APPLICATION application) {
		super(key, TYPE.BOOLEAN, application);
		this.value = value;
	}

	protected Boolean getBooleanValue() {
		return value;
	}

	public void setValue(final Boolean value) {
		this.value = value;
	}

}
