/*
 * A manual smoke test that opens a database under ./testDB/, inserts one picture and one map,
 * reads each back in light form and prints details. It commits the database only if every step
 * succeeded and rolls back otherwise, then closes the connection.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.io.ConfigLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class DbSmokeTest {
    public static void main(String[] args) {
        Date search = new Date();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Creates or reads localIdentifier.conf in the working directory and prints its UUID.
        LocalIdentifier localIdentifier = new LocalIdentifier();


        System.out.println("Start test at: " + formatter.format(search));
        System.out.println("LocalIdentifier: " + localIdentifier.getUuid());

        // load the configuration from the arguments
        new ConfigLoader(args);

        CadmsDB database = null;
        try {
            // Each run opens the database with a fresh random UUID.
            database = CadmsDB.open("./testDB/", UUID.randomUUID());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Cleared by any failing step and decides at the end between commit and rollback.
        boolean all_ok = true;

        // insert
        //PICTURE
        PictureFile pp1 = new PictureFile("Test von kai in pic1".getBytes());


        Picture p1 = new Picture(pp1, "label1", "description1", null);
        GeoInformation pig1 = new GeoInformation();
        GeoInformation pig2 = new GeoInformation();
        // Two geo entries are attached, so the size printed after the reload shows how many of
        // them the light load returns.
        p1.addGeoInformation(pig1);
        p1.addGeoInformation(pig2);

        PictureInfo pi = new PictureInfo("label1", "description1");
        pi.addPicture(p1);
        try {
            Integer newPicId1 = database.insertPictureInfo(pi);
            System.out.println("newPicId1: " + newPicId1);
            PictureInfo psmall = database.getPictureInfoLight(newPicId1);

            System.out.println("getPictureVersionCurrent.id: " + psmall.getLatestPicture().getAllGeoInformation().size());
        } catch (Exception e) {
            all_ok = false;
            e.printStackTrace();

        }

        //MAPS
        MapFile mapp1 = new MapFile("Test von kai in mapfile1".getBytes());
        DbMap m1 = new DbMap(mapp1, "testlabel", "testdescr");

        MapInfo mapInfo = new MapInfo("label1", "description1");
        mapInfo.addMap(m1);

        try {

            System.out.println("MapId: " + mapInfo.getMapId());
            MapInfo mapInfotest = database.getMapInfoLight(database.insertMapInfo(mapInfo));
            System.out.println("MapId_: " + mapInfotest.getMapId());
            System.out.println("FileId: " + mapInfotest.getLatestMap().getMapFileId());

            // Loads the map with the next lower id, if one can exist. For a new map id of 5 it
            // reads map 4.
            if (mapInfotest.getMapId() > 1) {
                MapInfo mapInfotest2 = database.getMapInfoLight(mapInfotest.getMapId() - 1);
                System.out.println("map2Id: " + mapInfotest2.getMapId());
            }


        } catch (Exception e) {
            e.printStackTrace();
            all_ok = false;
        }


        if (all_ok) {
            database.commit();
        } else {
            database.rollback();
        }


        database.closeConnection();

        Date searchEnd = new Date();
        System.out.println("Stop test at: " + formatter.format(searchEnd));
    }
}
