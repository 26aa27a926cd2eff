/*
 * Maps each fixed answer type to its database id, converts an id back with fromId and resolves the
 * matching AnswerTypeDbImpl row through that class's cache.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.HasElement;
import at.ixdavan.bauinf.db.poi.DatabaseItem;

public enum AnswerType implements HasElement
{
    PREDEFINED(0),
    EXAMPLE_ANSWER_TEXT(1);

    private final int idInDatabase;

    AnswerType(int idInDatabase)
    {
        this.idInDatabase = idInDatabase;
    }

    public static AnswerType fromId(int id)
    {
        for (AnswerType type : values()) {
            if (type.idInDatabase == id) {
                return type;
            }
        }

        // Any id with no matching constant, such as 2, throws instead of returning null.
        throw new RuntimeException("unknown question type, id=" + id);
    }

    public AnswerTypeDbImpl getDbImpl()
    {
        return AnswerTypeDbImpl.getById(idInDatabase);
    }

    @Override
    public DatabaseItem getElement()
    {
        return getDbImpl();
    }
}
