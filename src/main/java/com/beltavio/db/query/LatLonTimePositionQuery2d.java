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
	 * the floor the query asks for; it travels with the network query
	 */
	private int floor;

	/**
	 * the strategy on how to cut the inner list <br>
	 * for further information, see the class doc of
	 * {@link LatLonTimePositionQuery2d.SelectionStrategy}
	 */
	private LatLonTimePositionQuery2d.SelectionStrategy selectionStrategy;

	/**
	 * various flags for this query
	 * 
	 * @see LatLonTimePositionQuery2d.Flag
	 */
	private BigInteger flags = LatLonTimePositionQuery2d.Flag.defaultFlags();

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

	public int getFloor() {
		return this.floor;
	}

	public void setFloor(final int floor) {
		this.floor = floor;
	}

	/**
	 * @return the {@link #selectionStrategy}
	 */
	public LatLonTimePositionQuery2d.SelectionStrategy getSelectionStrategy() {
		return this.selectionStrategy;
	}

	/**
	 * @param selectionStrategy
	 *            the {@link #selectionStrategy} to set
	 */
	public void setSelectionStrategy(
			LatLonTimePositionQuery2d.SelectionStrategy selectionStrategy) {
		this.selectionStrategy = selectionStrategy;
	}

	/**
	 * @param flag
	 * @return {@code true} IFF the given flag is set
	 */
	public boolean hasFlag(final LatLonTimePositionQuery2d.Flag flag) {
		// Throws if the flags were replaced with null through setFlags.
		return flag.isSetIn(this.flags);
	}

	/**
	 * @param flag
	 * @param isFlagSet
	 *            flag whether to set or clear the given flag
	 */
	public void setFlag(final LatLonTimePositionQuery2d.Flag flag,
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
			// The two times are compared by value, so two queries with equal instants are equal
			// even when they hold separate Date objects.
			ret = ((this.queryId == other.queryId)
					&& safeEquals(this.startTime, other.startTime)
					&& safeEquals(this.endTime, other.endTime)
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
				LatLonTimePositionQuery2d.Flag.describe(this.flags));

		return builder.toString();
	}

	/**
	 * How the positions matching a query are chosen; the value is sent as one unsigned byte.
	 */
	public enum SelectionStrategy {
		/** The newest position of each identity within region and time, newest first. */
		MOST_UP_TO_DATE_POSITION_PER_IDENTITY_NEWEST_FIRST((short) 0),
		/** All positions within region and time, newest first. */
		ALL_POSITIONS_MATCHING_REGION_AND_TIME_NEWEST_FIRST((short) 1);

		private final short value;

		SelectionStrategy(final short value) {
			this.value = value;
		}

		public short getValue() {
			return this.value;
		}

		public static SelectionStrategy fromValue(final short value) {
			for (final SelectionStrategy strategy : values()) {
				if (strategy.value == value) {
					return strategy;
				}
			}
			throw new IllegalArgumentException("unknown selection strategy: " + value);
		}
	}

	/**
	 * various flag for a {@link LatLonTimePositionQuery2d}
	 */
	public enum Flag {
		/**
		 * flag whether to return the whole list instead of cutting it to the
		 * maximum number of positions
		 */
		DO_NOT_CUT(0, true),

		/**
		 * flag whether the response data is to be returned with the results
		 */
		WITH_RESPONSE_DATA(1, true)

		;

		/**
		 * the position in the bit field of the query flags:
		 * {@link LatLonTimePositionQuery2d#getFlags()}
		 */
		private final int bitPosition;

		/**
		 * whether this flag should be set in the default implementation
		 */
		private final boolean isSetByDefault;

		/**
		 * 
		 * @param bitPosition
		 *            the position in the bit field of the query flags
		 * @param isSetByDefault
		 *            whether this flag should be set in the default implementation
		 */
		Flag(final int bitPosition, final boolean isSetByDefault) {
			this.bitPosition = bitPosition;
			this.isSetByDefault = isSetByDefault;
		}

		/**
		 * @return the position in the bit field of the query flags
		 */
		public int getBitPosition() {
			return bitPosition;
		}

		/**
		 * @return {@link #isSetByDefault}
		 */
		public boolean isSetByDefault() {
			return isSetByDefault;
		}

		/**
		 * 
		 * @param currentFlags
		 * @param setFlag
		 * @return {@code currentFlags} with/without the flag set depending on
		 *         {@code setFlag}
		 */
		public BigInteger withFlagSet(final BigInteger currentFlags,
				final boolean setFlag) {
			final BigInteger ret;
			if (setFlag) {
				// Returns a new value; the argument is not modified.
				ret = currentFlags.setBit(this.bitPosition);
			} else {
				ret = currentFlags.clearBit(this.bitPosition);
			}

			return ret;
		}

		/**
		 * @return the default flags
		 * @see #isSetByDefault
		 */
		public static BigInteger defaultFlags() {
			// Starts from zero so that every flag not named here stays cleared; with both flags on by
			// default the result is 3 (bits 0 and 1).
			BigInteger ret = BigInteger.valueOf(0);

			for (Flag flag : Flag.values()) {
				if (flag.isSetByDefault()) {
					ret = ret.setBit(flag.getBitPosition());
				} else {
					// Clearing a bit in a fresh zero value changes nothing; this keeps both branches
					// symmetric.
					ret = ret.clearBit(flag.getBitPosition());
				}
			}

			return ret;
		}

		/**
		 * @param transactionFlags
		 *            the {@link LatLonTimePositionQuery2d#getFlags() flags} from
		 *            the query
		 * @return {@code true} IFF this flag is set in {@code transactionFlags}
		 */
		public boolean isSetIn(final BigInteger transactionFlags) {
			// Bits beyond those defined here are ignored, and a null argument throws.
			return transactionFlags.testBit(this.bitPosition);
		}

		/**
		 * @param transactionFlags
		 * @return a human readable explanation of the set flags in
		 *         {@code transactionFlags} (only the keys of flags are used)
		 */
		public static String describe(final BigInteger transactionFlags) {
			// For example, a value of 3 gives "{DO_NOT_CUT, WITH_RESPONSE_DATA}" and a value of 0
			// gives "{}".
			final StringBuilder ret = new StringBuilder();
			ret.append('{');
			for (Flag flag : Flag.values()) {
				if (flag.isSetIn(transactionFlags)) {
					ret.append(flag).append(", ");
				}
			}

			// delete the trailing ", "
			if (ret.length() > 2) {
				// The length only exceeds 2 once at least one name and its ", " have been added after
				// the brace.
				ret.setLength(ret.length() - 2);
			}

			return ret.append('}').toString();
		}
	}
}
