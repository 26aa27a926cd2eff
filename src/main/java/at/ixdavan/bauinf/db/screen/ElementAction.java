package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseItem;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@linkplain ScreenElement Screen elements} can trigger actions.
 * These actions and their (optional) parameters are represented by instances of this class.
 */
public abstract class ElementAction extends DatabaseObject {
	private final static Logger LOGGER = Logger.getLogger(ElementAction.class);
	
	/** The columns of the {@code element_action} table */
	public enum Column implements at.ixdavan.bauinf.db.util.Column {
		/** The ID of the action */
		ID("id"),
		/** The action type */
		TYPE("type"),
		/** The ID of the {@link ScreenProperties} */
		SCREEN_ID("screen_id"),
		/** The ID of the {@link PoiCategory} */
		CATEGORY_ID("category_id"),
		/** The ID of the {@link POI} */
		POI_ID("poi_id"),
		/** The ID of the {@link Path} */
		PATH_ID("path_id"),
		/** The ID of the {@link PoiFile} */
		FILE_ID("file_id"),
		/** The ID of the {@link ElementPlacement} */
		AREA_ID("area_id"),
		/** The parameters of the action */
		PARAMETERS("parameters");
		
		private final String alias;
		
		private Column(String alias) {
			this.alias = alias;
		}
		
		
		public String getAliasName() {
			return alias;
		}
		
		
		public String getFullName() {
			return getAliasName();
		}

		@Override
		public Type getType() {
			switch (this) {
			case PARAMETERS:
				return Type.VARCHAR;
			default:
				return Type.INTEGER;
			}
		}

		@Override
		public Table getTable() {
			return null;
		}
	}
	
	/** The action types */
	public enum Type {
		
		/** This action switches to a {@linkplain ScreenProperties screen} */
		SCREEN_CHANGE(0, ScreenChangeAction.class),
		/** This action shows information about a {@linkplain POI POI} */
		SHOW_POI_INFO(1, PoiInfoAction.class),
		/** This action opens an HTTP URL */
		OPEN_HTTP_URL(2, OpenHttpUrlAction.class),
		/** This action calls a telephone number */
		CALL_TEL_NUMBER(3, CallTelNumberAction.class),
		/** This action creates an email to a mail address */
		SEND_MAIL_TO(4, MailToAction.class),
		/** This action performs a search for the supplied search term */
		PERFORM_SEARCH(5, PerformSearchAction.class),
		/** This action performs an extended search for the supplied search term */
		PERFORM_EXTENDED_SEARCH(6, PerformExtendedSearchAction.class),
		/** This action goes to a {@linkplain Path path} */
		GO_TO_PATH(7, GoToPathAction.class);
		
		final int dbVal;
		final Constructor<? extends ElementAction> constructorForInit;
		
		private Type(int dbVal, Class<? extends ElementAction> constructorClass) {
			this.dbVal = dbVal;
			
			try {
				// Every subclass must declare a no-argument constructor; it is looked up once when
				// the enum loads.
				Constructor<? extends ElementAction> constr = constructorClass.getDeclaredConstructor();
				if (Modifier.isPrivate(constr.getModifiers()))
					throw new IllegalAccessException("ElementAction subclasses must contain a non-private"
							+ " empty argument constructor");
				
				this.constructorForInit = constr;
			} catch (Exception e) {
				// Any failure here aborts class initialisation of Type, so a subclass lacking the
				// constructor breaks all actions.
				throw new RuntimeException("could not init ElementAction.Type enum", e);
			}
		}
		
		/**
		 * Looks up an {@link ElementAction} {@linkplain Type type} based on the {@linkplain Type#dbVal
		 * internally defined value}.
		 * 
		 * @param dbVal
		 *            the database value
		 * @return the corresponding Type instance
		 */
		public static Type fromDbVal(int dbVal) {
			// Linear scan over eight values; an unknown stored type throws instead of returning
			// null.
			for (Type type : Type.values())
				if (type.dbVal == dbVal)
					return type;
			
			throw new IllegalArgumentException("unknown database key: " + dbVal);
		}
	}
	
	// data access
	public static final Table TABLE = new Table("element_action", "element_action_id_seq", Column.values(),
			Column.ID);
	
	/** Stores all existing instances of this class in cache. */
	private final static Map<Integer, ElementAction> INSTANCES = CadmsDB.createCache();
	
	// instance-specific properties
	private Integer id;
	private ScreenProperties screen;
	private PoiCategory category;
	private POI poi;
	private Path path;
	private PoiFile file;
	private ElementPlacement placement;
	
	/**
	 * Starts empty so an action that is never given parameters saves an empty string rather than
	 * null.
	 */
	private String parameters = "";
	
	/** Constructor for subclasses. */
	protected ElementAction() {}
	
	/**
	 * Creates the applicable ElementAction instance for the given database ID or returns an existing internal
	 * instance representing this record.
	 * 
	 * @param id
	 *            the database ID
	 * @return the loaded ElementAction
	 */
	public static synchronized <E extends ElementAction> E getById(Integer id) {
		ElementAction action = INSTANCES.get(id);
		// The cast is unchecked; asking for the wrong subclass fails only when the caller uses the
		// result.
		return action == null ? (E) loadFromDb(id) : (E) action;
	}
	
	/**
	 * Convenience method for filtering the given list according to the result of the ElementAction's
	 * {@linkplain #getPoi() POI} being non-null.
	 * 
	 * @param list
	 *            the list to filter
	 * @param hasPoi
	 *            {@code true} if only elements associated with a {@link POI} should be returned,
	 *            {@code false} otherwise
	 * @return the filtered list. The order of the element is not affected / changed; additionally, there is no
	 *         thread synchronization.
	 */
	public static <E extends ElementAction> List<E> filterByPresence(List<E> list, boolean hasPoi) {
		List<E> filtered = new ArrayList<>();
		for (E elem : list) {
			// adds to the filtered list for one of the following cases:
			// - have POI & only POI elements are wanted
			// - don't have POI & only elements without POI are wanted
			if ((elem.getPoi() != null) == hasPoi)
				filtered.add(elem);
		}
		
		return filtered;
	}
	
	/**
	 * Returns all ElementActions associated with the given {@link ScreenProperties}
	 * 
	 * @param screen
	 *            the screen the ElementActions belong to
	 * @return the list of ElementActions; empty if none available
	 */
	public static synchronized List<ElementAction> getByScreen(ScreenProperties screen) {
		return getByColumn(ElementAction.Column.SCREEN_ID, screen);
	}
	
	/**
	 * Returns all ElementActions associated with the given {@link PoiCategory}
	 * 
	 * @param category
	 *            the category the ElementActions belong to
	 * @return the list of ElementActions; empty if none available
	 */
	public static synchronized List<ElementAction> getByCategory(PoiCategory category) {
		return getByColumn(ElementAction.Column.CATEGORY_ID, category);
	}
	
	/**
	 * Returns all ElementActions associated with the given {@link POI}
	 * 
	 * @param poi
	 *            the POI the ElementActions belong to
	 * @return the list of ElementActions; empty if none available
	 */
	public static synchronized List<ElementAction> getByPoi(POI poi) {
		return getByColumn(ElementAction.Column.POI_ID, poi);
	}
	
	/**
	 * Returns all ElementActions associated with the given {@link Path}
	 * 
	 * @param path
	 *            the path the ElementActions belong to
	 * @return the list of ElementActions; empty if none available
	 */
	public static synchronized List<ElementAction> getByPath(Path path) {
		return getByColumn(ElementAction.Column.PATH_ID, path);
	}
	
	/**
	 * Returns all ElementActions associated with the given {@link PoiFile media item}
	 * 
	 * @param file
	 *            the media item the ElementActions belong to
	 * @return the list of ElementActions; empty if none available
	 */
	public static synchronized List<ElementAction> getByFile(PoiFile file) {
		return getByColumn(ElementAction.Column.FILE_ID, file);
	}
	
	/**
	 * Returns all ElementActions associated with the given {@link ElementPlacement placement}
	 * 
	 * @param placement
	 *            the placement the ElementActions belong to
	 * @return the list of ElementActions; empty if none available
	 */
	public static synchronized List<ElementAction> getByPlacement(ElementPlacement placement) {
		return getByColumn(ElementAction.Column.AREA_ID, placement);
	}
	
	private static synchronized List<ElementAction> getByColumn(ElementAction.Column column, DatabaseItem item) {
		// Unsaved items have no id to query by, so they are rejected up front.
		if (item.getId() == null)
			throw new IllegalStateException("the restricting item (" + item.getClass() + " must have a "
					+ "non-null ID");
		
		List<ElementAction> actions = new ArrayList<>();
		for (Integer id : IdQuery.findIds(TABLE, column, item.getId()))
			actions.add(ElementAction.getById(id));
		
		return actions;
	}
	
	private static synchronized ElementAction loadFromDb(int id) {
		ElementAction action = null;
		ResultSet result = null;
		PreparedStatement statement = null;
		
		try {
			statement = CadmsDB
					.getInstance()
					.prepare(
							"SELECT type, parameters, screen_id, category_id, poi_id, path_id, file_id, area_id FROM element_action WHERE id = ?");
			statement.setInt(1, id);
			result = statement.executeQuery();
			
			if (result.next()) {
				ResultSetReader reader = new ResultSetReader(result);
				
				// An unknown type value throws IllegalArgumentException, which escapes the
				// SQLException handler below.
				Type type = Type.fromDbVal(reader.getInteger("type"));
				try {
					// The subclass is chosen from the stored type through the constructor captured
					// in the enum.
					action = (ElementAction) type.constructorForInit.newInstance();
					// The id is set before the setters so the instance can be cached under it.
					action.id = id;
					action.setParameters(reader.getString("parameters"));
					
					Integer screen = reader.getInteger("screen_id");
					if (screen != null)
						action.setScreen(ScreenProperties.findById(screen));
					
					Integer category = reader.getInteger("category_id");
					if (category != null)
						action.setCategory(PoiCategory.findById(category));
					
					Integer poi = reader.getInteger("poi_id");
					if (poi != null)
						action.setPoi(POI.findById(poi));
					
					Integer path = reader.getInteger("path_id");
					if (path != null)
						action.setPath(Path.getById(path));
					
					Integer file = reader.getInteger("file_id");
					if (file != null)
						action.setFile(PoiFile.findById(file));
					
					Integer zone = reader.getInteger("area_id");
					if (zone != null)
						action.setPlacement(ElementPlacement.findById(zone));
					
					// The instance is cached only when every reference loaded without exception.
					INSTANCES.put(action.getId(), action);
				} catch (Exception e) {
					LOGGER.error(
							"could not initiate ElementAction subclass: " + type.constructorForInit
									.getDeclaringClass(), e);
					throw new RuntimeException("could not initiate ElementAction subclass: "
							+ type.constructorForInit.getDeclaringClass(), e);
				}
			}
			// The id is the key, so at most one row is expected; checked only with assertions
			// enabled.
			assert (!result.next());
		} catch (SQLException e) {
			LOGGER.error("could load ElementAction instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			// Runs on success and failure so statement and result are always released.
			CadmsDB.getInstance().closeQuietly(result, statement);
		}
		
		// Null when no row has this id.
		return action;
	}
	
	@Override
	public Integer getId() {
		return this.id;
	}
	
	@Override
	public Table getTable() {
		return ElementAction.TABLE;
	}
	
	protected String getParameters() {
		return parameters;
	}
	
	protected void setParameters(String parameters) {
		this.parameters = parameters;
	}
	
	protected ScreenProperties getScreen() {
		return screen;
	}
	
	protected void setScreen(ScreenProperties screen) {
		this.screen = screen;
	}
	
	protected PoiCategory getCategory() {
		return category;
	}
	
	protected void setCategory(PoiCategory category) {
		this.category = category;
	}
	
	protected POI getPoi() {
		return poi;
	}
	
	protected void setPoi(POI poi) {
		this.poi = poi;
	}
	
	protected Path getPath() {
		return path;
	}
	
	protected void setPath(Path path) {
		this.path = path;
	}
	
	protected PoiFile getFile() {
		return file;
	}
	
	protected void setFile(PoiFile file) {
		this.file = file;
	}
	
	protected ElementPlacement getPlacement() {
		return placement;
	}
	
	protected void setPlacement(ElementPlacement placement) {
		this.placement = placement;
	}
	
	@Override
	public boolean save() {
		RecordSaver action = new RecordSaver(this);
		
		// The type column comes from the subclass, so the stored value always matches the class on
		// reload.
		action.setValue(Column.TYPE, this.getType().dbVal);
		action.setValue(Column.SCREEN_ID, this.screen != null ? this.screen.getId() : null);
		action.setValue(Column.CATEGORY_ID, this.category != null ? this.category.getId() : null);
		action.setValue(Column.POI_ID, this.poi != null ? this.poi.getId() : null);
		action.setValue(Column.PATH_ID, this.path != null ? this.path.getId() : null);
		action.setValue(Column.FILE_ID, this.file != null ? this.file.getId() : null);
		action.setValue(Column.AREA_ID, this.placement != null ? this.placement.getId() : null);
		action.setValue(Column.PARAMETERS, this.parameters);
		
		// These reference columns are passed separately, so they are written even when null.
		Integer id = action.saveWithColumns(Column.SCREEN_ID, Column.CATEGORY_ID, Column.POI_ID, Column.PATH_ID,
				Column.FILE_ID, Column.AREA_ID);
		// A saved record must keep its id; a new one receives the id generated by the save.
		assert (this.id == null || id.equals(this.id));
		this.id = id;
		
		// Newly saved actions enter the cache so later getById calls return this same object.
		INSTANCES.put(this.id, this);
		
		return true;
	}
	
	/**
	 * Convenience method for deleting several objects at once. This is a thin wrapper around
	 * {@link #deleteElement(boolean)}.
	 * 
	 * @param list
	 *            a list of {@link ElementAction} instances to delete
	 * @param remove
	 *            {@code true} if each ElementAction should also be {@linkplain ScreenElement#detachAction(
	 *            ElementAction) detached} from their screen element.
	 * @return {@code true} if every element could be deleted
	 */
	public static boolean deleteAll(Collection<ElementAction> list, boolean remove) {
		boolean success = true;
		
		for (ElementAction item : list)
			success &= item.deleteElement(remove);
		
		return success;
	}
	
	/**
	 * Equivalent to {@link #delete()}, but can optionally detach this action from its parent before deleting.
	 */
	public boolean deleteElement(boolean remove) {
		// Detaching happens before the delete and regardless of whether the delete succeeds.
		if (remove)
			ScreenElement.detachAction(this);
		
		return delete();
	}
	
	@Override
	public boolean delete() {
		boolean success = RecordDeleter.deleteItem(this);
		// The cache entry and id are cleared only when the row was really deleted, so a failed
		// delete leaves the object usable.
		if (success) {
			INSTANCES.remove(this.id);
			this.id = null;
		}
		
		return success;
	}
	
	/** Returns the type of this ElementAction */
	public abstract Type getType();
}
