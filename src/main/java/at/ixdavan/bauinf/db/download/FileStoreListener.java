package at.ixdavan.bauinf.db.download;

import at.ixdavan.bauinf.db.poi.FileStore;

/**
 * Listener interface for instances of {@link FileStore}.
 */
public interface FileStoreListener {

	/**
	 * Called on the download worker thread after the image bytes have been committed.
	 */
	void onFileStored(FileStore fileStore);

}
