/*
 * Points a screen item at a shared icon, which ScreenEntry resolves by matching refId against
 * SharedIcon ids.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "iconReference")
public class IconReference {

	@Attribute(name = "refId", required = true)
	public int refId;

}
