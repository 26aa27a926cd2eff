/*
 * Models an edge between two GraphPoint instances stored as a row of graph_edges, with direction
 * and priority kept as enums and written as their integer constants. All lookups share one static
 * id-keyed cache. getById and findByGraph return the instance already in memory when there is one;
 * otherwise they build it from a row and resolve both endpoints through GraphPoint.findById. save
 * writes a new row only once, after saving both endpoints, and then caches the edge. delete
 * removes the row, evicts the edge and deletes both endpoints.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.PoiAdditionalInfo;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class GraphEdge extends DatabaseObject {
	@Override
	public Table getTable() {
		return TABLE;
	}

	private static final Logger logger = Logger.getLogger(PoiAdditionalInfo.class);

	private Integer id;
	@Override
	public Integer getId() {
		return id;
	}

	/**
	 * Stored in the direction column as dbConstant; a null direction given to the constructor
	 * becomes BOTH (3).
	 */
	public enum Direction {
		NONE(0),
		START_TO_END(1),
		END_TO_START(2),
		BOTH(3);

		public static Direction getDefault() {
			return BOTH;
		}

		public final int dbConstant;

		Direction(int dbConstant) {
			this.dbConstant = dbConstant;
		}

		/**
		 * Linear search over all constants; a stored value with no match, such as 4, throws
		 * IllegalArgumentException, which fromResultSet does not catch.
		 */
		@Deprecated
		public static Direction fromDbConstant(int dbConstant) {
			for (Direction f : Direction.values())
				if (f.dbConstant == dbConstant)
					return f;
			throw new IllegalArgumentException("unknown argument: " + dbConstant);
		}
	}

	/**
	 * dbConstant matches declaration order (NORMAL 0, LOW 1, HIGH 2), and a null priority given to
	 * the constructor becomes HIGH, not NORMAL.
	 */
	public enum Priority {
		NORMAL(0),
		LOW(1),
		HIGH(2);
		
		public static Priority getDefault() {
			return HIGH;
		}

		final int dbConstant;

		Priority(int dbConstant) {
			this.dbConstant = dbConstant;
		}

		/**
		 * Same lookup as Direction.fromDbConstant: an unknown stored value such as 3 throws
		 * IllegalArgumentException.
		 */
		static Priority fromDbConstant(int dbConstant) {
			for (Priority f : Priority.values())
				if (f.dbConstant == dbConstant)
					return f;
			throw new IllegalArgumentException("unknown argument: " + dbConstant);
		}
	}

	/**
	 * Table descriptor returned by getTable, holding the table name, its id sequence, every Column
	 * constant and ID as the key column.
	 */
	public static final Table TABLE =
			new Table("graph_edges", "graph_edges_id_seq",
			          Column.values(), Column.ID);
	enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER),
		GRAPH_POINT_START_ID(Type.INTEGER),
		GRAPH_POINT_STOP_ID(Type.INTEGER),
		DIRECTION(Type.INTEGER),
		PRIORITY(Type.INTEGER),
		FLOOR_CHANGE(Type.INTEGER),
		GRAPH_INFO_ID(Type.INTEGER);

		private final Type type;

		Column(Type type) {
			this.type = type;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public Table getTable() {
			return null;
		}
	}

	/**
	 * Shared by getById, loadByGraph and save, so an edge loaded twice is the same instance;
	 * entries leave only through delete.
	 */
	private static final Map<Integer, GraphEdge> cache = CadmsDB.createCache();
	/**
	 * Stays null for edges built with the public constructors; save returns false until it is set.
	 */
	private Integer graphInfoId = null;
	public Integer getGraphInfoId() {
		return graphInfoId;
	}
	public void setGraphInfoId(Integer graphInfoId) {
		this.graphInfoId = graphInfoId;
	}

	/**
	 * Fixed at construction; save and delete act on both endpoints as well as on the edge row.
	 */
	private final GraphPoint startPoint;
	public GraphPoint getStartPoint() {
		return startPoint;
	}

	private final GraphPoint endPoint;
	public GraphPoint getEndPoint() {
		return endPoint;
	}

	/**
	 * Used by the two-argument constructor.
	 */
	public static final int DEFAULT_FLOOR_CHANGE = 0;
	
	private Priority priority;
	public Priority getPriority() {
		return priority;
	}
	public void setPriority(Priority priority) {
		this.priority = priority;
	}
	
	private Direction direction;
	public Direction getDirection() {
		return direction;
	}
	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	private int floorChange;
	public int getFloorChange() {
		return floorChange;
	}
	public void setFloorChange(int floorChange) {
		this.floorChange = floorChange;
	}
	
	/**
	 * Shared by all construction paths; id and graphInfoId are non-null only for edges built from
	 * a database row.
	 */
	private GraphEdge(Integer id, Integer graphInfoId, GraphPoint startPoint,
	                  GraphPoint endPoint, Direction direction,
	                  Priority priority, int floorChange) {
		this.id = id;
		this.graphInfoId = graphInfoId;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.direction = direction != null ? direction : Direction.getDefault();
		this.priority = priority != null ? priority : Priority.getDefault();
		this.floorChange = floorChange;
	}
	
	/**
	 * Creates an unsaved edge with default direction, priority and floor change; graphInfoId must
	 * be set before save will write it.
	 */
	public GraphEdge(GraphPoint startPoint, GraphPoint endPoint) {
		this(null, null, startPoint, endPoint, null, null,
		     DEFAULT_FLOOR_CHANGE);
	}
	
	public GraphEdge(GraphPoint startPoint, GraphPoint endPoint,
	                 Direction direction, Priority priority, int floorChange) {
		this(null, null, startPoint, endPoint, direction, priority,
		     floorChange);
	}
	
	/**
	 * Cache first, then a single-row query; returns null when no row has this id, and in that case
	 * nothing is cached.
	 */
	protected static final synchronized GraphEdge getById(int id) {
		GraphEdge result = cache.get(id);
		return result != null ? result : loadById(id);
	}

	@SneakyThrows
	private synchronized static GraphEdge loadById(int id) {
		ResultSet rs = null;
		PreparedStatement p = null;
		GraphEdge result = null;

		try {
			p = CadmsDB.getInstance().prepare("SELECT graph_point_start_id,"
					+ " graph_point_stop_id, direction, priority,"
					+ " graph_info_id, floor_change FROM graph_edges"
					+ " WHERE id = ?");
			p.setInt(1, id);
			rs = p.executeQuery();
			// Only the first row is read, since id is the key column.
			if (rs.next()) {
				result = fromResultSet(id, rs);
				cache.put(result.getId(), result);
			}
		} catch (SQLException e) {
			logger.error("error loading GraphEdge instance id=" + id, e);
			// Callers see SqlLoadingException instead of the checked SQLException.
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(rs, p);
		}

		return result;
	}

	/**
	 * Maps one row to a new, uncached edge that the caller puts in the cache; resolving both
	 * endpoints through GraphPoint.findById means loading an edge may also load its points.
	 */
	private static GraphEdge fromResultSet(int id, ResultSet rs) throws SQLException {
		int graphStopID = rs.getInt("graph_point_start_id");
		int graphEndID = rs.getInt("graph_point_stop_id");
		// For example, direction 1 and priority 2 become START_TO_END and HIGH.
		GraphEdge.Direction direction = GraphEdge.Direction.fromDbConstant(rs.getInt("direction"));
		GraphEdge.Priority priority = GraphEdge.Priority.fromDbConstant(rs.getInt("priority"));
		// ResultSet.getInt yields 0 for SQL NULL, so a null floor_change or graph_info_id arrives
		// as 0 rather than null.
		int floorChange = rs.getInt("floor_change");

		GraphPoint startPoint = null;
		GraphPoint endPoint = null;
		int graph_id = rs.getInt("graph_info_id");

		startPoint = GraphPoint.findById(graphStopID);
		endPoint = GraphPoint.findById(graphEndID);
		return new GraphEdge(id, graph_id, startPoint, endPoint, direction,
				priority, floorChange);
	}

	/**
	 * Always queries the table, but rows whose id is already cached come back as the cached
	 * instances.
	 */
	public static synchronized List<GraphEdge> findByGraph(Graph graph) {
		return loadByGraph(graph);
	}

	@SneakyThrows
	private synchronized static List<GraphEdge> loadByGraph(Graph graph) {
		ResultSet rs = null;
		PreparedStatement p = null;
		List<GraphEdge> result = new ArrayList<GraphEdge>();

		// A graph without an id has no stored edges, so the list is empty and no query runs.
		if (graph.getId() != null)
			try {
				p = CadmsDB.getInstance().prepare("SELECT id,"
						+ " graph_point_start_id,"
						+ " graph_point_stop_id, direction, priority,"
						+ " graph_info_id, floor_change FROM graph_edges"
						+ " WHERE graph_info_id = ?");
				p.setInt(1, graph.getId());
				rs = p.executeQuery();
				
				while (rs.next()) {
					int edgeId = rs.getInt("id");
					// Reusing the cached instance keeps one object per id; its in-memory fields
					// take precedence over the row just read.
					GraphEdge edge = cache.get(edgeId);
					if (edge == null) {
						edge = fromResultSet(edgeId, rs);
						cache.put(edge.getId(), edge);
					}
					result.add(edge);
				}
			} catch (SQLException e) {
				logger.error("could not load from graph_edges"
						+ " for graph with id=" + graph.getId(), e);
				throw new SqlLoadingException(e);
			} finally {
				CadmsDB.getInstance().closeQuietly(rs, p);
			}

		return result;
	}

	/**
	 * An edge that already has an id returns true at once and writes nothing.
	 */
	@Override
	public synchronized boolean save() {
		if (this.id != null)
			return true;
		
		// A missing endpoint or graph id makes save fail without touching the database.
		if (startPoint == null || endPoint == null || graphInfoId == null)
			return false;
		
		// Endpoints are saved first because their ids go into the start and stop columns; a null
		// id from either aborts before the edge row is written.
		Integer startId = startPoint.save();
		Integer endId = endPoint.save();
		if (startId == null || endId == null)
			return false;

		RecordSaver r = new RecordSaver(this);
		r.setValue(Column.GRAPH_POINT_START_ID, this.startPoint.getId());
		r.setValue(Column.GRAPH_POINT_STOP_ID, this.endPoint.getId());
		r.setValue(Column.DIRECTION, direction.dbConstant);
		r.setValue(Column.PRIORITY, priority.dbConstant);
		r.setValue(Column.FLOOR_CHANGE, floorChange);
		r.setValue(Column.GRAPH_INFO_ID, graphInfoId);
		
		// The id returned by RecordSaver becomes this edge's id and cache key, after which further
		// save calls return early.
		this.id = r.save();
		cache.put(this.id, this);
		
		return true;
	}

	/**
	 * Returns true only when a row was actually deleted; the endpoint deletions below run either
	 * way and their results are ignored.
	 */
	@Override
	@SneakyThrows
	public synchronized boolean delete() {
		boolean result = false;
		PreparedStatement p = null;
		
		GraphPoint graphPointStart = getStartPoint();
		GraphPoint graphPointStop = getEndPoint();
		Integer id = getId();
		// remove edge from database (if possible)
		if (id != null) {
			ResultSet rs = null;
			PreparedStatement ps = null;
			try {
				// Existence check first, so deleting an edge whose row is already gone returns
				// false and leaves the cache untouched.
				ps = CadmsDB.getInstance().prepare("SELECT count(id) count FROM graph_edges WHERE id = ?;");
				ps.setInt(1, id);
				rs = ps.executeQuery();
				int count = 0;
				// The aggregate query yields one row; the loop takes its count.
				while (rs.next())
					count = rs.getInt("count");
				if (count > 0) {
					p = CadmsDB.getInstance().prepare("delete from graph_edges WHERE id = ?");
					p.setInt(1, id);
					p.addBatch();
					p.executeBatch();
					// Evicted only after the delete ran, so getById and findByGraph stop returning
					// this instance.
					cache.remove(id);
					result = true;
				}
			} finally {
				CadmsDB.getInstance().closeQuietly(rs, ps);
				// The delete statement is separate from the count query and is closed on its own;
				// p is still null when no delete ran.
				CadmsDB.getInstance().closeQuietly(null, p);
			}
		}

		// Both points are deleted only when both are set.
		if (graphPointStart != null && graphPointStop != null) {
			graphPointStart.delete();
			graphPointStop.delete();
		}
		return result;
	}
}
