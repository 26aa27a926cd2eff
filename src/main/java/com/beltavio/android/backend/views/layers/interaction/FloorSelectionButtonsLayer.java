/*
 * Floor-switching control drawn over the navigation view. Three inflated buttons either step the
 * host activity to its next or previous floor, or open a dialog listing every floor plus a
 * show/hide geo image entry. The layer registers itself as a control listener, so floor changes
 * re-run a forced refresh on the UI thread. The field floorCount carries the floor total from
 * dialog creation to selectFloor, which turns the dialog's reversed row index back into a host
 * index. The dirty flag starts true and nothing here sets it again, so drawLayer only triggers
 * work on its first pass; later updates come from forced refreshes.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.control.BimControlListener;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;
import com.beltavio.android.resources.DrawableResources;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloorSelectionButtonsLayer extends LinearLayout implements BimControlListener, Layer {
    /**
     * Set from the constructor's context, so this layer must be inflated inside a
     * NavigationActivity, or the cast throws ClassCastException.
     */
    NavigationActivity host = null;
    private boolean visible = true;
    private TextView upperFloorLabel = null;
    private TextView selectedFloorLabel = null;
    private TextView lowerFloorLabel = null;
    private FrameLayout upperFloorFrame = null;
    private FrameLayout lowerFloorFrame = null;
    private boolean dirty = true;
    /**
     * Stays -1 until createFloorDialog runs; selectFloor relies on the value stored there.
     */
    private int floorCount = -1;
    private final int stepSize;
    private final boolean initialFlag;
    /**
     * True unless the screen is narrow. When false, refresh never queries the next or previous
     * point and collapses both arrow frames with GONE.
     */
    private final boolean floorsInverted;

    public FloorSelectionButtonsLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        stepSize = 1;
        initialFlag = false;
        host = (NavigationActivity) context;
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the layout_* attributes on the XML root are not applied
        // to the added child.
        addView(inflater.inflate(Layout.floor_selection_buttons, null));

        floorsInverted = !NavigationActivity.isNarrowScreen;

        initViews();
        // Tells the framework this view does no drawing of its own, so its onDraw is skipped.
        setWillNotDraw(true);
    }

    private void initViews() {
        upperFloorLabel = (TextView) findViewById(Id.nextUpperFloorLabel);
        upperFloorFrame = (FrameLayout) findViewById(Id.nextUpperFloorFrame);
        // The host changes the floor first, then the refresh is forced, because dirty is already
        // false after the first pass.
        upperFloorFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                host.moveToNext();
                refresh(true);
            }
        });
        selectedFloorLabel = (TextView) findViewById(Id.selectedFloorLabel);
        View button = findViewById(Id.showFloorSelectionFrame);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog d = createFloorDialog();
                d.show();
            }
        });

        lowerFloorLabel = (TextView) findViewById(Id.nextLowerFloorLabel);
        lowerFloorFrame = (FrameLayout) findViewById(Id.nextLowerFloorFrame);
        lowerFloorFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                host.moveToPrevious();
                refresh(true);
            }
        });
        // Registration is what makes onFloorChanged fire when the active control switches floors.
        host.addControlListener(this);
    }


    private void refreshLayout() {
        refresh(false);
    }

    /**
     * Does work only while dirty or when forced. If visibility ends up off, or there is no active
     * control, the labels and frames keep their previous state.
     */
    final void refresh(boolean force) {
        if (dirty || force) {
            dirty = false;
            updateVisibility();

            if (visible) {
                BimControl activeControl = host.getActiveControl();
                if (activeControl != null) {
                    Floor f = activeControl.getSelectedFloor();
                    selectedFloorLabel.setText(f.getLabel());
                    // On narrow screens nextP is always null, so the upper frame is collapsed
                    // (GONE) and gives up its space. On wide screens a missing next point only
                    // makes the frame INVISIBLE, which keeps the layout stable.
                    Object nextP = floorsInverted ? host.getNextPoint() : null;
                    if (nextP != null) {
                        upperFloorFrame.setVisibility(View.VISIBLE);
                        // The arrow frame is shown without its floor label.
                        upperFloorLabel.setVisibility(View.INVISIBLE);
                    } else {
                        upperFloorFrame.setVisibility(floorsInverted ? View.INVISIBLE : View.GONE);

                    }

                    Object lastP = floorsInverted ? host.getPreviousPoint() : null;
                    if (lastP != null) {
                        lowerFloorFrame.setVisibility(View.VISIBLE);
                        lowerFloorLabel.setVisibility(View.INVISIBLE);
                    } else {
                        lowerFloorFrame.setVisibility(floorsInverted ? View.INVISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Builds the rows top floor first, with the geo image toggle as the extra last row. Icons and
     * background colours are looked up by label text, so two floors with the same label share the
     * entry written last.
     */
    public AlertDialog createFloorDialog() {

        Map<String, Bitmap> icons = new HashMap<String, Bitmap>();
        Map<String, Integer> bgcolors = new HashMap<String, Integer>();

        String[] floorLabels;
        BimControl control = host.getActiveControl();
        if (control == null) {
            String fetchingData = AppHelper.getResourceEntryName(ResourceIds.fetching_data);
            floorLabels = new String[]{fetchingData};
        } else {
            List<Floor> floors = host.getSortedPoints();
            Floor selection = control.getSelectedFloor();
            int i = 0;
            // If the selected floor is not in the sorted list, sectionIdx is -1. Every floor then
            // gets the up icon (each i > -1), and no row is highlighted.
            int sectionIdx = floors.indexOf(selection);
            // Stored in the field so selectFloor can undo the reversal after the user picks a row.
            floorCount = floors.size();
            floorLabels = new String[floorCount + 1]; // +1 for "show/hide geo image" button

            final Bitmap up = AppHelper.getResourceBitmap(DrawableResources.switched_floors_up, 100, 100);
            final Bitmap down = AppHelper.getResourceBitmap(DrawableResources.switched_floors_down, 100, 100);
            final Bitmap cur = AppHelper.getResourceBitmap(DrawableResources.current_floor, 100, 100);

            int color_transparent = AppHelper.getColorRes(ColorResources.app_color_transparent_primary);
            while (i < floorCount) {
                String label = floors.get(i).getLabel();
                // Reverses the order. For example, floors [B, G, 1] give rows [1, G, B, toggle],
                // since i=0 goes to slot 3-1-0=2.
                floorLabels[floorCount - 1 - i] = label;
                // Floors below the selection get the down icon, floors above it get up, and the
                // selected floor gets the current-floor icon.
                icons.put(label, i < sectionIdx ? down : (i > sectionIdx ? up : cur));
                // Only the selected row gets the highlight colour; 0 is used for every other row.
                bgcolors.put(label, sectionIdx == i ? color_transparent : 0);
                i += 1;
            }

            // add additional button for showing and hiding the GeoImage
            BELTAVIONavigationViewController navigationViewController = host.getNavigationView();
            // The toggle's label and icon reflect the current state: hide while the geo image is
            // in use, show otherwise.
            if (navigationViewController != null && navigationViewController.isGeoImageUsed()) {
                String label = AppHelper.getStringRes(ResourceIds.hide_geo_image);
                floorLabels[floorLabels.length - 1] = label;
                icons.put(label, AppHelper.getResourceBitmap(DrawableResources.hide_map, 100, 100));
                bgcolors.put(label, 0);
            } else if (navigationViewController != null) {
                String label = AppHelper.getStringRes(ResourceIds.show_geo_image);
                floorLabels[floorLabels.length - 1] = label;
                icons.put(label, AppHelper.getResourceBitmap(DrawableResources.show_map, 100, 100));
                bgcolors.put(label, 0);
            }
        }

        final List<String> list = new ArrayList<String>(Arrays.asList(floorLabels));
        ImageListAdapter adapter1 = new ImageListAdapter(AppHelper.getContext(), Layout.text_icon_menu_row, list, icons, bgcolors);
        AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getContext());
        builder.setTitle(ResourceIds.floor_chooser);
        // A checked index of -1 means no row starts preselected.
        builder.setSingleChoiceItems(adapter1, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int idx) {
                // The last row is always the geo toggle, since floor rows fill indices 0 to
                // floorCount-1.
                if (idx == list.size() - 1) {
                    // show/hide geo image button has been clicked
                    BELTAVIONavigationViewController navigationViewController = host.getNavigationView();
                    if (navigationViewController != null) {
                        navigationViewController.setGeoImageUsed(!navigationViewController.isGeoImageUsed());
                    }
                } else {
                    selectFloor(idx);
                }

                // Forced because dirty is normally false by now. The dialog is dismissed after
                // either choice.
                refresh(true);
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Shows the layer when there are more than one floor and hides it for zero or one. The local
     * floorCount shadows the field and leaves it unchanged.
     */
    public void updateVisibility() {
        int floorCount = host.getSortedPoints().size();
        if ((floorCount > 1) && (getVisibility() != View.VISIBLE)) {
            setVisible(true);
        } else if ((floorCount <= 1) && (getVisibility() != View.INVISIBLE)) {
            setVisible(false);
        }
    }

    /**
     * Maps a dialog row back to a host index. With floorCount 3, row 0 (the top floor) becomes
     * index 2.
     */
    private void selectFloor(int idx) {
        // since list has inverted order, take this into account
        host.selectPointIndex((floorCount - 1) - idx);
    }

    @Override
    public void drawLayer(Canvas canvas) {
        // Delegates to a non-forced refresh, so nothing happens once the dirty flag has been
        // cleared.
        refreshLayout();
    }

    @Override
    public boolean setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden layer takes no layout space. The flag is stored
        // after the view change, and the new value is returned.
        if (visible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
        invalidate();
        this.visible = visible;
        return this.visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void onAreaChanged(Area oldArea, Area newArea) {
        // Ignore
    }

    @Override
    public void onFloorChanged(Floor oldFloor, Floor newFloor) {
        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh(true);
            }
        });
    }

}
