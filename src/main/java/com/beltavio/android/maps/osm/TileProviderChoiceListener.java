/*
 * Choice handler for the tile source list: the index of the clicked item decides which osmdroid
 * tile source the activity's map view switches to.
 */
package com.beltavio.android.maps.osm;

import android.content.DialogInterface;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * This is a bridge class for the alert window.
 *
 */
class TileProviderChoiceListener implements DialogInterface.OnClickListener {
    final OSMActivity activity;

    TileProviderChoiceListener(OSMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int switchid) {
        // The item index picks the tile source: 0, 1 and 2 each map to one source, and any other
        // index leaves the current source unchanged.
        if (switchid==0) activity.mapView.setTileSource(TileSourceFactory.MAPNIK);
        // The indices are positions in the list the dialog shows, so reordering its items changes
        // which source each index picks.
        if (switchid==1) activity.mapView.setTileSource(TileSourceFactory.MAPQUESTOSM);
        if (switchid==2) activity.mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
    }
}
