package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.xsens.data.GpsElement;
import at.ixdavan.bauinf.utils.UtmCoordinate;

/**
 * Sensor position with optional UTM coordinate, GPS info and algorithm id; each "has" method
 * reports whether that value is set.
 */
public class RawPosition extends TimestampedPosition {

	public RawPosition() {
		super();
	}

	public RawPosition(double x, double y, double z, double timestamp) {
		super(x, y, z, timestamp);
	}

	/**
	 * Lets the caller switch off plausibility testing; the other constructors leave it on by
	 * default.
	 */
	public RawPosition(double x, double y, double z, double timestamp, boolean allowPlausibilityTests)
	{
		super(x, y, z, timestamp);
		this.setPlausibilityTestAllowed(allowPlausibilityTests);
	}
	
	public RawPosition(TimestampedPosition tp) {
		super(tp);
	}

	// ------------
	// field coord
	// ------------

	private UtmCoordinate coord;

	public void setCoordinate(UtmCoordinate coord) {
		this.coord = coord;
	}

	public boolean hasCoordinate() {
		return this.coord != null;
	}

	public UtmCoordinate getCoordinate() {
		return this.coord;
	}

	// ------------
	// field gpsInfo
	// ------------

	private GpsElement gpsInfo;
	
	public GpsElement getGpsInfo() {
		return gpsInfo;
	}

	public void setGpsInfo(GpsElement gpsInfo) {
		this.gpsInfo = gpsInfo;
	}

	public boolean hasGpsInfo() {
		return this.gpsInfo != null;
	}
	
	/**
	 * is this position allowed to be plausibility tested
	 */
	private boolean plausibilityTestAllowed = true;

	/**
	 * whether {@link RawPosition#plausibilityTestAllowed} is set.
	 */
	public boolean isPlausibilityTestAllowed() {
		return plausibilityTestAllowed;
	}

	/**
	 * sets {@link RawPosition#plausibilityTestAllowed}.
	 */
	public void setPlausibilityTestAllowed(boolean testEnableing) {
		this.plausibilityTestAllowed = testEnableing;
	}
	
	
	/**
	 * the id of the Algorithm which provides this position
	 */
	private Integer algorithmId = null;

	/**
	 * the id of the Algorithm which provides this position
	 */
	public void setAlgorithmId(int id) {
		this.algorithmId = id;
	}
	
	/**
	 * the id of the Algorithm which provides this position
	 */
	public Integer getAlgorithmId() {
		return this.algorithmId;
	}
	
	/**
	 * the id of the Algorithm which provides this position
	 */
	public boolean hasAlgorithmId() {
		return this.algorithmId != null;
	}
}
