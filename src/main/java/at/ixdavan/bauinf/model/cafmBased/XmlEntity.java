/*
 * Abstract base for building-model entities whose outline is a polygon (inherited from Polygon2D),
 * adding id, name, code, description, an optional single height level and a relation to a room.
 * Subclasses decide whether the height is uniform. If it is not, the height getters and setter
 * here throw and subclasses are expected to answer per point. Level handling and area transforms
 * are left to subclasses. Equality and hashing rest on the numeric id alone.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.i14y.Line;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.text.NumberFormat;
import java.util.List;
import java.util.Set;

public abstract class XmlEntity extends Polygon2D implements Transformable {

    /**
     * -1 marks an entity with no id yet; equals and hashCode read this value, so it should not
     * change while the entity sits in a hash-based collection.
     */
    private int id = -1;
    private String name;
    private String code;
    private String description;

    /**
     * Stays null until set; only meaningful when hasUniformHeight() is true.
     */
    private Double heightLevel = null;

    private PositionRelation positionRelation = PositionRelation.NOT_RELATED;

    public XmlEntity() {

    }

    /**
     * Copies every field of other, including the id, so the copy is equal to the original under
     * equals.
     */
    public XmlEntity(XmlEntity other) {
        this.id = other.id;
        this.name = other.name;
        this.code = other.code;
        this.heightLevel = other.heightLevel;
        this.description = other.description;
        this.positionRelation = other.positionRelation; 
        this.setVertices(other.getVertices());
    }
    
    public int getId() {
        return id;
    }

    /**
     * @return the first polygon edge crossed by the segment [x1, y1]-[x2, y2], <code>null</code> if none
     */
    public Line intersectWithSegment(double x1, double y1, double x2, double y2) {
        return findCrossingEdge(x1, y1, x2, y2);
    }

    /**
     * @return the first polygon edge crossed by the line, <code>null</code> if none
     */
    public Line findIntersection(Line line) {
        return findCrossingEdge(line);
    }

    /**
     * Same as {@link #getName2()}.
     */
    public String getName() {
        return name;
    }

    /**
     * Same as {@link #getCentroid()}.
     */
    public Vector2D getCentre() {
        return getCentroid();
    }

    /**
     * Same as {@link #getCentroid()}.
     */
    public Vector2D getCenter() {
        return getCentroid();
    }

    /**
     * @return the centre of mass of the polygon area (the vertex average for a polygon without area)
     */
    public Vector2D getBarycentre() {
        // Shoelace sums: each cross term is twice the signed area of the triangle from the origin
        // to one edge. For the square (0,0),(2,0),(2,2),(0,2) the terms are 0,4,4,0, so a=8,
        // cx=24, cy=24 and the result is (24/24, 24/24) = (1,1). Clockwise order flips every sign
        // and gives the same point.
        List<Vector2D> v = getVertices();
        double a = 0, cx = 0, cy = 0;
        for (int i = 0; i < v.size(); i++) {
            Vector2D p = v.get(i);
            // The modulo closes the ring by pairing the last vertex with the first.
            Vector2D q = v.get((i + 1) % v.size());
            double cross = p.x * q.y - q.x * p.y;
            a += cross;
            cx += (p.x + q.x) * cross;
            cy += (p.y + q.y) * cross;
        }
        // A zero sum means no enclosed area (collinear or too few vertices), and dividing by it
        // would give NaN or infinity.
        if (a == 0) {
            return getCentroid();
        }
        return new Vector2D(cx / (3 * a), cy / (3 * a));
    }

    /**
     * Same as {@link #setVertices(List)}.
     */
    public void setPolygon(List<? extends Vector2D> vertices) {
        setVertices(vertices);
    }

    public abstract List<XmlArea> computeTransforms(final BuildingModel model);

    public abstract List<XmlArea> getTransformsForLevel(int level);

    public abstract Set<Integer> getLevels();

    public abstract boolean hasLevel(int level);

    public void setId(int id) {
        this.id = id;
    }

    public String getName2() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public abstract boolean hasUniformHeight();

    public Double getHeightLevel() {
        // Entities with non-uniform height must not rely on the single stored value, so the call
        // fails instead of returning it.
        if (!hasUniformHeight()) {
            throw new RuntimeException("getHeightLevel() cannot be called on entities with "
                    + "non-uniform height level. class=" + this.getClass().getName() + toString());
        }
        return heightLevel;
    }

    /**
     * model is not read here; it stands in the signature for subclasses that compute height from
     * the surroundings. A point outside the polygon raises an exception rather than returning
     * null.
     */
    public Double getHeightLevelAt(BuildingModel model, double x, double y) {
        if (!hasUniformHeight()) {
            throw new RuntimeException("getHeightLevel(x,y) should be overwritten by entities with non-uniform height level.");
        }
        if (containsPoint(x, y)) {
            return heightLevel;
        } else {
            throw createOutOfBoundsException(x, y);
        }
    }

    public void setHeightLevel(Double heightLevel) {
        if (!hasUniformHeight()) {
            throw new RuntimeException("setHeightLevel(..) cannot be called on entities with "
                    + "non-uniform height level.");
        }
        this.heightLevel = heightLevel;
    }

    public PositionRelation getPositionRelation() {
        return positionRelation;
    }

    public void setPositionRelation(PositionRelation positionRelation) {
        this.positionRelation = positionRelation;
    }

    protected RuntimeException createOutOfBoundsException(double x, double y) {
        // Coordinates are printed with the number format of the "General" config so they read the
        // same as elsewhere; the exception is returned and the caller throws it.
        NumberFormat f = ConfigRegistry.getConfig("General").getNumberFormat();
        String entityStr = toString();
        String pointStr = f.format(x) + ", " + f.format(y) + ")";
        return new RuntimeException("No height level determined! "
                + "This entity (" + entityStr
                + ") DOES NOT contain the given coordinates ("
                + pointStr);
    }

    @Override
    public boolean equals(Object other) {
        // Any instance of this object's class or a subclass with the same id counts as equal, so
        // two entities that both still have id -1 are equal.
        return (getClass().isInstance(other) && id == ((XmlEntity) other).getId());
    }

    @Override
    public int hashCode() {
        return id;
    }

    public abstract String getTypeName();

    /**
     * How an entity relates to the room under consideration; a new entity starts as NOT_RELATED.
     */
    public enum PositionRelation {
        CURRENT_ROOM,
        ADJACENT_TO_ROOM,
        NOT_RELATED
    }
}
