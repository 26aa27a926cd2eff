/*
 * Tells the persister how to convert attribute and text values to and from the listed value types.
 * It returns null for any other class, so Simple falls back to its own handling. For the three
 * enum types, the UNDEFINED constant serves as the transform. For the other types, an empty
 * instance is created on each call.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

import com.beltavio.android.lbs.poi.forms.BaseDataTypes.BinaryMimeType;
import com.beltavio.android.lbs.poi.forms.BaseDataTypes.ContentType;
import com.beltavio.android.lbs.poi.forms.BaseDataTypes.FieldDataType;

class TransformMatcher implements Matcher {

	/**
	 * Classes are compared exactly, so subclasses of these types fall through to null.
	 */
	@Override
	public Transform match(Class type) {
        Transform t = null;
        if (type.equals(UuidValue.class))
        	t = new UuidValue((String)null);
        else if (type.equals(TextValue.class))
        	t = new TextValue(null);
        else if (type.equals(DateValue.class))
        	t = new DateValue((String)null);
        else if (type.equals(IsoDateTime.class))
        	t = new IsoDateTime(null);
        else if (type.equals(FieldDataType.class))
        	t = FieldDataType.UNDEFINED;
        else if (type.equals(LocaleValue.class))
    		t = new LocaleValue(null);
        else if (type.equals(BinaryMimeType.class))
        	t = BinaryMimeType.UNDEFINED;
        else if (type.equals(ContentType.class))
        	t = ContentType.UNDEFINED;
        else if (type.equals(EmailAddress.class))
        	t = new EmailAddress("");
		return t;
	}

}
