package com.beltavio.db.query;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.math.BigInteger;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A query is keyed by queryId; area, time range, limit, strategy and flags are all optional until
 * set, and only the flags start with a value.
 */
public class LatLonTimePositionQuery2d {

	/** logging interface */
	private static final Logger logger = Logger
			.getLogger(LatLonTimePositionQuery2d.class);

	/**
	 * the maximum allowed amount of returned positions for a single query <br>
	 * read from the "General" configuration
	 */
	public static final int maxPositionsLimit = ConfigRegistry.getConfig(
			"General").getInt("max_positions_limit", (100 * 1000));

	/** the query id to use within the results and further on in processing */
	private final int queryId;

	/**
	 * the southwest-corner of the searched area
	 */
	private UtmCoordinate minLatLon;

	/**
	 * the northeast-corner of the searched area
	 */
	private UtmCoordinate maxLatLon;

	/**
	 * min datetime of positions in results
	 */
	private Date startTime;

	/**
	 * max datetime of positions in results
	 */
	private Date endTime;

	/**
	 * the maximum number of positions to be returned <br>
	 * this is limited to {@link #maxPositionsLimit}
	 */
	private int maxPositions;

	/**
	 * the strategy on how to cut the inner list <br>
	 * for further information, see the class doc of
	 * {@link LatLonTimePositionQuery2d$SelectionStrategy}
	 */
	private LatLonTimePositionQuery2d$SelectionStrategy selectionStrategy;

	/**
	 * various flags for this query
	 * 
	 * @see LatLonTimePositionQuery2d$Flag
	 */
	private BigInteger flags = LatLonTimePositionQuery2d$Flag.defaultFlags();

	/**
	 * @param queryId
	 *            the query id to use within the results and further on in
	 *            processing
	 */
	public LatLonTimePositionQuery2d(final int queryId) {
		// Every other field stays null or zero here, so hashCode and toString fail until the start
		// time and both corners are set.
		this.queryId = queryId;
	}

	/**
	 * @return the query id of this query
	 */
	public int getQueryId() {
		return this.queryId;
	}

	/**
	 * calls {@link #setMinLatLon(UtmCoordinate)} and
	 * {@link #setMaxLatLon(UtmCoordinate)}
	 * 
	 * @param minCorner
	 *            -> {@link #setMinLatLon(UtmCoordinate)}
	 * @param maxCorner
	 *            -> {@link #setMaxLatLon(UtmCoordinate)}
	 */
	public void setLatLonRange(final UtmCoordinate minCorner,
			final UtmCoordinate maxCorner) {
		this.setMinLatLon(minCorner);
		this.setMaxLatLon(maxCorner);
	}

	/**
	 * @return the {@link #minLatLon}
	 */
	public UtmCoordinate getMinLatLon() {
		return this.minLatLon;
	}

	/**
	 * @param minLatLon
	 *            the corner of the searched area to set
	 * @see #minLatLon
	 */
	public void setMinLatLon(final UtmCoordinate minLatLon) {
		this.minLatLon = minLatLon;
	}

	/**
	 * @return the {@link #maxLatLon}
	 */
	public UtmCoordinate getMaxLatLon() {
		return this.maxLatLon;
	}

	/**
	 * @param maxLatLon
	 *            the {@link #maxLatLon} to set
	 */
	public void setMaxLatLon(final UtmCoordinate maxLatLon) {
		this.maxLatLon = maxLatLon;
	}

	/**
	 * calls {@link #setStartTime(Date)} and {@link #setEndTime(Date)}
	 * 
	 * @param startTime
	 *            -> {@link #setStartTime(Date)}
	 * @param endTime
	 *            -> {@link #setEndTime(Date)}
	 */
	public void setTimeRange(final Date startTime, final Date endTime) {
		this.setStartTime(startTime);
		this.setEndTime(endTime);
	}

	/**
	 * @return the {@link #startTime}
	 */
	public Date getStartTime() {
		return this.startTime;
	}

	/**
	 * @param startTime
	 *            the {@link #startTime} to set
	 */
	public void setStartTime(final Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the {@link #endTime}
	 */
	public Date getEndTime() {
		return this.endTime;
	}

	/**
	 * @param endTime
	 *            the {@link #endTime} to set
	 */
	public void setEndTime(final Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the {@link #maxPositions}
	 */
	public int getMaxPositions() {
		return this.maxPositions;
	}

	/**
	 * @param maxPositions
	 *            the {@link #maxPositions} to set
	 */
	public void setMaxPositions(int maxPositions) {
		// Only the upper bound is enforced; zero and negative values are stored as given.
		if (maxPositions > maxPositionsLimit) {
			final String msg = "the given maxPositions value (" + maxPositions
					+ ") is replaced by the " + "current limit: "
					+ maxPositionsLimit;
			logger.warn(msg);

			// For example, a request for 250000 with the default limit of 100000 is stored as
			// 100000 and a warning is logged.
			maxPositions = maxPositionsLimit;
		}

		this.maxPositions = maxPositions;
	}

	/**
	 * @return the {@link #selectionStrategy}
	 */
	public LatLonTimePositionQuery2d$SelectionStrategy getSelectionStrategy() {
		return this.selectionStrategy;
	}

	/**
	 * @param selectionStrategy
	 *            the {@link #selectionStrategy} to set
	 */
	public void setSelectionStrategy(
			LatLonTimePositionQuery2d$SelectionStrategy selectionStrategy) {
		this.selectionStrategy = selectionStrategy;
	}

	/**
	 * @param flag
	 * @return {@code true} IFF the given flag is set
	 */
	public boolean hasFlag(final LatLonTimePositionQuery2d$Flag flag) {
		// Throws if the flags were replaced with null through setFlags.
		return flag.isSetIn(this.flags);
	}

	/**
	 * @param flag
	 * @param isFlagSet
	 *            flag whether to set or clear the given flag
	 */
	public void setFlag(final LatLonTimePositionQuery2d$Flag flag,
			final boolean isFlagSet) {
		// BigInteger is immutable, so the updated value must be assigned back; the old value is
		// left unchanged.
		this.flags = flag.withFlagSet(this.flags, isFlagSet);
	}

	/**
	 * @return {@link #flags}
	 */
	public BigInteger getFlags() {
		return this.flags;
	}

	/**
	 * @param transactionFlags
	 *            the {@link #flags} to set
	 */
	public void setFlags(BigInteger transactionFlags) {
		// No check is made here, so a null value makes hasFlag, setFlag and toString throw.
		this.flags = transactionFlags;
	}

	/**
	 * @return hash of queryId and startTime
	 */
	@Override
	public int hashCode() {
		// Throws NullPointerException while the start time is unset.
		long t = this.startTime.getTime();

		// The 64-bit time is folded into 32 bits the same way Long.hashCode does, then mixed with
		// the query id.
		return ((int) (t ^ (t >>> 32))) ^ this.queryId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean ret = (this == obj);

		if (!ret && (obj instanceof LatLonTimePositionQuery2d)) {
			final LatLonTimePositionQuery2d other = (LatLonTimePositionQuery2d) obj;
			// The two times are compared by reference, so two queries are equal only when they
			// share the same Date objects, not merely the same instants.
			ret = ((this.queryId == other.queryId)
					&& (this.startTime == other.startTime)
					&& (this.endTime == other.endTime)
					&& (this.maxPositions == other.maxPositions)
					&& safeEquals(this.selectionStrategy,
							other.selectionStrategy)
					&& safeEquals(this.flags, other.flags)
					&& safeEquals(this.minLatLon, other.minLatLon) && safeEquals(
						this.maxLatLon, other.maxLatLon));
		}

		return ret;
	}

	/**
	 * 
	 * @param one
	 * @param other
	 * @return {@code true} IFF {@code one} is equal to {@code other} or both
	 *         are {@code null}
	 */
	private static final boolean safeEquals(final Object one,
			final Object other) {
		boolean ret = (one == other);
		if (!ret) {
			// The reference check above already covers the case where both are null.
			ret = ((null != one) && (null != other) && one.equals(other));
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The corners are dereferenced without a check, so this throws while either corner is
		// unset.
		final StringBuilder builder = new StringBuilder();
		builder.append("queryId=");
		builder.append(this.queryId);
		builder.append(", startTime=").append(this.startTime);
		builder.append(", endTime=").append(this.endTime);
		builder.append(", minLatLon=(").append(this.minLatLon.getLatitude())
				.append(',').append(this.minLatLon.getLongitude());
		builder.append("), maxLatLon=(").append(this.maxLatLon.getLatitude())
				.append(',').append(this.maxLatLon.getLongitude());
		builder.append("), maxPositions=").append(this.maxPositions);
		builder.append(", selectionStrategy=").append(this.selectionStrategy);
		builder.append(", flags=").append(
				LatLonTimePositionQuery2d$Flag.describe(this.flags));

		return builder.toString();
	}

}
