/*
 * Classifies a QR tag string as a geo location, a two-point direction, a web URL or FTP download
 * settings, and extracts typed values from it. Every method builds a fresh Matcher from one of
 * four composed regular expressions and calls matches(), so the whole string must fit the pattern.
 * getCodeType tries the patterns in a fixed order, and the is* helpers wrap it. The parse and
 * getFtp* methods match the string again themselves and return null, or -1 for the port, when it
 * does not fit.
 */
package at.ixdavan.bauinf.test;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestCode
{
    /**
     * Optional minus, digits, then an optional dot with any digits: matches "-12", "48.2" and
     * "48." but not ".5" or "+1".
     */
    private static final String NUMBER_REGEX        = "(-?\\d+(?:\\.\\d*)?)";
    /**
     * Two numbers and an optional third, each comma followed by optional spaces; yields three
     * groups, the third null when absent.
     */
    private static final String COORDINATES_REGEX   = NUMBER_REGEX + ",\\s*" + NUMBER_REGEX + "(?:,\\s*" + NUMBER_REGEX + ")?";

    /**
     * The "?q=" suffix is required; everything after it, even nothing, is captured.
     */
    private static final String QUERY_REGEX         = "\\?q=(.*)";

    // e.g. "geo:lat,lon,{altitude}?q=bldg_id"
    private static final String GEO_URI_REGEX       = "geo:" + COORDINATES_REGEX + QUERY_REGEX;

    // e.g. "dir:lat1,lon1,{alt1};lat2,lon2,{alt2}?q=bldg_id"
    private static final String DIR_URI_REGEX       = "dir:" + COORDINATES_REGEX + ";" + COORDINATES_REGEX + QUERY_REGEX;

    /**
     * The last character must come from the narrower class, so a trailing dot or comma makes
     * matches() fail.
     */
    private static final String WEB_URL_REGEX       = "^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

    // e.g. db: server=ftp://192.168.1.19, port=21, folder=/, file=1 Gosau .h2.db, user=<user>, pass=<password>
    private static final String FTP_SERVER_REGEX    = "server="    + "(ftp://[-a-zA-Z0-9+&@#/%?=~_|!:.;]*[-a-zA-Z0-9+&@#/%=~_|])";
    /**
     * Digits only, so a signed port never matches, while an overlong digit string matches and
     * fails later in Integer.parseInt.
     */
    private static final String FTP_PORT_REGEX      = "port="      + "(\\d+)";
    private static final String FTP_FOLDER_REGEX    = "folder="    + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";
    private static final String FTP_FILE_REGEX      = "file="      + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";
    private static final String FTP_USER_REGEX      = "user="      + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";
    private static final String FTP_PASS_REGEX      = "pass="      + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";

    /**
     * Groups by opening parenthesis: 1 server, 2 port, 3 folder clause, 4 folder, 5 file, 6 user,
     * 7 pass clause, 8 pass; the getFtp* indexes depend on this order.
     */
    private static final String FTP_DOWNLOAD_REGEX  = "db:"
                                                      + "\\s*"    + FTP_SERVER_REGEX
                                                      + ",\\s*"   + FTP_PORT_REGEX
                                                      + "(,\\s*"  + FTP_FOLDER_REGEX + ")?"
                                                      + ",\\s*"   + FTP_FILE_REGEX
                                                      + ",\\s*"   + FTP_USER_REGEX
                                                      + "(,\\s*"  + FTP_PASS_REGEX + ")?";

    public static void main(String[] args)
    {
        Matcher matcher = ftpDownloadMatcher("db: server=ftp://192.168.1.19, port=21, folder=/, file=1 Gosau .h2.db, user=user2==== jdoe, pass=PASSWORD");
        printGroups(matcher);
    }

    public static boolean isWebUrl(String string)
    {
        CodeType type = getCodeType(string);
        return type != null && type.equals(CodeType.WEB_URL);
    }

    public static boolean isFtpDownload(String string)
    {
        CodeType type = getCodeType(string);
        return type != null && type.equals(CodeType.FTP_DOWNLOAD);
    }

    public static boolean isLocationOrDirection(String string)
    {
        CodeType type = getCodeType(string);
        return type != null && (type.equals(CodeType.LOCATION) || type.equals(CodeType.DIRECTION));
    }

    public static CodeType getCodeType(String string)
    {
        CodeType type = null;

        // Checked in the order geo, dir, web URL, FTP; each pattern is compiled again on every
        // call.
        if(geoMatcher(string).matches())
        {
            System.out.println("Found Location in QR Tag");

            type = CodeType.LOCATION;
        }
        else if(dirMatcher(string).matches())
        {
            System.out.println("Found Direction in QR Tag");

            type = CodeType.DIRECTION;
        }
        else if(webUrlMatcher(string).matches())
        {
            System.out.println("Found web url in QR Tag");

            type = CodeType.WEB_URL;
        }
        else if(ftpDownloadMatcher(string).matches())
        {
            System.out.println("Found ftp download settings in QR Tag");

            type = CodeType.FTP_DOWNLOAD;
        }

        return type;
    }

    private static void printGroups(Matcher matcher)
    {
        // group() is only valid after a successful match; optional groups that did not take part
        // print as null.
        if(matcher.matches())
            for (int i = 1; i <= matcher.groupCount(); i++)
                System.out.println("Group " + i + ":" + matcher.group(i));
    }

    public static UtmCoordinate parseLocation(String string)
    {
        UtmCoordinate result = null;

        // For "geo:48.2,16.3?q=b1", groups 1 and 2 give 48.2 and 16.3 and group 3 is null, so
        // elevation becomes 0.
        Matcher matcher = geoMatcher(string);
        if(matcher.matches())
        {
            double latitude = Double.parseDouble(matcher.group(1));
            double longitude = Double.parseDouble(matcher.group(2));
            double elevation = matcher.group(3) != null ? Double.parseDouble(matcher.group(3)) : 0.00;

            result = new UtmCoordinate(latitude, longitude, elevation);
        }

        // A dir string fails the geo pattern but fits this one, so it yields its first point from
        // groups 1 to 3.
        matcher = dirMatcher(string);
        if(matcher.matches())
        {
            double latitude = Double.parseDouble(matcher.group(1));
            double longitude = Double.parseDouble(matcher.group(2));
            double elevation = matcher.group(3) != null ? Double.parseDouble(matcher.group(3)) : 0.00;

            result = new UtmCoordinate(latitude, longitude, elevation);
        }

        return result;
    }

    public static UtmCoordinate parseDirection(String string)
    {
        UtmCoordinate result = null;

        Matcher matcher = dirMatcher(string);
        if(matcher.matches())
        {
            // Groups 4 to 6 hold the triple after the semicolon, so this returns the second point.
            double latitude = Double.parseDouble(matcher.group(4));
            double longitude = Double.parseDouble(matcher.group(5));
            double elevation = matcher.group(6) != null ? Double.parseDouble(matcher.group(6)) : 0.00;

            result = new UtmCoordinate(latitude, longitude, elevation);
        }

        return result;
    }

    private static Matcher geoMatcher(String string)
    {
        Pattern p = Pattern.compile(GEO_URI_REGEX);
        return p.matcher(string);
    }

    private static Matcher dirMatcher(String string)
    {
        Pattern p = Pattern.compile(DIR_URI_REGEX);
        return p.matcher(string);
    }

    private static Matcher webUrlMatcher(String string)
    {
        Pattern p = Pattern.compile(WEB_URL_REGEX);
        return p.matcher(string);
    }

    private static Matcher ftpDownloadMatcher(String string)
    {
        Pattern p = Pattern.compile(FTP_DOWNLOAD_REGEX);
        return p.matcher(string);
    }

    public static String getFtpServer(String string)
    {
        return getGroup(1, ftpDownloadMatcher(string));
    }

    public static int getFtpPort(String string)
    {
        int port = -1;
        // Stays -1 when the string is not FTP settings.
        String portStr = getGroup(2, ftpDownloadMatcher(string));
        if(portStr != null)
            port = Integer.parseInt(portStr);
        return port;
    }

    public static String getFtpFolder(String string)
    {
        // Group 4 rather than 3, which also holds the leading comma; null when the folder clause
        // is omitted.
        return getGroup(4, ftpDownloadMatcher(string));
    }

    public static String getFtpFile(String string)
    {
        return getGroup(5, ftpDownloadMatcher(string));
    }

    public static String getFtpUser(String string)
    {
        return getGroup(6, ftpDownloadMatcher(string));
    }

    public static String getFtpPass(String string)
    {
        return getGroup(8, ftpDownloadMatcher(string));
    }

    private static String getGroup(int group, Matcher matcher)
    {
        // null both on a mismatch and for an optional group that did not participate.
        return matcher.matches() ? matcher.group(group) : null;
    }
}
