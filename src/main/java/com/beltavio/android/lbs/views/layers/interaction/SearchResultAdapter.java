/*
 * Backs a ListView with POI rows, or with category rows built from grouped search results, while a
 * low-priority daemon thread running AsyncIconLoader fills in the icons. updatePois and
 * groupCategories replace the rows, hand the loader its own copy under its lock, and post the
 * loader's change notification to the UI thread. getView binds each row through a PoiViewHolder,
 * shows the POI's icon, a placeholder or no image, and tells the loader which positions still need
 * an icon. scheduleLoad posts a RefreshWhenIdle after 700 ms without scrolling or touching, and
 * refreshVisibleRange passes the visible positions to the loader and wakes it.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.PoiResult;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.ElementAction;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter for pois and grouped search results that fills in the poi icons asynchronously.
 */
public class SearchResultAdapter extends BaseAdapter {

    private static final boolean DEBUG = false;

    /** The log tag. */
    static final String TAG = SearchResultAdapter.class.getSimpleName();

    /**
     * Matches the four VIEW_TYPE constants, so getItemViewType must stay within 0..3.
     */
    private int viewTypeCount = 4;
    final LbsActivity activity;

    /** The flag whether to load additional views in list rows. */
    boolean extraLayouts = false;
    
    /** The list view for the results. */
    ListView listView = null;

    /** Runtime properties. */
    volatile boolean touching = false, scrolling = false;
    /**
     * Set by updatePois from highlightAll and by groupCategories; while true, bind's highlight
     * flag goes only to rows that pass isHighlighted.
     */
    boolean hasFilter = false;
    int selectedPosition = -1;

    /** The list of poi results */
    List<ObjectOfInterest> items = new ArrayList<ObjectOfInterest>();
    /**
     * Parallel to items when not empty: row i is described by categories.get(i), and any entries
     * here switch getView to the search-row layout.
     */
    List<PoiResult> categories = new ArrayList<PoiResult>();
    private ObjectOfInterest focusedPoi = null, parentPoi = null;
    private Bitmap placeholderBitmap = null;

    /** The delay interval to wait for more idle time before updating icons. */
    private static final long IDLE_DELAY_MS = 700;

    /** Async loader that fills in the poi icons. */
    final AsyncIconLoader imageLoader = new AsyncIconLoader(this);
    private final Thread loaderThread;
    Handler updateHandler = null;
    private Runnable reloadRunnable = new ReloadIcons(this);

    /**
     * @param mapActivity
     *            the activity hosting the list
     * @param listView
     *            the list view to use
     */
    public SearchResultAdapter(LbsActivity mapActivity, ListView listView) {
        this.activity = mapActivity;
        this.listView = listView;
        this.setExtraLayouts(false);
        // A 150 by 150 image for rows whose icon is not loaded yet and not known to be missing.
        this.placeholderBitmap = AppHelper.getResourceBitmap(DrawableRes.loading, 150, 150);
        // The thread lives as long as the adapter; as a daemon it does not keep the process alive,
        // and minimum priority keeps icon fetching behind UI work.
        loaderThread = new Thread(this.imageLoader, "ListImageViewFillThread");
        loaderThread.setPriority(Thread.MIN_PRIORITY);
        loaderThread.setDaemon(true);
        loaderThread.start();

        listView.setOnScrollListener(new ResultScrollListener(this));

        listView.setOnTouchListener(new ResultTouchListener(this));
    }

    /**
     * Posts at most one RefreshWhenIdle while updateHandler stays non-null. It posts none while
     * the user scrolls or touches, or while a redraw is pending with every index loaded. The
     * no-argument Handler binds to the calling thread's Looper, which getView's UI thread has.
     */
    final void scheduleLoad() {
        if (!scrolling && !touching && !(imageLoader.redrawPending &&
                imageLoader.loadedIndices.size() >= imageLoader.items
                        .size()) && (updateHandler == null)) {
            updateHandler = new Handler();
            updateHandler.postDelayed(new RefreshWhenIdle(this), IDLE_DELAY_MS);
        }
    }

    /**
     * Hands the loader the list view's visible positions, then wakes it from either of its waits
     * so it acts on them at once.
     */
    public void refreshVisibleRange() {
        imageLoader.updateVisibleRange(listView.getFirstVisiblePosition(),
                listView.getLastVisiblePosition());
        synchronized (imageLoader) {
            imageLoader.notifyAll();
        }
    }

    /**
     * Only a changed value counts: invalidating the views and setting the adapter again drops
     * recycled rows built with the other layouts. The Boolean is unboxed in the comparison, so
     * null would throw.
     */
    public void setExtraLayouts(Boolean useIt) {
        if (this.extraLayouts != useIt) {
            this.extraLayouts = useIt;
            this.listView.invalidateViews();
            this.listView.setAdapter(this);
        }
    }

    private final int VIEW_TYPE_SELECTED_DETAILS = 0, VIEW_TYPE_DETAILS_ROW = 1,
            VIEW_TYPE_SELECTED_SEARCH = 2, VIEW_TYPE_SEARCH_ROW = 3;

    @Override
    public int getItemViewType(int position) {
        // Returns the search-row type whenever grouped categories exist, and the details-row type
        // otherwise.
        return categories.size() > 0 ? VIEW_TYPE_SEARCH_ROW : VIEW_TYPE_DETAILS_ROW;
    }

    @Override
    public synchronized View getView(final int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        if (items.size() == 0) {
            return new View(activity);
        }
        View row = convertView;
        // Only a new row is inflated and has its children looked up; a recycled convertView
        // carries its PoiViewHolder in the tag.
        if (row == null) {
            LayoutInflater layoutInflater = this.activity.getLayoutInflater();
            final PoiViewHolder holder = new PoiViewHolder();
            if (viewType == VIEW_TYPE_SEARCH_ROW) {
                row = layoutInflater.inflate(
                        this.extraLayouts ? Layouts.search_list_my_list_extra_row
                                : Layouts.search_list_row, null);
            } else if (viewType == VIEW_TYPE_SELECTED_SEARCH) {
                row = layoutInflater.inflate(
                        this.extraLayouts ? Layouts.search_list_row_selected_base
                                : Layouts.search_list_row_selected, null);
            } else if (viewType == VIEW_TYPE_DETAILS_ROW) {
                row = layoutInflater.inflate(
                        this.extraLayouts ? Layouts.poi_details_list_check_list_extra_row
                                : Layouts.poi_details_list_row, null);
            } else if (viewType == VIEW_TYPE_SELECTED_DETAILS) {
                row = layoutInflater.inflate(
                        this.extraLayouts ? Layouts.selected_poi_details_base_check_list_extra_row
                                : Layouts.selected_poi_details, null);
            }
            holder.infoView = row.findViewById(ViewIds.poiButtonBarFrame);
            holder.buttonBar = (PoiButtonBarBase) row.findViewById(ViewIds.poiButtonBarBase);
            holder.checkToggle = (ToggleButton) row.findViewById(ViewIds.poiActionFavorite);
            holder.dueContainer = row.findViewById(ViewIds.corner_effect);
            holder.cellView = row.findViewById(ViewIds.goToScreenFrame);
            holder.extraView = row.findViewById(ViewIds.goToWebFrame);
            holder.footerView = row.findViewById(ViewIds.showPoiDetailsFrame);
            holder.countText = (TextView) row.findViewById(ViewIds.poiInfoNoticeCountBadge);
            holder.distanceView = row.findViewById(ViewIds.showPoiInfoFrame);
            holder.ratingView = row.findViewById(ViewIds.showPoiNotesFrame);
            holder.priceView = row.findViewById(ViewIds.showPoiFormsFrame);
            holder.badgeView = row.findViewById(ViewIds.showPoiQuizFrame);
            holder.headerView = row.findViewById(ViewIds.goIntoCategoryFrame);
            holder.buttonListener = new PoiButtonClickListener(this);
            holder.checkList = (PoiButtonCheckList) row.findViewById(ViewIds.addToCheckList);
            holder.favoriteToggle = (ToggleButton) row.findViewById(ViewIds.poiActionCheckListBtn);
            holder.secondaryText = (TextView) row.findViewById(ViewIds.category);
            holder.descriptionText = (TextView) row.findViewById(ViewIds.matchingText);
            holder.titleText = (TextView) row.findViewById(ViewIds.productName);
            holder.dueText = (TextView) row.findViewById(ViewIds.categoryDescription);
            holder.nameText = (TextView) row.findViewById(ViewIds.childrenCount);
            holder.imageView = (ImageView) row.findViewById(ViewIds.productImage);
            holder.checkListener = new PoiCheckClickListener(this);
            holder.favoriteIcon = (ImageView) row.findViewById(ViewIds.myFavoriteImageView);
            holder.selectedIcon = (ImageView) row.findViewById(ViewIds.onMyListImageView);
            holder.pinIcon = (ImageView) row.findViewById(ViewIds.specialOfferImageView);
            holder.container = (RelativeLayout) row.findViewById(ViewIds.thumbnailBackground);
            holder.itemListener = new PoiItemClickListener(this);
            row.setTag(holder);
        }

        final PoiViewHolder holder = (PoiViewHolder) row.getTag();
        holder.itemView = row;
        holder.position = position;
        ObjectOfInterest childItem = items.get(position);
        // Recycled rows move between positions, so each listener's position is rewritten on every
        // bind.
        holder.itemListener.position = position;
        row.setOnClickListener(holder.itemListener);
        row.setOnLongClickListener(holder.itemListener);
        holder.buttonListener.position = position;
        holder.headerView.setOnClickListener(holder.buttonListener);
        holder.checkListener.position = position;
        holder.footerView.setOnClickListener(holder.checkListener);

        ObjectOfInterest parentPoi = childItem.getParent();
        String secondaryText = "";
        boolean isInCategory = categories.size() > 0;
        // Category rows show the merged count and names, so count 3 with name Bakery gives "(3)
        // Bakery". The secondary text is the ancestors joined by " >" with the last character cut,
        // so ancestors A and B give "A >B ".
        if (isInCategory) {
            PoiResult category = this.categories.get(position);
            holder.setDescription("(" + category.count + ") " + category.poiName);
            StringBuilder keyString = new StringBuilder();
            List<ObjectOfInterest> keys = childItem.getAncestors();
            int keySize = keys.size();
            if (keySize > 0) {
                for (int i = 0; i < keySize; i++) {
                    ObjectOfInterest key = keys.get(i);
                    keyString.append(key);
                    keyString.append(" >");
                }
                keyString.setLength(keyString.length() - 1);
            }
            secondaryText = keyString.toString();
        } else {
            // A plain POI row shows its parent's label, or nothing when it has no parent.
            secondaryText = parentPoi != null ? parentPoi
                    .getLabel() : "";
        }

        if (holder.checkList != null) {
            holder.checkList.updatePoi(childItem);
        }
        if (holder.buttonBar != null) {
            holder.buttonBar.setPoi(childItem);
        }

        // A loaded icon wins. Otherwise a POI whose icon came back null gets no image, and any
        // other POI gets the placeholder.
        boolean alreadyPending = imageLoader.pendingIcons.contains(childItem);
        boolean complies = childItem.hasBitmap();
        Bitmap thumbnail = alreadyPending ? null : placeholderBitmap;
        if (complies) {
            thumbnail = childItem.getIcon();
        }

        boolean selectable = childItem.isSelectable() && !childItem.isInactive();
        ElementAction shortClickAction = childItem.getShortClickAction();
        boolean canClick = this.activity.hasCustomAction(shortClickAction);
        boolean hasExternalLink = activity.isUrlAction(shortClickAction);
        boolean hasDueDate = childItem.isDeadlinePoi();
        boolean completed = childItem.isCompleted();
        boolean inactive = childItem.isInactive();
        Integer daysLeft = activity.getDaysUntilDeadline(childItem);
        String deadlineText = null;
        // The deadline text is the formatted date plus the days left between two resource strings;
        // a deadline POI without a calendar gets the click-to-set-date string instead.
        if (hasDueDate) {
            Calendar cal = childItem.getDeadline();
            deadlineText = cal != null ? DATE_FORMAT.format(cal.getTime())
                    + " (" + AppHelper.getStringRes(ResourceIds.still) + " "
                    + daysLeft + " " +
                    AppHelper.getStringRes(ResourceIds.days) + ")"
                    : AppHelper.getStringRes(ResourceIds.click_to_set_date);
        }
        // The highlight flag needs a selectable, non-category row and, while a filter is on, one
        // that passes isHighlighted. Rows with an external link get their own flag and never the
        // clickable one.
        holder.bind(
                selectable,
                childItem.getLabel(),
                secondaryText,
                childItem.getLabel(),
                childItem.getDescription(),
                thumbnail,
                (!hasFilter || isHighlighted(childItem)) && selectable
                        && !isInCategory,
                !hasExternalLink && (canClick || completed || inactive),
                hasExternalLink,
                hasDueDate,
                deadlineText,
                childItem.getNeededDays(),
                daysLeft,
                activity.getDeadlineColor(daysLeft),
                childItem.hasNotesFiles(),
                this.activity.isFavorite(childItem),
                this.activity.isInMyList(childItem),
                childItem.getCheckedState().equals(
                                ObjectOfInterest.CheckedState.CHECKED),
                childItem.getColor(),
                false,
                childItem.getChildCount(), childItem.hasForms(), childItem.hasQuestions(),
                childItem.hasWebLink() || childItem.hasScreenLink(), this.activity
                        .isNavigable(childItem));
        // Highlighted rows take clicks on the image and hide the due, distance and rating views.
        if (isHighlighted(childItem)) {
            holder.imageView.setOnClickListener(holder.itemListener);
            holder.dueContainer.setVisibility(View.GONE);
            holder.distanceView.setVisibility(View.GONE);
            holder.ratingView.setVisibility(View.GONE);
            holder.ratingView.setVisibility(View.GONE);
        }

        // A row still lacking an icon goes back to the loader: its position leaves loadedIndices
        // so it is fetched again, and if it is on screen the redraw flag is cleared so a new
        // redraw can follow. A row with an icon, or with one known to be missing, counts as
        // loaded.
        if (!complies && !alreadyPending) {
            int visibleFirst = listView.getFirstVisiblePosition();
            int visibleLast = listView.getLastVisiblePosition();
            if (visibleFirst != imageLoader.firstVisible ||
                    visibleLast != imageLoader.lastVisible) {
                imageLoader.updateVisibleRange(visibleFirst, visibleLast);
            }

            imageLoader.loadedIndices.remove(position);
            boolean isVisibleItem = position >= visibleFirst &&
                    position <= visibleLast;
            if (isVisibleItem) {
                imageLoader.redrawPending = false;
            }
        } else {
            imageLoader.loadedIndices.add(position);
        }
        // While a redraw is pending or the user scrolls or touches, only the last visible row
        // calls scheduleLoad; otherwise every bound row does, and scheduleLoad itself posts at
        // most once.
        if (imageLoader.redrawPending || scrolling ||
                touching) {
            if (position == listView.getLastVisiblePosition()) {
                scheduleLoad();
            }
        } else {
            scheduleLoad();
        }

        return row;
    }

    /**
     * True only for a POI that has a parent and is a root POI, or whose parent equals the
     * activity's getMyToursPoi, getMyListPoi, getFavoritesPoi or getOffersPoi.
     */
    private boolean isHighlighted(ObjectOfInterest childItem) {
        ObjectOfInterest parentPoi = childItem.getParent();
        boolean itemCheck = activity.isRootPoi(childItem);
        return parentPoi != null && (itemCheck ||
                parentPoi.equals(this.activity.getMyToursPoi()) ||
                parentPoi.equals(this.activity.getMyListPoi()) ||
                parentPoi.equals(this.activity.getFavoritesPoi()) ||
                parentPoi.equals(this.activity
                        .getOffersPoi()));
    }

    /**
     * The activity's current POI changes only when setSelected is true; the focused POI is stored
     * either way.
     */
    public void setFocusedPoi(ObjectOfInterest poi, boolean setSelected) {
        if (setSelected) {
            activity.setCurrentPoi(poi, false);
        }
        this.focusedPoi = poi;
    }

    final ObjectOfInterest getFocusedPoi() {
        return this.focusedPoi;
    }

    /**
     * A row stands for a category when it was built from a category and holds no POI of its own.
     */
    final boolean isCategory(ObjectOfInterest poi) {
        return poi.getPoi() == null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    public ObjectOfInterest getParentPoi() {
        return this.parentPoi;
    }

    /**
     * Empties the list, including the grouped search categories.
     */
    public void clearResults() {
        this.categories.clear();
        // Passing null leaves the row list empty and still posts the change notification.
        updatePois(null, null, false, false);
    }

    /**
     * The second argument reaches updatePois as noListeners, so true suppresses the change
     * notification.
     */
    public void setPois(List<ObjectOfInterest> allPois, boolean filtered) {
        updatePois(null, allPois, false, filtered);
    }

    /**
     * Null and completed POIs are dropped, so items can be shorter than allPois.
     */
    public synchronized void updatePois(ObjectOfInterest parent, List<ObjectOfInterest> allPois,
            boolean highlightAll, boolean noListeners) {
        this.items.clear();
        this.hasFilter = highlightAll;
        if (allPois != null) {
            for (ObjectOfInterest poi : allPois) {
                if (poi != null && !poi.isCompleted()) {
                    this.items.add(poi);
                }
            }
        }
        this.items.size();
        // Under the loader's lock, the loader gets its own copy of the rows, forgets which indices
        // were loaded or missing, and is woken; if the contents changed, its current cycle stops.
        // scrolling is reset here as well.
        synchronized (imageLoader) {
            this.imageLoader.items = new ArrayList<ObjectOfInterest>(items);
            this.imageLoader.loadedIndices.clear();
            imageLoader.pendingIcons.clear();
            this.scrolling = false;
            this.imageLoader.notifyAll();
        }
        this.parentPoi = parent;
        this.imageLoader.redrawPending = false;
        if (!noListeners) {
            AppHelper.runOnUiThread(imageLoader.dataChangedRunnable);
        }
    }

    /**
     * Groups the search results by their category pois, merging the names and counts of results
     * that share a category.
     *
     * @param groupedPois
     */
    public void groupCategories(List<PoiResult> groupedPois) {
        // The two lists grow together, so a category's index in poiCategories finds its merged
        // result in results.
        List<ObjectOfInterest> poiCategories = new ArrayList<ObjectOfInterest>();
        List<PoiResult> results = new ArrayList<PoiResult>();
        hasFilter = true;
        for (PoiResult result : groupedPois) {
            PoiResult lastResult = result;
            for (ScreenElement poiElement : ScreenElement.findByPoiScreenCategory(result.poi, null, null)) {
                PoiCategory category = poiElement.getCategory();
                ElementAction action = poiElement.getShortClickAction();
                ObjectOfInterest categoryPoi = ObjectOfInterest.forCategory(category);
                // A category qualifies only if it has a parent and is not completed. Its action must be absent, or
                // performable and not a search action, since && binds tighter than ||.
                if (categoryPoi != null && categoryPoi.getParent() != null && !categoryPoi.isCompleted() &&
                        (action == null || activity.hasCustomAction(action) &&
                                !action.getType()
                                        .equals(ElementAction.Type.PERFORM_SEARCH))) {
                    // A category seen before absorbs this result: names are joined with "; " and
                    // counts summed, so Bakery with 2 and Cafe with 3 become "Bakery; Cafe" with
                    // 5, which mergeCategoryNames then rewrites.
                    if (poiCategories.contains(categoryPoi)) {
                        PoiResult existingResult = results.get(poiCategories.indexOf(categoryPoi));
                        existingResult.poiName += "; " + result.poiName;
                        existingResult.count += result.count;
                        lastResult = existingResult;
                    } else {
                        // A new category keeps the incoming PoiResult object itself, so later
                        // merges change that object.
                        lastResult = result;
                        poiCategories.add(categoryPoi);
                        results.add(lastResult);
                    }
                    mergeCategoryNames(lastResult);
                }
            }
        }
        // updatePois drops completed pois, so they are skipped above to keep items and
        // categories index-aligned.
        updatePois(null, poiCategories, true, false);
        // categories is rebuilt only after updatePois has run, so the notification posted at the
        // end is what shows the new category rows.
        this.categories.clear();
        for (PoiResult item : results) {
            if (item != null) {
                this.categories.add(item);
            }
        }
        AppHelper.runOnUiThread(imageLoader.dataChangedRunnable);
    }

    private void mergeCategoryNames(PoiResult lastResult) {
        // Splits on semicolons, trims, and drops blank and duplicate names before joining them
        // with ", ". A HashSet holds the names, so their order is not defined: "Cafe; Bakery;
        // Cafe" becomes Bakery and Cafe in either order, and no names give an empty string.
        String[] tokens = lastResult.poiName.split(";");
        Set<String> names = new HashSet<String>();
        StringBuilder names_str = new StringBuilder();
        for (String name : tokens) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        for (String name : names) {
            names_str.append(name.trim());
            names_str.append(", ");
        }
        if (!names.isEmpty()) {
            // Cuts the separator left after the last name.
            names_str.setLength(names_str.length() - ", ".length());
        }
        lastResult.poiName = names_str.toString();
    }

    /**
     * Empties both lists and posts the notification, but unlike updatePois it leaves the loader's
     * copy and index sets as they are.
     */
    public void clear() {
        this.categories.clear();
        this.items.clear();
        this.imageLoader.redrawPending = false;
        AppHelper.runOnUiThread(imageLoader.dataChangedRunnable);
    }

    /**
     * Day, month and two-digit year joined by dots, used for the deadline text in getView.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");
}
