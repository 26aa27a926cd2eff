/*
 * Root of a launcher configuration document, holding the schema version, the modification time and
 * the inline list of screen entries.
 */
package com.beltavio.android.backend.launchConfiguration;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://apps.vendor.example/player-configuration")
@Root(name = "launcherScreen")
public class LauncherScreen {

	@Attribute(name = "schemaVersion", required = true)
	public SchemaVersionTransform schemaVersion;

	/**
	 * LaunchConfiguration reads this same attribute separately with a pull parser and compares it
	 * to decide whether the bundled default replaces the stored file.
	 */
	@Attribute(name = "lastModified", required = true)
	public DateTimeTransform lastModified;

	@ElementList(entry = "screenEntry", inline = true, required = true)
	public List<ScreenEntry> screenEntries;

}
