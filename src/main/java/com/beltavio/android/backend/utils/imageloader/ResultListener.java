package com.beltavio.android.backend.utils.imageloader;

/**
 * Listener given to a LoadTarget, which will fire on success or failure
 * of the asynchronous operation.
 */
public interface ResultListener {
	
	/**
	 * Exactly one of these methods is called per operation, depending on whether it succeeded.
	 */
	public void onSuccess();
	public void onFailure();

}
