/*
 * Floor node of a building that holds areas, an optional layout outline and an optional mapped
 * category id, and computes height statistics over its areas. getHeightRange merges the per-area
 * ranges; getMostCommonConstantHeight counts how often each constant height occurs.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.model.ips.Area.AreaType;

import java.util.HashMap;
import java.util.Map;

public class Floor extends ConnectedNode<Building, Area> {

    private Outline layout = null;

    @Override
    public IPSNodeType getNodeType() {
        return IPSNodeType.FLOOR;
    }

    public Floor(int nodeId) {
        super(nodeId);
    }

    public Outline getLayout() {
        return layout;
    }

    public void setLayout(Outline layout) {
        this.layout = layout;
    }

    /** id of the POI category mapped to this floor, <code>null</code> if none */
    private Integer mappedCategoryId = null;

    public void setMappedCategoryId(Integer mappedCategoryId) {
        this.mappedCategoryId = mappedCategoryId;
    }

    public boolean hasLayout() {
        return this.layout != null;
    }

    /**
     * With onlyConstAreas only constant-height areas count; with excludeVaryingHeightAreas
     * VARYING_HEIGHT areas are skipped. If no area qualifies, the widest range {-MAX_VALUE,
     * MAX_VALUE} is returned.
     */
    public double[] getHeightRange(boolean onlyConstAreas, boolean excludeVaryingHeightAreas) {
        double minHeight = Double.MAX_VALUE;
        double maxHeight = -Double.MAX_VALUE;

        for(Area area : getChildren()) {
            AreaType ap = area.getAreaType();

            boolean constHeight = !onlyConstAreas || ap.hasConstantHeight();
            boolean moving = excludeVaryingHeightAreas && ap.isVaryingHeight();

            if (constHeight && !moving) {
                double[] heightRange = area.getHeightRange();
                minHeight = Math.min(minHeight, heightRange[0]);
                maxHeight = Math.max(maxHeight, heightRange[1]);
            }
        }

        if (minHeight == Double.MAX_VALUE) {
            minHeight = -Double.MAX_VALUE;
            maxHeight = Double.MAX_VALUE;
        }
        return new double[]{minHeight, maxHeight};
    }

    /**
     * Counts identical constant heights among constant-height areas and returns the most frequent
     * one, or null when there are none.
     */
    public Double getMostCommonConstantHeight() {
        Map<Double, Integer> map = new HashMap<Double, Integer>();
        for (Area area : getChildren()) {
            if (area.getAreaType().hasConstantHeight()) {
                Double key = area.getConstantHeight();
                Integer value = map.get(key);
                map.put(key, value == null ? 1 : value+1);
            }
        }

        Map.Entry<Double, Integer> mostCommonHeight = null;
        for(Map.Entry<Double, Integer> entry : map.entrySet()) {
            int prevCommon = mostCommonHeight == null ? Integer.MIN_VALUE : mostCommonHeight.getValue();
            int currentCount = entry.getValue();

            // The earlier winner is kept when it has a higher count, or the same count and a
            // height not greater than the new one, so ties go to the lowest height. For the first
            // entry prevCommon is MIN_VALUE, so the key comparison is short-circuited and never
            // reads the null entry.
            if(prevCommon > currentCount ||
                    (prevCommon >= currentCount && !(entry.getKey() < mostCommonHeight.getKey())))
                entry = mostCommonHeight;

            mostCommonHeight = entry;
        }

        return mostCommonHeight != null ? mostCommonHeight.getKey() : null;
    }
}
