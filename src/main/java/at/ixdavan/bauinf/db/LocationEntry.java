/*
 * Pairs a Location with a display name and a code; toString shows the name, and entries sort by
 * that name alone.
 */
package at.ixdavan.bauinf.db;

public class LocationEntry implements Comparable<Object> {

	private Location location;
	private String name;
	private String code = null;

	public LocationEntry(Location location, String name, String code) {
		this.location = location;
		this.name = name;
		this.code = code;
	}

	public Location getLocation() {
		return this.location;
	}

	public String getCode() {
		return code;
	}

	public String getCodeText() {
		return code;
	}

	public String toString() {
		return this.name;
	}

	@Override
	public int compareTo(Object item2) {
		// The result is cut down to -1, 0 or 1 from String.compareTo; an argument that is not a
		// LocationEntry throws ClassCastException.
		String t2Name = ((LocationEntry) item2).name;
		if (this.name == t2Name || this.name.equals(t2Name)) {
			return 0;
		} else {
			return this.name.compareTo(t2Name) > 0 ? 1 : -1;
		}

	}
}
