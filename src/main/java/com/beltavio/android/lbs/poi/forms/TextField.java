/*
 * Free-text field whose getText and setText delegate to the inherited user value and timestamp
 * handling.
 */
package com.beltavio.android.lbs.poi.forms;

public class TextField extends FormField {
    public static final String ELEMENT_NAME = "text";
	
    public String getText() {
    	return getUserValueText();
    }
    
    public boolean setText(String value) {
    	return setUserValue(value);
    }
}
