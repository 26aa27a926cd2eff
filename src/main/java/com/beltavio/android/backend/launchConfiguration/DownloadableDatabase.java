/*
 * A database item fetched from a URL, with a required publication time parsed by
 * DateTimeTransform's zoned pattern and a required integer fileSize.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "downloadableDatabase")
public class DownloadableDatabase extends DatabaseEntry {

	@Attribute(name = "url", required = true)
	public UrlTransform url;

	@Attribute(name = "published", required = true)
	public DateTimeTransform published;

	@Attribute(name = "fileSize", required = true)
	public int fileSize;

}
