/*
 * Serializes a RegionNode model into indented XML, written either to a file or to a byte array.
 * serialize can validate the model first, then gives a fresh writer instance the job of building a
 * DOM tree. nodeElement recurses through child nodes and hands areas to areaElement, which writes
 * lines and points; connections and floor outlines follow each node's children, and buildDocument
 * adds the coordinate mapping last. The document field is set by buildDocument and used by every
 * createElement call, so elements can only be built after it. A Transformer then writes the tree
 * with four-space indentation.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Area.AreaType;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.ConnectedNode;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Connection.LinePair;
import at.ixdavan.bauinf.model.ips.ControlPoint;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNode;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Outline;
import at.ixdavan.bauinf.model.ips.OutlineSegment;
import at.ixdavan.bauinf.model.ips.PointNode;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.utils.ScoreComparator;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IpsXmlWriter {
	private static final String XMLNS_ATTR = "xmlns";
	private static final String IPS_NAMESPACE = "http://bauinformatik.ixdavan.at/ips-bim-editable";
	private static final String XMLNS_XSI_ATTR = "xmlns:xsi";
	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	private Document document;
	/**
	 * When false, addLinks writes no link elements under points.
	 */
	private final boolean includeLinks;
	
	/**
	 * Private: each serialize call builds its own instance, so one document field never serves two
	 * outputs.
	 */
	private IpsXmlWriter(boolean includeLinks) {
		this.includeLinks = includeLinks;
	}
	
	/**
	 * Writes to the file; the null that serialize returns for file output is discarded.
	 */
	public static void writeToFile(File out, RegionNode rn, boolean includeLinks, boolean verify)
			throws ParserConfigurationException, TransformerException {
		serialize(out, rn, includeLinks, verify);
	}
	
	/**
	 * With out null, serialize writes into memory and returns the bytes.
	 */
	public static byte[] toBytes(RegionNode rn, boolean includeLinks, boolean verify)
			throws ParserConfigurationException, TransformerException {
		return serialize(null, rn, includeLinks, verify);
	}

	private static byte[] serialize(File out, RegionNode rn, boolean includeLinks, boolean verify)
			throws ParserConfigurationException, TransformerException {
		// Validation runs before anything is built, so a failing model throws without producing
		// any output.
		if (verify) {
			boolean success = ModelValidator.isValid(rn, true);
			if (!success) {
				throw new RuntimeException("model verification failed");
			}
		}
		IpsXmlWriter writer = new IpsXmlWriter(includeLinks);
		Element doc = writer.buildDocument(rn);
		doc.setAttribute(XMLNS_ATTR, IPS_NAMESPACE);
		DOMSource regionSource = new DOMSource(doc);
		StreamResult result;
		ByteArrayOutputStream baos = null;
		// Without a file, output goes to a buffered stream over a byte array; with a file, the
		// transformer writes to it directly and null is returned.
		if (out == null) {
			baos = new ByteArrayOutputStream();
			result = new StreamResult(new BufferedOutputStream(baos));
		} else {
			result = new StreamResult(out);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Requests an indentation width of four through the indent-amount output property.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.transform(regionSource, result);
		// The buffered stream is flushed here, so the returned array holds all written content.
		if (baos != null) {
			try {
				// Without this flush, bytes still in the buffered stream would be missing from the
				// array; an IOException is rethrown as TransformerException to keep the declared
				// exceptions.
				result.getOutputStream().flush();
			} catch (IOException e) {
				throw new TransformerException(e);
			}
		}
		return (baos == null) ? null : baos.toByteArray();
	}

	private Element buildDocument(RegionNode rn) throws ParserConfigurationException {
		// A new document per call; createElement depends on this field being set.
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		XmlElement child = nodeElement(rn);
		// The coordinate mapping is written only when it transforms.
		if (rn.isTransforming()) {
			// Appended after nodeElement has added children, connections and outline, so the
			// mapping is the root's last child.
			child.appendChild(coordinateMappingElement(rn.getMapping()));
		}
		document.appendChild(child.getElement());
		return document.getDocumentElement();
	}

	private XmlElement coordinateMappingElement(CoordinateTransform mapping) {
		XmlElement meta = createElement("coordinateMapping");
		// The xsi namespace is declared here because the nested coordinate elements carry
		// xsi:type.
		meta.setStringAttribute(XMLNS_XSI_ATTR, XSI_NAMESPACE);
		// One pointMapping per control point, with the local point before the global point.
		for (ControlPoint cp: mapping.getControlPoints()) {
			XmlElement pointMapping = createElement("pointMapping");
			pointMapping.setBooleanAttribute("manuallyMeasured", cp.isReference());
			pointMapping.appendChild(localPointElement(cp.getLocalVector()));
			pointMapping.appendChild(globalPointElement(cp.getGeoCopy()));
			meta.appendChild(pointMapping);
		}
		return meta;
	}

	private XmlElement localPointElement(Vector3D localVector) {
		XmlElement point = createElement("localPoint");
		point.setDoubleAttribute("x", localVector.x);
		point.setDoubleAttribute("y", localVector.y);
		point.setDoubleAttribute("z", localVector.z);
		return point;
	}

	private XmlElement globalPointElement(UtmCoordinate coord) {
		XmlElement point = createElement("globalPoint");
		// Elevation sits on globalPoint; UTM easting, northing and zone go on a nested coordinate
		// element typed UTMcoordinate.
		point.setDoubleAttribute("elevation", coord.getAltitude());
		XmlElement elem = createElement("coordinate");
		elem.setStringAttribute("xsi:type", "UTMcoordinate");
		elem.setDoubleAttribute("easting", coord.getEasting());
		elem.setDoubleAttribute("northing", coord.getNorthing());
		elem.setIntAttribute("zoneNumber", coord.getZoneNumber());
		elem.setStringAttribute("zoneLetter", coord.getZoneLetter());
		point.appendChild(elem);
		return point;
	}

	private XmlElement nodeElement(ConnectedNode<?, ?> rn) {
		XmlElement elem = createElementForType(rn.getNodeType());
		addIdAndLabel(rn, elem);
		// A raw list, so either sorting branch can assign it.
		List children = rn.getChildren();
		// A Building's children are sorted in place with ScoreComparator on the list returned by
		// getChildren; any other node gets a sorted copy ordered by node id.
		if (rn instanceof Building) {
			Collections.sort(children, new ScoreComparator());
		} else {
			children = sortedNodes(children);
		}
		for (Object child: children) {
			XmlElement subtree;
			// Areas have their own element layout; every other child recurses here.
			if (child instanceof Area) {
				subtree = areaElement((Area) child);
			} else {
				subtree = nodeElement((ConnectedNode<?, ?>) child);
			}
			if (subtree == null) {
				throw new RuntimeException("subtree element == null!");
			}
			elem.appendChild(subtree);
		}
		// Element order is children first, then connections, then a floor's outline.
		addConnections(rn, elem);
		if ((rn instanceof Floor) && ((Floor) rn).hasLayout()) {
			elem.appendChild(outlineElement(((Floor) rn).getLayout()));
		}
		return elem;
	}

	private XmlElement outlineElement(Outline layout) {
		XmlElement elem = createElement("outline");
		elem.setDoubleAttribute("height", layout.getArea());
		for (OutlineSegment seg: layout.getSegments()) {
			XmlElement l = createElement("line");
			l.appendChild(pointElement(seg.getStart()));
			l.appendChild(pointElement(seg.getEnd()));
			// isExit is written only when true, so a missing attribute stands for false.
			if (seg.isVisible()) {
				l.setBooleanAttribute("isExit", seg.isVisible());
			}
			elem.appendChild(l);
		}
		return elem;
	}

	private XmlElement pointElement(Vector2D p) {
		XmlElement point = createElement("point");
		point.setDoubleAttribute("x", p.x);
		point.setDoubleAttribute("y", p.y);
		return point;
	}

	private XmlElement areaElement(Area rn) {
		XmlElement elem = createElementForType(rn.getNodeType());
		addIdAndLabel(rn, elem);
		AreaType areaType = rn.getAreaType();
		// Defaults are left out: no type for flat areas, no height unless the type has a constant
		// height, and no roomLabel for an empty name.
		if (!areaType.isFlat()) {
			elem.setEnumAttribute("type", rn.getAreaType());
		}
		if (areaType.hasConstantHeight()) {
			// Checked only when assertions are enabled; otherwise a NaN height is written as the
			// text NaN.
			assert (!Double.isNaN(rn.getConstantHeight()));
			elem.setDoubleAttribute("height", rn.getConstantHeight());
		}
		if (rn.getName().length() > 0) {
			elem.setStringAttribute("roomLabel", rn.getName());
		}
		for (Line line: rn.getLines()) {
			elem.appendChild(areaLineElement(line));
		}
		return elem;
	}

	private XmlElement areaLineElement(Line rn) {
		XmlElement elem = createElement("line");
		elem.setIntAttribute("id", rn.getId());
		// A NaN length leaves the height attribute out.
		if (!Double.isNaN(rn.getLength())) {
			elem.setDoubleAttribute("height", rn.getLength());
		}
		elem.appendChild(ipsPointElement(rn.getStartNode()));
		elem.appendChild(ipsPointElement(rn.getEndNode()));
		return elem;
	}

	private XmlElement ipsPointElement(PointNode rn) {
		XmlElement elem = createElement("point");
		elem.setDoubleAttribute("x", rn.getX());
		elem.setDoubleAttribute("y", rn.getY());
		elem.setIntAttribute("id", rn.getId());
		addLinks(rn, elem);
		return elem;
	}

	private void addLinks(PointNode rn, XmlElement elem) {
		if (includeLinks) {
			// One link element per child point, in node-id order, holding the child's NodeId
			// string.
			for (PointNode subtree: sortedNodes(rn.getChildren2())) {
				XmlElement subElem = createElement("link");
				subElem.setTypeAttribute("ref", subtree.getNodeId());
				elem.appendChild(subElem);
			}
		}
	}

	private void addConnections(ConnectedNode<?, ?> rn, XmlElement elem) {
		for (Connection connection : rn.getConnections()) {
			XmlElement connElem = createElement("connection");
			// Each line pair becomes a pair element with both lines' node ids and the pair type.
			for (LinePair pair : connection) {
				XmlElement pairElem = createElement("pair");
				pairElem.setTypeAttribute("first", pair.line1.getNodeId());
				pairElem.setTypeAttribute("second", pair.line2.getNodeId());
				pairElem.setEnumAttribute("type", pair.pairType);
				connElem.appendChild(pairElem);
			}
			elem.appendChild(connElem);
		}
	}

	private void addIdAndLabel(IPSNode<?, ?> rn, XmlElement elem) {
		// The label attribute is left out when the label is empty.
		elem.setIntAttribute("id", rn.getId().intValue());
		if (rn.getLabel().length() > 0) {
			elem.setStringAttribute("label", rn.getLabel());
		}
	}
	
	/**
	 * Needs the document set by buildDocument; called before that, it throws a
	 * NullPointerException.
	 */
	private XmlElement createElement(String type) {
		return new XmlElement(document.createElement(type));
	}

	private XmlElement createElementForType(IPSNodeType t) {
		// The element name is the node type's toString value.
		return createElement(t.toString());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <Node extends IPSNode<?, ?>> List<Node> sortedNodes(Collection<Node> collection) {
		List<Node> result = new ArrayList<Node>(collection);
		// orders nodes by their id indices, compared level by level in IPSNodeType order
		Collections.sort(result, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareNodes((IPSNode<?, ?>) o1, (IPSNode<?, ?>) o2);
			}

			// Compares the two ids level by level in IPSNodeType declaration order, and the first
			// difference decides. Example: indices 1,2 against 1,5 give 0 and then -3, so n1 sorts
			// first. Equal indices at every level give 0.
			public int compareNodes(IPSNode<?, ?> n1, IPSNode<?, ?> n2) {
				int diff = 0;
				NodeId cID1 = n1.getNodeId();
				NodeId cID2 = n2.getNodeId();
				for (IPSNodeType value : IPSNodeType.values()) {
					int i1 = cID1.getIndex(value);
					int i2 = cID2.getIndex(value);
					diff = i1 - i2;
					if (diff != 0) {
						break;
					}
				}
				return diff;
			}
		});
		return result;
	}
}
