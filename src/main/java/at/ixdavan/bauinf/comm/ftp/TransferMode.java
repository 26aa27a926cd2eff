package at.ixdavan.bauinf.comm.ftp;

/**
 * Transfer-modes that can be used by {@link FtpConnectioHandler}
 */
enum TransferMode {
	/** Used to upload file */
	UPLOAD,
	/** Used to download file */
	DOWNLOAD;
}
