/*
 * Holds a name together with two string-keyed maps, one of AdditionalInfo lists and one of byte
 * arrays, fixed at construction since no setters exist.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.poi.AdditionalInfo;

import java.util.List;
import java.util.Map;

public class AdditionalInfoBundle {
    private String name;
    private Map<String, List<AdditionalInfo>> additionalInfo;
    private Map<String, byte[]> data;
    
    /**
     * Stores the given maps by reference without copying or null checks, so later changes to them
     * show through the getters.
     */
    public AdditionalInfoBundle(String name,
            Map<String, List<AdditionalInfo>> additionalInfo,
            Map<String, byte[]> data) {
        this.name = name;
        this.additionalInfo = additionalInfo;
        this.data = data;
    }
    
    public String getName() {
        return name;
    }
    
    public Map<String, List<AdditionalInfo>> getAdditionalInfo() {
        return additionalInfo;
    }
    
    public Map<String, byte[]> getData() {
        return data;
    }
}
