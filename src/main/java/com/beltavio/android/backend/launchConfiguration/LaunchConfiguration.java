package com.beltavio.android.backend.launchConfiguration;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;
import org.xmlpull.v1.XmlPullParser;

import com.beltavio.android.backend.RawResources;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;

/**
 * Provides access to the launcher screen configuration files.
 */
public class LaunchConfiguration {

	/**
	 * Tag for logging
	 */
	private final static String TAG = LaunchConfiguration.class.getSimpleName();

	/**
	 * XML format for the Screen Configuration
	 */
	public static final Format XML_FORMAT = new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>");

	/**
	 * The matcher for transformers.
	 */
	public final static Matcher MATCHER = new TransformMatcher();

	/**
	 * The name of the current pre-defined configuration file.
	 */
	private static final String PREDEFINED_FILE_NAME = "currentPredefinedSubAppConfiguration.xml";

	/**
	 * The name of the user-defined configuration file.
	 */
	private static final String LOCAL_FILE_NAME = "currentLocalUserSubAppConfiguration.xml";

	/**
	 * Checks which configuration file is most recent and returns it. The file will be copied from defaults, if it does
	 * not exist or is older than the default.
	 *
	 * @return configuration of shortcuts for the multiplexing screen.
	 */
	public static synchronized File getPredefinedConfigFile() {
		// Starts true, so any failure to read or compare the local copy falls back to overwriting
		// it with the default.
		boolean shouldUseDefault = true;
		// the raw resource cannot be accessed as an actual file.
		final InputStream defaultStream = AppHelper.openRawResource(RawResources.default_predefined_subapp_configuration);
		// A default that cannot be parsed throws a RuntimeException out of this method.
		final Date currentDefaultDate = parseLastModified(defaultStream);
		final String localDirPath = AppHelper.getFilesDirectory().getAbsolutePath();
		final File currentConfigFile = new File(localDirPath, PREDEFINED_FILE_NAME);
		if (currentConfigFile.exists()) {
			Log.d(TAG, "Current predefined SubApp configuration exists. Extracting date...");
			InputStream currentConfigStream;
			try {
				currentConfigStream = new FileInputStream(currentConfigFile);
				Date parsedDate = parseLastModified(currentConfigStream);
				// Equal dates keep the local copy; only a strictly older one is replaced. A file
				// without a launcherScreen tag yields null here, and the exception is caught, so
				// the default is used.
				shouldUseDefault = parsedDate.before(currentDefaultDate);
				Log.d(TAG, "Current predefined subapp configuration is" + (shouldUseDefault ? "" : " not") + " older than default configuration.");
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Current predefined subapp configuration does not exist yet.");
		}

		Log.d(TAG, "Using" + (shouldUseDefault ? " default" : " current") + " subapp configuration.");
		if (shouldUseDefault) {
			if (currentConfigFile.exists()) {
				// Deleted first so the copy starts from an empty file.
				currentConfigFile.delete();
			}
			try {
				currentConfigFile.getParentFile().mkdirs();
				currentConfigFile.createNewFile();
				// If the copy fails, the file is still returned, possibly empty or partial.
				DatabaseManager.copyStreamToFile(AppHelper.openRawResource(RawResources.default_predefined_subapp_configuration), 0,
					currentConfigFile);
			} catch (final Exception e1) {
				e1.printStackTrace();
			}
		}
		// Always the same path, whichever source was chosen.
		return currentConfigFile;
	}

	/**
	 * Returns the local user configuration file, creating an empty one if it does not exist.
	 * <p>No default configuration file will be copied, if the file does not exist or cannot be read.
	 *
	 * @return configuration of shortcuts for the multiplexing screen, or null if the file could not be created.
	 */
	public static File getLocalUserConfigFile() {
		final String localDirPath = AppHelper.getFilesDirectory().getAbsolutePath();
		final File localConfigFile = new File(localDirPath, LOCAL_FILE_NAME);
		// Only created when missing; an existing file is returned as it is, even if empty or
		// unreadable.
		if (!localConfigFile.exists()) {
			// creating the file, so that we can add/remove entries later
			localConfigFile.getParentFile().mkdirs();
			try {
				localConfigFile.createNewFile();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Null only when the file could not be created.
		return (localConfigFile.exists()) ? localConfigFile : null;
	}

	/**
	 * Retrieves the lastModified property of the given stream, which is part of the screen configuration.
	 *
	 * @param inputStream to the file.
	 * @return the date of the lastModified property.
	 */
	private static Date parseLastModified(final InputStream inputStream) {
		String parsedAttr = null;
		Date parsedDate = null;
		boolean parsedSuccessfully = false;
		final XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, "UTF-8");

			int parsedEvent = parser.getEventType();
			// Stops at the first launcherScreen start tag; later tags are never read.
			while ((parsedEvent != XmlPullParser.END_DOCUMENT) && !parsedSuccessfully) {
				switch (parsedEvent) {
					case XmlPullParser.START_TAG:
						final String tagName = parser.getName();
						// Case-insensitive, so "LauncherScreen" matches too. Without such a tag
						// the method returns null.
						if (tagName.equalsIgnoreCase("launcherScreen")) {
							parsedAttr = parser.getAttributeValue(null, "lastModified");
							Log.d(TAG, "Found Date lastModified=" + parsedAttr);
							// A lastModified value that does not match DATE_FORMAT throws, and the
							// error is wrapped below.
							parsedDate = DateUtils.parseDate(parsedAttr, new String[] { DateTimeTransform.DATE_FORMAT });
							parsedSuccessfully = true;
						}
						break;
					default:
						break;
				}
				parsedEvent = parser.next();
			}
			// Closed only on the normal path; after an exception the stream is left for the
			// caller.
			inputStream.close();
		} catch (final Exception e) {
			// Parse and IO errors are turned into an unchecked exception, so callers must catch
			// Exception.
			throw new RuntimeException(e);
		}
		return parsedDate;
	}

	/**
	 * Declarations of the screen entry types.
	 */
	public static enum ScreenEntryType implements Transform<ScreenEntryType> {
		// define the types:
		WEBLINK("weblink"),

		INTEGRATED_DATABASE("integratedDatabase"),

		DOWNLOADABLE_DATABASE("downloadableDatabase"),

		IMPORTED_DATABASE("importedDatabase"),

		LOCAL_USER_DATABASE("localUserDatabase"),

		APP_ACTION("appAction");

		ScreenEntryType(String xml) {
			this.xmlString = xml;
		}

		/**
		 * the string value to use when (de-)serializing.
		 */
		public final String xmlString;

		/**
		 * Parse a string to return a ScreenEntryType instance.
		 *
		 * @param xml the XML string received instance.
		 * @return the matching type or null if no type matches.
		 */
		@Override
		public ScreenEntryType read(final String xml) {
			ScreenEntryType result = null;
			for (ScreenEntryType item : ScreenEntryType.values()) {
				// Surrounding whitespace is ignored; a null input throws. An unknown value returns
				// null.
				if (item.xmlString.equals(xml.trim())) {
					result = item;
					break;
				}
			}
			return result;
		}

		/**
		 * Indicate how the given ScreenEntryType should be represented within a serialized string.
		 *
		 * @param type that needs to be serialized.
		 * @return a valid serialized representation of the input.
		 */
		@Override
		public String write(final ScreenEntryType type) {
			// Writes the xmlString, so read(write(t)) returns t.
			return type.xmlString;
		}
	}

	/**
	 * Declarations of the security mode types.
	 */
	public static enum SecurityModeType implements Transform<SecurityModeType> {
		// define the types:
		NONE("none");

		/**
		 * the string value to use when (de-)serializing.
		 */
		public final String xmlString;

		SecurityModeType(String xml) {
			this.xmlString = xml;
		}

		/**
		 * Parse a string to return a SecurityModeType instance.
		 *
		 * @param xml the XML string received instance.
		 * @return the matching type or null if no type matches.
		 */
		@Override
		public SecurityModeType read(final String xml) {
			SecurityModeType result = null;
			for (SecurityModeType item : SecurityModeType.values()) {
				// Same matching rule as ScreenEntryType: trimmed, exact case, null when unknown.
				if (item.xmlString.equals(xml.trim())) {
					result = item;
					break;
				}
			}
			return result;
		}

		/**
		 * Indicate how the given SecurityModeType should be represented within a serialized string.
		 *
		 * @param type that needs to be serialized.
		 * @return a valid serialized representation of the input.
		 */
		@Override
		public String write(final SecurityModeType type) {
			return type.xmlString;
		}
	}

}
