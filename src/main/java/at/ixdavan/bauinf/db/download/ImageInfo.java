package at.ixdavan.bauinf.db.download;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler class, associated with an AppText instance.
 */
public class ImageInfo {

	/**
	 * Matches the whole text, for example "id=12;size=2048;md5=<32 lowercase
	 * hex>;fileExtension=png"; uppercase hex or other extensions are rejected.
	 */
	public static final String PATTERN = "id=(\\d+);size=(\\d+);md5=([a-f0-9]{32});fileExtension=(png|jpg|gif)";

	private final int imageId;

	private final long size;

	private final String md5;

	private final String fileExtension;

	private final String text;

	private final AppText appText;

	public ImageInfo(AppText appText) {
		this.appText = appText;
		this.text = appText.getText();
		// The pattern is compiled anew on every call.
		Matcher m = Pattern.compile(PATTERN).matcher(text);
		if (m.matches()) {
			// A digit run beyond the int or long range throws NumberFormatException despite
			// matching the pattern.
			this.imageId = Integer.parseInt(m.group(1));
			this.size = Long.parseLong(m.group(2));
			this.md5 = m.group(3);
			this.fileExtension = m.group(4);
		} else {
			throw new IllegalArgumentException(
					"the given value does not match the pattern: " + appText);
		}
	}

		/**
		 * Instance constructor that creates a new, unsaved AppText instance.
		 * The database is not affected.
		 * 
		 * @param imageId
		 *            the id of the item
		 * @param size
		 *            the bytes in the file
		 * @param md5sum
		 *            the md5sum
		 * @param fileExtension
		 *            the file extension
		 */
	public ImageInfo(int imageId, long size, String md5sum, String fileExtension) {
		this.imageId = imageId;
		this.size = size;
		this.md5 = md5sum;
		this.fileExtension = fileExtension;
		// Builds text in the format that PATTERN parses, so the resulting AppText can later be
		// read back by the other constructor.
		this.text = "id=" + imageId + ";size=" + size + ";md5=" + md5
				+ ";fileExtension=" + fileExtension;
		// The AppText is created but not saved; the caller must save it.
		this.appText = new AppText(AppTextFunction.TYPE.LOW_RES_IMAGE_INFO, text, 0);
	}

	public AppText getAppText() {
		return appText;
	}

	public String getText() {
		return text;
	}

	public int getImageId() {
		return imageId;
	}

	public long getSize() {
		return size;
	}

	public String getMd5() {
		return md5;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public String getFileName() {
		return imageId + "." + fileExtension;
	}

	@Override
	public String toString() {
		return "id=" + appText.getId() + " imgId=" + imageId + " size=" + size
				+ " md5=" + md5 + " fileExtension=" + fileExtension;
	}

}
