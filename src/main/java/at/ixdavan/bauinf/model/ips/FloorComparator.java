/*
 * Orders floors by a default height looked up once per floor at construction, so later changes to
 * a floor are not reflected. Comparing a floor that was not in the constructor list finds no
 * stored height.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.control.BimControl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** compares two floors based on the default height of the floors, not on ids */
public class FloorComparator implements Comparator {

    private Map<Floor, Double> floorHeights = new HashMap<Floor, Double>();

    @Override
    public int compare(Object object1, Object object2) {
        return compareHeights((Floor) object1, (Floor) object2);
    }

    public FloorComparator(List<Floor> floors) {
        for (Floor floor : floors) {
            floorHeights.put(floor, BimControl.getDefaultHeight(floor));
        }
    }

    public int compareHeights(Floor floor1, Floor floor2) {
        return floorHeights.get(floor1).compareTo(floorHeights.get(floor2));
    }
}
