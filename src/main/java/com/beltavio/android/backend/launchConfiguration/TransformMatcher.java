/*
 * Gives Simple XML a converter for each custom attribute type by comparing the requested class
 * against the known ones. The shown transforms' read methods build a new instance from the trimmed
 * string, so the returned object only serves to call read and write. Those created with null skip
 * parsing in their constructors.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration.ScreenEntryType;
import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration.SecurityModeType;

public class TransformMatcher implements Matcher {
	@Override
	public Transform<?> match(final Class key) {
		Transform<?> result = null;
		if (key.equals(UuidTransform.class)) {
			return new UuidTransform(null);
		} else if (key.equals(SchemaVersionTransform.class)) {
			return new SchemaVersionTransform(null);
		} else if (key.equals(DateTimeTransform.class)) {
			return new DateTimeTransform(null);
		}else if (key.equals(LocalDateTimeTransform.class)) {
			return new LocalDateTimeTransform(null);
		} else if (key.equals(SecurityModeType.class)) {
			// For the enums any constant works as converter, since read searches all values and
			// write uses its argument; an unknown string reads as null.
			return SecurityModeType.NONE;
		} else if (key.equals(ScreenEntryType.class)) {
			return ScreenEntryType.APP_ACTION;
		} else if (key.equals(LabelTransform.class)) {
			return new LabelTransform(null);
		} else if (key.equals(LocaleTransform.class)) {
			return new LocaleTransform(null);
		} else if (key.equals(UrlTransform.class)) {
			return new UrlTransform(null);
		}
		// Null tells the library that this matcher has no converter for the class.
		return result;
	}
}
