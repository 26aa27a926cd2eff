/*
 * Holds a binary form field whose user value text is an absolute file path. getFile and setFile
 * convert between that path and a File, and isValid checks the file on disk.
 */
package com.beltavio.android.lbs.poi.forms;

import java.io.File;

public class BinaryField extends FormField {
	public static final String TYPE_NAME = "binary";

	@Override
	public boolean isValid() {
		// A field that is not fixed is always valid. A fixed field needs an existing file longer
		// than zero bytes.
		boolean result = true;
		if (isFixed()) {
			File f = getFile();
			result &= f != null && f.exists() && f.length() > 0;
		}
		return result;
	}

	public File getFile() {
		String userStringPath;
		userStringPath = getUserValueText();
		// Returns null when no path is stored, so callers must check before use.
		return userStringPath != null ? new File(userStringPath) : null;
	}

	/**
	 * Stores the file's full path, so isValid finds the file where it was stored.
	 */
	public boolean setFile(File newFile) {
		// Passing null clears the stored path.
		String fullPath = newFile != null ? newFile.getAbsolutePath() : null;
		return setUserValue(fullPath);
	}

	/**
	 * The MIME type comes only from the field's data type. PICTURE gives IMAGE_JPEG and everything
	 * else gives UNDEFINED, so IMAGE_PNG is never returned here.
	 */
	public BaseDataTypes.BinaryMimeType getMimeType() {
		BaseDataTypes.BinaryMimeType result = BaseDataTypes.BinaryMimeType.UNDEFINED;
		if (getDataType() == BaseDataTypes.FieldDataType.PICTURE) {
			result = BaseDataTypes.BinaryMimeType.IMAGE_JPEG;
		}
		return result;
	}
}
