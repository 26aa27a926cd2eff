/*
 * Contract for a drawable overlay: a visibility flag plus drawing onto a canvas the caller
 * supplies.
 */
package com.beltavio.android.backend.views.layers;

import android.graphics.Canvas;

public interface Layer {
	boolean setVisible(boolean visible);
	boolean isVisible();
	void drawLayer(Canvas canvas);
}
