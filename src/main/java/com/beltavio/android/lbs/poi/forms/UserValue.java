/*
 * Maps a userValue element whose text is held as a plain string.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="userValue")
public class UserValue {
	/**
	 * The private no-argument constructor lets Simple create the object by reflection.
	 */
	private UserValue() {

	}
	public UserValue(String text) {
		value = text;
	}
	@Text(required=false)
	public String value = "";
}
