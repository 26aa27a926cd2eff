/*
 * Base of the database screen items, adding a required dbId attribute converted through
 * UuidTransform.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;

class DatabaseEntry extends LocalizedScreenItem {

	@Attribute(name = "dbId", required = true)
	public UuidTransform databaseId;
}
