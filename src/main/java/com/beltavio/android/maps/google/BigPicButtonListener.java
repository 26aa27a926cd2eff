/*
 * Handles clicks on the big pic button, which captures the map as several tiles. The first click
 * is recognised by an empty pointStack: it saves zoom and center, puts the overlay into download
 * mode, zooms in, shows the save and cancel buttons and stacks the GeoPoints of the four view
 * corners. Every click then shows the check boxes, centers for the next tile and hides controls
 * through activity helpers. All state sits in GoogleMapsActivity fields that
 * SaveBigPicTileListener reads too.
 */
package com.beltavio.android.maps.google;

import android.graphics.Point;
import android.view.View;

import com.beltavio.android.resources.ResourceIds;
import com.google.android.maps.GeoPoint;

import java.util.Stack;

/**
 * Touches activity fields directly rather than through methods, so renaming those fields in the
 * activity breaks this class.
 */
class BigPicButtonListener implements View.OnClickListener {
    final GoogleMapsActivity activity;

    BigPicButtonListener(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // touch not enabled for big pic generation
        activity.mapView.setClickable(false);
        // rename the button
        activity.bigPicButton.setText(activity.getString(ResourceIds.go_to_next_tile));
        // big pic generation
        if (activity.pointStack.empty()) {
            // Zoom and center are kept so the view can be restored once the big pic is done.
            activity.zoomBeforeSaveProcedure = activity.mapView.getZoomLevel();
            activity.pointBeforeZoomProcedure = activity.mapView.getMapCenter();
            // Download mode is set only when an overlay exists, and the map is invalidated so the
            // change is drawn at once.
            if (activity.currentOverlay != null) {
                activity.currentOverlay.setInDownloadMode(true);
                activity.mapView.invalidate();
            }

            // Tiles are captured at zoom level 22.
            activity.googleMapsController.setZoom(22);

            // Nothing in this listener hides these two buttons again.
            activity.saveBigPicButton.setVisibility(View.VISIBLE);
            activity.cancelDownloadButton.setVisibility(View.VISIBLE);

            // the four corners of the MapView are converted to GeoPoints
            // and used as the tiles of the big pic
            // step 1: get the width and height of the MapView

            activity.viewHeight = activity.mapView.getHeight();
            activity.viewWidth = activity.mapView.getWidth();

            // step 2: get latlong coords
            activity.leftTopPixel = new Point(0, 0);
            // Example: on a 480 by 800 view the corners are (0,0), (480,0), (0,800) and (480,800).
            activity.rightTopPixel = new Point(activity.viewWidth, 0);
            activity.leftBotPixel = new Point(0, activity.viewHeight);
            // Corners use width and height themselves, one pixel past the last visible pixel.
            activity.rightBotpixel = new Point(activity.viewWidth, activity.viewHeight);

            GeoPoint leftTopLatLng = activity.fromPixelToLatLng(activity.leftTopPixel);
            GeoPoint rightTopLatLng = activity.fromPixelToLatLng(activity.rightTopPixel);
            GeoPoint leftBotLatLng = activity.fromPixelToLatLng(activity.leftBotPixel);
            GeoPoint rightBotLatLng = activity.fromPixelToLatLng(activity.rightBotpixel);

            // push the four corners onto the point stack
            activity.pointStack = new Stack<GeoPoint>();
            // Pushed in the order left top, right top, left bottom, right bottom, so the right
            // bottom corner is popped first.
            activity.pointStack.add(leftTopLatLng);
            activity.pointStack.add(rightTopLatLng);
            activity.pointStack.add(leftBotLatLng);
            activity.pointStack.add(rightBotLatLng);

        }
        // These run on every click, both when starting and when moving to the next tile.
        activity.showCheckBoxes();

        activity.centeringForBigPic();
        activity.hideForBigPic();
    }
}
