package com.beltavio.android.backend.utils.imageloader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.beltavio.android.backend.DrawableResources;
import com.beltavio.android.backend.utils.AppHelper;

import java.io.File;

/**
 * An image given either as a Bitmap or as a File. It will be loaded asynchronous with the
 * display(myImageView) method and displayed in myImageView.
 * load() and complete() attach listeners to loadCallback and completeCallback.
 */
public class ImageRequest {
	/**
	 * Width and height in pixels used for both the loading placeholder and bitmaps decoded from a
	 * file.
	 */
	private static final int IMAGE_SIZE = 256;
	/**
	 * targets to which the listeners of load() and complete() are attached.
	 */
	private LoadTarget loadCallback = null, completeCallback = null;
	/**
	 * each ImageRequest has an url. When it has a bitmap, this bitmap is shown in the ImageView,
	 * when it has a file, the bitmap is read from this file.
	 */
	private String url = null;
	private Bitmap bitmap = null;
	private File file = null;
	/**
	 * Instance defaults here are overwritten by every constructor, so backgroundColor ends up as
	 * the value passed in, which can be null.
	 */
	private Integer backgroundColor = TRANSPARENT, textColor = BLACK;
	public static final Integer TRANSPARENT = Color.TRANSPARENT, BLACK = Color.BLACK;
	/**
	 * Placeholder icon shown while the real bitmap is loading in the background.
	 * It is created by the first constructed ImageRequest.
	 */
	static Bitmap loadingBitmap;
	

	public ImageRequest(LoadTarget loadCallback, LoadTarget completeCallback, String url, Bitmap bitmap, File file, Integer backgroundColor) {
		// Lazily shared across all requests; creation is not synchronized, so it is expected to
		// run on the main thread.
		if(loadingBitmap == null)
			loadingBitmap = AppHelper.getResourceBitmap(DrawableResources.loading, IMAGE_SIZE, IMAGE_SIZE);
		this.loadCallback = loadCallback;
		this.completeCallback = completeCallback;
		this.url = url;
		this.bitmap = bitmap;
		this.file = file;
		this.backgroundColor = backgroundColor;
	}
	public ImageRequest(LoadTarget loadCallback, LoadTarget completeCallback, String url, Bitmap bitmap, Integer backgroundColor) {
		this(loadCallback, completeCallback, url, bitmap, null, backgroundColor);
	}
	public ImageRequest(LoadTarget loadCallback, LoadTarget completeCallback, String url, File file, Integer backgroundColor) {
		this(loadCallback, completeCallback, url, null, file, backgroundColor);
	}
	public ImageRequest(LoadTarget loadCallback, LoadTarget completeCallback, String url, File file) {
		this(loadCallback, completeCallback, url, null, file, TRANSPARENT);
	}
	public ImageRequest(LoadTarget loadCallback, LoadTarget completeCallback, String url, Bitmap bitmap) {
		this(loadCallback, completeCallback, url, bitmap, null, TRANSPARENT);
	}
	public ImageRequest(LoadTarget loadCallback, LoadTarget completeCallback, String url) {
		this(loadCallback, completeCallback, url, null, null, TRANSPARENT);
	}
	
	
	
	
	public void load() {
		// A null listener is passed through to the target as is.
		loadWithListener(null);
	}
	public void loadWithListener(ResultListener listener) {
		// Without a load target the request only reports its url as not implemented.
		if(loadCallback != null)
			loadCallback.attachListener(listener);
		else 
			AppHelper.showNotImplemented(url);
	} 
	public void complete() {
		completeWithListener(null);
	}
	public void completeWithListener(ResultListener listener) {
		// Without a complete target the call does nothing.
		if(completeCallback != null)
			completeCallback.attachListener(listener);
	} 
	public String getUrl() {
		return url;
	}
	
	/**
	 * get the Icon Bitmap of this ImageRequest.
	 * When the Icon is not loaded and a file is set, it is read from the file in the current thread.
	 * Else the set bitmap (possibly null) is returned.
	 * @return	an bitmap
	 */
	public Bitmap getBitmap() {
		// Decodes on the calling thread and caches the result, so the file is read at most once
		// per request as long as decoding returns non-null.
		if(bitmap == null && file != null) bitmap = AppHelper.getFileBitmap(file, IMAGE_SIZE, IMAGE_SIZE);
		return bitmap;
	}
	
	
	
	
	/**
	 * Loads the Icon Bitmap of this ImageRequest into the ImageView.
	 * The loading will be done in background worker threads.
	 * Meanwhile a loading placeholder icon will displayed in the ImageView.
	 * @param view
	 */
	public void display(ImageView view) {
		// A request with only a file always goes through the background task on first display,
		// because bitmap is still null until getBitmap runs.
		if(bitmap == null) {
			// The placeholder is shown at once; the task later replaces it only if the view still
			// carries the same tag.
			view.setImageBitmap(loadingBitmap);
			new BitmapLoadTask(this, view)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);		
		} else {
			// bitmap is already set here, so getBitmap does no file work.
			view.setImageBitmap(getBitmap());
		}
	}
	/**
	 * get the backgroundColor of this request (see also the constants of this class)
	 * @return an integer represented color
	 */
	public Integer getBackgroundColor() {
		return backgroundColor;
	}
	/**
	 * set the textColor of this request, an integer represented color
	 * @param color
	 */
	public void setTextColor(Integer color) {
		textColor = color;
	}
	/**
	 * get the textColor of this request, Black unless set otherwise
	 * @return
	 */
	public Integer getTextColor() {
		return textColor;
	}

	
	/**
	 * Two requests are equal when url and file are both equal, null matching null; bitmap and
	 * colors are ignored. hashCode is not overridden, so hash-based collections will not treat
	 * equal requests as equal.
	 */
	@Override
	public boolean equals(Object object)
	{
	    boolean sameSame = false;
	
	    if (object != null && object instanceof ImageRequest)
	    {
	        // The reference check covers the case where both urls are null.
	        sameSame = ((getUrl() == ((ImageRequest) object).getUrl()) || (getUrl() != null && getUrl().equals(((ImageRequest) object).getUrl())))
	        	&& ((file == ((ImageRequest) object).file) || (file != null && file.equals(((ImageRequest) object).file)));
	    }
	
	    return sameSame;
	}
}
