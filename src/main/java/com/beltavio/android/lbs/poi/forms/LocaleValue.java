/*
 * Wraps a language tag string together with the Locale built from it. It also acts as a Simple
 * Transform that round-trips the original tag.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

public class LocaleValue implements Transform {
	private Locale locale;
	public final String tag;
	public LocaleValue(String tag) {
		this.tag = tag;
		if (tag != null) {
			// Splits on hyphens and uses only the first two parts, as language and country. For
			// example, "de-AT" gives Locale("de", "AT") and "en" gives Locale("en"). "zh-Hant-TW"
			// gives language zh with country Hant.
			String[] components = tag.split("-");
			if (components.length > 1) {
				locale = new Locale(components[0], components[1]);
			} else {
				locale = new Locale(tag);
			}
		}
	}
    public LocaleValue fromText(String s) {
        return new LocaleValue(s.trim());
    }

    public String toText(LocaleValue a) {
        return a.tag;
    }

	@Override
	public Object read(String s) throws Exception {
		return fromText(s);
	}

	@Override
	public String write(Object o) throws Exception {
		return toText((LocaleValue)o);
	}
}
