/*
 * The iOS half of an app action, holding only a required details string.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "iOS")
public class IosAction {

	@Attribute(name = "details", required = true)
	public String details;
}
