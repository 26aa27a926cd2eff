package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import java.util.Comparator;

/**
 * A {@link Comparator} implementation to order PoiCategory
 * instances by label.
 */
public class PoiCategoryComparator implements Comparator
{
    /**
     * This comparator is raw, so it accepts any objects; anything that is not a PoiCategory throws
     * ClassCastException.
     */
    private final boolean ignoreCase;

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(final Object o1, final Object o2)
    {
        return this.compareCategories((PoiCategory)o1, (PoiCategory)o2);
    }

    public PoiCategoryComparator()
    {
        this(false);
    }

    /**
     * The given parameter is used at category label comparison. The default
     * is comparison with <code>String.compareTo(String)</code>.
     * 
     * @param ignoreCase if <code>false</code> (default) labels are compared
     *          case sensitively.
     *          If <code>true</code>, text case is ignored.
     */
    public PoiCategoryComparator(final boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
    }

    public int compareCategories(final PoiCategory c1, final PoiCategory c2)
    {
        if (this.ignoreCase)
        {
            // A category with a null label throws NullPointerException in either mode.
            return c1.getLabel().compareToIgnoreCase(c2.getLabel());
        }

        return c1.getLabel().compareTo(c2.getLabel());
    }
}
