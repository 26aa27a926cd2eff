/*
 * Provides a search screen that runs free-text and tag-filtered searches and shows the results in
 * a list. The constructor inflates the layout and waits on a background daemon thread for the
 * database. Only once the database is ready does `initViews` wire every view on the UI thread.
 * That step builds a spinner of tag groups from the activity's extended-search POIs and ends by
 * running a first search. `performSearch` rebuilds the filter chips in a flexbox, unions the
 * `AdditionalInfo` sets stored as each chip's view tag, builds display strings and hands
 * everything to a `FilteredSearchTask` off the UI thread. Listener classes receive this layout and
 * reach its private helpers through the static forwarders. The `Layer` methods show or hide ads as
 * the layer is toggled.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.PerformExtendedSearchAction;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.AdditionalInfoBundle;
import at.ixdavan.bauinf.utils.SearchXmlConverter;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.backend.views.util.WrapMultilineTextView;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SearchScreenLayout extends RelativeLayout implements Layer {

	private final String logTag = SearchScreenLayout.class.getSimpleName();
	
	private final boolean tagsVisible = false;
	private final boolean detailsVisible = true;
	
	/**
	 * Set from the constructing `Context`, so the layout must be inflated with an `LbsActivity`;
	 * any other context fails with a `ClassCastException` in the constructor.
	 */
	LbsActivity activity = null;
    SearchResultAdapter resultAdapter = null;
	private ListView resultList = null;
	private boolean layerActive = true;
	private List<Layer> layers = new ArrayList<Layer>();
	EditText searchText = null;
    View searchInformationFrame = null;
    View noResultsFallback = null;
    TextView searchResultNotificationText = null;
	TextView filterSelectionText = null;
    TextView searchResultCount = null;

    private View searchParametersBar = null;
    Spinner searchParametersGroupSpinner = null;
    /**
     * Maps each spinner label to its extended search, so spinner entries and map keys share the
     * same strings. When there are two or more groups, it also holds the combined entry under
     * `allTagsLabel`.
     */
    final Map<String, PerformExtendedSearchAction> tagGroups = new HashMap<String, PerformExtendedSearchAction>();
    private String noneLabel = "Keine verwenden";
    private int pendingIndex = 0;
    /**
     * Placeholder until `initViews` builds a combined group and replaces it with the resource
     * string. If no combined group exists, `tagGroups` has no entry under this label, and
     * `searchFiltered` falls back to the spinner's selection.
     */
    private String allTagsLabel = "Alle verwenden";
    /**
     * Spinner position of the combined group, set to 0 when it is inserted. When there is no
     * combined group, position 0 is simply the first POI group.
     */
    int allTagsIndex = 0;
    private String currentPrefix = "";
    FlexboxLayout filtersList = null;
    ToggleButton matchAllToggle = null;
    ToggleButton expandGroupsToggle = null;
    View expandTagDetails = null;
    private View collapseTagDetails = null;
    CheckBox useTagsCheckbox = null;

	View searchRefreshFrame = null;
	ProgressBar searchProgress = null;
	/**
	 * Query last shown to the user. `performSearch` can replace it with the bundle's name, and
	 * `searchByType` replaces it with a `TYPE:query` form.
	 */
	String searchQuery = "";
    CountDownTimer searchTimer = null;
    /**
     * Replaced by a new random value at the start of every `performSearch`.
     */
    int searchId = 0;

    /**
     * Package-level forwarders that let the separate listener classes call this layout's private
     * helpers. The raw `List` and `Collection` arguments are passed through unchecked.
     */
    static View createFilterView(SearchScreenLayout layout, String key, byte[] img, List list, Collection collection,
            boolean selectable) {
        return layout.createFilterView(key, img, list, collection, selectable);
    }

    static LinearLayout createIconLabel(SearchScreenLayout layout, byte[] imgFile, Integer imgSize, String name) {
        return layout.createIconLabel(imgFile, imgSize, name);
    }

    static void selectSpinnerPosition(SearchScreenLayout layout, int pos) {
        layout.selectSpinnerPosition(pos);
    }
	
	public SearchScreenLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);

		activity = (LbsActivity) context;
        this.addView(((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(Layouts.search_layout, null));

        // views are initialised once the database has started up
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks only this background thread. If startup reports not ready, `initViews`
                // never runs and every view field stays null, so the public search methods must
                // not be called in that case.
                final boolean ready = DatabaseManager.waitForStartup();
                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ready) {
                            try {
                                // Any exception is printed and swallowed, which can leave the
                                // screen only partly wired.
                                initViews();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        // Daemon, so a startup wait that never ends does not keep the process alive.
        thread.setDaemon(true);
        thread.start();

        // The layout draws nothing itself, and `drawLayer` is empty as well.
        this.setWillNotDraw(true);
	}
	
	/**
	 * Must run on the UI thread, after the database is ready and exactly once. It finishes by
	 * selecting the default group and clicking refresh, which starts the first search through
	 * `RefreshSearchListener`.
	 */
	final void initViews() {
		resultList = (ListView) findViewById(ViewIds.searchResultList);
        resultAdapter = new SearchResultAdapter(activity, resultList);
        resultList.setAdapter(resultAdapter);
        searchText = (EditText) findViewById(ViewIds.searchText);
        searchText.setOnKeyListener(new SearchKeyListener(this));
        searchText.addTextChangedListener(new SearchTextWatcher(this));
		
		searchInformationFrame = findViewById(ViewIds.searchInformationFrame);
		searchInformationFrame.setVisibility(View.GONE);
		searchProgress = (ProgressBar) findViewById(ViewIds.searchProgress);
		searchResultNotificationText = (TextView) findViewById(ViewIds.searchResultNotificationText);
		filterSelectionText = (TextView) findViewById(ViewIds.filterSelectionText);
		filterSelectionText.setOnClickListener(new FilterTextClickListener(this));
		searchResultCount = (TextView) findViewById(ViewIds.searchResultCount);
		final View expandGroups = findViewById(ViewIds.expandSearchGroupsToggleFrame);
		final View tagDetails = findViewById(ViewIds.moreDetailsFrame);
        expandGroupsToggle = (ToggleButton) findViewById(ViewIds.expandSearchGroupsToggle);
		expandGroups.setOnClickListener(new ExpandGroupsFrameListener(this));
		expandGroupsToggle.setOnCheckedChangeListener(new ExpandGroupsCheckedListener(this, tagDetails));
        expandTagDetails = findViewById(ViewIds.expandTagDetails);
        expandTagDetails.setOnClickListener(new ExpandTagDetailsListener(this));
        collapseTagDetails = findViewById(ViewIds.collapseTagDetails);
        collapseTagDetails.setOnClickListener(new CollapseTagDetailsListener(this));
		filtersList = (FlexboxLayout) findViewById(ViewIds.searchFiltersListExpanded);
        filtersList.setFlexDirection(com.google.android.flexbox.FlexDirection.ROW);
		// The checked-change listener is already attached, so this fires it if the state actually
		// changes.
		expandGroupsToggle.setChecked(true);
		
		searchParametersBar = (RelativeLayout) findViewById(ViewIds.searchParametersBar);
        // The bar is shown only when the flexbox already holds filter chips; `performSearch`
        // repeats this check after rebuilding them.
        searchParametersBar.setVisibility(filtersList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		matchAllToggle = (ToggleButton) findViewById(ViewIds.matchAllCriteriaToggle);
        findViewById(ViewIds.searchMode).setOnClickListener(new SearchModeListener(this));
        Button clearText = (Button) findViewById(ViewIds.clearSearchText);
        clearText.setOnClickListener(new ClearSearchTextListener(this));
        searchRefreshFrame = findViewById(ViewIds.searchRefreshFrame);
        searchRefreshFrame.setOnClickListener(new RefreshSearchListener(this));
		
		useTagsCheckbox = (CheckBox) findViewById(ViewIds.useTagsSearchCheckbox); 
		useTagsCheckbox.setOnCheckedChangeListener(new UseTagsCheckedListener(this, expandGroups));

        // A compound button fires its listener only on a real state change. That is why the next
        // two lines set the frame visibilities explicitly instead of relying on the listener.
        useTagsCheckbox.setChecked(false);
        expandGroups.setVisibility(useTagsCheckbox.isChecked() ? View.VISIBLE : View.GONE);
        tagDetails.setVisibility(expandGroups.getVisibility());
		
		searchParametersGroupSpinner = (Spinner) findViewById(ViewIds.searchParametersGroupSpinner);
		
		// A `Spinner` has no children until an adapter is set and laid out, so this guard builds
		// the group list only while the spinner is still empty.
		if(searchParametersGroupSpinner.getChildCount() == 0) {
			List<String> values = new ArrayList<String>();
			tagGroups.clear();
            List<ObjectOfInterest> pois = activity.getExtendedSearchPois();
			
			if(pois != null && pois.size() > 0) {
				currentPrefix = "";
				// Only POIs whose short-click action is a `PerformExtendedSearchAction` become
				// groups. Two POIs with the same label both appear in `values`, but the map keeps
				// only the later action.
				for(ObjectOfInterest poi : pois) {
					ElementAction tag = poi.getShortClickAction();
					
					if(tag instanceof PerformExtendedSearchAction) {
						String name = currentPrefix + poi.getLabel();
						values.add(name);
						tagGroups.put(name, (PerformExtendedSearchAction)tag);
					}
				}
			}
			
			if(values.size() > 0) {
                // The combined group scans every screen's actions, not just the POI list. Because
                // `putAll` overwrites equal keys, two searches both using key `Material` leave
                // only the later search's tag list in the merged bundle.
                if(tagGroups.size() > 1) {
                    // combine the tags of all extended searches into one "use all" group
                    Map<String, List<AdditionalInfo>> addInfos = new HashMap<String, List<AdditionalInfo>>();
                    Map<String, byte[]> data = new HashMap<String, byte[]>();
                    for (Screen screen : Screen.getAll()) {
                        for (ElementAction action : ElementAction.getByScreen(screen.getProperties())) {
                            if (action instanceof PerformExtendedSearchAction) {
                                PerformExtendedSearchAction search = (PerformExtendedSearchAction) action;
                                AdditionalInfoBundle bundle = SearchXmlConverter.fromXml(search.getQuery());
                                addInfos.putAll(bundle.getAdditionalInfo());
                                data.putAll(bundle.getData());
                            }
                        }
                    }
                    AdditionalInfoBundle bundle = new AdditionalInfoBundle(null, addInfos, data);
                    PerformExtendedSearchAction all = new PerformExtendedSearchAction();
                    all.setQuery(SearchXmlConverter.toXml(bundle));
                    allTagsLabel = AppHelper.getStringRes(ResourceIds.use_all_tags);
                    // The resource label is removed first so it cannot appear twice, then inserted
                    // at position 0, and `allTagsIndex` is assigned 0 inline.
                    values.remove(allTagsLabel);
                    values.add(allTagsIndex = 0, allTagsLabel);
                    tagGroups.put(allTagsLabel, all);
                }
                searchParametersGroupSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values));
                // The listener gets the same `values` list as the adapter, so a selected position
                // resolves to the matching label in `tagGroups`.
                searchParametersGroupSpinner.setOnItemSelectedListener(new TagGroupSelectedListener(this, values));
			}
		}
		
		findViewById(ViewIds.tagsTitle).setOnClickListener(new OpenTagGroupSpinner(this));
		
		findViewById(ViewIds.clearExterndedSearchGroup).setOnClickListener(new ReselectTagGroupListener(this));

		// The group bar stays hidden when no adapter was set, that is when no extended-search POI
		// was found.
		findViewById(ViewIds.searchParametersGroupBar).setVisibility(searchParametersGroupSpinner.getAdapter() == null ? View.GONE : View.VISIBLE);
		
		findViewById(ViewIds.searchOnWeb).setOnClickListener(new SearchOnWebListener(this));
		findViewById(ViewIds.searchBarcodeFrame).setOnClickListener(new ScanBarcodeListener(this));
		
		noResultsFallback = findViewById(ViewIds.noResultsFallback);
		noResultsFallback.setVisibility(View.GONE);
		
		bindSearchProviders();
		// Fires the group listener even if position 0 is already selected, so the default group is
		// applied before the first search.
		selectSpinnerPosition(allTagsIndex); // select default tags
		searchRefreshFrame.performClick();
	}

    /**
     * Builds one filter chip: an icon-and-key label on top and a summary of the selected tags
     * below. For selectable chips, the `Set` of selected `AdditionalInfo` is stored as the group's
     * view tag, which `performSearch` later reads. A non-selectable chip has no tag, so it adds
     * nothing to a search; clicking it expands the groups.
     */
    private View createFilterView(String key, byte[] img, List<AdditionalInfo> addInfos, Collection<AdditionalInfo> defaultSelected, boolean selectable) {
        int dist = AppHelper.dpToPx(4);
        int spacing = 0;
        RelativeLayout.LayoutParams groupFiltersLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        groupFiltersLP.setMargins(spacing, dist, dist, spacing);
        RelativeLayout.LayoutParams tagsLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagsLP.setMargins(spacing, spacing, spacing, spacing);

        RelativeLayout group = new RelativeLayout(activity);

        LinearLayout name = createIconLabel(img, null, key);
        name.setId(View.generateViewId());
        name.setBackgroundColor(AppHelper.getColorRes(ColorRes.transparent_white));
        group.addView(name, groupFiltersLP);

        if(selectable) {
            Set<AdditionalInfo> selected = new HashSet<AdditionalInfo>();
            group.setTag(selected);
            List<String> items = new ArrayList<String>();
            if (addInfos != null) {
                List<AdditionalInfo> labeled = new ArrayList<AdditionalInfo>();
                Iterator<AdditionalInfo> info = addInfos.iterator();
                while (info.hasNext()) {
                    AdditionalInfo item = info.next();
                    String tag = item.getLabel();
                    // Items without a label are dropped here, together with their AdditionalInfo,
                    // so that positions in items and addInfos keep lining up.
                    if (tag != null) {
                        items.add(tag);
                        labeled.add(item);
                    } else {
                        Log.e(logTag, "Tag AddInfo has no taglabel!" + item.toString());
                    }
                }
                // From here on, `itemsArr`, `checkedItems` and `addInfos` are parallel, with one
                // index per labelled item.
                addInfos = labeled;
            }
            final String[] itemsArr = items.toArray(new String[items.size()]);
            boolean[] checkedItems = new boolean[items.size()];
            if (defaultSelected != null) {
                for (AdditionalInfo add : defaultSelected) {
                    // A default selection checks an item only when its description equals this
                    // chip's key and its label is present. With duplicate labels, `indexOf` checks
                    // only the first one.
                    if (add.getDescription().equals(key)) {
                        int index = items.indexOf(add.getLabel());
                        if (index >= 0)
                            checkedItems[index] = true;
                    }
                }
            }

            WrapMultilineTextView value = new WrapMultilineTextView(activity);
            value.setId(View.generateViewId());
            value.setLayoutParams(tagsLP);
            value.setGravity(Gravity.LEFT);
            value.setMaxLines(2);
            value.setEllipsize(TextUtils.TruncateAt.END);
            value.setPadding(dist, spacing, dist, spacing);

            // show the first selected tag, then the second one and the count of the rest
            int selCount = 0;
            String values = "";
            String more = "";
            int maxLen = 0;
            // Example: checked labels A, B, C, D give `selCount` 4, values `A\n` and more `B`. The
            // text then becomes `A\nB ...(+2)`. A single checked label gives `A`, and none gives
            // `*`.
            for (int i = 0; i < checkedItems.length; i++) {
                if (checkedItems[i]) {
                    selCount++;
                    if (selCount < 2) {
                        String str = itemsArr[i];
                        values += str + "\n";
                        if (maxLen < str.length())
                            maxLen = str.length();
                    } else if (selCount == 2) {
                        more = itemsArr[i];
                    }
                    // Every checked item goes into the selected set, not only the one or two that
                    // are displayed.
                    selected.add(addInfos.get(i));
                }
            }

            if (!values.isEmpty()) {
                if (selCount >= 2) {
                    if (selCount != 2) {
                        more += " ...(+" + (selCount - 2) + ")";
                    }

                    if (maxLen < more.length())
                        maxLen = more.length();

                    values += more;
                }
                value.setText(values.trim());
            } else {
                value.setText("*");
            }

            group.addView(value);

            tagsLP.addRule(RelativeLayout.BELOW, name.getId());
            // Example: key `Farbe` (5 characters) with summary line `Rot ...(+3)` (11 characters)
            // exceeds 5+4. The label is then stretched to the summary's left and right edges.
            if (maxLen > key.length() + 4) {
                groupFiltersLP.addRule(RelativeLayout.ALIGN_LEFT, value.getId());
                groupFiltersLP.addRule(RelativeLayout.ALIGN_RIGHT, value.getId());
            }

            // The same listener serves both the summary text and the whole chip. It receives the
            // live selected set, the check array and the parallel item data.
            OnClickListener listener = new OpenTagFilterDialog(this, selected, checkedItems, itemsArr, addInfos, img, key, group);
            value.setOnClickListener(listener);
            group.setOnClickListener(listener);
        } else {
            group.setOnClickListener(new ExpandGroupsOnListener(this));
        }

        return group;
    }

    /**
     * Returns a horizontal row of an optional square icon followed by the name. The icon height is
     * `imgSize` when given, otherwise the text's line height, and no icon is added when `imgFile`
     * is null.
     */
    private @android.support.annotation.NonNull LinearLayout createIconLabel(byte[] imgFile, Integer imgSize, String name) {
        LinearLayout label = new LinearLayout(activity);
        label.setOrientation(LinearLayout.HORIZONTAL);
        int pad = AppHelper.dpToPx(3);

        WrapMultilineTextView nameText = new WrapMultilineTextView(activity);
        nameText.setText(name);
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        nameText.setPadding(pad, 0, pad, 0);
        if (imgFile != null) {
            int height = imgSize != null ? imgSize.intValue() : nameText.getLineHeight();
            ImageView img = new ImageView(activity);
            img.setImageBitmap(AppHelper.decodeBitmapBytes(imgFile, height, height));
            label.addView(img);
        }
        label.addView(nameText);

        label.setGravity(Gravity.CENTER_VERTICAL);

        return label;
    }
	
	/**
	 * Fills the web, Wikipedia and Maps provider rows with the quoted `searchQuery` as it stands
	 * at call time. Each row gets its own click listener.
	 */
	final void bindSearchProviders() {		
		View searchOnWeb = findViewById(ViewIds.googleSearchPoi);
		bindSearchItem(searchOnWeb, AppHelper.getStringRes(ResourceIds.search_the_web), "\"" + searchQuery + "\"", AppHelper.getResourceBitmap(DrawableRes.show_web_url, 150, 150), 0);
        searchOnWeb.setClickable(true);
        searchOnWeb.setOnClickListener(new WebSearchItemListener(this));
        
        View wikipediaSearch = findViewById(ViewIds.wikipediaSearchPoi);
		bindSearchItem(wikipediaSearch, AppHelper.getStringRes(ResourceIds.search_wikipedia), "\"" + searchQuery + "\"", AppHelper.getResourceBitmap(DrawableRes.show_wikipedia_url, 150, 150), 0);
        wikipediaSearch.setClickable(true);
        wikipediaSearch.setOnClickListener(new WikipediaSearchItemListener(this));
        
		View googleMapsSearch = findViewById(ViewIds.googleMapsSearchPoi);
		bindSearchItem(googleMapsSearch, AppHelper.getStringRes(ResourceIds.search_google_maps), "\"" + searchQuery + "\"", AppHelper.getResourceBitmap(DrawableRes.main_menu_google_maps, 150, 150), 0);
		googleMapsSearch.setClickable(true);
		googleMapsSearch.setOnClickListener(new MapsSearchItemListener(this));
		
        
		activity.resetOverlays().postInvalidate();
	}
	
	/**
	 * The last argument is used as a background colour int. Every call here passes 0, which is a
	 * fully transparent colour.
	 */
	private void bindSearchItem(View view, String name, String description, Bitmap image, int marginLeft) {
		((TextView)view.findViewById(ViewIds.productName)).setText(name);
		((TextView)view.findViewById(ViewIds.categoryDescription)).setText(description);
		((ImageView)view.findViewById(ViewIds.productImage)).setImageBitmap(image);
		((RelativeLayout)view.findViewById(ViewIds.thumbnailBackground)).setBackgroundColor(marginLeft);
		view.findViewById(ViewIds.batchesRow).setVisibility(View.GONE);
		view.findViewById(ViewIds.poiInfoNoticeCountBadge).setVisibility(View.GONE);
	}

    /**
     * Maps a POI to its spinner position. With more than one POI, the combined entry sits at 0 and
     * shifts POIs by one. Example: POIs [P1, P2, P3] and interest P2 give index 1, plus 0 plus 1,
     * so position 2. A POI that is not found gives -1, which either becomes 0 after the shift or
     * falls back to `allTagsIndex`.
     */
    public void selectInterest(ObjectOfInterest interest) {
        List<ObjectOfInterest> values = activity.getExtendedSearchPois();

        int newPos = allTagsIndex;
        if(interest != null) {
            useTagsCheckbox.setChecked(true);
            newPos = values.indexOf(interest);
            if(values.size() > 1)
                newPos += allTagsIndex+1;
            if(newPos < 0)
                newPos = allTagsIndex;
        }

        selectSpinnerPosition(newPos);
    }

    /**
     * Does nothing before the spinner has an adapter. Otherwise the selected listener is invoked
     * directly, so choosing the already-selected position still re-applies that group.
     */
    private void selectSpinnerPosition(int pos) {
        if(searchParametersGroupSpinner.getAdapter() != null) {
            if(pos != searchParametersGroupSpinner.getSelectedItemPosition()) {
                searchParametersGroupSpinner.setSelection(pos);
            }
            searchParametersGroupSpinner.getOnItemSelectedListener().onItemSelected(searchParametersGroupSpinner, searchParametersGroupSpinner.getSelectedView(),
                    searchParametersGroupSpinner.getSelectedItemPosition(), searchParametersGroupSpinner.getSelectedItemId());
        }
    }

    /**
     * With default selections it uses the combined group. Otherwise it uses the group currently
     * selected in the spinner. When a group is found, the spinner is moved to `allTagsIndex` and
     * the extended search is posted.
     */
    public void searchFiltered(final String text, Collection<AdditionalInfo> defaultSelected) {
        PerformExtendedSearchAction additionalSearch = null;
        String value = null;
        if(defaultSelected != null) {
            useTagsCheckbox.setChecked(true);
            value = allTagsLabel;
            additionalSearch = tagGroups.get(value);
        }
        if(additionalSearch == null && searchParametersGroupSpinner.getAdapter() != null) {
            int pos = searchParametersGroupSpinner.getSelectedItemPosition();
            // Skipped if the spinner never received an adapter, for example when there are no
            // extended-search POIs.
            value = (String) searchParametersGroupSpinner.getAdapter().getItem(pos);
            additionalSearch = tagGroups.get(value);
        }
        if(additionalSearch != null) {
            if(searchParametersGroupSpinner.getSelectedItemPosition() != allTagsIndex)
                selectSpinnerPosition(allTagsIndex);
            // The search runs 500 ms later, on the looper of the calling thread, which must have
            // one for `new Handler()`.
            final int time = 500;
            new Handler().postDelayed(new DelayedExtendedSearch(this, text, additionalSearch, defaultSelected), time);
        } else {
            search(text);
        }
    }

	public void search(String text) {
        performSearch(text, null, null);
	}
	
	/**
	 * Synchronized so that concurrent calls do not interleave their updates to `searchId` and
	 * `searchQuery`. When `addTags` parses to tag lists, the filter chips are rebuilt from it.
	 * Otherwise the existing chips and their current selections are reused.
	 */
	public synchronized void performSearch(String text, final PerformExtendedSearchAction addTags, Collection<AdditionalInfo> defaultSelected) {
        searchId = new Random().nextInt();
        searchRefreshFrame.setVisibility(View.INVISIBLE);
		searchProgress.setVisibility(View.VISIBLE);
		searchQuery = text == null ? "" : text;
        // Assumes `resetOverlays` returns a controller here, unlike `setVisible`, which checks it
        // for null.
        activity.resetOverlays().loadAds(activity.getCurrentPoiLocation(), new String[]{searchQuery});
		
		if(addTags != null) {
			Map<String, List<AdditionalInfo>> addInfos = null;
			Map<String, byte[]> data = new HashMap<String, byte[]>();
			String xml = addTags.getQuery();
			AdditionalInfoBundle bundle = null;
			
			if(xml != null && (bundle = SearchXmlConverter.fromXml(xml)) != null) {
				String query = bundle.getName();
				// A non-empty name stored in the search bundle replaces the typed text as the
				// query.
				searchQuery = query != null && !query.isEmpty() ? query : searchQuery;
				addInfos = bundle.getAdditionalInfo();
				data.putAll(bundle.getData());
			}
		
			if(addInfos != null) {
				matchAllToggle.setChecked(true);
				filtersList.removeAllViews();
				
				Iterator<String> it = addInfos.keySet().iterator();
				
				while(it.hasNext()) {
					String key = it.next();
					List<AdditionalInfo> tags = addInfos.get(key);
					
					// Keys with a null or empty tag list produce no chip, and chip order follows
					// the bundle map's iteration order.
					if(tags != null && tags.size() > 0) {
						View filter = createFilterView(key, data.get(key), tags, defaultSelected, true);
                        filtersList.addView(filter);
                        expandGroupsToggle.setChecked(true);
					}
				}

                if(!useTagsCheckbox.isChecked())
                    useTagsCheckbox.setChecked(true);
			}
		}

        searchParametersBar.setVisibility(filtersList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		
		// Union of the selected sets of all chips, taken only while tags are enabled. Since it is
		// a `Set`, a tag selected in two chips counts once.
		Set<AdditionalInfo> xmlAddInfos = new HashSet<AdditionalInfo>();
        if(useTagsCheckbox.isChecked()) {
            filterSelectionText.setVisibility(expandGroupsToggle.isChecked() ? View.GONE : View.VISIBLE);

            for (int i = 0; i < filtersList.getChildCount(); i++) {
                Object tag = filtersList.getChildAt(i).getTag();
                if (tag != null)
                    xmlAddInfos.addAll((Set<AdditionalInfo>) tag);
            }
        } else {
            filterSelectionText.setVisibility(View.GONE);
        }
        expandTagDetails.setVisibility(filterSelectionText.getVisibility());
		
		// Example: query ` foo ` with tags off becomes ` "foo"`. With tags on it becomes ` "foo" +
		// <filter selection>`, then on a new line the search-mode label and the toggle's text.
		String search = " \"" + searchQuery.trim() + "\"" + (!useTagsCheckbox.isChecked() ? "" : " + " + AppHelper.getStringRes(ResourceIds.filter_selection) + "\n" +
                AppHelper.getStringRes(ResourceIds.search_mode) + " " + matchAllToggle.getText());
		// Join labels with `+` for match-all and `|` for match-any. With labels A and B in
		// match-all mode the result is `A  +  B`, and label order follows the `HashSet`'s
		// unspecified order.
		String concat = matchAllToggle.isChecked() ? " + " : " | ";
		String addInfoSearch = "";
		Iterator<AdditionalInfo> addInfoIt = xmlAddInfos.iterator();
		String tagString;
		
		while(addInfoIt.hasNext()) {
			String name = addInfoIt.next().getLabel();
			addInfoSearch += (addInfoSearch.length() > 0 ? " " + concat + " " : "") + name;
		}
		// `---` marks an empty tag selection for the task.
		tagString = !addInfoSearch.isEmpty() ? addInfoSearch : "---";
		
		String withAll = AppHelper.getStringById(ResourceIds.match_all_terms);
		String withAny = AppHelper.getStringById(ResourceIds.match_at_least_one);
		matchAllToggle.setTextOn(withAll);
		matchAllToggle.setTextOff(withAny);
		// Setting the same checked state makes the toggle redisplay its text, using the on and off
		// labels just assigned.
		matchAllToggle.setChecked(matchAllToggle.isChecked());
		
		String enteredText = searchText.getText().toString();
		// `toString` never returns null, so in effect the field is rewritten only when `text` is
		// non-null and differs. Example: `abc` places the cursor at 2, before the last character.
		if((enteredText == null && text != null) || (enteredText != null && text != null && !enteredText.equals(text))) {
			searchText.setText(text);
			searchText.setSelection(Math.max(0, text.length() - 1));
		}
		
		matchAllToggle.setOnClickListener(new MatchAllToggleListener(this));
		
		searchInformationFrame.setVisibility(View.GONE);
		String searchingInfo = AppHelper.getStringById(ResourceIds.searching_for) + search + " ...";
		searchResultNotificationText.setText(searchingInfo);
		filterSelectionText.setText(addInfoSearch);
		searchResultCount.setText("");
		searchInformationFrame.setVisibility(View.VISIBLE);
        resultAdapter.clearResults();
		noResultsFallback.setVisibility(View.GONE);

        // The task receives the tag set, the display string and the tag summary, and runs on a
        // background thread.
        FilteredSearchTask thread = new FilteredSearchTask(this, xmlAddInfos, search, tagString);
		AppHelper.runBackgroundTask(thread);
	}
	
	/**
	 * Searches by an `AddInfoFunction` type rather than by text. The display query is
	 * `TYPE:query`. Unlike `performSearch`, it does not change `searchId`, the filter chips or the
	 * ads.
	 */
	public void searchByType(final AddInfoFunction.Type type, String query) {
		searchRefreshFrame.setVisibility(View.INVISIBLE);
		searchProgress.setVisibility(View.VISIBLE);	
		AppHelper.hideSoftInput(searchText);
		
		searchQuery = type.toString()+ ":" + query;
		String searchInfo = AppHelper.getStringById(ResourceIds.searching_for) + " \"" + searchQuery + "\" ...";
		searchResultNotificationText.setText(searchInfo);
		searchResultCount.setText("");
		searchInformationFrame.setVisibility(View.VISIBLE);
        AppHelper.runBackgroundTask(new TypeSearchTask(this, type, query));
	}
	
    /**
     * A no-op until `initViews` has created the adapter. The refresh is posted to the UI thread,
     * so it can be called from any thread.
     */
    public void refreshResults() {
        if(resultAdapter != null) {
        	AppHelper.runOnUiThread(new RefreshResultList(this));

        }
    }

    @Override
    public void drawLayer(Canvas canvas) { }

    @Override
    public boolean setVisible(boolean status) {
        if(status) {
            LbsViewController globe = activity.resetOverlays();
            if(globe != null)
                globe.loadAds(activity.getCurrentPoiLocation(), activity.getContextNames().toArray(new String[0]));
            refreshResults();
        } else if(layerActive) {
            LbsViewController globe = activity.resetOverlays();
            if (globe != null)
                globe.hideAd();
        }

        layerActive = status;
        return status;
    }

    @Override
    public boolean isVisible() {
        return layerActive;
    }
}
