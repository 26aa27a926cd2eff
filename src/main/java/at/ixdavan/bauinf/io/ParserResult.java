/*
 * Holds one level's floor plan as id-keyed maps of rooms, areas and transitions, plus drawn shapes
 * grouped by layer name. Results of the same level are combined with mergeFrom or mergeEntities,
 * and layers can be dropped with discardLayers. A transform stored with setTransform is applied by
 * applyTransform, which visits every entity and shape once and then clears it, so calling it again
 * does nothing until a new transform is set. updateLabels fills in a floor label from the IPS
 * floor, the first room or the height.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.Room;
import at.ixdavan.bauinf.model.cafmBased.Transformable;
import at.ixdavan.bauinf.model.cafmBased.Transition;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.Matrix3x3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The floor plan of one level as read from a CAFM plan or built from an IPS floor: rooms (point
 * entities), areas (line entities) and transitions (surface entities) by id, the drawn shapes by
 * layer, the level height and label, and a transform still to be applied.
 */
public class ParserResult {
    private static final Logger LOG = Logger.getLogger(ParserResult.class);

    /**
     * The TreeMaps keep entities sorted by id, so firstEntry() in updateLabels gives the room with
     * the smallest id.
     */
    private TreeMap<Integer, Room> pointEntities = new TreeMap<Integer, Room>();
    private TreeMap<Integer, XmlArea> lineEntities = new TreeMap<Integer, XmlArea>();
    private TreeMap<Integer, Transition> surfaceEntities = new TreeMap<Integer, Transition>();
    /**
     * A TreeMap, so layers are iterated in name order.
     */
    private Map<String, List<ConvertableToShape>> shapesByLayer = new TreeMap<String, List<ConvertableToShape>>();
    /**
     * Boxed so that an unknown height can be null.
     */
    private Double height;
    private String floorLabel;
    /**
     * Used only by updateLabels as the first source of a label.
     */
    private Floor floor;
    private boolean flaggedSurface;
    /**
     * Pending transform; null means nothing is left to apply.
     */
    private Matrix3x3 transform;

    public TreeMap<Integer, Room> getPointEntities() {
        return pointEntities;
    }

    public void setPointEntities(TreeMap<Integer, Room> pointEntities) {
        this.pointEntities = pointEntities;
    }

    public TreeMap<Integer, XmlArea> getLineEntities() {
        return lineEntities;
    }

    public void setLineEntities(TreeMap<Integer, XmlArea> lineEntities) {
        this.lineEntities = lineEntities;
    }

    public TreeMap<Integer, Transition> getSurfaceEntities() {
        return surfaceEntities;
    }

    public void setSurfaceEntities(TreeMap<Integer, Transition> surfaceEntities) {
        this.surfaceEntities = surfaceEntities;
    }

    public Map<String, List<ConvertableToShape>> getShapesByLayer() {
        return shapesByLayer;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public void setFloor(Floor floor) {
        this.floor = floor;
    }

    public String getFloorLabel() {
        return floorLabel;
    }

    public void setFloorLabel(String floorLabel) {
        this.floorLabel = floorLabel;
    }

    /** @return true if this plan is marked as the one that gives the merged plan its height */
    public boolean hasFlaggedSurface() {
        return flaggedSurface;
    }

    public void setFlaggedSurface(boolean flaggedSurface) {
        this.flaggedSurface = flaggedSurface;
    }

    /** @param transform transform that {@link #applyTransform()} applies to all entities and shapes */
    public void setTransform(Matrix3x3 transform) {
        this.transform = transform;
    }

    /**
     * Applies the transform set by {@link #setTransform(Matrix3x3)} to all entities and shapes,
     * once: the transform is cleared afterwards. Without a transform nothing happens.
     */
    public void applyTransform() {
        if (transform == null) {
            return;
        }
        // Collects every object already transformed, because one object can be reached several
        // ways, for example an area under a room and again in lineEntities, and must not be moved
        // twice.
        Set<Transformable> done = new java.util.HashSet<Transformable>();
        for (Room room : pointEntities.values()) {
            transformOnce(room, done);
            // Areas hanging under rooms are transformed too, even when they are not in
            // lineEntities.
            for (XmlArea area : room.getAreas().values()) {
                transformOnce(area, done);
            }
        }
        for (XmlArea area : lineEntities.values()) {
            transformOnce(area, done);
        }
        for (Transition transition : surfaceEntities.values()) {
            transformOnce(transition, done);
        }
        for (List<ConvertableToShape> shapes : shapesByLayer.values()) {
            for (ConvertableToShape shape : shapes) {
                // Shapes that are not Transformable are left as they are.
                if (shape instanceof Transformable) {
                    transformOnce((Transformable) shape, done);
                }
            }
        }
        // Cleared last, since transformOnce reads the field on every call; clearing it earlier
        // would pass null to the entities.
        transform = null;
    }

    private void transformOnce(Transformable t, Set<Transformable> done) {
        // identity of the object counts, not equality by id
        for (Transformable d : done) {
            if (d == t) {
                return;
            }
        }
        done.add(t);
        // Uses the field, so this is only valid while applyTransform runs with a non-null
        // transform.
        t.transform(transform);
    }

    /**
     * Sets the floor label if none is set: the label of the IPS floor, else the description of
     * the rooms (the CAFM floor name), else the height.
     */
    public void updateLabels() {
        // A label that is already set and not empty always wins, so this can be called repeatedly
        // without changing it.
        if (floorLabel != null && !floorLabel.isEmpty()) {
            return;
        }
        if (floor != null && floor.getLabel() != null && !floor.getLabel().isEmpty()) {
            floorLabel = floor.getLabel();
        } else if (!pointEntities.isEmpty() && pointEntities.firstEntry().getValue().getDescription() != null) {
            floorLabel = pointEntities.firstEntry().getValue().getDescription();
        } else {
            // If height is null too, String.valueOf gives the text "null"; a height of 3.5 gives
            // "3.5".
            floorLabel = String.valueOf(height);
        }
    }

    /**
     * Adds all entities and shapes of the other result; entities with an id already present here
     * are replaced.
     */
    public void mergeEntities(ParserResult other) {
        // On equal ids the other result's entity replaces this one; the entity objects themselves
        // are shared, not copied.
        pointEntities.putAll(other.pointEntities);
        lineEntities.putAll(other.lineEntities);
        surfaceEntities.putAll(other.surfaceEntities);
        for (Map.Entry<String, List<ConvertableToShape>> e : other.shapesByLayer.entrySet()) {
            List<ConvertableToShape> list = shapesByLayer.get(e.getKey());
            // A new list is made for a layer missing here so that this result never adds to a list
            // owned by the other one.
            if (list == null) {
                list = new ArrayList<ConvertableToShape>();
                shapesByLayer.put(e.getKey(), list);
            }
            // Shapes are appended, not deduplicated: merging the same result twice lists its
            // shapes twice.
            list.addAll(e.getValue());
        }
    }

    /**
     * Takes over the other result of the same level: its entities and shapes, and its label and
     * flag where this result has none.
     */
    public void mergeFrom(ParserResult other) {
        mergeEntities(other);
        // Only null is replaced here, unlike updateLabels, so an empty label is kept.
        if (floorLabel == null) {
            floorLabel = other.floorLabel;
        }
        // The flag is kept once either result has it.
        flaggedSurface |= other.flaggedSurface;
    }

    /** Removes the shapes of all layers the map names. */
    public void discardLayers(DiscardedLayerMap discarded) {
        // Removes through the iterator so the map can shrink while it is being walked.
        for (Iterator<String> it = shapesByLayer.keySet().iterator(); it.hasNext();) {
            String layer = it.next();
            if (discarded.isDiscarded(layer)) {
                it.remove();
            }
        }
    }

    /**
     * The layers of a plan whose shapes are not used: one layer name a line in the file
     * <code>&lt;plan name&gt;.discard</code> beside the plan (lines starting with '#' are comments).
     * Without that file no layer is discarded.
     */
    public static class DiscardedLayerMap {
        private final Set<String> layers = new TreeSet<String>();

        public DiscardedLayerMap(File planFile) {
            // For a plan file "a/plan.dxf" the list is read from "a/plan.dxf.discard".
            File list = new File(planFile.getPath() + ".discard");
            if (list.isFile()) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(list));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            // Lines are trimmed first, so surrounding spaces are ignored and an
                            // indented '#' also marks a comment.
                            if (!line.isEmpty() && !line.startsWith("#")) {
                                layers.add(line);
                            }
                        }
                    } finally {
                        // Closed in finally, so the file is released even when reading fails
                        // partway.
                        reader.close();
                    }
                } catch (IOException e) {
                    // Layers read before the error stay in the set, so a partial list is still
                    // used.
                    LOG.error("could not read discarded layers from " + list, e);
                }
            }
        }

        public boolean isDiscarded(String layer) {
            return layers.contains(layer);
        }
    }
}
