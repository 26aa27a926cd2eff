package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.poi.DatabaseItem;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * This class deletes single records from the associated {@link Table}.
 * 
 * It ensures that no dead references will remain, because the table can be
 * referenced by another table.
 */
public class RecordDeleter extends SqlStatement
{
    private static final Logger log = Logger.getLogger(RecordDeleter.class);

    private final DatabaseItem item;
    private final Table table;

    /**
     * Creates a deleter for the table that the specified instance belongs to.
     * 
     * @param item the instance to be deleted
     */
    private RecordDeleter(final DatabaseItem item)
    {
        this.item = item;
        this.table = item.getTable();
    }

    /**
     * Deletes a DatabaseItem instance from the database.
     * 
     * @param item the instance to delete
     * @return <i>true</i> if the item was deleted successfully, <i>false</i>
     *      otherwise
     */
    public static boolean deleteItem(final DatabaseItem item)
    {
        // An item without an id was never stored, so it counts as already deleted.
        boolean deleted = item.getId() == null;

        if (!deleted)
        {
            final RecordDeleter deleter = new RecordDeleter(item);
    
            deleted = deleter.tryDelete();
        }

        return deleted;
    }

    /**
     * Checks if the specified {@link DatabaseItem} can be deleted and deletes
     * it.
     * 
     * @return <i>true</i> if the instance was deleted (it is not referenced
     *      by other rows), <i>false</i> otherwise.
     */
    private boolean tryDelete()
    {
        boolean deleted = false;

        // The reference check and the delete are separate statements, so a reference added in
        // between is not detected here.
        final boolean referenced = this.isReferenced();

        if (!referenced)
        {
            this.executeDelete();
            deleted = true;
        }

        return deleted;
    }

    /**
     * Returns a flag indicating whether the associated {@link #item} is
     * referenced by another table, so that it must not be deleted.
     * 
     * @return <i>true</i> if {@link #item} is referenced,
     *      <i>false</i> otherwise
     */
    private boolean isReferenced()
    {
        boolean referenced = false;

        // Stops at the first table that still references the row; one reference is enough to keep
        // it.
        for (final ColumnReference r : this.table.getReferences())
        {
            final int referenceCount = CountQuery.countRowsByColumn(
                    r.getTable(), r.getColumn(), this.item.getId());

            if (referenceCount > 0)
            {
                referenced = true;

                if (log.isDebugEnabled())
                {
                    final StringBuilder b = new StringBuilder(
                            "row with id=");

                    b.append(this.item.getId()).append(" in table ").
                            append(this.table.getName()).append(
                                    " is referenced by ").append(
                                            r.getTable()).append(".").append(r.getColumn());
                    log.debug(b.toString());
                }

                break;
            }
        }

        return referenced;
    }

    /**
     * SQLException escapes unchecked through SneakyThrows, and the statement is closed even then.
     */
    @SneakyThrows
    private int executeDelete()
    {
        int deleted = 0;
        
        try
        {
            super.prepare("DELETE FROM " + this.table.getName() + " WHERE " +
                    this.table.getIdColumn() + " = ?");
            super.setInteger(1, this.item.getId());
            deleted = super.executeUpdate();
    
            if (log.isTraceEnabled())
            {
                log.trace(super.toString());
            }
        }
        finally
        {
            super.close();
        }

        return deleted;
    }
}
