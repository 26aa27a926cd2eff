/*
 * Recognizes QR code text as a geo location, a direction between two points or a web address, and
 * extracts coordinates and query text from the first two kinds. Each check compiles its regular
 * expression anew and uses matches(), so the whole string must fit the pattern. detectType tries
 * geo, then dir, then the web pattern, and stops at the first match.
 */
package com.beltavio.android.backend.util;

import android.util.Log;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QrCodeParser
{
	private static final String NUMBER_REGEX = "(-?\\d+(?:\\.\\d*)?)";
	/**
	 * Three comma-separated numbers, each an optional minus sign, digits and an optional fraction,
	 * for example 48.2, 16.37,0; spaces are allowed after the commas.
	 */
	private static final String COORDINATES_REGEX = "(-?\\d+(?:\\.\\d*)?),\\s*(-?\\d+(?:\\.\\d*)?),\\s*(-?\\d+(?:\\.\\d*)?)";
	private static final String QUERY_REGEX = "\\?q=(.*)";
	/**
	 * For example, geo:48.2,16.37,0?q=Office gives groups 48.2, 16.37, 0 and Office.
	 */
	private static final String GEO_REGEX = "geo:" + COORDINATES_REGEX + QUERY_REGEX;
	/**
	 * Groups 1 to 3 hold the first point, 4 to 6 the second point and 7 the query.
	 */
	private static final String DIR_REGEX = "dir:" + COORDINATES_REGEX + ";" + COORDINATES_REGEX + QUERY_REGEX;
	private static final String TAG = QrCodeParser.class.getSimpleName();

	/**
	 * The last character must come from the narrower set, so a URL ending in a dot or a comma does
	 * not match.
	 */
	private static String WEB_URL_REGEX = "^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

	enum CodeType
	{
		LOCATION,
		DIRECTION,
		WEB_URL
	}

	public static boolean isWebUrl(String link)
	{
		CodeType type = detectType(link);
		// Returns false for any text that none of the patterns fit.
		return (type != null) && (type.equals(CodeType.WEB_URL));
	}

	public static boolean isLocationOrDirection(String link)
	{
		CodeType type = detectType(link);
		return (type != null) && (type.equals(CodeType.LOCATION) || type.equals(CodeType.DIRECTION));
	}

	public static CodeType detectType(final String link)
	{
		CodeType type = null;
		Matcher matcher;

		// geo matcher 
		matcher = geoMatcher(link);
		if (matcher.matches()) {
			Log.i(TAG, "Found Location in QR Tag");
			type = CodeType.LOCATION;
		}

		// direction
		else
		{
			matcher = dirMatcher(link);
			if (matcher.matches()) {
				Log.i(TAG, "Found Direction in QR Tag");
				type = CodeType.DIRECTION;
			}
		}

		// web url
		if (type == null) {
			matcher = webUrlMatcher(link);
			if (matcher.matches()) {
				type = CodeType.WEB_URL;
			}
		}

		return type;
	}

	public static UtmCoordinate parseCoordinates(String link)
	{
		UtmCoordinate res = null;
		Matcher matcher;

		// geo matcher 
		matcher = geoMatcher(link);
		if (matcher.matches()) {
			final double lon = Double.parseDouble(matcher.group(1));
			final double lat = Double.parseDouble(matcher.group(2));
			final double alt = (matcher.group(3) != null) ? Double.parseDouble(matcher.group(3)) : 0;
			res = new UtmCoordinate(lon, lat, alt);
		}

		// direction
		matcher = dirMatcher(link);
		// A text can fit only one of geo and dir because their prefixes differ, so at most one
		// branch sets res.
		if (matcher.matches()) {
			final double lon = Double.parseDouble(matcher.group(1));
			final double lat = Double.parseDouble(matcher.group(2));
			final double alt = (matcher.group(3) != null) ? Double.parseDouble(matcher.group(3)) : 0;
			res = new UtmCoordinate(lon, lat, alt);
		}

		return res;
	}

	public static String parseQueryText(String link)
	{
		String query = null;
		Matcher matcher;

		// geo matcher
		matcher = geoMatcher(link);
		if (matcher.matches() && matcher.group(4) != null ) {
			query = matcher.group(4);
		}

		// direction 
		matcher = dirMatcher(link);
		// Group 7 is the query for dir, while geo uses group 4 because it has only one point.
		if (matcher.matches() && matcher.group(7) != null) {
			query = matcher.group(7);
		}

		return query;
	}

	public static UtmCoordinate parseDirection(String link)
	{
		UtmCoordinate res = null;
		Matcher matcher;

		matcher = dirMatcher(link);
		
		if (matcher.matches())
		{
			// Reads the second point from groups 4 to 6, while parseCoordinates returns the first.
			final double lon = Double.parseDouble(matcher.group(4));
			final double lat = Double.parseDouble(matcher.group(5));
			final double alt = (matcher.group(6) != null) ? Double.parseDouble(matcher.group(6)) : 0;
			res = new UtmCoordinate(lon, lat, alt);
		}
		return res;
	}

	private static Matcher geoMatcher(String link)
	{
		Pattern pattern = Pattern.compile(GEO_REGEX);
		Matcher matcher = pattern.matcher(link);
		return matcher;
	}
	
	private static Matcher dirMatcher(String link)
	{
		Pattern pattern = Pattern.compile(DIR_REGEX);
		Matcher matcher = pattern.matcher(link);
		return matcher;
	}
	
	private static Matcher webUrlMatcher(String link)
	{
		Pattern pattern = Pattern.compile(WEB_URL_REGEX);
		Matcher matcher = pattern.matcher(link);
		return matcher;
	}
}
