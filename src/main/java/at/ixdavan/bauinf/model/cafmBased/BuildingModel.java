package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.io.ParserResult;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Indoor building model: rooms and transitions keyed by id, plus position lookups that test the 2D
 * outline and a height band.
 */
public class BuildingModel {

	/**
	 * Height tolerance used by getMatchingTransitions; both the room lookup and the transition
	 * height test use it.
	 */
	public static final double DEFAULT_TOLERANCE=1.0;

	private static final Logger LOG = Logger.getLogger(BuildingModel.class);

	/** has room ids as keys. The TreeMap makes sure that id sorting is fast and correct */
	private TreeMap<Integer, Room> rooms=new TreeMap<Integer, Room>();
	
	/** has transition ids as keys. The TreeMap makes sure that id sorting is fast and correct */
	private TreeMap<Integer, Transition> transitions=new TreeMap<Integer, Transition>();

	private double baseHeight;
	
    /**
     * Replaces the maps wholesale with those held by the parser result, so later changes to either
     * side are visible to both.
     */
    public void reset(ParserResult data)
    {
        rooms=data.getPointEntities();
        transitions = data.getSurfaceEntities();
        baseHeight = data.getHeight();
        LOG.debug("reset model data");
    }
    
	/**
	 * Exact, case-sensitive match on the description; a null tag throws on the first element, and
	 * an empty collection yields an empty list.
	 */
	public static final <E extends XmlEntity> List<E> filterByTag(Collection<E> entities, String tag){
		List<E> result=new ArrayList<E>(entities.size());
		for (E e:entities){
			if (tag.equals(e.getDescription())){
				result.add(e);
			}
		}
		return result;
	}

	public List<Room> getAdjacentRooms(Room room) {
		Set<Integer> adjacentIds = room.getAdjacency().keySet();
		List<Room> adjacentRooms = new ArrayList<Room>();
		for (Integer adjacentId : adjacentIds) {
			// An id with no room in the map adds a null entry, so callers may see nulls in the
			// list.
			adjacentRooms.add(rooms.get(adjacentId));
		}
		return adjacentRooms;
	}

	/**Returns the room at the given sequence. If no room is found, null is returned.
	 * @param loc the location of the room to return.
	 * @param heightTolerance the tolerance for the height
	 * @return The Room in position loc; null if loc is between the rooms.*/
	public Room getRoomAt(Vector3D loc, double heightTolerance){
		return getRoomByPosition(loc.x, loc.y, loc.z, heightTolerance);
	}
	
	/**Returns the room at the given sequence. If no room is found, null is returned.
	 * @param x sequence x
	 * @param y sequence y
	 * @param z sequence z 
	 * @param heightTolerance the tolerance for the height
	 * @return The Room in position loc; null if loc is between the rooms.*/
	public Room getRoomByPosition(double x, double y, double z, double heightTolerance){
		LOG.trace("getRoomByPositon method");
		// The floor filter is off here; the height tests below decide between stacked rooms
		// instead.
		List<Room> rs=filterByPosition(rooms.values(), x, y,  null);
		for (Room r:rs){
			LOG.debug("contains position, room: " + r.getId());
			// Rooms are tried in id order and areas in their map order, so the first matching area
			// wins where rooms overlap.
			for(int areaId:r.getAreas().keySet())
			{
				XmlArea area = r.getAreas().get(areaId);
				// stairs (1) and ramps (2) span a height range, all other areas have a single height level
				Boolean flatArea = (area.getType()!=XmlArea.TYPE_STAIRS && area.getType()!=XmlArea.TYPE_RAMP);
				//Height test
				if(!flatArea)
				{
					if(area.getType()==XmlArea.TYPE_STAIRS || area.getType()==XmlArea.TYPE_RAMP)
					{
						LOG.debug("height test 2 for area: " + area.getName2() + ",   height: " + z);
						// Range comes from the two attached transitions, for example transitions
						// at 0.0 and 3.0 with tolerance 1.0 accept z from -1.0 to 4.0.
						double heights[] = area.getHeightRange(this);
						if ( z>=(heights[0]-heightTolerance) &&  z<=(heights[1]+heightTolerance) ){
							//Position test
							if(area.containsPoint(x, y))
							{
								return r;
							}
						}
					}
				}
				else
				{
					LOG.debug("height test 1 for area: " + area.getName2() + ",   height: " + area.getHeightLevel());
					if ( z>=(area.getHeightLevel()-heightTolerance) &&  z<=(area.getHeightLevel()+heightTolerance) ){
						//Position test
						if(area.containsPoint(x, y))
						{
							return r;
						}
					}
				}
			}
		}
		return null;
	}

	/**Returns the element at the given coordinates and building level. If more than one entity is available for the point, an
	 * exception is thrown.
	 * 
	 * @param i x coordinate
	 * @param y y coordinate
	 * @param floor building level
	 * @return the matching entity, or null if none matches
	 */
	public XmlEntity getEntityAt(double i, double y, String floor) {
		List<XmlEntity> candidates=new ArrayList<XmlEntity>();
		candidates.addAll(filterByPosition(rooms.values(), i, y, floor));
		candidates.addAll(filterByPosition(transitions.values(), i, y, floor));
					
		// An entity counts twice if it is both a room and a transition with the same outline;
		// either way more than one match throws.
		if (candidates.size()>1){
			String msg="more than one entity matches coordinates ("+i+", "+y+") and floor id: '"+floor+"' (";
			for (XmlEntity c:candidates){
				msg+=c.getName2()+" ";
			}
			msg+=")";
			throw new RuntimeException(msg);
		} else if (candidates.size()==1){
			XmlEntity e=candidates.get(0);
			return e;
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike getEntityAt, there is no floor filter and several matches are returned instead of
	 * throwing.
	 */
	public List<XmlEntity> getEntitiesAt(double i, double y) {
		List<XmlEntity> candidates=new ArrayList<XmlEntity>();
		candidates.addAll(filterByPosition(rooms.values(), i, y, null));
		candidates.addAll(filterByPosition(transitions.values(), i, y, null));
		
		return candidates;
	}

	private <E extends XmlEntity> List<E> filterByPosition(Collection<E> entities, double x, double y, String floor) {
		List<E> result=new ArrayList<E>();
		for (E e:entities){
			if (e.containsPoint(x, y)){
				// A null floor disables the description filter.
				if ((floor==null) || (floor.equals(e.getDescription()))){
					result.add(e);
				}
			}
		}
		return result;
	}
	
	/**Returns the rooms of this model.
	 * @return the rooms
	 */
	public Map<Integer, Room> getRooms() {
		return rooms;
	}
	
	/** Returns the transitions of the model.
	 * @return the transitions
	 */
	public Map<Integer, Transition> getTransitions() {
		return transitions;
	}
	
	public double getBaseHeight() {
		return baseHeight;
	}

	public Room getNearestRoom(Vector3D position){
		Room r=null;
		double dist=Double.MAX_VALUE;
		for (Room h:rooms.values()){
			// Distance is horizontal first; the height term below is added only when z lies
			// outside the room's range.
			double d=h.getNearestPolygon(position.x, position.y).distanceTo(position.x, position.y);
			double[] hr=h.getHeightRange(this);
			// Bounds are strict, so a z exactly on the lowest or highest level takes the else
			// branch, where the added term is zero.
			if (hr[0]<position.z && hr[1]>position.z){ //Z position is inside room bounds
				
			}else {
				d+=Math.min(Math.abs(hr[0]-position.z), Math.abs(hr[1]-position.z)); //TODO: Ensure this calculation
			}
			if (d<dist){
				dist=d;
				r=h;
			} 
		}
		return r;
	}
	
	/**Returns a list of all transitions of the given type that are close enough to the point.
	 * @param pos the position to search around
	 * @param distance the radius (to the closest part of the transition) in which transitions are returned.
	 * Only transitions whose height level differs by at most {@value #DEFAULT_TOLERANCE} from the position are returned.
	 * @param transitionType @see {@link Transition#getTransitionType()}
	 * @param restrictToRoom if true and a room is found at <code>pos</code>, only the transitions of that room are considered
	 * @return a list of {@link Transition transitions} available on this floor and around the given point.
	 */
	public List<Transition> getMatchingTransitions(TimestampedPosition pos, double distance, int transitionType, boolean restrictToRoom){
		// The room lookup uses DEFAULT_TOLERANCE; when no room is found, all transitions are
		// searched even if restrictToRoom is set.
		Room room=getRoomAt(pos,DEFAULT_TOLERANCE);
		List<Transition> result=new ArrayList<Transition>();
		Iterator<Integer> it;
		if (restrictToRoom && room!=null){
			// Room levels are the ids of adjacent rooms, yet they are looked up in the transition
			// map; an id with no transition gives a null and throws below.
			it=room.getLevels().iterator();
		} else {
			it=transitions.keySet().iterator();
		}
		
		while (it.hasNext()){
			int tid=it.next();
			Transition t=transitions.get(tid);
			if( 	(t.getTransitionType()==transitionType) && 
					(t.distanceTo(pos)<=distance) &&
					(pos.z<=(t.getHeightLevel()+DEFAULT_TOLERANCE) && ( pos.z>=(t.getHeightLevel()-DEFAULT_TOLERANCE))) ){
				result.add(t);
				LOG.debug("transition: " + t.getName2() + "  " + t.distanceTo(pos));
			}
		}
		
		return result;
	}

	/**Translates a collection of ids to objects.
     * For each positive entry in <code>ids</code> that has a real object attached, an entry with this
     * object is created.
     * @param ids the ids of the objects to translate
     * @param entities the objects, keyed by id
     * @return a list of objects
     */
    public static <E extends XmlEntity> List<E> resolveEntities(Collection<Integer> ids, Map<Integer,E> entities) {
        List<E> found=new ArrayList<E>();
       
        for (Integer id:ids){
            // Zero and negative ids are skipped, as are ids missing from the map.
            if (id>0){
                E o=entities.get(id);
                LOG.debug("id to object: "+id+" -> "+o);
                if (o!=null){
                    found.add(o);
                }
            }
        }
        return found;
    }

}
