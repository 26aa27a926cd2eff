package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.i14y.LineSegment;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.AreaUtils;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Provides the functions needed for plausibility checking based on the BIM model
 *
 */

public class BimPlausibilityManager extends HeadingLocationCorrection
{


    /**
     * Vertical tolerance in model units for matching a position's z to an area's height. It is
     * used both for the on-layer test and for the FLAT filter in distanceToArea.
     */
    private static final double HEIGHT_TOLERANCE = 1.5;
    /**
     * Only areas whose 2D polygon distance is strictly below this radius become projection
     * candidates.
     */
    private static final double SEARCH_RADIUS = 5;
    private final static Logger LOG = Logger.getLogger(BimPlausibilityManager.class);
    /**
     * This is read once at class load from the "General" config key do_plausibility_check,
     * defaulting to true. Changing the config later has no effect on a running JVM.
     */
    public static final boolean CHECK_ENABLED;
    static{
        CHECK_ENABLED = ConfigRegistry.getConfig("General")
                .getBoolean("do_plausibility_check", true);
    }

    /** The RegionNode representing the BIM model */
    private final RegionNode model;

    public BimPlausibilityManager(RegionNode model)
    {
        super(TransformationChangeListener.ChangeCause.BIM_BASED_PLAUSIBILITY);
        this.model = model;
    }



    /**
     * Order matters here. The first correct uses the current offset, and isOnBuilding may move
     * that offset through setOffsetFrom. Only a second correct of the raw position picks up the
     * new offset, so the check must run between the two calls.
     */
    @Override
    public void onPosition(TrackOwner owner, TimestampedPosition position)
    {
        TimestampedPosition corrected = super.applyGlobalization(position, new TimestampedPosition());
        // if the corrected position is implausible the offset gets adjusted, so the position is corrected again
        publish(isOnBuilding(corrected)
                ? super.applyGlobalization(position, new TimestampedPosition())
                : corrected);

    }

    /**
     * Checks whether the position is on a building and if so tries to place it on an actual building Area and
     * corrects the tracking offset
     * @param position a TimestampedPosition that needs to be checked
     * @return a boolean that indicates whether the given position lies on a building
     */
    private boolean isOnBuilding(TimestampedPosition position)
    {
        boolean onBuilding = false;
        List<Area> onAreaLayer = new ArrayList<>();
        List<Floor> floors = AreaUtils.collectStations(model);

        for(Floor f : floors)
        {
            for(Area a : f.getChildren())
            {
                if(a.containsPoint(position.x, position.y))
                {
                    switch (a.getAreaType())
                    {
                        case FLAT:
                        case FLAT_SURROUNDING_AREA:
                        case RAMP:
                        case RAMP_MOVING:
                        case RAMP_SURROUNDING_AREA:
                            onAreaLayer.add(a);
                            break;
                        case VARYING_HEIGHT:
                            double[] heightRange = a.getHeightRange();
                            if(heightRange[0]-position.z > 0
                                    || heightRange[1]-position.z<0 )
                                onBuilding = true;
                            break;
                        default:
                            LOG.error("Unknown area type" + a.getAreaType());
                    }
                }
            }
        }
        // A flat or ramp area containing the point in 2D flags the position, unless at least one
        // such area's height at (x, y) is within HEIGHT_TOLERANCE of z. A single height match
        // clears the flag.
        if(onAreaLayer.size()>0)
        {
            onBuilding = true;
            for(Area area : onAreaLayer)
            {
                if(Math.abs(area.getHeightAt(position.x, position.y)-position.z)<HEIGHT_TOLERANCE)
                {
                    onBuilding = false;
                    break;
                }
            }
        }

        if(onBuilding) // if we are not on building we don't have to do anything
        {
            // find all suitable areas and project the position onto them so we can fix it onto an actual map
            List<Vector3D> suitablePoints = new ArrayList<>();
            for(Floor f : floors)
            {
                for(Area a : f.getChildren())
                {
                    if(a.equals(null)) continue;
                    // check if the distance between candidate and area is less than a given threshold
                    if(distanceToArea(position, a)<SEARCH_RADIUS)
                    {
                        suitablePoints.add(projectOntoArea(a, position));
                    }
                }
            }
            // If no area lies within SEARCH_RADIUS, the offset is left unchanged, but true is
            // still returned and the caller re-corrects with the same offset.
            if(suitablePoints.size()>0)
            {
                Vector3D nearestPoint = findNearest(suitablePoints, position);
                // This shifts the tracking offset so that the raw position maps onto the chosen
                // nearest point.
                super.setOffsetFrom(nearestPoint, position);
            }
        }
        return onBuilding;
    }

    /**
     * finds a nearest project coordinate from a list of coordinates for the given position
     * @param list list of points
     * @param position TimestampedPosition
     * @return the nearest point from the list
     */
    private Vector3D findNearest(List<Vector3D> list, TimestampedPosition position)
    {
        // This returns null for an empty list, so the caller only invokes it when the list is
        // non-empty. On equal distances the earlier point wins because the comparison is strict.
        Vector3D nearest = null;
        double distance = Double.MAX_VALUE;
        for(Vector3D point : list)
        {
            double dist = Math.sqrt(Math.pow(position.x-point.x,2)
                    +Math.pow(position.y-point.y,2)
                    +Math.pow(position.z-point.z,2));
            if(dist < distance)
            {
                distance = dist;
                nearest = point;
            }
        }
        return nearest;
    }

    /**
     * returns the 2D distance between the position and the given area
     * @param position the TimestampedPosition under test
     * @param area the Area to be assessed
     * @return the distance as double value
     */
    private double distanceToArea(TimestampedPosition position, Area area)
    {
        // Double.MAX_VALUE marks the area as ineligible, so it can never pass the SEARCH_RADIUS
        // test. Unknown types end up here too.
        double distance = Double.MAX_VALUE;
        switch(area.getAreaType())
        {
            case FLAT:
            case FLAT_SURROUNDING_AREA:
                if(Math.abs(area.getConstantHeight()-position.z)<HEIGHT_TOLERANCE)
                {
                    distance = area.getPolygon().distanceTo(position.x, position.y);
                }
                break;
            case RAMP:
            case RAMP_MOVING:
            case RAMP_SURROUNDING_AREA:
                double[] heightRange = area.getHeightRange();
                // Both ends of the range are inclusive. For example, a ramp spanning 0 to 3
                // accepts z = 3.
                if(heightRange[0]<= position.z && heightRange[1]>= position.z)
                {
                    distance = area.getPolygon().distanceTo(position.x, position.y);
                }
                break;
            case VARYING_HEIGHT:
                distance = area.getPolygon().distanceTo(position.x, position.y);
                break;
            default:
                LOG.error("Unknown Area Type: " + area.getAreaType());
        }
        return distance;
    }

    /**
     * The method calculates the shortest Vector between an area and the given TimestampedPosition's location to
     * project a possible new location onto the corresponding area.
     *
     * @param area is the Area drawn on which the projection wants to be done
     * @param p is the TimestampedPosition to be projected
     * @return Returns the new point where the original point has been projected on
     */
    private Vector3D projectOntoArea(Area area, TimestampedPosition p)
    {
        Vector3D projPoint = null;
        Vector3D point1;
        Vector3D point1_2;
        switch(area.getAreaType())
        {
            case FLAT:
            case FLAT_SURROUNDING_AREA:
                LineSegment nearestLine = area.getPolygon().nearestEdge(p.x, p.y);
                point1 = new Vector3D(nearestLine.getStart().x, nearestLine.getStart().y, area.getConstantHeight());
                Vector3D point2 = new Vector3D(nearestLine.getEnd().x, nearestLine.getEnd().y, area.getConstantHeight());
                Vector3D direction = point2.subtract(point1);
                direction.scale(0.1); // projected point will be at 10% of the distance between point1 and point2
                projPoint = point1.add(direction);
                break;
            case RAMP:
            case RAMP_MOVING:
            case RAMP_SURROUNDING_AREA:
                // At least two height lines are required, otherwise get(1) throws
                // IndexOutOfBoundsException.
                List<Line> heightLines = area.getLinesWithHeight();
                // start of the first height line
                point1 = new Vector3D(heightLines.get(0).getStartNode().getPosition().x,
                        heightLines.get(0).getStartNode().getPosition().y,
                        heightLines.get(0).getLength());
                // end of the first height line, with the same height
                Vector3D point1_3 = new Vector3D(heightLines.get(0).getEndNode().getPosition().x,
                        heightLines.get(0).getEndNode().getPosition().y,
                        heightLines.get(0).getLength());
                // start of the second height line
                point1_2 = new Vector3D(heightLines.get(1).getStartNode().getPosition().x,
                        heightLines.get(1).getStartNode().getPosition().y,
                        heightLines.get(1).getLength());
                Vector3D directionHalf = point1_3.minus(point1);
                // we take half of this direction vector
                directionHalf.scale(.5);
                Vector3D directionZ = point1_2.minus(point1);
                // scale the vector so the projected point ends up at the actual height value
                directionZ.scale((p.z-point1.z)/directionZ.z);
                projPoint = point1.add(directionHalf).add(directionZ);
                break;
            case VARYING_HEIGHT:
                Vector2D upperRight = area.getPolygon().getBounds().getUpperRight();
                // The position keeps its own z and is placed on the upper-right corner of the
                // polygon's bounding box.
                projPoint = new Vector3D(upperRight.x, upperRight.y, p.z);
                break;
            default:
                LOG.error("Unknown area type: " + area.getAreaType());
        }

        return projPoint;
    }


    @Override
    public String getName()
    {
        return getId();
    }

    @Override
    public String getId()
    {
        return "BIM based PlausibilityManager";
    }

    @Override
    public void stop()
    {
        // Resetting the transformation discards any offset that earlier plausibility corrections
        // set.
        setOffset(new Vector3D());
    }
}
