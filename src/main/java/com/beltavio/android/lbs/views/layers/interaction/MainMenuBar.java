/*
 * Shows the app's view-mode buttons and a navigation drawer with a list of menu items, a service
 * entry and an image-sync button. The constructor inflates the bar, then a daemon thread waits for
 * database startup and the activity screen before the UI thread loads the cached app name and icon
 * and calls init. init wires the drawer and its list, then updateViewButtons shows only the mode
 * buttons that fit the controller's current state. Subclasses supply menu items by calling addItem
 * from getMenuItems, which fills four structures keyed by title. reset empties those structures
 * and runs init again, so the list is rebuilt.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.DatabaseAccess;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.MipmapRes;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Menu bar with buttons for the view modes and a slider menu.
 */
public abstract class MainMenuBar extends LinearLayout implements Layer {
    static final String TAG = MainMenuBar.class.getSimpleName();

    protected int selectedIndex;
    /**
     * Holds a dp value only until the startup thread replaces it with the pixel size of 75 dp.
     */
    protected int iconSize = 75;        // dp
    protected int defaultIconSize = iconSize;
    public LbsActivity activity = null;

    private boolean enabled = true;

    DrawerLayout drawerLayout = null;
    View sliderMenu = null;
    ListView menuList = null;

    private View syncButtonFrame = null;
    private ProgressBar syncProgress = null;

    // actions, icons and order values of the menu items, keyed by title
    protected Map<String, Runnable> actionMap = null;
    protected Map<String, Bitmap> iconMap = null;
    protected Map<String, Integer> orderMap = null;
    protected List<String> itemTitles = null;

    private View mainMenuButtonFrame = null;
    protected String title = "";
    /**
     * Prompt text of the menu; app variants set their own.
     */
    protected String menuPrompt = "";
    protected Bitmap appIcon = null;
    ImageView mainMenuImageView = null;
    private View viewMapFrame = null;
    private View viewMapAndTextFrame = null;
    private View viewTextFrame = null;
    private View viewSearchFrame = null;

    private int backgroundColor = 255;
    private int transparentColor = 255;

    /**
     * The context must be an LbsActivity, or the cast throws ClassCastException.
     */
    public MainMenuBar(Context context, final AttributeSet attrs) {
        super(context, attrs);
        activity = (LbsActivity) context;

        LayoutInflater li = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        this.addView(li.inflate(Layouts.main_menu_bar, null));
        // Waiting runs off the UI thread so construction does not block; views are touched only in
        // the posted runnable.
        Thread t = new Thread(new Runnable() {
            public void run() {
                DatabaseManager.waitForStartup();
                // If the screen is not ready, init never runs and the drawer, list and buttons
                // stay unwired.
                final boolean ready = activity.waitForScreen();
                iconSize = AppHelper.dpToPx(75);
                defaultIconSize = iconSize;

                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ready) {
                            String rdfUrl = DatabaseManager.getCurrentDbUuid(null);
                            String appDbFile = AppHelper.getCachedDbFileName(rdfUrl);

                            String appName = AppHelper.getCachedAppName(appDbFile);
                            if (appName != null) {
                                title = appName;
                            }
                            appIcon = AppHelper.getCachedAppIcon(appDbFile);

                            mainMenuImageView = (ImageView) findViewById(ViewIds.mainMenuImageView);
                            mainMenuImageView.setBackgroundResource(MipmapRes.spot_app_icon);
                            init();
                            setWillNotDraw(false);
                        }
                    }
                });
            }
        });
        // A daemon thread does not keep the process alive if the waits never return.
        t.setDaemon(true);
        t.start();
    }

    final void init() {
        initViews();
        updateViewButtons();
    }

    /**
     * Looks up the drawer, list, header, service and sync views on the activity rather than inside
     * this bar, so the activity layout must contain them.
     */
    private void initViews() {
        mainMenuButtonFrame = findViewById(ViewIds.mainMenuButtonFrame);
        mainMenuButtonFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(true);
            }
        });

        sliderMenu = activity.findViewById(ViewIds.sliderMenu);
        drawerLayout = (DrawerLayout) activity.findViewById(ViewIds.drawer_layout);

        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                @Override
                public void onDrawerStateChanged(int drawerState) {
                    super.onDrawerStateChanged(drawerState);
                    // Every drawer state change resets the overlays, not only the idle one.
                    LbsViewController controller = (activity != null) ? activity.resetOverlays() : null;
                    // Filter cleanup and the button and sync refresh wait until the drawer has
                    // settled at idle; the refresh happens only when the drawer was left open.
                    if ((null != controller) && (drawerState == android.support.v4.widget.DrawerLayout.STATE_IDLE)) {
                        if (controller.isFilterMenuVisible()) {
                            controller.clearFilterMenu();
                        }
                        if (sliderMenu.isShown()) {
                            updateViewButtons();
                            updateSyncState();
                        }
                    }
                }
        });
        // The drawer starts locked closed, so it cannot be swiped open; toggleDrawer(true) unlocks
        // it.
        setDrawerLocked(true);
        menuList = (ListView) activity.findViewById(ViewIds.list_slidermenu);
        TextView titleView = (TextView) activity.findViewById(ViewIds.mainMenuTitle);
        titleView.setText(title);
        if (null != appIcon) {
            ImageView iconImageView = (ImageView) activity.findViewById(ViewIds.mainMenuAppDbIcon);
            iconImageView.setImageBitmap(appIcon);
        }
        // Add a header views
        View headerView = activity.findViewById(ViewIds.mainMenuHeader);
        headerView.setClickable(true);
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(sliderMenu);
            }
        });

        // The three getters call getMenuItems at most once per fill; all three read the same
        // structures filled by addItem.
        final ImageListAdapter adapter = new ImageListAdapter(
                AppHelper.getContext(),
                Layouts.text_icon_menu_row,
                Arrays.asList(getItemTitles()),
                getIconMap(),
                getOrderMap());
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The item is marked checked and the drawer closed before the action runs, so an
                // action that opens another screen starts with the drawer shut.
                menuList.setItemChecked(position, true);
                menuList.setSelection(position);
                drawerLayout.closeDrawer(sliderMenu);
                runItem(position);
            }
        });

        // Service menu entry, only if the configuration allows it
        View serviceMenuFrame = activity.findViewById(ViewIds.serviceMenuFrame);
        // The default true applies when the key is absent; the null check guards the boxed result
        // before it is unboxed.
        Boolean serviceMenuAllowed = ConfigRegistry.getConfig("General").getBoolean("allow_service_menu", true);
        if ((null != serviceMenuAllowed) && serviceMenuAllowed) {
            serviceMenuFrame.setVisibility(View.VISIBLE);
            serviceMenuFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawer(false);
                    activity.showServiceMenu();
                }
            });
        }

        initSyncButton();
    }

    public void setDrawerLocked(boolean locked) {
        drawerLayout.setDrawerLockMode(locked ?  DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED );
    }

    /**
     * The click starts a sync only while a backend connection exists; without one, the drawer
     * stays open and nothing happens.
     */
    private void initSyncButton() {
        Button btnSync = (Button)activity.findViewById(ViewIds.syncButton);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseAccess db = BackgroundService.getBackendConnection();
                if (null != db) {
                    drawerLayout.closeDrawer(sliderMenu);
                    db.getSyncHandler().startSync(true);
                }
            }
        });
        // Show sync button only while an image synchronization is needed
        syncButtonFrame = activity.findViewById(ViewIds.syncButtonFrame);
        syncProgress = (ProgressBar) activity.findViewById(ViewIds.syncProgress);
        updateSyncState();

    }

    /**
     * Without a backend connection, both flags stay false, so the sync button frame is hidden.
     * Visibility is set only when it differs from the current value. Example: pending images true,
     * sync running false gives the frame VISIBLE and the progress bar GONE. When the frame ends up
     * GONE, the progress bar is left as it was.
     */
    final void updateSyncState() {
        boolean imageSyncNeeded = false;
        boolean imageSyncOngoing = false;
        DatabaseAccess db = BackgroundService.getBackendConnection();
        if (null != db) {
            imageSyncNeeded = db.getSyncHandler().hasPendingImages();
            Log.d(TAG, "Image sync needed: " + imageSyncNeeded);
            imageSyncOngoing = db.getSyncHandler().isSyncing();
            Log.d(TAG, "Image sync ongoing: " + imageSyncOngoing);
        }

        // syncButtonFrame is null until initSyncButton runs, so early calls only log the state.
        if (null != syncButtonFrame) {
            int origVisibility = syncButtonFrame.getVisibility();
            if (imageSyncNeeded && (origVisibility != View.VISIBLE)) {
                syncButtonFrame.setVisibility(View.VISIBLE);
            } else if (!imageSyncNeeded && (origVisibility != View.GONE)) {
                syncButtonFrame.setVisibility(View.GONE);
            }
            if (syncButtonFrame.getVisibility() == View.VISIBLE) {
                int origVisibilityProgress = syncProgress.getVisibility();
                if (imageSyncOngoing && (origVisibilityProgress != View.VISIBLE)) {
                    syncProgress.setVisibility(View.VISIBLE);
                } else if (!imageSyncOngoing && (origVisibilityProgress != View.GONE)) {
                    syncProgress.setVisibility(View.GONE);
                }
            }
        }

    }

    /** must be overridden to return list of menu item titles */
    protected abstract List<String> getMenuItems();

    /**
     * The return value of getMenuItems is ignored; the subclass must fill the structures through
     * addItem, or itemTitles stays null.
     */
    private Map<String, Integer> getOrderMap() {
        if (null == itemTitles) {
            getMenuItems();
        }
        return orderMap;
    }

    private String[] getItemTitles() {
        if (null == itemTitles) {
            getMenuItems();
        }
        // With no item added, itemTitles is still null here and toArray throws
        // NullPointerException.
        return itemTitles.toArray(new String[itemTitles.size()]);
    }

    private Map<String, Bitmap> getIconMap() {
        if(null == itemTitles) {
            getMenuItems();
        }
        return iconMap;
    }

    /**
     * The first call creates all four structures together, guarded by actionMap alone. A null
     * order is stored as 0. Titles are list entries but map keys, so adding the same title twice
     * gives two list rows that both use the last icon, order and action. selectedIndex ends at the
     * newest item, e.g. 2 after three calls.
     */
    protected String addItem(String title, Integer order, Bitmap icon, Runnable run) {
        if(null == actionMap){
            itemTitles = new ArrayList<>();
            orderMap = new HashMap<>();
            iconMap = new HashMap<>();
            actionMap = new HashMap<>();
        }
        itemTitles.add(title);
        orderMap.put(title, (order == null) ? 0 : order);
        iconMap.put(title, icon);
        actionMap.put(title, run);
        selectedIndex = itemTitles.size() - 1;

        return title;
    }

    /**
     * selected is a list position from the adapter and must be below itemTitles.size(); a title
     * with a null action shows the not-implemented notice instead.
     */
    protected void runItem(int selected) {
        Runnable runnable = actionMap.get(itemTitles.get(selected));
        if (null != runnable) {
            runnable.run();
        } else {
            AppHelper.showNotImplemented(itemTitles.get(selected));
        }
    }

    /**
     * Each mode button is shown only while its controller check is true, and its click closes the
     * drawer, switches the screen and then runs the matching onXClicked hook. The button to
     * highlight is decided by three checks in order, later ones overriding earlier ones. Example:
     * if both isMapOnlyMode and isSplitLayoutActive are true, viewTextFrame is highlighted.
     */
    final void updateViewButtons() {
        final LbsViewController controller = activity.resetOverlays();

        boolean isSplitMode = controller.isSplitModeActive(false);
        viewMapAndTextFrame = activity.findViewById(ViewIds.viewMapAndTextFrame);
        viewMapAndTextFrame.setVisibility(isSplitMode ? View.VISIBLE : View.GONE);
        viewMapAndTextFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(false);
                controller.showMapScreen();
                onMapAndTextClicked();
            }
        });
        // Button of the currently active view mode, if any
        View onlyVisibleView = controller.isMapOnlyMode() ? viewMapAndTextFrame : null;

        boolean isListMode = controller.isListModeActive(false);
        viewMapFrame = activity.findViewById(ViewIds.viewMapFrame);
        viewMapFrame.setVisibility(isListMode ? View.VISIBLE : View.GONE);
        viewMapFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(false);        // close drawer
                controller.showFullMapScreen();
                onMapClicked();
            }
        });
        onlyVisibleView = controller.isFullImageShown() ? viewMapFrame : onlyVisibleView;

        boolean isFullMapMode = controller.isFullMapActive(false);
        viewTextFrame = activity.findViewById(ViewIds.viewTextFrame);
        viewTextFrame.setVisibility(isFullMapMode ? View.VISIBLE : View.GONE);
        viewTextFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(false);
                controller.showSplitScreen();
                onTextClicked();
            }
        });
        onlyVisibleView = controller.isSplitLayoutActive() ? viewTextFrame : onlyVisibleView;

        // When no check matches, the previous highlight is left unchanged.
        if (null != onlyVisibleView) {
            highlightView(onlyVisibleView);
        }

        viewSearchFrame = activity.findViewById(ViewIds.viewSearchFrame);
        viewSearchFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer(false);
                controller.refreshFilters();
            }
        });
        // postInvalidate schedules the redraw and can be called from any thread.
        postInvalidate();
    }

    /**
     * The three mode buttons are cleared first, so at most one keeps the highlight colour.
     */
    private void highlightView(View selectedView) {
        if (null != selectedView) {
            unhighlightView(viewMapFrame);
            unhighlightView(viewMapAndTextFrame);
            unhighlightView(viewTextFrame);
            backgroundColor = AppHelper.getColorRes(ColorRes.app_color_transparent_primary);
            selectedView.setBackgroundColor(backgroundColor);
        }
    }

    private void unhighlightView(View selectedView) {
        if (null != selectedView) {
            transparentColor = AppHelper.getColorRes(ColorRes.transparent);
            selectedView.setBackgroundColor(transparentColor);
        }
    }

    @Override
    public void drawLayer(Canvas canvas) {
        boolean splitModeActive = activity.resetOverlays().isSplitLayoutActive();
        if ((mainMenuImageView.getVisibility() == View.VISIBLE) != (splitModeActive)) {
            mainMenuImageView.setVisibility(splitModeActive ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean setVisible(boolean visible) {
        enabled = visible;
        return visible;
    }

    @Override
    public boolean isVisible() {
        return enabled;
    }

    /**
     * Returns false until initViews has found the drawer and slider menu.
     */
    public synchronized boolean isDrawerOpen() {
        return null != drawerLayout && null != sliderMenu ? drawerLayout.isDrawerOpen(sliderMenu) : false;
    }

    /**
     * The work is posted to the UI thread, so callers on any thread may use this; it does nothing
     * before the drawer is found. Opening also unlocks the drawer, while closing leaves the lock
     * mode as it is.
     */
    public void toggleDrawer(final boolean show) {
        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != drawerLayout) {
                    Log.d(TAG, "Opening Drawer Menu");
                    if (show) {
                        drawerLayout.openDrawer(sliderMenu);
                        setDrawerLocked(false);
                    } else {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
    }

    public void onMapClicked() {
        highlightView(viewMapFrame);
        toggleDrawer(false);
    }

    public void onMapAndTextClicked() {
        highlightView(viewMapAndTextFrame);
        toggleDrawer(false);
    }

    public void onTextClicked() {
        highlightView(viewTextFrame);
        toggleDrawer(false);
    }

    /**
     * Clearing actionMap and itemTitles makes the next init call getMenuItems again and build a
     * fresh adapter and listeners; the work runs on the UI thread.
     */
    public void reset() {
        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iconSize = AppHelper.dpToPx(75);
                defaultIconSize = iconSize;
                actionMap = null;
                iconMap = null;
                orderMap = null;
                itemTitles = null;
                init();
            }
        });
    }

}
