/*
 * Decides whether a file is an XML document of a given kind by combining the inherited extension
 * check with a look at its root element name. readRootElement starts a SAX parse and aborts it by
 * throwing from the first startElement callback, so parsing stops at the root tag. Any failure
 * yields null, which never equals the expected name.
 */
package at.ixdavan.bauinf.io;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Accepts files of an extension (default "xml") whose XML root element has a given name. Only the
 * start of the file is read.
 */
public class XmlRootFilter extends ExtensionFileFilter {
	private final String rootElement;
	private final String description;

	/**
	 * @param rootElement local name of the root element, e.g. "region"
	 * @param description text describing the accepted files
	 */
	public XmlRootFilter(String rootElement, String description) {
		this("xml", description, rootElement);
	}

	public XmlRootFilter(String extension, String description, String rootElement) {
		super(extension);
		this.rootElement = rootElement;
		this.description = description;
	}

	@Override
	public boolean accept(File file) {
		// The cheap checks run first, so the file is parsed only when it exists and passes the
		// extension test.
		return file != null && file.isFile() && super.accept(file) && rootElement.equals(readRootElement(file));
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return the local name of the root element of the XML file, <code>null</code> if it cannot be read
	 */
	public static String readRootElement(File file) {
		// A one-element array lets the anonymous handler hand the name back out.
		final String[] root = new String[1];
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespaces on, the local name carries no prefix, so "<r:region>" matches
			// "region".
			factory.setNamespaceAware(true);
			try {
				// Where the parser supports this feature, a file with a DOCTYPE fails before its
				// root and is rejected.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				// parser without this feature
			}
			factory.newSAXParser().parse(file, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					// Falls back to the qualified name when the parser reports no local name.
					root[0] = (localName == null || localName.isEmpty()) ? qName : localName;
					throw new SAXException("root found");
				}
			});
		} catch (SAXException e) {
			// thrown on purpose at the root element, or the file is no XML
		} catch (IOException e) {
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		}
		return root[0];
	}
}
