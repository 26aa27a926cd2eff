/*
 * Models a room as an XmlEntity whose outline can be split into XmlArea parts, each with its own
 * type and height, plus a map from an integer key to sets of adjacent ids. Height and geometry
 * queries walk the areas in ascending key order; getHeightRange and getNearestPolygon fall back to
 * the room's own height or polygon when there are no areas, while getHeightLevelAt throws.
 * BuildingModel.getAdjacentRooms and computeTransforms look up the adjacency keys as room ids, and
 * getMatchingTransitions looks up the flattened values from getLevels as transition ids.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class Room extends XmlEntity {

    private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(Room.class);

	private Map<Integer, Set<Integer>> adjacency = new TreeMap<Integer, Set<Integer>>(); //Key=floor, value=id of adjacent room

	private TreeMap<Integer, XmlArea> areas = new TreeMap<Integer, XmlArea>();

	public Room() {};
	
	public Room(Room room) {
		super(room);
		this.adjacency = new TreeMap<Integer, Set<Integer>>(room.adjacency);
		// Each area is copied through the XmlArea copy constructor, so transforming the copy
		// leaves the source room's areas untouched.
		areas = new TreeMap<Integer, XmlArea>();
		for(int areaId:room.areas.keySet())
			this.areas.put(areaId, new XmlArea(room.areas.get(areaId)));
	}
	
	public void addAdjacentRoom(int floorId, int adjacentRoomId){
		// Only logged; the self-reference is still stored below.
		if (floorId==getId()) LOG.debug("Room ("+floorId+") has been added to itself as adjacent room!");
		
		// The set for a key is created on first use; the TreeSet drops a repeated id, so adding
		// the same pair twice leaves one entry.
		Set<Integer> stack=adjacency.get(floorId);
		if (stack==null){
			stack=new TreeSet<Integer>();
			adjacency.put(floorId, stack);
		}
		stack.add(adjacentRoomId);
	}
	
	public Map<Integer, Set<Integer>> getAdjacency() {
		return adjacency;
	}
	
	public void addArea(int areaId, XmlArea area)
	{
		areas.put(areaId,area);
	}
	
	public Map<Integer, XmlArea> getAreas() {
		return areas;
	}
	
	@Override
	public Set<Integer> getLevels(){
		Set<Integer> ls=new TreeSet<Integer>();	
		// Merges every value set into one sorted set without duplicates; keys {1:[4,7], 2:[7,9]}
		// give [4,7,9].
		for (int lid : adjacency.keySet()){
			for (int adjId:adjacency.get(lid)){
				ls.add(adjId);
			}
		}
		return ls;
	}
	
	@Override
	public String toString(){
		Boolean includeBase=true;
		Boolean includeAdjacency=true;
		
		String s=getId()+"\t"+getName2()+"\t";
		s+=adjacency.size()+"\t";
		if (includeAdjacency){
			s += "[";
			for (int levelId : adjacency.keySet()){
				s+="["+levelId+", "+adjacency.get(levelId)+"] ";
			}
			if (adjacency.keySet().size()>0){
				// Drops the trailing space after the last entry, so key 1 with {4,7} prints as
				// [[1, [4, 7]]].
				s=s.substring(0,s.length()-1);
			}
			s += "]";
		}
		
		if (includeBase){
			s+=super.toString();
		}
				
		return s;
	}

	@Override
	public boolean hasLevel(int levelId) {
		return adjacency.containsKey(levelId);
	}

	@Override
	public List<XmlArea> computeTransforms(BuildingModel model) {
		List<XmlArea> transforms=new ArrayList<XmlArea>();		
		Map<Integer,Room> rooms = model.getRooms();
		Set<Integer> adjRooms = adjacency.keySet();
		for (int adjRoom : adjRooms)
		{
			Room r=rooms.get(adjRoom);
            if (r!=null){
				// Only areas of type 1 from each adjacent room are collected; keys without a room
				// in the model are skipped.
				transforms.addAll(r.getTransformsForLevel(1));
			}
		}
		return transforms;
	}

	@Override
	public List<XmlArea> getTransformsForLevel(int levelId) {
		List<XmlArea> transforms=new ArrayList<XmlArea>();
		for (XmlArea a : areas.values())
		{
			// The level id is compared with the area type, so areas are picked by type.
			if(a.getType()==levelId)
				transforms.add(a);
		}
		return transforms;
	}

	public String describeAreas(){
		String s="room: "+super.getName2()+"\t\t";
		for (int a:areas.keySet()){
			s+=areas.get(a).getName2()+"\t";
		}
		return s;
	}
	
    @Override
    public void transform (Matrix3x3 matrix){
    	// The room's own points and every area get the same matrix so the outline and its areas
    	// stay aligned.
    	super.transform(matrix);
    	for (XmlArea area : areas.values())
    	{
    		area.transform(matrix);
    	}
    }

	@Override
	public String getTypeName() {
		return "Object.Space.StdDbl04";
	}

	@Override
	public boolean hasUniformHeight() {
		Double height=null;
		for (XmlArea a:areas.values()){
			// Stops at the first area without a single height or whose height differs from the
			// first area's; areas at 0.0 and 0.0 give true, 0.0 and 3.2 give false, and a room
			// without areas gives true.
			if (!a.hasUniformHeight() || (height!=null && !height.equals(a.getHeightLevel()))){
				return false;
			} else {
				height=height==null?a.getHeightLevel():height;
			}
		}
		return true;
	}
	
	@Override
	public Double getHeightLevelAt(BuildingModel model, double x,
			double y) {
		Double result = null;
		// The first area in key order containing the point decides; overlapping areas later in the
		// order are ignored.
		for (XmlArea a : areas.values()){
			if (a.containsPoint(x, y)){
				result= a.getHeightLevelAt(model, x, y);
				break;
			}
		}
		if (result==null){
			throw createOutOfBoundsException(x,y);
		}
		return result;
	}
	
	/**
	 * @return the area of this room nearest to the point [x, y] (distance 0 inside it); the room
	 *         itself if it has no areas
	 */
	public Polygon2D getNearestPolygon(double x, double y) {
		Polygon2D result = this;
		double best = Double.MAX_VALUE;
		for (XmlArea a : areas.values()) {
			// A point inside an area counts as distance 0; the strict comparison keeps the earlier
			// area on a tie.
			double d = a.containsPoint(x, y) ? 0 : a.distanceTo(x, y);
			if (d < best) {
				best = d;
				result = a;
			}
		}
		return result;
	}

	/**
	 * @return the wall edge of the room polygon nearest to [x, y]
	 */
	public at.ixdavan.bauinf.i14y.Line getLineAt(double x, double y) {
		return nearestEdge(x, y);
	}

	/**Returns the possible values for the ground height within the whole room.
	 * @param model the building model holding the transitions
	 * @return the lowest and the highest ground height
	 */
	public double[] getHeightRange(BuildingModel model){
		// Sentinels so the first area's range replaces both bounds; areas spanning [0,0] and [0,3]
		// give [0,3].
		double[] heights=new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
		if (areas.isEmpty()){
			assert(hasUniformHeight());
			heights=new double[]{getHeightLevel(),getHeightLevel()};
		} else {
			for (XmlArea a:areas.values()){
				double[] ah= a.getHeightRange(model);
				heights[0]=Math.min(heights[0], ah[0]);
				heights[1]=Math.max(heights[1], ah[1]);
			}
		}
		return heights;
	}

}
