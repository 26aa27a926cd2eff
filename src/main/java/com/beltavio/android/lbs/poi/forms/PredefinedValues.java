/*
 * Maps the predefinedValueList element: its inline value children and whether users may also enter
 * their own value.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "predefinedValueList")
public class PredefinedValues {
	@ElementList(inline=true, required=true)
	public List<ValueItem> values;
	@Attribute(name = "userValueAllowed", required = false)
	public boolean userValueAllowed;

}
