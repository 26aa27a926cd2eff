package com.beltavio.android.backend.launchConfiguration;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration.ScreenEntryType;
import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration.SecurityModeType;
import com.beltavio.android.backend.utils.AppHelper;

@Root(name = "screenEntry")
public class ScreenEntry {

	@Attribute(name = "type", required = true)
	public ScreenEntryType type;

	@Attribute(name = "securityMode", required = false)
	public SecurityModeType securityMode;

	@Attribute(name = "securityCredentials", required = false)
	public String securityCredentials;

	/**
	 * Must match an item's itemId for findItemForLocale to have a fallback.
	 */
	@Attribute(name = "defaultItemId", required = true)
	public int defaultItemId;

	@ElementList(entry = "availability", inline = true, required = false)
	public List<Availability> availabilities;

	@ElementList(entry = "sharedIcon", inline = true, required = false)
	public List<SharedIcon> sharedIcons;

	@ElementListUnion({
		@ElementList(entry = "weblink", inline = true, required = true, type = WebLink.class),
		@ElementList(entry = "integratedDatabase", inline = true, required = true, type = IntegratedDatabase.class),
		@ElementList(entry = "downloadableDatabase", inline = true, required = true, type = DownloadableDatabase.class),
		@ElementList(entry = "importedDatabase", inline = true, required = true, type = ImportedDatabase.class),
		@ElementList(entry = "localUserDatabase", inline = true, required = true, type = LocalUserDatabase.class),
		@ElementList(entry = "appAction", inline = true, required = true, type = AppActionEntry.class),
	})
	public List<ScreenItem> items;


	/**
	 * The lookup for shared icons.
	 */
	private Map<Integer, SharedIcon> iconsById;

	/**
	 * Finds the shared icon for the given entry and returns the element holding the Base64 string of the image.
	 *
	 * @param iconReference to the icon to find.
	 * @return the icon if found or null, if the icon was not found.
	 */
	private IconTextElement findSharedIcon(final IconReference iconReference) {
		// Built once on first use; later changes to sharedIcons are not seen. With duplicate ids,
		// the last one wins.
		if (iconsById == null) {
			iconsById = new HashMap<>();
			if (sharedIcons != null) {
				for (SharedIcon entry : sharedIcons) {
					iconsById.put(entry.iconId, entry);
				}
			}
		}
		// Null for an unknown refId.
		return iconsById.get(iconReference.refId);
	}

	/**
	 * Retrieves the icon for the given screen item and decodes the Base64 representation into a bitmap.
	 *
	 * @param item the item for with to load the icon.
	 * @param width to use for the icon.
	 * @param hight to use for the icon.
	 * @return the bitmap or null, if the icon was not defined (is optional) or could not be decoded.
	 */
	public Bitmap loadIcon(final ScreenItem item, final int width, final int hight) {
		Bitmap bitmap = null;
		IconTextElement iconBase64 = null;
		// An icon of any other kind, or no icon, yields null.
		if (item.icon instanceof IconTextElement) {
			iconBase64 = (IconTextElement)item.icon;
		} else if (item.icon instanceof IconReference) {
			iconBase64 = findSharedIcon((IconReference)item.icon);
		}
		if (iconBase64 != null) {
			// Decoding failures are left to AppHelper, which may return null.
			bitmap = AppHelper.decodeBase64Bitmap(iconBase64.text.trim(), width, hight);
		}
		return bitmap;
	}

	/**
	 * Finds the item for the given locale. If none is found, returns the default item.
	 *
	 * @param locale to find the matching item for.
	 * @return the found item or the default item, if no item has a matching locale.
	 */
	public ScreenItem findItemForLocale(final Locale locale) {
		ScreenItem closestItem = null;
		ScreenItem defaultItem = null;
		// Scans all items. The default is picked up wherever it sits, unless the loop breaks
		// before reaching it. Items that are not localized only serve as the default.
		for (ScreenItem item : items) {
			if (item.itemId == defaultItemId) {
				defaultItem = item;
			}
			if (item instanceof LocalizedScreenItem) {
				final LocalizedScreenItem localizedItem = (LocalizedScreenItem)item;
				if (localizedItem.languageCode.locale.getLanguage().equals(locale.getLanguage())) {
					// The first item in the same language is kept as a fallback.
					if (closestItem == null) { closestItem = localizedItem; } // we fall back to the first language match
					// and set the closest match to this one, if this has also the right locale
					if (localizedItem.languageCode.locale.getCountry().equals(locale.getCountry())) {
						closestItem = localizedItem;
						// An exact language and country match wins at once. For example, asking
						// for de_CH with items de_DE and then de_CH returns de_CH, and asking for
						// de_AT returns de_DE.
						break;
					}
				}
			}
		}
		if (closestItem == null) {
			// May still be null when no itemId equals defaultItemId.
			closestItem = defaultItem;
		}
		return closestItem;
	}

	/**
	 * Checks the availability of the entry using the given date.
	 * <p>Please note that I interpret no availability entries or empty availability entries as an indicator for the availability of the entry.
	 *
	 * @param date the date to use for the check.
	 * @return true, if the date hits at least one period.
	 */
	public boolean isAvailable(final Date date) {

		boolean available = false;
		// A null or empty list means always available.
		final boolean noAvailabilities = ((availabilities == null) || (availabilities.size() <= 0));

		if (noAvailabilities) {
			available = true;
		} else { // when there are single time periods:
			for (Availability availability : availabilities) {
				// Bounds are exclusive: a date equal to firstDate or lastDate is outside the
				// period. A bound whose date failed to parse makes the check throw.
				boolean afterFirst = true;
				boolean beforeLast = true;
				if (availability.firstDate != null) {
					// meaning after first date thus date must not be before the first date.
					afterFirst = date.after(availability.firstDate.date);
				}
				if (availability.lastDate != null) {
					// meaning before last date thus date must be before the last date.
					beforeLast = date.before(availability.lastDate.date);
				}
				// hit:
				if (afterFirst && beforeLast) {
					available = true;
					break;
				}
			}
		}
		return available;
	}
}
