package com.beltavio.android.lbs.activities;

import android.util.Log;
import android.util.Xml;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.utils.AppHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps the insurance form values in a map backed by an XML file and mirrors some of them into the
 * app preferences.
 */
public class InsurancePolicy$InsurancePolicyAccess {
	
	private final String logTag = this.getClass().getSimpleName();
	
	// ---------------------------------------
	// settings and parameters
	//
	private final String encoding = "UTF-8";	
	/**
	 * Day first with dots, for example 05.03.2024; parseDate and formatDate both use this pattern.
	 */
	private final String dateFormat = "dd.MM.yyyy";
	
	// ---------------------------------------
	// variables and objects
	//
	private final String fileName = "insuranceData.xml";
	private final String rootElement = "insuranceData";

	/**
	 * Starts as null and is filled by loadFromFile through resetValues, which runs in the
	 * constructor.
	 */
	private Map<String, String> values = null;

	
	/**
	 * Constructor
	 * 
	 */
	public InsurancePolicy$InsurancePolicyAccess() {			
		// load the stored values				
		loadFromFile();
	}

	/*****************************************
	 * private Storage Functions
	 */
	
	private synchronized void resetValues() {
		// Every known tag starts as an empty string, so get returns null only for keys that are
		// not tags.
		values = new HashMap<String, String>();
		for (InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag tag : InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag.values()) {
			values.put(tag.tagKeyString, "");
		}
	}
	
	/**
	 * Load all insurance-data from the local file to the maps
	 */
	synchronized protected void loadFromFile() {
		Log.i(logTag, "parseSavedInsuranceDataFromFile");

		// Reset first so that fields missing from the file end up empty and not holding old
		// values.
		resetValues();

		try {
			FileInputStream fis = new FileInputStream(getDataFile());
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(fis, encoding);

			int eventType = xpp.getEventType();

			String tagName = null;
			String text = null;

			// If next throws, the event type stays the same and the same event is handled again.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					Log.i(logTag, "Found Start document");
					break;
				case XmlPullParser.START_TAG:
					// Only the most recent start tag is tracked; text is stored under it, and the
					// root element is skipped because it is not in the map.
					tagName = xpp.getName();
					
					Log.i(logTag, "Found Start Tag " + tagName);
					break;
				case XmlPullParser.END_TAG:
					String endTagName = xpp.getName();
					Log.i(logTag, "Found End Tag " + endTagName);
					break;
				case XmlPullParser.TEXT:
					text = xpp.getText();
					
					// Only names that are already map keys are stored, so unknown elements in the
					// file are ignored.
					if (values.containsKey(tagName)) {
						Log.i(logTag, "Saving found End Tag " + tagName + " with value " + text);
						// An empty element sends no TEXT event, so its field stays empty after the
						// reset.
						values.put(tagName, text);

						// search for the global-key
						for(InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag tag : InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag.values()) {
							if (tag.tagKeyString.equals(tagName)) {
								// this happens only for the fields where data is stored in both lists
								if (tag.globalUserDataKeyString != null) {
									// save into appPreferences, too							
									AppHelper.putStringPreference(tag.globalUserDataKeyString, text);
								}
								break;
							}
						}
						
					}
					else
						Log.i(logTag, "Found End Tag " + tagName + " with value " + text + " which is not to be used in app");
					
					
					break;
				default:
					break;
				}
				try {
					eventType = xpp.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write all the currently used values to the local data-file
	 */
	synchronized private void saveToFile() {

		try {
			// Opening the stream empties the file before serializing, so a failure later can leave
			// it empty.
			FileOutputStream fos = new FileOutputStream(getDataFile()); 
			
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			
			// Start the root tag				
			serializer.startTag(null, rootElement);
			
			for (InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag tag : InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag.values()) {
				// Start the simple tag
				String tagStr = tag.tagKeyString;
				serializer.startTag(null, tagStr);					
				// Write the value
				String value = values.get(tagStr);
				serializer.text((value != null) ? value : "");					
				// End the simple tag
				serializer.endTag(null, tagStr);
			}
			// End the root tag
			serializer.endTag(null, rootElement);
			
			serializer.endDocument();				
			serializer.flush();		
			
			String dataString = writer.toString();						
			// getBytes uses the platform default charset while the declaration says UTF-8;
			// Android's default is UTF-8.
			fos.write(dataString.getBytes());				
			fos.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the data-file, if the file doesn't exist,
	 * a new file will be created
	 * 
	 * @return reference to the file
	 */
	synchronized private File getDataFile() {
		String dir = getDataDir();
		File pathFile = new File(dir, fileName);
		if (!pathFile.exists()) {
			// Creates any missing folders; an IOException from createNewFile is only printed and
			// the path is still returned.
			pathFile.getParentFile().mkdirs();
			try {
				pathFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pathFile;
	}

	/**
	 * Get the path for the data-dir in which local app-data is saved
	 * @return the path to the storage dir
	 */
	private String getDataDir() {
		// A relative path, resolved against the process working directory unless the config gives
		// an absolute one.
		return ConfigRegistry.getConfig("General").getString("data_store_dir", "Userdata");
	}

	/*********************************************
	 * Insurance-Data Values access 
	 */
	
	/**
	 * Put a given value to the internal data
	 * 
	 * @param key the key to store the value under
	 * @param value the value to store
	 */
	synchronized public void put(String key, String value) {
		// Each put writes the whole file again at once.
		values.put(key, value);
		saveToFile();
	}

	/**
	 * Return the value associated with the given key
	 * 
	 * @param key the key to look up
	 * @return the value associated with the given key, 
	 * 		may also be null if key doesn't exist
	 */
	synchronized public String get(String key) {
		return values.get(key);
	}
	
	/*************************************************
	 * Values validation and data transformation
	 */

	/**
	 * checks if the given time is within the insurance's validity 
	 * 
	 * @param date the time to check
	 * @return true if the date is within the insurance's validity. false otherwise
	 * 		  if any of needed dates cannot be parsed from the stored insurance data, false is returned
	 */
	public boolean isWithinValidity(Calendar date) {
		// null means neither bound could be checked; that case returns false, as does a null date.
		Boolean responseValue = null;
		Calendar validFromDate = parseDate(get(InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag.VALID_FROM_DATE.tagKeyString));
		if (date != null && validFromDate != null) {
			// make the set time equal
			validFromDate.set(Calendar.HOUR_OF_DAY, 0);
			validFromDate.set(Calendar.MINUTE, 0);
			validFromDate.set(Calendar.SECOND, 0);
			// with equal times they'll be within the same day
			boolean isWithinStart = date.after(validFromDate);
			if (responseValue == null)
				responseValue = isWithinStart;
			else if (responseValue && isWithinStart)
				responseValue = true;
			else
				responseValue = false;
		}
		Calendar validToDate = parseDate(get(InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag.VALID_TO_DATE.tagKeyString));
		if (date != null && validToDate != null) {
			// make the set time equal
			validToDate.set(Calendar.HOUR_OF_DAY, 23);
			validToDate.set(Calendar.MINUTE, 59);
			validToDate.set(Calendar.SECOND, 59);
			boolean isWithinEnd = date.before(validToDate);
			if (responseValue == null)
				responseValue = isWithinEnd;
			else if (responseValue && isWithinEnd)
				responseValue = true;
			else
				responseValue = false;
		}
		return (responseValue != null) ? responseValue : false;
	}
	
	/**
	 * Returns null on empty or unparsable input. Parsing is lenient, so for example 32.01.2024
	 * becomes 01.02.2024.
	 */
	public Calendar parseDate(String dateStr) {
		Calendar cal = null;
		try {
			SimpleDateFormat sdfUs = new SimpleDateFormat(dateFormat);	
			Date date = sdfUs.parse(dateStr);
			cal = new GregorianCalendar();
			cal.setTime(date);
		}

		catch (Exception e) {
			Log.i(logTag, "Error parsing dateString '" + dateStr + "'");
		}
		return cal;
	}
	
	/**
	 * Returns null if the calendar is null.
	 */
	public String formatDate(Calendar date) {
		String dateStr = null;
		try {
			Date time = date.getTime();
			
			SimpleDateFormat sdfUs = new SimpleDateFormat(dateFormat);	
			dateStr = sdfUs.format(time);
		}

		catch (Exception e) {
			Log.i(logTag, "Error parsing Date '" + ((date != null) ? date.toString() : "null") + "'");
		}
		return dateStr;
	}		
}
