/*
 * Base of the singleton converters: an immutable linear map from raw integer counts to physical
 * values, plus a unit label.
 */
package at.ixdavan.bauinf.sensor.memsense.units;

public abstract class UnitConverter {
	private final double scale;
	private final double offset;

	protected UnitConverter(double scale, double offset) {
		this.scale = scale;
		this.offset = offset;
	}

	public abstract String getUnit();

	/**
	 * The int is widened to double before it is scaled, so the result is exactly scale times raw
	 * plus offset.
	 */
	public double convert(int valueInRawUnit) {
		return scale * valueInRawUnit + offset;
	}

}
