/*
 * Finds the locations to show and the first IPS model or database image stored for a location,
 * through the database held by ApplicationState.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.util.ArrayList;
import java.util.List;

public class LocationLookup {


    /**
     * Jenachdem ob ein POI gefiltert wurde, wird eine Liste mit Location Objekten erzeugt.
     */
    public static List<Location> getLocations(ScreenProperties input) {
        // Stays empty when no database is available.
        List<Location> locations = new ArrayList<Location>();
        //TODO Any problems cause by open database here?
        CadmsDB database = ApplicationState.getDatabase();
        if (database != null) {

            if (input != null) {

                // With a screen, the result is only that screen's location, even when it is null.
                locations.add(input.getLocation());

            } else {

                // Without a screen, every location found by searchAllInfos is returned, in HashMap
                // order with no defined sequence.
                DataCache dataCache = database.searchAllInfos(new DataCache());

                for (Location location : dataCache.getLocations().values()) {
                    locations.add(location);
                }
                //render all
            }
        }
        return locations;
    }

    public static IpsModel getIpsModel(Location location) {
        List<IpsModel> list = IpsModel.findByLocation(location);
        // Only the first match is returned; any others are ignored.
        if (list.size() > 0) return list.get(0);
        else return null;

    }

    public static DbImage getDbImage(Location location) {
        List<DbImage> list = DbImage.findByLocation(location);
        if (list.size() > 0) return list.get(0);
        else return null;

    }

    /**
     * Runs the same lookup as getIpsModel, so checking first and then fetching queries twice.
     */
    public static boolean hasIpsModel(Location location) {
        List<IpsModel> list = IpsModel.findByLocation(location);
        if (list.size() > 0) return true;
        else return false;
    }

    public static boolean hasDbImage(Location location) {
        List<DbImage> list = DbImage.findByLocation(location);
        if (list.size() > 0) return true;
        else return false;
    }


}
