/*
 * Groups the enums that turn short XML strings into typed constants. Each enum with an xmlString
 * looks up a constant by comparing the trimmed text with every constant's xmlString, in
 * declaration order, and writes it back from that same field. InputDataSource instead identifies a
 * constant by a pair: an element value and a type attribute.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.transform.Transform;

public class BaseDataTypes {

	@Root(name = "type")
	public enum BinaryMimeType implements Transform {
		IMAGE_JPEG("image/jpeg"),
		IMAGE_PNG("image/png"),
		UNDEFINED("undefined");
		@Text(required = true)
		public final String xmlString;
		BinaryMimeType(String typeString) {
			xmlString = typeString;
		}
		/**
		 * Returns null when no constant matches. The text must not be null, since it is trimmed
		 * before comparing. The receiver plays no part, so any constant can be used to parse.
		 */
		public BinaryMimeType parse(String text) {
			for (BinaryMimeType t : values()) {
				if (t.xmlString.equals(text.trim())) {
					return t;
				}
			}
			return null;
		}
		public String toText(BinaryMimeType t) {
			return t.xmlString;
		}
		@Override
		public Object read(String str) throws Exception {
			return parse(str);
		}
		@Override
		public String write(Object t) throws Exception {
			// The cast assumes Simple passes a BinaryMimeType; any other type throws
			// ClassCastException.
			return toText((BinaryMimeType)t);
		}
		@Override
		public String toString()	{
			return xmlString;
		}
	}

	@Root(name = "contentType")
	public enum ContentType implements Transform {
		FORM_CONTENT("formContent"),
		UNDEFINED("undefined");
		@Text(required = true)
		public final String xmlString;
		ContentType(String contentType) {
			xmlString = contentType;
		}
		public ContentType parse(String text) {
			for (ContentType t : values()) {
				if (t.xmlString.equals(text.trim())) {
					return t;
				}
			}
			return null;
		}
		public String toText(ContentType t) {
			return t.xmlString;
		}
		@Override
		public Object read(String str) throws Exception {
			return parse(str);
		}
		@Override
		public String write(Object t) throws Exception {
			return toText((ContentType)t);
		}
		@Override
		public String toString()	{
			return xmlString;
		}
	}

	/**
	 * Unlike the two enums above, this one does not override toString, so toString yields the
	 * constant name, such as PICTURE, not the xmlString.
	 */
	public enum FieldDataType implements Transform {
		PLAIN("plain"),
		EMAIL("email"),
		PHONE("phone"),
		DATE("date"),
		PICTURE("picture"),
		INTEGER("integer"),
		DECIMAL("decimal"),
		UNDEFINED("undefined");

		@Text(required = true)
		public final String xmlString;
		FieldDataType(String displayType) {
			xmlString = displayType;
		}
		public FieldDataType parse(String text) {
			for (FieldDataType t : values()) {
				if (t.xmlString.equals(text.trim())) {
					return t;
				}
			}
			return null;
		}
		public String toText(FieldDataType t) {
			return t.xmlString;
		}
		@Override
		public Object read(String str) throws Exception {
			return parse(str);
		}
		@Override
		public String write(Object t) throws Exception {
			return toText((FieldDataType)t);
		}
	}

	/**
	 * A constant carries either an element value or a type attribute, never both; the field that
	 * is not given stays null.
	 */
	public enum InputDataSource {
		CAMERA("camera", null),
		GALLERY("gallery", null),
		GLOBAL_USER_DATA_SOURCE(null, "globalUserData"),
		UNDEFINED("undefined", null);
		public String xmlString;
		public String typeAttribute;
		InputDataSource(String source, String dataSourceType) {
			if (source != null) {
				xmlString = source;
			}
			if (dataSourceType != null) {
				typeAttribute = dataSourceType;
			}
		}
		/**
		 * Both parts must match, and a null part matches only a constant whose field is also null.
		 * A source that is blank after trimming matches any xmlString. For example, find("camera",
		 * null) returns CAMERA and find(null, "globalUserData") returns GLOBAL_USER_DATA_SOURCE.
		 * find("  ", null) returns CAMERA, the first constant with no type attribute. find(null,
		 * null) returns null.
		 */
		public static InputDataSource find(String source, String dataSourceType) {
			for (InputDataSource t : values()) {
				// Compares the source value and the type attribute of each entry.
				if (((( (t.xmlString != null && source != null && t.xmlString.equals(source.trim()) ) ||
						(t.xmlString == null && source == null ) ||
						(source != null && source.trim().isEmpty()) ) &&
						( (t.typeAttribute != null && dataSourceType != null && t.typeAttribute.equals(dataSourceType.trim())) ||
								(t.typeAttribute == null && dataSourceType == null) ) )))  {
					return t;
				}
			}
			return null;
		}
	}

}
