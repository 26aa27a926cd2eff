/*
 * Adds a required languageCode that ScreenEntry.findItemForLocale matches first by language, then
 * by country.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Attribute;

public class LocalizedScreenItem extends ScreenItem {

	@Attribute(name = "languageCode", required = true)
	public LocaleTransform languageCode;
}
