/*
 * Buffers positions reported to it as a PositionListener and turns batches of them into XML text.
 * A sender takes a snapshot with getPositions, encodes it, and after a successful send passes the
 * same list to removePositions. Removal compares by identity, so positions added in the meantime
 * stay for the next batch. All access to the list and to the shared DocumentBuilder is
 * synchronized on the encoder.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects the positions of a track and encodes batches of them as XML for the HTTP position
 * sender:
 * <pre>
 * &lt;positions device="uuid"&gt;
 *   &lt;position timestamp="s" x="m" y="m" z="m" [latitude="deg" longitude="deg" altitude="m"]/&gt;
 * &lt;/positions&gt;
 * </pre>
 * Positions stay collected until they are removed after a successful send.
 */
public class XmlPositionEncoder implements PositionListener {
	private static final Logger LOG = Logger.getLogger(XmlPositionEncoder.class);

	private final UUID deviceId;
	private final DocumentBuilder builder;
	/**
	 * Holds the instances created in onPosition; getPositions hands out these same instances,
	 * which removePositions later matches by reference.
	 */
	private final List<TimestampedPosition> positions = new ArrayList<TimestampedPosition>();

	public XmlPositionEncoder(UUID deviceId) throws ParserConfigurationException {
		this.deviceId = deviceId;
		this.builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	@Override
	public synchronized void onPosition(TrackOwner sender, TimestampedPosition position) {
		// A new TimestampedPosition is stored rather than the caller's object, so removal by
		// identity only matches objects obtained from getPositions.
		positions.add(new TimestampedPosition(position));
	}

	public synchronized boolean hasPositions() {
		return !positions.isEmpty();
	}

	/** @return a copy of the collected positions */
	public synchronized List<TimestampedPosition> getPositions() {
		return new ArrayList<TimestampedPosition>(positions);
	}

	/** @return true if all given positions were collected and are removed now */
	public synchronized boolean removePositions(List<TimestampedPosition> sent) {
		boolean all = true;
		for (TimestampedPosition p : sent) {
			// Every position is tried even after a miss. For example, removing [a, b] when only b
			// is still held removes b and returns false.
			all &= removeSame(p);
		}
		return all;
	}

	private boolean removeSame(TimestampedPosition p) {
		for (int i = 0; i < positions.size(); i++) {
			// Reference comparison, not equals; if the same reference were listed twice, only the
			// first one is removed per call.
			if (positions.get(i) == p) {
				positions.remove(i);
				return true;
			}
		}
		return false;
	}

	/** @return the XML text of the batch, <code>null</code> if it cannot be encoded */
	public synchronized String encode(List<TimestampedPosition> batch) {
		Document doc = builder.newDocument();
		Element root = doc.createElement("positions");
		// A null device id becomes the attribute value "null".
		root.setAttribute("device", String.valueOf(deviceId));
		doc.appendChild(root);
		for (TimestampedPosition p : batch) {
			Element e = doc.createElement("position");
			// Double.toString switches to exponent form for very small or large values, for
			// example 1.0E-4.
			e.setAttribute("timestamp", Double.toString(p.timestamp));
			e.setAttribute("x", Double.toString(p.x));
			e.setAttribute("y", Double.toString(p.y));
			e.setAttribute("z", Double.toString(p.z));
			UtmCoordinate global = p.getGlobal();
			if (global != null) {
				e.setAttribute("latitude", Double.toString(global.getLatitude()));
				e.setAttribute("longitude", Double.toString(global.getLongitude()));
				// Altitude is written only together with latitude and longitude, and only when the
				// coordinate reports one.
				if (global.hasAltitude()) {
					e.setAttribute("altitude", Double.toString(global.getAltitude()));
				}
			}
			root.appendChild(e);
		}
		try {
			// A default Transformer copies the DOM to text unchanged.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			LOG.error("could not encode positions", e);
			return null;
		}
	}
}
