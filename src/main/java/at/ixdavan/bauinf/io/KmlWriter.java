package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.PointNode;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides methods to create {@link String} objects representing
 * parts of a KML document structure.
 */
public class KmlWriter {

    /**
     * The file extension that is commanly used for KML files.
     */
    public static final String FILE_EXTENSION = "kml";
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * The XML  attribute for the KML namespace.
     */
    private static final String KML_NAMESPACE_ATTR = "xmlns=\"http://www.opengis.net/kml/2.2\"";
    /**
     * The XML attribute for the GX namespace.
     */
    private static final String GX_NAMESPACE_ATTR = "xmlns:gx=\"http://www.google.com/kml/ext/2.2\"";
    /**
     * The XML attribute for the Atom namespace.
     */
    private static final String ATOM_NAMESPACE_ATTR = "xmlns:atom=\"http://www.w3.org/2005/Atom\"";
    private static final String KML_NAMESPACE_URI = "http://www.opengis.net/kml/2.2";
    /**
     * The file format for KML files.
     */
    public static final FileFormatFilter KML_FORMAT = new XmlRootFilter(FILE_EXTENSION, "KML file *." + FILE_EXTENSION, FILE_EXTENSION);
    private static final Logger logger = Logger.getLogger(KmlWriter.class);

    /**
     * Returns a image of the given region's
     * area outlines in the KML format. The K M
     * L string contains only placemarks.
     *
     * @param region the region include in the KML file
     * @param name the KML file's name
     * @return a KML representation of  {@code region}.
     * @throws IllegalArgumentException if region coordinates aren't globalized
     */
    public static String toKmlString(RegionNode region, String name) {
        // An identity mapping means the coordinates are still local, and KML needs geographic
        // positions.
        if (region.getMapping().isIdentity()) {
            throw new IllegalArgumentException("the region must be globalized");
        }
        StringBuilder kml = new StringBuilder(XML_DECLARATION);
        kml.append("\n<kml ");
        kml.append(KML_NAMESPACE_ATTR);
        kml.append(' ');
        kml.append(GX_NAMESPACE_ATTR);
        kml.append(' ');
        kml.append(ATOM_NAMESPACE_ATTR);
        kml.append('>');
        kml.append('\n');

        kml.append("<Document>\n");
        // The name is inserted as is, without XML escaping.
        kml.append("<name>" + name + "</name>\n");

        // KML colours are aabbggrr, so ffff3320 is opaque with blue ff, green 33, red 20.
        kml.append("<Style id=\"areaStyle\"><LineStyle><color>ffff3320</color><width>2</width></LineStyle></Style>\n");

        CoordinateTransform transform = region.getMapping();
        for (Building building : region.getChildren()) {
            for (Floor floor : building.getChildren()) {
                for (Area node : floor.getChildren()) {
                    // Areas without constant height have no single altitude for their outline, so
                    // they are skipped with a warning.
                    if (node.getAreaType().hasConstantHeight()) {
                        kml.append(areaPlacemark(node, transform));
                    } else {
                        logger.warn("area " + node.getNodeId() + " is not written to KML (has not constant height).");
                    }
                }
            }
        }

        kml.append("</Document>\n");

        kml.append("</kml>");
        return kml.toString();
    }

    private static String areaPlacemark(Area area, CoordinateTransform transform) {
        StringBuilder sb = new StringBuilder();
        sb.append("<Placemark>\n");
        sb.append("<name>" + escapeXml(String.valueOf(area.getLabel())) + "</name>\n");
        sb.append("<styleUrl>#areaStyle</styleUrl>\n");
        sb.append("<LineString>\n");
        sb.append("<tessellate>1</tessellate>\n");
        sb.append("<coordinates>\n");
        double height = area.getConstantHeight();
        List<Line> lines = area.getLines();
        for (int i = 0; i < lines.size(); i++) {
            sb.append(coordinateString(lines.get(i).getStartNode(), transform, height));
            sb.append(" ");
        }
        // Repeating the first point closes the outline; an area with no lines throws
        // IndexOutOfBoundsException here.
        sb.append(coordinateString(lines.get(0).getStartNode(), transform, height)).append("\n</coordinates>\n");
        sb.append("</LineString>\n");
        sb.append("</Placemark>\n");
        return sb.toString();
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String coordinateString(PointNode point, CoordinateTransform transform, double height) {
        UtmCoordinate geoReference = transform.transformPoint(new Vector3D(point.getX(), point.getY(), height));
        final String separator = ",";
        // KML expects longitude first, then latitude, then altitude.
        String s = geoReference.getLongitude() + separator;
        s += geoReference.getLatitude() + separator;
        s += geoReference.getAltitude();
        return s;
    }

    /**
     * Creates a KML text representation for the path that is described by the
     * specified coordinate list. See KML Reference for more information about a
     * line string. This methods returns the actual KML file contents.
     *
     * @param path the coordinates which should be shown as a path
     * @return a KML document containing geographical coordinates and an
     * appearence of the path
     * @throws IOException if an error occurs while writing the {@code path}
     * to a String
     */
    public static String toKmlText(String kmlName, String pathTitle, int pathColor, List<UtmCoordinate> path)
            throws IOException {

        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            // Standalone keeps the standalone="no" attribute out of the declaration.
            doc.setXmlStandalone(true);
            Element kml = buildKmlElement(doc, kmlName, pathTitle, pathColor, path);
            doc.appendChild(kml);

            // create string from xml tree
            DOMSource domSource = new DOMSource(kml);

            StringWriter stringWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(stringWriter);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
            // Xalan-specific key; without it INDENT adds line breaks but no indentation.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            transformer.transform(domSource, streamResult);

            return stringWriter.toString();
        }
        catch (Exception e) {
            // Any parser or transformer failure is reported as IOException with the cause
            // attached.
            throw new IOException("could not create KML content", e);
        }
    }

    private static Element buildKmlElement(Document doc, String kmlDocname, String pathTitle, int pathColor, List<UtmCoordinate> path) {
        Element e;
        // Only the root has the namespace; children created without it are written with no prefix.
        Element kml = doc.createElementNS(KML_NAMESPACE_URI, "kml");
        Element document = doc.createElement("Document");
        kml.appendChild(document);

        e = doc.createElement("name");
        // CDATA lets names hold characters like '<' or '&' without escaping.
        e.appendChild(doc.createCDATASection(kmlDocname));
        document.appendChild(e);

        e = doc.createElement("visibility");
        e.appendChild(doc.createTextNode("1"));
        document.appendChild(e);

        e = doc.createElement("open");
        e.appendChild(doc.createTextNode("1"));
        document.appendChild(e);

        Element folder = buildPlacemark(doc, pathTitle, pathColor, path);
        document.appendChild(folder);

        return kml;
    }

    private static Element buildPlacemark(Document doc, String pathTitle, int pathColor, List<UtmCoordinate> path) {
        Element placemark = doc.createElement("Placemark");
        Element e;
        e = doc.createElement("name");
        e.appendChild(doc.createCDATASection(pathTitle));
        placemark.appendChild(e);

        e = buildStyle(doc, pathColor);
        placemark.appendChild(e);

        e = buildLineString(doc, path);
        placemark.appendChild(e);

        return placemark;
    }

    private static Element buildLineString(Document doc, List<UtmCoordinate> path) {
        Element e;
        Element lineString = doc.createElement("LineString");

        // tessellate
        e = doc.createElement("tessellate");
        e.appendChild(doc.createTextNode("1"));
        lineString.appendChild(e);

        // altitude mode
        e = doc.createElement("altitudeMode");
        e.appendChild(doc.createTextNode("clampToGround"));
        lineString.appendChild(e);

        // coordinates
        e = buildCoordinates(doc, path);
        lineString.appendChild(e);

        return lineString;
    }

    private static Element buildCoordinates(Document doc, List<UtmCoordinate> path) {
        StringBuilder sb = new StringBuilder(path.size() * 10);
        sb.append('\n');
        for (UtmCoordinate coord : path) {
            sb.append(coord.getLongitude());
            sb.append(',');
            sb.append(coord.getLatitude());
            sb.append(',');
            sb.append(coord.hasAltitude() ? coord.getAltitude() : 0.0);
            sb.append(" \n");
        }
        Element e = doc.createElement("coordinates");
        e.appendChild(doc.createTextNode(sb.toString()));
        return e;
    }

    private static Element buildStyle(Document doc, int pathColor) {
        Element style = doc.createElement("Style");

        Element lineStyle = doc.createElement("LineStyle");
        style.appendChild(lineStyle);

        Element color = doc.createElement("color");
        // toHexString drops leading zeros, so a fully transparent colour gives fewer than 8
        // digits.
        color.appendChild(doc.createTextNode(Integer.toHexString(argbToAbgr(pathColor))));
        lineStyle.appendChild(color);

        Element width = doc.createElement("width");
        width.appendChild(doc.createTextNode("4"));
        lineStyle.appendChild(width);
        return style;
    }

    /**
     * Converts the specified integer argb color format (Java AWT) into abgr
     * format (KML) and returns the result.
     *
     * @param argb the argb color
     * @return the same color as abgr color
     */
    public static int argbToAbgr(int argb) {
        int out = 0;
        // Alpha stays in place, while red and blue swap, e.g. 0xFF112233 becomes 0xFF332211.
        out |= ((argb >> 24) & 0xff) << 24;   // a
        out |= (argb & 0xff) << 16;          // b
        out |= ((argb >> 8) & 0xff) << 8;    // g
        out |= ((argb >> 16) & 0xff);        // r
        return out;
    }
}
