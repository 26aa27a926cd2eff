package at.ixdavan.bauinf.control;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverList;
import at.ixdavan.bauinf.utils.ObserverNotifier;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.HashMap;
import java.util.Map;

/**
 * Control class for IPS Building Information Model.
 */
public class BimControl {

	private Area selectedArea;
	private PositionTrack positionSource;
	private boolean autoUpdate;
	private PositionHandler positionListener;

	/**
	 * Cache of the default floor heights.
	 */
	private final Map<Floor, Double> heightCache;
	private final boolean cacheEnabled;

	private RegionNode model;
	private final ObserverList<BimControlListener> listeners;
	private Floor selectedFloor;

	/**
	 * Create new instance, with no position source or autoUpdate by default.
	 * The initial floor will already be selected according to the provided height.
	 * @param model The IPS region model that should be controlled.
	 * @param initialHeight Optional parameter for the initial height to be selected. Nullable.
	 *                      If not provided, 0 is used.
	 * @param cacheEnabled determines whether the default height of each floor should be cached
	 *                     (slightly faster during runtime, slightly higher memory usage)
	 */
	public BimControl(RegionNode model, Double initialHeight, boolean cacheEnabled){
		// The handler is created once and reused, so setPositionSource can unregister the same
		// instance it registered on the previous track.
		this.positionListener = new PositionHandler(this);
		this.heightCache = new HashMap<>();
		this.cacheEnabled = cacheEnabled;

		// find the floor nearest to initialHeight
		double height = initialHeight != null ? initialHeight : 0;
		this.autoUpdate = false;
		this.model = model;
		listeners = new ObserverList<>(new ListenerNotificator());
		double nearestHeightDiff = Double.MAX_VALUE;
		Floor nearestFloor = null;
		for(Building building : model.getChildren()){
			for(Floor floor : building.getChildren()){
				double heightDiff = Math.abs(getFloorHeight(floor) - height);
				// Strict comparison keeps the first of several equally near floors, in building
				// then floor iteration order. Unlike findNearestFloor, a floor is only taken if
				// its difference is below Double.MAX_VALUE, so selectedFloor stays null for a
				// model without floors.
				if(heightDiff < nearestHeightDiff){
					nearestFloor = floor;
					nearestHeightDiff = heightDiff;
				}
			}
		}
		selectedFloor = nearestFloor;
	}

	public BimControl(RegionNode model, Double initialHeight){
		this(model, initialHeight, false);
	}

	public RegionNode getModel() {
		return model;
	}

	/**
	 * Adds a listener.
	 * @param listener BimControlListener to be added
	 * @return true iff the listener has been added during this call
	 */
	public boolean addListener(BimControlListener listener){
		return listeners.add(listener);
	}

	/**
	 * Removes a listener.
	 * @param listener BimControlListener to be removed
	 * @return true iff the listener has been removed during this call
	 */
	public boolean removeListener(BimControlListener listener){
		return listeners.remove(listener);
	}

	/**
	 * Associates this BIM Control with a position track as a position source.
	 * If a track is associated, auto-update mode is enabled.
	 * Unassociates the previous track as position source if not null.
	 * @param positionSource track to be associated as position source
	 * @return the unassociated position source (null if none)
	 */
	public PositionTrack setPositionSource(PositionTrack positionSource){
		PositionTrack oldTrack = this.positionSource;
		this.positionSource = positionSource;
		// The new track is connected and the last position applied before the old track is
		// released; a listener may therefore see floor and area events before the old track stops
		// delivering positions.
		if(positionSource != null) {
			positionSource.setSource(positionListener);
			setAutoUpdate(true);
		}
		if(oldTrack != null)
			oldTrack.unregisterTrack(positionListener);
		return oldTrack;
	}

	/**
	 * Enables or disables auto-update mode.
	 * When enabled, the last position of the associated track (if any) is applied.
	 * @param autoUpdate true to enable auto-update mode, false to disable
	 */
	public void setAutoUpdate(boolean autoUpdate){
		this.autoUpdate = autoUpdate;
		if(this.autoUpdate && positionSource != null){
			TimestampedPosition lastPosition = positionSource.getLastPosition();
			if(lastPosition != null)
				updateFromPosition(lastPosition);
		}
	}

	/**
	 * Gets the selected floor.
	 * @return floor
	 */
	public Floor getSelectedFloor(){
		return selectedFloor;
	}

	/**
	 * Gets the selected area.
	 * @return Nullable area
	 */
	public Area getSelectedArea(){
		return selectedArea;
	}

	/**
	 * Selects the specified floor and fires appropriate event.
	 * @param floor Floor to select
	 */
	public void setSelectedFloor(Floor floor){
		// Checked only when assertions are enabled; the control expects a floor to be selected at
		// all times, which holds only if construction found one.
		assert selectedFloor != null && floor != null;
		Floor old = selectedFloor;
		selectedFloor = floor;
		// Identity comparison: an event fires only when a different instance is selected, not for
		// an equal copy.
		if(old != selectedFloor)
			listeners.dispatch(ListenerNotificator.Event.SELECTED_FLOOR_CHANGED, old, selectedFloor);
	}

	/**
	 * Selects the specified area and fires appropriate event.
	 * @param area Area to select
	 */
	private void setSelectedArea(Area area){
		Area old = selectedArea;
		selectedArea = area;
		if(old != selectedArea)
			listeners.dispatch(ListenerNotificator.Event.SELECTED_AREA_CHANGED, old, selectedArea);
	}

	/**
	 * Gets the first area in the selected floor at a specified location.
	 * If there are no matching areas, null is returned.
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @return Area or null
	 */
	public Area getAreaAt(double x, double y){
		return findArea(x, y, selectedFloor);
	}

	/**
	 * Finds the first matching area in the provided floor.
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param floor Floor to search
	 * @return matching area or null if none matches
	 */
	public static Area findArea(double x, double y, Floor floor){
		Area best = null;
		for(Area area : floor.getChildren()){
			if(area.containsPoint(x, y)){
				best = area;
				break;
			}
		}
		return best;
	}

	/**
	 * Gets the height of the matching area in the selected floor at a specified location.
	 * If there are no matching areas, the default height of the selected floor is returned.
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @return Z coordinate
	 */
	public double getHeightAt(double x, double y){
		return findHeightAt(x, y, selectedFloor);
	}

	/**
	 * Gets the height of the matching area at a specified location.
	 * If there are no matching areas or the area has varying height, the default height of the
	 * specified floor is returned.
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param floor Floor to check
	 * @return height Z coordinate
	 */
	public static double findHeightAt(double x, double y, Floor floor){
		Area area = findArea(x, y, floor);
		// Areas of varying height are not asked for a point height; the floor's default height is
		// used instead. Only the first area containing the point is considered, so overlapping
		// areas are resolved by child order.
		return area != null && !area.getAreaType().equals(Area.AreaType.VARYING_HEIGHT) ?
				area.getHeightAt(x, y) : getDefaultHeight(floor);
	}

	/**
	 * Gets the default height of the specified floor (not area), i.e. most common constant height or
	 * the middle of the floor's height range.
	 * If cacheEnabled is set to true, the default height is cached.
	 * @param floor Floor to check height
	 * @return default height
	 */
	public double getFloorHeight(Floor floor){
		Double h;
		// The assignment inside the condition only runs when caching is enabled; a floor whose
		// height is missing from the cache is computed and stored on first access. Cached values
		// are never invalidated while the control lives, so changes to a floor's areas are not
		// reflected until dispose clears the cache.
		if(!cacheEnabled || (h = heightCache.get(floor)) == null){
			h = getDefaultHeight(floor);
			if(cacheEnabled){
				heightCache.put(floor, h);
			}
		}
		return h;
	}

	/**
	 * Determines the most common constant height of the specified floor, or - if there is none -
	 * the middle of its height range.
	 * @param floor Floor to check height
	 * @return height (non-cached)
	 */
	public static double getDefaultHeight(Floor floor){
		Double h = floor.getMostCommonConstantHeight();
		if(h == null) {
			double[] range = floor.getHeightRange(false, true);
			// Midpoint of the floor's range, e.g. a range of 3.0 to 6.0 gives 4.5.
			h = (range[0] + range[1]) / 2;
		}
		return h;
	}

	/**
	 * Updates the selected floor and area from a given position.
	 * If autoUpdate is not enabled, the operation does not perform any action.
	 * @param pos Position
	 */
	private void updateFromPosition(TimestampedPosition pos){
		// Positions received while autoUpdate is off are dropped, not queued; re-enabling applies
		// only the track's last position.
		if(autoUpdate){
			setSelectedFloor(findNearestFloor(pos));
			// The area is looked up after the floor has changed, so it is searched in the floor
			// nearest to the new position, using only its x and y.
			setSelectedArea(getAreaAt(pos.x, pos.y));
		}
	}

	/**
	 * Find the floor that is nearest to a given position.
	 * Only the vertical distance is regarded.
	 * @param pos Position
	 * @return floor
	 */
	public Floor findNearestFloor(Vector3D pos){
		double z = pos.z;
		Floor nearestFloor = null;
		double nearestHeightDiff = Double.MAX_VALUE;
		for(Building building : model.getChildren()){
			for(Floor floor : building.getChildren()){
				double heightDiff = Math.abs(getFloorHeight(floor) - z);
				// The null check makes the first floor win even when its height difference is not
				// finite, so any model with at least one floor yields a floor; with no floors,
				// null is returned.
				if(nearestFloor == null || heightDiff < nearestHeightDiff) {
					nearestHeightDiff = heightDiff;
					nearestFloor = floor;
				}
			}
		}
		return nearestFloor;
	}

	/**
	 * Cleans up registered listeners, the position track and the height cache.
	 */
	public void dispose(){
		// Disconnects from the current track first so no position arrives after the listeners are
		// cleared.
		setPositionSource(null);
		listeners.clear();
		heightCache.clear();
	}
	
	/*
	 * HELPER CLASSES:
	 */

	/**
	 * Track observer, receives positions from the connected track and updates local model accordingly.
	 */
	private static class PositionHandler implements PositionListener{

		final BimControl control;

		PositionHandler(BimControl control){
			this.control = control;
		}

		@Override
		public void onPosition(TrackOwner owner, TimestampedPosition pos) {
			control.updateFromPosition(pos);
		}
	}

	/**
	 * Realizes particular dispatching of listener events.
	 */
	private static class ListenerNotificator implements ObserverNotifier<BimControlListener> {

		enum Event{
			SELECTED_FLOOR_CHANGED,
			SELECTED_AREA_CHANGED
		}

		@Override
		public void dispatch(BimControlListener listener, Object... args) {
			// args[0] must be an Event, args[1] the old value and args[2] the new one, matching
			// the order used in the dispatch calls of setSelectedFloor and setSelectedArea.
			switch((Event)args[0]){
				case SELECTED_FLOOR_CHANGED:
					listener.onFloorChanged((Floor)args[1], (Floor)args[2]);
					break;
				case SELECTED_AREA_CHANGED:
					listener.onAreaChanged((Area)args[1], (Area)args[2]);
					break;
				default:
					throw new IllegalArgumentException("unknown event: "+args[0]);
			}
		}
	}
}
