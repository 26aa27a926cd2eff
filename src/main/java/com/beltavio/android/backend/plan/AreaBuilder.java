/*
 * Builds one AreaBounds per floor, named with the floor's label and filled from its child areas,
 * and keeps them in floor order; an optional output list receives each AreaBounds once per area it
 * holds.
 */
package com.beltavio.android.backend.plan;

import at.ixdavan.bauinf.model.ips.Floor;

import java.util.ArrayList;
import java.util.List;

public class AreaBuilder {

	private String name = "";

	private List<AreaBounds> areas = null;

	public AreaBuilder(String name) {
		areas = new ArrayList<AreaBounds>();
		this.name = name;
	}

	private void addArea(AreaBounds areaBounds) {
		if (areaBounds != null) {
			areas.add(areaBounds);
		}
	}

	public List<AreaBounds> getAreas() {
		return areas;
	}

	public void addAreas(List<Floor> floors) {
		addAreas(floors, null);
	}

	public void addAreas(List<Floor> floors, List<AreaBounds> out_areasBounds) {
		if (floors != null) {
			for (Floor f : floors) {
				AreaBounds areaBounds = new AreaBounds(f.getLabel());
				areaBounds.addAreas(f.getChildren(), out_areasBounds);
				addArea(areaBounds);
			}
		}
	}

}
