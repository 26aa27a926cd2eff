/*
 * Every public parse ends in parse(InputStream, ModelConverterSettings), which builds a
 * namespace-aware DOM with DTDs and entity expansion switched off where the parser supports it,
 * runs the settings' validator, and hands the root element to a fresh IpsParser. convert reads the
 * tree top-down. Connection pairs and point links name nodes anywhere in the region by NodeId, so
 * they are only collected into pendingPairs and pendingLinks while reading, and are resolved after
 * the whole tree exists. Each parse uses its own instance, so this state is never shared between
 * documents.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.i14y.CoordinateSystem;
import at.ixdavan.bauinf.i14y.DocumentValidator;
import at.ixdavan.bauinf.i14y.ModelConverterSettings;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.ConnectedNode;
import at.ixdavan.bauinf.model.ips.Connection.LinePair.PairType;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Outline;
import at.ixdavan.bauinf.model.ips.OutlineSegment;
import at.ixdavan.bauinf.model.ips.PointNode;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads IPS XML (as written by {@link IpsXmlWriter}) into a {@link RegionNode} tree: region,
 * buildings, floors, areas, lines and points, the connections of each node, floor outlines,
 * the links between points and the coordinate mapping.
 */
public class IpsParser {
	private final ModelConverterSettings settings;
	/**
	 * Set by convert; NodeId references are resolved against it.
	 */
	private RegionNode root;
	/** link elements with the point they belong to, resolved once the whole tree exists */
	private final List<Object[]> pendingLinks = new ArrayList<Object[]>();
	/** connection pairs with their node, resolved once the whole tree exists */
	private final List<Object[]> pendingPairs = new ArrayList<Object[]>();

	private IpsParser(ModelConverterSettings settings) {
		this.settings = settings == null ? new ModelConverterSettings() : settings;
	}

	public static RegionNode parse(File file, DocumentValidator validator) throws IOException {
		// The stream is closed in finally, also when parsing or validation fails.
		InputStream in = new FileInputStream(file);
		try {
			return parse(in, validator);
		} finally {
			in.close();
		}
	}

	/**
	 * @param validator checks the document first; <code>null</code> for no check
	 */
	public static RegionNode parse(InputStream in, DocumentValidator validator) throws IOException {
		// Settings passed as the validator are used whole, with their coordinate system and link
		// option. A null validator reaches the constructor, which substitutes default settings, so
		// no check is run. Any other validator is wrapped in default settings.
		if (validator == null || validator instanceof ModelConverterSettings) {
			return parse(in, (ModelConverterSettings) validator);
		}
		return parse(in, new ModelConverterSettings(validator));
	}

	/**
	 * @param coordinateSystem the coordinate system of the mapping; <code>null</code> for the default
	 * @param addLinks whether the links between points are read
	 */
	public static RegionNode parse(InputStream in, CoordinateSystem coordinateSystem, boolean addLinks)
			throws IOException {
		return parse(in, new ModelConverterSettings(coordinateSystem, addLinks));
	}

	public static RegionNode parse(InputStream in, ModelConverterSettings settings) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName return the name without prefix, which name()
			// and the validator compare against.
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the parser does not know these features; entities stay unexpanded
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Input that is not well-formed XML ends as a SAXException, rethrown below as
			// IOException. Validation errors are IllegalArgumentException and pass through
			// unchanged.
			document = builder.parse(in);
		} catch (ParserConfigurationException e) {
			throw new IOException("no XML parser available", e);
		} catch (SAXException e) {
			throw new IOException("not a well-formed IPS document", e);
		}
		IpsParser parser = new IpsParser(settings);
		// Validation runs before any node is built, so a rejected document creates no partial
		// tree.
		parser.settings.validate(document);
		return parser.convert(document.getDocumentElement());
	}

	private RegionNode convert(Element regionElement) {
		// The region id is required; a missing or non-integer id throws.
		root = new RegionNode(intAttribute(regionElement, "id"));
		readLabel(root, regionElement);
		// Only building and coordinateMapping children are read here; other elements are ignored,
		// and region connections are collected after the loop.
		for (Element child : children(regionElement)) {
			String name = name(child);
			if ("building".equals(name)) {
				root.addChild(readBuilding(child));
			} else if ("coordinateMapping".equals(name)) {
				root.setMapping(readMapping(child));
			}
		}
		// Added last, after the buildings have queued the pairs of their floors and of themselves.
		pendingPairs.addAll(pairsOf(root, regionElement));
		for (Object[] pending : pendingPairs) {
			ConnectedNode<?, ?> node = (ConnectedNode<?, ?>) pending[0];
			Element pair = (Element) pending[1];
			Line line1 = new NodeId(pair.getAttribute("first")).resolveLine(root);
			Line line2 = new NodeId(pair.getAttribute("second")).resolveLine(root);
			// If either reference fails to resolve, the whole parse fails, with both references in
			// the message.
			if (line1 == null || line2 == null) {
				throw new IllegalArgumentException("connection refers to unknown line: " + pair.getAttribute("first")
						+ " / " + pair.getAttribute("second"));
			}
			String type = pair.getAttribute("type");
			// An absent type attribute reads as an empty string and selects the default pair type.
			node.addConnectionPair(line1, line2, type.isEmpty() ? PairType.getDefault() : PairType.fromString(type));
			// The lines are linked in both directions.
			line1.addLinkedLine(line2);
			line2.addLinkedLine(line1);
		}
		// Links are resolved after the pairs; the list stays empty when the settings turn links
		// off.
		for (Object[] pending : pendingLinks) {
			PointNode point = (PointNode) pending[0];
			PointNode target = new NodeId(((Element) pending[1]).getAttribute("ref")).resolveNode(root);
			if (target == null) {
				throw new IllegalArgumentException("link refers to unknown point: " + ((Element) pending[1]).getAttribute("ref"));
			}
			point.addChild(target);
		}
		return root;
	}

	private Building readBuilding(Element element) {
		Building building = new Building(intAttribute(element, "id"));
		readLabel(building, element);
		// Only floor children are read, and this building's connections are queued after the
		// floors, so their pairs follow those of the floors.
		for (Element child : children(element, "floor")) {
			building.addChild(readFloor(child));
		}
		pendingPairs.addAll(pairsOf(building, element));
		return building;
	}

	private Floor readFloor(Element element) {
		Floor floor = new Floor(intAttribute(element, "id"));
		readLabel(floor, element);
		for (Element child : children(element)) {
			if ("area".equals(name(child))) {
				floor.addChild(readArea(child));
			} else if ("outline".equals(name(child))) {
				floor.setLayout(readOutline(child));
			}
		}
		pendingPairs.addAll(pairsOf(floor, element));
		return floor;
	}

	private Area readArea(Element element) {
		Area area = new Area(intAttribute(element, "id"));
		readLabel(area, element);
		// Type, height and room label are optional. A present height that is not a number throws
		// NumberFormatException, which is itself an IllegalArgumentException.
		if (element.hasAttribute("type")) {
			area.setAreaType(Area.AreaType.fromString(element.getAttribute("type")));
		}
		if (element.hasAttribute("height")) {
			area.setConstantHeight(Double.parseDouble(element.getAttribute("height")));
		}
		if (element.hasAttribute("roomLabel")) {
			area.setName(element.getAttribute("roomLabel"));
		}
		// Only line children are read; any other element under an area is ignored.
		for (Element child : children(element, "line")) {
			area.addChild(readLine(child));
		}
		return area;
	}

	private Line readLine(Element element) {
		Line line = new Line(intAttribute(element, "id"));
		if (element.hasAttribute("height")) {
			line.setLength(Double.parseDouble(element.getAttribute("height")));
		}
		// Exactly two point children are required, and document order decides which point is
		// passed to setNodes first.
		List<Element> points = children(element, "point");
		if (points.size() != 2) {
			throw new IllegalArgumentException("line " + element.getAttribute("id") + " needs 2 points, has " + points.size());
		}
		line.setNodes(readPoint(points.get(0)), readPoint(points.get(1)));
		return line;
	}

	private PointNode readPoint(Element element) {
		PointNode point = new PointNode(intAttribute(element, "id"), doubleAttribute(element, "x"),
				doubleAttribute(element, "y"));
		readLabel(point, element);
		// Link elements are only queued, since their target may not have been read yet; with links
		// turned off they are never looked at.
		if (settings.isAddLinks()) {
			for (Element link : children(element, "link")) {
				pendingLinks.add(new Object[] { point, link });
			}
		}
		return point;
	}

	private Outline readOutline(Element element) {
		Outline outline = new Outline();
		List<OutlineSegment> segments = new ArrayList<OutlineSegment>();
		for (Element line : children(element, "line")) {
			// Outline lines carry no ids; only the x and y of their two points are read.
			List<Element> points = children(line, "point");
			if (points.size() != 2) {
				throw new IllegalArgumentException("outline line needs 2 points, has " + points.size());
			}
			OutlineSegment segment = new OutlineSegment(
					new Vector2D(doubleAttribute(points.get(0), "x"), doubleAttribute(points.get(0), "y")),
					new Vector2D(doubleAttribute(points.get(1), "x"), doubleAttribute(points.get(1), "y")));
			// parseBoolean yields true only for "true" in any letter case, so a missing isExit
			// gives false.
			segment.setVisible(Boolean.parseBoolean(line.getAttribute("isExit")));
			segments.add(segment);
		}
		outline.setSegments(segments);
		if (element.hasAttribute("height")) {
			outline.setArea(Double.parseDouble(element.getAttribute("height")));
		}
		return outline;
	}

	private CoordinateTransform readMapping(Element element) {
		// Each mapping gets a new estimator from the settings' coordinate system, which is the
		// affine one by default.
		CoordinateTransform mapping = new CoordinateTransform(settings.getCoordinateSystem().createEstimator());
		for (Element pointMapping : children(element, "pointMapping")) {
			// get(0) takes the first localPoint, globalPoint and coordinate. A missing one throws
			// IndexOutOfBoundsException, and extra ones are ignored.
			Element local = children(pointMapping, "localPoint").get(0);
			Element global = children(pointMapping, "globalPoint").get(0);
			Element coordinate = children(global, "coordinate").get(0);
			Vector3D localVector = new Vector3D(doubleAttribute(local, "x"), doubleAttribute(local, "y"),
					doubleAttribute(local, "z"));
			// Easting, northing and zone come from the coordinate element; the elevation comes
			// from globalPoint itself.
			UtmCoordinate utm = new UtmCoordinate(doubleAttribute(coordinate, "easting"),
					doubleAttribute(coordinate, "northing"), coordinate.getAttribute("zoneLetter"),
					intAttribute(coordinate, "zoneNumber"), doubleAttribute(global, "elevation"));
			// manuallyMeasured is false when absent.
			mapping.addControlPoint(localVector, utm, Boolean.parseBoolean(pointMapping.getAttribute("manuallyMeasured")));
		}
		return mapping;
	}

	private static List<Object[]> pairsOf(ConnectedNode<?, ?> node, Element element) {
		List<Object[]> result = new ArrayList<Object[]>();
		// Every pair of every connection child is queued with the node it was found under; that
		// node receives the pair once both references are resolved.
		for (Element connection : children(element, "connection")) {
			for (Element pair : children(connection, "pair")) {
				result.add(new Object[] { node, pair });
			}
		}
		return result;
	}

	private static void readLabel(at.ixdavan.bauinf.model.ips.IPSNode<?, ?> node, Element element) {
		if (element.hasAttribute("label")) {
			node.setLabel(element.getAttribute("label"));
		}
	}

	private static String name(Node node) {
		// Falls back to the qualified name for nodes without a local name, as produced by a parser
		// that is not namespace-aware.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		// Only element nodes are kept, which skips the whitespace text and comments between them.
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Element child : children(parent)) {
			// Matches the local name only, so a prefixed element counts the same as a plain one.
			if (name.equals(name(child))) {
				result.add(child);
			}
		}
		return result;
	}

	private static int intAttribute(Element element, String name) {
		try {
			// An absent attribute reads as an empty string and fails to parse; surrounding spaces
			// are trimmed, so " 12 " gives 12. The NumberFormatException is rewrapped with the
			// element and attribute names.
			return Integer.parseInt(element.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("element '" + name(element) + "' has no integer '" + name + "'", e);
		}
	}

	private static double doubleAttribute(Element element, String name) {
		try {
			// Accepts anything Double.parseDouble does, including exponents such as "1e3"; errors
			// name the element and the attribute.
			return Double.parseDouble(element.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("element '" + name(element) + "' has no number '" + name + "'", e);
		}
	}
}
