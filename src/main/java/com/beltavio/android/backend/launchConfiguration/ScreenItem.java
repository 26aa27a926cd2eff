/*
 * Common fields of the screen items: a numeric id compared with ScreenEntry's defaultItemId, a
 * label, and one icon.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;

public class ScreenItem {

	@Attribute(name = "itemId", required = true)
	public int itemId;

	@Attribute(name = "label", required = true)
	public LabelTransform label;

	/**
	 * The icon is either inline Base64 text or a reference to a shared icon, and loadIcon checks
	 * its runtime type to choose.
	 */
	@ElementUnion({
		@Element(name = "iconReference", required = true, type = IconReference.class),
		@Element(name = "icon", required = true, type = IconTextElement.class)
	})
	public Object icon;
}
