package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Column list handed to the Table of AnswerFileFunctionDbImpl; ID is the key column passed to that
 * Table.
 */
enum AnswerFileFunctionDbImpl$Column implements Column
{
    ID(Column$Type.INTEGER),
    LABEL(Column$Type.VARCHAR);

    private final Column$Type type;

    AnswerFileFunctionDbImpl$Column(Column$Type type)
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
