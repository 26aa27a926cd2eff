/*
 * Maps the displayOptions element: a localized title and label, a flag for use as the list label,
 * and a list presentation string.
 */
package com.beltavio.android.lbs.poi.forms;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Order(elements = {"title/value", "label/value", "isListLabelElement"})
@Root(name = "displayOptions")
public class DisplayOptions {
	// Both elements are named value. @Path tells them apart by placing each under its own title or
	// label wrapper element.
	@Element(name = "value", required = false)
	@Path("title")
	public LocalizedText titleValue;
	@Element(name = "value", required = false)
	@Path("label")
	public LocalizedText labelValue;
	@Element(name = "isListLabelElement", required = false)
	public Boolean isListLabelElement;
	@Element(name = "listPresentation", required = false)
	public String listPresentation;

	// Returns null when the label element is absent or has no text.
	public String getLabel() {
		return labelValue != null ? labelValue.text : null;
	}

	public boolean isListLabel() {
		// Treats a missing element as false.
		return isListLabelElement != null ? isListLabelElement.booleanValue() : false;
	}

	public String getTitle() {
		return titleValue != null ? titleValue.text : null;
	}
}
