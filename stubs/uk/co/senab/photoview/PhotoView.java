/*
 * Stand-in for PhotoView (uk.co.senab.photoview): not served on Maven Central; an image view
 * whose pinch zoom is not rebuilt. It shows its picture as a plain ImageView; the zoomable flag
 * that callers set is taken and dropped.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    /**
     * Ignored here, unlike PhotoView, which toggles pinch zoom.
     */
    public void setZoomable(boolean zoomable) {
    }
}
