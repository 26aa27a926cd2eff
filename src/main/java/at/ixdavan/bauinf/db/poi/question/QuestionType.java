/*
 * Lists the kinds of question, each tied to a fixed id in question_types. getElement fetches the
 * matching row object, and fromDatabaseId maps an id back; for example, 2 gives FREE_TEXT.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.HasElement;

/**
 * Type of question.
 *
 */
public enum QuestionType implements HasElement {

    SINGLE_CHOICE(0),
    MULTIPLE_CHOICE(1),
    FREE_TEXT(2),
    MAPPING(3);
    private final int idInDatabase;

    @Override
    public QuestionTypeDbImpl getElement() {
        return QuestionTypeDbImpl.getById(idInDatabase);
    }

    private QuestionType(int id) {
        this.idInDatabase = id;
    }

    /**
     * Scans all constants linearly; an unknown id such as 4 throws a RuntimeException rather than
     * returning null.
     */
    public static QuestionType fromDatabaseId(int id) {
        for (QuestionType t : values()) {
            if (t.idInDatabase == id) {
                return t;
            }
        }
        throw new RuntimeException("unknown question type, id=" + id);
    }
}
