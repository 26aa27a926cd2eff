/*
 * Declares the base type for the actions listed in AfterUploadAction; it has no members.
 */
package com.beltavio.android.lbs.poi.forms;

public class UploadAction {

}
