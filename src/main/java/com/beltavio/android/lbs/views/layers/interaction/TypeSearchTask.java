/*
 * Background runnable that looks up POIs by additional-info type and type name through the
 * activity and groups them into the result adapter. It builds the searched-for and item-count
 * labels, then posts ShowTypeSearchResults to the UI thread.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import at.ixdavan.bauinf.db.poi.AddInfoFunction;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;

import java.util.List;

/**
 * Background lookup of info POIs by type; unlike the filtered search, it has no searchId check, so
 * a late result always overwrites.
 */
class TypeSearchTask
        implements Runnable {
    final SearchScreenLayout layout;
    final AddInfoFunction.Type type;
    final String typeName;

    TypeSearchTask(SearchScreenLayout layout, AddInfoFunction.Type type, String typeName) {
        this.layout = layout;
        this.type = type;
        this.typeName = typeName;
    }

    public void run() {
        AppHelper.forceGc();
        List resultPois = layout.activity.searchPoisByAdditionalInfo(type, typeName);
        // Grouped even when empty.
        layout.resultAdapter.groupCategories(resultPois);
        // searchQuery is read when the task runs, so a query changed in the meantime shows the new
        // text.
        String searchLabel = AppHelper.getStringRes(ResourceIds.searched_for) + " " + layout.searchQuery;
        // The count is the adapter's count after grouping, not the size of resultPois.
        String countLabel = AppHelper.getStringRes(ResourceIds.found_items) + " " + layout.resultAdapter.getCount();
        AppHelper.runOnUiThread(new ShowTypeSearchResults(this, resultPois, searchLabel, countLabel));
    }
}
