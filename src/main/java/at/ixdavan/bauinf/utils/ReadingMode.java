package at.ixdavan.bauinf.utils;

/**
 * 
 * Source from which the ConfigReader reads property files.
 * 
 */
public enum ReadingMode
{
	/**
	 * FILE is the default when no mode was chosen.
	 */
	FILE,
	LOCAL_JAR,
	STREAM
}
