package at.ixdavan.bauinf.db;

/**
 * The database ids are stored in application_id; changing a number disconnects rows that were
 * already saved.
 */
public enum ApplicationSettings$APPLICATION {
	GENERAL(0),LBS_EDITOR(1),IPS_EDITOR(2),MOBILE_APP(3);
	private final int idInDatabase;
	private ApplicationSettings$APPLICATION(int idInDatabase){
		this.idInDatabase = idInDatabase;
	}
	public int getIdInDatabase(){
		return idInDatabase;
	}
}
