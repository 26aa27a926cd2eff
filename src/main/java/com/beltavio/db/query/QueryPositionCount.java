package com.beltavio.db.query;

/**
 * holds the positions count per query
 */
public class QueryPositionCount {

	/** the query id */
	private final int queryId;

	/** positions count in result */
	private final int positionsInResult;

	/**
	 * @param queryId
	 *            the query id
	 * @param positionsInResult
	 *            positions count in result
	 */
	public QueryPositionCount(final int queryId, final int positionsInResult) {
		// Plain immutable pairing of a query id with the number of positions its result held.
		this.queryId = queryId;
		this.positionsInResult = positionsInResult;
	}

	/**
	 * @return {@link #queryId}
	 */
	public int getQueryId() {
		return queryId;
	}

	/**
	 * @return {@link #positionsInResult}
	 */
	public int getPositionsInResult() {
		return positionsInResult;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append("queryId=").append(this.queryId);
		ret.append(", positionsInResult=").append(this.positionsInResult);
		return ret.toString();
	}

}
