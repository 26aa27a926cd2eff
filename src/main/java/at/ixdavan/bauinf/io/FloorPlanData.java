package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.Room;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the data read from one floor plan: the geometry file, the floor name, the shapes grouped
 * by layer, and rooms and areas keyed by id.
 */
public class FloorPlanData {
	/*
	 * important data which has to be extracted from the semantic file
	 */
	private File file;
	/**
	 * Used as the default room height; it stays 0 unless setScale is called.
	 */
	private double scale;
	private boolean loaded;
	private String floorName;

	/*
	 * geometry data, also in the floor object
	 */
	private Map<String, List<ConvertableToShape>> shapesByLayer = new TreeMap<String, List<ConvertableToShape>>();

	/*
	 * semantic data
	 */
	private TreeMap<Integer, Room> spaces = new TreeMap<Integer, Room>();
	/**
	 * Keyed by each area's OID; putting the same key again replaces the earlier entry.
	 */
	private TreeMap<Integer, XmlArea> areas = new TreeMap<Integer, XmlArea>();

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void putSpace(Integer id, Room semanticObject) {
		spaces.put(id, semanticObject);
	}

	public void putArea(Integer id, XmlArea semanticObject) {
		areas.put(id, semanticObject);
	}

	/**
	 * Returns the live map, so changes made by callers affect this object.
	 */
	public TreeMap<Integer, Room> getSpaces() {
		return spaces;
	}

	public TreeMap<Integer, XmlArea> getAreas() {
		return areas;
	}

	public Map<String, List<ConvertableToShape>> getShapesByLayer() {
		return shapesByLayer;
	}

	/**
	 * The layer list is created when first needed; a null layer name makes the TreeMap throw.
	 */
	public void addShape(ConvertableToShape item, String itemLayer) {
		List<ConvertableToShape> thisLayerShapes = layerShapes(itemLayer);
		thisLayerShapes.add(item);
	}

	/**
	 * Returns a list where all shapes of the specified layer are stored. An empty list will be created automatically, if no such list exists.
	 */
	private List<ConvertableToShape> layerShapes(String layer) {
		List<ConvertableToShape> result = shapesByLayer.get(layer);
		if (result == null) {
			result = new ArrayList<ConvertableToShape>();
			shapesByLayer.put(layer, result);
		}
		return result;
	}

	/**
	 * @return the loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * @param loaded
	 *            the loaded to set
	 */
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * The floor name is read from the base model (might be semantic or geometry)
	 * 
	 * @param floorName
	 */
	public void setFloorName(String floorName) {
		this.floorName = floorName;
	}

	/**
	 * The floor name is read from the base model (might be semantic or geometry.
	 * 
	 * @return the floor name
	 */
	public String getFloorName() {
		return floorName;
	}
}
