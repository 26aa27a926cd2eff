package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.ApplicationSettings.APPLICATION;
import at.ixdavan.bauinf.db.ApplicationSettings.TYPE;

/**
 * A generic Setting value with Column name and type information
 */
public abstract class Setting<T> {

	private final String key;

	private final TYPE type;

	private final APPLICATION application;

	/**
	 * Instantiates a new setting.
	 * 
	 * @param key
	 *            the key (column name)
	 * @param type
	 *            the type
	 * @param application
	 *            the application
	 */
	protected Setting(final String key, final TYPE type, final APPLICATION application) {
		super();
		this.key = key;
		this.type = type;
		this.application = application;
	}

	/**
	 * Gets the internal column name or key.
	 * 
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Gets the column type.
	 * 
	 * @return the type
	 */
	public TYPE getType() {
		return type;
	}

	/**
	 * Gets the application name.
	 * 
	 * @return the application
	 */
	public APPLICATION getApplication() {
		return application;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Calls the subclass getValue, so the subclass value must be set before toString is used.
		return "SettingEntry - " + getKey() + ": " + getValue() + " ("
			+ getType() + ")";
	}
	
	public boolean isInteger() {
		return type == TYPE.INTEGER;
	}
	
	/**
	 * Each typed getter throws unless the declared type matches, so the cast below cannot fail for
	 * a correctly built subclass.
	 */
	public Integer getInteger() {
		if (!isInteger()) {
			throw new RuntimeException(
				"this entry is not an integer, it is of type: " + type);
		}
		return (Integer) getValue();
	}
	
	public boolean isDouble() {
		return type == TYPE.DOUBLE;
	}

	public Double getDouble() {
		if (!isDouble()) {
			throw new RuntimeException(
				"this entry is not a double, it is of type: " + type);
		}
		return (Double) getValue();
	}

	public boolean isBoolean() {
		return type == TYPE.BOOLEAN;
	}

	public Boolean getBoolean() {
		if (!isBoolean()) {
			throw new RuntimeException(
				"this entry is not a boolean, it is of type: " + type);
		}
		return (Boolean) getValue();
	}
	
	public boolean isString() {
		return type == TYPE.STRING;
	}
	
	public String getString() {
		if (!isString()) {
			throw new RuntimeException(
					"this entry is not a String, it is of type: " + type);
		}
		return (String) getValue();
	}

	public boolean isColor() {
		return type == TYPE.COLOR;
	}
	
	public String getColor() {
		if (!isColor()) {
			throw new RuntimeException(
					"this entry is not a Cololr, it is of type: " + type);
		}
		return (String) getValue();
	}
	
	/**
	 * Compares type, key and application only; the values are not compared. A null argument gives
	 * false.
	 */
	public boolean sameAs(final Setting settingEntry) {
		boolean sameAs = false;
		if (settingEntry != null) {
			sameAs = true;
			if (!type.equals(settingEntry.getType())) {
				sameAs = false;
			}
			if (!key.equals(settingEntry.getKey())) {
				sameAs = false;
			}
			if (!getApplication().equals(settingEntry.getApplication())) {
				sameAs = false;
			}
		}
		return sameAs;
	}
	
	protected abstract T getValue();

	public abstract void setValue(T value);
}
