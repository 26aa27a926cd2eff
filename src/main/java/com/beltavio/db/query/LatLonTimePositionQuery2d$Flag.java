package com.beltavio.db.query;

import java.math.BigInteger;

/**
 * various flag for a {@link LatLonTimePositionQuery2d}
 */
public enum LatLonTimePositionQuery2d$Flag {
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
	LatLonTimePositionQuery2d$Flag(final int bitPosition, final boolean isSetByDefault) {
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

		for (LatLonTimePositionQuery2d$Flag flag : LatLonTimePositionQuery2d$Flag.values()) {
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
		for (LatLonTimePositionQuery2d$Flag flag : LatLonTimePositionQuery2d$Flag.values()) {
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
