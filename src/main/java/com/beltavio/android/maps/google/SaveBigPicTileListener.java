/*
 * Saves one big pic tile per click. It hides the bounding rectangle, turns the map view's drawing
 * cache into PNG bytes and stores the bitmap size on the activity. It then writes the file named
 * by the current stack size, toasts how many tiles are left, ticks the current check box and draws
 * the rectangle again. An empty pointStack hands over to the final save controls; otherwise
 * download mode is set again and the map is centered on the next tile.
 */
package com.beltavio.android.maps.google;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.resources.ResourceIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This onClickListener saves the current tile to the SD card and marks it as saved in the current check box.
 */
class SaveBigPicTileListener implements View.OnClickListener {
    final GoogleMapsActivity activity;

    SaveBigPicTileListener(GoogleMapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showRec = false;
        // The rectangle is hidden before the drawing cache is taken so it does not show in the
        // saved tile.
        activity.drawBoundingRectangle();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        activity.mapView.setDrawingCacheEnabled(true);

        Bitmap bmp = activity.mapView.getDrawingCache();
        // Quality 100 has no effect for PNG, which is lossless.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byte_array = stream.toByteArray();

        // Overwritten on every click, so after the last tile these hold that tile's size.
        activity.smallBitmapHeight = bmp.getHeight();
        activity.smallBitmapWidth = bmp.getWidth();

        // The file number is the count of tiles still on the stack, so each tile in one run gets a
        // different name.
        String picName = "/sdcard/" + activity.PIC_NAME + activity.pointStack.size() + ".png";
        // Example: with 3 tiles on the stack the file is /sdcard/ followed by PIC_NAME, then 3 and
        // .png; the toast then shows 3 with the plural affix, which is left out only for a count
        // of 1.
        File myPic = new File(picName);

        FileOutputStream out;

        // A write failure is only logged; the tile is still marked as saved and the process goes
        // on.
        try {
            out = new FileOutputStream(myPic);
            out.write(byte_array);
            out.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // notify the user

        AppHelper.showToast(activity.pointStack.size() + " " + AppHelper.getStringRes(ResourceIds.tile_picture_name) + (activity.pointStack.size() != 1 ? AppHelper.getStringRes(ResourceIds.plural_pic_affix) : "") + " " + AppHelper.getStringRes(ResourceIds.pics_left_to_save));

        // mark the current tile as saved
        activity.currentCheck.setChecked(true);
        activity.currentCheck.setBackgroundColor(Color.GREEN);

        activity.showRec = true;
        activity.drawBoundingRectangle();
        // An empty stack means every corner tile is done, so the save controls take over.
        if (activity.pointStack.empty()) {
            // all tiles are captured
            activity.showForSaving();
            // make the savePic button invisible
            activity.saveBigPicButton.setVisibility(View.INVISIBLE);
        } else {
            if (activity.currentOverlay != null) {
                activity.currentOverlay.setInDownloadMode(true);
            }
            activity.centeringForBigPic();
        }
        // Runs in both branches so the map redraws with the rectangle shown again.
        activity.mapView.invalidate();

        // The cache is released so the next click captures a fresh bitmap and not this one.
        activity.mapView.destroyDrawingCache();
    }
}
