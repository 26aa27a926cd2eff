package com.beltavio.db.data;

import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.db.jdbc.Entity;
import com.beltavio.db.jdbc.JdbcUtil;
import com.beltavio.db.jdbc.StatementSource;
import com.beltavio.db.statement.CountQuery;
import com.beltavio.db.statement.EntityDeleter;
import com.beltavio.db.statement.EntityWriter;
import com.beltavio.db.query.LatLonTimePositionQuery2d;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A timestamped position of an identity.
 */
public class Position implements Entity {
  private static final Logger logger = Logger.getLogger(Position.class);
  public static final Table table = new Table("position", "position_id_seq", Column.values(), Column.ID);
  private Integer id;
  private final UUID identity;
  private final Date timestamp;
  private final UtmCoordinate location;
  private Date saveTime; // time at which the position was written to the repository

  /**
   * Creates a new {@link Position}.
   * 
   * @param identity
   *          the identity of the position
   * @param timeSeconds
   *          the timestamp of the position in seconds
   * @param location
   *          the position
   */
  public Position(UUID identity, double timeSeconds, UtmCoordinate location) {
    // Seconds become whole milliseconds with the fraction truncated, so 12.3456 becomes 12345 ms.
    // A missing altitude is passed on as NaN.
    this(null, identity, new Date((long) (timeSeconds * 1000)), //
        location.getLatitude(), location.getLongitude(), //
        location.hasAltitude() ? location.getAltitude() : Double.NaN, //
        null);
  }

  private Position(Integer id, UUID identity, Date date, double latitude, double longitude, double altitude, Date savetime) {
    this.id = id;
    this.identity = identity;
    timestamp = date;
    this.location = new UtmCoordinate(latitude, longitude);
    // NaN marks "no altitude", so such a coordinate keeps hasAltitude() false.
    if (!Double.isNaN(altitude)) {
      this.location.setAltitude(altitude);
    }
    this.saveTime = savetime;
  }

  /**
   * Loads the {@link Position} with given identity and timestamp.
   */
  public static Position findByIdentityAndTimestamp(StatementSource source, UUID identity, long timeMillis) {
    PreparedStatement sql = null;
    ResultSet resultSet = null;
    Position result = null;
    try {
      sql = source.prepare(selectPrefix() + " WHERE identity = ? AND timestamp = ?");
      sql.setString(1, identity.toString());
      sql.setTimestamp(2, new Timestamp(timeMillis));
      logStatement(sql);
      resultSet = sql.executeQuery();
      List<Position> list = fromResultSet(resultSet);
      // Identity and timestamp are expected to pick at most one row. Any extra rows are ignored
      // when assertions are off.
      if (list.size() > 0) {
        assert list.size() == 1;
        result = list.get(0);
      }
    } catch (SQLException e) {
      logger.error("error loading position with identity=" + identity + " and timestamp=" + timeMillis, e);
      throw new SqlLoadingException(e);
    } finally {
      JdbcUtil.closeQuietly(sql, resultSet);
    }
    return result;
  }

  /**
   * Loads all {@link Position}s matching given query.
   */
  public static List<Position> findByQuery(StatementSource source, LatLonTimePositionQuery2d query) {
    ResultSet resultSet = null;
    List<Position> result = new ArrayList<>();
    PreparedStatement sql = null;
    try {
      // The final argument true appends ORDER BY timestamp DESC LIMIT and binds a seventh
      // parameter.
      sql = buildQuery("SELECT * FROM position ", source, query, true);
      logStatement(sql);
      resultSet = sql.executeQuery();
      result = fromResultSet(resultSet);
    } catch (SQLException e) {
      logger.error("error processing network query: " + query, e);
      throw new SqlLoadingException(e);
    } finally {
      JdbcUtil.closeQuietly(sql, resultSet);
    }
    return result;
  }

  public static List<Position> findByIdentity(StatementSource source, UUID identity) {
    ResultSet resultSet = null;
    List<Position> result = new ArrayList<>();
    PreparedStatement sql = null;
    try {
      sql = source.prepare(selectPrefix() + " WHERE identity = ?");
      sql.setString(1, identity.toString());
      logStatement(sql);
      resultSet = sql.executeQuery();
      result = fromResultSet(resultSet);
    } catch (SQLException e) {
      logger.error("error getting instances for identity: " + identity, e);
      throw new SqlLoadingException(e);
    } finally {
      JdbcUtil.closeQuietly(sql, resultSet);
    }
    return result;
  }

  /**
   * returns the number of positions matching a given query. IMPORTANT: ensure that the query result fits into the integer range
   * 
   * @param source
   *          The source to load from.
   * @param query
   *          Prototype query used to get the count.
   */
  public static int countByQuery(StatementSource source, LatLonTimePositionQuery2d query) {
    PreparedStatement sql = null;
    try {
      // Here ordered is false, so the count has no LIMIT and binds only the six range parameters.
      sql = buildQuery("SELECT COUNT(*) as count FROM position ", source, query, false);
      logStatement(sql);
      // The statement is closed in finally after the count is taken.
      return CountQuery.executeCount(source, sql);
    } catch (SQLException e) {
      logger.error("error counting matches for network query: " + query, e);
      throw new SqlLoadingException(e);
    } finally {
      JdbcUtil.closeQuietly(sql);
    }
  }

  private static PreparedStatement buildQuery(String queryPrefix, StatementSource source, LatLonTimePositionQuery2d query, boolean ordered)
      throws SQLException {
    PreparedStatement sql = null;
    StringBuilder sqlRegion = new StringBuilder();
    sqlRegion.append(" timestamp BETWEEN ? AND ? ");
    sqlRegion.append(" AND latitude BETWEEN ? AND ? ");
    sqlRegion.append(" AND longitude BETWEEN ? AND ? ");
    // The time and lat/lon range always applies; ordered adds the ordering and the row limit.
    String limitQuery = ordered ? " ORDER BY timestamp DESC LIMIT ?" : "";
    StringBuilder sqlQueryBuilder = new StringBuilder(queryPrefix);
    switch (query.getSelectionStrategy()) {
    case MOST_UP_TO_DATE_POSITION_PER_IDENTITY_NEWEST_FIRST:
      // This keeps, for each identity, the rows at that identity's newest in-range timestamp. The
      // subquery holds all six range placeholders, and the outer query adds none of its own.
      sqlQueryBuilder.append(" WHERE id IN (SELECT p.id FROM position p JOIN (SELECT identity, MAX(timestamp) AS newest FROM position WHERE ");
      sqlQueryBuilder.append(sqlRegion.toString());
      sqlQueryBuilder.append(" GROUP BY identity) n ON p.identity = n.identity AND p.timestamp = n.newest) ");
      sqlQueryBuilder.append(limitQuery);
      break;
    case ALL_POSITIONS_MATCHING_REGION_AND_TIME_NEWEST_FIRST:
      sqlQueryBuilder.append(" WHERE ");
      sqlQueryBuilder.append(sqlRegion.toString());
      sqlQueryBuilder.append(limitQuery);
      break;
    default:
      throw new RuntimeException("unknown selection strategy: " + query.getSelectionStrategy());
    }
    // Parameter indexes follow the order of the placeholders in sqlRegion, then the LIMIT. Both
    // strategies place them identically, so one binding sequence serves both.
    try {
      sql = source.prepare(sqlQueryBuilder.toString());
      UtmCoordinate southWest = query.getMinLatLon();
      UtmCoordinate northEast = query.getMaxLatLon();

      // start and end time
      sql.setTimestamp(1, JdbcUtil.toTimestamp(query.getStartTime()));
      sql.setTimestamp(2, JdbcUtil.toTimestamp(query.getEndTime()));

      // latitude and longitude
      sql.setDouble(3, southWest.getLatitude());
      sql.setDouble(4, northEast.getLatitude());
      sql.setDouble(5, southWest.getLongitude());
      sql.setDouble(6, northEast.getLongitude());

      if (ordered) {
        // A maxResults of zero or less means no limit and is bound as Integer.MAX_VALUE.
        sql.setInt(7, query.getMaxPositions() > 0 ? query.getMaxPositions() : Integer.MAX_VALUE);
      }
    } catch (SQLException e) {
      // The caller never receives the statement when binding fails, so it must be closed here.
      JdbcUtil.closeQuietly(sql);
      throw e;
    }
    return sql;
  }

  private static void logStatement(PreparedStatement sql) {
    // The check avoids building the statement text when trace logging is off.
    if (logger.isTraceEnabled()) {
      logger.trace(sql.toString());
    }
  }

  /**
   * converts all remaining rows of the given {@link ResultSet} into {@link Position}s and closes it.
   */
  public static List<Position> fromResultSet(ResultSet results) {
    List<Position> result = new ArrayList<>();
    try {
      while (results.next()) {
        Integer id = results.getInt("id");
        UUID identity = UUID.fromString(results.getString("identity"));
        Date date = JdbcUtil.toDate(results.getTimestamp("timestamp"));
        double latitudeDegrees = results.getDouble("latitude");
        double longitudeDegrees = results.getDouble("longitude");
        // getDouble yields 0 for SQL NULL, so an unset altitude is read back as 0 rather than NaN.
        double altitudeMeters = results.getDouble("altitude");
        Date saveTime = JdbcUtil.toDate(results.getTimestamp("save_time"));
        result.add(new Position(id, identity, date, latitudeDegrees, longitudeDegrees, altitudeMeters, saveTime));
      }
    } catch (SQLException e) {
      logger.error("could not load position(s)", e);
      throw new SqlLoadingException(e);
    } finally {
      JdbcUtil.closeQuietly(results);
    }
    return result;
  }

  public static String selectPrefix() {
    // The column names here must match the labels read in fromResultSet.
    return "SELECT id, identity, timestamp, latitude, longitude, altitude, save_time FROM position ";
  }

  @Override
  public Table getTable() {
    return table;
  }

  @Override
  public Integer getId() {
    return id;
  }

  /**
   * @return the identity of the position
   */
  public UUID getIdentity() {
    return identity;
  }

  /**
   * @return the timestamp of the position
   */
  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * @return the timestamp converted to seconds
   */
  public double getTimeSeconds() {
    return ApplicationState.toSeconds(timestamp.getTime());
  }

  /**
   * @return the position
   */
  public UtmCoordinate getLocation() {
    return location;
  }

  @Override
  public boolean save(StatementSource source) throws SQLException {
    // Nothing is written when an id is already set. That case returns false.
    boolean created = false;
    if (id == null) {
      EntityWriter w = new EntityWriter(source, this);
      w.setValue(Column.IDENTITY, identity);
      w.setValue(Column.TIMESTAMP, timestamp);
      w.setValue(Column.LATITUDE, location.getLatitude());
      w.setValue(Column.LONGITUDE, location.getLongitude());
      double altitude = location.hasAltitude() ? location.getAltitude() : Double.NaN;
      w.setValue(Column.ALTITUDE, altitude);
      Date now = new Date();
      w.setValue(Column.SAVE_TIME, now);
      // The id comes back from the write, after which this instance counts as persisted.
      id = w.save();

      saveTime = now; // update save time without another database call
      created = true;
    }
    return created;
  }

  @Override
  public boolean exists(StatementSource source) throws SQLException {
    // A position counts as stored once the write has given it its id.
    return id != null;
  }

  @Override
  public String toString() {
    return identity + ", " + timestamp + ", " + location.toLatLonString();
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (this == obj) {
      result = true;
    }
    if (!result && obj instanceof Position) {
      Position other = (Position) obj;
      // Two positions that both have ids are equal when the ids match. Otherwise identity,
      // timestamp and location decide.
      result = id != null && other.id != null && id.equals(other.id);
      if (!result) {
        result = identity.equals(other.identity) && //
            timestamp.equals(other.timestamp) && //
            location.equals(other.location);
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    // equals matches on the id alone or on identity, timestamp and location alone, so no field is
    // shared by every equal pair (equal ids may hold other identities); a constant hashes them alike.
    return 0;
  }

  /**
   * database table columns
   */
  static enum Column implements at.ixdavan.bauinf.db.util.Column {
    ID(Type.INTEGER), //
    IDENTITY(Type.UUID), //
    TIMESTAMP(Type.TIMESTAMP), //
    LATITUDE(Type.DOUBLE), //
    LONGITUDE(Type.DOUBLE), //
    ALTITUDE(Type.DOUBLE), //
    SAVE_TIME(Type.TIMESTAMP);

    private final Type type;

    private Column(Type type) {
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
}
