package at.ixdavan.bauinf.comm;

import java.net.URL;

/**
 * Downloads content from http urls; cancellable
 *
 */
public interface HttpGetter {

    /**
     * Reasons a fetch can fail; DOWNLOAD_ABORTED is the one that follows a cancel() during fetch.
     */
    enum Error {
        UNSPECIFIED, DOWNLOAD_ABORTED, NO_ROUTE_TO_HOST
    }

    /**
     * Downloads the file located at the given <code>url</code>. The download can be cancelled by
     * calling {@link #cancel()}.
     *
     * @param url the url to download
     * @return the fetched content
     */
    ByteResult fetch(URL url);

    /**
     * Cancels the current download.
     */
    void cancel();

}
