/*
 * Loads java.util.Properties from one of three sources, chosen by a single shared static instance:
 * a file path, an entry inside a JAR or zip archive, or a class-path resource. readConfigFromJar
 * and readConfigFromStream replace that instance with a new mode, and loadProperties dispatches on
 * whichever mode is current, so the mode call must come before loading. Without either call,
 * getInstance lazily creates a FILE-mode reader. Read failures are logged rather than thrown.
 */
package at.ixdavan.bauinf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 *
 * This class simplifies the reading of property files, for example those located in the resource folder of a jar archive
 * for config files (e.g. log4j.properties).<br><br>
 *
 * <b>Usage example:</b>
 *  <ul>
 *     <li>ConfigReader.readConfigFromJar(PATH_TO_JAR);</li>
 *    <li>Properties p = ConfigReader.loadProperties(CONFIG_JAR_FILE_LOCATION);</li>
 *  </ul>
 *
 */
public class ConfigReader
{
	private static final Logger LOG = Logger.getLogger(ConfigReader.class);
	/**
	 * The last mode call wins, and any earlier jar path is dropped with the old instance.
	 */
	private static ConfigReader instance;

	private ReadingMode mode;

	/*
	 * the JAR file the properties are read from (LOCAL_JAR mode only)
	 */
	private File jarFile;

	private static ConfigReader getInstance()
	{
		// Defaults to FILE mode, where resource locations are file-system paths.
		if(instance == null)
			instance = new ConfigReader();

		return instance;
	}

	public static void readConfigFromJar(String filePath)
	{
		instance = new ConfigReader(ReadingMode.LOCAL_JAR);
		// Only the path is stored; the archive is opened on each load, so a missing file shows up
		// then, as a logged error.
		instance.jarFile = new File(filePath);

		LOG.info("readConfigFromJar( "+ instance.jarFile.getAbsolutePath() + " )");
	}

	public static void readConfigFromStream()
	{
		instance = new ConfigReader(ReadingMode.STREAM);

		LOG.info("read configs from Stream");
	}

	public static boolean isReadingFromJar()
	{
		// May create the default FILE-mode instance as a side effect.
		return getInstance().isLocalJarMode();
	}

	public static Properties loadProperties(String resourceLocation)
	{
		Properties ret = new Properties();
		ConfigReader reader = getInstance();

		// Failed reads give empty Properties, except that the stream loader returns null for a
		// null location.
		if( reader.isLocalJarMode())
		{
			ret = reader.loadPropertiesFromJar(resourceLocation);
		}
		else if (reader.isStreamMode())
		{
			ret = reader.loadPropertiesFromStream(resourceLocation);
		}
		else if (reader.isFileMode())
		{
			ret = reader.loadPropertiesFromFile(resourceLocation);
		}

		return ret;
	}

	/**
	 * 
	 * default constructor
	 *
	 */
	private ConfigReader()
	{
		this(ReadingMode.FILE);
	}
	
	/**
	 * constructor
	 * 
	 * @param mode
	 */
	private ConfigReader(ReadingMode mode)
	{
		super();
		this.setMode(mode);
	}
	
	/**
	 * sets the reading-mode
	 * 
	 * @param mode
	 */
	private void setMode(ReadingMode mode)
	{
		this.mode = mode;
	}

	public boolean isFileMode()
	{
		return this.mode == ReadingMode.FILE;
	}

	public boolean isLocalJarMode()
	{
		return this.mode == ReadingMode.LOCAL_JAR;
	}

	public boolean isStreamMode()
	{
		return this.mode == ReadingMode.STREAM;
	}

	/**
	 *
	 * Loads a Properties from a JAR file
	 *
	 * @param resourceLocation
	 * @return properties
	 */
	private Properties loadPropertiesFromJar(String resourceLocation)
	{
		LOG.info("read properties (" + resourceLocation + ") from JAR " + this.jarFile.getAbsolutePath());

		Properties prop = new Properties();
		try
		{
			// Any exception is caught and logged with its stack trace; prop is returned either
			// way.
			ZipFile zipFile = new ZipFile( this.jarFile);
			InputStream in = zipFile.getInputStream(zipFile.getEntry(resourceLocation));
			prop.load(in);
		}
		catch (Exception e)
		{
			LOG.error("could not read properties (" + resourceLocation + ") from JAR " + this.jarFile.getAbsolutePath(), e);
		}

		return prop;
	}

	private Properties loadPropertiesFromFile(String resourceLocation)
	{
		File propertiesFile = new File(resourceLocation);
		LOG.info("read properties from file "+propertiesFile.getAbsolutePath());

		Properties prop = new Properties();
		try
		{
			// Only IOException is caught, which covers a missing file; its stack trace is not
			// logged.
			FileInputStream input = new FileInputStream(propertiesFile);
			prop.load(input);
		}
		catch (IOException e)
		{
			LOG.error("could not read properties from file "+propertiesFile.getAbsolutePath());
		}

		return prop;
	}

	private Properties loadPropertiesFromStream(String resourceLocation)
	{
		Properties properties = null;

		if(resourceLocation != null)
		{
			// Resolved through this class's class loader; a missing resource gives a null stream,
			// whose failing load is caught below.
			InputStream inputStream = ConfigReader.class.getClassLoader().getResourceAsStream(resourceLocation);
			properties = new Properties();
			try
			{
				properties.load(inputStream);
			}
            catch (Exception e)
            {
                LOG.error("Could not read properties from stream " + resourceLocation, e);
            }
		}
		else
		{
			LOG.error("ConfigReader couldn't read properties from stream - resourcelocation was null");
		}

		return properties;
	}
}
