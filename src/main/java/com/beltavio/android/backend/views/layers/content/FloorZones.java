/*
 * Pairs one floor with a list of UTM coordinates; both public fields are assigned once, in the
 * constructor, and cannot be reassigned.
 */
package com.beltavio.android.backend.views.layers.content;

import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.util.List;

class FloorZones {
    public final Floor floor;
    public final List<UtmCoordinate> zones;

    public FloorZones(Floor floor, List<UtmCoordinate> zones) {
        this.floor = floor;
        this.zones = zones;
    }
}
