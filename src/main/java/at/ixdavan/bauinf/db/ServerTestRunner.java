/*
 * Runs a scripted server-side sync test. runServerScenario fills the database with the same tree
 * shape as the client scenario, with server labels. main additionally records two five-point
 * tracks on map 1, commits, and then starts a SyncServer on port 2972. updateSyncedItems edits
 * records by fixed ids to produce changes for a later sync. The CadmsDB and ServerSocket passed to
 * the constructor are shared by all methods.
 */
package at.ixdavan.bauinf.db;

import java.net.ServerSocket;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ServerTestRunner {

	private CadmsDB db = null;
	private ServerSocket serverSocket = null;
	private Integer port = 2972;

	public ServerTestRunner(CadmsDB theDb, ServerSocket theSocket){
		db = theDb;
		serverSocket = theSocket;
	}
	
	//TEST SERVER
	public void startAcceptThread(){
		SyncServer server = new SyncServer(db, serverSocket);
		server.start();
	}
	
	/**
	 * Creates root lc1 at level 1, children lc2 and lc4 at level 2, and lc6 at level 3 under lc4.
	 * Picture sets are linked to lc2, lc4 and lc6, map sets to lc2 and lc4. One commit at the end
	 * makes everything visible together.
	 */
	public void runServerScenario() throws InterruptedException, SQLException{
		// Haupt Location
		Location lc1 = new Location(null, "Haupt-Location am Server", "Server ", 1, null, null, null, null, null);
		// The parent id for lc2 and lc4 comes from this returned Location, since lc1 was
		// constructed with null as its first argument.
		Location l1 = db.saveLocation(lc1);
		Thread.sleep(10);
				
		// 1. unterordnung
		Location lc2 = new Location(null, "1. Unter-Location am Server", "Server ", 2, null, null, null, null, null);
		lc2.addParent(l1.getId());
		db.saveLocation(lc2);
		Thread.sleep(10);
		
		// 2. unterordnung
		Location lc4 = new Location(null, "2. Unter-Location am Server", "Server ", 2, null, null, null, null, null);
		lc4.addParent(l1.getId());
		Location l2c4 = db.saveLocation(lc4);
		Thread.sleep(10);
		
		// 1. unter-unterordnung
		Location lc6 = new Location(null, "1. Unter-Unter-Location am Server", "Server ", 3, null, null, null, null, null);
		// lc6 is attached to the saved copy of lc4, giving the three-level depth.
		lc6.addParent(l2c4.getId());
		db.saveLocation(lc6);
		Thread.sleep(10);
		
		//pic set 1:
		PictureFile pf1 = new PictureFile("Test von mira in pic1".getBytes());
		Picture tp1 = new Picture(pf1, "ServerLabel1", "description1", null);
		GeoInformation geo11 = new GeoInformation();
		GeoInformation geo12 = new GeoInformation();
		tp1.addGeoInformation(geo11);
		tp1.addGeoInformation(geo12);
		PictureInfo pi1 = new PictureInfo("ServerLabel1", "description1");
		pi1.addPicture(tp1);
			
		//pic set 1 stored to location lc2:
		Integer piSetId1 = db.insertPictureInfo(pi1);
		PictureInfo pi1WithId = db.getPictureInfo(piSetId1);
		db.linkPictureInfoToLocation(pi1WithId, lc2);
		Thread.sleep(10);
		
		//pic set 2:
		PictureFile pf2 = new PictureFile("Test von mira in pic2".getBytes());
		Picture tp2 = new Picture(pf2, "ServerLabel2", "description2", null);
		GeoInformation geo21 = new GeoInformation();
		GeoInformation geo22 = new GeoInformation();
		tp2.addGeoInformation(geo21);
		tp2.addGeoInformation(geo22);
		PictureInfo pi2 = new PictureInfo("ServerLabel2", "description2");
		pi2.addPicture(tp2);
			
		//pic set 2 stored to location lc4:
		Integer piSetId2 = db.insertPictureInfo(pi2);
		PictureInfo pi2WithId = db.getPictureInfo(piSetId2);
		db.linkPictureInfoToLocation(pi2WithId, lc4);
		Thread.sleep(10);
				
		//pic set 3:
		PictureFile pf3 = new PictureFile("Test von mira in pic33".getBytes());
		Picture tp3 = new Picture(pf3, "ServerLabel3", "description3", null);
		GeoInformation geo31 = new GeoInformation();
		GeoInformation geo32 = new GeoInformation();
		tp3.addGeoInformation(geo31);
		tp3.addGeoInformation(geo32);
		PictureInfo pi3 = new PictureInfo("ServerLabel3", "description3");
		pi3.addPicture(tp3);
			
		//pic set 3 stored to location lc6:
		Integer piSetId3 = db.insertPictureInfo(pi3);
		PictureInfo pi3WithId = db.getPictureInfo(piSetId3);
		db.linkPictureInfoToLocation(pi3WithId, lc6);
		Thread.sleep(10);
		
		//MapInfos:
		//map set 1
		MapFile mf1 = new MapFile("ServerTestSync test 1".getBytes());
	    DbMap map1 = new DbMap(mf1, "testServerLabel_sync_1", "testdescr");
	    
	    MapInfo mi1 = new MapInfo("sync ServerLabel 1.", "sync description1");
		mi1.addMap(map1);
	    
		// getMapInfoLight reloads the inserted map set by its id before it is linked to lc2.
		Integer mapSetId1 = db.insertMapInfo(mi1);
		MapInfo mi1WithId = db.getMapInfoLight(mapSetId1);
		db.linkMapInfoToLocation(mi1WithId, lc2);
		Thread.sleep(10);
		
		//map set 2
		MapFile mf2 = new MapFile("ServerTestSync test 2".getBytes());
	    DbMap map2 = new DbMap(mf2, "testServerLabel_sync_2", "testdescr");
	    
	    MapInfo mi2 = new MapInfo("sync ServerLabel 2.", "sync description2");
		mi2.addMap(map2);
	    
		Integer mapSetId2 = db.insertMapInfo(mi2);
		MapInfo mi2WithId = db.getMapInfoLight(mapSetId2);
		db.linkMapInfoToLocation(mi2WithId, lc4);
		
		Thread.sleep(10);
		db.commit();
		
	}
	
	/**
	 * Relies on fixed ids (picture 1 and 4, map 1, 3 and 2) already existing. Pictures are saved
	 * with savePictureAndCommit, maps with saveMap.
	 */
	public void updateSyncedItems() throws SQLException{
		//pic set 1 stored to location lc2:
		Picture tp1WithId = db.getPicture(1);
		tp1WithId.setDescription("Changed Description - on Server!!");
		db.savePictureAndCommit(tp1WithId);
	
	    // stored to location lc2:
		DbMap map1WithId = db.getMap(1);
		map1WithId.setDescription("Changed Description - on Server!!");
		db.saveMap(map1WithId);
		
		// change existing data for a second update test!!
		PictureFile pf2 = new PictureFile("Test sync test 2 - nummer 2".getBytes());
		Picture tp2 = db.getPicture(4);
		tp2.setPictureFile(pf2);
		
	    db.savePictureAndCommit(tp2);
	    
	    //Update map:
	    MapFile mf1a = new MapFile("Test sync test 2 - nummer 3".getBytes());
	    DbMap map1a = db.getMap(3);
	    map1a.setMapFile(mf1a);
	    db.saveMap(map1a);
	    
	  //Update map3:
	    MapFile mfSet2 = new MapFile("Test sync test 3 - nummer 3a".getBytes());
	    DbMap mapSet2 = db.getMap(2);
	    mapSet2.setMapFile(mfSet2);
	    db.saveMap(mapSet2);
	} 
	
	/**
	 * Uses its own fixed UUID, distinct from the client's, when opening ./testDB/. The listening
	 * port 2972 is bound before the scenario runs.
	 */
	public static void main(String[] args) {
		new at.ixdavan.bauinf.io.ConfigLoader(args);
		CadmsDB db = null;
		ServerSocket serverSocket = null;
		UUID uuid = UUID.fromString("29f91286-f3d7-4561-a4b3-64306245a25c");
		
		System.out.println("Start Server: " + uuid);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		try {
			db = CadmsDB.open("./testDB/", uuid);
			serverSocket = new ServerSocket(2972);
			ServerTestRunner str = new ServerTestRunner(db, serverSocket);
			str.runServerScenario();
			
			// A Track on map 1 with database writing enabled. Map 1 must exist, which the scenario
			// above provides.
			DbMap map = db.getMap(1);
			Track lineCoords = new Track(db,null, map);
			lineCoords.enableDb();
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 1.0, 1.0));
			// The 50 ms pauses give each Position its own new Date() timestamp.
			Thread.sleep(50);
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 2.0, 1.0));
			Thread.sleep(50);
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 2.0, 2.0));
			Thread.sleep(50);
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 3.0, 2.0));
			Thread.sleep(50);
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 3.0, 3.0));
			Thread.sleep(50);
			// Clears the first five positions, then records the same five points again.
			lineCoords.clearPositions();
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 1.0, 1.0));
			Thread.sleep(50);
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 2.0, 1.0));
			Thread.sleep(50);
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 2.0, 2.0));
			Thread.sleep(50);
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 3.0, 2.0));
			Thread.sleep(50);
			lineCoords.savePosition(new Position(new Date(),null, uuid, 1.0, 3.0, 3.0));
			Thread.sleep(50);
			
			// Everything is committed before the accept thread starts, so synchronising peers see
			// the complete data set.
			db.commit();
			str.startAcceptThread();
		} catch (Exception e) {
			System.out.println(df.format(new Date()));
			e.printStackTrace();
		}
		
		// Printed right after the accept thread is started, not when serving ends.
		System.out.println("Stop Server: " + df.format(new Date()));
		System.out.println("Stop Server: " + uuid);
	}
}
