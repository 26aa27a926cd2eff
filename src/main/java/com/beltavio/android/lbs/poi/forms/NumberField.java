/*
 * Text field read and written as the "number" element.
 */
package com.beltavio.android.lbs.poi.forms;

public class NumberField extends TextField {
	public static final String ELEMENT_NAME = "number";	
}
