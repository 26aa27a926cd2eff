package at.ixdavan.bauinf.comm;

import java.io.File;
import java.util.List;

/**
 * A file transfer running in the background; progress and the final status are reported to the
 * given {@link TelemetryListener}.
 */
public interface TransferHandler
{
	/** @return true if the download was started */
	boolean startDownload(String remoteFileName, File localFile, TelemetryListener listener);
	/** @return true if the upload was started */
	boolean startUpload(File fileToUpload, TelemetryListener listener);
	/** @return true if the upload was started */
	boolean startUpload(List<File> uploadFiles, TelemetryListener listener);
	/** Stops a running transfer. */
	void abort();
}
