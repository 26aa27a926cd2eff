/*
 * Merges two versioned picture records into one. Each input receives the other's picture versions
 * that it lacks, matched by creation date and origin, and the number added to each side is
 * counted. The label and description come from the input whose modified-or-created time is later;
 * on a tie the second input's values are used. The constructor does all the work and the getters
 * report the merged record, the counts and both input ids.
 */
package at.ixdavan.bauinf.db;

public class PictureMerge {
    /**
     * Receiving side for mergePictures, so it is set to first and then to second before each pass.
     */
    private PictureInfo current = null;

    private PictureInfo result = null;
    private int addedCount = 0;
    private int addedToFirst = 0;
    private int addedToSecond = 0;
    private int conflicts = 0;
    private String name = "";
    private String comment = "";
    private java.util.Date date = null;

    private Integer firstId = null;
    private Integer secondId = null;

    public PictureMerge(PictureInfo first, PictureInfo second) {
        if (first != null && second != null) {
            firstId = first.getPicturesId();
            secondId = second.getPicturesId();

            long m1 = first.getModifiedOrCreated().getTime();
            long m2 = second.getModifiedOrCreated().getTime();

            // Unequal times count as one conflict. For example, with first at 5000 ms and second
            // at 3000 ms, the first's label and description are kept and conflicts becomes 1.
            // Equal times add no conflict and keep the second's values.
            if (m1 > m2) {
                name = first.getLabel();
                comment = first.getDescription();
                date = first.getModifiedOrCreated();
                conflicts++;
            } else {
                if (m2 > m1) conflicts++;
                name = second.getLabel();
                comment = second.getDescription();
                date = second.getModifiedOrCreated();
            }

            // Pass one copies into first the versions only second has.
            current = first;
            mergePictures(current, second);
            if (!current.getPictureVersions().isEmpty()) {
                result = current;
            }

            addedToFirst = addedCount;
            // Reset so that addedToSecond reflects only the second pass.
            addedCount = 0;

            current = second;
            mergePictures(current, first);
            // The second input replaces the first as result whenever it holds any versions after
            // merging.
            if (!current.getPictureVersions().isEmpty() || result == null) {
                result = current;
            }

            addedToSecond = addedCount;

            // If neither side has any picture versions after merging, result falls back to the
            // second input.
            result.setLabel(name);
            result.setDescription(comment);
            result.setModified(date);

            // Version numbers are cleared only on the result's pictures, and the result is then
            // linked to the second input's id.
            clearIds();
            result.setSyncPictureId(secondId);
        }
    }

    /**
     * A version of other counts as already present when some version of current has both an equal
     * created date and an equal createdFrom.
     */
    private void mergePictures(PictureInfo current, PictureInfo other) {
        for (Picture pic2 : other.getPictureVersions()) {
            boolean exists = false;

            for (Picture pic1 : current.getPictureVersions()) {
                if (pic2.getCreated().equals(pic1.getCreated()) && pic2.getCreatedFrom().equals(pic1.getCreatedFrom())) {
                    exists = true;
                }
            }

            if (!exists && !other.getCreated().equals(new java.util.Date(0))) {
                this.current.addPicture(pic2);
                addedCount++;
            }
        }
    }

    private void clearIds() {
        for (Picture pic : this.result.getPictureVersions()) {
            pic.setVersionNumber(null);
        }
    }

    protected PictureInfo getResult() {
        return result;
    }

    /**
     * Sums both addition counts and the conflict flag, e.g. 3 + 0 + 1 = 4.
     */
    protected int getChangeCount() {
        return addedToFirst + addedToSecond + conflicts;
    }

    protected int getAddedToFirst() {
        return addedToFirst;
    }

    protected int getAddedToSecond() {
        return addedToSecond;
    }

    protected Integer getFirstId() {
        return firstId;
    }

    protected Integer getSecondId() {
        return secondId;
    }
}
