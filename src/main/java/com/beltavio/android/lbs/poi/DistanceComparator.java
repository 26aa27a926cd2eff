/*
 * Orders placed POIs so that featured ones come first. POIs with the same featured state are
 * ordered by polygon area, largest first, and a POI without a polygon counts as area 0.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.ContentPolygon;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
	@Override
	public int compare(Object p1, Object p2){
		return compareByDistance((PlacedPoi)p1, (PlacedPoi)p2);
	}
	public int compareByDistance(PlacedPoi p1, PlacedPoi p2){
		int ret = 0;

        ContentPolygon polygon1 = p1.getPolygon();
        ContentPolygon polygon2 = p2.getPolygon();

        float dist1 =	(polygon1 != null ? polygon1.getArea() : 0);
		float dist2 =	(polygon2 != null ? polygon2.getArea() : 0);

        if(!p1.isFeatured() && !p2.isFeatured() || p1.isFeatured() && p2.isFeatured()){
            // the bigger the distance the smaller the ret
            ret = (dist1 < dist2 ? 1 : (dist1 == dist2 ? 0 : -1));
        } else if(p1.isFeatured()){
            // Only p1 is featured here, so it sorts before p2: a featured POI against an
            // unfeatured one gives -1.
            ret = -1;
        }else {
            ret = 1;
        }
		return ret;
	}
}
