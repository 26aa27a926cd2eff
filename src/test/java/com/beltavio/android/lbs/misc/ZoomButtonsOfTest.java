/*
 * Stands in Robolectric for ZoomButtonsController and keeps its zoom-in, zoom-out and visible
 * settings in plain fields, since the base shadow holds no button container. Only the visible flag
 * is read back, through isVisible.
 */
package com.beltavio.android.lbs.misc;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The zoom buttons that osmdroid's MapView shows: Robolectric's shadow builds no button container,
 * so the enabled and visible states are kept here.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsOfTest extends ShadowZoomButtonsController {

    /**
     * All three fields start false until the map view sets them.
     */
    boolean zoomIn;
    boolean zoomOut;
    boolean visible;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
        zoomIn = enabled;
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
        zoomOut = enabled;
    }

    @Implementation
    protected void setVisible(boolean show) {
        visible = show;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
