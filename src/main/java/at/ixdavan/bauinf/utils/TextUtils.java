/*
 * Stateless string helpers for capitalisation, boolean parsing, regex match counting,
 * case-insensitive word search and line-ending detection. containsAllWords builds on
 * containsIgnoreCase, and dominantLineEnding on countLineEndings.
 */
package at.ixdavan.bauinf.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils
{
	public static final String SPACE = " ";

	/**
	 * Upper-cases the first letter of each whitespace-separated word, or only the first word when
	 * the flag is set.
	 */
	public static String capitalizeWords(String string, boolean forFirstWord)
	{
		return capitalizeWords(new StringBuilder(string), forFirstWord).toString();
	}

	/**
	 * Changes the builder in place and returns that same builder. Only the first character of a
	 * word changes and the rest are left as they are. Example: "hello  world" gives "Hello
	 * World", or "Hello  world" with the flag; a leading non-letter still counts as capitalised,
	 * so "1st place" becomes "1st Place".
	 */
	public static StringBuilder capitalizeWords(final StringBuilder b, final boolean forFirstWordOnly)
	{
		boolean capitalizeNext = true;
		char curChar;
		int numCapitalized = 0;
		for(int index = 0; index < b.length(); index++)
		{
			curChar = b.charAt(index);
			if(Character.isWhitespace(curChar))
			{
				capitalizeNext = true;
			}
			else if(capitalizeNext)
			{
				// With the flag set, capitalizeNext stays true after the first word, but nothing
				// is changed any more.
				if(!forFirstWordOnly || numCapitalized < 1)
				{
					b.setCharAt(index, Character.toUpperCase(curChar));
					capitalizeNext = false;
					numCapitalized++;
				}
			}
		}
		return b;
	}

	public static boolean parseBoolean(final String s)
	{
		final Boolean value = parseBooleanOrNull(s);
		if(value == null)
			throw new IllegalArgumentException("'" + s + "' does not represent a boolean value");
		return value;
	}

	/**
	 * Case-insensitive. Anything other than "true" or "false" gives null; a null string throws.
	 */
	public static Boolean parseBooleanOrNull(final String s)
	{
		if(s.equalsIgnoreCase("true"))
			return true;
		else if(s.equalsIgnoreCase("false"))
			return false;
		else
			return null;
	}

	/**
	 * Counts non-overlapping matches, e.g. "a" in "banana" gives 3.
	 */
	public static int countMatches(final String str, final String regex)
	{
		int ret = 0;
		// The text is a regular expression, so "." matches any character; the pattern is compiled
		// on every call. Example: "aa" in "aaaa" gives 2, because find resumes after the previous
		// match.
		final Pattern p = Pattern.compile(regex);
		final Matcher m = p.matcher(str);
		while(m.find())
			ret++;
		return ret;
	}

	/**
	 * All space-separated words must appear, in any order and ignoring case. Doubled spaces yield
	 * empty words, which always match.
	 */
	public static boolean containsAllWords(String input, String toFind)
	{
		boolean result = false;
		toFind = toFind.trim();
		// Splits on single spaces only; a tab or other whitespace stays part of the word. Example:
		// "street main" found in "Main Street" gives true.
		if(toFind.contains(SPACE))
		{
			result = true;
			String[] words = toFind.split(SPACE);
			for(String aWord : words)
			{
				// The loop runs over all words even after a miss; a miss can only set the result
				// to false.
				if(!containsIgnoreCase(input, aWord))
					result = false;
			}
		}
		else
		{
			result = containsIgnoreCase(input, toFind);
		}
		return result;
	}

	/**
	 * @return true if input contains searchpattern, regardless of case.
	 */
	public static boolean containsIgnoreCase(final String input, final String searchPattern)
	{
		// Either argument being null throws a NullPointerException.
		return (input.toLowerCase().contains(searchPattern.toLowerCase()));
	}

	public static Map<String, Integer> countLineEndings(final CharSequence s)
	{
		final Map<String, Integer> ret = new HashMap<String, Integer>();
		Integer cur;
		// "\r\n" is tried before a lone "\r", so a CRLF pair counts once as "\r\n".
		final Pattern p = Pattern.compile("(\\r?\\n|\\r)");
		final Matcher m = p.matcher(s);
		while(m.find())
		{
			// The keys are the exact strings "\r\n", "\n" and "\r".
			final String ending = m.group(1);
			if((cur = ret.get(ending)) == null)
				ret.put(ending, 1);
			else
				ret.put(ending, cur + 1);
		}
		return ret;
	}

	/**
	 * Returns null when there are no line endings. On a tie, the entry met first in HashMap order
	 * wins.
	 */
	public static String dominantLineEnding(final CharSequence s)
	{
		String maxKey = null;
		int maxValue = 0;
		final Map<String, Integer> allEndings = countLineEndings(s);
		if(allEndings.size() > 0)
		{
			// A single kind of ending is returned without comparing counts.
			if(allEndings.size() == 1)
				maxKey = allEndings.keySet().toArray(new String[] {})[0];
			else
			{
				for(Entry<String, Integer> curEntry : allEndings.entrySet())
				{
					// Example: {"\n" = 3, "\r\n" = 5} gives "\r\n".
					if(maxValue < curEntry.getValue())
					{
						maxKey = curEntry.getKey();
						maxValue = curEntry.getValue();
					}
				}
			}
		}
		return maxKey;
	}
}
