/*
 * Re-exports six attribute resource ids from R. Each field holds the value of the R.attr field
 * with the same name.
 */
package com.beltavio.android.backend;

/**
 * Attribute resource ids.
 */
public final class AttrResources {

	public static final int imageAspectRatioAdjust = R.attr.imageAspectRatioAdjust;
	public static final int imageAspectRatio = R.attr.imageAspectRatio;
	public static final int circleCrop = R.attr.circleCrop;
	public static final int buttonSize = R.attr.buttonSize;
	public static final int colorScheme = R.attr.colorScheme;
	public static final int scopeUris = R.attr.scopeUris;
}
