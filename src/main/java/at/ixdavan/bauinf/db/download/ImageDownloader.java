package at.ixdavan.bauinf.db.download;

import at.ixdavan.bauinf.comm.ByteResult;
import at.ixdavan.bauinf.comm.HttpGetter;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.utils.ObserverList;
import at.ixdavan.bauinf.utils.ObserverNotifier;

import com.beltavio.db.jdbc.JdbcUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class downloads the pending images in its {@link #run()} method. The
 * bytes are saved to the database and a listener is notified for each
 * downloaded item. The worker thread stops itself when there are no more
 * images to download.
 */
public class ImageDownloader implements Runnable {

	private static final Logger logger = Logger
			.getLogger(ImageDownloader.class);

	private final Vector<ImageInfo> pending = new Vector<ImageInfo>();

	private boolean running = true;

	private Thread worker = null;

	private final CadmsDB database;

	private final HttpGetter httpGetter;

	private final String baseUrl;

	private final ObserverList<FileStoreListener> listenerNotifier;

	/**
	 * Constructor. Loads the list of pending image downloads.
	 * 
	 * @param database
	 *            the database to save downloaded images to
	 * @param httpGetter
	 *            the HttpGetter instance that does the download work
	 */
	public ImageDownloader(final CadmsDB database, HttpGetter httpGetter) {
		this.database = database;
		this.httpGetter = httpGetter;
		// Any stored text that does not match ImageInfo.PATTERN throws here and aborts
		// construction.
		List<AppText> items = AppText
				.findAllByType(AppTextFunction.TYPE.LOW_RES_IMAGE_INFO);
		for (AppText appText : items) {
			pending.add(new ImageInfo(appText));
		}
		if (items.size() > 0) {
			AppText baseUrlText = AppText
					.findByType(AppTextFunction.TYPE.LOW_RES_IMAGE_DOWNLOAD_URL);
			// findByType throws if LOW_RES_IMAGE_DOWNLOAD_URL allows several texts.
			if (baseUrlText != null) {
				baseUrl = baseUrlText.getText();
			} else {
				// Without a base URL no download can be made, so the queue is emptied and run
				// exits at once.
				pending.clear();
				baseUrl = "http://nowhere.com";
				logger.error("no valid "
						+ AppTextFunction.TYPE.LOW_RES_IMAGE_DOWNLOAD_URL
						+ " entry, clear pending download list.");
			}
		} else {
			baseUrl = "http://nowhere.com";
		}
		final ObserverNotifier<FileStoreListener> listenerCallback = new ImageStoreCallback();
		this.listenerNotifier = new ObserverList<FileStoreListener>(
				listenerCallback);
	}

	public void addListener(FileStoreListener listener) {
		listenerNotifier.add(listener);
	}

	public void removeListener(FileStoreListener listener) {
		listenerNotifier.remove(listener);
	}

	/**
	 * @return the number of images to download
	 */
	public synchronized int getPendingCount() {
		return pending.size();
	}

	public synchronized long getPendingBytes() {
		long result = 0;
		for (ImageInfo imageInfo : pending) {
			result += imageInfo.getSize();
		}
		return result;
	}

	@Override
	public void run() {
		worker = Thread.currentThread();
		while (this.running && pending.size() > 0) {
			ImageInfo imageInfo = null;
			// lock is required for accessing
			// the list, for getting elements
			// and for adding elements
			synchronized (pending) {
				if (pending.size() > 0) {
					imageInfo = pending.firstElement();
				}
			}
			if (imageInfo != null) {
				String urlString = baseUrl + imageInfo.getFileName();
				URL url;
				try {
					url = new URL(urlString);
					// HTTP GET call synchronous
					ByteResult result = httpGetter.fetch(url);
					if (result.getError() == null) {
						long byteCount = result.getValue().length;
						// A size mismatch skips saving, yet the entry is still removed below, so
						// it is not retried in this run.
						if (byteCount == imageInfo.getSize()) {
							// the byte count matches the expected size
							if (saveImage(imageInfo, result.getValue())) {
								logger.info("successfully replaced image data for "
										+ imageInfo);
								FileStore fileStore = FileStore
										.findById(imageInfo.getImageId());
								synchronized (this) {
									pending.remove(imageInfo);
								}
								// changes are saved, notify listeners
								listenerNotifier.dispatch(this, fileStore);
								if (imageInfo.getAppText().delete()) {
									this.database.commit();
								} else {
									logger.error("could not delete app text "
											+ imageInfo);
								}
							} else {
								logger.error("could not save high resolution image for entry "
										+ imageInfo);
							}
						} else {
							logger.error("byte count does not match! downloaded="
									+ byteCount + " entry " + imageInfo);
						}
					} else {
						logger.error("could not download image from '"
								+ urlString + "' error=" + result.getError());
					}
					synchronized (this) {
						// Removes the entry after each attempt, whether it succeeded or failed, so
						// each image is tried once; if remove is called twice, the second call has
						// no effect.
						pending.remove(imageInfo);
					}
				} catch (MalformedURLException e) {
					// On an exception the entry is removed in the finally block, so it is tried
					// once as well.
					logger.error(
							"incorrect URL for image download: " + urlString, e);
				} catch (Exception e) {
					logger.error("could not retrieve and save high res image from '"
							+ urlString + "' ", e);
				} finally {
					synchronized (this) {
						pending.remove(imageInfo);
					}
				}
			}
		}
		this.worker = null;
	}

	/**
	 * Replace the previously saved low resolution image with the downloaded one
	 * in the database.
	 * 
	 * @param imageInfo
	 *            the image entry
	 * @param local
	 *            the downloaded bytes
	 * @return true if the image was saved
	 */
	private boolean saveImage(ImageInfo imageInfo, byte[] local) {
		boolean saved = false;
		PreparedStatement pstmt = null;
		try {
			String localMd5 = CadmsDB.md5OfBytes(local);
			// The MD5 is checked before the database is touched, so a corrupt download never
			// overwrites the stored file.
			if (localMd5.equals(imageInfo.getMd5())) {
				pstmt = this.database
						.prepare("UPDATE file_store SET file = ?, md5sum = ? WHERE id = ?");
				pstmt.setBytes(1, local);
				pstmt.setString(2, localMd5);
				pstmt.setInt(3, imageInfo.getImageId());
				// Success requires exactly one updated row; zero rows means no file_store entry
				// with that id exists.
				saved = 1 == pstmt.executeUpdate();
				if (saved) {
					saved = this.database.commit();
					FileStore fileStore = FileStore.findById(imageInfo
							.getImageId());
					// Keeps the cached FileStore in line with the committed row.
					fileStore.setData(local, localMd5);
				}
			} else {
				logger.error("md5 sums do not match: computed= " + localMd5
						+ " db=" + imageInfo.getMd5());
				saved = false;
			}
		} catch (SQLException e) {
			logger.error("could not update file_store entry id="
					+ imageInfo.getImageId(), e);
		} finally {
			JdbcUtil.closeQuietly(pstmt, null);
		}
		return saved;
	}

	/**
	 * Shut down the worker thread and remove all listeners.
	 */
	public void stop() {
		// The loop checks this flag only between images.
		this.running = false;
		Thread thread = this.worker;
		if (thread != null) {
			// abort a running download
			this.httpGetter.cancel();
			try {
				thread.join();
			} catch (InterruptedException e) {
				logger.error("interrupted while joining", e);
			}
		}
		this.listenerNotifier.clear();
	}

}
