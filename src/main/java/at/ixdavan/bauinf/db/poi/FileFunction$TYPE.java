package at.ixdavan.bauinf.db.poi;

public enum FileFunction$TYPE {
    NONE(0),

    SYMBOL(1),

    PICTURE(2),

    IMAGE_COLLECTION(3),

    LARGE_SYMBOL(4),

    FORM_XML(5),

    FORM_XML_EMAIL_DELIVERY(6);




    /**
     * Database id of the matching row, which getFileFunction looks up; it may return null if no
     * such row exists.
     */
    private final int idInDatabase;

    private FileFunction$TYPE(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    public FileFunction getFileFunction() {
        return FileFunction.findById(idInDatabase);
    }

}
