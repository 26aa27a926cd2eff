/*
 * Converts between a source XML node and DataSource by hand, as @Convert on DataSource requests.
 * Reading takes the trimmed type attribute, the element's own text and the first child's text.
 * Writing emits each part only when it is non-empty.
 */
package com.beltavio.android.lbs.poi.forms;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeException;
import org.simpleframework.xml.stream.OutputNode;
import org.xmlpull.v1.XmlPullParserException;

public class DataSourceConverter implements Converter {
	@Override
	public Object read(InputNode node) throws Exception {
		return readSource(node);
	}

	@Override
	public void write(OutputNode node, Object value) throws Exception {
		writeSource(node, (DataSource)value);
	}

	/**
	 * Missing parts stay null. Text that is empty before trimming is not stored, but
	 * whitespace-only text is stored as an empty string.
	 */
	public DataSource readSource(InputNode node) throws Exception {
		DataSource source = new DataSource();
		InputNode val = node.getAttribute(DataSource.TYPE_ATTRIBUTE);
		if (val != null) {
			String v = val.getValue();
			if (v != null) {
				source.typeAttribute = v.trim();
			}
		}
		val = node;
		String v = val.getValue();
		if (v != null && !v.isEmpty()) {
			source.value = v.trim();
		}

		// Takes the first child node as the key whatever its name. With no child, the key stays
		// null.
		val = node.getNext();
		if (val != null) {
			v = val.getValue();
			if (v != null) {
				source.key = v.trim();
			}
		}
		return source;
	}

	/**
	 * Skips null or empty fields, so a DataSource with nothing set writes a bare element. The key
	 * becomes a child element named key.
	 */
	public void writeSource(OutputNode node, DataSource source) throws Exception {
		if (source.typeAttribute != null && !source.typeAttribute.isEmpty()) {
			node.setAttribute(DataSource.TYPE_ATTRIBUTE, source.typeAttribute);
		}
		if (source.value != null && !source.value.isEmpty()) {
			node.setValue(source.value);
		}
		if (source.getKey() != null && !source.getKey().isEmpty()) {
			node.getChild(DataSource.KEY_ATTRIBUTE).setValue(source.getKey());
		}
	}

}
