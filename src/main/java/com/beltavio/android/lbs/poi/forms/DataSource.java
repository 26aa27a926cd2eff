/*
 * Holds one source element: its type attribute, its text value and a key. DataSourceConverter
 * reads and writes it through @Convert.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(name = "source", strict = false)
@Convert(DataSourceConverter.class)
public class DataSource {
	public static final String TYPE_ATTRIBUTE = "type";
	/**
	 * The converter writes the key as a child element with this name, not as an attribute.
	 */
	public static final String KEY_ATTRIBUTE = "key";
	public String typeAttribute;
	public String key;
	public String value;


	public BaseDataTypes.InputDataSource getSource() {
		// Resolves the raw value and type attribute to a constant; returns null when none matches.
		return BaseDataTypes.InputDataSource.find(value, typeAttribute);
	}

	public String getKey() { return key; }


}
