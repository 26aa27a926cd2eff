package com.beltavio.android.lbs.poi;

import android.graphics.Bitmap;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DrawableRes;

/**
 * Shows an installed app's icon, falling back to a store placeholder until the icon becomes
 * available.
 */
public class PlaceholderImage extends PoiMedia {

    public PlaceholderImage(String caption, String packageName) {
        this.title = caption;
        // The description field holds the package name, not display text.
        this.description = packageName;
        this.bitmap = AppHelper.getAppIconBitmap(packageName, 256, 256);
        if (bitmap == null) {
            showPlaceholder();
        }
    }

    private void showPlaceholder() {
        resourceId = DrawableRes.show_app_in_playstore;
        width = 256;
        height = 256;
    }

    @Override
    public Bitmap getBitmap() {
        // While the placeholder is shown, retry loading the app icon.
        if (resourceId > -1) {
            bitmap = AppHelper.getAppIconBitmap(description, 256, 256);
            if (bitmap != null) {
                // The icon was found, so the placeholder resource is no longer used.
                resourceId = -1;
            } else {
                // No app icon has been returned, setting the play store icon
                showPlaceholder();
            }
        }
        return super.getBitmap();
    }
    
    @Override
    public void share() {
        // The description string contains the package name of the app that was referenced
        AppHelper.launchApp(description);
    }

}
