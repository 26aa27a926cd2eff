/*
 * Models one area of a building floor plan for height lookups. Flat areas use the inherited single
 * height level. Stairs and ramps take their height from the first two transition ids, looked up in
 * the BuildingModel. getHeightLevelAt projects a point onto the axis between the two transitions
 * and interpolates, and getHeightRange returns the sorted pair of their levels.
 * getCorrectedPosition goes the other way, mapping a height offset back to a point on that axis.
 * The transitions must exist in the model under these ids before any of these calls.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.i14y.Line;
import at.ixdavan.bauinf.i14y.LineSegments;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Part of a room; stairs and ramps take their height from exactly two attached transitions rather
 * than a single level.
 */
public class XmlArea extends XmlEntity {
		
	/**
	 * Values for type; any other int behaves like an elevator or ladder, that is non-uniform
	 * without interpolation.
	 */
	public static final int
    		TYPE_FLAT=0,
    		TYPE_STAIRS=1,
    		TYPE_RAMP=2,
    		TYPE_ELEVATOR = 3,
    		TYPE_LADDER = 4    		;
    
    
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(XmlArea.class);

	private int type=TYPE_FLAT;
    private List<Integer> transitionIds=new ArrayList<Integer>();
    private int width;
    private int depth;
    
    public XmlArea(){};
    
    public XmlArea(XmlArea area) {
		super(area);
		width = area.width;
		depth = area.depth;
		type = area.type;
		// The list is copied, so later additions to either area do not show in the other.
		transitionIds = new ArrayList<Integer>(area.transitionIds);
	}

	public void addTransitionId(int entranceId){
        // Keeps ids unique and in insertion order; the first two are read as the two ends by the
        // height methods.
        if (!transitionIds.contains(entranceId)) transitionIds.add(entranceId);
    }
    
    /**
     * Returns the live list, so callers can add to it without the duplicate check of
     * addTransitionId.
     */
    public List<Integer> getTransitionIds() {
        return transitionIds;
    }
  
    public void setWidth(int width){
        this.width = width;
    }
    
    public int getWidth(){
        return width;
    }
    
     public void setDepth(int depth){
        this.depth = depth;
    }
    
   public int getDepth(){
        return depth;
    }   
   
   public void setType(int type){
       this.type = type;
   }
   
   public int getType(){
       return type;
   }
   
    @Override
    public String toString(){
    	// Tab-separated dump in which non-flat areas print a fixed text in place of the level.
    	String s=super.getId()+"\t"+width+"\t"+
    	super.getName2()+"\t"+depth+"\t\t"+
    	(hasUniformHeight()?super.getHeightLevel():"different height levels")+"\t"+type;
    	return s;
    }
   
   public String describeTransitionIds(){
       String s="";
       for (int i:transitionIds){
           // Each id is followed by a tab, including the last one.
           s+=i+"\t";
       }
       return s;
   }

	@Override
	public String getTypeName() {
		return "Object.Area.Dimension6";
	}
	
	@Override
	public boolean hasLevel(int levelId) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public List<XmlArea> computeTransforms(BuildingModel model) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public List<XmlArea> getTransformsForLevel(int levelId) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Set<Integer> getLevels() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean hasUniformHeight() {
		// Only flat areas have one level; elevators and ladders are non-uniform too, but only
		// stairs and ramps can interpolate.
		return (type==TYPE_FLAT);
	}
	
	/**Determines the height level at the given x and y position. For stairs and ramps the height is
	 * interpolated between the two attached transitions; other non-uniform types throw a RuntimeException.
	 * @see {@link #hasUniformHeight()}.
	 * @param x x coordinate
	 * @param y y coordinate
	 * @return the height level
	 */
	@Override
	public Double getHeightLevelAt(BuildingModel model, double x, double y){
		Double result;
		if (hasUniformHeight()){
			result=super.getHeightLevelAt(model, x,y);
		}else if (type==TYPE_RAMP || type==TYPE_STAIRS){
			// Only stairs and ramps reach here, and a point outside the area is rejected before
			// any transition is looked up.
			if (!containsPoint(x, y)){
				throw createOutOfBoundsException(x,y);
			}
			if (getTransitionIds().size()==2){
				Map<Integer, Transition> transitions = model.getTransitions();
				Transition t1=transitions.get(transitionIds.get(0)), t2=transitions.get(transitionIds.get(1));
	
				// dir is (x, y) moved by the transition axis rotated by 90 degrees, so searchAxes
				// runs through the point at right angles to the axis and the intersection is the
				// point's foot on it. For example, from (0,0), to (4,0) and point (1,2) give dir
				// (1,-2), the foot (1,0) and a position of 1 along the axis.
				Vector2D from=t1.getPosition(), 
						to=t2.getPosition(), 
						dir=new Vector2D( to.y-from.y+x,-to.x+from.x+y);
				Line transitionAxes=LineSegments.fromCoordinates(from.x, from.y, to.x, to.y);
				Line searchAxes=LineSegments.fromCoordinates(x,y,dir.x,dir.y);
				double transitionsDistance=from.distanceTo(to);
				
				double posOnTransitionAxes=XmlLine.intersect(transitionAxes, searchAxes).distanceToCoords(from.x, from.y);
				
				// Unsigned; the branch below chooses the direction from t1.
				double heightDifference=Math.abs(t1.getHeightLevel()-t2.getHeightLevel());
				
				// Fraction along the axis from t1, for example 1.5 m along a 3 m axis gives 0.5;
				// the distance is unsigned, so points behind t1 still count as positive.
				double heightDiffAtPosition=posOnTransitionAxes/transitionsDistance;
				
				// Walks from t1 toward t2: downward when t1 is higher, for example t1=3.0, t2=0.0
				// and fraction 0.5 give 1.5.
				if(t1.getHeightLevel() >= t2.getHeightLevel())
					result=t1.getHeightLevel() - heightDiffAtPosition*heightDifference;
				else
					result=heightDiffAtPosition*heightDifference + t1.getHeightLevel();
			} else {
				String msg="Cannot interpolate height if not exactly two transitions exist. Available transitions: ";
				for (Integer transId:getTransitionIds()){
					Transition trans=model.getTransitions().get(transId);
					msg+=trans.getName2()+" ("+transId+") ";
				}
				throw new RuntimeException(msg);
			}
		}else{
			throw new RuntimeException("Cannot interpolate height for type="+type+" (not implemented)");
		}
		return result;
	}
	
	/**Determines the position in the model compared to a specified sequence height. 
	 * Note that the <b>negative</b> height difference is used when descending.
	 * 
	 * @return a position corrected to stairs / ramps.
	 * @param deltaHeight the difference in the height of the input sequence and the z level of the corresponding building floor.  
	 */
	public CorrectedPosition getCorrectedPosition(BuildingModel model, double deltaHeight){
		if (type!=TYPE_STAIRS && type!=TYPE_RAMP){
			throw new RuntimeException("only makes sense on stairs and ramps");
		}
		
		// Needs at least two transition ids; fewer throws an IndexOutOfBoundsException, and a
		// missing transition throws a NullPointerException.
		Transition t1=model.getTransitions().get(transitionIds.get(0));
		Transition t2=model.getTransitions().get(transitionIds.get(1));
		CorrectedPosition p=new CorrectedPosition();
		Vector2D posT1, posT2;
		
		// posT1 ends up as the higher end; on equal heights it is t2.
		if(t1.getHeightLevel() > t2.getHeightLevel())
		{
			posT1=t1.getPosition();
			posT2=t2.getPosition();
		}
		else
		{
			posT2=t1.getPosition();
			posT1=t2.getPosition();
		}
		// Vector from the lower end to the upper end.
		double deltaX = (posT1.x - posT2.x);
		double deltaY = (posT1.y - posT2.y);
		// getHeightRange returns the levels sorted, so heightDiff[1] - heightDiff[0] is never
		// negative.
		double heightDiff[] = getHeightRange(model);
		// Share of the full rise, for example 1.5 over a range of 0 to 3 gives 0.5; a zero range
		// divides by zero, giving infinity or NaN.
		double heightRel=deltaHeight/(heightDiff[1] - heightDiff[0]);
		
		// A deltaHeight of exactly zero takes the descending branch and yields the upper end
		// itself.
		if(deltaHeight>0)
		{
			// Ascending measures from the lower end. For example, with the lower end at (0,0), the
			// upper end at (4,0) and a range of 0 to 3, a deltaHeight of 1.5 gives (2,0).
			p.x=(deltaX * heightRel)+posT2.x;
			p.y=posT2.y+(heightRel*deltaY);
			LOG.debug("ascending");
		}
		else
		{
			// Descending starts at the upper end; a negative deltaHeight makes heightRel negative,
			// so the point moves toward the lower end.
			p.x=(deltaX * heightRel)+posT1.x;
			// With the same ends and range, a deltaHeight of -1 gives heightRel -1/3 and x = 4 -
			// 4/3, about 2.67.
			p.y=posT1.y+(heightRel*deltaY);
		}
		
		return p;
	}

	/**
	 * Returns {low, high}; with only one usable transition the range collapses to its level and a
	 * warning is logged.
	 */
	/**
	 * Same as {@link #getHeightRange(BuildingModel)}.
	 */
	public double[] getRange(BuildingModel model) {
		return getHeightRange(model);
	}

	/**
	 * Same as {@link #getCorrectedPosition(BuildingModel, double)}.
	 */
	public CorrectedPosition computeExitPosition(BuildingModel model, double deltaHeight) {
		return getCorrectedPosition(model, deltaHeight);
	}

	public double[] getHeightRange(BuildingModel model) {
		double[] heights=new double[]{0,0};
		if (hasUniformHeight()){
			// Flat areas report their single level twice.
			heights=new double[]{getHeightLevel(),getHeightLevel()};
		} else {
			boolean found = false;
			// Non-flat areas include elevators and ladders, which also read their range from the
			// transitions.
			if(transitionIds.size()>0){
				Map<Integer, Transition> transitions = model.getTransitions();
				// Throws if the first id has no transition in the model.
				heights[0]=transitions.get(transitionIds.get(0)).getHeightLevel();
								
				// A missing second transition is tolerated with a warning, unlike a missing first
				// one.
				if(transitionIds.size()>1){
					Transition t = transitions.get(transitionIds.get(1));
					if(t!=null)
					{
						heights[1]=t.getHeightLevel();
						found=true;
					}
				}
			} else {
				String msg="Area with non-uniform height level has no valid transition attached. " + toString();
				throw new RuntimeException(msg);
			}
			if (!found){
				double h=heights[0];
				heights[1]=h;
				String msg="XmlArea does not have two adjacent transitions as expected. Not fully modelled? Return ["+h+", "+h+"]. Area: " + toString();
				LOG.warn(msg);
			}
			// Sorted into {low, high}; transitions at 3.0 and 0.0 give {0.0, 3.0}.
			if (heights[0]>heights[1]){
				double swap=heights[0];
				heights[0]=heights[1];
				heights[1]=swap;
			}
		}
		return heights;
	}
}
