package com.beltavio.android.lbs.poi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.ResourceIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps one media item for a point of interest, loaded from a bitmap, a drawable resource, a
 * database or resource file store, or a file on disk. Only one of these sources takes effect, and
 * getBitmap checks them in the order sourceFile, resourceId, then the file stores.
 */
public class PoiMedia {

    /** Log tag **/
    private static final String TAG = PoiMedia.class.getSimpleName();

    /** Default Icon width */
    protected static final int ICON_WIDTH = 256;

    /** Default Icon height */
    protected static final int ICON_HEIGHT = 256;

    /**
     * Max width of the video thumbnail
     */
    protected static int maxThumbWidth = -1;

    /**
     * Symbol to indicate that an asynchronously loaded image is not yet available
     */
    static final Bitmap LOADING_BITMAP = AppHelper.getResourceBitmap(DrawableRes.loading, ICON_WIDTH, ICON_HEIGHT);

    /**
     * Empty bitmap to start with
     */
    private final static Bitmap EMPTY_BITMAP = AppHelper.decodeBitmapBytes(new byte[1], 1, 1);

    /**
     * the store (either resource directory, or database holder for this file)
     */
    private FileStore fileStore;

    /**
     * the store or program icons
     */
    private AbstractFileStore abstractStore;

    /**
     * The (resource) bitmap if bitmap is cached already
     */
    protected Bitmap bitmap;

    /** The cached File pointing to cache directory **/
    private File cachedFile = null;

    /**
     * The drawable resource id, if file isn't yet asynchronously loaded
     */
    protected int resourceId = -1;

    /**
     * the mime type string of the file
     */
    private MimeType mimeType;

    protected String title;
    protected String description;

    protected int width;
    protected int height;

    /**
     * When set, getBitmap decodes from this file and no other source is used.
     */
    private File sourceFile;

    protected PoiMedia() {
        super();
    }

    /**
     * Create new object by using the store of a resource directory
     * @param resourceId
     * @param width the image width in px
     * @param height the image height in px
     * @param store
     */
    public PoiMedia(int resourceId, int width, int height, AbstractFileStore store) {
        this.abstractStore = store;
        this.resourceId = resourceId;
        this.width = width;
        this.height = height;
        this.title = store.getLabel();
        this.description = store.getDescription();
        this.mimeType = store.getMimeType();
    }

    /**
     * Create new object by using the store of a database
     * @param resourceId
     * @param width the image width in px
     * @param height the image height in px
     * @param store
     */
    public PoiMedia(int resourceId, int width, int height, FileStore store) {
        this.fileStore = store;
        this.resourceId = resourceId;
        this.width = width;
        this.height = height;
        this.title = store.getLabel();
        this.description = store.getDescription();
        this.mimeType = store.getMimeType();
    }

    /**
     * Create a media object for a resource
     * @param resourceId
     * @param width the image width in px
     * @param height the image height in px
     * @param title
     * @param description
     */
    public PoiMedia(int resourceId, int width, int height, String title, String description) {
        this.resourceId = resourceId;
        this.width = width;
        this.height = height;
        this.title = title;
        this.description = description;
        this.mimeType = MimeType.TYPE.imagePNG.toMimeType();
    }

    public PoiMedia( Bitmap bitmap, int width, int height, String title, String description ) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.title = title;
        this.description = description;
        this.mimeType = MimeType.TYPE.imagePNG.toMimeType();
    }

    /**
     * Create a PoiMedia object by using an AbstractStore object, required for icons
     * @param store File store reference from resource
     * @param width
     * @param height
     */
    public PoiMedia(AbstractFileStore store, int width, int height) {
        this.abstractStore = store;
        this.width = width;
        this.height = height;
        this.title = store.getLabel();
        this.description = store.getDescription();
        this.mimeType = store.getMimeType();
    }

    /**
     * Create a PoiMedia object by using a FileStore object
     * @param store File store reference from database
     * @param width
     * @param height
     */
    public PoiMedia(FileStore store, int width, int height) {
        this.fileStore = store;
        this.width = width;
        this.height = height;
        this.title = store.getLabel();
        this.description = store.getDescription();
        this.mimeType = store.getMimeType();
    }

    /**
     * Keeps both the file store and the source file. getBitmap reads the file, while getFile
     * prefers a temp copy of the store data.
     */
    public PoiMedia(File file, int width, int height, FileStore store) {
        this.fileStore = store;
        this.sourceFile = file;
        this.width = width;
        this.height = height;
        this.title = store.getLabel();
        this.description = store.getDescription();
        this.mimeType = store.getMimeType();
    }

    /**
     * Create a PoiMedia object for an external file
     * @param file File instance from external path
     * @param width
     * @param height
     */
    public PoiMedia(File file, int width, int height, String title, String description) {
        // The external file is also used as the cached file, so getFile returns it directly and
        // never writes a temp copy.
        this.sourceFile = file;
        this.cachedFile = file;
        this.width = width;
        this.height = height;
        this.title = title;
        this.description = description;
        // The type comes only from the file name, so an unknown extension leaves the type null.
        this.mimeType = detectMimeType( file.getName());
    }

    /**
     * Detect the mime type of a file. The detection is solely based on file extension
     * @param filename
     * @return the detected mime type, or null if unknown
     */
    public MimeType detectMimeType( String filename) {
        // Matching is case sensitive and checks only the end of the name. For example, "a.JPG"
        // gives null, while "song.mp3" and "clipmpg" match because their patterns have no dot.
        MimeType result = null;

        if( filename != null && !filename.isEmpty() ) {
            if( filename.endsWith( ".jpg") || filename.endsWith( ".jpeg")) {
                result = MimeType.TYPE.imageJPEG.toMimeType();
            } else if( filename.endsWith( ".gif") ) {
                result = MimeType.TYPE.imageGIF.toMimeType();
            } else if( filename.endsWith( ".png") ) {
                result = MimeType.TYPE.imagePNG.toMimeType();
            } else if( filename.endsWith( ".3gp") || filename.endsWith( "mp3") ) {
                result = MimeType.TYPE.audioMp3.toMimeType();
            } else if( filename.endsWith( ".m4v") || filename.endsWith( "mpg") || filename.endsWith( "mpeg") ) {
                result = MimeType.TYPE.videoMPEG.toMimeType();
            } else if( filename.endsWith( ".txt") || filename.endsWith(".html") || filename.endsWith(".htm") ) {
                result = MimeType.TYPE.textHTML.toMimeType();
            }
        }

        return result;
    }

    /**
     * Get the title of this image
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the description of the image
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the bitmap of the image.
     *
     * Returns the cached bitmap of already decoded, otherwise it loads the bitmap from database.
     *
     * @return the bitmap
     */
    public Bitmap getBitmap() {
        if( bitmap == null ) {
            // The empty bitmap is set before loading starts, so a second call during a failed load
            // does not retry. It stays in place whenever no source yields data.
            bitmap = EMPTY_BITMAP;

            // get bitmap from external or database
            if( sourceFile != null ) {
                // This may leave the bitmap null if decoding fails, and then the next call tries
                // again.
                bitmap = AppHelper.getFileBitmap( sourceFile, width, height );
            } else if( resourceId != -1 ) {
                // try getting it from file
                getFile();

                // The bitmap is EMPTY_BITMAP here unless getFile replaced it with a video thumbnail
                // or null. So the resource is decoded unless a video thumbnail was made.
                if( bitmap == null || bitmap == EMPTY_BITMAP ) {
                    // if resource id is available, look for associate bitmap
                    bitmap = AppHelper.getResourceBitmap(resourceId, width, height);
                }
            } else if( fileStore != null || abstractStore != null ) {
                // The file store takes precedence when both stores are set.
                byte[] data = fileStore != null ? fileStore.getData(): abstractStore.getData();

                if( data != null ) {
                    // decode image
                    bitmap = AppHelper.decodeBitmapBytes(data, width, height);
                }
            }
        }

        return bitmap;
    }

    /**
     * Get a file object representing the file on the disk
     * @return File instance representing the file in cache directory
     */
    public File getFile() {
        // The temp file is written once and reused. clearCache resets it so the file is written
        // again.
        if( cachedFile == null ) {
            // request temporary file; without a store it is named after the title and holds the bitmap
            File tmpFile = AppHelper.createTempFile(fileStore != null ? fileStore.getLabel() : abstractStore != null ? abstractStore.getLabel() : title,
                    fileStore != null ? fileStore.getMimeType().getFileExtension() : abstractStore != null ? abstractStore.getMimeType().getFileExtension() : "jpg");

            if( tmpFile != null && ( fileStore != null || abstractStore != null)) {
                byte[] bytes = fileStore != null ? fileStore.getData() : abstractStore.getData();

                try {
                    // Deleting first means a partial file from an interrupted earlier write is
                    // never reused.
                    if( tmpFile.exists() ) {
                        // remove first, it may have been cancelled
                        tmpFile.delete();
                    }

                    tmpFile.getParentFile().mkdir();

                    tmpFile.createNewFile();

                    // use output stream to allow array writing at once
                    FileOutputStream os = new FileOutputStream(tmpFile);
                    os.write(bytes);
                    os.close();

                    if( isVideo() ) {
                        bitmap = ThumbnailUtils.createVideoThumbnail(tmpFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

                        if( bitmap != null ) {
                            // The aspect ratio is kept. For example, a 640x480 frame with a 300 px
                            // maximum width is scaled to 300x225.
                            float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                            if (maxThumbWidth < 0) {
                                // init to two-third screen width
                                maxThumbWidth = (int) (0.66F * AppHelper.getScreenWidthPixels());
                            }

                            // Because of OPTIONS_RECYCLE_INPUT, the full-size frame is recycled
                            // and must not be used after this call.
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, maxThumbWidth, (int) ((float) maxThumbWidth / ratio), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                            // add playback icon
                            Bitmap playIcon = AppHelper.getResourceBitmap(DrawableRes.play_media, ICON_WIDTH, ICON_HEIGHT);
                            bitmap = AppHelper.overlayBitmap(bitmap, playIcon);

                        }
                    }
                } catch( IOException exc ) {
                    exc.printStackTrace();
                } finally {
                    // return temp file even if caching failed
                    cachedFile = tmpFile;
                }
            } else if( sourceFile != null ) {
                // use source file
                cachedFile = sourceFile;
            } else if( tmpFile != null && bitmap != null && bitmap != EMPTY_BITMAP ) {
                // The bitmap given, or the one decoded from the resource; while getBitmap itself asks
                // for the file, none is loaded yet and nothing is written.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                try {
                    // write bitmap stream into file
                    FileOutputStream os = new FileOutputStream(tmpFile);
                    os.write( stream.toByteArray());
                    os.close();
                } catch( IOException exc) {
                    exc.printStackTrace();
                } finally {
                    // return temp file even if caching failed
                    cachedFile = tmpFile;
                }
            }
        }

        return cachedFile;
    }

    /**
     * Get the MIME type string of the file
     *
     * @return the type string
     */
    public String getMimeTypeString() {
        // This returns null if no MIME type is known, for example for an external file with an
        // unrecognised extension.
        return mimeType != null ? mimeType.getType() : null;
    }

    /**
     * Check wheater this is an image
     * @return true if this is an image
     */
    public boolean isImage() {
        return mimeType != null && (
                mimeType.equals( MimeType.TYPE.imageJPEG.toMimeType()) ||
                mimeType.equals( MimeType.TYPE.imagePNG.toMimeType()) ||
                mimeType.equals( MimeType.TYPE.imageGIF.toMimeType()));
    }

    /**
     * Check wheater this is an MP3 audio file
     * @return true if this is an MP3 audio file
     */
    public boolean isAudio() {
        return mimeType != null ? mimeType.equals(MimeType.TYPE.audioMp3.toMimeType()): false;
    }

    /**
     * Check wheater this is a PDF document
     * @return true if this is a PDF document
     */
    public boolean isPdf() {
        return mimeType != null ? mimeType.equals(MimeType.TYPE.applicationPDF.toMimeType()): false;
    }

    /**
     * Check wheater this is a text document
     * @return true if this is a plain text or HTML document
     */
    public boolean isText() {
        return mimeType != null && (
                mimeType.equals( MimeType.TYPE.textPLAIN.toMimeType()) ||
                mimeType.equals( MimeType.TYPE.textHTML.toMimeType()));
    }

    /**
     * Determine if this media file is an MPEG video
     * @return true if this is a video
     */
    public boolean isVideo() {
        return mimeType != null ? mimeType.equals(MimeType.TYPE.videoMPEG.toMimeType()): false;
    }

    /**
     * @param imageView any {@link android.widget.ImageView} to bind the downloaded image
     * to.
     */
    public void fillImageView(ImageView imageView) {
        // Only a null bitmap starts a background load. EMPTY_BITMAP counts as loaded and is shown
        // directly.
        if( bitmap == null ) {
            // load image in async thread
            ImageFillTask task = new ImageFillTask( this, imageView);
            try {
                // The thread pool executor lets several images decode in parallel rather than one
                // after another.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch( Exception exc ) {
                Log.e( TAG, "fillImageViewAsynchronoulsy failed for image " + getTitle(), exc);
            }
        } else {
            // bitmap already available, show it directly
            imageView.setImageBitmap( getBitmap() );
            imageView.postInvalidate();
        }
    }

    /**
     * Clear cached and loaded materials
     *
     * Removes materials, so use this method with caution!
     */
    public void clearCache()
    {
        // The cached temp file is only forgotten here, not deleted from disk.
        bitmap = null;
        cachedFile = null;
    }

    /**
     * Share media file with any other app
     */
    public void share() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The media is written to a temp file first if needed, so this may block on disk I/O.
        intent.setDataAndType(Uri.fromFile(getFile()), getMimeTypeString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            AppHelper.getContext().startActivity(Intent.createChooser(intent, AppHelper.getStringRes(ResourceIds.share_via)));
        } catch( ActivityNotFoundException exc ) {
            exc.printStackTrace();
        }
    }

}
