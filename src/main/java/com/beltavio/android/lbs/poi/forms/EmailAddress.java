/*
 * Represents an email address as a TextField, whose user value is the address string itself. It is
 * serialized through FixedValueConverter and also works as a Simple Transform. An optional fixed
 * attribute is kept separately and read by isFixed2.
 */
package com.beltavio.android.lbs.poi.forms;

import android.util.Patterns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.transform.Transform;

@Root
@Order(attributes = {EmailAddress.FIXED_NAME})
@Convert(FixedValueConverter.class)
public class EmailAddress extends TextField implements Transform {
	public static final String TO_NAME="to";
	public static final String REPLY_TO_NAME="replyTo";

	@Attribute(name = FIXED_NAME, required = false)
	public Boolean fixed;
	@Override
	public Object read(String s) throws Exception {
		return readAddress(s);
	}

	@Override
	public String write(Object o) throws Exception {
		return toText((EmailAddress)o);
	}


	// A constructor argument of null replaces this empty default with null.
	public String address = "";

	public static final String FIXED_NAME = "fixed";

	public EmailAddress(String value) {
		address = value;
	}

	@Override
	public boolean setUserValue(String newValue) {
		address = newValue;
		return true;
	}

	@Override
	public String getUserValueText() {
		return address;
	}

	@Override
	public String getText() {
		return getUserValueText();
	}

	// Stores the name as the address itself.
	public boolean setUniqueName(String newName) { return setUserValue(newName); }

	public boolean isFixed2() {
		// Returns false when the attribute is absent.
		return fixed != null ? fixed.booleanValue() : false;
	}

	@Override
	public boolean isValid() {
		boolean valid = super.isValid();
		// Requires a full match against Android's email pattern, so an empty address fails.
		// getText must not be null here, because the matcher cannot take null.
		boolean emailMatches = Patterns.EMAIL_ADDRESS.matcher(getText()).matches();
		return valid && emailMatches;
	}

    public EmailAddress readAddress(String s) {
        // Trims the input; null becomes an empty address.
        return new EmailAddress(s != null ? s.trim() : "");
    }

    public String toText(EmailAddress a) {
        // Writes a null address as an empty string.
        return a.address != null ? a.address : "";
    }
    @Override
    public String toString() {
        return address != null ? address : "";
    }
}
