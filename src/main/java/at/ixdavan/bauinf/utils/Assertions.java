/*
 * Checks a condition with the assert statement when the JVM runs with assertions enabled, and
 * otherwise throws a RuntimeException itself, so a false condition fails either way; the message
 * joins all given strings.
 */
package at.ixdavan.bauinf.utils;

public class Assertions
{
	private final static boolean assertionsOn;

	static
	{
		// the assert statement only fires when assertions are enabled
		boolean ret = false;
		try
		{
			assert (false);
		}
		catch(AssertionError e)
		{
			ret = true;
		}
		assertionsOn = ret;
	}

	public final static void check(final boolean b, final String... s)
	{
		final StringBuilder message = new StringBuilder();
		if(s != null && s.length > 0)
			for(final String aString : s)
				message.append(aString);
		if(assertionsOn)
		{
			assert (b) : message;
		}
		else
		{
			if(!b)
				throw new RuntimeException("assertion failed: " + message);
		}
	}
}
