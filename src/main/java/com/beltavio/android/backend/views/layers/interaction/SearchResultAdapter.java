/*
 * Turns each stored string into row text by splitting it at the first separator and putting the
 * caption on its own line above the name. Rows come from ArrayAdapter's built-in
 * simple_list_item_1 layout, whose view is a TextView, which the cast in getView relies on.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltavio.android.backend.NavigationActivity;

/**
 * Rows of the search result list of the manage-data-context layer. Each item reads
 * "caption || name"; a row shows the caption (the group the item starts, e.g. "Plans") above the
 * name, or the name alone when the caption is empty.
 */
class SearchResultAdapter extends ArrayAdapter<String> {

    static final String SEPARATOR = " || ";

    /**
     * @param layoutResId layout of the list's layer; the rows are plain two-line text rows
     */
    SearchResultAdapter(ManageDataContextLayer layer, NavigationActivity host, int layoutResId, String[] items) {
        super(host, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        String item = getItem(position);
        // Only the first separator splits the item: "A || B || C" gives caption "A" and name "B ||
        // C".
        int split = item.indexOf(SEPARATOR);
        String caption = split >= 0 ? item.substring(0, split) : "";
        String name = split >= 0 ? item.substring(split + SEPARATOR.length()) : item;
        // A leading separator, as in " || Name", gives an empty caption, so the row shows just
        // "Name".
        row.setText(caption.length() > 0 ? caption + "\n" + name : name);
        return row;
    }
}
