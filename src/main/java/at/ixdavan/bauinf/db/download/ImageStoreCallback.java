package at.ixdavan.bauinf.db.download;

import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.utils.ObserverNotifier;

/**
 * Class used to notify {@link FileStoreListener}s. The owner of this
 * instance is the {@link ImageDownloader}.
 */
class ImageStoreCallback implements ObserverNotifier<FileStoreListener> {

	@Override
	public void dispatch(FileStoreListener listener, Object... params) {
		// The dispatch arguments are the downloader followed by the stored FileStore, which is the
		// order ImageDownloader.run passes them in.
		assert (params.length == 2);
		ImageDownloader imageDownloader = (ImageDownloader) params[0];
		FileStore fileStore = (FileStore) params[1];

		// The FileStore can be null if findById found no row.
		listener.onFileStored(fileStore);
	}
}
