package at.ixdavan.bauinf.utils;

/**
 * Collection of global regex expressions.
 *
 */
public class RegexPatterns {

    /**
     * Both the exponent marker and its digits may be absent, but the pattern needs at least two
     * digits in total. For example, "5" does not match, while "12" and "1.5e3" do.
     */
    public static final String NUMBER_REGEX = "[-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+"; // "-0000.00e-000"
    public static final String DIGITS_REGEX = "\\d+"; // 0-9
    /**
     * The CRLF form is tried first, so it counts as one line break rather than two.
     */
    public static final String NEWLINE_REGEX = "\\r?\\n|\\r"; // CR LF (windows) | LF (unix) | CR (mac)
    
}
