package at.ixdavan.bauinf.db;

/**
 * The ids are stored in the type column and resolved by fromIdInDatabase, so existing numbers must
 * stay unique and unchanged.
 */
public enum ApplicationSettings$TYPE {
	BOOLEAN(0),INTEGER(1),DOUBLE(2),STRING(3),COLOR(4);
	private final int idInDatabase;
	private ApplicationSettings$TYPE(int idInDatabase){
		this.idInDatabase = idInDatabase;
	}
	public int getIdInDatabase(){
		return idInDatabase;
	}
	/**
	 * Returns null for an id no constant uses; createSetting logs this and skips the row.
	 */
	public static ApplicationSettings$TYPE fromIdInDatabase(int id){
		for(ApplicationSettings$TYPE type: values()){
			if(type.idInDatabase==id){
				return type;
			}
		}return null;
	}
}
