/*
 * Turns the byte counts of an FTP copy into rising whole-percent download reports for a
 * TelemetryListener, always as file 1 of 1.
 */
package at.ixdavan.bauinf.comm.ftp;

import at.ixdavan.bauinf.comm.TelemetryListener;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * Listener for Download Progress
 */
class DownloadProgressListener implements CopyStreamListener {

	/** File size of download file */
	final long totalSize;
	/** Listener for for all kinds of progress reports */
	final TelemetryListener listener;
	final FtpConnectioHandler handler;
	/** Last percent value */
	private int lastPercent;
	private int startPercent;
	private int maxPercent;

	DownloadProgressListener(FtpConnectioHandler handler, long totalSize, TelemetryListener listener) {
		this.handler = handler;
		this.totalSize = totalSize;
		this.listener = listener;
		this.startPercent = 0;
		this.maxPercent = 100;
		lastPercent = 0;
	}

	@Override
	public void bytesTransferred(CopyStreamEvent event) {}

	@Override
	public void bytesTransferred(long totalBytes, int bytesTransferred, long streamSize) {
		// Multiplying by 100 before dividing keeps precision in long arithmetic, e.g. 250 of 1000
		// bytes gives 25.
		int percent = (int) (100 * totalBytes / totalSize);
		// Reports only when the percent rises, so many chunks within one percent send one report,
		// and 0% is never sent.
		if (percent > lastPercent) {
			listener.onReport(totalBytes, totalSize, percent, 1, 1);
			lastPercent = percent;
		}
	}
}
