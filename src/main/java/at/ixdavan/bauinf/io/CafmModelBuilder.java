package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.i14y.Edge;
import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.Room;
import at.ixdavan.bauinf.model.cafmBased.Transition;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Connection.LinePair;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class CafmModelBuilder {
    
    private static final double EPSILON = 1.e-5;
    private int pairIndex = 0;
    private TreeMap<Integer, XmlArea> areaRecords = new TreeMap<>();
    private TreeMap<String, Integer> typeIds = new TreeMap<>();
    private int nextTypeId = 1;
    private List<Connection> connectionList;
    private RegionNode model;
    private TreeMap<Integer, Transition> connectionsByIndex;
    
    public CafmModelBuilder(RegionNode regionNode) {
        // Only the first building's connections are kept; these are the links between floors,
        // handled in linkEdgesToResults.
        this.connectionList = regionNode.getChildren().get(0).getConnections();
        this.model = regionNode;
    }
    
    public ArrayList<ParserResult> buildResults() {
        //Container for output values per floor
        ArrayList<ParserResult> parserResults = new ArrayList<>();
        
        // process each floor separately
        for (Floor floor : (model.getChildren().get(0).getChildren())) {
            // This local map shadows the field: it holds only this floor's areas, while the field
            // collects areas of all floors for buildStoreys.
            TreeMap<Integer, XmlArea> areaRecords = new TreeMap<>();
            // Replaced per floor; createEdge also writes extra ramp transitions into whichever
            // floor map is current when it runs.
            connectionsByIndex = new TreeMap<>();
            ParserResult pResult = new ParserResult();
            // most common constant height of the floor, 0 if there is none
            Double docHeight = floor.getMostCommonConstantHeight();
            // A floor without a common constant height is reported with height 0.
            if (docHeight == null)
                docHeight = 0d;
            
            TreeMap<Integer, Room> roomAreas = new TreeMap<>();
            for (Area node : floor.getChildren()) {
                XmlArea polygon = convertArea(node);
                this.areaRecords.put(node.getId(), polygon);
                areaRecords.put(node.getId(), polygon);
            }
            
            // Needs this.areaRecords filled for every area of the floor first, so the loop above
            // must run before.
            roomAreas = buildStoreys(floor.getChildren());
            
            // add edges within this floor
            addPairEdges(floor.getConnections(), floor.getChildren());
            
            pResult.setHeight(docHeight);
            pResult.setFloor(floor);
            pResult.setLineEntities(areaRecords);
            pResult.setPointEntities(roomAreas);
            pResult.setSurfaceEntities(connectionsByIndex);
            
            // save the result of this floor
            parserResults.add(pResult);
        }
        // Runs after all floors, so cross-floor transitions go into maps already handed to the
        // results.
        linkEdgesToResults(parserResults);
        return parserResults;
    }

    /**
     * Build storeys of combined areas according to the properties of the floor.
     * @param floor the floor to decompose
     * @return storey areas on that floor
     */
    private TreeMap<Integer, Room> buildStoreys(List<Area> floor) {
        TreeMap<Integer, Room> roomAreas = new TreeMap<>();
        // Sorts the floor's own child list in place, so later readers of floor.getChildren() see
        // areas ordered by id.
        Collections.sort(floor, new AreaNumberComparator());
        for (Area node : floor) {
            if(node.getId() == 5206329)
                continue;
            Room region;
            XmlArea polygon = this.areaRecords.get(node.getId());
            // The depth holds the type id from typeIdOf, so all areas sharing a name end up in one
            // room keyed by that id.
            int index = polygon.getDepth();
            if(roomAreas.containsKey(index)){
                region = roomAreas.get(index);
                // An area already merged as a neighbour is not merged a second time, but is still
                // added again below.
                if(!region.getAreas().containsKey(node.getId())){
                    region.setPolygon(this.alignedPoints(region.getVertices(), polygon.getVertices()));
                }
            } else{
                region = new Room();
                region.setId(index);
                region.setPolygon(polygon.getVertices());
                if(polygon.hasUniformHeight())
                    region.setHeightLevel(polygon.getHeightLevel());
            }
            region.addArea(node.getId(), polygon);
            
            Set<Area> nodes = node.getConnectedAreas();
            for(Area adjacentNode : nodes){
                // Only neighbours with the same name belong to the same room.
                if (!node.getName().equals(adjacentNode.getName()))
                    continue;
                // Reads the field map, so a neighbour on another floor is found as long as its
                // floor was converted earlier.
                if (region.getAreas().containsKey(adjacentNode.getId()))
                    continue;
                XmlArea region2 = areaRecords.get(adjacentNode.getId());
                region.addArea(region2.getId(), region2);
                region.setPolygon(alignedPoints(region.getVertices(), region2.getVertices()));
            }
            
            roomAreas.put(index, region);
        }
        
        return roomAreas;
    }
    
    /**
     * Add edges between results again.
     * @param parserResults The results, where existing edges should be referred to.
     */
    private void linkEdgesToResults(ArrayList<ParserResult> parserResults) {
        Iterator<Connection> connectionIterator = connectionList.iterator();
        while (connectionIterator.hasNext()) {
            Connection connection = connectionIterator.next();
            // for all edges on a connection
            for (LinePair pair : connection) {
                NodeId node1 = pair.line1.getNodeId();
                NodeId node2 = pair.line2.getNodeId();
                
                // truncate both nodes of the pair to their floors
                NodeId floorNode1 = node1.truncate(IPSNodeType.FLOOR);
                NodeId floorNode2 = node2.truncate(IPSNodeType.FLOOR);
                
                // get both floor indices
                int floorIndex1 = parseNodeId(floorNode1);
                int floorIndex2 = parseNodeId(floorNode2);
                
                // the areas of both floors are searched for the nodes
                List<Area> floor = new ArrayList<>(model.getChildren().get(0).getChildById(floorIndex1).getChildren());
                floor.addAll(model.getChildren().get(0).getChildById(floorIndex2).getChildren());

                // create the edge and assign it to both floor results
                this.connectionsByIndex = new TreeMap<>();
                Transition newEdge = createEdge(pair, floor);
                parserResults.get(floorIndex1).getSurfaceEntities().putAll(this.connectionsByIndex);
                parserResults.get(floorIndex2).getSurfaceEntities().putAll(this.connectionsByIndex);
                // Floor ids are used as list positions, so floors must be numbered 0, 1, 2 ... in
                // the same order as the results.
                parserResults.get(floorIndex1).getSurfaceEntities().put(this.pairIndex, newEdge);
                parserResults.get(floorIndex2).getSurfaceEntities().put(this.pairIndex, newEdge);
                
                // Shares the counter with addPairEdges, keeping transition ids unique across all
                // floors.
                this.pairIndex++;
            } //end node pair
        } //end node collection
    }
    
    /**
     * Add edges created from connection pairs to the floor.
     * @param connections The connections with line pairs.
     * @param floor The floor on which the edges will be built.
     */
    private void addPairEdges(List<Connection> connections, List<Area> floor) {
        Iterator<Connection> connectionIterator = connections.iterator();
        while (connectionIterator.hasNext()) {
            Connection connection = connectionIterator.next();
            
            // create edges for all pairs
            for (LinePair pair : connection) {
                Transition newEdge = createEdge(pair, floor);
                this.connectionsByIndex.put(this.pairIndex, newEdge);
                this.pairIndex++;
            }
        }
    }
    
    /**
     * Creates a new transition from a line pair.
     * @param pair The line pair with edge information.
     * @param floor The floor on which the transition is built.
     * @return The edge in the map context.
     */
    private Transition createEdge(LinePair pair, List<Area> floor) {
            
        Transition newEdge = new Transition();
        double edgeLength = 0.0;
        newEdge.setTransitionType(this.pairTypeCode(pair));

        // get connected nodes
        NodeId node1 = pair.line1.getNodeId();
        NodeId node2 = pair.line2.getNodeId();
        NodeId nodeArea1 = node1.truncate(IPSNodeType.AREA);
        NodeId nodeArea2 = node2.truncate(IPSNodeType.AREA);

        int id_1 = parseNodeId(nodeArea1);
        int id_2 = parseNodeId(nodeArea2);

        Area area1 = findAreaById(floor, id_1);
        Area area2 = findAreaById(floor, id_2);
        
        // findAreaById returns null when an id is not on the given floor, which fails here.
        newEdge.setName(area1.getLabel()+"_"+area2.getLabel());
        // Width and depth carry the ids of the two connected areas.
        newEdge.setWidth(area1.getId());
        newEdge.setDepth(area2.getId());

        if(area1.getAreaType().equals(Area.AreaType.FLAT) && area2.getAreaType().equals(Area.AreaType.FLAT))
        {
            edgeLength = area1.getConstantHeight();
            newEdge.setHeightLevel(edgeLength);
        }
        else if(area1.getAreaType().equals(Area.AreaType.RAMP) && area2.getAreaType().equals(Area.AreaType.FLAT)){
            edgeLength = area2.getConstantHeight();
            newEdge.setHeightLevel(edgeLength);
            
            //create an additional open transition for these ramp areas
            if(area1.getLabel().equals("128_b") || area1.getLabel().equals("129_a") || area1.getLabel().equals("329_a_b")){
                Transition newEdge2 = new Transition();
                newEdge2.setTransitionType(this.pairTypeCode(pair));
                // Takes the current index and advances it, so the main edge built afterwards gets
                // the next id.
                newEdge2.setId(this.pairIndex);
                newEdge2.setName(area1.getLabel() + "_1");
                newEdge2.setWidth(area1.getId());
                // Depth 0 means the open transition has no second area.
                newEdge2.setDepth(0);
                newEdge2.setOpen(true);
                if(area1.getLabel().equals("329_a_b"))
                    newEdge2.setHeightLevel(11.61);
                else
                    newEdge2.setHeightLevel(0.61);           
                newEdge2.setPolygon(wallCorners(findBoundaryByNode(area1.getConnectedLines(), node1)));
                this.connectionsByIndex.put(this.pairIndex, newEdge2);
                this.pairIndex++;
            }
        }
        else if(area1.getAreaType().equals(Area.AreaType.FLAT) && area2.getAreaType().equals(Area.AreaType.RAMP)){
            edgeLength = area1.getConstantHeight();
            newEdge.setHeightLevel(edgeLength);
        }
        else if(area1.getAreaType() == Area.AreaType.RAMP && area2.getAreaType() == Area.AreaType.RAMP){
            double height2;

            double[] heights = firstValidHeights(area1.getConnectedLines(),area2.getConnectedLines());
            // Only the second area's value is used; for each list, the first non-NaN line length
            // is taken, 0 if there is none.
            height2 = heights[1];
            newEdge.setHeightLevel(height2);
        }

        // generate edge with new index
        newEdge.setId(this.pairIndex);
        // The polygon always comes from area1's boundary line that matches the pair's first node.
        newEdge.setPolygon(wallCorners(findBoundaryByNode(area1.getConnectedLines(), node1)));
        
        return newEdge;
    }
    
    /**
     * Heights get found for area1 and area2: for each list the value of the
     * first line that is not NaN is taken, 0 if there is none.
     * @param lines The area borders for area1.
     * @param lines2 The area borders for area2.
     * @return Double array, [height_of_area_1, height_of_area_2].
     */
    private double[] firstValidHeights(List<Line> lines, List<Line> lines2) {
        double height1 = 0;
        double height2 = 0;
        
        Iterator<Line> boundaries = lines.iterator();
        while(boundaries.hasNext()){
            Line boundary = boundaries.next();
            if(!Double.isNaN(boundary.getLength())){
                height1 = boundary.getLength();
                break;
            }
        }
        
        Iterator<Line> boundaries2 = lines2.iterator();
        while(boundaries2.hasNext()){
            Line boundary = boundaries2.next();
            if(!Double.isNaN(boundary.getLength())){
                height2 = boundary.getLength();
                break;
            }
        }
        
        double[] heights = {height1, height2};
        
        return heights;
    }
    
    /**
     * Find the corresponding area node with a specified index in an array.
     * @param floor The array to go through.
     * @param id_1 The index of the area node which will be searched.
     * @return The area object which has the id as index, or null if no area with 
     *  such index exists.
     */
    private Area findAreaById(List<Area> floor, int id_1){
        for (Area area : floor) {
            if (area.getId().equals(id_1)){
                return area;
            }
        }
        return null;
    }
    
    /**
     * Find a boundary by matching its NodeId with the given node.
     * @param boundaries The boundaries to search through.
     * @param pairNode A LinePair node to find the matching boundary for.
     * @return The line whose NodeId equals the node (null, if not found).
     */
    private Line findBoundaryByNode(List<Line> boundaries, NodeId pairNode){
        for (Line boundary : boundaries) {
            if (boundary.getNodeId().equals(pairNode))
                return boundary;
        }
        return null;
    }
    
    /**
     * Parses the number after the last '.' of the node's string form.
     */
    private int parseNodeId(NodeId node) {
        String string = node.toString();
        int idx = string.lastIndexOf(".");
        // E.g. "0.2.15" gives 15; a string without '.' is parsed whole, and a non-numeric tail
        // throws NumberFormatException.
        return Integer.parseInt(string.substring(idx + 1, string.length()));
    }
    
    /**
     * Get the integer values assigned to the different pair types.
     * Unknown types cause an IllegalArgumentException.
     * @param pair The pair which should be translated to its type code.
     * @return The according type code.
     */
    private int pairTypeCode(LinePair pair){
        switch(pair.pairType){
                case GLUE:
                    return 1;
                case DOOR:
                    return 0;
                case WINDOW:
                    return 2;
                default:
                    throw new IllegalArgumentException("Pair has unknown type: " + pair.pairType);
            }
    }
        
    /**
     * Create edge polygon by accessing the start and endpoints and lift them by
     * their perpendecular (offset).
     */
    private List<Vector2D> wallCorners(Line node1){
        List<Vector2D> edgeCorners = new ArrayList<>();
        Vector2D wallStart = node1.getStartNode().getPosition();
        Vector2D wallEnd = node1.getEndNode().getPosition();
        
        // The direction is scaled to 5e-6, so the quad is a thin strip 1e-5 wide, matching
        // EPSILON.
        Vector2D linePerpendicular = wallEnd.minus(wallStart).normalize().scale(5e-6);
        // Rotating (x, y) to (y, -x) gives the perpendicular offset.
        Vector2D offsetVector = new Vector2D(linePerpendicular.y, -linePerpendicular.x);
        
        edgeCorners.add(wallStart.plus(offsetVector));
        edgeCorners.add(wallStart.minus(offsetVector));
        edgeCorners.add(wallEnd.minus(offsetVector));
        edgeCorners.add(wallEnd.plus(offsetVector));
        
        return edgeCorners;
    }
    
    /**
     * Take every polygon coordinate as vertex for the polygon comparison to 
     * align the polygons properly, so the new points will be in. No vertices 
     * will get deleted.
     * @param poly1 The first polygon to be aligned.
     * @param poly2 The second polygon to be aligned.
     * @return The same format as the input polygons, now aligned to each other.
     */
    private List<Vector2D> alignedPoints(List<Vector2D> poly1, List<Vector2D> poly2){
        List<Vector2D> adjusted_polygon = new ArrayList<>();
        
        adjusted_polygon = alignPolygons(new Polygon2D(poly1), new Polygon2D(poly2)).getVertices();
        
        return adjusted_polygon;
    }
    
    /**
     * Align two polygons, as they may be shifted:
     * [135, 136, 137, 730, 304, 131, 135]
     * [303, 135, 136, 137, 730, 131, 303]
     * Now you see they have a similar structure.
     * @param poly1 The first polygon to be aligned.
     * @param poly2 The second polygon to be aligned.
     * @return The same format as the input polygons, now aligned to each other.
     */
    private Polygon2D alignPolygons(Polygon2D poly1, Polygon2D poly2){
        // start with the first polygon and search for the same points in both polygons
        List<? extends Edge> edges = poly1.getEdges();
        List<? extends Edge> edges2 = poly2.getEdges();
        
        List<Vector2D> polyPoints = new ArrayList<>();
        for(Edge edge:edges){
            polyPoints.add(edge.getStartPoint());
        }
        
        List<Vector2D> polyPoints2 = new ArrayList<>();
        for(Edge edge:edges2){
            polyPoints2.add(edge.getStartPoint());
        }
        
        int idx = 0;
        for(Vector2D ppoint:polyPoints){
            // check if a point in the first polygon is also included in the second one
            if(polyPoints2.contains(ppoint)){
                // now the first contained point marks the new start of rotation of the second polygon list
                int start_idx = polyPoints2.indexOf(ppoint);
                // Rotates the second list so it begins at the shared point; e.g. a start index of
                // 1 turns [303,135,136] into [135,136,303].
                for (int i = 0; i < start_idx; i++) {
                    polyPoints2.add(polyPoints2.remove(0));
                }
                break;
            }
            idx++;
        }
        
        // the points from the second polygon get now added at the point where they were found first
        polyPoints.addAll(idx, polyPoints2);
        
        // the starting and end points have to be the same in each polygon
        polyPoints.add(polyPoints.get(0));
        
        // return the altered polygon
        poly1.setVertices(polyPoints);
        return poly1;
    }
    
    /**
     * =========  CAFM Part  =======================================
     * 
     * Converts a drawn area node of a floor into a CAFM area record holding its
     * type, group id, id, label and polygon points.
     */
    private XmlArea convertArea(Area node){
        XmlArea polygon = new XmlArea();
        // Other area types keep XmlArea's default type; only FLAT stores a height here.
        switch(node.getAreaType())
        {
            case FLAT:
                polygon.setHeightLevel(node.getConstantHeight());
                polygon.setType(XmlArea.TYPE_FLAT);
                break;
            case RAMP:
                polygon.setType(XmlArea.TYPE_RAMP);
                break;
            case VARYING_HEIGHT:
                polygon.setType(3);
                break;
            case RAMP_MOVING:
                polygon.setType(4);
                break;
            case FLAT_SURROUNDING_AREA:
                polygon.setType(5);
                break;
            case RAMP_SURROUNDING_AREA:
                polygon.setType(6);
                break;
        }
        polygon.setDepth(typeIdOf(node));
        polygon.setId(node.getId());
        polygon.setWidth(node.getId());
        polygon.setName(node.getLabel());
        polygon.setPolygon(node.getPolygon().getVertices());
        
        return polygon;
    }
    
    private Integer typeIdOf(Area node) {
        String key = node.getName();
        Integer typeId;
        if (!key.isEmpty() && typeIds.containsKey(key))
            typeId = typeIds.get(key);
        else {
            // create a new ID accordingly
            typeId = nextTypeId++;
            if (key.isEmpty())
                key = Integer.toString(typeId.intValue());
            typeIds.put(key, typeId);
        }
        return typeId;
    }
}
