package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Utility class object of which populates a list of strings.
 * 
 * Every token containing an equals sign (=) starts a new entry. Tokens
 * without an equals sign are appended to the previous entry.
 */
public class ParameterParser
{
	/** log4j logger */
	private static final Logger LOG = Logger.getLogger(ParameterParser.class);
	
	// regex pattern for matching assignments
	private final String ASSIGNMENT_PATTERN = "\\s*=\\s*";
	
	// regex pattern for matching whitespaces
	private final String WHITESPACE_PATTERN = "\\s+";
	
	// equals sign
	private final String EQUALS = "=";
	
	// key of value which loads a param file
	private final String PARAM_FILE_KEY = "param_file";
	
	// collection in which the args are stored
	private ArrayList<String> params = new ArrayList<String>();
	
	public ParameterParser(String[] args)
	{
		parseArgs(args);
	}

	public ParameterParser()
	{
		this(new String[] { });
	}
	
	/**
	 * Parses the given command line args and stores them in the parameter list.
	 * @param args command line arguments
	 */
	private void parseArgs(String[] args)
	{
		if (args.length > 0) 
		{
			// parse args given to main
			String parsedArgs = "";
			// The arguments are joined with single spaces and re-split below, so one quoted
			// argument containing spaces is broken into tokens.
			for(int i=0; i<args.length; i++) 
			{
				if(parsedArgs.equals(""))
					parsedArgs += args[i];
				else
					parsedArgs += " " + args[i];
			}
			
			// normalize removes spaces around "=", so "a = b" becomes the single token "a=b".
			splitParams(normalize(parsedArgs));
			
			// check for param file
			String paramFile = getValue(PARAM_FILE_KEY);
			// Entries from the param file are appended after the command-line ones; getValue takes
			// the last match, so the file wins.
			if(paramFile != null) 
			{
				// parse param file given in arguments to main
				loadParamFile(paramFile);
			}
		}
	}
	
	/**
	 * Splits the given line by spaces and stores the tokens in the params
	 * array.
	 * A '#' token causes the token following it to be skipped.
	 * If a token does not comprise an equals sign (=), it is merged with
	 * the last token in the params array.
	 * @param line command line arguments
	 */
	private void splitParams(String line)
	{
		// A leading space, as from loadParamFile, gives an empty first token. It has no "=", so it
		// is appended to the previous entry, or stored as its own entry if the list is still empty.
		String[] tokens = line.split(" ");
		boolean stop = false;
		for (String token : tokens) 
		{
			if(stop)
			{
				stop = false;
			}
			else if(!token.contains(EQUALS))
			{
				// "#" and the token after it are dropped. A comment therefore covers exactly one
				// word and not the rest of the line.
				if(token.equals("#"))
				{
					// skip the next token
					stop = true;
				}
				else if(params.isEmpty())
				{
					// nothing to merge with, keep the token as its own entry
					params.add(token);
				}
				else
				{
					// cut old line and add cutted part
					// to the previously added parameter
					String before = params.get(params.size()-1);
					// A token without "=" as the very first token is stored as its own entry above.
					params.remove(params.size()-1);
					
					String full = before + " " + token;
					
					params.add(full);
				}
			}
			else
			{
				// as add always appends the parameters to the end,
				// later assignments of one argument always overwrite 
				// previous values of this argument
				params.add(token);
			}
		}
	}
	
	/**
	 * Reads all lines in the given parameter file, normalizes them and
	 * parses the arguments.
	 * @param file param file
	 */
	private void loadParamFile(String file)
	{
		String line = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			
			// Lines are joined with spaces, so one entry may continue across line breaks in the
			// file.
			line = "";
			String temp = "";
			while( (temp = br.readLine()) != null)
				line += " " + temp;
			
			br.close();
		} catch (FileNotFoundException e) {
			LOG.error("Could not read file containing parameters to be overwritten", e);
		} catch (IOException e) {
			LOG.error("Error occured while reading from parameters to be overwritten file", e);
		}
		
		// If the file cannot be read, line stays empty and this reports an empty file.
		if(line.length() != 0)
			splitParams(normalize(line));
		else
			LOG.warn("File with params to be overwritten is empty");
	}
	
	/**
	 * @return the params
	 */
	public ArrayList<String> getParams() 
	{
		return params;
	}
	
	/**
	 * Remove whitespace around equals signs and collapse other whitespace to
	 * single spaces.
	 * @param s string to be normalized
	 * @return normalized string
	 */
	private String normalize(String s)
	{
		return s.replaceAll(ASSIGNMENT_PATTERN, EQUALS).replaceAll(WHITESPACE_PATTERN, " ");
	}
	
	/**
	 * Get value of the last assignment to key.
	 * @param key key to look for
	 * @return value of the last assignment to key, or null
	 */
	public String getValue(String key)
	{
		String value = null;
		for(String s: params)
			value = s.startsWith(key + EQUALS)? s.substring(key.length() + EQUALS.length()): value;
		return value != null ? value : null;
	}
}
