/*
 * Static helpers that walk the region tree of root, buildings, floors and areas: a point lookup
 * over all areas, plus floor spacing, flattening and indexing based on floor heights.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.RegionNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaUtils {
	
	/**
	 * collect the areas at a given position
	 */
	public static List<Area> findAreasAt(RegionNode p_root, double p_globalX, double p_globalY) {
		// Every area on every floor whose containsPoint accepts the position is returned in tree
		// order, so overlapping areas on several floors all appear.
		List<Area> result = new ArrayList<>();
		for (Building b : p_root.getChildren()) {
			for (Floor f : b.getChildren()) {
				for (Area a : f.getChildren()) {
					if (a.containsPoint(p_globalX, p_globalY)) {
						result.add(a);
					}
				}				
			}
		}
		return result;
	}
	
	/**
	 * estimate the spacing for the given list of floors
	 */
	public static Double minimumSpacing(Building b) {
		List<Floor> floors = b.getChildren();
		if (floors.size() > 0) {
			List<Double> floorHeights = new ArrayList<>();
			for (Floor f : floors) {
				Double h = f.getMostCommonConstantHeight();
				if (h != null) {
					floorHeights.add(h);
				}
			}
			// Heights 0, 3 and 7 sort to gaps 3 and 4, giving 3, and equal heights give 0. With a
			// single height, that height itself is returned; with none, or no floors, the result
			// is null.
			if (floorHeights.size() > 1) {
				// use smallest distance between areas on different levels
				Collections.sort(floorHeights);
				double min = Double.MAX_VALUE;
				for (int i = 1; i < floorHeights.size(); ++i) {
					double d = floorHeights.get(i) - floorHeights.get(i - 1);
					min = Math.min(d, min);
				}
				return min;
			} else if (floorHeights.size() == 1) {
				return floorHeights.get(0);
			}
		}
		return null;		
	}
	
	/**
	 * put all floors of all buildings into one flat stations list
	 */
	public static List<Floor> collectStations(RegionNode rootArea) {
		List<Floor> stations = new ArrayList<>();
		for (Building b : rootArea.getChildren()) {
			stations.addAll(b.getChildren());
		}
		return stations;
	}
	
	/**
	 * Keys are each floor's most common constant height, and floors without one are skipped. When
	 * two floors share a height, the later one in the list replaces the earlier.
	 */
	public static Map<Double, Floor> indexByValue(List<Floor> stations) {
		Map<Double, Floor> indexByValue = new HashMap<>();
		for (Floor s : stations) {
			Double d = s.getMostCommonConstantHeight();
			if (d != null) {
				indexByValue.put(d, s);
			}
		}
		return indexByValue;		
	}
}
