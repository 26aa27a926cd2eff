/*
 * Maps a weblink XML element whose required url attribute is held as a UrlTransform.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "weblink")
public class WebLink extends LocalizedScreenItem {
	@Attribute(name = "url", required = true)
	public UrlTransform url;
}
