/*
 * Maps rows of the screen table to cached ScreenProperties objects and writes them back. findById
 * returns the cached instance for an id or loads the row with one SELECT and caches it, and
 * loadAll, findByLocation and findByCategory all resolve ids through it, so repeated lookups
 * return the same instance while it stays cached. Setters change fields in memory and set the
 * dirty flag only when the value differs; save writes through RecordSaver when the object is dirty
 * or has no id, after checking the home-screen rule, the default category and a saved location.
 * ViewMode and Type translate between enum constants and the integer codes stored in the table,
 * and delete removes the screen's ElementActions before its own row.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.util.IdLoader;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScreenProperties extends DatabaseObject {
	/** the default value of the respective attribute. */
	public static final int NO_ID = -1;
	/** the default value of the respective attribute. */
	public static final double DEFAULT_ROTATION = 0.0;
	
	private static final Logger LOG = Logger.getLogger(ScreenProperties.class);
	public static final Table TABLE = new Table("screen", "screen_id_seq", ScreenProperties.Column.values(), ScreenProperties.Column.ID);
	public static final ScreenProperties.ViewMode DEFAULT_VIEW_MODE = ScreenProperties.ViewMode.SPLIT;
	/**
	 * Maps a screen id to its loaded instance; filled by loadFromDatabase and by the first save of
	 * a new screen, and cleared per entry by delete.
	 */
	private static final Map<Integer, ScreenProperties> CACHE = CadmsDB.createCache();
	private PoiCategory topologyRootCategory = null;
	private PoiCategory ooiRootCategory = null;
	private boolean dirty = false;  // whether anything has changed that has not been saved yet
	private PoiCategory defaultSelectedOoiCategory = null;
	
	
	/**
	 * Returns one entry per id in the table, each resolved through findById, so cached instances
	 * are reused and only uncached rows are queried.
	 */
	public static synchronized List<ScreenProperties> loadAll() {
		final List<ScreenProperties> result = new ArrayList<ScreenProperties>();
		for (int id : IdLoader.loadIds(TABLE))
			result.add(findById(id));
		return result;
	}
	
	public static synchronized ScreenProperties findByLocation(Location location) {
		final List<Integer> ids = IdQuery.findIds(TABLE, ScreenProperties.Column.LOCATION_ID, location.getId());
		// Exactly one screen per location is expected; zero or several matches raise a
		// RuntimeException whose message carries the count, e.g. "0 instead of 1 ...".
		if (ids.size() != 1)
			throw new RuntimeException(ids.size() + " instead of 1 screen_properties available for location id=" + location.getId());
		return findById(ids.get(0));
	}

	/**
	 * Scans all screens and returns the first whose OOI root or topology root category equals the
	 * given one, or null when none does; the category must not be null because equals is called on
	 * it.
	 */
	public static synchronized ScreenProperties findByCategory(PoiCategory category) {
		for (ScreenProperties sp : loadAll()) {
			if (category.equals(sp.getOoiRootCategory()) || category.equals(sp.getTopologyRootCategory()))
				return sp;
		}
		return null;
	}
	
	/**
	 * Finds a screen by its id. A screen is only loaded ONCE from the database.
	 * @param id  the id of a screen.
	 * @return the ScreenProperties instance or <code>null</code> if none for the given id exists.
	 */
	public static synchronized ScreenProperties findById(int id) {
		final ScreenProperties sp = CACHE.get(id);
		// A missing id is never cached, so each lookup of it queries the database again and logs
		// another error.
		return (sp == null) ? loadFromDatabase(id) : sp;
	}
	
	private static synchronized ScreenProperties loadFromDatabase(int id) {
		ResultSet rs = null;
		PreparedStatement st = null;
		try {
			String sql = "SELECT name, location_id, topology_root_category_id, " +
			"ooi_root_category_id, default_selected_ooi_category_id, " +
			"type, home_screen, zoom_allowed, scroll_allowed, allowed_view_modes, " +
			"default_view_mode, background_color, default_rotation" +
			" FROM screen WHERE id = ?";
			
			st = CadmsDB.getInstance().prepare(sql);
			st.setInt(1, id);
			rs = st.executeQuery();
			final ScreenProperties result;
			if (rs.next()) {
				final String name = rs.getString("name");
				final int locationId = rs.getInt("location_id");
				
				// Category ids are resolved right away through PoiCategory.findById, while the
				// location is kept only as locationId and loaded later by getLocation.
				final PoiCategory topologyRootCategory = PoiCategory.findById(rs.getInt("topology_root_category_id"));
				final PoiCategory ooiRootCategory = PoiCategory.findById(rs.getInt("ooi_root_category_id"));
				final PoiCategory defaultSelectedOoiCategory = PoiCategory.findById(rs.getInt("default_selected_ooi_category_id"));
				
				// An unknown type code makes fromDbValue throw IllegalArgumentException, which is
				// not caught here.
				final ScreenProperties.Type type = ScreenProperties.Type.fromDbValue(rs.getInt("type"));
				final boolean homeScreen = rs.getBoolean("home_screen");
				final boolean zoomAllowed = rs.getBoolean("zoom_allowed");
				final boolean scrollAllowed = rs.getBoolean("scroll_allowed");
				final EnumSet<ScreenProperties.ViewMode> allowedViewModes = ScreenProperties.ViewMode.decodeViewModes(rs.getInt("allowed_view_modes"));
				// default_view_mode must hold exactly one bit (2 gives LIST), while
				// allowed_view_modes may combine bits (5 gives SPLIT and FULL_IMAGE).
				final ScreenProperties.ViewMode defaultViewMode = ScreenProperties.ViewMode.fromBitMask(rs.getInt("default_view_mode"));
				final int backgroundColor = rs.getInt("background_color");
				final double defaultRotation = rs.getDouble("default_rotation");
				result = new ScreenProperties(
						id, name, topologyRootCategory, 
						ooiRootCategory, defaultSelectedOoiCategory, type,
						homeScreen, zoomAllowed, scrollAllowed, 
						allowedViewModes, defaultViewMode, 
						backgroundColor, null, locationId, defaultRotation
						);
				// Cached only after the object is fully built, so later findById calls for this id
				// return this instance.
				CACHE.put(result.getId(), result);
			} else {
				// No row means no screen: the error is logged, null is returned and nothing is
				// cached.
				LOG.error("no screen entry exists with id = " + id);
				result = null;
			}
			return result;
		} catch (SQLException e) {
			LOG.error("could not load from additional_info item id=" + id, e);
			// SQL errors are logged and rethrown unchecked as SqlLoadingException.
			throw new SqlLoadingException(e);
		} finally {
			// Runs on every path, including the null return and the exception.
			CadmsDB.getInstance().closeQuietly(rs, st);
		}
	}
	
	/**
	 * Sets the home flag and, when turning it on, clears it on any other screen that has it,
	 * returning that former home screen or null. The cleared screen changes only in memory and is
	 * marked dirty, so it must be saved as well; setting the value already held changes nothing
	 * and returns null.
	 */
	public synchronized ScreenProperties setHomeScreen(boolean home) {
		ScreenProperties alreadyHomeScreen = null;
		if (homeScreen != home) {
			dirty = true;
			if (home) {
				// Iterates over a copy; the recursive call passes false and so never enters this
				// loop again, and the assert expects at most one other home screen.
				for (ScreenProperties screen : new HashSet<ScreenProperties>(loadAll())) {
					if (screen.isHomeScreen() && !screen.equals(this)) {
						assert alreadyHomeScreen == null;
						alreadyHomeScreen = screen;
						screen.setHomeScreen(false);
					}
				}
			}
		} 
		this.homeScreen = home;
		return alreadyHomeScreen;
	}
	
	/**
	 * Shared by loading and creating: loaded screens come with an id and locationId but no
	 * Location, new ones with a Location but no id. The allowed view modes are copied, and a null
	 * set stays null.
	 */
	private ScreenProperties(Integer id, String name, PoiCategory topologyRootCategory, 
			PoiCategory ooiRootCategory, PoiCategory defaultSelectedOoiCategory, 
			ScreenProperties.Type type, boolean homeScreen, 
			boolean zoomAllowed, boolean scrollAllowed, EnumSet<ScreenProperties.ViewMode> allowedViewModes, 
			ScreenProperties.ViewMode defaultViewMode, int backgroundColor, Location location, Integer locationId, 
			double defaultRotation) {
		assert location != null || locationId != null; 
		assert name != null;
		assert type != null;
		this.screenId = id;
		this.name = name;
		this.topologyRootCategory = topologyRootCategory;
		this.ooiRootCategory = ooiRootCategory;
		this.defaultSelectedOoiCategory = defaultSelectedOoiCategory;
		this.type = type;
		this.homeScreen = homeScreen;
		this.zoomAllowed = zoomAllowed;
		this.scrollAllowed = scrollAllowed;
		this.allowedViewModes = (allowedViewModes != null) ? EnumSet.copyOf(allowedViewModes) : null;
		this.defaultViewMode = defaultViewMode;
		this.backgroundColor = backgroundColor;
		this.location = location;
		this.locationId = locationId;
		this.defaultRotation = defaultRotation;
	}
	
	public ScreenProperties(String name, ScreenProperties.Type type) {
		// Defaults for a new screen: no categories, not the home screen, zoom and scroll allowed,
		// every view mode allowed with SPLIT as default, and background color NO_ID.
		this(name, null, null, null, type, false, true, true, EnumSet.allOf(ScreenProperties.ViewMode.class), DEFAULT_VIEW_MODE, NO_ID, null);
	}

	public ScreenProperties(String name, PoiCategory topologyRootCategory, 
			PoiCategory ooiRootCategory, PoiCategory defaultSelectedOoiCategory, ScreenProperties.Type type, boolean homeScreen, 
			boolean zoomAllowed, boolean scrollAllowed, EnumSet<ScreenProperties.ViewMode> allowedViewModes, 
			ScreenProperties.ViewMode defaultViewMode, int backgroundColor, Location location) {
		// A new screen has no id until its first save and starts at DEFAULT_ROTATION.
		this(null, name, topologyRootCategory, ooiRootCategory, defaultSelectedOoiCategory, 
				type, homeScreen, zoomAllowed, scrollAllowed, 
				allowedViewModes, defaultViewMode, backgroundColor, location, null, DEFAULT_ROTATION);
	}
	
	/* members */
	private Integer screenId;
	private String name;
	private ScreenProperties.Type type;
	private boolean homeScreen;
	private boolean zoomAllowed;
	private boolean scrollAllowed;
	private EnumSet<ScreenProperties.ViewMode> allowedViewModes;
	private ScreenProperties.ViewMode defaultViewMode;
	private int backgroundColor;
	private Location location;  // may be <code>null</code>
	private Integer locationId; // id of the location, resolved lazily by getLocation()
	private double defaultRotation;
	
	@Override
	public Integer getId() {
		return screenId;
	}
	@Override
	public Table getTable() {
		return TABLE;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		// Comparing before assigning keeps dirty false when the same name is set again; the new
		// name must not be null because equals is called on it.
		if (!name.equals(this.name))
			dirty = true;
		this.name = name;
	}
	public Location getLocation() {
		// Loaded screens hold only locationId, so the Location is fetched on first access and
		// kept.
		if (location == null && locationId != null)
			location = Location.getById(locationId);
		return location;
	}
	public void setLocation(Location location) {
		// Marks dirty when exactly one of old and new is null, or when both exist and differ; null
		// replaced by null leaves dirty as it was. getLocation is used so a location not yet
		// loaded is compared too.
		final boolean noLocation = (getLocation() == null);
		if ((noLocation != (location == null)) || 
				(!noLocation && !this.location.equals(location)))
			dirty = true;
		this.location = location;
	}
	public ScreenProperties.Type getType() {
		return type;
	}
	public void setType(ScreenProperties.Type type) {
		if (this.type != type)
			dirty = true;
		this.type = type;
	}
	public boolean isHomeScreen() {
		return homeScreen;
	}
	public boolean isZoomAllowed() {
		return zoomAllowed;
	}
	public void setZoomAllowed(boolean zoomAllowed) {
		if (this.zoomAllowed != zoomAllowed)
			dirty = true;
		this.zoomAllowed = zoomAllowed;
	}
	public boolean isScrollAllowed() {
		return scrollAllowed;
	}
	public void setScrollAllowed(boolean scrollAllowed) {
		if (this.scrollAllowed != scrollAllowed)
			dirty = true;
		this.scrollAllowed = scrollAllowed;
	}
	public EnumSet<ScreenProperties.ViewMode> getAllowedViewModes() {
		return allowedViewModes;
	}
	public void setAllowedViewModes(EnumSet<ScreenProperties.ViewMode> allowedViewModes) {
		// Compared as sets through mutual containsAll, so {LIST, SPLIT} replacing {SPLIT, LIST} is
		// no change; the given set itself is stored, not a copy.
		if (!this.allowedViewModes.containsAll(allowedViewModes) || 
				!allowedViewModes.containsAll(this.allowedViewModes))
				dirty = true;
		this.allowedViewModes = allowedViewModes;
	}
	
	public ScreenProperties.ViewMode getDefaultViewMode() {
		return defaultViewMode;
	}
	
	public void setDefaultViewMode(ScreenProperties.ViewMode defaultViewMode) {
		if (this.defaultViewMode != defaultViewMode)
			dirty = true;
		this.defaultViewMode = defaultViewMode;
	}
	public int getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(int backgroundColor) {
		if (this.backgroundColor != backgroundColor)
			dirty = true;
		this.backgroundColor = backgroundColor;
	}
	
	public double getDefaultRotation() {
		return defaultRotation;
	}
	public void setDefaultRotation(double defaultRotation) {
		if (this.defaultRotation != defaultRotation)
			dirty = true;
		this.defaultRotation = defaultRotation;
	}

	public PoiCategory getDefaultSelectedOoiCategory() {
		return defaultSelectedOoiCategory;
	}
	
	public PoiCategory setDefaultSelectedOoiCategory(PoiCategory category) {
		final PoiCategory oldCategory = getDefaultSelectedOoiCategory();
		// A null old value always marks dirty, even when null is set again; the previous category
		// is returned to the caller.
		if (oldCategory == null || !oldCategory.equals(category))
			dirty = true;
		this.defaultSelectedOoiCategory = category;
		return oldCategory;
	}
	
	public PoiCategory getTopologyRootCategory() {
		return topologyRootCategory;
	}

	public PoiCategory setTopologyRootCategory(PoiCategory category) {
		final PoiCategory oldCategory = getTopologyRootCategory();
		// Same rule as setDefaultSelectedOoiCategory: a null old value always counts as a change.
		if (oldCategory == null || !oldCategory.equals(category))
			dirty = true;
		this.topologyRootCategory = category;
		return oldCategory;
	}
	
	public PoiCategory getOoiRootCategory() {
		return ooiRootCategory;
	}

	public PoiCategory setOoiRootCategory(PoiCategory category) {
		final PoiCategory oldCategory = getOoiRootCategory();
		// Same rule as setDefaultSelectedOoiCategory: a null old value always counts as a change.
		if (oldCategory == null || !oldCategory.equals(category))
			dirty = true;
		this.ooiRootCategory = category;
		return oldCategory;
	}

	@Override
	public final boolean save() {
		// A saved, unchanged screen returns true without touching the database; anything else is
		// validated and then written.
		final boolean up2date = (!dirty && screenId != null);
		boolean success = up2date;
		if (!up2date) {
			// Each check runs even after an earlier one fails, so every problem is logged before
			// false is returned.
			success = validateHomeScreen(true);
			if (getDefaultSelectedOoiCategory() == null) {
				LOG.error("save failed: no default category set.");
				success = false;
			}
			// Fails without a location, or with a location that has not been saved yet.
			if (getLocation() == null) {
				LOG.error("save failed: no location set.");
				success = false;
			} else if (getLocation().getId() == null) {
				LOG.error("the Location instance has not been saved yet.");
				success = false;
			}
			if (success) {
				// Category columns receive the PoiCategory objects, the view mode columns their
				// bit masks and the type column its dbVal.
				final RecordSaver rs = new RecordSaver(this);
				rs.setValue(ScreenProperties.Column.NAME, name);
				rs.setValue(ScreenProperties.Column.LOCATION_ID, location.getId());
				rs.setValue(ScreenProperties.Column.TOPOLOGY_ROOT_CATEGORY_ID, getTopologyRootCategory());
				rs.setValue(ScreenProperties.Column.OOI_ROOT_CATEGORY_ID, getOoiRootCategory());
				rs.setValue(ScreenProperties.Column.TYPE, type.dbVal);
				rs.setValue(ScreenProperties.Column.HOME_SCREEN, homeScreen);
				rs.setValue(ScreenProperties.Column.ZOOM_ALLOWED, zoomAllowed);
				rs.setValue(ScreenProperties.Column.SCROLL_ALLOWED, scrollAllowed);
				rs.setValue(ScreenProperties.Column.ALLOWED_VIEW_MODES, encodeViewModes(allowedViewModes));
				rs.setValue(ScreenProperties.Column.DEFAULT_VIEW_MODE, defaultViewMode.bitMask);
				rs.setValue(ScreenProperties.Column.BACKGROUND_COLOR, backgroundColor);
				rs.setValue(ScreenProperties.Column.DEFAULT_SELECTED_OOI_CATEGORY_ID, getDefaultSelectedOoiCategory());
				rs.setValue(ScreenProperties.Column.DEFAULT_ROTATION, defaultRotation);
				// For a new screen the returned id becomes screenId and the instance is cached, so
				// findById finds it without a reload; for an existing screen the id must stay the
				// same.
				final Integer newScreenId = rs.saveWithColumns(ScreenProperties.Column.LOCATION_ID);
				if (screenId == null) {
					screenId = newScreenId;
					CACHE.put(screenId, this);
				} else {
					assert newScreenId.equals(screenId);
				}
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Checks the single-home-screen rule over all saved screens: more than one home screen fails,
	 * and none fails unless this screen is marked home, so a new home screen passes while no saved
	 * one is home. The error is logged only when println is true.
	 */
	private boolean validateHomeScreen(boolean println) {
		final List<ScreenProperties> all = loadAll();
		final List<ScreenProperties> homeScreens = new ArrayList<ScreenProperties>();
		for (ScreenProperties sp : all) {
			if (sp.isHomeScreen())
				homeScreens.add(sp);
		}
		final String error;
		if (homeScreens.size() > 1)
			error = "multiple home screens are not allowed!";
		else if (homeScreens.isEmpty() && !homeScreen)
				error = "no home screen exists";
		else
			error = null;
		if (error != null && println)
			LOG.error(error);
		return (error == null);
	}
	
	/** Encodes the given view modes; an empty set is encoded as the default view mode. */
	private static int encodeViewModes(EnumSet<ScreenProperties.ViewMode> viewModes) {
		// {SPLIT, FULL_IMAGE} gives 0x1 | 0x4 = 5; an empty set gives SPLIT's 1 instead of the
		// exception that ViewMode.encodeViewModes would throw.
		return (viewModes.size() > 0) ? ScreenProperties.ViewMode.encodeViewModes(viewModes) : DEFAULT_VIEW_MODE.bitMask;
	}
	
	@Override
	public boolean delete() {
		// An object without an id counts as already deleted and returns true.
		final boolean alreadyDeleted = (screenId == null);
		boolean success = alreadyDeleted;
		if (!alreadyDeleted) {
			// a home screen may only be deleted if it is the only screen left
			boolean confirmed = !homeScreen;
			if (!confirmed) {
				final List<ScreenProperties> all = loadAll();
				// The identity check accepts only this very instance, as cached by findById.
				confirmed = all.isEmpty() || (all.size() == 1 && all.get(0) == this);
			}
			if (confirmed) {
				success = true;
				// The screen's ElementActions are deleted before its row, and the result is true
				// only if both steps succeed.
				final List<ElementAction> actions = ElementAction.getByScreen(this);
				final boolean childrenDeleted = ElementAction.deleteAll(actions, true);
				success = RecordDeleter.deleteItem(this) && childrenDeleted;
				// The cache entry, id and categories are cleared even if a delete step failed, so
				// the object looks unsaved afterwards.
				CACHE.remove(screenId);
				screenId = null;
				topologyRootCategory = null;
				ooiRootCategory = null;
				defaultSelectedOoiCategory = null;
			}
		}
		return success;
	}

	/** ViewMode identifies the various screen views */
	public enum ViewMode {
		SPLIT(0x1),
		LIST(0x2),
		FULL_IMAGE(0x4);
		/** contains either 0x1, 0x2, 0x4 */
		final int bitMask;
		private ViewMode(int bitMask) {
			this.bitMask = bitMask;
		}
		/**
		 * Collects every mode whose bit is set and ignores other bits: 6 gives {LIST, FULL_IMAGE},
		 * and 0 gives an empty set.
		 */
		public static EnumSet<ViewMode> decodeViewModes(int bitmask) {
			final EnumSet<ViewMode> viewModes = EnumSet.noneOf(ViewMode.class);
			for (ViewMode modeI : values()) {
				if ((bitmask & modeI.bitMask) != 0) 
					viewModes.add(modeI);
			}
			return viewModes;
		}
	
		public static int encodeViewModes(EnumSet<ViewMode> viewModes) {
			// ORs the bits of all modes, so {SPLIT, LIST} gives 3; an empty set is refused rather
			// than encoded as 0.
			if (viewModes.isEmpty())
				throw new IllegalStateException("empty set of ViewMode cannot be encoded");
			int all = 0;
			for (ViewMode mode : viewModes)
				all |= mode.bitMask;
			return all;
		}
		/** Returns the view mode with the given bit mask.
		 * @param value the bit mask, one of 0x1, 0x2, 0x4
		 * @return the respective view mode */
		public static ViewMode fromBitMask(int value) {
			// Accepts only a single bit: 4 gives FULL_IMAGE, while a combination such as 3 throws.
			for (ViewMode mode : values())
				if (value == mode.bitMask)
					return mode;
			throw new IllegalArgumentException("unknown ViewMode key: " + value);
		}
		/**
		 * @param viewMode 
		 * @return the bit mask of the respective value */
		public static int toBitMask(ViewMode viewMode) {
			return viewMode.bitMask;
		}
	}

	/**
	 * identifying the mode of the display.
	 */
	public enum Type {
		GEO(0),        // the screen shows a map
		DESIGN(1),     // the screen is a designed screen
		CHECKLIST(2);  // the screen shows a checklist
		final int dbVal;
		private Type(int dbVal) {
			this.dbVal = dbVal;
		}
		public static Type fromDbValue(int dbVal) {
			// dbVal is the integer kept in the type column; any code other than 0, 1 and 2 throws.
			for (Type type : values()) {
				if (type.dbVal == dbVal)
					return type;
			}
			throw new IllegalArgumentException("unknown database key: " + dbVal);
		}
	}

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        /**
         * ID is the key column handed to TABLE; each constant carries the column type that getType
         * reports.
         */
        ID(Type.INTEGER),
        NAME(Type.VARCHAR),
        LOCATION_ID(Type.INTEGER),
        TYPE(Type.INTEGER),
        HOME_SCREEN(Type.BOOLEAN),
        SCROLL_ALLOWED(Type.BOOLEAN),
        ZOOM_ALLOWED(Type.BOOLEAN),
        DEFAULT_ROTATION(Type.DOUBLE),
        BACKGROUND_COLOR(Type.INTEGER),
        DEFAULT_VIEW_MODE(Type.INTEGER),
        ALLOWED_VIEW_MODES(Type.INTEGER),
        OOI_ROOT_CATEGORY_ID(Type.ITEM_REF),
        TOPOLOGY_ROOT_CATEGORY_ID(Type.ITEM_REF),
        DEFAULT_SELECTED_OOI_CATEGORY_ID(Type.ITEM_REF);

        private final Type type;

        private Column(final Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public Table getTable() {
            return null;
        }
    }
}
