package com.beltavio.android.lbs.poi.forms;

import java.util.HashMap;
import java.util.Map;

public class Fields {

	/**
	 * Each constant pairs the XML type name with the Java class that represents the field.
	 */
	public enum FieldTypes {
	/**
	 * An unknown field
	 * maps into Object.class
	 */
	UNKNOWN("unknown", Object.class),
	/**
	 * A repetition of a field
	 */
	REPETITION_ELEMENT_TYPE("repetitionElement", RepetitionField.class),
	/**
	 * A text entry
	 */
	TEXT_TYPE("text", TextField.class),
	/**
	 * A number entry
	 */
	NUMBER_TYPE("number", NumberField.class),
	/**
	 * A location entry
	 */
	LOCATION_TYPE("location", LocationField.class),
	/**
	 * A date/time point
	 */
	TIMEPOINT_TYPE("timePoint", TimePointField.class),
	/**
	 * A subform
	 */
	SUBFORM_TYPE("subform", SubformField.class),
	BINARY_TYPE("binary", BinaryField.class),
	/**
	 * a pseudo type for the email recipient
	 */
	TO_EMAIL_FIELD_TYPE("to", EmailAddress.class),
	/**
	 * a pseudo type for the email reply-to address
	 */
	REPLYTO_EMAIL_FIELD_TYPE("replyTo", EmailAddress.class);


	/**
	 * Each constant has its own maps, filled only with its own entry during construction, so the
	 * getters look up this constant.
	 */
	private Map<FieldTypes, String> toXmlTypeNameMap = new HashMap<FieldTypes, String>();
	private Map<FieldTypes, Class> toJavaClassMap = new HashMap<FieldTypes, Class>();

	private FieldTypes(String xmlTypeName, Class classMap) {
		toXmlTypeNameMap.put(this, xmlTypeName);
		toJavaClassMap.put(this, classMap);
	}

		public String getXmlTypeName() {
			return toXmlTypeNameMap.get(this);
		}

		public Class getJavaClass() {
			return toJavaClassMap.get(this);
		}

		/**
		 * Prints the XML type name, for example "text" for TEXT_TYPE.
		 */
		@Override
		public String toString()
		{
			return getXmlTypeName();
		}
	}

}
