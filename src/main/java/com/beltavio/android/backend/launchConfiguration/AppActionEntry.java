/*
 * A localized screen item that launches an app action and must carry both an iOS and an android
 * child element.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "appAction")
public class AppActionEntry extends LocalizedScreenItem {

	@Element(name = "iOS", required = true)
	public IosAction iOS;

	@Element(name = "android", required = true)
	public AndroidAction android;
}
