/*
 * Bottom bar that, once the database has started, inflates its layout and shows the current
 * context path in a spinner, along with back, exit, clear-filter and list navigation buttons. The
 * constructor starts a background wait, and only after it succeeds does the UI-thread step
 * register the bar with the activity and build the views; until then drawLayer does nothing. Each
 * drawLayer call checks whether the activity's current list has changed, and if so rebuilds the
 * spinner items through loadItems and decides which of the back and exit buttons to show. A
 * separate set of shortcut categories is built lazily for showCategoryDialog, where choosing a row
 * runs the action stored under that title.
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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.imageloader.ImageListAdapter;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PlacedPoi;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bottom bar for app, contains category LinearLayout interaction items
 */
public class CategoryBar extends LinearLayout implements Layer {

    /**
     * Edge length in pixels for generated bitmaps. The value 75 is used until the startup thread
     * replaces both fields with 75 dp converted to pixels.
     */
    int zoomLevel = 75 /* default value */, initialZoomLevel = zoomLevel;

    LbsActivity activity = null;
    private boolean visible = true;

    /**
     * Set by the startup thread. It stays false if the database wait fails, which leaves the bar
     * empty and makes drawLayer do nothing.
     */
    boolean ready = false;

    /**
     * The list the spinner contents were last built for, compared with the activity's current list
     * to tell when a rebuild is needed.
     */
    private ObjectOfInterest selectedInterest = null;
    /**
     * Labels in path order. The three maps below are keyed by these labels, so a repeated label
     * keeps a single map entry, the later one.
     */
    private String[] itemNames = null;
    private Map<String, Bitmap> itemBitmaps = null;
    private Map<String, Integer> itemCounts = null;
    private Map<String, ObjectOfInterest> itemInterests = null;
    /**
     * Spinner position applied on each update; loadItems sets it to the last path entry, or to -1
     * when the path is empty.
     */
    private int selectedIndex = -1;

    private View goToCategoryFrame = null;
    private View goToCategoryBar = null;
    private FrameLayout showListOptionsFrame = null;
    private Spinner categorySpinner = null;
    View clearFilterButtonFrame;

    private View gotoPreviousScreenFrame;
    private View exitAppFrame;

    private final boolean notInternalDbOnly;

    public CategoryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (LbsActivity) context;

        // The flag is true when the config entry is false or absent; it gates showing the exit
        // button on the root screen.
        notInternalDbOnly = !ConfigRegistry.getConfig("General").getBoolean("allow_internal_db_only_app", false);

        // Waits for the database off the UI thread so the constructor returns at once; the daemon
        // flag keeps this thread from holding the process open.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                ready = DatabaseManager.waitForStartup();

                zoomLevel = AppHelper.dpToPx(75);
                initialZoomLevel = zoomLevel;

                // prepare menu on UI
                AppHelper.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // When startup failed, registration, inflation and view setup are all
                        // skipped, so none of the child views exist in that case.
                        if (ready) {
                            activity.registerView(CategoryBar.this, CategoryBar.class);

                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);

                            addView(inflater.inflate(Layouts.category_bar, null));

                            initViews();

                            // Turns off this view's own onDraw; the bar's drawing logic lives in
                            // drawLayer.
                            setWillNotDraw(true);
                        }
                    }
                });
            }
        });

        t.setDaemon(true);
        t.start();

    }

    /**
     * Buttons are set up first, so clearFilterButtonFrame is assigned before any refresh posted by
     * updateViews reads it.
     */
    final void initViews() {
        setupButtons();
        updateViews();
    }

    /**
     * Synchronized with loadItems on this bar. Listeners are attached only on the first call,
     * detected by goToCategoryFrame still being null. Later calls only refresh visibility, rebuild
     * the items and replace the spinner adapter.
     */
    synchronized private void updateViews() {
        // category menu
        ObjectOfInterest ap = activity.getCurrentList();

        // The go-to-category button needs a current list that has a parent and no selected parent
        // filter.
        boolean showGoToCategory = (ap != null && ap.getParent() != null && !activity.hasSelectedParent());

        if (goToCategoryFrame == null) {
            showListOptionsFrame = (FrameLayout) findViewById(ViewIds.showListOptionsFrame);
            showListOptionsFrame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    navigateToInterest();
                }
            });

            final View routeThroughListFrame = findViewById(ViewIds.routeThroughListFrame);
            routeThroughListFrame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.showMyListRoute(false);
                }
            });

            routeThroughListFrame.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    activity.showMyListRoute(true);
                    return true;
                }
            });

            goToCategoryFrame = findViewById(ViewIds.goToCategoryFrame);
            goToCategoryFrame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.setCurrentPoi(activity.getCurrentList(), true);
                }
            });

            goToCategoryBar = findViewById(ViewIds.goToCategoryBar);
            goToCategoryBar.setClickable(true);
            goToCategoryBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a selected parent this behaves like the list options button; otherwise
                    // it reopens the current list.
                    if (activity.hasSelectedParent()) navigateToInterest();
                    else activity.setCurrentPoi(activity.getCurrentList(), true);
                }
            });
            goToCategoryBar.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    activity.showParentLevels();
                    return true;
                }
            });

            categorySpinner = (Spinner) findViewById(ViewIds.categorySpinner);
        }

        goToCategoryFrame.setVisibility(showGoToCategory ? View.VISIBLE : View.GONE);

        // show the filter buttons if there is an active tags/filter
        showListOptionsFrame.setVisibility(activity.hasSelectedParent() ? View.VISIBLE : View.GONE);

        loadItems();
        // The listener is set before the adapter and the selection, so the setSelection below can
        // reach selectItem through it.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // A new adapter is built on every update from the freshly loaded names, bitmaps and
        // counts. Any text colour set through setTextColor therefore applies only to the adapter
        // current at that moment.
        categorySpinner.setAdapter(new ImageListAdapter(getContext(), Layouts.text_icon_category_menu_row, Arrays.asList(getItemNames()), getItemBitmaps(), getItemCounts()));
        // Selects the last path entry, which is either the current list or the fetching-data
        // placeholder.
        categorySpinner.setSelection(selectedIndex);

        scheduleRefresh();
    }

    public void setTextColor(int color) {
        ((ImageListAdapter) categorySpinner.getAdapter()).setTextColor(color);
        categorySpinner.postInvalidate();
    }

    /**
     * Picks the overlay action according to which special list is current: favorites, my list,
     * offers, a tour under my tours, or any other list, which sets the filter menu state. The
     * current list must not be null, because equals is called on it.
     */
    public void navigateToInterest() {
        ObjectOfInterest filterPOI = activity.getCurrentList();
        LbsViewController ctrl = activity.resetOverlays();

        if (filterPOI.equals(activity.getFavoritesPoi())) {
            ctrl.expandFilterMenu();
        } else if (filterPOI.equals(activity.getMyListPoi())) {
            ctrl.collapseFilterMenu();
        } else if (filterPOI.equals(activity.getOffersPoi())) {
            ctrl.refreshFilterMenu();
        } else {
            // my tours
            if (activity.getMyToursPoi().getChildren().contains(filterPOI))
                ctrl.showInfoScreen(false);
            else
                ctrl.setFilterMenuState(true);
        }
    }

    /**
     * Each of these getters loads the items on first use, then returns the cached structures until
     * loadItems replaces them.
     */
    private Map<String, Integer> getItemCounts() {
        if (itemNames == null) loadItems();
        return itemCounts;
    }

    private String[] getItemNames() {
        if (itemNames == null) loadItems();
        return itemNames;
    }

    private Map<String, Bitmap> getItemBitmaps() {
        if (itemNames == null) loadItems();
        return itemBitmaps;
    }

    private Bitmap getItemBitmap(String itemName) {
        if (itemNames == null) loadItems();
        return itemBitmaps.get(itemName);
    }

    private ObjectOfInterest getItemInterest(String itemName) {
        if (itemNames == null) loadItems();
        return itemInterests.get(itemName);
    }

    /**
     * Rebuilds the name array and the maps from the activity's context path. If there is no
     * current list, or it is the one already loaded, the cached names are returned. Only the very
     * first call with no current list appends a fetching-data placeholder, so the spinner has
     * something to show. Otherwise the current list becomes the selected interest.
     */
    synchronized private String[] loadItems() {
        List<ObjectOfInterest> entries = activity.getContextPath();

        ObjectOfInterest activePoi = activity.getCurrentList();
        if (activePoi == null || activePoi.equals(selectedInterest)) {
            if (selectedInterest != null) {
                return itemNames;
            }
            selectedInterest = new ObjectOfInterest(AppHelper.getStringRes(ResourceIds.fetching_data), "", activity.getCurrentScreen());
            selectedInterest.setBitmap(AppHelper.getResourceBitmap(DrawableRes.spot_app_icon, zoomLevel, zoomLevel));
            entries.add(selectedInterest);
        } else {
            selectedInterest = activePoi;
        }

        // Example: a path of three entries gives names at indexes 0 to 2 and a selectedIndex of 2,
        // while an empty path gives a selectedIndex of -1.
        itemNames = new String[entries.size()];

        //update selection
        selectedIndex = itemNames.length - 1;

        itemCounts = new HashMap<String, Integer>();
        itemBitmaps = new HashMap<String, Bitmap>();
        itemInterests = new HashMap<String, ObjectOfInterest>();

        for (int i = 0; i < entries.size(); ++i) {
            ObjectOfInterest poi = entries.get(i);
            final String name = poi.getLabel();
            itemNames[i] = name;
            itemBitmaps.put(name, poi.getIcon());
            // Entries with an icon show a count of 0; entries without an icon show their number of
            // children.
            itemCounts.put(name, poi.getIcon() != null ? 0 : poi.getChildCount());
            itemInterests.put(name, poi);
        }

        return itemNames;
    }

    /**
     * True before the first load, when the current list differs from the loaded one, or when the
     * last load produced no names. In that last case every drawLayer call runs updateViews again.
     */
    private boolean needsReload() {
        ObjectOfInterest activePoi = activity.getCurrentList();
        return selectedInterest == null
                || (activePoi != null && !activePoi.equals(selectedInterest))
                || (itemNames != null && itemNames.length == 0);
    }

    private void selectItem(int id) {
        ObjectOfInterest poi = getItemInterest(getItemNames()[id]);

        // selecting an entry currently triggers no navigation
        if (!activity.isCurrentRoot() && poi != null && !activity.getCurrentPoi().equals(poi)) {
        }
    }

    /**
     * Back and exit start INVISIBLE, which keeps their layout space, and drawLayer later shows at
     * most one of them. Both call the activity's back handling, so exit on the root also acts
     * through onBackPressed. A long press on back opens the screen history instead.
     */
    private void setupButtons() {
        gotoPreviousScreenFrame = findViewById(ViewIds.gotoPreviousScreenFrame);
        gotoPreviousScreenFrame.setVisibility(View.INVISIBLE);
        gotoPreviousScreenFrame.setClickable(true);
        gotoPreviousScreenFrame.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        gotoPreviousScreenFrame.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                activity.showScreenHistory();
                return true;
            }
        });

        exitAppFrame = findViewById(ViewIds.exitAppFrame);
        exitAppFrame.setVisibility(View.INVISIBLE);
        exitAppFrame.setClickable(true);
        exitAppFrame.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        clearFilterButtonFrame = findViewById(ViewIds.clearFilterButtonFrame);
        clearFilterButtonFrame.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.clearSelectedParent();
            }
        });

        scheduleRefresh();
    }

    /**
     * Shortcut categories for the dialog, kept apart from the spinner items; all four structures
     * are created together on the first addCategory call.
     */
    private Map<String, Bitmap> customBitmaps = null;
    private Map<String, Integer> customCounts = null;
    private Map<String, Runnable> customActions;
    private List<String> titles;

    private int lastIndex;

    /**
     * Appends a shortcut and stores its count, bitmap and action under its title; a null count
     * becomes 0. A repeated title is listed twice, while its map entries keep the later values.
     * lastIndex ends as the new entry's position.
     */
    protected String addCategory(String title, Integer count, Bitmap bitmap, Runnable runnable) {
        if (customActions == null) {
            titles = new ArrayList<String>();

            customCounts = new HashMap<String, Integer>();
            customBitmaps = new HashMap<String, Bitmap>();
            customActions = new HashMap<String, Runnable>();
        }

        titles.add(title);

        if (count == null) count = 0;
        customCounts.put(title, count);
        customBitmaps.put(title, bitmap);
        customActions.put(title, runnable);

        lastIndex = titles.size() - 1;

        return title;
    }

    /**
     * idx is a position in titles, which matches the dialog row order. A title stored without an
     * action is reported as not implemented.
     */
    protected void runCategory(int idx) {
        Runnable action = customActions.get(titles.get(idx));

        if (action != null) {
            action.run();
        } else {
            AppHelper.showNotImplemented(titles.get(idx));
        }

    }

    /**
     * Posts the check about 10 ms later on the UI thread, so it reads the selected-parent state
     * after the current click handler has changed it.
     */
    final void scheduleRefresh() {
        // update the clear filter button visibility
        postDelayed(new Runnable() {

            @Override
            public void run() {
                clearFilterButtonFrame.setVisibility(activity.hasSelectedParent() ? View.VISIBLE : View.GONE);
            }
        }, 10);
    }

    /**
     * Categories are built on first access only, so the geo-screen, offers and tours conditions
     * are evaluated once and never rebuilt.
     */
    final Map<String, Integer> getCounts() {
        if (titles == null) buildCategories();
        return customCounts;
    }

    final String[] getTitles() {
        if (titles == null) buildCategories();
        return titles.toArray(new String[titles.size()]);
    }

    final Map<String, Bitmap> getBitmaps() {
        if (titles == null) buildCategories();
        return customBitmaps;
    }

    private Bitmap getBitmap(String title) {
        if (titles == null) buildCategories();
        return customBitmaps.get(title);
    }

    /**
     * Adds shortcuts in a fixed order: zoom to content on geo screens, flyer when the current
     * screen has offer labels, my list, favorites, my tours when tours exist, and show all. For
     * example, a non-geo screen without offers or tours yields my list, favorites and show all at
     * positions 0, 1 and 2. Bitmaps are sized with zoomLevel and initialZoomLevel, which hold the
     * same value once startup has run.
     */
    private List<String> buildCategories() {
        Screen currentScreen = activity.getCurrentScreen();

        if (activity.isGeoScreen()) {
            addCategory(
                    AppHelper.getStringRes(ResourceIds.zoom_fit_content),
                    null,
                    AppHelper.getResourceBitmap(DrawableRes.zoom_all_content, zoomLevel, initialZoomLevel),
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.resetOverlays().toggleScreen();
                            activity.resetOverlays().showFullMapScreen();
                        }
                    });
        }

        boolean offersExist = PlacedPoi.getOfferLabels(currentScreen).size() > 0;
        if (offersExist) {
            addCategory(
                    AppHelper.getStringRes(ResourceIds.category_flyer),
                    null,
                    AppHelper.getResourceBitmap(DrawableRes.category_offers, zoomLevel, initialZoomLevel),
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.showOffers();
                        }
                    });
        }

        addCategory(
                AppHelper.getStringRes(ResourceIds.category_my_list),
                null,
                AppHelper.getResourceBitmap(DrawableRes.category_my_list, zoomLevel, initialZoomLevel),
                new Runnable() {
                    @Override
                    public void run() {
                        activity.resetOverlays().collapseFilterMenu();
                    }
                });

        addCategory(
                AppHelper.getStringRes(ResourceIds.category_my_favorites),
                null,
                AppHelper.getResourceBitmap(DrawableRes.category_favorite, zoomLevel, initialZoomLevel),
                new Runnable() {
                    @Override
                    public void run() {
                        activity.resetOverlays().expandFilterMenu();
                    }
                });

        // offer my tours button
        boolean toursExist = activity.getTours().size() > 0;
        if (toursExist) {
            addCategory(
                    AppHelper.getStringRes(ResourceIds.main_menu_my_tours),
                    null,
                    AppHelper.getResourceBitmap(DrawableRes.main_menu_my_tours, zoomLevel, initialZoomLevel),
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.resetOverlays().showInfoScreen(true);
                        }
                    });
        }

        addCategory(
                AppHelper.getStringRes(ResourceIds.category_all),
                null,
                AppHelper.getResourceBitmap(DrawableRes.category_show_all, zoomLevel, initialZoomLevel),
                new Runnable() {
                    @Override
                    public void run() {
                        activity.clearSelectedParent();
                    }
                });

        return titles;
    }


    /**
     * Runs on the UI thread and builds the adapter from getTitles, getBitmaps and getCounts, so
     * dialog positions line up with runCategory's indexes. No row starts checked. A choice runs
     * the category, queues a clear-filter refresh and closes the dialog.
     */
    public void showCategoryDialog() {
        AppHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageListAdapter adapter = new ImageListAdapter(
                        AppHelper.getContext(),
                        Layouts.text_icon_menu_row,
                        Arrays.asList(CategoryBar.this.getTitles()),
                        CategoryBar.this.getBitmaps(), CategoryBar.this.getCounts());
                AlertDialog.Builder d = new AlertDialog.Builder(AppHelper.getContext());
                d.setTitle(ResourceIds.smart_category_prompt);
                d.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        runCategory(position);
                        scheduleRefresh();
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    @Override
    public void drawLayer(Canvas canvas) {
        // Acts only after startup succeeded and when the current list changed, so button
        // visibility is recalculated only on such changes.
        if (ready && needsReload()) {
            updateViews();

            boolean exitVisible = exitAppFrame.getVisibility() == View.VISIBLE;
            boolean backVisible = gotoPreviousScreenFrame.getVisibility() == View.VISIBLE;

            // Root means the current screen is the active one and the current list has no parent.
            boolean rootScreen = (activity.getCurrentScreen().equals(Screen.findActive())) && (activity.getCurrentList().getParent() == null);

            // Exit is offered on the root only when notInternalDbOnly is set; otherwise the third
            // branch hides both buttons there.
            if (rootScreen && !exitVisible && notInternalDbOnly) {
                exitAppFrame.setVisibility(View.VISIBLE);
                gotoPreviousScreenFrame.setVisibility(View.INVISIBLE);
            } else if (!rootScreen && !backVisible) {
                exitAppFrame.setVisibility(View.INVISIBLE);
                gotoPreviousScreenFrame.setVisibility(View.VISIBLE);
            } else if (rootScreen && (backVisible || (exitVisible && !notInternalDbOnly))) {
                exitAppFrame.setVisibility(View.INVISIBLE);
                gotoPreviousScreenFrame.setVisibility(View.INVISIBLE);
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


}
