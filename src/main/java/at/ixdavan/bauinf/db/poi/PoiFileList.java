/*
 * Lists the files attached to one POI, loaded through PoiFile.findByPoi, and answers lookups over
 * them by file function or by content hash; every lookup scans the current items in list order.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;

import java.util.ArrayList;
import java.util.List;

public class PoiFileList extends PoiRelatedItemList<PoiFile> {

    public PoiFileList(POI poi) {
        super(poi);
    }

    @Override
    protected List<PoiFile> loadItems(POI poi) {
        return PoiFile.findByPoi(poi);
    }

    public boolean hasFunction(FileFunction function) {
        return getFirstByFunction(function) != null;
    }

    /**
     * The given bytes are hashed with CadmsDB.md5OfBytes and the result is compared with the
     * stored MD5 sum of each file's store, so true means a file with that sum is already attached.
     */
    public boolean hasFileWithHash(byte[] hashBytes) {
        String hash = CadmsDB.md5OfBytes(hashBytes);

        for (PoiFile relation : super.getItems()) {
            if (relation.getFileStore().getMd5Sum().equals(hash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The function must not be null, since equals is called on it; items whose function is null
     * never match.
     */
    public List<PoiFile> getFilesByFunction(FileFunction function) {
        List<PoiFile> ret = new ArrayList<PoiFile>();
        for (PoiFile item : super.getItems()) {
            if (function.equals(item.getFunction())) {
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * Same match rule as getFilesByFunction, but stops at the first hit in list order and returns
     * null when nothing matches.
     */
    public PoiFile getFirstByFunction(FileFunction function) {
        for (PoiFile item : super.getItems()) {
            if (function.equals(item.getFunction())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Checks that no file function which is only allowed once per POI occurs multiple times.
     *
     * @return true if no such function is duplicated, false otherwise
     */
    public boolean hasUniqueFunctions() {
        // Each relation whose function is limited to once per POI is counted against the whole
        // list, so the check is quadratic; two files with the same such function give a count of 2
        // and a result of false.
        for (PoiFile relation : super.getItems()) {
            if (relation.getFunction() != null && relation.getFunction().isOnlyOncePerPoi() && getFilesByFunction(relation.getFunction()).size() > 1) {
                return false;
            }
        }
        return true;
    }

}
