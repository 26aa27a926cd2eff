/*
 * Merges two versioned map records into one. Each input receives the other's versions that it
 * lacks, matched by creation date and origin, and the number added to each side is recorded. The
 * label, description and modified date come from the input with the later modified time; on a tie
 * the second input's values are used. All of the work runs in the constructor, and the getters
 * then report the merged record, the counts and the ids of both inputs.
 */
package at.ixdavan.bauinf.db;

public class MapMerge {
    /**
     * Stays null, like every counter stays 0, when either constructor argument is null.
     */
    private MapInfo result = null;
    private int addedCount = 0;
    private int addedToFirst = 0;
    private int addedToSecond = 0;
    private int conflicts = 0;
    private String name = "";
    private String comment = "";
    private java.util.Date date = null;

    private Integer firstId = null;
    private Integer secondId = null;

    private MapInfo current;

    public MapMerge(MapInfo first, MapInfo second) {
        if (first != null && second != null) {
            firstId = first.getMapId();
            secondId = second.getMapId();

            long m1 = first.getModified().getTime();
            long m2 = second.getModified().getTime();

            // Unequal modified times count as one conflict. For example, if first is at 2000 ms
            // and second at 1000 ms, the first's label is used and conflicts becomes 1. Equal
            // times take the second's values and add no conflict.
            if (m1 > m2) {
                name = first.getLabel();
                comment = first.getDescription();
                date = first.getModified();
                conflicts++;
            } else {
                if (m2 > m1) conflicts++;
                name = second.getLabel();
                comment = second.getDescription();
                date = second.getModified();
            }

            // mergeMaps adds into this field, so it must point at the receiving side before each
            // pass.
            current = first;
            mergeMaps(current, second);
            if (!current.getMapVersions().isEmpty()) {
                result = current;
            }

            addedToFirst = addedCount;
            // The counter is reset so the second pass counts only what the second input gains.
            addedCount = 0;

            current = second;
            mergeMaps(current, first);
            // The second input wins whenever it has any versions, so the first is kept only when
            // the second stays empty.
            if (!current.getMapVersions().isEmpty() || result == null) {
                result = current;
            }

            addedToSecond = addedCount;

            // If both inputs end up without versions, result falls back to the second input.
            result.setLabel(name);
            result.setDescription(comment);
            result.setModified(date);

            // Version numbers are cleared only on the chosen result's versions.
            clearIds();
            result.setSyncMapId(secondId);
        }
    }

    /**
     * For each version in other, scans every version of current for one with equal created and
     * createdFrom. Both constructor calls pass the same object that the field current holds.
     */
    private void mergeMaps(MapInfo current, MapInfo other) {
        for (DbMap map2 : other.getMapVersions()) {
            boolean exists = false;

            for (DbMap map1 : current.getMapVersions()) {
                if (map2.getCreated().equals(map1.getCreated()) && map2.getCreatedFrom().equals(map1.getCreatedFrom())) {
                    exists = true;
                }
            }

            // Versions whose created date is epoch time 0 are never copied.
            if (!exists && !map2.getCreated().equals(new java.util.Date(0))) {
                this.current.addMap(map2);
                addedCount++;
            }
        }
    }

    private void clearIds() {
        for (DbMap mp : this.result.getMapVersions()) {
            mp.setVersionNumber(null);
        }
    }

    protected MapInfo getResult() {
        return result;
    }

    /**
     * For example, 2 added to first, 1 added to second and one conflict gives 4.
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
