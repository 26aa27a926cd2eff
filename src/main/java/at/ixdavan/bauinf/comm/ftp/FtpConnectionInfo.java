package at.ixdavan.bauinf.comm.ftp;

import org.apache.log4j.Logger;

/**
 * Container for FTP-Connection-Information. Format of connection-info in QR-Code: db:server=[host-IP or
 * host-address],port=[FTP-Port],user=[FTP-Username],pass=[FTP-Password],folder=[remote-directory],file=[target-file-name]
 */
public class FtpConnectionInfo {
	
	/**
	 * Used only when createHandler fails.
	 */
	private final static Logger LOGGER = Logger.getLogger(FtpConnectionInfo.class);
	
	/** FTP-Host-IP */
	private String host;
	/** FTP-Remote-Target-Port */
	private int port;
	/** FTP-Remote-Directory */
	private String folder;
	/** FTP-Remote-Target-File */
	private String fileName;
	/** FTP-User-Name */
	private String username;
	/** FTP-User-Password */
	private String password;

	/**
	 * Container constructor
	 * @param host FTP-Host
	 * @param port
	 * @param folder
	 * @param fileName
	 * @param username
	 * @param password
	 */
	public FtpConnectionInfo(String host, int port, String folder, String fileName, String username, String password) {
		this.host = host;
		this.port = port;
		this.folder = folder;
		this.fileName = fileName;
		this.username = username;
		this.password = password;
	}

	/** Set host name */
	public void setHost(String host) {
		this.host = host;
	}

	/** Set port */
	public void setPort(int port) {
		this.port = port;
	}

	/** Set folder */
	public void setFolder(String folder) {
		this.folder = folder;
	}

	/** Set target file name */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** Set username */
	public void setUsername(String username) {
		this.username = username;
	}

	/** Set password */
	public void setPassword(String password) {
		this.password = password;
	}

	/** Get host name */
	public String getHost() {
		return host;
	}

	/** Get port */
	public int getPort() {
		return port;
	}

	/** Get folder */
	public String getFolder() {
		return folder;
	}

	/** Get target file name */
	public String getFileName() {
		return fileName;
	}

	/** Get user name */
	public String getUsername() {
		return username;
	}

	/** Get password */
	public String getPassword() {
		return password;
	}

	/** Returns container information as a string */
	@Override
	public String toString() {
		// The password appears in plain text in this output, so take care before logging it.
		return "Server: " + host + " | port: " + port + " | folder: " + folder + " | filename: " + fileName
			+ " | username: " + username + " | password: " + password;
	}

	/** Creates FTPConnetionHandler based on FTP-Connection-Information */
	public FtpConnectioHandler createHandler() {
		try {
			// IllegalArgumentException for an empty host, user or password is logged and turned
			// into a null return, so callers must check for null.
			return new FtpConnectioHandler(host, port, folder, username, password);
		} catch (Exception e) {
			LOGGER.error("Couldn't create FtpConnectionHandler!", e);
		}
		return null;
	}
}
