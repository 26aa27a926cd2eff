/*
 * Exercises the CadmsDB layer end to end against a database directory under the working directory.
 * It inserts and reloads picture and map records and merges two records of each kind. It equalizes
 * identity and location stores through the merger classes, round-trips a location store through
 * ObjectSerializer and finally commits. Every step runs inside one try block, so the first
 * exception skips all later steps, the commit included, while the closing banner always prints.
 * Results are only printed, never asserted, so a run is judged by reading the console output.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * <h1>CadmsDB API</h1>
 * 
 * Here, you can test or simulate the CadmsDB Interface.
 * 
 */
public class DbTestRunner {
  /** Let's run some tests */
  public static void main(String[] args) {
    // Constructed before the database is opened and not kept; only the effect of building it from
    // the command-line arguments matters here.
    new at.ixdavan.bauinf.io.ConfigLoader(args);

    try {
      // CadmsDB initialization
      UUID id = UUID.randomUUID();
      // A new random UUID is passed on every run, so no two runs open the store with the same id.
      CadmsDB db = CadmsDB.open("./testDB/", id);

      // //////////////////////////////// Pictures Test //////////////////////////////////
      System.out.println("------------------------ Test Picture synchronisation --------");
      // ---- Create Objects -------
      PictureFile pf = new PictureFile("Test von tester in pic1".getBytes());
      // Two GeoInformation entries are attached so that the size printed after reloading shows
      // whether both were persisted with the picture.
      Picture p = new Picture(pf, "label1", "description1", null);
      GeoInformation geo = new GeoInformation();
      GeoInformation geo2 = new GeoInformation();
      p.addGeoInformation(geo);
      p.addGeoInformation(geo2);

      PictureInfo pi = new PictureInfo("label1", "description1");
      pi.addPicture(p);

      // insertPictureInfo returns the id of the new record, and the record is then read back
      // through the database rather than taken from the in-memory object.
      Integer newPicId1 = db.insertPictureInfo(pi);
      System.out.println("newPicId1: " + newPicId1);
      PictureInfo pi1 = db.getPictureInfo(newPicId1);
      System.out.println("getPictureVersionCurrent.id: "+pi1.getLatestPicture().getAllGeoInformation().size());
      // Lets time pass so that the second picture record is created later than the first before
      // the two are merged.
      Thread.sleep(200);
      //////////////////////////////////////////////////////////////
 

      PictureFile pf2 = new PictureFile("Test von tester in pic2".getBytes());
      Picture p2 = new Picture(pf2, "label2", "description2", null);
      GeoInformation geo2a = new GeoInformation();
      GeoInformation geo2b = new GeoInformation();
      p2.addGeoInformation(geo2a);
      p2.addGeoInformation(geo2b);

      PictureInfo pi2 = new PictureInfo("label2", "description2");
      pi2.addPicture(p2);

      Integer newPicId2 = db.insertPictureInfo(pi2);
      System.out.println("newPicId2: " + newPicId2);
      PictureInfo pi2a = db.getPictureInfo(newPicId2);
      System.out.println("getPictureVersionCurrent.id: "+pi2a.getLatestPicture().getAllGeoInformation().size());
	    
	  //////////////////////////////////////////////////////////////
	  // ---merge a picture info
	    PictureMerge merge = new PictureMerge(pi1, pi2a);
	  	if (merge != null) {
			  // The merged record is built from the two reloaded records; its label, description
			  // and version numbers are printed so that the merge outcome can be read off the
			  // console.
			  PictureInfo picinfo = merge.getResult();
		    System.out.println("Label_merged: " + picinfo.getLabel());
		    System.out.println("Desc_merged: " + picinfo.getDescription());
		    for (Picture p3 : picinfo.getPictureVersions()) {
		      System.out.println("  -- Version: " + p3.getVersionNumber());
		    }
		    // No database call follows for the merged object, so this description change stays in
		    // memory only.
		    picinfo.setDescription("New Version: " + picinfo.getDescription());
	  	}
      
      //////////////////////////////////////////////////////////////

      //////////////////////////////////////////////////////////////////
      System.out.println("------------------------ Test Map synchronisation --------");
      // /////Map tests : create maps and merge  /////////////////////////
      MapFile mf = new MapFile("Test sync test 1".getBytes());
      DbMap map1 = new DbMap(mf, "testlabel_sync_1", "testdescr");
      MapInfo info1 = new MapInfo("sync label 1.", "sync description1");
      info1.addMap(map1);
      // Like insertPictureInfo, this returns the new id, which drives the light and the full
      // reload below.
      Integer mapId1 = db.insertMapInfo(info1);
      // The light load only supplies the id and the latest map file id; the full getMapInfo load
      // is done only when that id is positive.
      MapInfo mi1 = db.getMapInfoLight(mapId1);
      System.out.println("1.MapId_: "+mi1.getMapId());
      System.out.println("1.FileId: "+mi1.getLatestMap().getMapFileId());
      MapInfo map11 = null;
      // A non-positive id leaves map11 null, and the null checks further down print that case.
      if (mi1.getMapId() > 0) {
        map11 = db.getMapInfo(mi1.getMapId());
        System.out.println("map11.getLabel(): "+map11.getLabel());
      }
      Thread.sleep(200); // new date for modified
      // /////////////////////
      MapFile mf2 = new MapFile("Test sync test 2".getBytes());
      DbMap map2 = new DbMap(mf2, "testlabel_sync_2", "testdescr");
      MapFile mf3 = new MapFile("Test sync test 3".getBytes());
      DbMap map3 = new DbMap(mf3, "testlabel_sync_3", "testdescr");
      MapInfo info2 = new MapInfo("sync label 2.", "sync description1");
      info2.addMap(map2);
      // This record carries two map versions while the first carries one, so the merge below
      // combines records with different version counts.
      info2.addMap(map3);

      Integer mapId2 = db.insertMapInfo(info2);
      MapInfo mi2 = db.getMapInfoLight(mapId2);
      MapInfo map22 = null;
      System.out.println("2.MapId_: "+mi2.getMapId());
      System.out.println("2.FileId: "+mi2.getLatestMap().getMapFileId());
      if (mi2.getMapId() > 0) {
        map22 = db.getMapInfo(mi2.getMapId());
        System.out.println("map22.getLabel(): "+map22.getLabel());
      }
      //////////////////////////////////////////////////////////////
      if (map11==null) System.out.println("map11 is null");
      if (map22==null) System.out.println("map22 is null");
      // ---merge a map info
      MapMerge mmerge = new MapMerge(map11, map22);
      if (mmerge != null) {
        // Same inspection as for pictures: the label, the description and every version number of
        // the merged map record are printed.
        MapInfo map_MergeInfo = mmerge.getResult();
        System.out.println("..Label_merged: " + map_MergeInfo.getLabel());
        System.out.println("..Desc_merged: " + map_MergeInfo.getDescription());
        System.out.println("test");
        for (DbMap m1 : map_MergeInfo.getMapVersions()) {
          System.out.println("  -- Version: " + m1.getVersionNumber());
        }
        map_MergeInfo.setDescription("New Version: " + map_MergeInfo.getDescription());
      }
      //////////////////////////////////////////////////////////////
      
//--------------------------------------------------------------------
      System.out.println("------------------------ Test Identity synchronisation --------");
      Identity myIdentity = null;
      // The result is dereferenced at once, so a missing current identity ends the run here with
      // an exception that is caught below.
      myIdentity = db.loadCurrentIdentity();
      System.out.println("My Identity: " + myIdentity.getLabel() + ", " + myIdentity.getTypeLabel());
            //equalize stores and check results
      Date d = new Date();
      
      // A random UUID and the current time make this identity match nothing already stored.
      Identity i3 = new Identity(UUID.randomUUID(), "label", "description", d, null, "typeLabel",
          "typeDescription");
      IdentityStore is1 = db.loadAllIdentities();
      IdentityStore is2 = db.loadAllIdentities();
      // Only is2 gets the new identity. The merger's first pass copies it into is1, and its second
      // pass then finds it there, so one synced identity is expected when both loads return equal
      // entries.
      is2.storeIdentity(i3); 
      for (Map.Entry<UUID, Identity> i : is1.getIdentities().entrySet()) {
        Identity result = i.getValue();
        System.out.println("Stored identity: " + result.getLabel());
      }
    IdentityMerger merge3 = new IdentityMerger(is1, is2);
      System.out.println("Synced identities: " + merge3.getTotalAdded());
      Identity i4 = new Identity(UUID.randomUUID(), "Test-", "Test-", d, null, "Person2",
          "Person2");
      
      //--------------------------------------------------------------------
      System.out.println("------------------------ Test Location synchronisation (merge Objects) --------");
      LocationStore ls1 = db.loadAllLocations();
      LocationStore ls2 = db.loadAllLocations();
      // The saved location is added to ls2 only. ls1 was loaded before the save, so the merger
      // should report one added location, held in its own result store while ls1 itself stays
      // unchanged.
      Location l = db.saveLocation(new Location(null, "label", "description",1, null, null, null, null, null));
      ls2.add(l);

      for (Location loc : ls1.getLocations()) {
        System.out.println("Stored location: " + loc.getLabel());
      }
      LocationMerger merge2 = new LocationMerger(ls1, ls2);
      System.out.println("Synced locations: " + merge2.getTotalAdded());
      
      // //////////////////////
      LocationStore sl1 = db.loadLocationStore(db.getLocationWith(1, true));
      for (Location loc : sl1.getLocations()) {
        System.out.println("LocStore Location: " + loc.getId());
        for(MapInfo mi : loc.getMaps()){
        }
        for(PictureInfo mi : loc.getPictures()){
        }
      }
      //--------------------------------------------------------------------
      
      System.out.println("------------------------ Test Serialization --------");
      Identity myIdent = db.loadCurrentIdentity();
      // Serializing and deserializing produces a separate object graph; walking each map's
      // location list shows whether the links from maps back to locations survive the round trip.
      byte[] ser = ObjectSerializer.serialize(sl1);
      LocationStore sl11 = (LocationStore) ObjectSerializer.deserialize(ser);
      for (Location loc : sl11.getLocations()) {
        System.out.println("LocationName: " + loc.getId());
        for (MapInfo mi : loc.getMaps()) {
          System.out.println("  -- MapName: " + mi.getMapId());
          for (Location loc2 : mi.getLocationList()) {
            System.out.println("  --  -- LocationName: " + loc2.getId());
          }
        }
      }

      
      // ---- Commit
      db.commit();
      
      // Only a banner; no thread or network synchronisation runs after it.
      System.out.println("------------------------ Test synchronisation (Threads & Network) --------");

    } catch (Exception e) {
      // The stack trace is printed and control falls through to the final banner; on this path the
      // database is neither committed nor explicitly rolled back.
      e.printStackTrace();
    }
 
    System.out.println("------------------------ ENDE des Tests -------------------------");
  }

}
