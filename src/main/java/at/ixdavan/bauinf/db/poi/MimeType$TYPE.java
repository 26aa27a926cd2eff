package at.ixdavan.bauinf.db.poi;

/**
 * Known mime types with their id in the mime_type table
 */
public enum MimeType$TYPE {
		/**
		 * The ids must match the rows of mime_type; toMimeType() looks them up by this number.
		 */
		imagePNG(0), 
		imageJPEG(1),
		imageGIF(2), 
		videoMPEG(3),
		applicationPDF(4),
		textHTML(5),
		textPLAIN(6), 
		audioMp3(7),
		applicationXML(8);
						
		final int idInDatabase;

		private MimeType$TYPE(int idInDatabase) {
			this.idInDatabase = idInDatabase;
		}
		
		public MimeType toMimeType() {
		    // Returns null if the DB has no row with this id.
		    return MimeType.findById(idInDatabase);
		}

	}
