/*
 * A database item that additionally requires a url attribute, converted through UrlTransform when
 * read.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "importedDatabase")
public class ImportedDatabase extends DatabaseEntry {

	@Attribute(name = "url", required = true)
	public UrlTransform url;
}
