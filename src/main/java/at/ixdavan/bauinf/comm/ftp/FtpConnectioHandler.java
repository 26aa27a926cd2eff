package at.ixdavan.bauinf.comm.ftp;

import at.ixdavan.bauinf.comm.TelemetryListener;
import at.ixdavan.bauinf.comm.TransferHandler;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * Handling Connections to FTP-Server
 *
 * @see {@link TransferHandler}
 *
 */
public class FtpConnectioHandler extends Thread implements TransferHandler {

	/**
	 * 1024000 bytes (about 1 MB) serves as the client buffer and as the socket receive buffers set
	 * before a download.
	 */
	private static final int BUFFER_SIZE = 1024000;

	static final Logger LOGGER = Logger.getLogger(FtpConnectioHandler.class);

	/** Filename's ending of sqlite-files */
	private static final CharSequence SQLITE_EXTENSION = ".sqlite";

	/** Prefix for FTP-Connection-Data in Strings for QR-Codes */
	private static final String DB_PREFIX = "db:";

	/** Key for DB-Passwod in Strings for QR-Codes */
	private static final String PASS_KEY = "pass=";

	/** Key for Username in Strings for QR-Codes */
	private static final String USER_KEY = "user=";

	/** Key for target-filename in Strings for QR-Codes */
	private static final String FILE_KEY = "file=";

	/** Key for FTP-Folder in Strings for QR-Codes */
	private static final String FOLDER_KEY = "folder=";

	/** Key for FTP-Port-Number in Strings for QR-Codes */
	private static final String PORT_KEY = "port=";

	/** Key for FTP-Host-IP in Strings for QR-Codes */
	private static final String SERVER_KEY = "server=";

	/** Separator used in FTP-Connection-Info-Strings for QR-Codes */
	private static final String SEPARATOR = ",";

	/** Regex to extract FTP-Host-IP from String in QR-Codes */
	private static final String SERVER_PATTERN = SERVER_KEY + "([-a-zA-Z0-9+&@#/%?=~_|!:.;]*[-a-zA-Z0-9+&@#/%=~_|])";
	/** Regex to extract FTP-Port-Number from String in QR-Codes */
	private static final String PORT_PATTERN = PORT_KEY + "(\\d+)";
	/** Regex to extract FTP-Folder from String in QR-Codes */
	private static final String FOLDER_PATTERN = FOLDER_KEY + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";
	/** Regex to extract target-file-name from String in QR-Codes */
	private static final String FILE_PATTERN = FILE_KEY + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;()]*)";
	/** Regex to extract Username from String in QR-Codes */
	private static final String USER_PATTERN = USER_KEY + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";
	/** Regex to extract Password from String in QR-Codes */
	private static final String PASS_PATTERN = PASS_KEY + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";

	/** Default Port for FTP-Connections */
	private static final int DEFAULT_PORT = 21;

	/** FTP-Reply-Code 226 (closing data connection) */
	private static final int REPLY_CLOSING_DATA_CONNECTION = 226;

	/** Files that are/will be uploaded */
	private List<File> uploadFiles;

	/** Upload-Stream */
	FileInputStream uploadStream;

	/** was FTP-Transfer explicitly aborted (user akt) */
	private boolean aborted;

	/** Transfer-Mode (Upload/Download) */
	private TransferMode transferMode;

	/** Listener for Progress-Reports */
	private TelemetryListener listener;

	/** Name of file to download */
	private String remoteFileName;

	/** Thread is running */
	private boolean running;

	/** Local file used for upload/download */
	private File localFile;

	/** Download-Stream */
	FileOutputStream downloadStream;

	/** Name of last uploaded file */
	private String lastFileName;

	/** FTP-Host-IP */
	private final String host;
	/** Username for ftp-server */
	private final String username;
	/** Password for ftp-server */
	private final String password;
	/** Port for ftp-server. If nothing is given Port 21 will be used */
	private final int port;

	/** Working directory on ftp-server */
	private final String workingDirectory;

	/** FTPClient object for commucication */
	FTPClient ftpClient;


	/** Constructor with connection data and working-directory */
	public FtpConnectioHandler(String host, int port, String workingDirectory, String username, String password) {
		// An empty host, username or password is rejected like null; workingDirectory may be null,
		// which skips the directory change.
		if (isNullOrEmpty(host) || isNullOrEmpty(username) || isNullOrEmpty(password)) {
			throw new IllegalArgumentException("Host, username and password must not be null!");
		}
		this.host = host;
		this.username = username;
		this.password = password;
		// Zero or negative ports fall back to 21, so a port parsed as 0 still connects on the
		// default.
		if (port > 0) {
			this.port = port;
		} else {
			this.port = DEFAULT_PORT;
		}
		this.workingDirectory = workingDirectory;
		ftpClient = new FTPClient();
		ftpClient.setBufferSize(BUFFER_SIZE);
	}

	/** Constructor with {@link FtpConnectionInfo} */
	public FtpConnectioHandler(FtpConnectionInfo connectionInfo) {
		this(connectionInfo.getHost(), connectionInfo.getPort(), connectionInfo.getFolder(),
			connectionInfo.getUsername(), connectionInfo.getPassword());
	}

	/** Constructor with {@link FtpConnectionInfo} and default password */
	public FtpConnectioHandler(FtpConnectionInfo qrCodeInfo, String dbUsername) {
		// When the info carries no password, dbUsername is passed as the password.
		this(qrCodeInfo.getHost(), qrCodeInfo.getPort(), qrCodeInfo.getFolder(),
			qrCodeInfo.getUsername(), qrCodeInfo.getPassword() == null ? dbUsername : qrCodeInfo.getPassword());
	}

	/** Checks if String is null or empty */
	private boolean isNullOrEmpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * Builds String containing FTP-Connection-Information which is then used to create the QR-Code.
	 * 
	 * @param host FTP-Host (IP) 
	 * @param port FTP-Port
	 * @param username FTP-Username
	 * @param password FTP-User-Password
	 * @param folder FTP-Folder ond ftp-server where file will be uploaded to
	 * @return Serialized FTP-Connection-Information
	 */
	public static String buildDbString(String host, int port, String username, String password, String folder) {
		StringBuilder builder = new StringBuilder();
		builder.append(DB_PREFIX);
		builder.append(SERVER_KEY + host);
		builder.append(SEPARATOR);
		builder.append(PORT_KEY + port);
		builder.append(SEPARATOR);
		builder.append(USER_KEY + username);
		if (password != null) {
			builder.append(SEPARATOR);
			builder.append(PASS_KEY + password);
		}
		if (folder != null) {
			builder.append(SEPARATOR);
			builder.append(FOLDER_KEY + folder);
		}
		return builder.toString();
	}

	@Override
	public boolean startDownload(String remoteFileName, File localFile, TelemetryListener listener) {
		boolean result = false;
		// A Thread can only be started once, so a second transfer on the same handler fails in
		// start() even after running is false again.
		if (!isRunning()) {
			aborted = false;
			this.remoteFileName = remoteFileName;
			this.localFile = localFile;
			this.listener = listener;
			transferMode = TransferMode.DOWNLOAD;
			// The transfer runs on this thread; the result only says it was started, while the
			// outcome arrives through listener.onStatus.
			start();
			result = true;
		}
		return result;
	};

	/**
	 * Gets the value of running.
	 *
	 * @return the running
	 */
	private boolean isRunning() {
		return running;
	}

	@Override
	public boolean startUpload(File fileToUpload, TelemetryListener listener) {
		List<File> uploadFiles = new ArrayList<>();
		uploadFiles.add(fileToUpload);
		return startUpload(uploadFiles, listener);
	}

	@Override
	public boolean startUpload(List<File> uploadFiles, TelemetryListener listener) {
		boolean result = false;
		if (!isRunning()) {
			aborted = false;
			this.uploadFiles = uploadFiles;
			this.listener = listener;
			transferMode = TransferMode.UPLOAD;
			start();
			result = true;
		}
		return result;
	};

	@Override
	public void run() {
		// Status codes sent to the listener: 0 success, 1 aborted during transfer, 2 connect
		// failed, 3 login failed, 4 aborted before transfer, 5 directory change failed, 6 remote
		// file missing, 7 transfer failed.
		setRunning(true);
		boolean result;
		result = connect();
		if (!result) {
			// The abort flag is checked first, because an abort makes connect, login or cd fail
			// and should not be reported as a plain failure.
			if (aborted) {
				// aborted
				listener.onStatus(result, 4);
			} else {
				// connecting failed
				listener.onStatus(result, 2);
			}
		} else {
			result = login();
			if (!result) {
				if (aborted) {
					listener.onStatus(result, 4);
				} else {
					// login failed
					listener.onStatus(result, 3);
				}
			} else {
				result = changeWorkingDirectory();
				if (!result) {
					if (aborted) {
						listener.onStatus(result, 4);
					} else {
						// changing working directory failed
						listener.onStatus(result, 5);
					}
				} else {
					// running is reset only on this path, so after a connect, login or cd failure
					// isRunning stays true.
					boolean fileMissing = false;
					if (transferMode == TransferMode.UPLOAD) {
						long time1 = System.currentTimeMillis();
						int i = 1;
						for (File file : uploadFiles) {
							// Each iteration combines its outcome into result, so a failure of any
							// file is reported.
							result = uploadFile(file, listener, uploadFiles.size(), i) && result;
							long time2 = System.currentTimeMillis();
							// Elapsed time is measured from the start of the whole batch, not per
							// file.
							long diff = (time2 - time1) / 1000;
							LOGGER.info("Upload took " + diff + " seconds");
							if (aborted) {
								LOGGER.info("Upload aborted");
								// After an abort the partly stored remote file is removed, and the
								// remaining files are skipped.
								deleteRemoteFile(file.getName());
								result = false;
								break;
							}
							i++;
						}
					} else if (transferMode == TransferMode.DOWNLOAD) {
						boolean fileAvailable = false;
						try {
							long fileSize = getRemoteFileSize(remoteFileName);
							// A size of 0 or -1 (unparseable SIZE reply) is treated as the file
							// being absent, so empty remote files are reported as missing (status
							// 6).
							if (fileSize > 0) {
								fileAvailable = true;
							}
						} catch (IOException e) {
							LOGGER.error("Error at retrieving file size", e);
						}
						if (fileAvailable) {
							long time1 = System.currentTimeMillis();
							result = downloadFile(remoteFileName, localFile, listener);
							long time2 = System.currentTimeMillis();
							long diff = (time2 - time1) / 1000;
							LOGGER.info("Download took " + diff + " seconds");
							if (aborted) {
								LOGGER.info("Download aborted");
								// An aborted download is forced to true, but the aborted check
								// below still reports status 1.
								result = true;
							}
						} else {
							fileMissing = true;
						}
					}
					logout();
					disconnect();
					// Order matters: a missing file wins over abort, and abort wins over success
					// or failure.
					if (fileMissing) {
						// file not found on server
						listener.onStatus(false, 6);
					} else if (aborted) {
						// transfer aborted
						listener.onStatus(false, 1);
					} else if (result) {
						// transfer successful
						listener.onStatus(result, 0);
					} else {
						// transfer failed
						listener.onStatus(result, 7);
					}
					setRunning(false);
				}
			}
		}
	}

	/**
	 * Sets the value of running.
	 *
	 * @param running the running to set
	 */
	private void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Changes to the working directory on the ftp-server, if one is set.
	 * 
	 * @return true if no directory is set or it was changed successfully
	 */
	private boolean changeWorkingDirectory() {
		boolean result;
		if (workingDirectory == null) {
			LOGGER.info("No working directory for fpt specified. Skipping this step.");
			result = true;
		} else {
			try {
				result = ftpClient.changeWorkingDirectory(workingDirectory);
				LOGGER.info("Set working dir replied: " + ftpClient.getReplyString());
			} catch (IOException e) {
				LOGGER.error("Couldn't set working directory", e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Deletes a file on the ftp-server.
	 * 
	 * @param remoteFile Name of file on ftp-server
	 * @return true if file was deleted
	 */
	private boolean deleteRemoteFile(String remoteFile) {
		boolean result = false;
		try {
			result = ftpClient.deleteFile(remoteFile);
			// Redundant branch; result already holds the return value of deleteFile.
			if (result) {
				result = true;
			}
		} catch (Exception e) {
			LOGGER.error("Error at deleting file", e);
		}
		// Logged even when deletion failed or threw.
		LOGGER.info("Deleted file " + remoteFile + " from server.");
		return result;
	}

	/**
	 * Downloads a file from the ftp-server.
	 * 
	 * @param fileToDown Name of file on ftp-server
	 * @param localPath Local target file
	 * @param listener Listener for progress reports
	 * @return true if file has been downloaded successfully
	 */
	private boolean downloadFile(String fileToDown, File localPath, TelemetryListener listener) {
		boolean result = false;
		if (ftpClient.isConnected()) {
			// fileSize stays -1 if the SIZE query fails, and the progress listener then divides by
			// -1.
			long fileSize = -1;
			try {
				fileSize = getRemoteFileSize(fileToDown);
			} catch (IOException e) {
				LOGGER.error("Could not get filesize from server for file " + fileToDown);
			}
			try {
				DownloadProgressListener progressListener = new DownloadProgressListener(this, fileSize, listener);
				ftpClient.setCopyStreamListener(progressListener);
				ftpClient.enterLocalPassiveMode();
				downloadStream = new FileOutputStream(localPath);
				ftpClient.setReceieveDataSocketBufferSize(BUFFER_SIZE);
				ftpClient.setReceiveBufferSize(BUFFER_SIZE);
				// The local file is created before the transfer starts, so a failed retrieve can
				// leave an empty or partial file behind.
				result = ftpClient.retrieveFile(fileToDown, downloadStream);
				downloadStream.flush();
				downloadStream.close();
				LOGGER.debug("Download finished with replycode: " + ftpClient.getReplyCode() + " and string "
					+ ftpClient.getReplyString());
			} catch (Exception e) {
				// Exceptions are expected after abort because AbortTask closes the stream.
				if (!aborted) {
					LOGGER.error("Couldn't upload file.", e);
				}
			}
		}
		return result;
	}

	/**
	 * Gets file size from ftp-server.
	 * @param fileName Name of file on ftp-server
	 * @return file-size or -1 if not available
	 * @throws IOException
	 */
	private long getRemoteFileSize(String fileName) throws IOException {
		long fileSize;
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		// Sends a raw SIZE command and takes the second space-separated token of the reply, e.g.
		// "213 4096" gives 4096. A reply with no space throws ArrayIndexOutOfBoundsException,
		// which is not caught here.
		ftpClient.sendCommand("size " + fileName);
		String sizeString = ftpClient.getReplyString().split(" ")[1].trim();
		try {
			fileSize = Long.parseLong(sizeString);
		} catch (Exception e) {
			fileSize = -1;
			LOGGER.error(
				"Couldn't determine filesize for file " + fileName + ". FTP-Replycode: " + ftpClient.getReplyCode()
					+ ", FTP-Replystring: " + ftpClient.getReplyString(), e);
		}
		return fileSize;
	}

	/**
	 * @param file File to upload
	 * @param listener Listener for progress reports
	 * @param totalFiles Number of files that will be uploaded
	 * @param fileNumber Position in Number of files to upload
	 * @return true if file has been uploaded successfully
	 */
	private boolean uploadFile(File file, TelemetryListener listener, int totalFiles, int fileNumber) {
		boolean result = false;
		if (ftpClient.isConnected()) {
			long fileSize = file.length();
			try {
				UploadProgressListener progressListener = new UploadProgressListener(this, fileSize, listener,
					totalFiles, fileNumber);
				ftpClient.setCopyStreamListener(progressListener);
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();
				String remoteFilePath = file.getName();
				// An existing remote file of the same name is deleted first; a false result simply
				// means there was nothing to delete.
				boolean deletedWithSuccess = deleteRemoteFile(remoteFilePath);
				LOGGER.info("File already existed and was deleted with success " + deletedWithSuccess);
				uploadStream = new FileInputStream(file);
				result = ftpClient.storeFile(remoteFilePath, uploadStream);
				// The name is recorded even when storeFile returned false.
				updateLastFileName(remoteFilePath);
				LOGGER.debug("Upload finished with replycode: " + ftpClient.getReplyCode() + " and string "
					+ ftpClient.getReplyString());
				uploadStream.close();
			} catch (Exception e) {
				if (!aborted) {
					LOGGER.error("Couldn't upload file.", e);
				}
			}
		}
		return result;
	}

	/**
	 * Updates the name. NOTE: This has to be invoked after the data-file has been uploaded
	 * 
	 * @param fileName Name of last uploaded file
	 */
	private void updateLastFileName(String fileName) {
		String name = "";
		// For ".h2.db" names only the "db:" text is stripped; ".sqlite" is removed from the name.
		// Other names produce "" before the suffix check, e.g. "a.csv" becomes ".h2.db" when
		// enforcement is on.
		if (fileName.contains(".h2.db")) {
			name = fileName.replace(DB_PREFIX, "");
		}
		if (fileName.contains(SQLITE_EXTENSION)) {
			name = fileName.replace(SQLITE_EXTENSION, "");
		}

		// The config reads section "General", key enforce_h2_ending_in_qr_code, default true. When
		// true, any name not already containing ".h2.db" gets that suffix, e.g. "x.sqlite" becomes
		// "x.h2.db".
		boolean enforceH2 = ConfigRegistry.getConfig("General").getBoolean("enforce_h2_ending_in_qr_code", true);

		if (enforceH2 && !fileName.contains(".h2.db")) {
			name = name + ".h2.db";
		}

		lastFileName = name;
	}

	/**
	 * Checks whether a file exists on the FTP-Server
	 * 
	 * @param path Path of File to check.
	 * @return true if file exists.
	 * @throws IOException
	 */
	boolean remoteFileExists(String path) throws IOException {
		InputStream inputStream = ftpClient.retrieveFileStream(path);
		int returnCode = ftpClient.getReplyCode();
		boolean exists;
		// Reply code 550 means the file is unavailable; a non-null stream alone is not taken as
		// proof.
		if (inputStream != null && returnCode != 550) {
			inputStream.close();
			LOGGER.debug("File " + path + " already exists.");
			exists = true;
		} else {
			LOGGER.debug("File " + path + " doesn't exists.");
			exists = false;
		}
		return exists;
	}

	/**
	 * Opens connection to ftp-server.
	 * @return true, if connection was established
	 */
	protected boolean connect() {
		boolean result = false;
		try {
			LOGGER.debug("Opening connection to host " + host + " on port " + port);
			ftpClient.connect(host, port);
			result = ftpClient.isConnected();
			if (result) {
				LOGGER.debug("Successcully opened connection to " + host + " on port " + port);
			} else {
				LOGGER.debug("Failed to connect to " + host + " with repystring " + ftpClient.getReplyString());
			}
		} catch (Exception e) {
			if (aborted) {
				LOGGER.info("Connection opening failed! (user has aborted action)");
			} else {
				LOGGER.error("Couldn't open ftp connection", e);
			}
		}
		return result;
	}

	/**
	 * Logs-in to FTP-Server. Needs username and password.
	 * @return true if login was successful.
	 */
	protected boolean login() {
		boolean result = false;
		try {
			result = ftpClient.login(username, password);
			if (result) {
				LOGGER.debug("Logged in successfully for user " + username);
			} else {
				LOGGER.debug("Login failed for user " + username);
			}
		} catch (IOException e) {
			LOGGER.error("Couldn't login to ftp server", e);
		}
		return result;
	}

	/**
	 * Logs-out from FTP-Server
	 * @return true if logout was successful.
	 */
	protected boolean logout() {
		boolean result = false;
		try {
			result = ftpClient.logout();
			if (result) {
				LOGGER.debug("Logged out successfully for user " + username);
			} else {
				LOGGER.debug("Logout failed for user " + username);
			}
		} catch (IOException e) {
			LOGGER.error("Couldn't log off from ftp server", e);
		}
		return result;
	}

	/**
	 * Closes FTP-Connection.
	 * @return true if disconnect was successful.
	 */
	protected boolean disconnect() {
		try {
			ftpClient.disconnect();
		} catch (Exception e) {
			LOGGER.error("Couldn't close ftp connection", e);
		}
		// Success is judged by the client no longer being connected, not by disconnect throwing.
		boolean result = !ftpClient.isConnected() ? true : false;
		if (result) {
			LOGGER.debug("Closed connection to " + host);
		} else {
			LOGGER.debug("Failed at closing connection to " + host + " with reply string "
				+ ftpClient.getReplyString());
		}
		return result;
	}

	/**
	 * Stops the Transmission. The method marks the transfer as being aborted, closes all Streams (up- and down-load)
	 * and tries to abort all ftp actions.
	 */
	@Override
	public void abort() {
		// The flag is set before the background abort so that resulting exceptions in run() are
		// reported as aborts.
		aborted = true;
		abortInBackground();
	}

	/**
	 * Aborts FTP-Connection in background by closing streams and invoking ftpClient.abort(). All exceptions will be
	 * suppressed.
	 */
	private void abortInBackground() {
		AbortTask abortTask = new AbortTask(this);
		// The abort runs on another thread so the caller does not block on closing the streams or
		// on FTPClient.abort.
		Thread backgroundThread = new Thread(abortTask);
		backgroundThread.start();
	}

	/**
	 * Test-Method to verify connection-information
	 * @return true, if FTPClient could connect to server
	 */
	public boolean testConnection() {
		connect();
		// disconnect runs even if connect failed; isAvailable is read before it.
		boolean result = ftpClient.isAvailable();
		disconnect();
		return result;
	}

	/**
	 * The password is included only for a PIN (asPin); QR strings omit it, and the receiver then
	 * falls back to dbUsername.
	 */
	public String buildInfoString(boolean asPin) {
		String fileName = getLastFileName();
		return buildFullInfoString(fileName, host, username, port, asPin ? password : null, workingDirectory);
	}

	/**
	 * Creates QR-Code or download pin. If file-name is not set within object, the QR-Code can also be parmiterized with
	 * it.
	 * 
	 * @param fileName
	 *            Name of target file
	 * @param host
	 *            FTP-Host IP
	 * @param username
	 *            FTP-Username
	 * @param port
	 *            FTP-Port
	 * @param password
	 *            FTP-User-Password
	 * @param dirString
	 *            FTP-Remote-Directory
	 * @return String for Pin/QR-Code
	 */
	public static String buildFullInfoString(String fileName, String host, String username, int port, String password,
		String dirString) {
		StringBuilder sb = new StringBuilder();
		try {
			// The file part is appended last; with no upload yet, lastFileName is null, the
			// exception is caught here and null is returned.
			sb.append(buildDbString(host, port, username, password, dirString)).append(SEPARATOR)
				.append(buildFileInfoString(fileName));
		} catch (Exception e) {
			LOGGER.error("Couldn't create Download Info String", e);
			return null;
		}
		return sb.toString();
	}

	/**
	 * Creates file-info part String for QR-Code. If file-name is null, a {@link RuntimeException} will be thrown.
	 * 
	 * @param fileName Name of target file
	 * @return File-Information part of String for QR-Code
	 */
	public static String buildFileInfoString(String fileName) {
		StringBuilder sb = new StringBuilder();
		if (fileName == null) {
			throw new RuntimeException("Last uploaded file's name is null!");
		}
		sb.append(FILE_KEY + fileName);
		return sb.toString();
	}

	/**
	 * Getter for last filename.
	 * File-Name is updated, after file is uploaded. If the value of this method is not null, it can be added to a
	 * QR-Code-String
	 * 
	 * @see #updateLastFileName(String fileName)
	 * @return name of last uploaded file
	 */
	private String getLastFileName() {
		return lastFileName;
	}

	/**
	 * Extracts the connection-info from the text
	 *
	 * @param text
	 *            (String decoded from QR-Code)
	 * @return The found FTP-Connection-Info
	 */
	public static FtpConnectionInfo parseConnectionInfo(String text) {
		// Each key is searched independently, so field order in the text does not matter; missing
		// keys yield null.
		String host = matchGroup(SERVER_PATTERN, text);
		int port;
		try {
			// A missing or non-numeric port throws here and falls back to 21.
			port = Integer.parseInt(matchGroup(PORT_PATTERN, text));
		} catch (Exception e) {
			port = DEFAULT_PORT;
			LOGGER.error("Couldn't parse FTP port", e);
		}
		String folder = matchGroup(FOLDER_PATTERN, text);
		String fileName = matchGroup(FILE_PATTERN, text);
		String username = matchGroup(USER_PATTERN, text);
		String password = matchGroup(PASS_PATTERN, text);
		return new FtpConnectionInfo(host, port, folder, fileName, username, password);
	}

	/**
	 * Returns group matched from given Pattern in given text
	 * 
	 * @param s Pattern to search in text
	 * @param text Text to search in
	 * @return Result or null, if nothing was found to match given pattern
	 */
	private static String matchGroup(String s, String text) {
		// The pattern is compiled on every call; only the first match is used.
		Pattern pattern = Pattern.compile(s);
		Matcher m = pattern.matcher(text);
		String result = null;
		if (m.find()) {
			result = m.group(1);
		}
		return result;
	}
}
