/*
 * Identifies a sensor by its SensorType and a whitespace-free id, written as the type's display
 * name, "::" and the id. parseSensorId reads that form back, and equals and compareSensorIds use
 * both parts. hashCode uses only the type, which still agrees with equals.
 */
package at.ixdavan.bauinf.sensor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensorId implements Comparable<Object> {

	@Override
	public int compareTo(Object o) {
		return compareSensorIds((SensorId) o);
	}

	public final static String WHITESPACE_REGEX = ".*\\s.*";

	public final static String SEPARATOR = "::";

	public static final int TYPE_GROUP = 1;

	public static final int ID_GROUP = 2;

	public static final String PATTERN;
	static {
		StringBuilder sb = new StringBuilder("(");
		for (SensorType type : SensorType.values()) {
			sb.append(type.toString() + "|");
		}
		sb.setLength(sb.length() - 1);

		PATTERN = sb.append(")" + SEPARATOR + "(\\S*)").toString();
	}

	public final SensorType type;
	public final String sensorId;

	public SensorId(SensorType type, String id) {
		assert (type.toString().contains(SEPARATOR) == false);

		if (id.matches(WHITESPACE_REGEX)) {
			throw new IllegalArgumentException("The ID is not allowed to contain whitespaces");
		}

		this.type = type;
		this.sensorId = id;

	}

	public static SensorId parseSensorId(String input) {
		SensorId result = null;
		// The pattern is case-sensitive and must match the whole input, e.g. "Barometer::b1" gives
		// BAROMETER and "b1"; any other form returns null.
		Matcher matcher = Pattern.compile(PATTERN).matcher(input);

		if (matcher.matches()) {
			SensorType type = SensorType.parse(matcher.group(TYPE_GROUP));
			if (type == null) {
				return null;
			}

			String id = matcher.group(ID_GROUP);
			result = new SensorId(type, id);
		}

		return result;
	}

	/**
	 * Turns each whitespace character into an underscore, e.g. "left foot" becomes "left_foot",
	 * which the constructor accepts.
	 */
	public static String replaceWhitespace(String input) {
		return input.replaceAll("\\s", "_");
	}

	@Override
	public String toString() {
		return type.toString() + SEPARATOR + sensorId;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof SensorId) {
			SensorId other = ((SensorId) obj);
			result = this.type == other.type && this.sensorId.equals(other.sensorId);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return this.type.hashCode();
	}

	/**
	 * Compare two SensorID instances.
	 *
	 * @param o2 the other SensorID instance
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 */
	public int compareSensorIds(SensorId o2) {
		// Orders first by the types' enum declaration order, then by the id string.
		if (this.type == o2.type) {
			return this.sensorId.compareTo(o2.sensorId);

		} else {
			return this.type.compareTo(o2.type);
		}
	}

}
