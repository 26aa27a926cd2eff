/*
 * Converts XML attribute text to and from a UuidTransform holder for the Simple XML framework.
 * read trims the text and wraps it, and write returns the stored string unchanged.
 */
package com.beltavio.android.backend.launchConfiguration;

import java.util.UUID;

import org.simpleframework.xml.transform.Transform;

public class UuidTransform implements Transform {
	private UUID uuid;
	public final String uuidString;
	
	@Override
	public Object read(String value) {
		return parse(value);
	}
	
	@Override
	public String write(Object value) {
		return format((UuidTransform) value);
	}
	
	/**
	 * A null input leaves uuidString null. Text that is not a valid UUID keeps its raw string, and
	 * the exception is only printed.
	 */
	public UuidTransform(String inputUuidString) {
		uuidString = inputUuidString;
		if (uuidString != null) {
			try {
				uuid = UUID.fromString(uuidString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public UuidTransform parse(String value) {
		return new UuidTransform(value.trim());
	}

	public String format(UuidTransform value) {
		return value.uuidString;
	}
}
