/*
 * Text field read and written as the "location" element.
 */
package com.beltavio.android.lbs.poi.forms;

public class LocationField extends TextField {
	public static final String ELEMENT_NAME = "location";	
}
