/*
 * Collects locations in insertion order, with duplicates allowed, plus a flag that markComplete
 * sets and nothing resets.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class LocationStore implements Serializable {

	private static final long serialVersionUID = -38442883490090125L;
	private ArrayList<Location> locations = new ArrayList<Location>();
	private boolean completeSynchronization = false;

	protected void markComplete() {
		completeSynchronization = true;
	}

	protected boolean isComplete() {
		return completeSynchronization;
	}

	/**
	 * Unlike add, these bulk methods also take null elements.
	 */
	public void addAll(Location[] l) {
		for (int i = 0; i < l.length; i++) {
			locations.add(l[i]);
		}
	}

	public void addAll(Collection<Location> l) {
		for (Location loc : l) {
			locations.add(loc);
		}
	}

	public ArrayList<Location> getLocations() {
		return locations;
	}

	/**
	 * Membership uses Location.equals, so saved locations match by id.
	 */
	public boolean contains(Location l) {
		if (!locations.isEmpty() && locations.contains(l)) {
			return true;
		} else {
			return false;
		}
	}

	public void add(Location l) {
		if (l != null) {
			locations.add(l);
		}
	}
}
