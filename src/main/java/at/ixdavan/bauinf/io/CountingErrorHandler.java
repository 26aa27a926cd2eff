package at.ixdavan.bauinf.io;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * An {@link org.xml.sax.ErrorHandler} implementation which counts warnings as well as errors and
 * fatal errors.
 */
public class CountingErrorHandler implements ErrorHandler
{
	/** warning counter */
	private int warningCount = 0;
	
	/** fatal error counter */
	private int fatalCount = 0;
	
	/** error counter */
	private int errorCount = 0;
	
	/** logger */
	private final Logger log;
	
	/**
	 * @param log logger for reporting occurred warnings,errors and fatal errors
	 */
	public CountingErrorHandler(Logger log)
	{
		this.log = log;
	}
	
	/** 
	 * Increase warning counter and report warning 
	 */
	@Override
	public void warning(SAXParseException e)
	{
		// Counts are only recorded and logged; the parse is not stopped here.
		warningCount++;
		log.warn(e.getMessage());
	}

	/** 
	 * Increase fatal error counter and report fatal error 
	 */
	@Override
	public void fatalError(SAXParseException e)
	{
		fatalCount++;		
		log.fatal(e.getMessage());
	}

	/** 
	 * Increase error counter and report error 
	 */
	@Override
	public void error(SAXParseException e)
	{
		errorCount++;
		log.error(e.getMessage());
	}

	/**
	 * @return the number of reported warnings
	 */
	public int getWarningCount()
	{
		return warningCount;
	}

	/**
	 * @return the number of reported fatal errors
	 */
	public int getFatalCount()
	{
		return fatalCount;
	}

	/**
	 * @return the number of reported errors
	 */
	public int getErrorCount()
	{
		return errorCount;
	}
}
