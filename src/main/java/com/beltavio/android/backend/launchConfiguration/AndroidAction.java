/*
 * Maps the android element of an app action, where className is mandatory and actionName may be
 * absent and then stays null.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "android")
public class AndroidAction {

	@Attribute(name = "className", required = true)
	public String className;

	@Attribute(name = "actionName", required = false)
	public String actionName;
}
