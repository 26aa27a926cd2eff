/*
 * Holds one recorded point with its timestamps, creator id and coordinates, all nullable object
 * fields. Only trackTime can change after construction. toCoordinate turns the stored values into
 * a UtmCoordinate, passing latitude before longitude, which is the reverse of the constructor's
 * order.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Simplified Location class used during synchronization and import of locations.
 */
public class Position implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date timestamp = null;
	private Date trackTime = null;
	private UUID createdFrom = null;
	private Double longitude = null;
	private Double latitude = null;
	private Double altitude = null;

	/**
	 * Longitude comes before latitude here, and both are Double, so swapped arguments at a call
	 * site still compile.
	 */
	public Position(Date timestamp, Date trackTime, UUID createdFrom,
			Double longitude, Double latitude, Double altitude) {
		this.timestamp = timestamp;
		this.trackTime = trackTime;
		this.createdFrom = createdFrom;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
	}

	public void setTrackTime(Date trackTime) {
		this.trackTime = trackTime;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public Date getTrackTime() {
		return this.trackTime;
	}

	public UUID getCreatedFrom() {
		return this.createdFrom;
	}

	public Double getLongitude() {
		return this.longitude;
	}

	public Double getLatitude() {
		return this.latitude;
	}

	public Double getAltitude() {
		return this.altitude;
	}

	public UtmCoordinate toCoordinate() {
		// Latitude goes first here, the reverse of the constructor order.
		return new UtmCoordinate(latitude, longitude, altitude);
	}
}
