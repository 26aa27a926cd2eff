/*
 * Maps an element whose text is in the language named by its optional lang attribute.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Text;

@Order(attributes = "lang")
public class LocalizedText {

	@Attribute(name="lang", required=false)
	public LocaleValue lang;
	@Text(required=false)
	public String text;

}
