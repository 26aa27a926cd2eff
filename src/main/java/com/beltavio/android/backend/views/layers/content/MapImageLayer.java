/*
 * Shows a georeferenced map picture as an ImageView whose image matrix follows the navigation
 * view's current transform. setMap reads the picture's geo transform, extent and bitmap, and
 * derives a translation to the map centre. It then hands zone info, the shared matrix and a
 * rectangular content polygon to the navigation view and posts the bitmap to the UI thread.
 * drawLayer recomputes the image matrix before each draw. clear and clearMapImage reset the state
 * and show a 1×1 placeholder bitmap.
 */
package com.beltavio.android.backend.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.i14y.ImageReader;
import at.ixdavan.bauinf.i14y.PictureImage;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.ContentPolygon;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.CoordinateTransforms;
import com.beltavio.android.backend.views.layers.Layer;

import java.util.ArrayList;
import java.util.List;

public class MapImageLayer extends ImageView implements Layer {

    @SuppressWarnings("unused")
    private static final String TAG = MapImageLayer.class.getSimpleName();

    private NavigationActivity host = null;
    private boolean visible = true;
    /**
     * Holds the picture's local-to-global geo transform as a copy. It stays null until setMap gets
     * a picture, and while it is null updateImageMatrix does nothing.
     */
    private Matrix3x3 mapTransform = null; // mapPixelToGlobalCoordinates
    private Matrix3x3 globalToLocal = new Matrix3x3();
    /**
     * Holds the translation used in the image-matrix chain. It always changes together with
     * globalToLocal, which stores its inverse.
     */
    private Matrix3x3 localToGlobalTranslation = new Matrix3x3();
    private Picture picture = null;
    Bitmap bitmap = null;
    private ContentPolygon contentBounds = null;
    /**
     * Cleared at the start of setMap, clearMapImage and clear, and set to true at the end of
     * setMap.
     */
    private boolean ready = false;
    private Matrix imageMatrix = new Matrix();
    private Display display = null;
	private int displayHeight = 0;
	private int displayWidth = 0;

    /**
     * The extent is the absolute easting and northing difference between the picture's corners.
     * The getters report 0 while no bitmap is loaded.
     */
    private double mapWidth = 0;
    private double mapHeight = 0;
    /**
     * Caches getViewRegion; only clear resets it.
     */
    private UtmCoordinate viewRegion = null;

    public MapImageLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a NavigationActivity; any other context throws ClassCastException
        // here.
        host = (NavigationActivity) context;
        ready = false;
        // With the MATRIX scale type, ImageView applies setImageMatrix, which updateImageMatrix
        // depends on.
        this.setScaleType(ScaleType.MATRIX);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayHeight = display.getHeight();
		displayWidth = display.getWidth();
        // The view does not draw itself; its content reaches a canvas only through drawLayer,
        // which calls draw.
        setWillNotDraw(true);
    }

    @Override
    public void drawLayer(Canvas canvas) {
        // The matrix is refreshed first so the bitmap is drawn with the navigation view's current
        // pan and zoom.
        updateImageMatrix();
        draw(canvas);
    }

    /**
     * Decoding, or the backend fetch, runs on the calling thread; only the View calls are posted
     * to the UI thread. A null picture clears the application-wide local-to-global transform and
     * shows the placeholder.
     */
    public void setMap(final Picture picture) {
        ready = false;
        this.picture = picture;
        if (picture != null) {
            BELTAVIONavigationViewController navView = host.getNavigationView();
            navView.setBoundsFitted(false);
            // The picture seeds the application-wide transform only when none exists yet, so later
            // maps are placed in the first map's local frame.
            if (ApplicationState.getLocalToGlobal() == null) {
                ApplicationState.setLocalToGlobal(Picture.toIpsPoint(picture));
            }
            mapTransform = new Matrix3x3(picture.getGeoTransform().getLocalToGlobal());

            UtmCoordinate upperLeft = picture.getUpperLeft();
            UtmCoordinate lowerRight = picture.getLowerRight();
            Vector2D diff = upperLeft.offsetTo(lowerRight);

            mapWidth = Math.abs(diff.x);
            mapHeight = Math.abs(diff.y);

            navView.setZoneInfo(upperLeft.getZoneLetter(), upperLeft.getZoneNumber());

            // Entries (0,2) and (1,2) are the translation part of mapTransform; adding half the
            // width and subtracting half the height moves it to the map centre. Example: a
            // translation of (1000, 5000) with a 200×100 map gives (1100, 4950).
            this.globalToLocal = Matrix3x3.translation(mapTransform.getEntry(0, 2) + mapWidth / 2,
                    mapTransform.getEntry(1, 2) - mapHeight / 2);
            this.localToGlobalTranslation = this.globalToLocal.inverse();
            // The first map hands its translation to the navigation view. Later maps adopt the
            // navigation view's existing matrix, so all layers share one local frame.
            if (!navView.hasLocalToGlobalMatrix()) {
                navView.setMatrixLocalToGlobalTranslation(localToGlobalTranslation);
            } else {
                setMatrixLocalToGlobalTranslation(navView.getLocalToGlobalMatrix());
            }
            // Resets the picture loader's current id and, if a bitmap was shown, swaps in the
            // placeholder before the new image is decoded.
            clearMapImage();
            System.gc();
            PictureImage image;
            try {
                // If decoding the stored bytes throws, the picture is fetched through the backend
                // connection instead.
                image = ImageReader.read(picture.getImageBytes());
            } catch (Exception e) {

                image = BackgroundService.getBackendConnection().getPictureDetails(picture);
            }
            bitmap = (Bitmap) image.getImage();
            // The Runnable reads the bitmap field when it runs on the UI thread, not when it is
            // posted.
            AppHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(bitmap);
                    updateImageMatrix();
                }
            });

            picture.getLabel();
            if (picture.getDescription().equals("")) {
            }

            Vector2D upperLeftLocal = ApplicationState.getLocalToGlobal().inverseTransform2D(upperLeft);
            Vector2D lowerRightLocal = ApplicationState.getLocalToGlobal().inverseTransform2D(lowerRight);

            // The rectangle spans from the upper-left x and the lower-right y by the map size.
            // Example: upper-left local (-100, 50), lower-right local (100, -50) and a 200×100 map
            // give x from -100 to 100 and y from -50 to 50.
            double minX = upperLeftLocal.x;
            double minY = lowerRightLocal.y;
            double maxX = upperLeftLocal.x + mapWidth;
            double maxY = lowerRightLocal.y + mapHeight;
            List<Vector2D> corners = new ArrayList<Vector2D>();
            corners.add(new Vector2D(minX, minY));
            corners.add(new Vector2D(minX, maxY));
            corners.add(new Vector2D(maxX, maxY));
            corners.add(new Vector2D(maxX, minY));

            contentBounds = new ContentPolygon(corners, 1.0);
            // The navigation view receives the content polygon as its content bounds in local
            // coordinates.
            navView.setContentBoundsLocalPolygon(contentBounds);
        } else {
            ApplicationState.setLocalToGlobal((CoordinateTransform) null);
            setEmptyBitmap();
        }
        ready = true;
    }

    /**
     * Chains currentMatrix, localToGlobalTranslation and mapTransform in that order into the
     * Android image matrix. It does nothing until both the navigation view's matrix and
     * mapTransform exist.
     */
    final void updateImageMatrix() {
        Matrix3x3 currentMatrix = host.getNavigationView().getCurrentMatrix();
        if(currentMatrix != null && mapTransform != null) {
	        Matrix3x3 globalMapMatrix = new Matrix3x3(currentMatrix).multiplyBy(localToGlobalTranslation)
	                .multiplyBy(mapTransform);
	
	        imageMatrix = CoordinateTransforms.toAndroidMatrix(globalMapMatrix);
	        setImageMatrix(imageMatrix);
        }
    }

    /**
     * Sets the local to global translation matrix and stores its inverse as
     * the global to local matrix.
     *
     * @param mLocalToGlobal
     *            the new matrix local to global
     */
    public void setMatrixLocalToGlobalTranslation(Matrix3x3 mLocalToGlobal) {
        // Stores a copy of the argument, and computes globalToLocal from the argument itself.
        localToGlobalTranslation = new Matrix3x3(mLocalToGlobal);
        globalToLocal = mLocalToGlobal.inverse();
    }

    /**
     * Returns the bitmap (surface) center pixel point.
     *
     * @return the bitmap center p2
     */
    public double[] getBitmapCenter() {
        // Requires a loaded bitmap. Integer division truncates, so a 101×51 bitmap gives (50, 25).
        return new double[] { bitmap.getWidth() / 2, bitmap.getHeight() / 2 };
    }

    /**
     * Sets the background image to a single pixel image
     */
    public void clearMapImage() {
        ready = false;
        try {

            // Any exception while resetting the loader is swallowed, so the bitmap is still
            // replaced.
            BackgroundService.getBackendConnection().getPictureLoader().setCurrentPictureId(null);
        } catch (Exception ignore) {
        }
        if (bitmap != null) {
            setEmptyBitmap();
        }
    }

    private void setEmptyBitmap()  {
        // The 1×1 placeholder is set on the UI thread; the bitmap field itself keeps its old
        // value.
        final Bitmap emptyBitmap = AppHelper.decodeBitmapBytes(new byte[1], 1, 1);
        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            setImageBitmap(emptyBitmap);
            }
        });
    }


    /**
     * Gets the width.
     *
     * @return the width in meters
     */
    public double getMapWidth() {
        // Returns 0 while no bitmap exists, even when mapWidth has been set.
        return bitmap != null ? mapWidth : 0;
    }

    /**
     * Gets the height.
     *
     * @return the height in meters
     */
    public double getMapHeight() {
        return bitmap != null ? mapHeight : 0;
    }

    /**
     * Gets the center of the image.
     *
     * @return the view region (point that is currently at the center of the view)
     */
    public UtmCoordinate getViewRegion() {
        // Converts the bitmap centre as screen coordinates through the navigation view once, then
        // returns the cached value until clear.
        if (viewRegion == null) {
            double[] p2 = getBitmapCenter();

            viewRegion = host.getNavigationView().screenToPosition((int) p2[0], (int) p2[1]);
        }
        return viewRegion;
    }

    /**
     * Gets the currently drawn picture.
     *
     * @return the picture
     */
    public Picture getPicture() {
        return picture;
    }

    public ContentPolygon getContentBounds() {
        return contentBounds;
    }

    /**
     * Clear.
     */
    public void clear() {
        // Resets the per-map values and both translation matrices to a new Matrix3x3; mapTransform
        // keeps its value.
        ready = false;
        this.viewRegion = null;
        clearMapImage();
        mapHeight = 0;
        mapWidth = 0;
        picture = null;
        contentBounds = null;

        localToGlobalTranslation = new Matrix3x3();
        globalToLocal = new Matrix3x3();

    }

    @Override
    public boolean setVisible(boolean visible) {
        // Returns the value passed in.
        this.visible = visible;
        return visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
