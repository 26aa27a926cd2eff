/*
 * Maps the meta element: an instance id and a modification time.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "meta")
public class Meta {
	@Element(name="instanceId", required=false)
	public UuidValue instanceId;
	@Element(name="modified", required=false)
	public DateValue modified;

	public Date getModified() {
		// Returns null when the element is absent or its text did not parse.
		return modified != null ? modified.getDate() : null;
	}
}
