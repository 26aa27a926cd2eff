/*
 * Subclasses android.graphics.Color with an empty constructor and no members.
 */
package com.beltavio.android.backend.utils.imageloader;

import android.graphics.Color;

public class ColorHelper extends Color {
	
	public ColorHelper() {
		
	}
	
}
