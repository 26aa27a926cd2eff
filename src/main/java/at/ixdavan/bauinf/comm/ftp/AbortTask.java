package at.ixdavan.bauinf.comm.ftp;

/**
 * Closes the streams and aborts the ftp action of a {@link FtpConnectioHandler}.
 * All  exceptions will be suppressed.
 */
class AbortTask implements Runnable {
	
	final FtpConnectioHandler handler;

	AbortTask(FtpConnectioHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		// A failing close on the first stream skips the rest, including ftpClient.abort, since all
		// steps share one try.
		try {
			FtpConnectioHandler.LOGGER.info("Abort ftp action");
			if (handler.uploadStream != null) {
				// Closing the streams makes the blocked storeFile or retrieveFile throw, which
				// ends the transfer.
				handler.uploadStream.close();
			}
			if (handler.downloadStream != null) {
				handler.downloadStream.close();
			}
			handler.ftpClient.abort();
		} catch (Exception e) {
			FtpConnectioHandler.LOGGER.info("Catching expected exception for ftp-abort");
		}
	}
}
