package at.ixdavan.bauinf.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Composite file filter accepting files accepted by one of the provided file
 * filters.
 */
public class CompositeFileFilter implements FileFormatFilter, FileFilter {

    /** collection of filters used for checks */
    private List<FileFilter> filters;

    /** file format description */
    private final String description;

    /**
     * Creates composite file filter using given collection as filters for
     * checking if file will be accepted or not.
     * <p>
     * The collection is maintained by reference! Therefore it is recommended to
     * use and unmodifiable collection or keep private access.
     * 
     * @param filters
     *            filters to be used - must not be <code>null</code>
     * @param description
     *            file format description
     */
    public CompositeFileFilter(List<FileFilter> filters, String description) {
        // The list is kept by reference, so changes the caller makes later affect accept(), and
        // addFilter fails if the list is unmodifiable.
        this.filters = filters;
        this.description = description;
    }

    /**
     * Creates composite file filter with an empty collection of filters.
     * 
     * @param description
     *            file format description
     */
    public CompositeFileFilter(String description) {
        filters = new ArrayList<FileFilter>();
        this.description = description;
    }

    /**
     * Add filter to be used for filtering new files.
     * 
     * @param filter
     *            filter to be added
     * @throws UnsupportedOperationException
     *             if filter cannot be modified due to unmodifiable collection
     *             being used for composite
     */
    public void addFilter(FileFilter filter) {
        filters.add(filter);
    }

    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File) */
    @Override
    public boolean accept(File file) {
        // A composite without filters throws instead of rejecting every file, so an empty
        // configuration is noticed.
        if ((filters == null || filters.isEmpty())) {
            throw new RuntimeException(
                    "No filters available to use for checking");
        }

        // Filters are tried in list order and the first accept wins; the later filters are then
        // not asked.
        for (FileFilter filter : filters) {
            if (filter.accept(file)) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see at.ixdavan.bauinf.io.FileFormatFilter#getDescription() */
    @Override
    public String getDescription() {
        return description;
    }

}
