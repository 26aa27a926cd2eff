/*
 * Holds the fields of a form or subform as one list read from mixed inline elements, keeping their
 * document order.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class FieldList {
    /**
     * On read, the element name picks the concrete class; on write, the class picks the element
     * name. LocationField and NumberField extend TextField but have their own entries, so they
     * read and write as "location" and "number".
     */
    @ElementListUnion ({
		@ElementList(entry=RepetitionField.ELEMENT_NAME,
					 type=RepetitionField.class, inline=true, required=true),
		@ElementList(entry=TextField.ELEMENT_NAME,
					 type=TextField.class, inline=true, required=true),
		@ElementList(entry=NumberField.ELEMENT_NAME,
				     type=NumberField.class, inline=true, required=true),
		@ElementList(entry=LocationField.ELEMENT_NAME,
				     type=LocationField.class, inline=true, required=true),
		@ElementList(entry=TimePointField.ELEMENT_NAME,
					 type=TimePointField.class, inline=true, required=true),
		@ElementList(entry=SubformField.ELEMENT_NAME,
					 type=SubformField.class, inline=true, required=true),
		@ElementList(entry="binary",
					 type=BinaryField.class, inline=true, required=true)
	})
    public List<FormField> fields;
}
