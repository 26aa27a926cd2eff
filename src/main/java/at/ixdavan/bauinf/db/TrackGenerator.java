/*
 * Writes one test track of ten positions into the database. All the work happens in the
 * constructor. main only opens the database in the working directory, runs it and closes the
 * connection.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;

import at.ixdavan.bauinf.utils.UtmCoordinate;

public class TrackGenerator {

	private CadmsDB db = null;
	private Date startDate = null;
	
	public TrackGenerator(CadmsDB theDb){
		LocalIdentifier ludi = new LocalIdentifier(".");
		db = theDb;
		Track lineCoords = null;
		
		for(int i=0; i<10; i++){
			System.out.println("Create new Track");
			// The Track is created only on the first pass; later passes add to the same one.
			if(lineCoords == null){
				lineCoords = new Track(db, null, null);
				lineCoords.enableDb();
				
			}
			Date ds = new Date();
			if(startDate == null){
				startDate = ds;
			}
			
			// Each pass shifts both inputs by i: pass 0 uses 123456.9/1234567.9, pass 9 uses
			// 123465.9/1234576.9. The longitude and latitude derived from them are saved, and each
			// position is committed separately.
			UtmCoordinate cs = new UtmCoordinate(123456.9 + i, 1234567.9 + i, "T", 33);
			lineCoords.savePosition(
					new Position(ds, startDate, ludi.getUuid(), 
							cs.getLongitude(), cs.getLatitude(), 0.0));
			
			db.commit();
		}
	}	
	
	public static void main(String[] args) {

		LocalIdentifier ludi = new LocalIdentifier(".");
		CadmsDB db;
		try {
			db = CadmsDB.open(".", ludi.getUuid());
			TrackGenerator tg = new TrackGenerator(db);
			db.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
