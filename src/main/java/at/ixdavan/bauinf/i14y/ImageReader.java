/*
 * Keeps one process-wide PictureImage that is used only as a factory: read calls its fromBytes or
 * fromStream, so the prototype's own picture is never looked at. setPrototype replaces it for all
 * later reads. Until one is set, the first getPrototype call installs a RasterImage.
 */
package at.ixdavan.bauinf.i14y;

import java.io.InputStream;

/**
 * Decodes pictures with the registered {@link PictureImage} prototype. Unless the platform
 * registers its own (Android: <code>new PngImage()</code>), pictures are decoded with
 * {@link RasterImage}.
 */
public final class ImageReader {
	private static volatile PictureImage prototype;

	private ImageReader() {
	}

	public static void setPrototype(PictureImage image) {
		prototype = image;
	}

	/** @return the registered prototype; a {@link RasterImage} (made on first use) if none is */
	public static PictureImage getPrototype() {
		if (prototype == null) {
			prototype = new RasterImage();
		}
		return prototype;
	}

	public static PictureImage read(byte[] data) {
		return getPrototype().fromBytes(data);
	}

	public static PictureImage read(InputStream in) {
		return getPrototype().fromStream(in);
	}
}
