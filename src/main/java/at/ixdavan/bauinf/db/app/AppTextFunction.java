package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.util.Column.Type;
import at.ixdavan.bauinf.db.util.IdLoader;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class representing an entry in the database table named app_text_functions. Each AppText has
 * one of these functions.
 * 
 * @see AppText
 */
public class AppTextFunction extends DatabaseObject
{

	/**
	 * Date format pattern.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH-mm-ss Z";

	private static final Logger logger = Logger.getLogger(AppTextFunction.class);

	/**
	 * The table's id column is ID.
	 */
	public final static Table TABLE = new Table("app_text_functions",
			"app_text_functions_id_seq", Column.values(), Column.ID);

	private static final Map<Integer, AppTextFunction> cache = CadmsDB
			.createCache();

	private String name = null;

	/**
	 * Rows read from the database always overwrite this default in the constructor.
	 */
	private boolean onlyOncePerApp = true;

	private final Integer databaseId;

	/**
	 * Instance constructor for loading an instance from the database.
	 * 
	 * @param databaseId
	 *            the id of the instance in the database
	 * @param name
	 *            the name
	 * @param onlyOncePerApp
	 *            flag
	 */
	private AppTextFunction(Integer databaseId, String name,
			boolean onlyOncePerApp)
	{
		this.databaseId = databaseId;
		this.name = name;
		this.onlyOncePerApp = onlyOncePerApp;
	}

	@Override
	public Integer getId()
	{
		return databaseId;
	}

	@Override
	public Table getTable()
	{
		return TABLE;
	}

	public String getName()
	{
		return name;
	}

	public boolean isOnlyOncePerApp()
	{
		return onlyOncePerApp;
	}

	public TYPE getType()
	{
		for (TYPE type : TYPE.values())
		{
			// Throws a NullPointerException if databaseId is null; instances built by loadById
			// always have an id.
			if (databaseId.equals(type.idInDatabase))
			{
				return type;
			}
		}
		// Every stored row must have a matching TYPE constant; an id outside that set fails here.
		throw new AssertionError(
				"no TYPE definition for AppTextFunction with id=" + databaseId);
	}

	/**
	 * Returns true if this instance has a database id, since there is no way to add entries.
	 */
	@Override
	public boolean save()
	{
		// Nothing is written; the only rows are those already loaded from the table.
		return this.databaseId != null;
	}

	/**
	 * Always returns false, since there is no way to delete entries.
	 */
	@Override
	public boolean delete()
	{
		return false;
	}

	public synchronized static AppTextFunction findById(int id)
	{
		AppTextFunction item = cache.get(id);
		return item != null ? item : loadById(id);
	}

	private synchronized static AppTextFunction loadById(int id)
	{
		final CadmsDB con = CadmsDB.getInstance();
		AppTextFunction function = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = con.prepare("SELECT name, only_once_per_app FROM app_text_functions WHERE id = ?");
			pstmt.setInt(1, id);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				String name = rs.getString("name");
				boolean onlyOncePerApp = rs.getBoolean("only_once_per_app");
				function = new AppTextFunction(id, name, onlyOncePerApp);
				cache.put(id, function);
			}

		}
		catch (SQLException e)
		{
			logger.error("error loading AppTextFunction instance id=" + id, e);
			throw new SqlLoadingException(e);
		}
		finally
		{
			con.closeQuietly(rs, pstmt);
		}
		return function;
	}

	public synchronized static List<AppTextFunction> findAll()
	{
		List<AppTextFunction> result = new ArrayList<AppTextFunction>();
		// Each id is resolved through findById, so the list shares instances with the cache.
		List<Integer> ids = IdLoader.loadIds(AppTextFunction.TABLE);
		for (Integer id : ids)
		{
			AppTextFunction item = AppTextFunction.findById(id);
			result.add(item);
		}
		return result;
	}

	// ///////////////////////////////////////
	// / database table columns

	enum Column implements at.ixdavan.bauinf.db.util.Column
	{
		ID(Type.INTEGER), NAME(Type.VARCHAR), ONLY_ONCE_PER_APP(
				Type.BOOLEAN);

		private final Type type;

		private Column(Type type)
		{
			this.type = type;
		}

		@Override
		public Type getType()
		{
			return this.type;
		}

		@Override
		public Table getTable()
		{
			// Returns null, unlike the owning class, which exposes TABLE.
			return null;
		}
	}

	/**
	 * Known entries of the app_text_functions table, by their id in the database.
	 */
	public enum TYPE
	{
		SHORT_CONTENT_DESCRIPTION(0),
		LONG_CONTENT_DESCRIPTION(1),
		KEYWORD(2),
		LAST_APP_CHANGE_TIMESTAMP(3),
		APP_NAME(4),
		LAST_CONTENT_CHANGES(5),
		LOW_RES_IMAGE_INFO(6),
		LOW_RES_IMAGE_DOWNLOAD_URL(7),
		ANDRPOID_APP_VERSION_CODE(8),
		LAST_FTP_DOWNLOAD_INFO(9),
		DATABASE_ID(10),
		LOCAL_USER_DATABASE(11),
		APP_NAME_SHORT(12);

		final int idInDatabase;

		private TYPE(int id)
		{
			this.idInDatabase = id;
		}

		public AppTextFunction getFunction()
		{
			// Returns null when the table has no row with this id.
			return AppTextFunction.findById(idInDatabase);
		}

	}
}
