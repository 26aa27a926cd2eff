/*
 * Wraps a DOM Element so IpsXmlWriter can set typed attributes, each turned into text by its
 * toString form. appendChild unwraps a child wrapper into the underlying DOM tree.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.NodeId;

import org.w3c.dom.Element;

class XmlElement
{
	private final Element element;
	
	public XmlElement(Element element) {
		this.element = element;
	}

	public void setDoubleAttribute(String name, double value) {
		// Double.toString writes 1 as "1.0" and NaN as "NaN".
		element.setAttribute(name, Double.toString(value));
	}

	public void setIntAttribute(String name, int value) {
		element.setAttribute(name, Integer.toString(value));
	}
	
	public void setBooleanAttribute(String name, boolean value) {
		element.setAttribute(name, Boolean.toString(value));
	}

	public void setStringAttribute(String name, String value) {
		element.setAttribute(name, value);
	}
	
	public void setEnumAttribute(String name, Enum<?> value) {
		element.setAttribute(name, value.toString());
	}

	public void setTypeAttribute(String name, NodeId value) {
		element.setAttribute(name, value.toString());
	}

	public void appendChild(XmlElement child) {
		element.appendChild(child.element);
	}
	
	public Element getElement() {
		return element;
	}
}
