/*
 * Declares a public class that has no fields or methods.
 */
package com.beltavio.android.lbs.poi.forms;

public class FormFieldBase {

}
