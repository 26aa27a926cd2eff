package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A screen element represents the placement of a POI on a static screen layout.
 * 
 * 
 */
public class ScreenElement extends DatabaseObject implements PoiRelatedItem {

	public static final boolean enabled = false;
	public static final boolean disabled = false;
	public static final boolean strict = (ScreenElement.enabled && false);
	public static final boolean verbose = (ScreenElement.enabled && false);
	private static final Logger logger = Logger.getLogger(ScreenElement.class);
	public static final Table table = new Table("screen_element", "screen_element_id_seq", ScreenElement.Column
			.values(), ScreenElement.Column.ID);

	// keep only one instance per ID
	private static final Map<Integer, ScreenElement> instances = CadmsDB.createCache();

	private List<ElementPlacement> placements;

	private Integer poiId, categoryId, areaBorderColor, areaFillColor;

	private POI poi;
	private PoiCategory category;

	private Integer elementId, shortClickActionId, longClickActionId;

	private ElementAction shortClickAction;
	private ElementAction longClickAction;

	private boolean alwaysVisible = false, hideIconOnScreen = false, hideTextOnScreen = false, iconFillsArea = false;

	private final List<ElementAction> actionsToDelete = new ArrayList<ElementAction>();
	private final HashSet<ElementPlacement> placementsToDelete = new HashSet<ElementPlacement>();

	private final ScreenProperties screenProperties;

	private boolean dirty;

	/**
	 * General method, to create an instance out of all given parameters.
	 * 
	 * @param element_id
	 *            The database id or null, depending if the element is already inserted or not.
	 * @param poi_id
	 *            The POI-id which should refer to a loadable POI instance, or null if the POI is provided by a POI
	 *            instance.
	 * @param category_id
	 *            The category-id which should refer to a loadable category instance, or null if the category is
	 *            provided by a category instance.
	 * @param screenProperties
	 *            The screen properties which hold screen settings related to this element.
	 * @param short_click_action_id
	 *            The action-id which should refer to a loadable element action, or null for no short click action at
	 *            all.
	 * @param long_click_action_id
	 *            The action-id which should refer to a loadable element action, or null for no long click action at
	 *            all.
	 */
	private ScreenElement(final Integer element_id, final Integer poi_id, final Integer category_id,
			final ScreenProperties screenProperties, final Integer short_click_action_id,
			final Integer long_click_action_id) {
		super();
		this.elementId = element_id;
		this.screenProperties = screenProperties;
		this.shortClickActionId = short_click_action_id;
		this.longClickActionId = long_click_action_id;
		// A freshly built instance is clean; the id-based lookups run lazily in the getters.
		this.dirty = false;
		init(poi_id, null, category_id, null);
	}

	/**
	 * Creates a new ScreenElement instance for the given POI and Screen Configuration which is not saved yet. The
	 * element will get a database-id once saved to the database.
	 * 
	 * @param poi
	 *            The POI to use for this element. Must not be null.
	 * @param cat
	 *            The category to use for this element. May be null.
	 * @param screenProperties
	 *            The screen properties to use for this element.
	 */
	public ScreenElement(final POI poi, final PoiCategory cat, final ScreenProperties screenProperties) {
		super();
		this.screenProperties = screenProperties;
		// No element id yet, so save always inserts this element on its first call.
		this.dirty = false;
		init(null, poi, null, cat);
	}

	private void init(final Integer poi_id, final POI poi, final Integer categoryId, final PoiCategory cat) {
		// Exactly one of poi_id and poi must be given. Both set or both null makes the XOR 0: (0 ^
		// 0) or (1 ^ 1).
		assert (((poi != null) ? 0 : 1) ^ ((poi_id == null) ? 1 : 0)) != 0;
		// The category may come as an id or as an instance, but not both. Both null means no
		// category.
		assert ((categoryId == null) || (cat == null));
		this.poiId = poi_id;
		this.poi = poi;
		this.categoryId = categoryId;
		this.category = cat;
	}

	/**
	 * @see DatabaseObject#getTable()
	 */
	@Override
	public Table getTable() {
		return ScreenElement.table;
	}

	/**
	 * @see DatabaseObject#getId()
	 */
	@Override
	public Integer getId() {
		return this.elementId;
	}

	/**
	 * @see PoiRelatedItem#setPoi(POI)
	 */
	@Override
	public void setPoi(final POI poi) {
		// Throws if the given POI differs from the one this element already refers to, so setPoi
		// can only swap in an equal POI instance.
		PoiRelatedItem.ImmutablePoiException.checkSamePoi(poi, this);
		this.poi = poi;
		this.dirty = true;
	}

	/**
	 * Returns a string representation of this ScreenElement instance. This is not a comprehensive list of all values.
	 * 
	 * @return A string representing this instance in general (excludes the element placements).
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ScreenElement: ID=");
		builder.append(getId()).append(" ooiCategory=").append(getCategory());
		builder.append(" screen=").append(getScreenProperties()).append(" poi=").append(getPoi());
		return builder.toString();
	}

	/**
	 * Returns the POI this element refers to. If the id for this POI was given in the constructor, this method loads
	 * the POI at the first call which may be slow if the POI itself is not already cached.
	 * 
	 * @see POI#findById(int)
	 * @return The POI for this element.
	 */
	@Override
	public POI getPoi() {
		// Lazy load from the id. Once a POI instance is set, the id is no longer consulted until
		// save refreshes it.
		if ((this.poi == null) && (this.poiId != null)) {
			this.poi = POI.findById(this.poiId);
		}
		return this.poi;
	}

	/**
	 * Gets the POI category this element refers to. If the id for this category was given in the constructor, this
	 * method loads the category at the first call which may be slow if the category itself is not already cached. If
	 * the category is set to null explicitly, this method returns null.
	 * 
	 * @return The POI category for this element. The result may be null.
	 */
	public PoiCategory getCategory() {
		if ((this.category == null) && (this.categoryId != null)) {
			this.category = PoiCategory.findById(this.categoryId);
		}
		return this.category;
	}

	/**
	 * Sets a new category for this element. It is checked against the current category and, if it has changed, this
	 * instance is marked to be saved. The previous category is returned then or null.
	 * 
	 * @param cat
	 *            The non-null category to set for this element.
	 * @return The old category if the category has changed, null otherwise. The result may be null.
	 */
	public PoiCategory setCategory(final PoiCategory cat) {
		// The old value is returned only when the category actually changed; an unchanged category
		// yields null.
		PoiCategory res = getCategory();
		// The check is by reference, so an equal but distinct category instance still marks the
		// element dirty.
		if (res != cat) {
			assert ((cat != null) && (!cat.equals(res))) || ((res != null) && (!res.equals(res)));
			this.category = cat;
			this.dirty = true;
		} else {
			res = null;
		}
		return res;
	}

	/**
	 * Gets the screen properties this element refers to.
	 * 
	 * @return The screen properties for this element.
	 */
	public ScreenProperties getScreenProperties() {
		return this.screenProperties;
	}

	/**
	 * Gets the action to perform when this element is clicked shortly. If the id for this action was given in the
	 * constructor, this method loads the action at the first call which may be slow if the action itself is not already
	 * cached.
	 * 
	 * @return The short click action for this element. The result may be null.
	 */
	public ElementAction getShortClickAction() {
		loadActions();
		return this.shortClickAction;
	}

	/**
	 * Sets the action to perform when this element is clicked shortly. Note that the old set action is marked to be
	 * deleted when saving.
	 * 
	 * @param shortClickAction
	 *            The short click action to set for this element or null for none.
	 */
	public void setShortClickAction(final ElementAction shortClickAction) {
		final ElementAction old = getShortClickAction();
		// Setting an equal action is a no-op. A change queues the old action for deletion on the
		// next save.
		if ((old != shortClickAction) && ((old == null) || (!old.equals(shortClickAction)))) {
			this.shortClickAction = shortClickAction;
			this.dirty = true;
			if (old != null) {
				this.actionsToDelete.add(old);
				// The id must be cleared, or loadActions would reload the replaced action from its
				// id whenever the new value is null.
				this.shortClickActionId = null;
			}
		}
	}

	/**
	 * Gets the action to perform when this element is clicked for a long time. If the id for this action was given in
	 * the constructor, this method loads the action at the first call which may be slow if the action itself is not
	 * already cached.
	 * 
	 * @return The long click action for this element. The result may be null.
	 */
	public ElementAction getLongClickAction() {
		loadActions();
		return this.longClickAction;
	}

	/**
	 * Sets the action to perform when this element is clicked for a long time. Note that the old set action is marked to
	 * be deleted when saving.
	 * 
	 * @param longClickAction
	 *            The long click action to set for this element or null for none.
	 */
	public void setLongClickAction(final ElementAction longClickAction) {
		final ElementAction old = getLongClickAction();
		if ((old != longClickAction) && ((old == null) || (!old.equals(longClickAction)))) {
			this.longClickAction = longClickAction;
			this.dirty = true;
			if (old != null) {
				this.actionsToDelete.add(old);
				// As with the short click action, clearing the id keeps loadActions from reviving
				// the replaced action.
				this.longClickActionId = null;
			}
		}
	}

	/**
	 * Makes sure the last known action ids are referring to valid actions.
	 */
	private void loadActions() {
		// Resolves an action only when no instance is held but an id is known. An explicitly set
		// null stays null once its id is cleared.
		if ((this.shortClickAction == null) && (this.shortClickActionId != null)) {
			this.shortClickAction = ElementAction.getById(this.shortClickActionId);
		}
		if ((this.longClickAction == null) && (this.longClickActionId != null)) {
			this.longClickAction = ElementAction.getById(this.longClickActionId);
		}
	}

	/**
	 * If true, ignores the standard visibility settings in the screen properties for this element and always shows the
	 * underlying POI data (icon, text, etc.) on the screen layout. The initial state is false.
	 * 
	 * @return If the POI-information is always shown on the screen layout.
	 */
	public boolean isAlwaysVisible() {
		return this.alwaysVisible;
	}

	/**
	 * Sets whether the POI-information should always be shown on the screen layout without any option to change it. If
	 * true, ignores the standard visibility settings in the screen properties of this element.
	 * 
	 * @param alwaysVisible
	 *            If the POI-information is always shown on the screen layout.
	 */
	public void setAlwaysVisible(final boolean alwaysVisible) {
		// Dirty is sticky: setting a value back does not clear it, only a successful save does.
		this.dirty = this.dirty || (this.alwaysVisible != alwaysVisible);
		this.alwaysVisible = alwaysVisible;
	}

	/**
	 * The color of the border if the POI has area coordinates. The color is stored as an rgb-value in integer format.
	 * The initial value is null.
	 * 
	 * @return The color of the border if the POI has area coordinates or null if not set.
	 */
	public Integer getAreaBorderColor() {
		return this.areaBorderColor;
	}

	/**
	 * Sets the color of the border if the POI has area coordinates. The color is stored as an rgb-value in integer
	 * format.
	 * 
	 * @param area_border_color
	 *            The color of the border if the POI has area coordinates or null for no color.
	 */
	public void setAreaBorderColor(final Integer area_border_color) {
		// A change is either a reference change where the new value is null, or a value change by
		// equals. For example, old 5 and new 5 in distinct boxes is not a change, old 5 and new
		// null is, and old null and new 5 is.
		final boolean is_dirty = (this.areaBorderColor != area_border_color)
				&& ((area_border_color == null) || (!area_border_color.equals(this.areaBorderColor)));
		this.dirty = this.dirty || is_dirty;
		this.areaBorderColor = area_border_color;
	}

	/**
	 * The color to fill the area with if the POI has area coordinates. The color is stored as an rgb-value in integer
	 * format. The initial value is null.
	 * 
	 * @return The color to fill the area with if the POI has area coordinates or null if not set.
	 */
	public Integer getAreaFillColor() {
		return this.areaFillColor;
	}

	/**
	 * Sets The color to fill the area with if the POI has area coordinates. The color is stored as an rgb-value in
	 * integer format.
	 * 
	 * @param area_fill_color
	 *            The color to fill the area with if the POI has area coordinates or null for no color.
	 */
	public void setAreaFillColor(final Integer area_fill_color) {
		// Same change rule as setAreaBorderColor: boxed Integers are compared by value, and null
		// differs from any value.
		final boolean is_dirty = (this.areaFillColor != area_fill_color)
				&& ((area_fill_color == null) || (!area_fill_color.equals(this.areaFillColor)));
		this.dirty = this.dirty || is_dirty;
		this.areaFillColor = area_fill_color;
	}

	/**
	 * If true, ignores the standard visibility settings in the screen properties for this element and always hides the
	 * POI data, i.e., the icon, on the screen layout. The category visibility settings are unaffected by this setting.
	 * The initial state is false.
	 * 
	 * @return If the POI-information is never shown if isAlwaysVisible() is false.
	 */
	public boolean isHideIconOnScreen() {
		return this.hideIconOnScreen;
	}

	/**
	 * Sets whether the POI-information should never be shown on the screen layout if isAlwaysVisible() is false. The
	 * category visibility settings are unaffected by this setting.
	 * 
	 * @param hide_icon_on_screen
	 *            If the POI-information is never shown if isAlwaysVisible() is false.
	 */
	public void setHideIconOnScreen(final boolean hide_icon_on_screen) {
		this.dirty = this.dirty || (this.hideIconOnScreen != hide_icon_on_screen);
		this.hideIconOnScreen = hide_icon_on_screen;
	}

	/**
	 * If true, ignores the standard visibility settings in the screen properties for this element and always hides the
	 * POI data, i.e., the text, on the screen layout. The category visibility settings are unaffected by this setting.
	 * The initial state is false.
	 * 
	 * @return If the POI-information is never shown if isAlwaysVisible() is false.
	 */
	public boolean isHideTextOnScreen() {
		return this.hideTextOnScreen;
	}

	/**
	 * Sets whether the POI-information should never be shown on the screen layout if isAlwaysVisible() is false. The
	 * category visibility settings are unaffected by this setting.
	 * 
	 * @param hide_text_on_screen
	 *            If the POI-information is never shown if isAlwaysVisible() is false.
	 */
	public void setHideTextOnScreen(final boolean hide_text_on_screen) {
		this.dirty = this.dirty || (this.hideTextOnScreen != hide_text_on_screen);
		this.hideTextOnScreen = hide_text_on_screen;
	}

	/**
	 * Gets whether the icon fills the given area for this POI. This value is only used, if the POI has an area coverage.
	 * 
	 * @return if the icon fills the given area for this POI.
	 */
	public boolean isIconFillsArea() {
		return this.iconFillsArea;
	}

	/**
	 * Sets whether the icon fills the given area for this POI. This value is only used, if the POI has an area coverage.
	 * 
	 * @param icon_fills_area
	 *            if the icon fills the given area for this POI.
	 */
	public void setIconFillsArea(final boolean icon_fills_area) {
		this.dirty = this.dirty || (this.iconFillsArea != icon_fills_area);
		this.iconFillsArea = icon_fills_area;
	}

	/**
	 * Gets all categories of all element placements for this element.
	 * 
	 * @return The list of categories this element is displayed on the screen. The result is not null but may be empty.
	 */
	public List<PoiCategory> getCategories() {
		// One entry per placement, in placement order; the same category may appear more than
		// once.
		final List<PoiCategory> res = new ArrayList<PoiCategory>();
		for (final ElementPlacement p : getPlacements()) {
			res.add(p.getCategory());
		}
		return res;
	}

	/**
	 * Gets the placements of this element for all categories this element is displayed. The list should not be changed
	 * and the placements themself are not cloned. For adding a new placement, use the method
	 * addPlacement(ElementPlacement placement). For removing a placement, use the method
	 * removePlacement(ElementPlacement placement). On first call of this method, the maybe exisiting database entries
	 * are loaded for this element.
	 * 
	 * @return The (non-null) list of all placements for this element.
	 */
	public List<ElementPlacement> getPlacements() {
		loadPlacements();
		return this.placements;
	}

	/**
	 * Adds a complete new element placement for this element and marks it to be saved when saving this instance.
	 * 
	 * @param placement
	 *            The (non-null) element placement to set.
	 */
	public void addPlacement(final ElementPlacement placement) {
		loadPlacements();
		// A placement already present is ignored, so adding it twice does not mark the element
		// dirty.
		if (!this.placements.contains(placement)) {
			this.placements.add(placement);
			placement.setScreenElement(this);
			// Re-adding a placement removed earlier cancels its pending deletion.
			this.placementsToDelete.remove(placement);
			this.dirty = true;
		}
	}

	/**
	 * Removes the given element placement, if any, from that element. If a element placement is removed, it is marked
	 * to be deleted when saving this instance. On first call of this method, the maybe exisiting database entries are
	 * loaded for this element.
	 * 
	 * @param placement
	 *            The placement for this element to remove.
	 * @return If the placement was removed.
	 */
	public boolean removePlacement(final ElementPlacement placement) {
		loadPlacements();
		// Only a placement actually held is queued for deletion; unknown placements leave the
		// element unchanged.
		final boolean res = this.placements.remove(placement);
		if (res) {
			this.placementsToDelete.add(placement);
			this.dirty = true;
		}
		return res;
	}

	/**
	 * Loads the element placements for this element as they are currently stored in the database.
	 */
	private synchronized void loadPlacements() {
		// Loaded at most once per instance. An unsaved element (null id) starts with an empty list
		// because it cannot have stored placements yet.
		if (this.placements == null) {
			this.placements = new ArrayList<ElementPlacement>();
			if (this.elementId != null) {
				this.placements.addAll(ElementPlacement.findByScreenElement(this));
			}
		}
	}

	/**
	 * Gets a ScreenElement for the specified database ID.
	 * 
	 * @param id
	 *            The id to search for.
	 * @return The ScreenElement instance with the specified database ID or null if no ScreenElement has the specified
	 *         ID.
	 */
	public static synchronized ScreenElement getById(final int id) {
		// The cache is checked first so every caller shares the single instance per id. Only a
		// miss reaches the database.
		ScreenElement res = ScreenElement.instances.get(id);
		if (res == null) {
			res = ScreenElement.loadById(id);
		}
		return res;
	}

	private static synchronized ScreenElement loadById(final int id) {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ScreenElement res = null;
		try {
			stmt = CadmsDB.getInstance().prepare("SELECT * FROM screen_element WHERE id = ?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// No matching row leaves res null, which getById passes on to the caller.
				res = createAndPutInstance(id, rs);
			}
		} catch (final SQLException e) {
			ScreenElement.logger.error("could not load ScreenElement instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(rs, stmt);
		}
		return res;
	}

	private static ScreenElement createAndPutInstance(final int id, final ResultSet rs) throws SQLException {
		ScreenElement res;
		// JDBC getInt reads SQL NULL as 0, so these ids are never null here. A row without a
		// category yields category id 0.
		final int poi_id = rs.getInt("poi_id");
		final int category_id = rs.getInt("ooi_category_id");
		final ScreenProperties cfg = ScreenProperties.findById(rs.getInt("screen_id"));
		// The action ids go through ResultSetReader so that a NULL column can stay null instead of
		// becoming 0.
		final Integer short_click_action_id = ResultSetReader.getInteger(rs, "short_click_action_id");
		final Integer long_click_action_id = ResultSetReader.getInteger(rs, "long_click_action_id");
		res = new ScreenElement(id, poi_id, category_id, cfg, short_click_action_id, long_click_action_id);
		// These go through the setters, so a stored value that differs from the field default
		// marks the freshly loaded instance dirty.
		res.setAlwaysVisible(rs.getBoolean("always_visible"));
		res.setAreaFillColor(ResultSetReader.getInteger(rs, "area_fill_color"));
		res.setAreaBorderColor(ResultSetReader.getInteger(rs, "area_border_color"));
		res.setHideIconOnScreen(rs.getBoolean("hide_icon_on_screen"));
		res.setHideTextOnScreen(rs.getBoolean("hide_text_on_screen"));
		res.setIconFillsArea(rs.getBoolean("icon_fills_area"));

		// Cached under its id so later getById calls return this same instance.
		ScreenElement.instances.put(res.getId(), res);
		return res;
	}

	/**
	 * Gets the list of ScreenElement instances which use any of the specified actions. To search for elements without
	 * such short/long click actions, use null and set the third parameter to true.
	 * 
	 * @param click_action
	 *            The short click action to search for or null for no click action at all. If it is null and
	 *            include_no_action is false, short click actions are not searched.
	 * @param long_click_action
	 *            The long click action to search for or null for no long-click action at all. If it is null and
	 *            include_no_action is false, long click actions are not searched.
	 * @param include_no_action
	 *            If true, searches also for screen elements without any of those actions when passing null.
	 * @return The list of ScreenElement instances with any of the specified actions. The result is not null but may be
	 *         empty.
	 */
	public static synchronized List<ScreenElement> findByActions(final ElementAction click_action,
			final ElementAction long_click_action, final boolean include_no_action) {
		// use a set to avoid duplicates - if click_action equals
		// long_click_action the element may be found twice
		final List<ScreenElement> res = new ArrayList<ScreenElement>();
		// The two id queries can return the same element, for example when both actions are the
		// same, and the set keeps it only once.
		final Set<Integer> ids = new HashSet<Integer>();
		// A null action is only queried when include_no_action is true; otherwise that column is
		// not searched at all.
		if ((click_action != null) || include_no_action) {
			ids.addAll(IdQuery.findIds(ScreenElement.table, ScreenElement.Column.SHORT_CLICK_ACTION_ID, click_action));
		}
		if ((long_click_action != null) || include_no_action) {
			ids.addAll(IdQuery.findIds(ScreenElement.table, ScreenElement.Column.LONG_CLICK_ACTION_ID,
					long_click_action));
		}
		for (final Integer id : ids) {
			res.add(ScreenElement.getById(id));
		}
		return res;
	}

	/**
	 * Detaches the specified action from all screen element that use the specified action. The action itself is not
	 * deleted. Note that this may modify the screen elements if they reference the specified action!
	 * 
	 * @param action
	 *            is the action to detach
	 * @return the list of screen elements which might be modified
	 */
	public static synchronized List<ScreenElement> detachAction(final ElementAction action) {
		final List<ScreenElement> res = new ArrayList<ScreenElement>();
		// include_no_action is false so that elements without any action are not matched by the
		// null-free search.
		for (final ScreenElement e : ScreenElement.findByActions(action, action, false)) {
			// Only the slot that holds the action is cleared. An element using it for both short
			// and long click loses both.
			if (action.equals(e.getShortClickAction())) {
				e.setShortClickAction(null);
			}
			if (action.equals(e.getLongClickAction())) {
				e.setLongClickAction(null);
			}
			// Each element is saved right away, which also deletes the detached action through
			// deleteActions; the action object passed in is not touched otherwise.
			e.save();
			res.add(e);
		}
		return res;
	}

	/**
	 * Detaches the specified actions from all screen element that use one of the specified actions. The actions itself
	 * are not deleted. Note that this may modify the screen elements if they reference any of the specified actions!
	 * 
	 * @param actions
	 *            is the list of actions to detach
	 * @return the list of screen elements which might be modified
	 */
	public static synchronized List<ScreenElement> detachActions(final List<ElementAction> actions) {
		final List<ScreenElement> res = new ArrayList<ScreenElement>();
		for (final ElementAction action : actions) {
			// Results are concatenated per action, so an element using two of the given actions
			// appears twice.
			res.addAll(detachAction(action));
		}
		return res;
	}

	/**
	 * Gets the list of ScreenElement instances for the specified POI/screen/category. You can pass a null value in one
	 * of the parameters to ignore all screen elements for the first, second or third level.
	 * 
	 * @param poi
	 *            The POI to search for.
	 * @param cfg
	 *            The screen to search for.
	 * @param cat
	 *            The POI category to search for.
	 * @return The list of ScreenElement instances which are for the specified categories/POIs/screens. The result is not
	 *         null but may be empty.
	 */
	public static synchronized List<ScreenElement> findByPoiScreenCategory(final POI poi, final ScreenProperties cfg,
			final PoiCategory cat) {
		final List<ScreenElement> res = new ArrayList<ScreenElement>();
		final IdQuery query = new IdQuery(ScreenElement.table);
		// Each non-null argument adds one equality restriction; with all three null every screen
		// element is returned.
		if (poi != null) {
			query.addRestriction(ScreenElement.Column.POI_ID, poi);
		}
		if (cfg != null) {
			query.addRestriction(ScreenElement.Column.SCREEN_ID, cfg);
		}
		if (cat != null) {
			query.addRestriction(ScreenElement.Column.OOI_CATEGORY_ID, cat);
		}
		for (final Integer id : query.loadIds()) {
			res.add(ScreenElement.getById(id));
		}
		return res;
	}

	/**
	 * Gets the list of ScreenElement instances which match the specified restrictions on the specified screen layout.
	 * 
	 * @param ePropertie
	 *            is the default screen configuration to search for.
	 * @param screenCases
	 *            is the list of restrictions to use.
	 * @return The list of ScreenElement instances with the specified restrictions.
	 */
	public static synchronized List<ScreenElement> findByScreenRestrictions(final ScreenProperties ePropertie,
			final ScreenElement.Restriction... screenCases) {
		final List<ScreenElement> res = new ArrayList<ScreenElement>();
		final IdQuery query = new IdQuery(ScreenElement.table);
		// A null varargs array is allowed and adds no restrictions.
		if (screenCases != null) {
			for (final ScreenElement.Restriction r : screenCases) {
				query.addRestriction(r.restrictedColumn, r.restrictionValue);
			}
		}
		if (ePropertie != null) {
			// The screen restriction is added last and only when a screen is given.
			query.addRestriction(ScreenElement.Column.SCREEN_ID, ePropertie);
		}
		for (final Integer id : query.loadIds()) {
			res.add(ScreenElement.getById(id));
		}
		return res;
	}

	/**
	 * Saves this element, also if it is unchanged when all is true.
	 */
	public synchronized boolean saveForced(final boolean all) {
		// Forcing sets dirty so save writes the row and all placements even if nothing changed.
		if (all) {
			this.dirty = true;
		}
		return save();
	}

	@Override
	public synchronized boolean save() {
		// A stored element that is unchanged is skipped and reported as saved. An element without
		// an id is always written.
		boolean alreadySaved = ((this.elementId != null) && (!this.dirty));
		if (!alreadySaved) {
			boolean res = true;
			final POI poi = getPoi();
			final PoiCategory cat = getCategory();
			loadActions();
			loadPlacements();
			// The combination of POI, category and screen must be unique. Another instance holding
			// that combination would be overwritten, so saving is refused instead.
			final Integer foundId = findExistingId(poi, cat, this.screenProperties);
			if ((foundId != null) && (!equals(ScreenElement.getById(foundId)))) {
				throw new IllegalStateException("found equal element in database but is not this instance.");
			}
			// The referenced objects are passed as-is; RecordSaver stores them into the id columns
			// of the row.
			final RecordSaver rs = new RecordSaver(this);
			rs.setValue(ScreenElement.Column.POI_ID, poi);
			rs.setValue(ScreenElement.Column.OOI_CATEGORY_ID, cat);
			rs.setValue(ScreenElement.Column.SCREEN_ID, this.screenProperties);
			rs.setValue(ScreenElement.Column.SHORT_CLICK_ACTION_ID, this.shortClickAction);
			rs.setValue(ScreenElement.Column.LONG_CLICK_ACTION_ID, this.longClickAction);
			rs.setValue(ScreenElement.Column.ALWAYS_VISIBLE, this.alwaysVisible);
			rs.setValue(ScreenElement.Column.AREA_FILL_COLOR, this.areaFillColor);
			rs.setValue(ScreenElement.Column.AREA_BORDER_COLOR, this.areaBorderColor);
			rs.setValue(ScreenElement.Column.HIDE_ICON_ON_SCREEN, this.hideIconOnScreen);
			rs.setValue(ScreenElement.Column.HIDE_TEXT_ON_SCREEN, this.hideTextOnScreen);
			rs.setValue(ScreenElement.Column.ICON_FILLS_AREA, this.iconFillsArea);
			final Integer element_id = rs.saveWithColumns(ScreenElement.Column.POI_ID);
			// Saving an already stored element must keep its id.
			assert (this.elementId == null) || (element_id.equals(this.elementId));
			this.elementId = element_id;
			// Cached right after the insert so lookups by the new id return this instance.
			ScreenElement.instances.put(this.elementId, this);
			// Requires a non-null POI; getPoi is expected to have resolved it above.
			this.poiId = poi.getId();
			this.categoryId = ((cat != null) ? cat.getId() : null);
			// The ids are refreshed from the saved instances, so later lazy loads match what was
			// written.
			this.shortClickActionId = ((this.shortClickAction != null) ? this.shortClickAction.getId() : null);
			this.longClickActionId = ((this.longClickAction != null) ? this.longClickAction.getId() : null);
			// Placements are saved after the element because they refer to its id, which a new
			// element only gets from the insert above.
			for (final ElementPlacement placement : this.placements) {
				final boolean saved = placement.save();
				res = res && saved;
			}
			alreadySaved = (this.elementId != null) && res;
			// If any placement failed, the element stays dirty so the next save writes everything
			// again.
			this.dirty = !alreadySaved;
			// Replaced actions and removed placements are deleted only after the row no longer
			// references them.
			if (!deleteActions()) {
				ScreenElement.logger.error("could not delete some no longer used actions");
			}
			if (!deletePlacements()) {
				ScreenElement.logger.error("could not delete some no longer used placements");
			}
		}
		return alreadySaved;
	}

	private static synchronized Integer findExistingId(final POI poi, final PoiCategory cat,
			final ScreenProperties cfg) {
		Integer res = null;
		// Without ids for both the POI and the screen, no stored row can match, so the lookup is
		// skipped.
		if ((poi.getId() != null) && (cfg.getId() != null)) {
			final IdQuery query = new IdQuery(ScreenElement.table);
			query.addRestriction(ScreenElement.Column.POI_ID, poi);
			// The category is restricted even when null, so elements with and without a category
			// are told apart.
			query.addRestriction(ScreenElement.Column.OOI_CATEGORY_ID, cat);
			query.addRestriction(ScreenElement.Column.SCREEN_ID, cfg);
			final List<Integer> ids = query.loadIds();
			if (ids.size() > 0) {
				// The first match is taken; more than one match would break the uniqueness
				// asserted below.
				res = ids.get(0);
			}
			assert ids.size() <= 1;
		}
		return res;
	}

	/**
	 * Deletes this instance and its placements from the database. The POI and category will not be deleted from the
	 * database and the no longer used actions are deleted.
	 */
	@Override
	public synchronized boolean delete() {
		// An element that was never saved counts as deleted without touching the database.
		boolean res = this.elementId == null;
		if (!res) {
			loadPlacements();
			boolean deleted = true;
			// Placements are deleted before the element row because they refer to it.
			for (final ElementPlacement ep : this.placements) {
				final boolean ok = ep.delete();
				deleted = deleted && ok;
			}
			// Clearing both actions queues them in actionsToDelete; the ids are cleared again so
			// nothing reloads them.
			setShortClickAction(null);
			this.shortClickActionId = null;
			setLongClickAction(null);
			this.longClickActionId = null;
			final boolean removed = RecordDeleter.deleteItem(this);
			// Actions are deleted after the row so no stored element still points at them; their
			// results do not affect the return value.
			deleteActions();
			deletePlacements();
			// Only a successfully removed row is dropped from the cache and loses its id; on
			// failure the instance keeps its id, so delete can be retried.
			if (removed) {
				ScreenElement.instances.remove(this.elementId);
				this.elementId = null;
			}
			res = (deleted && removed);
		}
		return res;
	}

	/**
	 * Deletes the no longer needed ElementAction instances that were replaced on this element.
	 * 
	 * @return If all actions which could have been deleted are removed from the database.
	 */
	private synchronized boolean deleteActions() {
		// An action that is current again after being replaced is still in use and must survive.
		this.actionsToDelete.remove(getShortClickAction());
		this.actionsToDelete.remove(getLongClickAction());
		boolean res = true;
		for (final ElementAction action : this.actionsToDelete) {
			final boolean deleted = action.delete();
			res = res && deleted;
		}
		this.actionsToDelete.clear();
		return res;
	}

	/**
	 * Deletes the no longer needed ElementPlacement instances that were removed from this element.
	 * 
	 * @return If all no longer needed placements are removed from the database.
	 */
	private synchronized boolean deletePlacements() {
		// Placements that were re-added are kept, even if still queued.
		this.placementsToDelete.removeAll(this.placements);
		boolean res = true;
		for (final ElementPlacement p : this.placementsToDelete) {
			final boolean deleted = p.delete();
			res = res && deleted;
		}
		// The queue is cleared even if some deletions failed, so failed ones are not retried on
		// the next save.
		this.placementsToDelete.clear();
		return res;
	}

	/**
	 * Each constant pairs a boolean column with the value it must equal; findByScreenRestrictions adds
	 * one equality restriction per constant given.
	 */
	public enum Restriction {
		ALWAYS_VISIBLE_TRUE(ScreenElement.Column.ALWAYS_VISIBLE, true),
		ALWAYS_VISIBLE_FALSE(ScreenElement.Column.ALWAYS_VISIBLE, false),
		HIDE_ICON_ON_SCREEN_TRUE(ScreenElement.Column.HIDE_ICON_ON_SCREEN, true),
		HIDE_ICON_ON_SCREEN_FALSE(ScreenElement.Column.HIDE_ICON_ON_SCREEN, false),
		HIDE_TEXT_ON_SCREEN_TRUE(ScreenElement.Column.HIDE_TEXT_ON_SCREEN, true),
		HIDE_TEXT_ON_SCREEN_FALSE(ScreenElement.Column.HIDE_TEXT_ON_SCREEN, false),
		ICON_FILLS_AREA_TRUE(ScreenElement.Column.ICON_FILLS_AREA, true),
		ICON_FILLS_AREA_FALSE(ScreenElement.Column.ICON_FILLS_AREA, false);

		final ScreenElement.Column restrictedColumn;
		final boolean restrictionValue;

		private Restriction(final ScreenElement.Column column, final boolean restrictionValue) {
			this.restrictedColumn = column;
			this.restrictionValue = restrictionValue;
		}
	}

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        SCREEN_ID(Type.ITEM_REF),
        POI_ID(Type.ITEM_REF),
        OOI_CATEGORY_ID(Type.ITEM_REF),
        SHORT_CLICK_ACTION_ID(Type.ITEM_REF),
        LONG_CLICK_ACTION_ID(Type.ITEM_REF),
        ALWAYS_VISIBLE(Type.BOOLEAN),
        HIDE_ICON_ON_SCREEN(Type.BOOLEAN),
        HIDE_TEXT_ON_SCREEN(Type.BOOLEAN),
        ICON_FILLS_AREA(Type.BOOLEAN),
        AREA_BORDER_COLOR(Type.INTEGER),
        AREA_FILL_COLOR(Type.INTEGER);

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
