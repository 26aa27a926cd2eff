/*
 * An inline icon that also carries an id, so IconReference refIds can resolve to its Base64 text.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;

@SuppressWarnings("unused")
public class SharedIcon extends IconTextElement {

	@Attribute(name = "id", required = true)
	public Integer iconId;
}
