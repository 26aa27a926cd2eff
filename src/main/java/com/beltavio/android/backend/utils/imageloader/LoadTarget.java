package com.beltavio.android.backend.utils.imageloader;

/**
 * Implemented by asynchronous loading sources, so that the application can
 * attach listeners to them.
 */
public interface LoadTarget {
	/**
	 * attach a listener to this source.
	 * @param listener
	 */
	public void attachListener(ResultListener listener);

}
