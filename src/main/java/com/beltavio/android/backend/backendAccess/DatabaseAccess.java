/*
 * Gives the app one shared gateway to the CADMS database that ApplicationState holds. Each method
 * looks up the database again on every call and returns null, false or an empty list when none is
 * open, so callers must handle a missing database. Search results are flattened into parallel
 * arrays for the Android interface, and pictures and maps of a location can be reduced to the most
 * recently changed one. The instance also carries the enabled flag, the shown location id and the
 * shown picture id. shutdown pauses high-res image sync, resets CadmsDB and drops the instance, so
 * the next getInstance starts with fresh state.
 */
package com.beltavio.android.backend.backendAccess;

import android.util.Log;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DataCache;
import at.ixdavan.bauinf.db.DbMap;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.ItemIds;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.MapInfo;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureInfo;
import at.ixdavan.bauinf.db.SortedEntries;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.i14y.PictureImage;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.utils.ApplicationState;

import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.sync.HighResImageSyncHandler;
import com.beltavio.android.backend.utils.AppHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseAccess implements DatabaseAccessor
{
	/**
	 * Holds the result of the latest searchItems call; each call replaces it, first with a new
	 * request and then with what searchAllInfos returns.
	 */
	private at.ixdavan.bauinf.db.DataCache query;
	private static DatabaseAccess instance = null;

	private DatabaseAccess()
	{
		Log.d("BELTAVIODatabaseAccess()", "new databaseAccess");
	}

	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls build only
	 * one. Because shutdown clears it, the next call builds a new instance with fresh settings
	 * holders and no sync handler.
	 */
	public static synchronized DatabaseAccess getInstance()
	{
		if (instance == null)
		{
			instance = new DatabaseAccess();
		}
		return instance;
	}

	/**
	 * Created on the first getSyncHandler call and kept for the life of this instance.
	 */
	private HighResImageSyncHandler syncHandler = null;

	/**
	 * Access settings, the location shown and the picture shown; kept with the instance.
	 */
	private final Settings settings = new Settings();
	private final LocationSettings locationSettings = new LocationSettings();
	private final PictureLoader pictureLoader = new PictureLoader();

	public Settings getSettings()
	{
		return settings;
	}

	public LocationSettings getLocationSettings()
	{
		return locationSettings;
	}

	public PictureLoader getPictureLoader()
	{
		return pictureLoader;
	}

	/** Whether the backend may be used; set once the service has started. */
	public static class Settings
	{
		/**
		 * volatile so that a value set on one thread is seen by threads that read it later.
		 */
		private volatile boolean enabled = false;

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}
	}

	/** The id of the location currently shown. */
	public static class LocationSettings
	{
		private volatile Integer currentLocationId = null;

		public void setCurrentLocationId(Integer id)
		{
			this.currentLocationId = id;
		}
	}

	/** The id of the picture currently shown; null when none is. */
	public static class PictureLoader
	{
		private volatile Integer currentPictureId = null;

		public void setCurrentPictureId(Integer id)
		{
			this.currentPictureId = id;
		}
	}

	/**
	 * closes the db.
	 */
	public void closeDatabase()
	{
		// Does nothing when no database is open.
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.closeConnection();
		}
	}

	/**
	 * loads only the regionNode of the map that will be used
	 *
	 * @param mapId id of the map
	 * @return regionNode of the map
	 */
	@Override
	public RegionNode loadMap(int mapId)
	{
		// Returns null when no database is open, when no map has this id, or when loading the
		// region throws.
		RegionNode result = null;
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			DbMap map = null;
			map = db.getMap(mapId);

			if (map != null)
			{
				int fileId = map.getMapFileId().intValue();

				try
				{
					result = db.loadMapRegion(fileId, false);
					if (result != null)
					{
						// The label joins the map label and description, e.g. label Hall and
						// description Level 2 give "Hall, Level 2".
						result.setLabel(map.getLabel() + ", " + (map.getDescription()));
					}
				}
				catch (Exception e)
				{
					// If loadMapRegion throws, the stack trace is printed and result stays null.
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public Picture getPicture(Integer pictureId)
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			return db.getPicture(pictureId.intValue());
		}
		return null;
	}

	public boolean savePicture(Picture picture) throws SQLException
	{
		// Returns false only when no database is open; a SQLException from the save reaches the
		// caller. saveMap and saveLocation follow the same rule.
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.savePictureAndCommit(picture);
			return true;
		}
		return false;
	}

	public boolean saveMap(DbMap map) throws SQLException
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.saveMap(map);
			return true;
		}
		return false;
	}

	public boolean saveLocation(Location location) throws SQLException
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.saveLocation(location);
			return true;
		}
		return false;
	}

	/**
	 * Hands the picture to db.savePicture and returns what it returns, or null when no database is
	 * open.
	 */
	public Picture findPicture(Picture picture) throws SQLException
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			picture = db.savePicture(picture);
			return picture;
		}
		return null;
	}

	public boolean vacuumDatabase()
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.rollback();
			return true;
		}
		return false;
	}

	public boolean commitDatabase()
	{
		// Returns false and does nothing when no database is open.
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.commit();
			return true;
		}
		return false;
	}

	/**
	 * converts the cadmsDB object to an object that android's interface knows how to handle
	 *
	 * @return A POJO array that stores:
	 * - names of the found items in a String[]
	 * - ids of the found items in the a Integer[]
	 * - classifiers of the found items in a String[]
	 */
	public Object[] searchItems(String searchString, boolean searchForInfos)
	{
		// Returns null when no database is open; otherwise the result always holds three arrays of
		// equal length.
		Object[] result = null;
		if (ApplicationState.getDatabase() != null)
		{
			query = new DataCache();
			if (searchString == null)
				searchString = "*";
			query.setWords(searchString);
			query = ApplicationState.getDatabase().searchAllInfos(query);

			// create pictures map
			HashMap<Integer, String> pictures = new HashMap<Integer, String>();
			for (PictureInfo p : query.getPictureInfos().values())
			{
				// Keys are ids, so if two infos share an id, the later label replaces the earlier
				// one and only one row appears.
				pictures.put(p.getPicturesId(), p.getLabel());
			}

			// create maps map
			HashMap<Integer, String> maps = new HashMap<Integer, String>();
			for (MapInfo m : query.getMapInfos().values())
			{
				maps.put(m.getMapId(), m.getLabel());
			}

			// create locations map
			HashMap<Integer, String> locations = new HashMap<Integer, String>();
			for (Location l : query.getLocations().values())
			{
				locations.put(l.getId(), l.getLabel());
			}

			// init sortings
			Set<Map.Entry<Integer, String>> sortedPictures = SortedEntries.sortedEntriesByValue(pictures);
			Iterator<Map.Entry<Integer, String>> picturesIter = sortedPictures.iterator();

			Set<Map.Entry<Integer, String>> sortedMaps = SortedEntries.sortedEntriesByValue(maps);
			Iterator<Map.Entry<Integer, String>> mapsIter = sortedMaps.iterator();

			Set<Map.Entry<Integer, String>> sortedLocations = SortedEntries.sortedEntriesByValue(locations);
			Iterator<Map.Entry<Integer, String>> locationsIter = sortedLocations.iterator();

			// find array size
			Integer size = sortedLocations.size();
			// Example: 2 locations, 1 picture and 3 maps give size 6 when searchForInfos is true,
			// and size 2 when it is false.
			if (searchForInfos)
			{
				size += sortedMaps.size() + sortedPictures.size();
			}

			// init result arrays
			String[] names = new String[size];
			Integer[] ids = new Integer[size];
			String[] classifier = new String[size];

			// fill arrays
			int i = 0;
			// Locations fill the arrays first, then pictures, then maps. In the example, indices 0
			// and 1 hold locations, 2 the picture and 3 to 5 the maps.
			while (locationsIter.hasNext())
			{
				Map.Entry<Integer, String> e = locationsIter.next();
				names[i] = e.getValue();
				ids[i] = e.getKey();
				classifier[i] = "location";
				i++;
			}
			if (searchForInfos)
			{
				while (picturesIter.hasNext())
				{
					Map.Entry<Integer, String> e = picturesIter.next();
					names[i] = e.getValue();
					ids[i] = e.getKey();
					classifier[i] = "picture";
					i++;
				}
				while (mapsIter.hasNext())
				{
					Map.Entry<Integer, String> e = mapsIter.next();
					names[i] = e.getValue();
					ids[i] = e.getKey();
					classifier[i] = "map";
					i++;
				}
			}
			// Index i in each array describes the same item: its name, its id and a classifier of
			// "location", "picture" or "map".
			result = new Object[]{names, ids, classifier};
		}
		return result;
	}

	public byte[] loadPictureData(Picture picture)
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			return db.getPictureBytesOf(picture);
		}
		return null;
	}

	public PictureImage getPictureDetails(Picture picture)
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			return db.getPictureImage(picture);
		}
		return null;
	}

	public void shutdown()
	{
		// Releases the sync handler if it is syncing and shows a toast, then resets CadmsDB and
		// clears the singleton. If the toast fails, the failure is ignored and the shutdown still
		// goes on.
		Log.d("BELTAVIOService stopRunning", "databaseAccess finished");

		// pause sync
		if (ApplicationState.getDatabase() != null)
		{
			// getSyncHandler creates a handler if none exists yet, so this check never sees null.
			if (getSyncHandler().isSyncing())
			{
				getSyncHandler().release();
				try
				{
					AppHelper.showToast(AppHelper.getStringRes(StringResources.high_res_image_sync_paused));
				}
				catch (Exception e)
				{
					// fail silently
				}
			}
		}

		// shutdown db
		at.ixdavan.bauinf.db.CadmsDB.reset();

		// reset db access
		DatabaseAccess.instance = null;
	}

	public List<Location> getLocationsInScreen(ScreenProperties screenProperties)
	{
		return at.ixdavan.bauinf.db.LocationLookup.getLocations(screenProperties);
	}

	public boolean hasPictures(int location)
	{
		// False when no database is open, since getPictures then returns an empty list.
		return getPictures(location).size() > 0;
	}

	public PictureInfo latestPicture(Location selectedLocation)
	{
		PictureInfo p = null;
		Date k = null;
		// Keeps the picture with the latest date. getModifiedOrCreated is used when it is set,
		// otherwise getCreated. Returns null when the location has no pictures.
		for (PictureInfo p2 : getPictures(selectedLocation.getId().intValue()))
		{
			Date k2;
			if (p2.getModifiedOrCreated() != null)
				k2 = p2.getModifiedOrCreated();
			else
				k2 = p2.getCreated();

			// The p == null test keeps k.before from running while k is still null. The strict
			// before keeps the first of equal dates, e.g. for times t1 < t2 = t3 the second
			// picture wins.
			if (p == null || k.before(k2))
			{
				p = p2;
				k = k2;
			}
		}
		return p;
	}

	public List<PictureInfo> getPictures(int location)
	{
		List<PictureInfo> pictures = new ArrayList<PictureInfo>();
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			try
			{
				// An empty list is returned both when no database is open and when this query
				// throws.
				pictures = db.getPicturesOfLocation(Integer.valueOf(location), false);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return pictures;
	}

	public boolean hasContent(int location)
	{
		// Short-circuits, so IpsModel is not queried when the location already has maps.
		return getMaps(location).size() > 0 || (IpsModel.findByLocation(getLocation(Integer.valueOf(location))).size() > 0);
	}

	public MapInfo latestMap(Location selectedLocation)
	{
		MapInfo p = null;
		Date k = null;
		// Works like latestPicture, but uses getModified, falling back to getCreated, and returns
		// null when there are no maps.
		for (MapInfo p2 : getMaps(selectedLocation.getId().intValue()))
		{
			Date k2;
			if (p2.getModified() != null)
				k2 = p2.getModified();
			else
				k2 = p2.getCreated();

			if (p == null || k.before(k2))
			{
				p = p2;
				k = k2;
			}
		}
		return p;
	}

	public List<MapInfo> getMaps(int location)
	{
		List<MapInfo> maps = new ArrayList<MapInfo>();
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			try
			{
				maps = db.getMapsOfLocation(Integer.valueOf(location), false);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return maps;
	}

	public List<Path> getPaths(Location location)
	{
		return Path.findByLocation(location);
	}

	public Location getLocation(Integer id)
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			return db.getLocation(id.intValue());
		}
		return null;
	}

	public DbMap getMap(Integer id)
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			return db.getMap(id.intValue());
		}
		return null;
	}

	public Location createOnlineMapLocation(Picture p, String url)
	{
		try
		{
			// Builds a region location whose label is "Online Map: " plus the url and whose
			// description is the url itself.
			String label = "Online Map: " + url;
			Location l = new Location();
			l.setLabel(label);
			l.setDescription(url);
			l.setTypeId(Integer.valueOf(Location.LocationType.REGION.ordinal()));

			CadmsDB db = ApplicationState.getDatabase();
			if (db != null)
			{
				// save picture
				Picture picture = db.savePicture(p);

				// save location
				Location res = db.saveLocation(l);

				// Links the objects returned by the two saves rather than the arguments, then
				// commits once for picture, location and link together.
				db.linkPictureToLocation(picture, res);
				db.commit();
				return res;
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and null is returned; the commit is then skipped. Null is
			// also returned when no database is open.
			e.printStackTrace();
		}
		return null;
	}

	public boolean deletePicture(int id) throws SQLException
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.deletePictureInfoById(id);
			return true;
		}

		return false;
	}

	public boolean deleteMap(int id) throws SQLException
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.deleteMapById(id);
			return true;
		}

		return false;
	}

	public boolean deleteLocation(int id) throws SQLException
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			db.deleteLocation(id);
			return true;
		}

		return false;
	}

	public ItemIds getDbInfo()
	{
		CadmsDB db = ApplicationState.getDatabase();
		if (db != null)
		{
			return db.getLocationHolder();
		}
		return null;
	}

	/**
	 * returns the pois of the given location
	 */
	public List<POI> getPois(Location location, ScreenProperties sc)
	{
		// Unlike getPictures and getMaps, this returns null rather than an empty list when no
		// database is open or loading fails.
		List<POI> res = null;
		if (ApplicationState.getDatabase() != null)
		{
			try
			{
				res = POI.findByLocation(location, sc);
			}
			catch (SqlLoadingException e)
			{
				e.printStackTrace();
			}
		}
		return res;
	}

	public PoiCategory getPrimaryCategory(Screen screen)
	{
		return screen.getPrimaryCategory();
	}

	public PoiCategory getSecondaryCategory(Screen screen)
	{
		return screen.getSecondaryCategory();
	}

	public HighResImageSyncHandler getSyncHandler()
	{
		// Created on first use and then reused until shutdown drops this instance.
		if (syncHandler == null)
		{
			syncHandler = new HighResImageSyncHandler();
		}

		return syncHandler;
	}
}
