/*
 * Shows a bar of actions for one POI: info, route, show location and a favorite toggle, each wired
 * to the activity or its view controller. Route and location act in two ways. If the info screen
 * or direction list was open, they close it and set up a full route or a zoomed view. Otherwise
 * they only route to, or recenter on, the POI's center point. Long presses on these two buttons
 * open a one-item menu for external navigation, built through addMenuItem. setPoi and drawLayer
 * both recompute which buttons are visible. The click handlers always act on currentPoi, the POI
 * last synced.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiButtonBarBase extends LinearLayout implements Layer {

    @SuppressWarnings("unused")
    private static final String TAG = PoiButtonBarBase.class.getSimpleName();

    /**
     * Both sizes are passed to AppHelper.getResourceBitmap for the menu icon, and they are equal
     * unless iconSize is changed.
     */
    int defaultIconSize = 75;
    int iconSize = defaultIconSize;

    LbsActivity activity = null;
    /**
     * This only stores the Layer flag; setVisible does not change the Android visibility of this
     * bar.
     */
    private boolean visible = true;
    private boolean favoritesAllowed = false;
    private View favoriteFrame = null;
    ToggleButton favoriteButton = null;
    private View infoButton = null;

    private View routeButton = null;
    private View locationButton = null;

    ObjectOfInterest currentPoi = null;
    /**
     * This is the POI pinned by setPoi. When it is null, drawLayer follows the activity's current
     * POI.
     */
    private ObjectOfInterest poi = null;

    /**
     * Creates a new instance of this view. Views of this class may be created via a XML file.
     *
     * @param context The associated context.
     * @param attrs The attributes specified in the XML file.
     */
    public PoiButtonBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (LbsActivity) context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(Layouts.poi_button_bar_base, null));
        initViews();
        setWillNotDraw(true);
    }

    private void initViews() {
        infoButton = findViewById(ViewIds.poiActionShowPoiInfo);
        infoButton.setClickable(true);
        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentPoi is made the activity's current POI before the info screen opens, so
                // the screen shows this bar's POI.
                activity.setCurrentPoi(currentPoi, true);
                activity.resetOverlays().setInfoScreenVisibility(true);
            }
        });
        infoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press opens the poi (its own action or details) instead of the info overlay.
                activity.openPoi(currentPoi);
                return true;
            }
        });

        routeButton = findViewById(ViewIds.poiActionRouteTo);
        routeButton.setClickable(true);
        routeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LbsViewController c = activity.resetOverlays();
                // Both hide calls run as separate statements, so both panels close. Their results
                // only record which one was open.
                boolean infoScreenWasShown = c.hideInfoScreen(true);
                boolean directionListWasShown = c.hideDirectionList(true);
                // The full route setup runs only when the tap came from an open panel.
                if(infoScreenWasShown || directionListWasShown){
                    if(c.hasActiveRoute()){
                        if(directionListWasShown){
                            c.clearRoute();
                        }else{
                            c.clearRoute();
                        }
                    }
                    c.setFilterMenuState(false);
                    c.setInfoScreenVisibility(false);
                    List<PlacedPoi> floorList = currentPoi.getPlacedPois();
                    List<UtmCoordinate> targets = new ArrayList<UtmCoordinate>();
                    // One target is collected per placed instance that has a location. A POI
                    // placed on three floors, one with no location, gives two targets.
                    for (PlacedPoi poi : floorList) {
                        if (poi.getLocation() != null) {
                            targets.add(poi.getLocation());
                        }
                    }
                    // A toast is shown instead when no target exists or the current screen has no
                    // routes.
                    if (targets.size() > 0 && activity.hasRoutesOnCurrentScreen()) {
                        activity.showRoute(currentPoi.getLabel(), targets, true);
                    } else {
                        AppHelper.showToast(AppHelper.getStringRes(ResourceIds.no_route_found));
                    }
                }else{
                    UtmCoordinate u = currentPoi.getCenterPoint();
                    // With no center point, the tap does nothing.
                    if(u != null){
                        List<UtmCoordinate> targets = new ArrayList<UtmCoordinate>();
                        targets.add(u);
                        activity.showRoute(currentPoi.getLabel(), targets, true);
                    }
                }
            }
        });
        routeButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed when no external navigation is
                // available.
                if(activity.hasExternalNavigation()){
                    // This value is stored as the resource icon of any item added without one of
                    // its own.
                    final Integer iconRes = 0;
                    final Map<String, Runnable> actions = new HashMap<String, Runnable>();
                    final Map<String, Bitmap> bmpIcons = new HashMap<String, Bitmap>();
                    final Map<String, Integer> resIcons = new HashMap<String, Integer>();

                    List<String> actionNames = new ArrayList<String>();

                    addMenuItem(iconRes, actions, bmpIcons, resIcons, actionNames, AppHelper.getStringRes(ResourceIds.show_route_in_google_maps), null, AppHelper.getResourceBitmap(DrawableRes.main_menu_google_maps, defaultIconSize, iconSize), new Runnable() {
                        @Override
                        public void run() {
                            List<UtmCoordinate> targets = new ArrayList<UtmCoordinate>();
                            targets.add(currentPoi.getCenterPoint());
                            activity.openRouteInGoogleMaps(targets);
                        }
                    });

                    ImageListAdapter adapter = new ImageListAdapter(AppHelper.getContext(), Layouts.text_icon_menu_row, actionNames, bmpIcons, resIcons);
                    final List<String> finalActionNames = actionNames;
                    new AlertDialog.Builder(AppHelper.getContext())
                            .setTitle(ResourceIds.route_to)
                            .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which indexes actionNames in insertion order, and the action
                                    // is found by that name. A name without an action only shows a
                                    // toast with the name.
                                    Runnable r = actions.get(finalActionNames.get(which));
                                    if (r != null) {
                                        r.run();
                                    } else {
                                        AppHelper.showToast(finalActionNames.get(which));
                                    }
                                    // The dialog closes after any choice, whether or not an action
                                    // ran.
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return true;
                }else{
                    return false;
                }
            }
        });

        locationButton = findViewById(ViewIds.poiActionShowLocation);
        locationButton.setClickable(true);
        locationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LbsViewController c = activity.resetOverlays();
                boolean infoScreenWasShown = c.hideInfoScreen(true);
                boolean directionListWasShown = c.hideDirectionList(true);
                if(infoScreenWasShown || directionListWasShown){
                    // Captured before clearSelectedParent, which may change what the activity treats as
                    // selected.
                    ObjectOfInterest poi = currentPoi;

                    activity.clearSelectedParent();

                    c.setFilterMenuState(false);
                    c.setInfoScreenVisibility(false);
                    // The POI captured above is used here, not currentPoi, which may have changed
                    // by this point.
                    activity.setCurrentPoi(poi, true, true);
                    // setCurrentPoi above switched to the floor of the poi; the layers are redrawn for it
                    c.postLayerUpdate();
                    if (!c.isZoomLocked()) {
                        double zoomScale = c.getScale();
                        // The new scale is the larger of three times the POI radius and one fifth
                        // of the current scale, capped at the maximum. For example, with current
                        // scale 1000, maximum 500 and radius 40: min(200, 500) = 200 and max(120,
                        // 200) = 200. A radius of 100 would give 300.
                        zoomScale = Math.max(poi.getRadius() *3.0, Math.min(zoomScale / 5.0, c.getMaxScale()));
                        c.zoomToScale(zoomScale, poi.getCenterPoint());
                    }
                }else{
                    UtmCoordinate u = currentPoi.getCenterPoint();
                    if(u != null){
                        // Without an open panel, the map only recenters; the zoom stays as it was.
                        c.setCenterOfContent(u);
                    }
                }
            }
        });
        locationButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(activity.hasExternalNavigation()){
                    final Integer iconRes = 0;
                    final Map<String, Runnable> actions = new HashMap<String, Runnable>();
                    final Map<String, Bitmap> bmpIcons = new HashMap<String, Bitmap>();
                    final Map<String, Integer> resIcons = new HashMap<String, Integer>();

                    List<String> actionNames = new ArrayList<String>();

                    addMenuItem(iconRes, actions, bmpIcons, resIcons, actionNames, AppHelper.getStringRes(ResourceIds.show_destination_in_google_maps), null, AppHelper.getResourceBitmap(DrawableRes.main_menu_google_maps, defaultIconSize, iconSize), new Runnable() {
                        @Override
                        public void run() {
                            UtmCoordinate destination = currentPoi.getCenterPoint();
                            if(destination != null){
                                // The UTM center point is converted to latitude and longitude for
                                // the external map.
                                AppHelper.openMapLocation(destination.getLatitude(), destination.getLongitude());
                            }
                        }
                    });

                    ImageListAdapter adapter = new ImageListAdapter(AppHelper.getContext(), Layouts.text_icon_menu_row, actionNames, bmpIcons, resIcons);
                    final List<String> finalActionNames = actionNames;
                    new AlertDialog.Builder(AppHelper.getContext())
                            .setTitle(ResourceIds.main_menu_find_lbs_generic)
                            .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Runnable r = actions.get(finalActionNames.get(which));
                                    if (r != null) {
                                        r.run();
                                    } else {
                                        AppHelper.showToast(finalActionNames.get(which));
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return true;
                }else{
                    return false;
                }
            }
        });

        Boolean enabled = ConfigRegistry.getConfig("General").getBoolean("allow_favorites_list", true);
        // A null Boolean from the config counts as not allowed.
        favoritesAllowed = enabled != null && enabled;

        favoriteFrame = findViewById(ViewIds.poiActionFavoriteFrame);

        favoriteButton = (ToggleButton) findViewById(ViewIds.poiActionFavorite);

        if (favoritesAllowed) {
            favoriteFrame.setClickable(true);
            favoriteFrame.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The toggle flips first and its new state picks add or remove: an unchecked
                    // button that is tapped becomes checked and addToFavorites runs.
                    favoriteButton.setChecked(!favoriteButton.isChecked());
                    if(!favoriteButton.isChecked()){
                        activity.removeFromFavorites(currentPoi);
                    }else{
                        activity.addToFavorites(currentPoi);
                    }
                }
            });

            favoriteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This also fires when drawLayer calls setChecked, causing one more layer
                    // update per sync.
                    activity.resetOverlays().postLayerUpdate();
                }
            });

            favoriteFrame.setVisibility(View.VISIBLE);
        } else {
            favoriteFrame.setVisibility(View.GONE);
        }
    }

    /**
     * The name is the key that ties the list row to its icons and action. A repeated name is
     * listed twice, but both rows map to the entries added last. A null resIcon is stored as
     * iconRes.
     */
    final void addMenuItem(Integer iconRes, Map<String, Runnable> actions, Map<String, Bitmap> bmpIcons, Map<String, Integer> resIcons, List<String> actionNames, String name, Integer resIcon, Bitmap bmpIcon, Runnable action) {
        actionNames.add(name);
        resIcons.put(name, resIcon != null ? resIcon : iconRes);
        bmpIcons.put(name, bmpIcon);
        actions.put(name, action);
    }

    @Override
    public void drawLayer(Canvas canvas) {
        ObjectOfInterest poi = null;
        if (this.poi != null) {
            poi = this.poi;
        } else {
            poi = activity.getCurrentPoi();
        }
        boolean favored = activity.isFavorite(poi);
        // The block resyncs on a new POI, or when favorite status changed elsewhere so the toggle
        // no longer matches isFavorite.
        if (currentPoi == null || !currentPoi.equals(poi) || favored != favoriteButton.isChecked()) {
            currentPoi = poi;


            ElementAction a = currentPoi.getShortClickAction();
            boolean pdfEnabled = activity.isPdfEnabled(a);

            boolean hidden = currentPoi.isHidden();

            boolean snappedToStreet = currentPoi.isSnappedToStreet();
            if(!pdfEnabled && !hidden && !snappedToStreet){
                this.setVisibility(VISIBLE);
                // Location needs a placed icon; route also needs routes on the current screen.
                locationButton.setVisibility(currentPoi.hasPlacedIcon() ? VISIBLE : GONE);
                routeButton.setVisibility(activity.hasRoutesOnCurrentScreen() && currentPoi.hasPlacedIcon() ? VISIBLE : GONE);
                // The info button is hidden while the info panel already shows this POI; the
                // favorite frame below stays, so the sheet can toggle it.
                infoButton.setVisibility(activity.isInfoShown(currentPoi) ? GONE : VISIBLE);
                favoriteFrame.setVisibility(favoritesAllowed && !activity.isListLocked(currentPoi)? VISIBLE:GONE);
                // If this changes the toggle, the check listener fires and posts another layer
                // update, after which favored and the toggle match.
                favoriteButton.setChecked(favored);
            }else{
                // Here drawLayer uses INVISIBLE, while setPoi in the sibling layer uses GONE.
                this.setVisibility(INVISIBLE);
            }
        }
    }


    @Override
    public boolean setVisible(boolean visible) {
        this.visible = visible;
        return visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the POI this button bar acts on.
     * If a new POI is set, the view asks the activity to refresh its layers.
     *
     * @param poi The POI to be used.
     * @return True if the set data has been changed; false otherwise.
     */
    public boolean setPoi(ObjectOfInterest poi) {
        boolean change = false;
        // Re-setting an equal POI returns false and does nothing. While none is pinned, every call
        // counts as a change.
        if (this.poi == null || !this.poi.equals(poi)) {
            this.poi = poi;
            currentPoi = this.poi;

            if (currentPoi != null) {
                ElementAction a = currentPoi.getShortClickAction();
                boolean pdfEnabled = activity.isPdfEnabled(a);

                boolean hidden = currentPoi.isHidden();

                boolean snappedToStreet = currentPoi.isSnappedToStreet();
                if(!pdfEnabled && !hidden && !snappedToStreet){

                    this.setVisibility(VISIBLE);
                    locationButton.setVisibility(currentPoi.hasPlacedIcon() ? VISIBLE : GONE);
                    routeButton.setVisibility(activity.hasRoutesOnCurrentScreen() && currentPoi.hasPlacedIcon() ? VISIBLE : GONE);
                    infoButton.setVisibility(activity.isInfoShown(currentPoi) ? GONE : VISIBLE);
                    favoriteFrame.setVisibility(favoritesAllowed && !activity.isListLocked(currentPoi)? VISIBLE:GONE);
                }else{
                    this.setVisibility(INVISIBLE);
                }

            }
            // Rather than invalidating itself, the bar asks the activity's controller for a layer
            // update, which later reaches drawLayer.
            activity.resetOverlays().postLayerUpdate();
            change = true;
        }
        return change;
    }
}
