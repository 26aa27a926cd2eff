package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Text;

/**
 * An Icon configuration element in the launch configuration.
 *
 */
@SuppressWarnings("unused")
public class IconTextElement {

	/**
	 * Holds Base64 image text; it is trimmed before decoding.
	 */
	@Text(required = true)
	public String text;
}
