/*
 * Wraps a BufferedImage decoded by ImageIO. The public constructor makes an image-less instance
 * that serves only as ImageReader's decoder; decoding yields new instances that hold the picture.
 */
package at.ixdavan.bauinf.i14y;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * {@link PictureImage} of plain Java (javax.imageio), used where no platform image type has been
 * given to {@link ImageReader#setPrototype(PictureImage)}.
 */
public class RasterImage implements PictureImage {
	private final BufferedImage image;

	public RasterImage() {
		this(null);
	}

	private RasterImage(BufferedImage image) {
		this.image = image;
	}

	@Override
	public PictureImage fromBytes(byte[] data) {
		return fromStream(new ByteArrayInputStream(data));
	}

	@Override
	public PictureImage fromStream(InputStream in) {
		try {
			// ImageIO.read returns null when no installed reader recognises the data. That case is
			// turned into an exception here, so callers never get an empty image. The stream is
			// not closed here.
			BufferedImage decoded = ImageIO.read(in);
			if (decoded == null) {
				throw new RuntimeException("no readable image data");
			}
			return new RasterImage(decoded);
		} catch (IOException e) {
			throw new RuntimeException("could not read image", e);
		}
	}

	@Override
	public Object getImage() {
		return image;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Always writes PNG, matching the toBytes contract of PictureImage.
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new RuntimeException("could not encode image", e);
		}
		return out.toByteArray();
	}

	@Override
	public int getHeight() {
		return image.getHeight();
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}
}
