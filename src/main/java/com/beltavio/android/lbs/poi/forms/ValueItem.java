/*
 * Maps a single value element whose required text is the predefined value.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "value")
public class ValueItem {
	@Text(required = true)
	public String value;
}
