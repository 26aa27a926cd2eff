/*
 * Runs a scripted client-side sync test against the local CadmsDB. runClientScenario fills the
 * database with a small location tree, three picture sets and two map sets, then commits. main
 * then starts a SynchronizationClient towards localhost. updateSyncedItems edits records by fixed
 * ids and is meant to run after data has already been synchronised. All methods share the one
 * CadmsDB handed to the constructor.
 */
package at.ixdavan.bauinf.db;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ClientTestRunner {

	/**
	 * Single database handle used by every method. It is assigned only in the constructor, so a
	 * null passed there makes every later call fail.
	 */
	private CadmsDB db = null;

	public ClientTestRunner(CadmsDB theDb){
		db = theDb;
	}
	
	//TEST CLIENT
	public void connectToLocalhost(Location location) throws UnknownHostException{
		// Builds a client bound to "localhost" for the given location and calls start(), returning
		// without waiting for it to finish.
		SynchronizationClient client = new SynchronizationClient(db,"localhost", location);
		client.start();
	}
		
	/**
	 * Builds a three-level tree. lc1 is level 1; lc2 and lc4 are level-2 children of it; lc6 is a
	 * level-3 child of lc4. Picture sets go to lc2, lc4 and lc6, and map sets to lc2 and lc4.
	 * Nothing is committed until the final db.commit().
	 */
	public void runClientScenario() throws InterruptedException, SQLException{
		// Haupt Location
		Location lc1 = new Location(null, "Haupt-Location am Client (TestTesttestTestTest)", 
				"Client  (TestTesttestTestTest)", 1, null, null, null, null, null);
		
		// lc1 was built with null as its first argument, so the parent id is read from the
		// Location that saveLocation returns, not from lc1.
		Location l1 = db.saveLocation(lc1);
		// Pauses 10 ms between consecutive writes, so no two saves in the scenario happen in the
		// same instant.
		Thread.sleep(10);
				
		// 1. unterordnung
		Location lc2 = new Location(null, "1. Unter-Location am Client (TestTesttestTestTest)", 
				"Client  (TestTesttestTestTest)", 2, null, null, null, null, null);
		lc2.addParent(l1.getId());
		
		db.saveLocation(lc2);
		Thread.sleep(10);
		// 2. unterordnung
		Location lc4 = new Location(null, "2. Unter-Location am Client (TestTesttestTestTest)", 
				"Client  (TestTesttestTestTest)", 2, null, null, null, null, null);
		lc4.addParent(l1.getId());
		
		Location l2c4 = db.saveLocation(lc4);
		Thread.sleep(10);
		// 1. unter-unterordnung
		Location lc6 = new Location(null, "1. Unter-Unter-Location am Client (TestTesttestTestTest)", 
				"Client  (TestTesttestTestTest)", 3, null, null, null, null, null);
		// The grandchild hangs under the saved copy of lc4 (l2c4), not under lc2.
		lc6.addParent(l2c4.getId());
		
		db.saveLocation(lc6);
		Thread.sleep(10);
		
		//pic set 1:
		PictureFile pf1 = new PictureFile("Test von mira in pic1 (TestTesttestTestTest)".getBytes());
		Picture tp1 = new Picture(pf1, "label1 (TestTesttestTestTest)", "description1 (TestTesttestTestTest)",null);
		GeoInformation geo11 = new GeoInformation();
		GeoInformation geo12 = new GeoInformation();
		tp1.addGeoInformation(geo11);
		tp1.addGeoInformation(geo12);
		PictureInfo pi1 = new PictureInfo("label1 (TestTesttestTestTest)", "description1 (TestTesttestTestTest)");
		pi1.addPicture(tp1);
			
		//pic set 1 stored to location lc2:
		Integer piSetId1 = db.insertPictureInfo(pi1);
		PictureInfo pi1WithId = db.getPictureInfo(piSetId1);
		db.linkPictureInfoToLocation(pi1WithId, lc2);
		Thread.sleep(10);
		
		//pic set 2:
		PictureFile pf2 = new PictureFile("Test von mira in pic2 (TestTesttestTestTest)".getBytes());
		Picture tp2 = new Picture(pf2, "label2 (TestTesttestTestTest)", "description2 (TestTesttestTestTest)", null);
		GeoInformation geo21 = new GeoInformation();
		GeoInformation geo22 = new GeoInformation();
		tp2.addGeoInformation(geo21);
		tp2.addGeoInformation(geo22);
		PictureInfo pi2 = new PictureInfo("label2 (TestTesttestTestTest)", "description2 (TestTesttestTestTest)");
		pi2.addPicture(tp2);
			
		//pic set 2 stored to location lc4:
		Integer piSetId2 = db.insertPictureInfo(pi2);
		PictureInfo pi2WithId = db.getPictureInfo(piSetId2);
		db.linkPictureInfoToLocation(pi2WithId, lc4);
		Thread.sleep(10);
				
		//pic set 3:
		PictureFile pf3 = new PictureFile("Test von mira in pic3 (TestTesttestTestTest)".getBytes());
		Picture tp3 = new Picture(pf3, "label3 (TestTesttestTestTest)", "description3 (TestTesttestTestTest)", null);
		GeoInformation geo31 = new GeoInformation();
		GeoInformation geo32 = new GeoInformation();
		tp3.addGeoInformation(geo31);
		tp3.addGeoInformation(geo32);
		PictureInfo pi3 = new PictureInfo("label3 (TestTesttestTestTest)", "description3 (TestTesttestTestTest)");
		pi3.addPicture(tp3);
			
		//pic set 3 stored to location lc6:
		Integer piSetId3 = db.insertPictureInfo(pi3);
		PictureInfo pi3WithId = db.getPictureInfo(piSetId3);
		db.linkPictureInfoToLocation(pi3WithId, lc6);
		Thread.sleep(10);
		
		//MapInfos:
		//map set 1
		MapFile mf1 = new MapFile("Test sync test 1 (TestTesttestTestTest)".getBytes());
	    DbMap map1 = new DbMap(mf1, "testlabel_sync_1 (TestTesttestTestTest)", "testdescr (TestTesttestTestTest)");
	    
	    MapInfo mi1 = new MapInfo("sync label 1. (TestTesttestTestTest)", "sync description1 (TestTesttestTestTest)");
		mi1.addMap(map1);
	    
		// Same pattern as the picture sets: insert, reload by the returned id through
		// getMapInfoLight, then link the reloaded object.
		Integer mapSetId1 = db.insertMapInfo(mi1);
		MapInfo mi1WithId = db.getMapInfoLight(mapSetId1);
		db.linkMapInfoToLocation(mi1WithId, lc2);
		Thread.sleep(10);
		
		//map set 2
		MapFile mf2 = new MapFile("Test sync test 2 (TestTesttestTestTest)".getBytes());
	    DbMap map2 = new DbMap(mf2, "testlabel_sync_2", "testdescr (TestTesttestTestTest)");
	    
	    MapInfo mi2 = new MapInfo("sync label 2. (TestTesttestTestTest)", "sync description2 (TestTesttestTestTest)");
		mi2.addMap(map2);
	    
		Integer mapSetId2 = db.insertMapInfo(mi2);
		MapInfo mi2WithId = db.getMapInfoLight(mapSetId2);
		db.linkMapInfoToLocation(mi2WithId, lc4);
		Thread.sleep(10);
		
		// Commits all locations, picture sets, map sets and links of the scenario in one step.
		db.commit();
	}
	
	/**
	 * Uses hard-coded ids (picture 4 and 1, map 3 and 1), so these rows must already exist, for
	 * example from an earlier sync. Otherwise the getters' results are used directly.
	 */
	public void updateSyncedItems() throws SQLException{
		//pic set 1 stored to location lc2:
		Picture tp1WithId = db.getPicture(4);
		tp1WithId.setDescription("Changed Description - on Client!!");
		db.savePictureAndCommit(tp1WithId);
	
	    // stored to location lc2:
		DbMap map1WithId = db.getMap(3);
		map1WithId.setDescription("Changed Description - on Client!!");
		db.saveMap(map1WithId);
		
		// change existing data for a first update test!!
	   //pic set 1 stored to location lc2:
		PictureFile pf2 = new PictureFile("Test sync test 2 - nummer 2a".getBytes());
		Picture tp2 = db.getPicture(1);
		tp2.setPictureFile(pf2);
			
	    db.savePictureAndCommit(tp2);

	    //Update map1:
	    MapFile mf2 = new MapFile("Test sync test 2 - nummer 2".getBytes());
	    DbMap map1b = db.getMap(1);
	    map1b.setMapFile(mf2);
	    db.saveMap(map1b);
	} 
	
	/**
	 * ConfigLoader is constructed first, before the database is opened. The fixed UUID identifies
	 * this client when CadmsDB.open opens ./testDB/.
	 */
	public static void main(String[] args) {
		new at.ixdavan.bauinf.io.ConfigLoader(args);
		CadmsDB db = null;
		UUID uuid = UUID.fromString("d52ef911-98fd-4a68-b291-1bebf89603c2");
		
		System.out.println("Start Client: " + uuid);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		try {
			db = CadmsDB.open("./testDB/", uuid);
			ClientTestRunner ctr = new ClientTestRunner(db);
			ctr.runClientScenario();
			// A freshly constructed, empty Location is what the sync client receives here.
			ctr.connectToLocalhost(new Location());
		} catch (Exception e) {
			System.out.println(df.format(new Date()));
			e.printStackTrace();
		}
		// Printed whether or not an exception occurred, and possibly while the started client is
		// still running.
		System.out.println("Stop Client: " + df.format(new Date()));
		System.out.println("Stop Client: " + uuid);
	}
}
