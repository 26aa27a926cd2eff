/*
 * Lets callers read a timestamp and read or toggle an animating flag.
 */
package com.beltavio.android.backend.views;

public interface Animatable {
	long getTimestamp();
	boolean isAnimating();
	void setAnimating(boolean animating);
}
