package at.ixdavan.bauinf.model.ips;

import java.util.Locale;

/**
 * Node kinds, declared from the top of the hierarchy (REGION) down to POINT; isBelow depends on
 * this order.
 */
public enum IPSNodeType {

    REGION, BUILDING, FLOOR, AREA, LINE, POINT;

    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.ENGLISH);
    }

    public boolean isAnyOf(IPSNodeType... types) {
        boolean result = false;
        for (IPSNodeType type : types) {
            if(type == this) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Uses declaration order, e.g. LINE.isBelow(AREA) is true and AREA.isBelow(AREA) is false.
     */
    public boolean isBelow(IPSNodeType parentType) {
        return this.ordinal() > parentType.ordinal();
    }
}
