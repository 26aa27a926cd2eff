package at.ixdavan.bauinf.utils;

class SlopedPointPair
	{
	/**
	 * Set by GeometryUtils.slope from start to end.
	 */
	double slope = 0.0;
	Vector2D start, end;
	
	/** 
	 * Pair of points together with the slope of the line through them.
	 * 
	 * @param a_pA start point
	 * @param a_pB end point
	 */
	public SlopedPointPair(Vector2D a_pA, Vector2D a_pB){
		start = a_pA;
		end = a_pB;
		computeSlope();
	}

	private void computeSlope()
	{
		slope = GeometryUtils.slope(start, end);
	}
	}//SlopedPointPair
