/*
 * Models a door-like transition on top of XmlEntity: a type number, open and passable flags, lower
 * and upper level numbers, and integer width and depth next to the inherited polygon and height.
 * The type drives height handling, since types 2, 3 and 4 count as not having a uniform height,
 * which makes getHeightLevelAt return NaN for them instead of the inherited height level.
 * BuildingModel.getMatchingTransitions keeps a transition only when getTransitionType matches,
 * distanceTo is within the radius and the height level lies within its tolerance of the position.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class Transition extends XmlEntity {
	
	public static final int
		TYPE_0=0, 
		TYPE_1=1,
		TYPE_2=2,
		TYPE_3=3,
		TYPE_4=4;
	
    private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(Transition.class);

	private boolean open=false;
	/**
	 * Defaults to TYPE_0, so a new transition counts as having a uniform height until its type is
	 * set.
	 */
	private int transitionType=TYPE_0;
    private boolean passable;
    private int lowerLevel,upperLevel;
    private int width;
    private int depth;


	public Transition() {};
	
    public Transition(Transition transition) {
		super(transition);
       
        // Copies every field declared here; the inherited state is handled by the XmlEntity copy
        // constructor above.
        passable = transition.passable;
        lowerLevel = transition.lowerLevel;
        upperLevel = transition.upperLevel;
        open = transition.open;
        transitionType=transition.transitionType;
        width = transition.width;
        depth = transition.depth;
	}

	/**The type of transition, one of {@link #TYPE_0} to {@link #TYPE_4}
	 * @param transitionType number of transition type
	 */
	public void setTransitionType(int transitionType){
		// Any int is accepted; values outside TYPE_0..TYPE_4 are treated as uniform height by
		// hasUniformHeight.
		this.transitionType=transitionType;
    }
	
	/**
	 * @return the position of the transition: the vertex average of its polygon
	 */
	public Vector2D getPosition() {
		return getCentroid();
	}

	/**
	 * @return the door line: the longest edge of the transition's polygon
	 */
	public at.ixdavan.bauinf.i14y.Line getLine() {
		return getFarthestEdge();
	}

	public int getTransitionType(){
		return transitionType;
	}
    
	public void setOpen(boolean open) {
		this.open = open;
	}
	
	public boolean getOpen() {
		return open;
	}
		
    public void setWidth(int width) {
        this.width = width;
    }
    
    public int getWidth() {
        return width;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
   
    public int getDepth() {
        return depth;
    }
    
    public void setPassable(boolean passable) {
        this.passable = passable;
    }
    
    public boolean getPassable() {
        return passable;
    }
    
    public void setLowerLevel(int lowerLevel) {
        this.lowerLevel = lowerLevel;
    }
    
    public int getLowerLevel() {
        return lowerLevel;
    }
    
    public void setUpperLevel(int upperLevel) {
        this.upperLevel = upperLevel;
    }
    
    public int getUpperLevel() {
        return upperLevel;
    }
    
    @Override
    public double distanceTo(Vector3D position) {
    	double dist=super.distanceTo(position);
    	// The guard skips building the log string when trace output is off, as
    	// getMatchingTransitions calls this for every candidate.
    	if (LOG.isTraceEnabled()){
    		LOG.trace("minimum distance to "+getName2()+": "+dist+" m");
    	}    	
    	return dist;
    }

    @Override
    public String toString(){
    	String s=super.getId()+"\t"+super.getName2()+"\t";
    	s+=(hasUniformHeight()?super.getHeightLevel():"different height levels");
    	s+=open+"\t"+transitionType;
    	s+="\t"+width+"\t"+lowerLevel+"\t"+depth+"\t"+upperLevel;
        return s+" "+super.toString();
    }

	@Override
	public String getTypeName() {
		return "Object.Area.Dimension6";
	}

	@Override
	public boolean hasLevel(int levelId) {
		// Returns false for every level id.
		return false;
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
		// Types 0 and 1, and any other value, give true; only 2, 3 and 4 give false.
		return !(transitionType==TYPE_2 || transitionType==TYPE_3 || transitionType==TYPE_4);
	}
	
	/**Determines the height level at the given x and y position. Returns {@link #getHeightLevel()} for
	 * transitions with uniform height and Double.NaN otherwise.
	 */
	@Override
	public Double getHeightLevelAt(BuildingModel model, double x,double y){
		Double result=null;
		if (!hasUniformHeight()){
			LOG.warn("getHeightLevel(x,y) is not yet implemented for windows, ladders, and elevators. Returns Double.NaN");
			result=Double.NaN;
		} else {
			// Uniform transitions have one height, so x and y do not affect the result.
			result=super.getHeightLevel();
		}
		return result;
	}

	

}
