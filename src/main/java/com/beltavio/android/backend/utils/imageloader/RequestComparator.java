/*
 * Orders ImageRequests by the natural String order of their URLs; a null URL throws
 * NullPointerException.
 */
package com.beltavio.android.backend.utils.imageloader;

import java.util.Comparator;

public class RequestComparator implements Comparator {
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareByUrl((ImageRequest)arg0, (ImageRequest)arg1);
	}
	
	public int compareByUrl(ImageRequest imgReq1, ImageRequest imgReq2) {
		return imgReq1.getUrl().compareTo(imgReq2.getUrl());
	}
    
}
