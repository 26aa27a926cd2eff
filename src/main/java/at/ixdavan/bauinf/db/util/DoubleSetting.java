package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.ApplicationSettings.APPLICATION;
import at.ixdavan.bauinf.db.ApplicationSettings.TYPE;

/**
 * A double Setting value with Column name and type information
 */
public class DoubleSetting extends Setting {

	private Double value;
	
	@Override
	protected Object getValue() {
		return getDoubleValue();
	}

	@Override
	public void setValue(Object value) {
		// A non-Double argument throws ClassCastException.
		setValue((Double) value);
	}
	
	/**
	 * Instantiates a new double setting.
	 * 
	 * @param key
	 *            the key (column name)
	 * @param value
	 *            the value
	 * @param application the application
	 */
	public DoubleSetting(final String key, final double value, final APPLICATION application) {
		super(key, TYPE.DOUBLE, application);
		this.value = value;
	}

	protected Double getDoubleValue() {
		return value;
	}

	public void setValue(final Double value) {
		this.value = value;
	}
}
