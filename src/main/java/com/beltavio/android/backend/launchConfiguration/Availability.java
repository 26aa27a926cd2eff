/*
 * Holds one time window for a screen entry; either bound may be absent, and
 * ScreenEntry.isAvailable treats a missing bound as open on that side.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "availability")
class Availability {

	@Attribute(name = "lastDate", required = false)
	public LocalDateTimeTransform lastDate;

	@Attribute(name = "firstDate", required = false)
	public LocalDateTimeTransform firstDate;

	private Availability() {
	}
}
