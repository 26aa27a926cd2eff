/*
 * Wraps a UUID together with its text form, building either one from the other, and acts as a
 * Simple Transform.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.UUID;

import org.simpleframework.xml.transform.Transform;

public class UuidValue implements Transform {
	public final String value;
	private UUID uuid;

	public UuidValue(String uuidText) {
		if (uuidText != null) {
			// Trims the text first. If UUID.fromString rejects it, the stack trace is printed,
			// uuid stays null and the text is still kept.
			value = uuidText.trim();
			try {
				uuid = UUID.fromString(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			value = null;
		}
	}
	/**
	 * A null UUID leaves both forms null.
	 */
	public UuidValue(UUID uuid) {
		this.uuid = uuid;
		if (this.uuid  != null) {
			this.value = uuid.toString();
		} else {
			this.value = null;
		}
	}
    public UuidValue fromText(String s) {
        return new UuidValue(s.trim());
    }

    public String toText(UuidValue a) {
        return a.value;
    }
    @Override
	public String toString() {
    	return value;
    }

	@Override
	public Object read(String s) throws Exception {
		return fromText(s);
	}

	@Override
	public String write(Object o) throws Exception {
		return toText((UuidValue)o);
	}
}
