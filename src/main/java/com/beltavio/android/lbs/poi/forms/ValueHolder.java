/*
 * Package-private contract for objects that expose a string value through a getter and setter.
 */
package com.beltavio.android.lbs.poi.forms;

interface ValueHolder {

	String getValue();

	void setValue(String newValue);
}
