package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.ApplicationSettings.APPLICATION;
import at.ixdavan.bauinf.db.ApplicationSettings.TYPE;

/**
 * An integer Setting value with Column name and type information
 */
public class IntegerSetting extends Setting {

	private Integer value;
	
	@Override
	protected Object getValue() {
		return getIntegerValue();
	}

	@Override
	public void setValue(Object value) {
		// A non-Integer argument throws ClassCastException.
		setValue((Integer) value);
	}
	
	/**
	 * Instantiates a new integer setting.
	 * 
	 * @param key the key (column name)
	 * @param value the value
	 * @param application the appication
	 */
	public IntegerSetting(final String key, final int value, final APPLICATION application) {
		super(key, TYPE.INTEGER, application);
		this.value = value;
	}

	protected Integer getIntegerValue() {
		return value;
	}

	public void setValue(final Integer value) {
		this.value = value;
	}

}
