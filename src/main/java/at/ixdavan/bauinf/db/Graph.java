/*
 * Holds one graph_info row (label, description, audit fields, location) together with its edges,
 * which are loaded lazily through GraphEdge.findByGraph and indexed on demand by endpoint. Lookups
 * go through a static id cache shared by findById, loadFromDatabase and insertOrUpdate.
 * getNeighbors follows edge direction, and getComponents splits edges into connected sets by
 * depth-first search over the endpoint index. save writes the row first, deletes stored edges
 * missing from the in-memory list, then saves each edge under the graph's id. delete removes the
 * edges and sets the deleted timestamp rather than removing the row.
 */
package at.ixdavan.bauinf.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

import at.ixdavan.bauinf.db.GraphEdge.Direction;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Edges are separately added to a graph after the graph was constructed.
 */
public class Graph 
{
	private static final Logger logger = Logger.getLogger(Graph.class);
	
	private String label = null;
    private String description = null;
    /**
     * Audit values as read from the row; on insert, insertOrUpdate uses the current time and
     * identity only where created or createdFrom is null, and does not copy them back into these
     * fields.
     */
    private Date created = null;
    private UUID createdFrom = null;
    private Date modified = null;
    private UUID modifiedFrom = null;
    /**
     * A non-null value marks the graph as soft-deleted; findAll and findByLocation pass
     * includeDeleted as false.
     */
    private Date deleted = null;
    
	private Location location = null;
    /**
     * Null means not yet loaded; ensureEdgesLoaded fills it on first use, from the database for a
     * saved graph or as an empty list for an unsaved one.
     */
    private List<GraphEdge> edges = null;

    /**
     * Maps each endpoint to the edges touching it; ensureIndexLoaded builds it once from the edges
     * present at that moment, and addEdge, removeEdge and setEdges do not change it afterwards.
     */
    private Map<GraphPoint, List<GraphEdge>> edgesByPoint = null;
    
	/**
	 * Null until insertOrUpdate takes a value from graph_info_id_seq.
	 */
	private Integer id;
	
	
	
	/**
	 * Starting size of the per-step list of adjacent edges built in collectComponent.
	 */
	private static final int initialCapacity = 10;
	
	
	public static final Table table = new Table("graph_info", "graph_info_id_seq", Column.values(), Column.ID);
	/**
	 * Shared by findById, loadFromDatabase and insertOrUpdate so that repeated lookups of one id
	 * yield the same object while it stays cached.
	 */
	private static final Map<Integer, Graph> instanceCache = CadmsDB.createCache();
    
	
	
	
	
	/**
	 * Column names and types of graph_info, used by table and by the IdQuery restrictions in
	 * query.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column 
    {
        ID(Type.INTEGER),
        LOCATION_ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        DESCRIPTION(Type.VARCHAR),
        CREATED(Type.TIMESTAMP),
        CREATED_FROM(Type.UUID),
        MODIFIED(Type.TIMESTAMP), 
        MODIFIED_FROM(Type.UUID),
        DELETED(Type.TIMESTAMP);

        private final Column.Type type;

        private Column(Column.Type type) {
            this.type = type;
        }

        @Override
        public Column.Type getType() {
            return type;
        }

        @Override
        public Table getTable() {
            return null;
        }
    };
	
	
	
    
    /**
     * Used by loadFromDatabase and the public constructor; edges and the index stay null so they
     * load lazily.
     */
    private Graph(Integer id, String label, String description, Date created, UUID createdFrom, Date modified, UUID modifiedFrom, Date deleted, Location location)
    {
        this.id = id;

        this.label = label;
        this.description = description;
        this.created = created;
        this.createdFrom = createdFrom;
        this.modified = modified;
        this.modifiedFrom = modifiedFrom;
        this.deleted = deleted;

        this.location = location;
    }

    public Graph() {
        this(null, null, null, null, null, null, null, null, null);
    }
    
    

    public Integer getId() 
    {
        return this.id;
    }

    public String getLabel() 
    {
        return this.label;
    }

    public void setLabel(String label) 
    {
        this.label = label;
    }

    public String getDescription() 
    {
        return this.description;
    }

    public void setDescription(String description) 
    {
        this.description = description;
    }

    public Date getCreated() 
    {
        return created;
    }

    public UUID getCreatedFrom() 
    {
        return this.createdFrom;
    }

    public void setCreatedFrom(UUID createdFrom) 
    {
        this.createdFrom = createdFrom;
    }

    public Date getModified() 
    {
        return this.modified;
    }

    public void setModified(Date modified) 
    {
        this.modified = modified;
    }

    public UUID getModifiedFrom() 
    {
        return this.modifiedFrom;
    }

    public void setModifiedFrom(UUID modifiedFrom) 
    {
        this.modifiedFrom = modifiedFrom;
    }

    public Date getDeleted() 
    {
        return this.deleted;
    }

    public void setDeleted(Date deleted) 
    {
        this.deleted = deleted;
    }

    public boolean isDeleted() 
    {
        return this.deleted != null;
    }

    public Location getLocation() 
    {
        return this.location;
    }

    public void setLocation(Location location) 
    {
        this.location = location;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change what save writes.
     */
    public List<GraphEdge> getEdges() 
    {
        ensureEdgesLoaded();

        return this.edges;
    }
    
    /**
     * Copies the index keys; only endpoints of edges whose start and end are both non-null appear.
     */
    public List<GraphPoint> getEdgePoints() 
    {
        ensureIndexLoaded();
        return new ArrayList<GraphPoint>(edgesByPoint.keySet());
    }

    public void setEdges(ArrayList<GraphEdge> edges) 
    {
        this.edges = edges;
    }

    public void addEdge(GraphEdge edge) 
    {
        ensureEdgesLoaded();

        this.edges.add(edge);
    }

    public void removeEdge(GraphEdge edge) 
    {
        ensureEdgesLoaded();

        this.edges.remove(edge);
    }

    /**
     * Scans the edges at gp1 for the first one touching gp2 at either end, ignoring direction; gp1
     * must have at least one indexed edge, since getEdgesAt returns null otherwise and the loop
     * would throw NullPointerException.
     */
    public GraphEdge getEdgeBetween(GraphPoint gp1, GraphPoint gp2)
    {
        List<GraphEdge> allAtGp1 = this.getEdgesAt(gp1);

        for(GraphEdge graphEdge : allAtGp1)
        {
            if(graphEdge.getStartPoint().equals(gp2) || graphEdge.getEndPoint().equals(gp2))
            {
                return graphEdge;
            }
        }
        return null;
    }

    /**
     * Returns the index's own list, or null for a point with no complete edge.
     */
    public List<GraphEdge> getEdgesAt(GraphPoint gp)
    {
        ensureIndexLoaded();

        return this.edgesByPoint.get(gp);
    }
    
    /**
     * Returns the points reachable from point in one step; a point missing from the index yields
     * an empty list and an error log entry instead of null.
     */
    public List<GraphPoint> getNeighbors(GraphPoint point, boolean requirePersisted)
    {
    	ensureEdgesLoaded();
        ensureIndexLoaded();
        
        final List<GraphPoint> result;
        final List<GraphEdge> atPoint = this.edgesByPoint.get(point);
        
        if(atPoint != null)
        {
        	result = neighborsOf(point, atPoint, requirePersisted);	
        }
        else
        {
        	result = new ArrayList<GraphPoint>();
        	logger.error("no edges for graph point id="+point.getId());
        }
        
        return result;
    }

    /**
     * An edge counts when both endpoints are non-null; with requirePersisted both endpoints must
     * also already have database ids.
     */
    private static final boolean isCompleteEdge(GraphEdge edge, boolean requirePersisted) 
    {
    	final GraphPoint start = edge.getStartPoint();
    	final GraphPoint end = edge.getEndPoint();
    	
    	boolean result = start != null && end != null;
    	
    	if(result && requirePersisted)
    	{
    		result = start != null && start.getId() != null && end != null && end.getId() != null;
    	}
    	
        return result; 
    }

    /**
     * Returns the cached graph or loads it; a missing row gives null and is not cached.
     */
    public static final synchronized Graph findById(final int id)
    {
    	Graph graph = instanceCache.get(id);
    	
    	if(graph == null)
    	{
    	    graph = loadFromDatabase(id);
    	}
    	
    	return graph;
    }

    private static synchronized Graph loadFromDatabase(int id) 
    {
    	Graph g = null;
    	
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
    
        try
        {
            final String query = "SELECT id, location_id, label, description, created, created_from, modified, modified_from, deleted FROM graph_info WHERE id = ?";

            stmt = CadmsDB.getInstance().prepare(query);
            stmt.setInt(1, id);
            
            resultSet = stmt.executeQuery();
            
            if(resultSet.next())
            {
                // location_id may be NULL in the row, in which case the graph has no location and
                // cannot be saved again.
                Integer locationId = ResultSetReader.getInteger(resultSet, "location_id");
                
                Location location = null;
                if(locationId != null)
                {
                    location = Location.getById(locationId);
                }
                
                final String label = resultSet.getString("label");
                final String description = resultSet.getString("description");
                final Date created = CadmsDB.toDate(resultSet.getTimestamp("created"));
                // created_from is parsed without a null check, so the row must carry it, while
                // modified_from is optional.
                final UUID createdFrom = UUID.fromString(resultSet.getString("created_from"));
                final Date modified = CadmsDB.toDate(resultSet.getTimestamp("modified"));
                final String modifiedFrom = resultSet.getString("modified_from");
                
                final UUID modifiedFromUuid = modifiedFrom != null ? UUID.fromString(modifiedFrom) : null;
                final Date deleted = CadmsDB.toDate(resultSet.getTimestamp("deleted"));
                
                
                g = new Graph(id, label, description, created, createdFrom, modified, modifiedFromUuid, deleted, location);
                
                instanceCache.put(g.getId(), g);
            }
            
            // The id is expected to match at most one row; checked only with assertions enabled.
            assert !resultSet.next();
        }
        catch (SQLException ex) 
        {
            logger.error("error loading Graph instance id=" + id, ex);
            throw new SqlLoadingException(ex);
        } 
        finally 
        {
            CadmsDB.getInstance().closeQuietly(resultSet, stmt);
        }
        
        return g;
    }
    
    /**
     * Returns every graph not marked deleted, each resolved through findById so cached instances
     * are reused.
     */
    public static synchronized ArrayList<Graph> findAll()
    {
        return query(false, null);
    }
    
    /**
     * At most one non-deleted graph per location is expected; with assertions off the first one
     * found is returned, and null when there is none.
     */
    public static synchronized Graph findByLocation(Location l)
    {
        ArrayList<Graph> graphs = query(false, l);
        
        Graph result = null;
        
        if(graphs.size() > 0)
        {
            assert graphs.size() == 1;
            
            result = graphs.get(0);
        }
        
        return result;
    }
    
    /**
     * Adds a restriction of DELETED to null unless includeDeleted is set, and of LOCATION_ID to
     * the location's id when one is given, then resolves each matching id through findById.
     */
    protected static synchronized ArrayList<Graph> query(boolean includeDeleted, Location l)
    {
        ArrayList<Graph> graphs = new ArrayList<Graph>();
        
        IdQuery query = new IdQuery(table);
        
        if(!includeDeleted)
        {
            query.addRestriction(Column.DELETED, null);
        }
        if(l != null)
        {
            query.addRestriction(Column.LOCATION_ID, l.getId());
        }
        
        for(Integer id : query.loadIds())
        {
            graphs.add(findById(id));
        }
        
        return graphs;
    }

    /**
     * Returns true only when every edge saved; without a location that has an id nothing is
     * written, an error is logged and false is returned.
     */
    public synchronized boolean save() throws SQLException
    {
        boolean result = false;

        ensureEdgesLoaded();

        // save Graph first
        if(this.location == null || this.location.getId() == null)
        {
            logger.error("could not save graph into database: location is empty!");
        }
        else
        {
            // The row is written first so that a new graph has its id before the edges are tagged
            // with it.
            insertOrUpdate();

            // pruneEdges only deletes stored edges absent from this.edges and leaves this list
            // alone, so this count still matches the loop below.
            final int edges = getEdges().size();
            
            // make sure no other edges that are not part of $this are there
            pruneEdges();
            
            int saved = 0;
            for(GraphEdge e : this.edges)
            {
                // Every edge gets the current graph id, which matters for a graph whose id was
                // just assigned by the insert.
                e.setGraphInfoId(this.id);

                if (e.save()) 
                {
                    saved++;
                }
            }

            result = saved == edges;
        }
        
        return result;
    }

    /**
     * Inserts with a new sequence id and caches the object, or updates location, label,
     * description and the modification stamp of an existing row; the statement is closed in either
     * case and SQL errors pass to the caller.
     */
    private synchronized Integer insertOrUpdate() throws SQLException
    {
        PreparedStatement stmt = null;
        Integer id = null;

        Date now = new Date();
        UUID uuid = CadmsDB.getInstance().getIdentityId();

        UUID createdFrom = getCreatedFrom() != null ? getCreatedFrom() : uuid;
        Date created = getCreated() != null ? getCreated() : now;

        try
        {
            if (this.id == null) 
            {
                id = CadmsDB.getInstance().nextSequenceValue("graph_info_id_seq");

                stmt = CadmsDB.getInstance().prepare("INSERT INTO GRAPH_INFO (ID, LOCATION_ID, LABEL, DESCRIPTION, CREATED, CREATED_FROM) VALUES(?, ?, ?, ?, ?, ?)");

                stmt.setInt(1, id);
                // The location id is unboxed here, so this branch relies on save having checked
                // that the location and its id are non-null.
                stmt.setInt(2, getLocation().getId());
                stmt.setString(3, this.label);
                stmt.setString(4, this.description);
                stmt.setTimestamp(5, CadmsDB.toTimestamp(created));
                stmt.setString(6, createdFrom.toString());

                stmt.executeUpdate();

                this.id = id;

                instanceCache.put(this.id, this);
            } 
            else 
            {
                id = this.id;

                stmt = CadmsDB.getInstance().prepare("UPDATE GRAPH_INFO SET " + " LOCATION_ID = ?, LABEL = ?, DESCRIPTION = ?, MODIFIED = ?, MODIFIED_FROM = ? WHERE id = ? ");

                // Writes SQL NULL when there is no location; save never reaches this with a null
                // location because it checks first.
                if(location != null)
                {
                    stmt.setInt(1, location.getId());
                }
                else
                {
                    stmt.setNull(1, Types.INTEGER);
                }
                stmt.setString(2, label);
                stmt.setString(3, description);
                // The update always stamps the current time and identity, while created and
                // created_from stay as inserted.
                stmt.setTimestamp(4, CadmsDB.toTimestamp(now));
                stmt.setString(5, uuid.toString());
                stmt.setInt(6, this.id);

                stmt.executeUpdate();
            }
        }
        finally
        {
            CadmsDB.getInstance().closeQuietly(null, stmt);
        }

        return id;
    }

    /**
     * An unsaved graph returns false; otherwise each stored edge is deleted, the in-memory list is
     * emptied and the row is marked deleted.
     */
    public synchronized boolean delete() throws SQLException
    {
        boolean result = false;

        if (this.id != null)
        {
            for (GraphEdge graphEdge : GraphEdge.findByGraph(this))
            {
                graphEdge.delete();
            }
            if (this.edges != null) 
            {
                this.edges.clear();
            }
            result = markDeleted();
        }

        return result;
    }

    /**
     * The deleted field is set before any check, so even a graph without id or row looks deleted
     * in memory; the update runs, and true is returned, only when a row with this id exists.
     */
    private synchronized boolean markDeleted() throws SQLException
    {
        boolean result = false;
        PreparedStatement stmt = null;
        this.deleted = new Date();

        if(this.id != null)
        {
            ResultSet resultSet = null;
            int count = 0;
            PreparedStatement selectStmt = null;

            try
            {
                final String query = "SELECT count(id) count FROM graph_info WHERE id = ?;";

                selectStmt = CadmsDB.getInstance().prepare(query);
                selectStmt.setInt(1, this.id);

                resultSet = selectStmt.executeQuery();
                while (resultSet.next()) 
                {
                    count = resultSet.getInt("count");
                }

                if (count > 0)
                {
                    final String updateGraph = "UPDATE graph_info SET deleted = ? WHERE id = ?";

                    stmt = CadmsDB.getInstance().prepare(updateGraph);

                    stmt.setTimestamp(1, CadmsDB.toTimestamp(deleted));
                    stmt.setInt(2, this.id);

                    // A batch of one statement; executeBatch runs the single update.
                    stmt.addBatch();
                    stmt.executeBatch();

                    result = true;
                }
            }
            finally 
            {
                CadmsDB.getInstance().closeQuietly(resultSet, selectStmt);
                CadmsDB.getInstance().closeQuietly(null, stmt);
            }
        }

        return result;
    }

    /**
     * Deletes each stored edge of this graph that the in-memory list does not contain, as decided
     * by GraphEdge equality.
     */
    private synchronized void pruneEdges()
    {
        ensureEdgesLoaded();
        
        for(GraphEdge e : GraphEdge.findByGraph(this))
        {
            if(!edges.contains(e))
            {
                e.delete();
            }
        }
    }

    private void ensureEdgesLoaded()
    {
    	if(this.edges == null)
    	{
    		if(this.id == null)
    		{
    			this.edges = new ArrayList<GraphEdge>();
    		}
    		else
    		{
    			this.edges = GraphEdge.findByGraph(this);
    		}
    	}
    }

    /**
     * Each complete edge is listed under both of its endpoints; edges with a null endpoint are
     * left out of the index.
     */
    private void ensureIndexLoaded()
    {
    	ensureEdgesLoaded();

    	if(this.edgesByPoint == null)
    	{
    		this.edgesByPoint = new HashMap<GraphPoint, List<GraphEdge>>();

    		for(GraphEdge e : this.edges)
    		{
    			if(isCompleteEdge(e, false))
    			{
    			    indexEdge(this.edgesByPoint, e, e.getStartPoint());
    			    indexEdge(this.edgesByPoint, e, e.getEndPoint());
    			}
    		}
    	}
    }

    /**
     * Creates the list for a point on its first edge, so every key in the map has a non-empty
     * list.
     */
    private static void indexEdge(Map<GraphPoint, List<GraphEdge>> edgesByPoint, GraphEdge e, GraphPoint gp)
    {
        assert gp == e.getStartPoint() || gp == e.getEndPoint();

        List<GraphEdge> list = edgesByPoint.get(gp);

        if(list == null)
        {
            list = new ArrayList<GraphEdge>();
            edgesByPoint.put(gp,  list);
        }

        list.add(e);
    }

    /**
     * Direction decides which way an edge can be walked: for an edge A to B with START_TO_END,
     * asking about A yields B but asking about B yields nothing; END_TO_START reverses this, and
     * any other direction allows both.
     */
    protected static List<GraphPoint> neighborsOf(GraphPoint point, List<GraphEdge> edges, boolean requirePersisted)
    {
    	final List<GraphPoint> result = new ArrayList<GraphPoint>();

    	for(GraphEdge e : edges)
    	{
    	    if(!isCompleteEdge(e, requirePersisted))
    	    {
    	        continue;
    	    }
    	    
    	    final Direction dir = e.getDirection();
    	    
    	    // When the start equals point only this branch runs, so an edge from a point to itself
    	    // adds that point once.
    	    if(dir != Direction.END_TO_START && e.getStartPoint().equals(point))
    	    {    	    	    
    	        result.add(e.getEndPoint());
    	    }
    	    else if(dir != Direction.START_TO_END && point.equals(e.getEndPoint()))
            {
                result.add(e.getStartPoint());
            }
    	}
    	
    	return result;
    }
    
    /**
     * Each input edge not already in a found component starts a new search; because the search
     * uses the whole graph's index, a component can include edges absent from the argument. Edges
     * e1 from A to B, e2 from B to C and e3 from D to E give two sets, {e1, e2} and {e3}.
     */
    public final List<Set<GraphEdge>> groupIntoComponents(List<GraphEdge> edges)
    {
        ensureEdgesLoaded();
        
        final List<Set<GraphEdge>> result = new ArrayList<Set<GraphEdge>>();
        
        for(GraphEdge e: edges)
        {
            boolean found = false;
            
            for(Set<GraphEdge> component : result)
            {
                if(component.contains(e))
                {
                    found = true;
                    break;
                }
            }
            
            if(!found)
            {
                final Set<GraphEdge> newComponent = collectComponent(e);
                result.add(newComponent);
            }
        }
        return result;
    }
    
    public final List<Set<GraphEdge>> getComponents()
    {
    	ensureEdgesLoaded();
    	
    	return groupIntoComponents(getEdges());
    }

    /**
     * Depth-first search over edges sharing an endpoint, regardless of direction; both endpoints
     * of startEdge must be in the index, since getEdgesAt returns null otherwise and addAll would
     * throw NullPointerException.
     */
    private final Set<GraphEdge> collectComponent(GraphEdge startEdge) 
    {
    	ensureEdgesLoaded();
    	
        final Set<GraphEdge> set = new HashSet<GraphEdge>(edges.size());
        final List<GraphEdge> stack = new ArrayList<GraphEdge>(edges.size());

        stack.add(startEdge);

        while (stack.size() > 0) 
        {
            // Popping from the end makes the search depth-first; an edge pushed twice is skipped
            // on its second pop because set.add returns false.
            final GraphEdge next = stack.remove(stack.size() - 1);
            
            final boolean wasAdded = set.add(next);
            
            if(wasAdded)
            {
                List<GraphEdge> e = new ArrayList<GraphEdge>(initialCapacity);

                e.addAll(getEdgesAt(next.getStartPoint()));
                e.addAll(getEdgesAt(next.getEndPoint()));

                for(GraphEdge ne : e)
                {
                    if(!set.contains(ne))
                    {
                        stack.add(ne);
                    }
                }
            }
        }

        return set;
    }

    @Override
    public String toString()
    {
        // Returns the label, which may be null for a new graph.
        return getLabel();
    }
    
}
