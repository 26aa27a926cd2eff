/*
 * Reads a floor plan from two XML files and gathers both into one FloorPlanData: a semantic file
 * with the floor, its spaces and their areas, and a geometry file that the semantic file
 * references. loadFile times the work and calls parseFile. parseFile runs parseSemantic first,
 * because that step stores the geometry file's path in the shared FloorPlanData, and parseGeometry
 * then reads that path. Spaces go through parseSpace, fillEntity, fillArea and parsePoints. The
 * drawing tree goes through walkNode and convertNode, which add lines, arcs, polylines and holed
 * polygons as shapes grouped by layer. Every coordinate is divided by MM_PER_METER as it is read.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.Room;
import at.ixdavan.bauinf.model.cafmBased.XmlArc;
import at.ixdavan.bauinf.model.cafmBased.XmlEllipse;
import at.ixdavan.bauinf.model.cafmBased.XmlEntity;
import at.ixdavan.bauinf.model.cafmBased.XmlLine;
import at.ixdavan.bauinf.model.cafmBased.XmlPolyLine;
import at.ixdavan.bauinf.model.cafmBased.XmlPolygon;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CafmParser {
	/**
	 * Divisor that turns file coordinates into metres; dividing a double by this int yields a
	 * double, so 2500 becomes 2.5.
	 */
	private static final int MM_PER_METER = 1000;
	private static final Logger log = Logger.getLogger(CafmParser.class);

	/**
	 * Loads a file passed as argument, by parsing xml files and arranges the data inside an {@link FloorPlanData} object.
	 * 
	 * @param theFile
	 *            file to load.
	 * @return A FloorPlanData object,has got all areas and rooms from the given file, and the layout information. May be null if the parsing went wrong.
	 */
	public FloorPlanData loadFile(File theFile) {
		FloorPlanData result = null;
		// An AssertionError thrown anywhere below, such as a failed semantic parse tripping the
		// check on getFile(), ends up here, and the method then returns null. The asserts only run
		// when the JVM has assertions enabled.
		try {
			long startTime = System.currentTimeMillis();
			log.info("start loading file...");
			assert theFile != null;
			result = parseFile(theFile);
			long endTime = System.currentTimeMillis();
			// Integer division truncates, so 1999 ms is logged as 0 seconds and 2500 ms as 1
			// second.
			log.info("file loaded within " + ((endTime - startTime) / 1000) + " second(s)");
		} catch (AssertionError e) {
			log.error("Assertion conflict! ", e);
		}
		return result;
	}

	private FloorPlanData parseFile(File fileName) {
		boolean parseSuccess = false;
		FloorPlanData result = new FloorPlanData();
		boolean parseSuccessSemantic = false;
		boolean parseSuccessGeometry = false;

		// A semantic failure is only logged here and geometry parsing is still tried. Without
		// assertions, a null file then makes DocumentBuilder.parse throw IllegalArgumentException,
		// which the catch below logs.
		try {
			parseSuccessSemantic = parseSemantic(fileName, result);
		} catch (Exception e) {
			log.error("Couldn't handle semantic File! ", e);
		}
		assert result.getFile() != null;
		try {
			parseGeometry(result);
			parseSuccessGeometry = true;
		} catch (Exception e) {
			log.error("Couldn't handle geometry File! ", e);
		}

		// loaded is true only when both halves succeed, yet the partly filled object is returned
		// either way.
		parseSuccess = parseSuccessSemantic && parseSuccessGeometry;
		result.setLoaded(parseSuccess);
		return result;
	}

	/**
	 * Creates a document builder factory that does not resolve external entities or DTDs.
	 */
	private static DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Each feature set to false stops the parser from pulling in content referenced outside
		// the document. setFeature throws ParserConfigurationException when the parser
		// implementation does not recognise a feature name.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dbf;
	}

	private boolean parseSemantic(File fileName, FloorPlanData data) throws ParserConfigurationException, XPathExpressionException {
		// define return value
		boolean returnValue = false;
		// get the factory
		DocumentBuilderFactory dbf = createDocumentBuilderFactory();

		// Making the path absolute lets getParent() return the containing directory, so the
		// geometry reference below resolves next to the semantic file and not against the working
		// directory.
		if (!fileName.isAbsolute()) {
			fileName = fileName.getAbsoluteFile();
		}
		log.debug("file to parse: " + fileName);

		// Using factory get an instance of document builder
		DocumentBuilder db = dbf.newDocumentBuilder();

		// parse using builder to get DOM representation of the XML file
		Document dom = null;

		// An unreadable or malformed file returns false, and data.getFile() stays unset.
		try {
			dom = db.parse(fileName);
		} catch (Exception exception) {
			log.error("Couldn't read XML Semantic FILE! ", exception);
			return returnValue;
		}
		// get the root elememt
		Element docEle = dom.getDocumentElement();

		log.debug("root node name: " + docEle.getNodeName());
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		// XPathConstants.NODE yields the first object under hierarchy whose entitytype marks a
		// floor, or null when there is none.
		Element floorElement = (Element) xpath.evaluate("hierarchy/object[@entitytype='Object.Floor.Floor']", docEle, XPathConstants.NODE);

		// getElementsByTagName searches every descendant, so this takes the first properties
		// element in document order below the floor.
		NodeList properties = ((Element) floorElement.getElementsByTagName("properties").item(0)).getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			log.trace(properties.item(i).getNodeName());

			NamedNodeMap attributes = properties.item(i).getAttributes();
			String attrName = attributes.getNamedItem("name").getTextContent();
			// Only this property sets the floor name; if it occurs more than once, the last value
			// wins.
			if (attrName.equals("f:^Building-Object.Designation")) {
				data.setFloorName(attributes.getNamedItem("value").getTextContent());
			}
		}
		assert floorElement != null;
		String geometryfile = ((Element) floorElement.getElementsByTagName("basegraphic").item(0)).getAttribute("ref");
		assert geometryfile != null;

		// The file is set before the spaces are parsed, so parseGeometry can still run even if
		// parseSpaces fails afterwards.
		data.setFile(new File(fileName.getParent(), geometryfile));

		// Any exception in the space data, such as a NumberFormatException from a non-numeric id,
		// makes the semantic step report failure.
		try {
			parseSpaces(xpath, data, floorElement);
		} catch (Exception exception) {
			log.error("Couldn't handle semantic-file. ", exception);
			return returnValue;
		}
		assert data.getAreas().size() > 0 && data.getSpaces().size() > 0;
		returnValue = true;
		return returnValue;
	}

	private static void parseGeometry(FloorPlanData data) throws IOException, ParserConfigurationException, SAXException {

		// geometry file
		Document geometryDocument = createDocumentBuilderFactory().newDocumentBuilder().parse(data.getFile());
		{

			Element geodoc = geometryDocument.getDocumentElement();
			assert geodoc != null;
			NodeList docNodes = geodoc.getElementsByTagName("document");
			assert docNodes != null && docNodes.getLength() > 0;

			// Only the first elements list below the first document element is walked.
			NodeList elementsNodes = ((Element) docNodes.item(0)).getElementsByTagName("elements");
			assert elementsNodes != null && elementsNodes.getLength() > 0;

			walkNode(data, elementsNodes.item(0));
		}
	}

	/**
	 * Depth-first walk. Children are visited only when convertNode returns false, so a converted
	 * shape or cell is never walked twice. Text nodes and unknown elements return false, and the
	 * walk goes through them.
	 */
	private static void walkNode(FloorPlanData floorPlan, Node node) {
		if (!convertNode(floorPlan, node)) {
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				walkNode(floorPlan, children.item(i));
			}
		}
		log.debug("Skipping node" + node.getNodeName());
	}

	/**
	 * 
	 * @param data
	 *            the floor plan the shape should be added to
	 * @param node
	 *            the geometry node to convert
	 * @return true if we were abled to parse the node
	 */
	private static boolean convertNode(FloorPlanData data, Node node) {
		boolean result = false;
		ConvertableToShape theItem = null;

		String nodeName = node.getNodeName();
		// Nodes are chosen by element name alone; any other name leaves result false so that
		// walkNode descends further.
		if ("line".equals(nodeName)) {
			theItem = parseLine(node);
		} else if ("polygon".equals(nodeName)) {
			XmlPolygon polygon = parsePolygon(node);
			// A holed polygon adds two shapes to its layer: the hole polygon, added here, and then
			// the polygon itself, added unfilled below. A polygon without holes adds nothing and
			// returns false.
			if (polygon.hasHoles()) {
				data.addShape(polygon.createHolePolygon(), polygon.getLayer());
			} else {
				// polygons without holes are not added
				polygon = null;
			}
			theItem = polygon;
		} else if ("arc".equals(nodeName)) {
			theItem = parseArc(node);
		} else if ("polyline".equals(nodeName)) {
			theItem = parsePolyLine(node);
		} else if ("cell".equals(nodeName)) {
			// we need to walk deeper
			NodeList cellChildren = node.getChildNodes();
			for (int b = 0; b < cellChildren.getLength(); b++) {
				Node host2 = cellChildren.item(b);
				if (host2.getNodeName().equals("elements")) {
					NodeList elements = host2.getChildNodes();
					for (int i2 = 0; i2 < elements.getLength(); i2++) {
						Node element = elements.item(i2);
						convertNode(data, element);
					}
				}
			}
			// Returning true keeps walkNode from walking the cell's children a second time.
			result = true;
		}

		if (theItem != null) {
			// Every shape added at this point is drawn as an outline. The hole polygon added
			// earlier keeps whatever fill createHolePolygon gave it.
			theItem.setFillShape(false);
			data.addShape(theItem, theItem.getLayer());
			result = true;
		}
		return result;
	}

	private static ConvertableToShape parseEllipse(Node node) {
		Element line = (Element) node;
		Element layerNode = (Element) line.getElementsByTagName("layer").item(0);
		String layer = layerNode.getTextContent();

		double startangle = Double.parseDouble(line.getAttribute("startangle"));
		double endangle = Double.parseDouble(line.getAttribute("endangle"));
		double radiusx = Double.parseDouble(line.getAttribute("radiusx")) / MM_PER_METER;
		double radiusy = Double.parseDouble(line.getAttribute("radiusy")) / MM_PER_METER;
		double rotangle = Double.parseDouble(line.getAttribute("rotangle"));
		Element centerNode = (Element) line.getElementsByTagName("center").item(0);
		NamedNodeMap attributes = centerNode.getAttributes();
		double cx = Double.parseDouble(attributes.getNamedItem("x").getTextContent()) / MM_PER_METER;
		double cy = Double.parseDouble(attributes.getNamedItem("y").getTextContent()) / MM_PER_METER;

		XmlEllipse ellipse = new XmlEllipse(startangle, endangle, radiusx, radiusy, rotangle, new Vector2D(cx, cy));
		ellipse.setLayer(layer);
		Element colorNode = (Element) line.getElementsByTagName("color").item(0);
		ellipse.setColor(colorNode.getAttributes().getNamedItem("rgb").getTextContent());

		return ellipse;
	}

	private static XmlPolyLine parsePolyLine(Node node) {

		Element polylineNode = (Element) node;
		XmlPolyLine polyline = new XmlPolyLine();

		//layer
		Element layerNode = (Element) polylineNode.getElementsByTagName("layer").item(0);
		String layer = layerNode.getTextContent();
		polyline.setLayer(layer);

		Element pointsNode = (Element) polylineNode.getElementsByTagName("points").item(0);

		NodeList pointNodes = pointsNode.getChildNodes();
		for (int i1 = 0; i1 < pointNodes.getLength(); i1++) {
			Node pointNode = pointNodes.item(i1);
			// Whitespace text nodes between points are skipped by this name check.
			if (pointNode.getNodeName().equals("point")) { // point elements only, no text nodes
				// Coordinates are read by attribute position, not by name. Position 0 must be x
				// and position 1 must be y; only these asserts check that, and only when
				// assertions are enabled.
				assert pointNode.getAttributes().item(0).getNodeName().equals("x");
				assert pointNode.getAttributes().item(1).getNodeName().equals("y");

				String x = pointNode.getAttributes().item(0).getNodeValue();
				String y = pointNode.getAttributes().item(1).getNodeValue();
				polyline.addPoint(Double.parseDouble(x) / MM_PER_METER, Double.parseDouble(y) / MM_PER_METER);
			}
		}

		Element colorNode = (Element) polylineNode.getElementsByTagName("color").item(0);
		polyline.setColor(colorNode.getAttributes().getNamedItem("rgb").getTextContent());
		return polyline;
	}

	private static XmlArc parseArc(Node node) {
		Element arc = (Element) node;
		Element layerNode = (Element) arc.getElementsByTagName("layer").item(0);
		String layer = layerNode.getTextContent();

		double startangle = Double.parseDouble(arc.getAttribute("startangle"));
		double endangle = Double.parseDouble(arc.getAttribute("endangle"));
		// Dividing by 1000.0 gives the same metres as MM_PER_METER; the angles stay in the file's
		// own units and are not scaled.
		double radius = Double.parseDouble(arc.getAttribute("radius")) / 1000.0;
		double angularsize = Double.parseDouble(arc.getAttribute("angularsize"));
		Element centerNode = (Element) arc.getElementsByTagName("center").item(0);
		NamedNodeMap attributes = centerNode.getAttributes();
		double cx = Double.parseDouble(attributes.getNamedItem("x").getTextContent()) / MM_PER_METER;
		double cy = Double.parseDouble(attributes.getNamedItem("y").getTextContent()) / MM_PER_METER;

		XmlArc cafmArc = new XmlArc(startangle, endangle, radius, angularsize, new Vector2D(cx, cy));
		cafmArc.setLayer(layer);
		Element colorNode = (Element) arc.getElementsByTagName("color").item(0);
		cafmArc.setRgbColorString(colorNode.getAttributes().getNamedItem("rgb").getTextContent());

		return cafmArc;
	}

	private static XmlPolygon parsePolygon(Node node) {
		Element polygon = (Element) node;
		XmlPolygon poly = new XmlPolygon();

		Element layerNode = (Element) polygon.getElementsByTagName("layer").item(0);
		String layer = layerNode.getTextContent();

		Element colorNode = (Element) polygon.getElementsByTagName("color").item(0);
		// This colour is replaced by the rgb attribute at the end of the method.
		String relativeColor = colorNode.getTextContent();

		poly.setLayer(layer);
		poly.setColor(relativeColor);

		Element pointsNode = (Element) polygon.getElementsByTagName("points").item(0);
		// Unlike parsePolyLine, every child of points is taken as a point, so the points element
		// must contain only point elements with no text between them.
		NodeList pointNodes = (pointsNode).getChildNodes();
		for (int i1 = 0; i1 < pointNodes.getLength(); i1++) {
			assert pointNodes.item(i1).getNodeName().equals("point");
			assert pointNodes.item(i1).getAttributes().item(0).getNodeName().equals("x");
			String x = pointNodes.item(i1).getAttributes().item(0).getNodeValue();

			assert pointNodes.item(i1).getAttributes().item(1).getNodeName().equals("y");
			String y = pointNodes.item(i1).getAttributes().item(1).getNodeValue();

			poly.addPoint(Double.parseDouble(x) / MM_PER_METER, Double.parseDouble(y) / MM_PER_METER);
		}

		// HOLEDATA-ONLY!!!
		NodeList holesNodeList = polygon.getElementsByTagName("holes");
		// getElementsByTagName never returns null; a polygon without holes gives an empty list,
		// and item(0) is then null.
		if (holesNodeList != null && holesNodeList.item(0) != null) {
			Node holesNode = holesNodeList.item(0);

			NodeList holeNodes = holesNode.getChildNodes();

			// It seems, there is only ONE hole. Lets get it.
			if (holeNodes != null) {
				assert holeNodes.item(0).getNodeName().equals("hole");
				// Only the first child of holes is read as a hole, and all of its children are
				// taken as hole points.
				NodeList nl = holeNodes.item(0).getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					assert nl.item(0).getNodeName().equals("point");
					assert nl.item(i).getAttributes().item(0).getNodeName().equals("x");
					String x = nl.item(i).getAttributes().item(0).getNodeValue();

					assert nl.item(i).getAttributes().item(1).getNodeName().equals("y");
					String y = nl.item(i).getAttributes().item(1).getNodeValue();
					poly.addHolePoint(Double.parseDouble(x) / MM_PER_METER, Double.parseDouble(y) / MM_PER_METER);
				}
			}

		}

		colorNode = (Element) polygon.getElementsByTagName("color").item(0);
		poly.setColor(colorNode.getAttributes().getNamedItem("rgb").getTextContent());
		return poly;
	}

	private static XmlLine parseLine(Node node) {
		Element line = (Element) node;
		// Endpoints are read by attribute name; start x=1000 y=0 and end x=3000 y=0 give a 2 m
		// line from (1,0) to (3,0).
		Element startNode = (Element) line.getElementsByTagName("start").item(0);
		NamedNodeMap nodes = startNode.getAttributes();

		double x1 = Double.parseDouble(nodes.getNamedItem("x").getTextContent()) / MM_PER_METER;
		double y1 = Double.parseDouble(nodes.getNamedItem("y").getTextContent()) / MM_PER_METER;

		Element endNode = (Element) line.getElementsByTagName("end").item(0);
		nodes = endNode.getAttributes();

		double x2 = Double.parseDouble(nodes.getNamedItem("x").getTextContent()) / MM_PER_METER;
		double y2 = Double.parseDouble(nodes.getNamedItem("y").getTextContent()) / MM_PER_METER;
		XmlLine result = new XmlLine(x1, y1, x2, y2);

		Element layerNode = (Element) line.getElementsByTagName("layer").item(0);
		String layer = layerNode.getTextContent();
		result.setLayer(layer);

		Element colorNode = (Element) line.getElementsByTagName("color").item(0);
		result.setRgbColorString(colorNode.getAttributes().getNamedItem("rgb").getTextContent());
		return result;
	}

	private static void parseSpaces(XPath xpath, FloorPlanData data, Node floor) throws XPathExpressionException {

		// The XPath is evaluated relative to the floor element, so only space objects that are
		// direct children of the floor are found.
		NodeList spacesElements = (NodeList) xpath.evaluate("object[@entitytype='Object.Space.Space']", floor, XPathConstants.NODESET);
		for (int i = 0; i < spacesElements.getLength(); i++) {
			parseSpace(xpath, data, spacesElements.item(i));
		}
	}

	private static void parseSpace(XPath xpath, FloorPlanData data, Node spaceNode) {
		// A room with no height property of its own takes data.getScale() as its height level.
		Room room = fillEntity(xpath, spaceNode, new Room(), data, data.getScale());
		String floorName = data.getFloorName();
		if (floorName != null && !floorName.isEmpty()) {
			room.setDescription(floorName);
		} else {
			room.setDescription("Floor");
		}
		Double z = room.getHeightLevel();

		// A room whose id is -1 is neither stored nor searched for areas.
		if (room.getId() != -1) {
			data.putSpace(room.getId(), room);

			Element theElement = (Element) spaceNode;
			// This matches object elements at any depth below the space, and the entitytype filter
			// picks out the areas.
			NodeList areaElements = theElement.getElementsByTagName("object");
			for (int a = 0; a < areaElements.getLength(); a++) {
				Element ar = (Element) areaElements.item(a);
				if (ar.hasAttribute("entitytype") && "Object.Area.Area".equals(ar.getAttribute("entitytype"))) {
					// An area without its own height inherits the room's height level.
					XmlArea area = fillEntity(xpath, ar, new XmlArea(), data, z);
					if (area.getId() != -1) {
						XmlArea parsedArea = fillArea(ar, area);
						// Areas are keyed by getWidth(), which fillArea fills from the Object.OID
						// property, so two areas with the same OID replace each other in the map.
						data.putArea(parsedArea.getWidth(), parsedArea);
						room.addArea(parsedArea.getId(), parsedArea);
					}
				}
			}
		}
	}

	/**
	 * Fills an base entity with attributes, e.g id, code, name, and points.
	 * 
	 * @param xpath
	 * @param entityElement
	 *            Element containing the data of this entity
	 * @param entity
	 *            {@link E} entity to be filled with data
	 * @param data
	 *            the {@link FloorPlanData}
	 * @param z
	 *            height used when the entity does not define one
	 * @return the filled entity
	 */
	private static <E extends XmlEntity> E fillEntity(XPath xpath, Node entityElement, E entity, FloorPlanData data, Double z) {
		NodeList properties = ((Element) ((Element) entityElement).getElementsByTagName("properties").item(0)).getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			log.trace(properties.item(i).getNodeName());

			NamedNodeMap attributes = properties.item(i).getAttributes();
			String attrName = attributes.getNamedItem("name").getTextContent();
			if (attrName.equals("Object.Id")) {
				int objectId = Integer.parseInt(attributes.getNamedItem("value").getTextContent());
				log.trace("Object-ID: " + objectId);
				entity.setId(objectId);
			} else if (attrName.equals("Object.Label")) {
				entity.setName(attributes.getNamedItem("value").getTextContent());
			} else if (attrName.equals("Object.Designation")) {
				entity.setCode(attributes.getNamedItem("value").getTextContent());
			} else if (attrName.equals(entity.getTypeName())) {
				String entHeight = attributes.getNamedItem("value").getTextContent();
				if (!entHeight.isEmpty()) {
					entity.setHeightLevel(Double.parseDouble(entHeight));
				}
			}
		}
		// The fallback applies only when no height property set a value.
		if (entity.getHeightLevel() == null) {
			entity.setHeightLevel(z);
		}

		// Vertices come from the first polygon inside the entity's first graphic element.
		ArrayList<Vector2D> points = parsePoints(xpath, (Element) ((Element) ((Element) entityElement).getElementsByTagName("graphic").item(0))
				.getElementsByTagName("polygon").item(0));
		entity.setVertices(points);
		return entity;
	}

	private static XmlArea fillArea(Element area, XmlArea entity) {
		Element properties = (Element) area.getElementsByTagName("properties").item(0);
		NodeList propertyList = properties.getElementsByTagName("property");
		for (int i = 0; i < propertyList.getLength(); i++) {
			log.trace(propertyList.item(i).getNodeName());

			NamedNodeMap attributes = propertyList.item(i).getAttributes();
			String attrName = attributes.getNamedItem("name").getTextContent();
			// Width, depth and type are filled from these integer properties; a non-integer value
			// throws NumberFormatException, which parseSemantic's catch turns into a failed parse.
			if (attrName.equals("Object.OID")) {
				entity.setWidth(Integer.parseInt(attributes.getNamedItem("value").getTextContent()));
			} else if (attrName.equals("Object.IdParent")) {
				entity.setDepth(Integer.parseInt(attributes.getNamedItem("value").getTextContent()));
			} else if (attrName.equals("Object.Area.StdInt36")) { // type!
				String type = attributes.getNamedItem("value").getTextContent();
				if (!type.isEmpty()) {
					entity.setType(Integer.parseInt(type));
				}
			} else if (attrName.equals("Object.Designation")) {
				String desc = attributes.getNamedItem("value").getTextContent();
				if (!desc.isEmpty()) {
					entity.setName(desc);
				}
			}
		}
		return entity;
	}

	private static ArrayList<Vector2D> parsePoints(XPath xpath, Element polygon) {
		int pointcount = 0;
		ArrayList<Vector2D> points = new ArrayList<Vector2D>();
		Element pointList = (Element) polygon.getElementsByTagName("points").item(0);
		// Collecting point elements by tag name skips text nodes. A point x=1500 y=-250 becomes
		// the vector (1.5, -0.25).
		NodeList pointNodes = pointList.getElementsByTagName("point");
		for (int i = 0; i < pointNodes.getLength(); i++) {
			NamedNodeMap attributes = pointNodes.item(i).getAttributes();
			double x = Double.parseDouble(attributes.getNamedItem("x").getTextContent()) / MM_PER_METER;
			double y = Double.parseDouble(attributes.getNamedItem("y").getTextContent()) / MM_PER_METER;

			points.add(new Vector2D(x, y));
			pointcount++;
		}

		return points;
	}
}
