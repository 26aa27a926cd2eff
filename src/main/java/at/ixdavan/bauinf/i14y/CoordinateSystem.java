/*
 * Supplies the estimator for the local-to-global mapping and a structural validator for IPS
 * documents. LEVELS gives each node element its depth, from region at 0 down to point at 5.
 * validateNode walks the tree recursively and checks that every child sits exactly one level below
 * its parent. The single DEFAULT instance holds no state, and each estimator it hands out is new.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.model.ips.TransformEstimator;
import at.ixdavan.bauinf.utils.AffineMapping;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The coordinate system of an IPS model: how its local coordinates are mapped to global (UTM)
 * ones. It supplies the estimator that fits the mapping from the model's control points.
 */
public class CoordinateSystem {
	/** namespace of IPS model documents */
	public static final String IPS_NAMESPACE = "http://bauinformatik.ixdavan.at/ips-bim-editable";
	/**
	 * The index is the depth: a child's index must be its parent's plus one, and index 4 (line)
	 * must hold exactly two children of index 5 (point).
	 */
	private static final String[] LEVELS = { "region", "building", "floor", "area", "line", "point" };

	private static final CoordinateSystem DEFAULT = new CoordinateSystem();

	/** @return the coordinate system with an affine local to global mapping */
	public static CoordinateSystem getDefault() {
		return DEFAULT;
	}

	/** @return a new estimator for the local to global mapping */
	public TransformEstimator createEstimator() {
		// A new AffineMapping is made on every call, so each mapping gets its own estimator.
		return new AffineMapping();
	}

	/**
	 * @return a validator of IPS model documents: the root is a <code>region</code> (in the IPS
	 *         namespace, if it has one), every node element has an integer <code>id</code>, children
	 *         are of the level right below their parent, and every line has two points
	 */
	public static DocumentValidator createValidator() {
		return new DocumentValidator() {
			@Override
			public void validate(Document document) {
				Element root = document.getDocumentElement();
				// A null document element, or a root with any other name, is rejected before its
				// namespace is looked at.
				if (root == null || !LEVELS[0].equals(localName(root))) {
					throw new IllegalArgumentException("root element must be 'region'");
				}
				String ns = root.getNamespaceURI();
				// A root without a namespace passes; only a namespace URI other than IPS_NAMESPACE
				// is rejected.
				if (ns != null && !IPS_NAMESPACE.equals(ns)) {
					throw new IllegalArgumentException("unknown namespace: " + ns);
				}
				validateNode(root, 0);
			}
		};
	}

	private static String localName(Node node) {
		// Without namespace awareness DOM gives no local name, so the qualified name is compared
		// instead.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static void validateNode(Element element, int level) {
		String id = element.getAttribute("id");
		// String.matches needs the whole string to be digits: an absent id reads as "" and fails,
		// and so do "-1" and " 5".
		if (!id.matches("\\d+")) {
			throw new IllegalArgumentException("element '" + localName(element) + "' has no valid id: '" + id + "'");
		}
		int points = 0;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element)) {
				continue;
			}
			String name = localName(child);
			// Elements outside LEVELS, such as connection, link or coordinateMapping, are skipped
			// together with their whole subtree.
			int childLevel = indexOf(name);
			if (childLevel < 0) {
				continue;
			}
			// Example: a floor placed directly under a region has index 2 where 1 is expected, so
			// "'floor' must not be a child of 'region'" is thrown.
			if (childLevel != level + 1) {
				// a 'line' of a floor outline is no node: it has no id and holds plain points
				if (!(level == 2 && "outline".equals(localName(element)))) {
					throw new IllegalArgumentException("'" + name + "' must not be a child of '" + localName(element) + "'");
				}
			}
			validateNode((Element) child, childLevel);
			if (childLevel == 5) {
				points++;
			}
		}
		if (level == 4 && points != 2) {
			throw new IllegalArgumentException("line " + element.getAttribute("id") + " has " + points + " points instead of 2");
		}
	}

	private static int indexOf(String name) {
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
