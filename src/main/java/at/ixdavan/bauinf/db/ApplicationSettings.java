/*
 * Stores typed key/value settings for each application in the application_settings table, keeping
 * each value as text alongside a type id and an application id. The typed load and save methods
 * convert values to and from text. They all go through loadSettingValue or saveSetting, which find
 * a row by key, type and application and then read, update or insert it. The key-only getters and
 * setters use the static currentApplication, so setCurrentApplication must run first.
 * syncMobileAppSettings writes the mobile app's defaults without overwriting stored values, then
 * removes rows that are no longer in that default list.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.util.BooleanSetting;
import at.ixdavan.bauinf.db.util.ColorSetting;
import at.ixdavan.bauinf.db.util.DoubleSetting;
import at.ixdavan.bauinf.db.util.IntegerSetting;
import at.ixdavan.bauinf.db.util.Setting;
import at.ixdavan.bauinf.db.util.StringSetting;
import at.ixdavan.bauinf.utils.TextUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ApplicationSettings {
	private static final Logger logger = Logger.getLogger(ApplicationSettings.class);
	
	/**
	 * Each default is written only when no readable value of the same key and type is stored, so
	 * existing values survive. For integers and doubles, an unparseable stored value also loads as
	 * null and is replaced by the default. The second pass runs after the inserts. It deletes
	 * every stored mobile-app row for which sameAs matches none of the defaults.
	 */
	public static void syncMobileAppSettings(){
		Setting[] settings = MobileAppSettings.getSettings();
		for(Setting setting: settings){
			if(setting.isBoolean()){
				Boolean value = setting.getBoolean();
				putBooleanIfMissing(setting.getKey(), value, ApplicationSettings.APPLICATION.MOBILE_APP);
			}else if(setting.isColor()){
				String value = setting.getColor();
				putColorIfMissing(setting.getKey(), value, ApplicationSettings.APPLICATION.MOBILE_APP);
			}else if(setting.isDouble()){
				Double value = setting.getDouble();
				putDoubleIfMissing(setting.getKey(), value, ApplicationSettings.APPLICATION.MOBILE_APP);
			}else if(setting.isInteger()){
				Integer value = setting.getInteger();
				putIntegerIfMissing(setting.getKey(), value, ApplicationSettings.APPLICATION.MOBILE_APP);
			}else if(setting.isString()){
				String value = setting.getString();
				putStringIfMissing(setting.getKey(), value, ApplicationSettings.APPLICATION.MOBILE_APP);
			}
		}
		//delete entries from database that are not listed in "settings" anymore:
		for (Setting setting : loadSettings(ApplicationSettings.APPLICATION.MOBILE_APP)) {
			if(!matchesAny(setting, settings)){
				deleteSetting(setting.getKey(), setting.getType(), setting.getApplication());
			}
		}
	}
	/**
	 * True when sameAs holds for at least one entry; every entry is checked.
	 */
	private static boolean matchesAny(Setting setting, Setting[] settings){
		boolean matched = false;
		for(Setting s: settings){
			if(setting.sameAs(s)){
				matched = true;
			}
		}return matched;
	}
	/**
	 * The put*IfMissing helpers treat a null load as "absent" and only then save, so a stored
	 * value is never changed here.
	 */
	private static void putStringIfMissing(String key,String value,ApplicationSettings.APPLICATION application){
		if(loadString(key, application)==null){
			saveString(key, value, application);
		}
	}
	private static void putIntegerIfMissing(String key,Integer value,ApplicationSettings.APPLICATION application){
		if(loadInteger(key, application)==null){
			saveInteger(key, value, application);
		}
	}
	private static void putDoubleIfMissing(String key,Double value,ApplicationSettings.APPLICATION application){
		if(loadDouble(key, application)==null){
			saveDouble(key, value, application);
		}
	}
	private static void putColorIfMissing(String key,String value,ApplicationSettings.APPLICATION application){
		if(loadColor(key, application)==null){
			saveColor(key, value, application);
		}
	}
	private static void putBooleanIfMissing(String key,Boolean value,ApplicationSettings.APPLICATION application){
		if(loadBoolean(key, application)==null){
			saveBoolean(key, value, application);
		}
	}
	/**
	 * Shared by all key-only accessors and null until setCurrentApplication runs. While it is
	 * null, loads return null and saves and deletes return false with a logged error.
	 */
	private static ApplicationSettings.APPLICATION currentApplication;
	public static void setCurrentApplication(ApplicationSettings.APPLICATION application){
		currentApplication = application;
	}
	/**
	 * Works as an upsert: an existing row with the same key, type and application has its value
	 * replaced by id, otherwise a new row is inserted. The commit runs only when that single write
	 * succeeded, and the commit result becomes the return value.
	 */
	private static boolean saveSetting(String key,String value,ApplicationSettings.TYPE type,ApplicationSettings.APPLICATION application){
		int id = findSettingId(key, type, application);
		boolean success;
		if(id!=-1){
			success = updateSettingValue(id, value, type);
		}else{
			success = insertSetting(key, value, type, application);
		}
		if(success){
			success = CadmsDB.getInstance().commit();
		}
		return success;
	}
	/**
	 * Matches on both id and type, and reports success only if exactly one row changed. It also
	 * commits itself, so saveSetting then commits a second time.
	 */
	private static boolean updateSettingValue(int id,String value,ApplicationSettings.TYPE type){
		boolean success = true;
		PreparedStatement statement = null;
		try {
			statement = CadmsDB.getInstance().prepare("update application_settings set value = ? WHERE ID = ? and type = ?");
			statement.setString(1, value);
			statement.setInt(2, id);
			statement.setInt(3, type.getIdInDatabase());
			statement.executeUpdate();
			if(statement.getUpdateCount()!=1){
				success = false;
			}
			CadmsDB.getInstance().commit();
		}catch(Exception e){
			logger.error("Exception at updating Application Settings entry!", e);
			success = false;
		}finally{
			CadmsDB.getInstance().closeQuietly(null, statement);
		}return success;
	}

	
	/**
	 * Reports success only if exactly one row was inserted; any exception is logged and yields
	 * false. Committing is left to the caller.
	 */
	private static boolean insertSetting(String key,String value,ApplicationSettings.TYPE type,ApplicationSettings.APPLICATION application){
		boolean success = true;
		PreparedStatement statement = null;
		try {
			statement = CadmsDB.getInstance().prepare("insert into application_settings (key,value,type,application_id) values (?,?,?,?)");
			statement.setString(1, key);
			statement.setString(2, value);
			statement.setInt(3, type.getIdInDatabase());
			statement.setInt(4, application.getIdInDatabase());
			statement.executeUpdate();
			if(statement.getUpdateCount()!=1){
				success = false;
			}
		}catch(Exception e){
			logger.error("Exception at adding Application Settings entry!", e);
			success = false;
		}finally{
			CadmsDB.getInstance().closeQuietly(null, statement);
		}return success;
	}
	private static boolean saveSettingForCurrentApplication(String key,String value,ApplicationSettings.TYPE type){
		boolean success;
		
		if(currentApplication==null){
			logger.error("Current application not set!");
			success = false;
		}else{
			success = saveSetting(key, value,type, currentApplication);
		}return success;
	}
	/**
	 * Returns the id of the first matching row, or -1 when no row matches or application is null.
	 * An SQLException is logged and rethrown wrapped in SqlLoadingException, which must be
	 * unchecked because no throws clause is declared.
	 */
	private static int findSettingId(String key,ApplicationSettings.TYPE type,ApplicationSettings.APPLICATION application){
		int foundIndex = -1;
		ResultSet result = null;
		if(application!=null){
			PreparedStatement statement = null;
			try {
				statement = CadmsDB.getInstance().prepare("select id from application_settings where key = ? and application_id = ? and type = ?");
				statement.setString(1, key);
				statement.setInt(2,application.getIdInDatabase());
				statement.setInt(3, type.getIdInDatabase());
				
				result = statement.executeQuery();
				if(result.next()){
					foundIndex = result.getInt("id");
				}
			} catch (SQLException e) {
				logger.error("Couldn't load value for key "+key+" and application "+currentApplication, e);
				throw new SqlLoadingException(e);
			}finally {
				CadmsDB.getInstance().closeQuietly(result, statement);
			}
		}else{
			logger.error("Application is null!");
		}return foundIndex;
	}
	/**
	 * Returns the raw stored text, or null when no row matches or application is null. SQL
	 * failures are rethrown as SqlLoadingException, as in findSettingId.
	 */
	private static String loadSettingValue(String key,ApplicationSettings.TYPE type,ApplicationSettings.APPLICATION application){
		String result = null;
		if(application==null){
			logger.error("Application is null!");
		}else{
			PreparedStatement statement = null;
			ResultSet r = null;
			try {
				statement = CadmsDB.getInstance().prepare("select value from application_settings where application_id = ? and key = ? and type =?");
				statement.setInt(1, application.getIdInDatabase());
				statement.setString(2, key);
				statement.setInt(3, type.getIdInDatabase());
								
				r = statement.executeQuery();
				if(r.next()){
					result = r.getString("value");
				}
			} catch (SQLException e) {
				logger.error("Couldn't load value for key "+key+" and application "+currentApplication, e);
				throw new SqlLoadingException(e);
			}finally {
				CadmsDB.getInstance().closeQuietly(r, statement);
			}
		}return result;
	}
	
	/**
	 * Builds one Setting per stored row of the application, whatever its type, through
	 * createSetting. When application is null it returns null rather than an empty list.
	 */
	public static List<Setting> loadSettings(ApplicationSettings.APPLICATION application){
		List<Setting> settings = null;
		if(application==null){
			logger.error("Application is null!");
		}else{
			settings = new ArrayList<>();
			PreparedStatement statement = null;
			ResultSet r = null;
			try {
				statement = CadmsDB.getInstance().prepare("select key, value, type from application_settings where application_id = ?");
				statement.setInt(1, application.getIdInDatabase());				
				r = statement.executeQuery();
				while(r.next()){
					settings.add(createSetting(r.getString("key"),r.getString("value"),r.getInt("type"),application));
				}
			} catch (SQLException e) {
				logger.error("Couldn't load values for application "+currentApplication, e);
				throw new SqlLoadingException(e);
			}finally {
				CadmsDB.getInstance().closeQuietly(r, statement);
			}
		}return settings;
	}
	/**
	 * Maps the stored type id to a TYPE and parses the text to match; for example, type 2 with
	 * "0.75" becomes a DoubleSetting holding 0.75. An unknown id is logged and yields null. At
	 * most one branch matches, because the constants differ.
	 */
	private static Setting createSetting(String key,String value, int typeId, ApplicationSettings.APPLICATION application) {
		Setting s = null;
		ApplicationSettings.TYPE type = ApplicationSettings.TYPE.fromIdInDatabase(typeId);
		if(type==null){
			logger.error("Application Setting with key "+key+" has no valid type!");
		}else{
			if(type==ApplicationSettings.TYPE.BOOLEAN){
				s = new BooleanSetting(key, TextUtils.parseBoolean(value), application);
			}else if(type==ApplicationSettings.TYPE.COLOR){
				s = new ColorSetting(key, value, application);
			}if(type==ApplicationSettings.TYPE.DOUBLE){
				s = new DoubleSetting(key, Double.parseDouble(value), application);
			}if(type==ApplicationSettings.TYPE.INTEGER){
				s = new IntegerSetting(key, Integer.parseInt(value), application);
			}if(type==ApplicationSettings.TYPE.STRING){
				s = new StringSetting(key, value, application);
			}
		}return s;
	}
	private static String loadSettingValueForCurrentApplication(String key,ApplicationSettings.TYPE type){
		return loadSettingValue(key, type,currentApplication);
	}
	
	
	/**
	 * returns the boolean value stored for the current application.
	 * 
	 * @param key - the key of the "setting"
	 * @return the stored value, or null if there is none
	 */
	public static Boolean getBoolean(String key){
		// The key-only getters read from currentApplication and return null when nothing readable
		// is stored or no application is set.
		return loadBoolean(key,currentApplication);
	}
	/**
	 * sets a boolean value for the current application.
	 * 
	 * @param key - key of the "setting"
	 * @param value
	 * @return whether the key has been saved successfully
	 */
	public static boolean setBoolean(String key, boolean value){
		return saveBoolean(key, value,currentApplication);
	}
	/**
	 * sets a color for the current application
	 * @param key
	 * @param value
	 * @return whether the key has been saved successfully
	 */
	public static boolean setColor(String key,String value){
		return ApplicationSettings.saveColor(key, value, currentApplication);
	}
	/**
	 * 
	 * @param key
	 * @return the color stored for the current application, or null if there is none
	 */
	public static String getColor(String key){
		return loadColor(key, currentApplication);
	}
	/**
	 * sets a String value for the current application
	 * @param key
	 * @param value
	 * @return whether the key has been saved successfully
	 */
	public static boolean setString(String key,String value){
		return saveString(key, value, currentApplication);
	}
	public static String getString(String key){
		return loadSettingValue(key, ApplicationSettings.TYPE.STRING, currentApplication);
	}
	public static Integer getInteger(String key){
		return loadInteger(key, currentApplication);
	}
	public static Double getDouble(String key){
		return loadDouble(key, currentApplication);
	}
	/**
	 * sets an integer value for the current application
	 * @param key
	 * @param value
	 * @return whether the key has been saved successfully
	 */
	public static boolean setInteger(String key,int value){
		return ApplicationSettings.saveInteger(key, value, currentApplication);
	}
	/**
	 * sets a double value for the current application
	 * @param key
	 * @param value
	 * @return whether the key has been saved successfully
	 */
	public static boolean setDouble(String key,double value){
		return ApplicationSettings.saveDouble(key, value, currentApplication);
	}
	/**
	 * Returns null when no row exists; otherwise the text is passed through
	 * TextUtils.parseBooleanOrNull.
	 */
	public static Boolean loadBoolean(String key,ApplicationSettings.APPLICATION application){
		String val = loadSettingValue(key, ApplicationSettings.TYPE.BOOLEAN, application);
		return val == null ? null : TextUtils.parseBooleanOrNull(val);
	}
	/**
	 * Stores the text "true" or "false" produced by Boolean.toString.
	 */
	public static boolean saveBoolean(String key,boolean value,ApplicationSettings.APPLICATION application){
		return saveSetting(key, Boolean.toString(value), ApplicationSettings.TYPE.BOOLEAN, application);
	}
	public static boolean saveColor(String key,String value,ApplicationSettings.APPLICATION application){
		return ApplicationSettings.saveSetting(key, value, ApplicationSettings.TYPE.COLOR, application);
	}
	public static String loadColor(String key,ApplicationSettings.APPLICATION application){
		return loadSettingValue(key, ApplicationSettings.TYPE.COLOR, application);
	}
	public static boolean saveString(String key,String value,ApplicationSettings.APPLICATION application){
		return saveSetting(key, value, ApplicationSettings.TYPE.STRING, application);
	}
	public static String loadString(String key,ApplicationSettings.APPLICATION application){
		return loadSettingValue(key, ApplicationSettings.TYPE.STRING, application);
	}
	/**
	 * Integer.parseInt(null) throws NumberFormatException, so both a missing row and non-integer
	 * text end in the empty catch and return null. For example, "12" gives 12 and "12.5" gives
	 * null.
	 */
	public static Integer loadInteger(String key,ApplicationSettings.APPLICATION application){
		Integer r = null;
		try{
			r = Integer.parseInt(loadSettingValue(key, ApplicationSettings.TYPE.INTEGER, application));
		}catch(Exception e){}
		return r;
	}
	public static Double loadDouble(String key,ApplicationSettings.APPLICATION application){
		Double r = null;
		try{
			r = Double.parseDouble(loadSettingValue(key, ApplicationSettings.TYPE.DOUBLE, application));
		}catch(Exception e){}
		return r;
	}
	/**
	 * Values are stored as decimal text; for example, 42 becomes "42" and the double 1.5 becomes
	 * "1.5".
	 */
	public static boolean saveInteger(String key,int value,ApplicationSettings.APPLICATION application){
		return saveSetting(key, Integer.toString(value), ApplicationSettings.TYPE.INTEGER, application);
	}
	public static boolean saveDouble(String key,double value,ApplicationSettings.APPLICATION application){
		return saveSetting(key, Double.toString(value), ApplicationSettings.TYPE.DOUBLE, application);
	}
	/**
	 * Removes the row found by key, type and application, and commits only when exactly one row
	 * was deleted. Returns false when application is null, when no row is found or on any
	 * exception.
	 */
	public static boolean deleteSetting(String key,ApplicationSettings.TYPE type,ApplicationSettings.APPLICATION application){
		boolean success = true;
		if(application==null){
			logger.error("Aapplication not set!");
			success = false;
		}else{
			int id = findSettingId(key, type, application);
			if(id > 0) {
				PreparedStatement statement = null;
				try {
					statement = CadmsDB.getInstance().prepare("DELETE FROM application_settings where id = ?");
					statement.setLong(1, id);
					
					statement.executeUpdate();
					if(statement.getUpdateCount()!=1) success = false;
				} catch(Exception e){
					logger.error("Exception at deleting Application Settings entry!", e);
					success = false;
				} finally {
					CadmsDB.getInstance().closeQuietly(null, statement);
				}
				
				if(success){
					success = CadmsDB.getInstance().commit();
				}
			}else{
				// nothing stored for this key
				success = false;
			}
		}
		
		
		return success;
	}
	
	public static boolean deleteSettingForCurrentApplication(String key,ApplicationSettings.TYPE type){
		return deleteSetting(key, type, currentApplication);
	}

	/**
	 * The ids are persisted in the type column, so renumbering a constant changes how rows already
	 * stored are read. fromIdInDatabase searches linearly and returns null for an unknown id; for
	 * example, 4 gives COLOR and 7 gives null.
	 */
	public enum TYPE {
		BOOLEAN(0),INTEGER(1),DOUBLE(2),STRING(3),COLOR(4);
		private final int idInDatabase;
		private TYPE(int idInDatabase){
			this.idInDatabase = idInDatabase;
		}
		public int getIdInDatabase(){
			return idInDatabase;
		}
		public static TYPE fromIdInDatabase(int id){
			for(TYPE type: values()){
				if(type.idInDatabase==id){
					return type;
				}
			}return null;
		}
	}

	/**
	 * The ids are persisted in the application_id column, so the same caution about renumbering
	 * applies.
	 */
	public enum APPLICATION {
		GENERAL(0),LBS_EDITOR(1),IPS_EDITOR(2),MOBILE_APP(3);
		private final int idInDatabase;
		private APPLICATION(int idInDatabase){
			this.idInDatabase = idInDatabase;
		}
		public int getIdInDatabase(){
			return idInDatabase;
		}
	}
}
