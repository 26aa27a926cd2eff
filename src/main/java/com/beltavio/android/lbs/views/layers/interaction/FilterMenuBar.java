/*
 * Inflates a quick menu bar and, once init() runs, wires the drawer's category buttons, headline
 * frames and filter screens found in the host activity. Each category (search, favorites,
 * watchlist, tours, special offers) has a show method that stores its button in currentView, flips
 * two ViewFlipper widgets to that button's position in the categories list, and fills its filter
 * screen from a copy of the matching point-of-interest children. The public open*Drawer methods
 * post to the UI thread through AppHelper, open the drawer, then pick a panel. Bound filter
 * screens are collected in layers, and drawLayer forwards drawing to them. The show and drawer
 * methods rely on fields that stay null until init has run.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.poi.AddInfoFunction.Type;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.backend.views.layers.interaction.StatusBarLayer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;
import java.util.List;

public class FilterMenuBar extends LinearLayout implements Layer {
	private static final boolean DEBUG = false;

	static final String TAG = FilterMenuBar.class.getSimpleName();

	protected int defaultSize = 75;
	protected int currentSize = defaultSize;

	/**
	 * Host activity, cast from the constructor's Context, so the bar must be inflated inside an
	 * LbsActivity or the cast throws ClassCastException. Every lookup outside the inflated bar
	 * goes through it.
	 */
	protected LbsActivity activity = null;

	private boolean active = true;
	/**
	 * Filter screens added by the bind methods, drawn in insertion order by drawLayer. Each bind
	 * call appends, so re-binding through resetViews or a clear button adds the same screen again.
	 */
	private List<Layer> layers = new ArrayList<>();


	private DrawerLayout drawerLayout = null;
	StatusBarLayer statusBarLayer = null;
	private SearchScreenLayout searchScreen = null;
	private FilterScreenLayout specialOffersFilter = null;
	private FilterScreenLayout favoritesFilter = null;
	private FilterScreenLayout watchlistFilter = null;
	FilterScreenLayout tourFilter = null;
	private View sliderMenu = null;


	private View searchFrame = null;
	private View favoritesButton = null;
	private View watchlistButton = null;
	View tourButton = null;
	/**
	 * Set once showFilteredTours has filled the tour screen. While it is true, a call with refresh
	 * false keeps the list already shown.
	 */
	private boolean toursFiltered = false;
	private View specialOffersButton = null;
	private View barcodeButton = null;
	private View searchButton = null;

	/**
	 * Category button last passed to showPanel. refreshCurrentFilter compares it with the button
	 * fields to re-show the same panel, and resetViews carries it across re-binding.
	 */
	View currentView = null;

	public FilterMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		activity = (LbsActivity) context;

		final LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null root, so the layout's root layout parameters are not resolved
		// against this view.
		this.addView(inflater.inflate(Layouts.quick_menu_bar, null));

		// LinearLayout skips its own drawing by default; clearing this flag makes the view take
		// part in draw passes.
		setWillNotDraw(false);
	}

	/**
	 * Must run before any show, open or drawer method, because those use the views looked up here.
	 */
	final void init() {
		bindViews();
	}

	private void bindViews() {
		searchFrame = findViewById(ViewIds.searchButtonFrame);
		searchFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearchDrawer();
			}
		});

		drawerLayout = (DrawerLayout) activity.findViewById(ViewIds.drawer_layout);
		sliderMenu = activity.findViewById(ViewIds.sliderFilterMenu);
		statusBarLayer = (StatusBarLayer) activity.findViewById(ViewIds.filterPanelStatusbar);
		// Hides any popup left in the status bar. The work is posted to the UI thread, so it may
		// run after bindViews returns.
		clearStatusBar();

		activity.findViewById(ViewIds.headlineFrame).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				closeDrawer();
			}
		});

		// Set up the drawer.
		bindFavorites();
		// Each bind looks up its screen and button and may add the screen to layers.
		// bindSpecialOffers also switches the panel, which is why showSearchScreen comes last.
		bindWatchlist();
		bindTours();
		bindSpecialOffers();
		bindSearchFilter();

		// Runs after all binds so that search is the starting panel, even though bindSpecialOffers
		// may already have flipped to offers.
		showSearchScreen();
	}

	private void bindSearchFilter() {

		searchScreen = (SearchScreenLayout) activity.findViewById(ViewIds.searchFilterContent);

		searchButton = activity.findViewById(ViewIds.searchBtnFrame);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearchScreen();
			}
		});

		barcodeButton = activity.findViewById(ViewIds.searchBarcodeFrame);
		barcodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearchScreen();
				// Flips to the search panel first, then asks the activity to start scanning.
				activity.startBarcodeScan();
			}
		});

		layers.add(searchScreen);
	}

	private void bindSpecialOffers() {

		specialOffersFilter = (FilterScreenLayout) activity
				.findViewById(ViewIds.specialOffersFilterContent);

		specialOffersButton = activity.findViewById(ViewIds.specialOffersBtnFrame);
		// The offers button and its panel are wired only when the offers POI has children.
		// Otherwise the button is hidden and the screen is not added to layers, though
		// specialOffersFilter still holds it.
		if (activity.getOffersPoi().getChildren().size() > 0) {
			specialOffersButton.setVisibility(View.VISIBLE);
			final OnClickListener click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					showSpecialOffers();
				}
			};
			specialOffersButton.setOnClickListener(click);

			// also bind with headline
			activity.findViewById(ViewIds.specialOffersHeadlineFrame).setOnClickListener(
					click);

			activity.getOffersPoi().hasChildren();
			final View activateFilterButton = activity
					.findViewById(ViewIds.activateSpecialOffersFilterBtnFrame);
			activateFilterButton.setVisibility(View.GONE);
			activateFilterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDrawer();
					activity.showOffers();
				}
			});
			// Fills the offers screen during binding, so it has content before it is ever
			// selected.
			showSpecialOffers();

			layers.add(specialOffersFilter);
		} else {
			specialOffersButton.setVisibility(View.GONE);
		}
	}

	private void bindTours() {

		tourFilter = (FilterScreenLayout) activity.findViewById(ViewIds.tourFilterContent);

		tourButton = activity.findViewById(ViewIds.myToursBtnFrame);
		List<Path> toursList = activity.getTours();
		// A null or empty tour list hides the tour button and leaves tourFilter out of layers.
		if (toursList != null && toursList.size() > 0) {
			tourButton.setVisibility(View.VISIBLE);
			tourButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking while tours is already the current panel forces a rebuild. From
					// another panel the list is rebuilt only if tours were never filtered.
					showTours(tourButton.equals(currentView));
				}
			});

			// also bind with headline
			activity.findViewById(ViewIds.toursHeadlineFrame).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The headline always forces a rebuild of the tour list.
							showTours(true);
						}
					});

			// Looked up inside tourFilter, unlike the other panels' activate buttons, which come
			// from the activity.
			final View activateFilterButton = tourFilter
					.findViewById(ViewIds.activateFilterBtnFrame);
			activateFilterButton.setVisibility(View.VISIBLE);
			activateFilterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hands the screen's current selection to the activity before the drawer
					// closes.
					activity.selectTour(tourFilter.getSelected());
					closeDrawer();
				}
			});

			layers.add(tourFilter);

		} else {
			tourButton.setVisibility(View.GONE);
		}

	}

	final void bindWatchlist() {
		watchlistFilter = (FilterScreenLayout) activity
				.findViewById(ViewIds.watchlistFilterContent);

		watchlistButton = activity.findViewById(ViewIds.myListBtnFrame);
		final OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWatchlist();
			}
		};
		watchlistButton.setOnClickListener(click);

		// also bind with headline
		activity.findViewById(ViewIds.watchlistHeadlineFrame).setOnClickListener(
				click);

		// Reflects the watchlist POI's children despite the name, and decides both action frames
		// below.
		final boolean hasFavourites = activity.getMyListPoi().hasChildren();
		final View activateFilterButton = activity.findViewById(ViewIds.activateWatchlistFilterBtnFrame);
		activateFilterButton.setVisibility(View.GONE);
		activateFilterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				activity.showMyList();
			}
		});

		//clearWatchListFrame
		final FrameLayout clearWatchListFrame = (FrameLayout) activity.findViewById(
				ViewIds.clearWatchListFrame);
		// The clear frame is shown only when the watchlist has entries.
		clearWatchListFrame.setVisibility(hasFavourites ? View.VISIBLE	: View.GONE);
		clearWatchListFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.clearMyList();
				// Re-binding after clearing recomputes hasFavourites, which hides the clear and
				// route frames. It also reattaches listeners and appends watchlistFilter to layers
				// again.
				bindWatchlist();
			}

		});

		//routeThroughWatchListFrame
		final FrameLayout routeThroughWatchListFrame = (FrameLayout) activity.findViewById(
				ViewIds.routeThroughWatchListFrame);
		// The route frame needs both watchlist entries and a geo path chooser. Otherwise it is
		// hidden and keeps any listeners set earlier.
		if (hasFavourites && activity.isGeoPathChooser()) {
			routeThroughWatchListFrame.setVisibility(View.VISIBLE);
			routeThroughWatchListFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					closeDrawer();
					activity.showMyList();
					// A click and a long click differ only in the flag given to showMyListRoute:
					// false here, true for the long click.
					activity.showMyListRoute(false);
				}

			});
			routeThroughWatchListFrame.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					closeDrawer();
					activity.showMyList();
					activity.showMyListRoute(true);
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					return true;
				}
			});
		} else {
			routeThroughWatchListFrame.setVisibility(View.GONE);
		}

		layers.add(watchlistFilter);
	}

	final void bindFavorites() {
		favoritesFilter = (FilterScreenLayout) activity.findViewById(ViewIds.favoritesFilterContent);

		favoritesButton = activity.findViewById(ViewIds.favoritesBtnFrame);
		final OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFavorites();
			}
		};

		favoritesButton.setOnClickListener(click);

		// also bind with headline
		activity.findViewById(ViewIds.favoritesHeadlineFrame).setOnClickListener(click);

		final boolean hasFavourites = activity.getFavoritesPoi().hasChildren();
		final View activateFilterButton = activity.findViewById(ViewIds.activateFavoritesFilterBtnFrame);
		activateFilterButton.setVisibility(View.GONE);
		activateFilterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				activity.showFavorites();
			}
		});

		//clearFavoritesListFrame
		final FrameLayout clearFavoritesListFrame = (FrameLayout) activity.findViewById(
				ViewIds.clearFavoritesListFrame);
		clearFavoritesListFrame.setVisibility(hasFavourites ? View.VISIBLE	: View.GONE);
		clearFavoritesListFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.clearFavorites();
				// Same re-bind as for the watchlist: it hides the clear frame once the list is
				// empty and appends favoritesFilter to layers again.
				bindFavorites();
			}
		});

		layers.add(favoritesFilter);
	}

	final void showSearchScreen() {
		showPanel(searchButton);
	}

	final void showTours(final boolean refresh) {
		showFilteredTours(refresh, activity.getMyToursPoi());
	}

	final void showFilteredTours(final boolean refresh, final ObjectOfInterest targetPoi) {
		showPanel(tourButton);
		// Example: the first showTours(false) finds toursFiltered false and fills the list. A
		// later showTours(false) keeps it, even if showFilteredTours last filled it from another
		// targetPoi. showTours(true) always rebuilds.
		if (refresh || !toursFiltered) {
			toursFiltered = true;

			// Copied as in the other panels, so that adding the placeholder below leaves the
			// children of targetPoi unchanged.
			final List<ObjectOfInterest> toursChildren = new ArrayList<>(targetPoi.getChildren());
			// An empty list gets one placeholder entry from getNoPoisInList so the filter screen
			// still has a row to show.
			if (toursChildren.isEmpty()) {
				toursChildren.add(activity.getNoPoisInList(targetPoi));
			}

			tourFilter.setFilteredPois(targetPoi, toursChildren, true);
		}
	}

	final void showSpecialOffers() {
		showPanel(specialOffersButton);

		final ObjectOfInterest offersPoi = activity.getOffersPoi();
		// Copied so that adding the placeholder leaves the offers POI's own children unchanged; an
		// empty list gets one placeholder row.
		final List<ObjectOfInterest> offersChildren = new ArrayList<>(offersPoi.getChildren());
		if (offersChildren.size() == 0)	{
			offersChildren.add(activity.getNoPoisInList(offersPoi));
		}
		specialOffersFilter.setFilteredPois(offersPoi, offersChildren, true);
	}

	final void showWatchlist() {
		showPanel(watchlistButton);

		final ObjectOfInterest myListPoi = activity.getMyListPoi();
		final List<ObjectOfInterest> watchlistChildren =
				new ArrayList<ObjectOfInterest>(myListPoi.getChildren());
		// Same copy and placeholder rule as the offers panel.
		if (watchlistChildren.size()  == 0)	{
			watchlistChildren.add(activity.getNoPoisInList(myListPoi));
		}
		watchlistFilter.setFilteredPois(myListPoi, watchlistChildren, true);
	}

	final void showFavorites() {
		showPanel(favoritesButton);

		final ObjectOfInterest favoritesPoi = activity.getFavoritesPoi();
		final List<ObjectOfInterest> favoritesChildren =
				new ArrayList<ObjectOfInterest>(favoritesPoi.getChildren());
		if (favoritesChildren.size() == 0) {
			favoritesChildren.add(activity.getNoPoisInList(favoritesPoi));
		}
		favoritesFilter.setFilteredPois(favoritesPoi, favoritesChildren, true);
	}

	/**
	 * The panel index is the button's position among the categoriesList children. Content and
	 * headline flipper children must follow that same order.
	 */
	private void showPanel(final View panel) {
		currentView = panel;
		final ViewFlipper viewFlipper = (ViewFlipper) activity
				.findViewById(ViewIds.currentFilterContentViewflipper);
		final int index = indexOfPanel(panel);
		// If the button is not in the categories list the index is -1, and ViewAnimator wraps a
		// negative index to the last child.
		viewFlipper.setDisplayedChild(index);
	}

	private int indexOfPanel(final View panel) {
		final LinearLayout categoriesGroup = (LinearLayout) activity
				.findViewById(ViewIds.categoriesList);
		int index = -1;
		for (int i = 0; i < categoriesGroup.getChildCount(); i++) {
			final View view = categoriesGroup.getChildAt(i);
			if (view.equals(panel)) {
				index = i;
				break;
			}
		}

		// Sets the headline flipper as a side effect, so any caller of indexOfPanel changes the
		// shown headline.
		setHeadlineIndex(index);

		return index;
	}

	private void setHeadlineIndex(final int index) {
		final ViewFlipper viewFlipper = (ViewFlipper) activity
				.findViewById(ViewIds.currentFilterHeadlineViewflipper);
		// Only the upper bound is checked. An index beyond the headline count leaves the headline
		// unchanged, while -1 passes and wraps to the last child.
		if (index < viewFlipper.getChildCount()) {
			viewFlipper.setDisplayedChild(index);
		}
	}

	public void setDrawerLocked(final boolean lock) {
		// Locking keeps the drawer closed against swipes; unlocking restores normal gestures.
		final int lockMode = lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
		drawerLayout.setDrawerLockMode(lockMode);
	}

	@Override
	public void drawLayer(final Canvas canvas) {
		for (final Layer layer : layers) {
			layer.drawLayer(canvas);
		}
	}

	@Override
	public boolean setVisible(final boolean active) {
		this.active = active;
		return this.active;
	}

	@Override
	public boolean isVisible() {
		return active;
	}

	public void openSearchDrawer() {
		// Posted to the UI thread so the method can be called from any thread.
		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Search");
				openDrawer();
				showSearchScreen();
			}
		});
	}

	public synchronized void closeDrawer() {
		drawerLayout.closeDrawers();
		// postInvalidate is used because it may be called off the UI thread.
		postInvalidate();
	}

	public synchronized void openDrawer() {
		drawerLayout.openDrawer(sliderMenu);
		// Unlocks after opening, so any earlier setDrawerLocked(true) is cleared whenever the
		// drawer opens.
		setDrawerLocked(false);
		postInvalidate();
	}

	public void applySearchFilter(final Type type, final String value) {
		// A search runs only when both arguments are non-null. resetFilter passes nulls, so it
		// just opens the drawer on the search screen.
		if (type != null && value != null) {
			searchScreen.searchByType(type, value);
		}
		openSearchDrawer();
	}

	public void openWatchlistDrawer() {
		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Tours");
				openDrawer();
				showWatchlist();
			}
		});
	}

	public void openFavoritesDrawer() {
		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Tours");
				openDrawer();
				showFavorites();
			}
		});
	}

	public void openSpecialOffersDrawer() {
		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Special Offers");
				openDrawer();
				showSpecialOffers();
			}
		});
	}

	public void openMainDrawer(final boolean resetFilter) {
		// A null target makes openDrawerForPoi fall back to the activity's tours POI.
		openDrawerForPoi(resetFilter, null);
	}

	public void openDrawerForPoi(final boolean resetFilter, final ObjectOfInterest targetPoi) {

		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Tours");
				openDrawer();
				if (targetPoi != null) {
					showFilteredTours(resetFilter, targetPoi);
				} else {
					showTours(resetFilter);
				}
			}
		});

	}

	public synchronized boolean isDrawerOpen() {
		// Returns false before init has bound the drawer and slider.
		return drawerLayout != null && sliderMenu != null ? drawerLayout.isDrawerOpen(sliderMenu) : false;
	}

	public void resetFilter() {
		applySearchFilter(null, null);
	}

	public SearchScreenLayout getSearchScreen() {
		return searchScreen;
	}

	/**
	 * Re-shows the current panel to rebuild its list, then refreshes all five screens, including
	 * ones whose buttons are hidden.
	 */
	public void refreshCurrentFilter() {

		if (currentView.equals(favoritesButton)) {
			showFavorites();
		} else if (currentView.equals(tourButton)) {
			// Uses false, so an already filtered tour list is kept here and only updated by
			// tourFilter.refresh() below.
			showTours(false);
		} else if (currentView.equals(specialOffersButton)) {
			showSpecialOffers();
		} else if (currentView.equals(watchlistButton)) {
			showWatchlist();
		} else if (currentView.equals(searchButton)) {
			showSearchScreen();
		}

		// These calls use the fields set by init, so they depend on init having run.
		favoritesFilter.refresh();
		tourFilter.refresh();
		specialOffersFilter.refresh();
		watchlistFilter.refresh();
		searchScreen.refreshResults();
	}

	public void showPopup(final PopupView view) {
		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (statusBarLayer != null) {
					statusBarLayer.showPopup(view);
					activity.resetOverlays().postInvalidate();
				}
			}
		});
	}

	public void clearStatusBar() {
		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (statusBarLayer != null) {
					statusBarLayer.hidePopup();
					activity.resetOverlays().postInvalidate();
				}
			}
		});
	}

	public void resetViews() {
		AppHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// init re-binds and ends on the search panel, overwriting currentView. The saved
				// value restores the user's panel and its content.
				final View currentViewPrev = currentView;
				init();
				if (currentViewPrev != null) {
					currentView = currentViewPrev;
					refreshCurrentFilter();
				}
			}
		});

	}
}
