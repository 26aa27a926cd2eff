/*
 * Immutable holder of one record line. toString writes the fields back space-separated in
 * constructor order; for example, ids 3 and 7 with longitude 1.5 and latitude 2.5 give "3 7 1.5
 * 2.5".
 */
package at.ixdavan.bauinf.io;

/**
 * One line of a record file: two record ids and a WGS84 position.
 */
public class FileRecord {
    private final int firstRecordId;
    private final int secondRecordId;
    private final double longitude;
    private final double latitude;

    public FileRecord(int firstRecordId, int secondRecordId, double longitude, double latitude) {
        this.firstRecordId = firstRecordId;
        this.secondRecordId = secondRecordId;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        return firstRecordId + " " + secondRecordId + " " + longitude + " " + latitude;
    }
}
