package at.ixdavan.bauinf.i14y;

import org.w3c.dom.Document;

/**
 * Checks a parsed XML document before it is converted into a model.
 */
public interface DocumentValidator {

	/**
	 * @throws IllegalArgumentException if the document is not valid
	 */
	void validate(Document document);
}
