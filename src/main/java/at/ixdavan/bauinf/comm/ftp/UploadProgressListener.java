package at.ixdavan.bauinf.comm.ftp;

import at.ixdavan.bauinf.comm.TelemetryListener;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * Listener for Upload Progress
 */
class UploadProgressListener implements CopyStreamListener {

	/** File size of upload file */
	final long totalSize;
	/** Listener for for all kinds of progress reports */
	final TelemetryListener listener;
	final FtpConnectioHandler handler;
	/** Number of files that are to be uploaded */
	final int fileCount;
	/** Index of the current file to upload in all files */
	final int fileIndex;
	/** Last percent value */
	private int lastPercent;

	/**
	 * @param handler
	 * @param totalSize
	 * @param listener
	 */
	UploadProgressListener(FtpConnectioHandler handler, long totalSize, TelemetryListener listener, int fileCount,
		int fileIndex) {
		this.handler = handler;
		this.totalSize = totalSize;
		this.listener = listener;
		this.fileCount = fileCount;
		this.fileIndex = fileIndex;
		lastPercent = 0;
	}

	@Override
	public void bytesTransferred(CopyStreamEvent event) {}

	@Override
	public void bytesTransferred(long totalBytes, int bytesTransferred, long streamSize) {
		// Dividing by file.length() throws ArithmeticException for an empty file; 100 * totalBytes
		// is done in long, so large files do not overflow.
		int percent = (int) (100 * totalBytes / totalSize);
		// Only increases are reported; fileIndex is 1-based as passed by the upload loop.
		if (percent > lastPercent) {
			listener.onReport(totalBytes, totalSize, percent, fileCount, fileIndex);
			lastPercent = percent;
		}
	}
}
