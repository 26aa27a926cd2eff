/*
 * Simple XML converter for EmailAddress values: the element text becomes the address and an
 * optional "fixed" attribute becomes the fixed flag, and writing does the reverse.
 */
package com.beltavio.android.lbs.poi.forms;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.xmlpull.v1.XmlPullParserException;

public class FixedValueConverter implements Converter {

	@Override
	public Object read(InputNode node) throws Exception {
		return readValue(node);
	}

	@Override
	public void write(OutputNode node, Object obj) {
		EmailAddress value = (EmailAddress)obj;
		writeValue(node, value);
	}

	/**
	 * Missing element text gives an empty address. fixed keeps its EmailAddress default unless the
	 * attribute is present with non-null text. Boolean.parseBoolean accepts only "true" in any
	 * case after trimming, so " TRUE " gives true and "yes" gives false.
	 */
	public EmailAddress readValue(InputNode node) throws Exception {
		String text = node.getValue();
		EmailAddress value = new EmailAddress(text != null ? text : "");
        InputNode a = node.getAttribute("fixed");
        if (a != null) {
        	text = a.getValue();
        	if (text != null) {
        		try {
        			value.fixed = Boolean.parseBoolean(text.trim());
        		} catch (Exception e) {
    				value.fixed = false;	//default value
        		}
        	}
        }
		return value;
	}

	/**
	 * A null address is written as empty text, and a null fixed flag writes no attribute at all.
	 */
	public void writeValue(OutputNode node, EmailAddress value) {
		node.getAttributes().remove("class");	//don't save class attribute for simple values
		node.setValue(value.address != null ? value.address : "");
		if (value.fixed != null)
			node.setAttribute("fixed", value.fixed.toString());
	}

}
