/*
 * Extends Meta with a default language, database and POI ids, a creation time and an optional
 * after-upload action.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Lists the inherited instanceId so that it is written between poiId and created; modified is not
 * listed.
 */
@Order(elements = {"defaultLanguage", "databaseId", "poiId", "instanceId", "created", "afterUploadAction"})
public class ExtendedMeta extends Meta {

    @Element(name="defaultLanguage", required=false)
    public LocaleValue defaultLanguage;

    @Element(name="databaseId", required=false)
    public UuidValue databaseId;

    @Element(name="poiId", required=false)
    public UuidValue poiId;

	@Element(name="created", required=false)
	public DateValue created;

	public Date getCreated() {
		// Returns null when the element is absent or its text did not parse.
		return created != null ? created.getDate() : null;
	}

	@Element(name="afterUploadAction", required=false)
    public AfterUploadAction afterUploadAction;



}
