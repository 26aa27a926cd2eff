/*
 * Holds an immutable string value and acts as a Simple Transform between text and TextValue.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.transform.Transform;

public class TextValue implements Transform {
	public final String value;
	protected TextValue(String text) {
		this.value = text;
	}
    public TextValue fromText(String s) {
        // Trims the input, which must be non-null.
        return new TextValue(s.trim());
    }

    public String toText(TextValue a) {
        return a.value;
    }
    /**
     * The copy refers to the same string, which is fine because strings cannot change.
     */
    public TextValue copy() {
    	return new TextValue(value);
    }

	@Override
	public Object read(String s) throws Exception {
		return fromText(s);
	}

	@Override
	public String write(Object textValue) throws Exception {
		return toText((TextValue)textValue);
	}
}
