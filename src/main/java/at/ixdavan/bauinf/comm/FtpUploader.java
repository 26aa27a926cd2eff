/*
 * Uploads files to an FTP server by piping generated shell scripts into external processes. The
 * constructor checks that bash and the console ftp client both start and exit with status 0, and
 * throws otherwise. upload then builds a bash script holding the quoted credentials and file name,
 * and runs it in the file's directory.
 */
package at.ixdavan.bauinf.comm;

import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public class FtpUploader
{
	private static final Logger LOG = Logger.getLogger(FtpUploader.class);

	private String host;
	private String user;
	private String password;
	
	public FtpUploader(String host, String user, String password)
	{
		this.host = host;
		this.user = user;
		this.password = password;
		
		// Each check feeds a trivial script on standard input, and && skips the ftp check once
		// bash has failed.
		boolean available =
			runScript("/bin/bash", "#!/bin/sh\nexit 0\n", null) &&
			runScript("ftp", "quit\n", null);
		if (!available)
			throw new RuntimeException(
				"bash script or console ftp functionality not available");
	}
	
	/**
	 * Uploads the file given to the ftp server
	 * @param file, wont be modified
	 * @return true if successful
	 */
	public boolean upload(File file)
	{
		boolean uploaded =
			runScript("/bin/bash", buildScript(file), file.getAbsoluteFile().getParentFile());
		if (!uploaded)
			LOG.error("could not transfer file: " + file);
		return uploaded;
	}
	
	private boolean runScript(String binary, String script, File path)
	{
		boolean success = false;
		try
		{
			// The script goes to the process's standard input rather than the command line. Only
			// exit status 0 counts as success, and any exception, including an interrupted wait,
			// yields false.
			Process ftp = Runtime.getRuntime().exec(binary, null, path);
			
			PrintStream stream = new PrintStream(ftp.getOutputStream());
			stream.print(script);
			stream.flush();
			
			ftp.waitFor();
			int exit = ftp.exitValue();
			stream.close();
			if (exit == 0)
				success = true;
		}
		catch (Exception ex)
		{
			// the script holds the password, so only the binary is logged
			LOG.error("could not execute script: " + binary, ex);
		}
		return success;
	}
	
	private String buildScript(File file)
	{
		return "#!/bin/bash\n" +
		"HOST='" + escapeQuotes(host) + "'\n" +
		"USER='" + escapeQuotes(user) + "'\n" +
		"PASSWD='" + escapeQuotes(password) + "'\n" +
		"FILE='" + escapeQuotes(file.getName()) + "'\n" +

		"ftp -n $HOST <<END_SCRIPT\n" +
		"quote USER $USER\n" +
		"quote PASS $PASSWD\n" +
		"put $FILE\n" +
		"quit\n" +
		"END_SCRIPT\n" +
		"exit 0\n";
	}
	
	/** Escapes single quotes for use inside a single-quoted shell string */
	private static String escapeQuotes(String value)
	{
		// For example, it's becomes it'\''s, which inside single quotes closes the string, adds an
		// escaped quote and reopens the string.
		return value == null ? null : value.replace("'", "'\\''");
	}
}
