/*
 * Field that groups nested fields under its own fields element, written after the inherited
 * children. Its display text is the display title rather than the label.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements = { "meta", "displayOptions", "dataOptions", "userValue", "fields" })
public class SubformField extends FormField {
	public static final String ELEMENT_NAME = "subform";

	@Element(name = "fields")
	public FieldList fields;

	@Override
	public String getDisplayText() {
		return displayOptions != null ? displayOptions.getTitle() : "";
	}
	
	public List<FormField> getFields() {
		return fields.fields;
	}
}
