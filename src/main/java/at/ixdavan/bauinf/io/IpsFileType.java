/*
 * Passes the "region" root tag and an IPS XML description to XmlRootFilter.
 */
package at.ixdavan.bauinf.io;

public class IpsFileType extends XmlRootFilter {
	public IpsFileType() {
		super("region", "IPS Files (*.xml)");
	}
}
