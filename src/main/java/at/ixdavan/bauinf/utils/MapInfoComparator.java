package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.MapInfo;

import java.util.Comparator;

/**
 * Compares mapInfos by modification date, or creation date if not modified (oldest first)
 */
class MapInfoComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((MapInfo) o1, (MapInfo) o2);
    }

    /**
     * Uses the modified date, or the created date if it is null; a null in both throws
     * NullPointerException.
     */
    public int compareByDate(MapInfo mapInfo1, MapInfo mapInfo2) {
        return (mapInfo1.getModified() != null ? mapInfo1.getModified() : mapInfo1.getCreated()).compareTo(mapInfo2.getModified() != null ? mapInfo2.getModified() : mapInfo2.getCreated());
    }
}
