/*
 * Android view controller that stacks the app's map, POI, menu, filter, info and progress layers
 * on top of the base navigation controller and switches between screen states. createLayers builds
 * each layer, registers it under a Layer id and returns the layer order in use. The show and
 * toggle methods hand Layer masks to pushLayerGroup and set the sliding panel to collapsed,
 * anchored or expanded, closing drawers as needed. The info screen, filter drawer and menus share
 * the infoFilterApplied flag, and drawer changes wait for the splash screen to close. A Flurry
 * banner is created lazily on the UI thread, shown only while adsAllowed holds, and rebuilt after
 * errors.
 */
package com.beltavio.android.lbs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.screen.ScreenProperties.ViewMode;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.Animatable;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;
import com.beltavio.android.lbs.views.layers.content.POILayer;
import com.beltavio.android.lbs.views.layers.interaction.AppProgressLayout;
import com.beltavio.android.lbs.views.layers.interaction.FilterMenuBar;
import com.beltavio.android.lbs.views.layers.interaction.InfoScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.ListNotification;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;
import com.beltavio.android.lbs.views.layers.interaction.SlidingMapTextScreenLayout;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class LbsViewController extends BELTAVIONavigationViewController {

    /**
     * Initialize constants
     */
    static final String LOG_TAG2 = LbsViewController.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = true;
    POILayer poiLayer;
    MainMenuBar mainMenuBar;
    FilterMenuBar filterMenuBar;
    protected boolean splashEnabled;

    /**
     * Flurry Ads
     */
    FlurryAdBanner flurryAdBanner = null;
    /**
     * Looked up in the activity on the first initFlurryAd call and hidden until an ad has been
     * fetched.
     */
    RelativeLayout adContainer = null;
    /**
     * Set by loadAds and cleared by hideAd. onFetched shows the banner and onError retries only
     * while it is true, so a hideAd call made between a fetch and its delivery keeps the ad
     * hidden.
     */
    boolean adsAllowed = false;

    /**
     * Enums and general definitions
     */
    public enum Layer implements Animatable {
        /**
         * Single layers take no arguments and each gets its own bit. The combinations below pass
         * their members, nested combinations included, and get the merged mask.
         */
        POI_LAYER,
        MAIN_MENU_BAR_UI_LAYOUT_LAYER,
        SEARCH_MENU_BAR_UI_LAYOUT_LAYER,
        FULL_MAP_UI_LAYOUT_LAYER,
        INFO_SCREEN_LAYER,
        APP_PROGRESS_LAYER,

        /**
         * Combinations of base and local layers
         */
        ALL_CONTENT_LAYERS_COMBINATION(BaseLayer.ALL_CONTENT_BASE_LAYERS_COMBINATION, POI_LAYER), ALL_UI_LAYERS_COMBINATION(
                BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER, MAIN_MENU_BAR_UI_LAYOUT_LAYER,
                SEARCH_MENU_BAR_UI_LAYOUT_LAYER, FULL_MAP_UI_LAYOUT_LAYER, INFO_SCREEN_LAYER, APP_PROGRESS_LAYER),
        /**
         * Pushed by every show...Screen method and when the info screen closes. It can nest
         * ALL_CONTENT_LAYERS_COMBINATION only because that constant is declared above it, since
         * enum constructor arguments cannot refer forward.
         */
        FULL_MAP_SCREEN_LAYERS_COMBINATION(ALL_CONTENT_LAYERS_COMBINATION, FULL_MAP_UI_LAYOUT_LAYER,
                BaseLayer.MAP_BUTTONS_LAYER, MAIN_MENU_BAR_UI_LAYOUT_LAYER, SEARCH_MENU_BAR_UI_LAYOUT_LAYER, APP_PROGRESS_LAYER);

        /**
         * Bit set that identifies this layer or group to the base controller; getTimestamp returns
         * it.
         */
        private final long mask;
        /**
         * Held per enum constant, so one value is shared by every controller instance in the
         * process. It is read through isAnimating.
         */
        private boolean shouldBeUsed = true;

        Layer(Animatable... args) {
            // Example: if maxHighestBit gives B, POI_LAYER (ordinal 0) gets B*2 and
            // INFO_SCREEN_LAYER (ordinal 4) gets B*32, so the single layers never share a bit.
            if (args == null || args.length == 0) {
                // single layers get their own bit above all base layer bits
                mask = BaseLayer.maxHighestBit(BELTAVIONavigationViewController.BaseLayer.values()) * (long) Math.pow(2, ordinal() + 1);
            } else {
                mask = BaseLayer.combineMasks(args);
            }
        }

        /**
         * Returns the layer mask rather than a time value.
         */
        @Override
        public long getTimestamp() {
            return mask;
        }

        @Override
        public void setAnimating(boolean yes) {
            shouldBeUsed = yes;
        }

        @Override
        public boolean isAnimating() {
            return shouldBeUsed;
        }
    }

    /**
     * Sliding panel whose collapsed, anchored, expanded and locked states decide which view mode
     * the mode queries below report.
     */
    private SlidingMapTextScreenLayout mapTextLayout;
    private InfoScreenLayout infoScreen;
    /**
     * Starts at the single full-map UI layer; every show...Screen method sets it to
     * FULL_MAP_SCREEN_LAYERS_COMBINATION before pushing it.
     */
    private LbsViewController.Layer currentLayer = Layer.FULL_MAP_UI_LAYOUT_LAYER;
    /**
     * True while the info screen covers a filter drawer that was open. Closing the info screen
     * then reopens the drawer, and closing the drawer through setFilterMenuState(false) clears it.
     */
    private boolean infoFilterApplied = false;
    /**
     * Created in createLayers but not added as a layer; it appears only through showPopup.
     */
    private ListNotification listNotification;
    private AppProgressLayout progressLayout;

    /**
     * Constructor
     */
    public LbsViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupLayers(boolean reset, Context context, AttributeSet attrs) {
        super.setupLayers(reset, context, attrs);
    }

    /**
     * Creates the application layers, or releases them when references are reset.
     */
    @Override
    protected Animatable[] createLayers(boolean resetReferences, Context context, AttributeSet attrs) {
        // The base layers are created first, and their result is returned unchanged on reset.
        Animatable[] usedLayers = super.createLayers(resetReferences, context, attrs);
        LinearLayout.LayoutParams fullAreaLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams fullScreenLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // release layers and the ad banner on reset
        if (resetReferences) {
            // Each removed layer field is nulled, so the null checks in isMainMenuShown,
            // isFilterMenuVisible, postLayerUpdate and updateMenus treat it as gone. infoScreen,
            // progressLayout and listNotification are not touched here.
            removeLayer(poiLayer);
            poiLayer = null;

            removeLayer(splashScreenLayout);
            splashScreenLayout = null;

            removeLayer(mapTextLayout);
            mapTextLayout = null;

            removeLayer(mainMenuBar);
            mainMenuBar = null;

            removeLayer(filterMenuBar);
            filterMenuBar = null;

            // The ad banner is destroyed together with the layers, so the next initFlurryAd call
            // builds a new one.
            if (flurryAdBanner != null) {
                flurryAdBanner.destroy();
                flurryAdBanner = null;
            }
        } else { // create the layers
            // content layers
            this.poiLayer = new POILayer(context, attrs);
            this.poiLayer.setLayoutParams(fullScreenLayoutParams);
            // Each view is registered under its Layer id, so the masks later handed to
            // pushLayerGroup can refer to it.
            addLayer(poiLayer, Layer.POI_LAYER);

            // UI Layers with App-specific initialization
            this.mapTextLayout = new SlidingMapTextScreenLayout(context, attrs);
            this.mapTextLayout.setLayoutParams(fullAreaLayoutParams);
            addLayer(mapTextLayout, Layer.FULL_MAP_UI_LAYOUT_LAYER);

            // The menu bar class comes from the hosting LbsActivity, so context must be one. It is
            // built through its (Context, AttributeSet) constructor. If the cast, lookup or
            // construction throws, the stack trace is printed and mainMenuBar is neither assigned
            // nor added.
            try {
                this.mainMenuBar = (MainMenuBar) ((LbsActivity) context).getDetailsActivityClass().getConstructor(Context.class,
                        AttributeSet.class).newInstance(context, attrs);
                this.mainMenuBar.setLayoutParams(fullAreaLayoutParams);
                this.addLayer(mainMenuBar, Layer.MAIN_MENU_BAR_UI_LAYOUT_LAYER);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.filterMenuBar = new FilterMenuBar(context, attrs);
            this.filterMenuBar.setLayoutParams(fullScreenLayoutParams);
            this.addLayer(filterMenuBar, Layer.SEARCH_MENU_BAR_UI_LAYOUT_LAYER);

            // Same reflective pattern for the splash screen class. It is registered under the base
            // splash layer id.
            try {
                this.splashScreenLayout = (SplashScreenLayout) ((LbsActivity) context).getMapActivityClass().getConstructor(
                        Context.class, AttributeSet.class).newInstance(context, attrs);
                this.splashScreenLayout.setLayoutParams(fullAreaLayoutParams);
                this.addLayer(splashScreenLayout, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.infoScreen = new InfoScreenLayout(context, attrs);
            this.infoScreen.setLayoutParams(fullScreenLayoutParams);
            this.addLayer(infoScreen, Layer.INFO_SCREEN_LAYER);
            // Starts hidden with its layer flag off; setInfoScreenVisibility switches both
            // together.
            this.infoScreen.setVisibility(View.GONE);
            Layer.INFO_SCREEN_LAYER.setAnimating(false);

            this.progressLayout = new AppProgressLayout(context, attrs);
            this.progressLayout.setLayoutParams(fullScreenLayoutParams);
            this.addLayer(progressLayout, Layer.APP_PROGRESS_LAYER);
            // Starts hidden with its flag off; setProgress switches both, and isBusy reads this
            // visibility.
            this.progressLayout.setVisibility(View.GONE);
            Layer.APP_PROGRESS_LAYER.setAnimating(false);

            // Only given layout params here; showNotification later fills it and shows it as a
            // popup.
            listNotification = new ListNotification(context, attrs);
            this.listNotification.setLayoutParams(fullAreaLayoutParams);
            // BELTAVIO internal layers and application layers used by this controller
            usedLayers = new Animatable[]{BaseLayer.IMAGE_LAYER, BaseLayer.PLAN_LAYER,

                    // Application-specific content layers
                    Layer.POI_LAYER,

                    // BELTAVIO internal content layers
                    BaseLayer.ROUTING_LAYER, BaseLayer.POSITION_LAYER, BaseLayer.TOUCH_FEEDBACK_LAYER,
                    BaseLayer.MAP_BUTTONS_LAYER,

                    // Application-specific UI layers
                    Layer.FULL_MAP_UI_LAYOUT_LAYER, Layer.MAIN_MENU_BAR_UI_LAYOUT_LAYER, Layer.SEARCH_MENU_BAR_UI_LAYOUT_LAYER,
                    Layer.INFO_SCREEN_LAYER,

                    // Finally, BELTAVIO internal UI layers
                    BaseLayer.ROTATION_LAYER, BaseLayer.STATUS_BAR_LAYER, BaseLayer.SENSOR_CONDITION_SELECTION_LAYER,
                    Layer.APP_PROGRESS_LAYER, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER};
        }

        // On creation the array above replaces the base result and lists the layers in use,
        // content layers before UI layers. The app's own layers are placed between the base
        // layers.
        return usedLayers;
    }

    /**
     * Public low level methods for setting/adding layer content.
     * While the filter drawer is open or the full map is shown, the POIs are set on a background thread.
     */
    public void setPOIs(final List<PlacedPoi> poiApproved, final List<PlacedPoi> poiMaybe, final List<PlacedPoi> poiNew,
                        final List<PlacedPoi> poiFavorite) {
        boolean cacheInBackground = !filterMenuBar.isDrawerOpen() && poiLayer.isVisible();
        cacheInBackground = filterMenuBar.isDrawerOpen() || mapTextLayout.isFullMapShown();
        // When the filter drawer is open or the full map is shown, the POI lists are handed over
        // on a new thread so this call returns at once. Otherwise poiLayer.setPOIs runs on the
        // calling thread.
        if (cacheInBackground) {
            // pre-cache POI contents with low priority
            Thread t3 = new Thread(new Runnable() {
                @Override
                public void run() {
                    poiLayer.setPOIs(poiApproved, poiMaybe, poiNew, poiFavorite);
                }
            }, "Pre-caching PoiLayer");
            // As a daemon the thread does not keep the process alive, and minimum priority lets
            // other threads run first.
            t3.setDaemon(true);
            t3.setPriority(Thread.MIN_PRIORITY);
            t3.start();
        } else {
            // draw POIs
            poiLayer.setPOIs(poiApproved, poiMaybe, poiNew, poiFavorite);
        }
    }

    /****************************************************************************************************
     * Components implementing Application control behaviour.
     */
    public void showNotification(Bitmap layout, String tag) {
        // The bitmap and tag go to the list notification, which opens as a popup (inside the
        // filter drawer when that is open). The full text layout stays hidden until resetViewState
        // shows it again while the full map is active.
        listNotification.setNotificationText(layout, tag);
        showPopup(listNotification);
        mapTextLayout.getFullTextLayout().setVisible(false);
        filterMenuBar.refreshCurrentFilter();
    }

    @Override
    public void showPopup(PopupView inView) {
        // With the filter drawer open the popup is shown by the drawer, otherwise by the base
        // controller.
        if (!filterMenuBar.isDrawerOpen()) {
            super.showPopup(inView);
        } else {
            filterMenuBar.showPopup(inView);
        }
    }

    @Override
    public void postLayerUpdate() {
        super.postLayerUpdate();
        // Null after a reset, and a delayed update from scheduleLayerUpdate can still arrive then.
        if (filterMenuBar != null) {
            filterMenuBar.clearStatusBar();
        }
    }

    public void scheduleLayerUpdate() {
        // Only while the status bar shows, a layer update is posted 2000 ms later, and that update
        // also clears the filter bar's status. Calling this n times posts n updates.
        if (this.isStatusBarVisible()) {
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    postLayerUpdate();
                }
            }, 2000);
        }
    }

    public void resetViewState() {
        // Undoes the hiding done by showNotification, but only when the full map is active with
        // the drawer closed.
        if (isFullMapActive(false)) {
            mapTextLayout.getFullTextLayout().setVisible(true);
        }
        filterMenuBar.refreshCurrentFilter();
    }

    public void setAllowedViewModes(EnumSet<ViewMode> viewModes) {
        // FULL_IMAGE enables image mode, SPLIT enables plan mode and LIST enables list mode. An
        // empty set leaves all three false, and any other ViewMode is ignored.
        boolean allowImageMode = false, allowPlanMode = false, allowListMode = false;
        if (viewModes.size() > 0) {
            for (ViewMode mode : viewModes) {
                if (mode.equals(ViewMode.FULL_IMAGE)) {
                    allowImageMode = true;
                } else if (mode.equals(ViewMode.SPLIT)) {
                    allowPlanMode = true;
                } else if (mode.equals(ViewMode.LIST)) {
                    allowListMode = true;
                }
            }
        }
        mapTextLayout.setAllowedViewModes(allowImageMode, allowPlanMode, allowListMode);
    }

    public void setPlanMode(boolean setDrawer) {
        // True shows the split map on the panel; false lets the panel toggle its view mode
        // instead.
        if (setDrawer) {
            mapTextLayout.showSplitMap(setDrawer);
        } else {
            mapTextLayout.toggleViewMode(setDrawer);
        }
    }

    public void setSplitMode(boolean setDrawer) {
        // True shows the full list on the panel; false toggles the view mode as in setPlanMode.
        if (setDrawer) {
            mapTextLayout.showFullList(setDrawer);
        } else {
            mapTextLayout.toggleViewMode(setDrawer);
        }
    }

    /**
     * Example: drawer closed and panel locked gives the result of isSplitMapShown alone, so a
     * locked panel showing the split map counts as list mode whatever its collapsed state.
     */
    public boolean isListModeActive(boolean openDrawer) {
        boolean listModeActive = false;
        // drawer closed: a locked panel decides by the shown view, an unlocked one by its collapsed state; drawer open: collapsed state only
        listModeActive = !openDrawer && (mapTextLayout.isPanelLocked() && mapTextLayout.isSplitMapShown() || !mapTextLayout.isPanelLocked()
                && mapTextLayout.isCollapsed())
                || openDrawer && mapTextLayout.isCollapsed();
        return listModeActive;
    }

    public boolean isSplitModeActive(boolean openDrawer) {
        boolean splitModeActive = false;
        // drawer open: anchored state only; drawer closed: a locked panel decides by the shown view, an unlocked one by its anchored state
        splitModeActive = openDrawer && mapTextLayout.isAnchored() || !openDrawer && (mapTextLayout.isPanelLocked() && mapTextLayout
                .isFullListShown() || !mapTextLayout.isPanelLocked() && mapTextLayout.isAnchored());
        return splitModeActive;
    }

    public boolean isFullMapActive(boolean openDrawer) {
        boolean imageModeActive = false;
        // drawer closed: a locked panel decides by the shown view, an unlocked one by its expanded state; drawer open: expanded state only
        imageModeActive = !openDrawer && (mapTextLayout.isPanelLocked() && mapTextLayout.isFullMapShown() || !mapTextLayout.isPanelLocked()
                && mapTextLayout.isExpanded())
                || openDrawer && mapTextLayout.isExpanded();
        return imageModeActive;
    }

    /**
     * Position to centre on when the map is shown again (set in list or split mode); null for none.
     */
    private UtmCoordinate focusPosition = null;

    public void setFocusPosition(UtmCoordinate position) {
        focusPosition = position;
    }

    /**
     * focusPosition is not cleared after use, so each later show call centres on it again until
     * null is set.
     */
    private void centerOnFocusPosition() {
        if (focusPosition != null) {
            setCenterOfContent(focusPosition);
        }
    }

    public void showFullMapScreen() {
        // Order: centre the map, push the full-map group, reapply button visibility, collapse the
        // panel, then close the drawer before the info screen. Because setFilterMenuState(false)
        // clears infoFilterApplied, closing the info screen afterwards does not reopen the drawer.
        centerOnFocusPosition();
        currentLayer = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
        pushLayerGroup(currentLayer);
        setButtonsVisible(buttonsVisible);
        mapTextLayout.setCollapsed(true); // show sliding panel in collapsed mode
        setFilterMenuState(false); // close filter menu drawer
        setInfoScreenVisibility(false); // close info screen
        postInvalidate();
    }

    /**
     * True only when the panel is visible and reports the split map.
     */
    public boolean isFullImageShown() {
        return mapTextLayout.isVisible() && mapTextLayout.isSplitMapShown();
    }

    public void showMapScreen() {
        centerOnFocusPosition();
        currentLayer = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
        pushLayerGroup(currentLayer);
        setButtonsVisible(buttonsVisible);
        // Same steps as showFullMapScreen except that the panel is anchored rather than collapsed.
        mapTextLayout.setAnchored(true); // show sliding panel in anchored mode
        setFilterMenuState(false); // close filter menu drawer
        setInfoScreenVisibility(false); // close info screen
        postInvalidate();
    }

    public boolean isMapOnlyMode() {
        // Reports the panel's full-list state.
        return mapTextLayout.isFullListShown();
    }

    public void toggleScreen() {
        // Acts only while the panel shows the full map. If the panel is expanded the full-map
        // screen follows, otherwise the anchored map screen.
        if (isSplitLayoutActive()) {
            if (isFullMapActive(true)) {
                showFullMapScreen();
            } else {
                showMapScreen();
            }
        }
    }

    /**
     * Unlike the two screens above, this neither centres on the focus position nor closes the
     * filter drawer or the info screen.
     */
    public void showSplitScreen() {
        currentLayer = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
        pushLayerGroup(currentLayer);
        setButtonsVisible(buttonsVisible);
        mapTextLayout.setExpanded(true); // show sliding panel in expanded mode
        postInvalidate();
    }

    public boolean isSplitLayoutActive() {
        return mapTextLayout != null && mapTextLayout.isFullMapShown();
    }

    public void updateMenus(final boolean drawerShown) {
        // With the drawer unlocked and the splash screen visible, a background thread waits for
        // the splash to close before changing the drawer locks. Otherwise both menus are locked or
        // unlocked at once, with no null checks.
        if (!drawerShown && splashScreenLayout.isVisible()) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // wait for splash screen to close
                    synchronized (splashScreenLayout) {
                        // wait() needs the monitor held by the synchronized block. The loop
                        // re-checks visibility after every wake-up, and interrupts are only
                        // printed.
                        while (splashScreenLayout != null && splashScreenLayout.isVisible()) {
                            try {
                                splashScreenLayout.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The lock change is posted to the UI thread and skipped if the info
                        // screen is visible by then. This keeps the lock set by an info screen
                        // opened meanwhile.
                        AppHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // update menus as long as 'info view mode' is not activated
                                if (!isInfoScreenVisible()) {
                                    if (filterMenuBar != null) {
                                        filterMenuBar.setDrawerLocked(drawerShown);
                                    }
                                    if (mainMenuBar != null) {
                                        mainMenuBar.setDrawerLocked(drawerShown);
                                    }
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        } else {
            filterMenuBar.setDrawerLocked(drawerShown);
            mainMenuBar.setDrawerLocked(drawerShown);
        }
    }

    public boolean isMainMenuShown() {
        return mainMenuBar != null && mainMenuBar.isDrawerOpen();
    }

    public void setMainMenuShown(final boolean state) {
        // While the splash screen is visible, the drawer is toggled by a background thread once
        // the splash closes, waiting the same way as updateMenus; otherwise it is toggled at once.
        if (splashScreenLayout.isVisible()) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // wait for splash screen to close
                    synchronized (splashScreenLayout) {
                        while (splashScreenLayout.isVisible()) {
                            try {
                                splashScreenLayout.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mainMenuBar.toggleDrawer(state);
                }
            });
            thread.start();
        } else {
            mainMenuBar.toggleDrawer(state);
        }
    }

    public void collapseFilterMenu() {
        filterMenuBar.openWatchlistDrawer();
    }

    public void expandFilterMenu() {
        filterMenuBar.openFavoritesDrawer();
    }

    public void refreshFilterMenu() {
        filterMenuBar.openSpecialOffersDrawer();
    }

    public void showInfoScreen(boolean disableOhterButtons) {
        // Opens the filter drawer with no POI selected.
        setFilterForPoi(disableOhterButtons, null);
    }

    public void setFilterForPoi(boolean disableOtherButtons, ObjectOfInterest poi) {
        filterMenuBar.openDrawerForPoi(disableOtherButtons, poi);
    }

    public void clearFilterMenu() {
        filterMenuBar.resetViews();
    }

    public void refreshFilters() {
        filterMenuBar.openSearchDrawer();
    }

    /**
     * Posted to the UI thread so that background callers can use it. The search screen is filtered
     * by key and infos before the search drawer opens.
     */
    public void addAdditionalInfo(final String key, final Collection<AdditionalInfo> infos) {
        AppHelper.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                filterMenuBar.getSearchScreen().searchFiltered(key, infos);
                refreshFilters();
            }
        });
    }

    /**
     * Posted to the UI thread; the POI is selected on the search screen before the search drawer
     * opens.
     */
    public void addPoi(final ObjectOfInterest poi) {
        AppHelper.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                filterMenuBar.getSearchScreen().selectInterest(poi);
                refreshFilters();
            }
        });
    }

    public void applyAddInfo(AddInfoFunction.Type addInfoType, String addInfoUuid) {
        // The filter is applied through the filter bar, and a redraw is requested afterwards.
        filterMenuBar.applySearchFilter(addInfoType, addInfoUuid);
        postInvalidate();
    }

    public boolean isFilterMenuVisible() {
        return filterMenuBar != null && filterMenuBar.isDrawerOpen();
    }

    /**
     * Closing also clears infoFilterApplied, so a drawer closed on purpose is not reopened when
     * the info screen closes.
     */
    public void setFilterMenuState(boolean isStatusBarVisible) {
        if (isStatusBarVisible) {
            filterMenuBar.openDrawer();
        } else {
            filterMenuBar.closeDrawer();
            infoFilterApplied = false;
        }
    }

    public InfoScreenLayout getInfoScreen() {
        return infoScreen;
    }

    public void setInfoScreenVisibility(boolean isVisible, ObjectOfInterest poi) {
        // set flag that informs if info screen is currently visible or not
        Layer.INFO_SCREEN_LAYER.setAnimating(isVisible);

        if (isVisible) {
            // Showing pushes only the info screen layer. Hiding pushes the full-map group back and
            // reapplies the map buttons.
            pushLayerGroup(Layer.INFO_SCREEN_LAYER);
        } else {
            pushLayerGroup(Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION);
            setButtonsVisible(buttonsVisible);
        }

        // Locks both menu drawers while the info screen shows and unlocks them when it hides,
        // possibly after the splash screen closes.
        updateMenus(isVisible);

        // remember whether the filter drawer was open before the info screen
        if (isVisible) {
            // Recorded only when not already set, so a second call with true while the info screen
            // shows cannot replace the stored true with the current drawer state.
            if (!infoFilterApplied) {
                infoFilterApplied = filterMenuBar.isDrawerOpen();
            }
        } else {
            // if filter was turned on before the info screen reinstate the filter
            if (infoFilterApplied) {
                filterMenuBar.openDrawer();
                infoFilterApplied = false;
            }
        }

        // set the POI to be shown
        infoScreen.showInterest(isVisible, poi);

        // refresh the screen
        postInvalidate();
    }

    /**
     * Closes the info screen if it is shown.
     *
     * @return true if the info screen was shown
     */
    public boolean hideInfoScreen(boolean animate) {
        // Returns false and does nothing when the info screen is not shown.
        boolean wasShown = isInfoScreenVisible();
        if (wasShown) {
            setInfoScreenVisibility(false);
        }
        return wasShown;
    }

    /**
     * The view is busy while the progress layer is shown; taps are then ignored.
     */
    public boolean isBusy() {
        // False when the progress layout has not been created.
        return progressLayout != null && progressLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Zooming is locked while the map does not take touches.
     */
    public boolean isZoomLocked() {
        return !isTouchable();
    }

    /**
     * Tells whether the current scale lies within the given bounds (the lower and upper bound
     * each given twice, as the callers pass them).
     */
    public boolean isZoomWithin(int minLow, int minHigh, int maxLow, int maxHigh) {
        // Example: bounds (10, 5, 50, 80) accept scales from 5 to 80 inclusive.
        double scale = getScale();
        return scale >= Math.min(minLow, minHigh) && scale <= Math.max(maxLow, maxHigh);
    }

    /**
     * Range of scales (pixels per map unit) at which the given area is shown well: from half to
     * twice the scale at which it fills the view width. Unknown bounds give the whole range.
     */
    public int[] getZoomLevels(UtmCoordinate[] bounds) {
        // Missing bounds, or fewer than two corners, give {0, Integer.MAX_VALUE}.
        if (bounds == null || bounds.length < 2 || bounds[0] == null || bounds[1] == null) {
            return new int[]{0, Integer.MAX_VALUE};
        }
        // Only the east-west extent counts and it is clamped to at least 1. Example: eastings 1000
        // and 1400 on an 800 px view give fitScale 2 and the result {1, 4}; equal eastings give
        // fitScale equal to the view width.
        double width = Math.max(Math.abs(bounds[1].getEasting() - bounds[0].getEasting()), 1.0);
        double fitScale = getViewWidthPx() / width;
        return new int[]{(int) Math.floor(fitScale / 2), (int) Math.ceil(fitScale * 2)};
    }

    /**
     * Centres the position in the visible part of the map above the panel.
     */
    public void centerInSplitView(UtmCoordinate position) {
        centerOnPosition(position);
    }

    /**
     * Closes the info screen and clears the last route before a new route is shown.
     */
    public void prepareRouting() {
        // The info screen is closed before the old route is cleared.
        setInfoScreenVisibility(false);
        clearRoute();
    }

    /**
     * In list mode (a list is selected as parent) the full list is shown.
     */
    public void setListMode(boolean listMode) {
        // False leaves the current mode unchanged.
        if (listMode) {
            setSplitMode(true);
        }
    }

    /**
     * The largest scale a zoom onto a single poi goes to.
     */
    public double getMaxScale() {
        return POILayer.MAX_ZOOM_SCALE;
    }

    public void setInfoScreenVisibility(boolean isVisible) {
        setInfoScreenVisibility(isVisible, null);
    }

    public boolean isInfoScreenVisible() {
        return infoScreen.isVisible();
    }

    public void setProgress(boolean isVisible, Bitmap image, String message) {
        // set flag that informs if progress screen is currently visible or not
        Layer.APP_PROGRESS_LAYER.setAnimating(isVisible);

        if (progressLayout != null) {
            progressLayout.setProgressDescription(image, message);
            progressLayout.setVisible(isVisible);

            // refresh the screen
            postInvalidate();
            // requestLayout follows the redraw so that the changed progress text and image are
            // measured again.
            requestLayout();
        }
    }

    public void setSplashScreenContent(String locationName, List<AppBinary> primaryContentImages) {
        ((LbsSplashScreenLayout) splashScreenLayout).setLocationName(locationName);
        ((LbsSplashScreenLayout) splashScreenLayout).setStartImages(primaryContentImages);
        // Read in seconds and converted to milliseconds: 3 gives 3000. A missing setting gives 0.
        Integer ms = ApplicationSettings.getInteger(MobileAppSettings.Keys.SPLASH_SCREEN_DURATION.toString());
        long customTime = ms != null ? ms * 1000 : 0;
        splashScreenLayout.setMinimalSplashScreenShowTime(customTime);

        splashScreenLayout.postInvalidate();
    }

    public void refreshInfoList() {
        // Marks the list as changed so that it is rebuilt on the next redraw.
        infoScreen.setListContentHasChanged(true);
        postInvalidate();
    }

    public void toggleViewMode() {
        // Does nothing until the database reports startup ready. After that the full-image check
        // comes before the split-layout check, so a panel reporting both gets the full-map screen.
        if (DatabaseManager.isStartupReady()) {
            if (isFullImageShown()) {
                showFullMapScreen();
            } else if (isSplitLayoutActive()) {
                showSplitScreen();
            } else {
                showMapScreen();
            }
        }
    }

    /****************************************************************************************************
     * Flurry ad components.
     */
    public synchronized boolean isAdVisible() {
        // Synchronized on this controller like hideAd and loadAds, but the runnables they post run
        // later on the UI thread outside that lock.
        return flurryAdBanner != null && this.adContainer != null && this.adContainer.getVisibility() == View.VISIBLE;
    }

    public synchronized void hideAd() {
        // Cleared before the container is hidden, so an onFetched arriving after this call does
        // not show it again.
        adsAllowed = false;

        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
                postInvalidateDelayed(100);
            }
        });
    }

    public synchronized void loadAds(final Location location, final String... category) {
        // ads are only loaded if allowed in the configuration and the build is not debuggable
        if (ConfigRegistry.getConfig("General").getBoolean("allow_ads", false)) {
            if (!AppHelper.isDebuggable()) {
                // Set before posting, so a fetch delivered after this call may show the ad.
                // Creating and fetching the banner both happen on the UI thread.
                adsAllowed = true;
                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initAdIfNeeded();
                        fetchAdForLocation(location, category);
                    }
                });
            }
        }
    }

    private void fetchAdForLocation(Location location, String... category) {
        flurryAdBanner.fetchAd();
    }

    final void initAdIfNeeded() {
        initFlurryAd();
    }

    final void initFlurryAd() {
        // The first call finds the container in the current activity, hides it and creates the
        // banner with its listener. Later calls, while a banner exists, fetch and display again.
        if (flurryAdBanner == null) {
            adContainer = (RelativeLayout) BackgroundService.getActivity().findViewById(ViewIds.flurryAdView);
            adContainer.setVisibility(GONE);
            String appSpaceName = AppHelper.getStringRes(ResourceIds.flurry_app_space_name);
            Log.d(LOG_TAG2, "FlurryAd initializing appSpaceName " + appSpaceName);

            flurryAdBanner = new FlurryAdBanner(AppHelper.getContext(), adContainer, appSpaceName);

            flurryAdBanner.setListener(new FlurryAdBannerListener() {
                /*
                 * An ad is ready; it is shown if ads are still allowed.
                 */
                @Override
                public void onFetched(FlurryAdBanner adBanner) {
                    // Only while adsAllowed holds is the container made visible before displayAd;
                    // the fetch is logged either way.
                    if (adsAllowed) {
                        adContainer.setVisibility(VISIBLE);
                        postInvalidateDelayed(100);
                        flurryAdBanner.displayAd();

                        Log.d(LOG_TAG2, "FlurryAd: onFetched ad set to visible");
                    }
                    Log.d(LOG_TAG2, "FlurryAd: onFetched");
                }

                @Override
                public void onRendered(FlurryAdBanner adBanner) {
                    Log.d(LOG_TAG2, "FlurryAd: onRendered");
                }

                @Override
                public void onShowFullscreen(FlurryAdBanner adBanenr) {
                    Log.d(LOG_TAG2, "FlurryAd: onShowFullscreen");
                }

                @Override
                public void onCloseFullscreen(FlurryAdBanner adBanner) {
                    Log.d(LOG_TAG2, "FlurryAd: onCloseFullscreen");
                }

                /*
                 * The app is left through the ad; the banner is released.
                 */
                @Override
                public void onAppExit(FlurryAdBanner adBanner) {
                    Log.d(LOG_TAG2, "FlurryAd: onAppExit");
                    // The banner is released when the app is left through it, so the next
                    // initFlurryAd call creates a new one.
                    if (flurryAdBanner != null) {
                        flurryAdBanner.destroy();
                        flurryAdBanner = null;
                    }
                }

                @Override
                public void onClicked(FlurryAdBanner adBanner) {
                    Log.d(LOG_TAG2, "FlurryAd: onClicked");
                }

                /*
                 * On an ad error the banner is released and, if ads are still allowed,
                 * recreated and fetched again after a delay.
                 */
                @Override
                public void onError(FlurryAdBanner adBanner, FlurryAdErrorType errorType, int errorCode) {
                    Log.d(LOG_TAG2, "FlurryAd: onError adErrorType: " + errorType + " code: " + errorCode);

                    // The banner is destroyed and nulled and the container hidden. If ads are
                    // still allowed, a retry runs 5000 ms later on the looper of the thread
                    // handling the error. Because the field is null by then, initFlurryAd builds a
                    // new banner before fetchAd is called on it.
                    flurryAdBanner.destroy();
                    flurryAdBanner = null;
                    adContainer.setVisibility(GONE);
                    if (adsAllowed) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initFlurryAd();
                                flurryAdBanner.fetchAd();
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onVideoCompleted(FlurryAdBanner adBanner) {
                    Log.d(LOG_TAG2, "FlurryAd: onVideoCompleted");
                }

            });
        } else {
            // only fetch (re-show) the ad, in case it is currently hidden
            flurryAdBanner.fetchAndDisplayAd();
        }
    }

    /**
     * H A N D L E R / O B S E R V E R  Hooks
     */

    public void onStartHook() {
    }

    public void onStopHook() {
    }

    /**
     * Releases the ad banner.
     */
    public void destroyAd() {
        // Safe to call repeatedly; the null check skips an already released banner.
        if (flurryAdBanner != null) {
            flurryAdBanner.destroy();
            flurryAdBanner = null;
        }
    }

    /***************************************************************************************************************
     * Handles the back key; returns true if it was consumed.
     */
    public boolean handleBackPressed() {
        // The info screen takes the back key first and may consume it itself; otherwise it is
        // closed. Open menus are the second case: the view mode is restored and both drawers
        // closed. Anything else is left to the caller.
        if (isInfoScreenVisible()) {
            if (!infoScreen.handleBackPress()) {
                setInfoScreenVisibility(false);
            }
        } else if (isFilterMenuVisible() || isMainMenuShown()) {
            toggleViewMode();
            setFilterMenuState(false);
            setMainMenuShown(false);
        } else {
            return false; // back button not handled by us
        }
        return true; // back button handled by us
    }

    public void resetMenus() {
        // Both menu bars are reset with no null checks, so this must follow a successful
        // createLayers.
        mainMenuBar.reset();
        filterMenuBar.resetViews();
    }

}
