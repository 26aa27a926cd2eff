package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Column list handed to the AnswerTypeDbImpl Table; ID is its key column.
 */
enum AnswerTypeDbImpl$Column implements Column
{
    ID(Column$Type.INTEGER),
    LABEL(Column$Type.VARCHAR);

    private final Column$Type type;

    AnswerTypeDbImpl$Column(Column$Type type)
    {
        this.type = type;
    }

    @Override
    public Column$Type getType()
    {
        return type;
    }

    /**
     * Returns null rather than the owning table.
     */
    @Override
    public Table getTable()
    {
        return null;
    }
}
