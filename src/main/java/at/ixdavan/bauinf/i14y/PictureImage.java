/*
 * Each implementation is both a picture and a decoder: fromBytes and fromStream return new
 * instances of the same kind, which ImageReader relies on.
 */
package at.ixdavan.bauinf.i14y;

import java.io.InputStream;

/**
 * A decoded raster picture. Each implementation also decodes further pictures of its kind.
 */
public interface PictureImage {

	PictureImage fromBytes(byte[] data);

	PictureImage fromStream(InputStream in);

	/** @return the platform image object (an Android Bitmap, a java.awt BufferedImage, ...) */
	Object getImage();

	/** @return the picture encoded as PNG */
	byte[] toBytes();

	int getHeight();

	int getWidth();
}
