/*
 * A popup button on the navigation screen that, when tapped, opens a dialog of actions for the
 * active route. setRouteDetails stores the route's points, summed length, first and last
 * positions, segment list and destination name, and the menu actions read these fields later. Each
 * tap rebuilds the menu from scratch: a list of labels plus maps keyed by label to icon, border
 * value and action, all passed to an image list adapter. Choosing a row runs that label's action
 * on the UI thread and dismisses the dialog. As a layer it draws nothing and only toggles its own
 * visibility.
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

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.DrawableResources;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Route Description button
 */
public class RouteDescriptionButton extends PopupView implements Layer {

    /**
     * The route-in-Google-Maps entry appears only when routeLength exceeds this value, in the same
     * units as the local coordinates that computeLength sums.
     */
    private final double distanceThreshold = 1000;
    /**
     * Cast from the constructor's context, so inflating this view in any context other than a
     * NavigationActivity throws ClassCastException.
     */
    NavigationActivity host = null;
    /**
     * Holds the last value passed to setVisible and starts true, so the first setVisible(true)
     * does not register the listener again.
     */
    private boolean visible = true;

    private List<PathPoint> pathPoints;
    /**
     * startPoint, endPoint, routeSegments, routeLength and destinationName keep their defaults
     * until setRouteDetails runs.
     */
    UtmCoordinate startPoint = null;
    UtmCoordinate endPoint = null;
    List<UtmCoordinate> routeSegments = null;
    double routeLength = 0;
    String destinationName;

    public RouteDescriptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        host = (NavigationActivity) context;
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then added as this view's child.
        addView(mInflater.inflate(Layout.route_description_button, null));
        setupClickListener();
        // Marks this view as doing no drawing of its own, which matches the empty drawLayer.
        setWillNotDraw(true);
    }

    /**
     * Calling this again replaces the click listener on the showRouteDetails child rather than
     * adding a second one.
     */
    private void setupClickListener() {
        View b = findViewById(Id.showRouteDetails);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is built on every tap, so it reflects the route fields and preferences
                // at that moment. Labels are the keys of all three maps, so two identical labels
                // would share one map entry while the list holds both.
                List<String> menuItems = new ArrayList<String>();
                Map<String, Bitmap> menuItemIcons = new HashMap<String, Bitmap>();
                Map<String, Integer> menuItemToBorder = new HashMap<String, Integer>();
                Map<String, Runnable> menuItemToRunnable = new HashMap<String, Runnable>();

                // Every item passes 0 as order, which addMenuItem stores as the border value for
                // the adapter.
                addMenuItem(AppHelper.getStringRes(ResourceIds.clear_active_route), 0, AppHelper.getResourceBitmap(DrawableResources.clear_text_symbol_black, 100, 100), new Runnable() {
                    @Override
                    public void run() {
                        host.setSelectedTour((Path) null);
                    }
                }, menuItems, menuItemIcons, menuItemToBorder, menuItemToRunnable);

                addMenuItem(AppHelper.getStringRes(ResourceIds.show_my_position), 0, AppHelper.getResourceBitmap(DrawableResources.main_menu_my_position, 100, 100), new Runnable() {
                    @Override
                    public void run() {
                        host.refreshNavigation();
                    }
                }, menuItems, menuItemIcons, menuItemToBorder, menuItemToRunnable);

                addMenuItem(AppHelper.getStringRes(ResourceIds.route_start), 0, AppHelper.getResourceBitmap(DrawableResources.route_start_icon, 100, 100), new Runnable() {
                    @Override
                    public void run() {
                        host.getNavigationView().centerOnPosition(startPoint);
                    }
                }, menuItems, menuItemIcons, menuItemToBorder, menuItemToRunnable);

                addMenuItem(AppHelper.getStringRes(ResourceIds.route_destination) + " " + destinationName, 0, AppHelper.getResourceBitmap(DrawableResources.flagblue, 100, 100), new Runnable() {
                    @Override
                    public void run() {
                        host.getNavigationView().centerOnPosition(endPoint);
                    }
                }, menuItems, menuItemIcons, menuItemToBorder, menuItemToRunnable);

                // The floor toggle is offered only when the host holds more than one sorted point.
                boolean changeFloorDeterminedByRway = host.getSortedPoints().size() > 1;

                if(changeFloorDeterminedByRway) {
                    Boolean showRouteOnAllFloors = AppHelper.getBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS);
                    // An unset preference counts as true here, so the label built below offers the
                    // current-floor-only option.
                    if (showRouteOnAllFloors == null) showRouteOnAllFloors = true;
                    // The label names the state that tapping would switch to, not the current one.
                    String s = showRouteOnAllFloors ? AppHelper.getStringRes(ResourceIds.show_route_only_on_current_floor) : AppHelper.getStringRes(ResourceIds.show_route_on_all_current_floor);
                    addMenuItem(s, 0, AppHelper.getResourceBitmap(DrawableResources.current_floor, 100, 100), new Runnable() {
                        @Override
                        public void run() {
                            Boolean showRouteOnAllFloors = AppHelper.getBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS);
                            // Here an unset preference counts as false, so the first toggle stores
                            // true.
                            if (showRouteOnAllFloors == null) showRouteOnAllFloors = false;
                            AppHelper.setBooleanPref(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, !showRouteOnAllFloors);
                            // Redraws the navigation view so that it picks up the new preference
                            // value.
                            host.getNavigationView().postInvalidate();
                        }
                    }, menuItems, menuItemIcons, menuItemToBorder, menuItemToRunnable);
                }

                // Both Google Maps entries are added only on the geo screen.
                if (host.isGeoScreen()) {
                    addMenuItem(AppHelper.getStringRes(ResourceIds.show_destination_in_google_maps), 0, AppHelper.getResourceBitmap(DrawableResources.main_menu_google_maps, 100, 100), new Runnable() {
                        @Override
                        public void run() {
                            host.showLocationToast(endPoint);
                        }
                    }, menuItems, menuItemIcons, menuItemToBorder, menuItemToRunnable);

                    // The comparison is strict, so a route whose length is exactly 1000 gets no
                    // route entry.
                    if (routeLength > distanceThreshold)
                        addMenuItem(AppHelper.getStringRes(ResourceIds.show_route_in_google_maps), 0, AppHelper.getResourceBitmap(DrawableResources.main_menu_google_maps, 100, 100), new Runnable() {
                            @Override
                            public void run() {
                                host.openRouteInGoogleMaps(routeSegments);
                            }
                        }, menuItems, menuItemIcons, menuItemToBorder, menuItemToRunnable);
                }

                ImageListAdapter listAdapter = new ImageListAdapter(AppHelper.getContext(), Layout.text_icon_menu_row, menuItems, menuItemIcons, menuItemToBorder);
                AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getContext());
                builder.setTitle(ResourceIds.active_route_details);
                // -1 preselects no row. The index refers to menuItems in insertion order, and the
                // chosen label is then used to find its action.
                builder.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String key = menuItems.get(which);
                        Runnable r = menuItemToRunnable.get(key);
                        AppHelper.runOnUiThread(r);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Appends the label to the list and records icon, order and action under it; a repeated label
     * overwrites the earlier map entries.
     */
    final void addMenuItem(String menuItem, int order, Bitmap icon, Runnable action, List<String> menuItems, Map<String, Bitmap> menuItemIcons, Map<String, Integer> menuItemToBorder, Map<String, Runnable> menuItemToRunnable) {
        menuItems.add(menuItem);
        menuItemIcons.put(menuItem, icon);
        menuItemToBorder.put(menuItem, order);
        menuItemToRunnable.put(menuItem, action);
    }


    /**
     * pathPoints must not be empty, because computeLength and get(0) throw
     * IndexOutOfBoundsException on an empty list. With a single point the length is 0 and the
     * start equals the end.
     */
    public void setRouteDetails(List<PathPoint> pathPoints, List<UtmCoordinate> routeSegments, String destinationName) {
        this.pathPoints = pathPoints;
        this.routeLength = computeLength(pathPoints);
        this.startPoint = pathPoints.get(0).getPosition();
        this.endPoint = pathPoints.get(pathPoints.size() - 1).getPosition();
        this.routeSegments = routeSegments;
        this.destinationName = destinationName;
    }

    /**
     * Sums the straight-line distances between consecutive points using local X and Y. For
     * example, points (0,0), (3,4), (3,10) give 5 + 6 = 11.
     */
    private static double computeLength(List<PathPoint> routeSegments) {
        double sum = 0;
        PathPoint prev = routeSegments.get(0);
        for (int i = 0; i < routeSegments.size() - 1; i++) {
            PathPoint segment = routeSegments.get(i + 1);
            sum += Math.hypot(
                    Math.abs(segment.getLocalX().doubleValue() - prev.getLocalX().doubleValue()),
                    Math.abs(segment.getLocalY().doubleValue() - prev.getLocalY().doubleValue()));
            prev = segment;
        }
        return sum;
    }

    @Override
    public boolean setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && !this.visible) {
            // button is currently not visible -> register OnClickListener
            setupClickListener();
        }
        this.visible = visible;
        return visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }


    @Override
    public void drawLayer(Canvas canvas) {

    }


}
