/*
 * Extends ImageRequest with an extra cacheFile, stored after the superclass constructor runs and
 * returned unchanged by getCacheFile.
 */
package com.beltavio.android.backend.utils.imageloader;

import android.graphics.Bitmap;

import java.io.File;

public class FileImageRequest extends ImageRequest {
	private File cacheFile = null;

	public FileImageRequest(LoadTarget loadCallback, LoadTarget completeCallback, String url, Bitmap bitmap, File file, Integer backgroundColor, File cacheFile) {
		super(loadCallback, completeCallback, url, bitmap, file, backgroundColor);
		this.cacheFile = cacheFile;
	}

	public File getCacheFile() {
		return cacheFile;
	}
	
	
}
