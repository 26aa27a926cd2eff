/*
 * Lazily created singleton that starts a chosen sensor source through a SensorPackage hub, or
 * instead listens to Android GPS and network location updates, and turns each accepted position
 * into local and UTM coordinates. Positions come either from that location listener or through
 * onPosition, after startCalibration has passed this object to the hub. Each accepted position is
 * stored as lastPosition, appended to positionHistory and dispatched as POSITION_CHANGED to the
 * registered SensorPositionListeners. onPosition drops positions until updatePosition has set an
 * initial position, so startCalibration with a non-null initial pose must come first.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.PositionTrackRegistry;
import at.ixdavan.bauinf.position.TrackListener;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.ObserverList;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.sensor.BluetoothSensorDialog;
import com.beltavio.android.backend.sensor.HeadingCorrection;
import com.beltavio.android.backend.sensor.LocationFix;
import com.beltavio.android.backend.sensor.SensorPackage;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences.Keys;
import com.beltavio.android.backend.utils.TrackingState;
import com.beltavio.android.backend.utils.TrackingThread;

import java.util.ArrayList;
import java.util.List;

public class BELTAVIOSensorAccess implements PositionListener {
	/**
	 * Set by getInstance on first use and cleared by releaseInstance; the next getInstance then
	 * builds a new object with a new SensorPackage.
	 */
	static BELTAVIOSensorAccess instance = null;
	private volatile SensorPackage sensorHub = null;
	/**
	 * Notified with POSITION_CHANGED and the new UTM coordinate both by the location listener and
	 * by onPosition.
	 */
	ObserverList<SensorPositionListener> listeners =new ObserverList<SensorPositionListener>(new SensorStatusHandler());
	/**
	 * First non-null coordinate given to updatePosition; while it is null, onPosition ignores
	 * every position, and reset sets it back to null.
	 */
	private UtmCoordinate initialPosition = null;
	TimestampedPosition lastPosition = null;
	/**
	 * Grows with every accepted position and is emptied only by clearPositionHistory, not by
	 * reset; getPositionHistory hands out this live list.
	 */
	List<UtmCoordinate> positionHistory = new ArrayList<UtmCoordinate>();

	private BELTAVIOSensorAccess() {
		Log.d("BELTAVIODatabaseAccess()", "new sensorAccess");
		sensorHub = new SensorPackage(ApplicationState.getSensorManager());
	}

	public static BELTAVIOSensorAccess getInstance() {
		if (instance == null) {
			instance = new BELTAVIOSensorAccess();

		}
		return instance;
	}

	public void addListener(SensorPositionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SensorPositionListener listener) {
		listeners.remove(listener);
	}

	public void addPositionListener(TrackListener listener) {
		PositionTrackRegistry tracker = ApplicationState.getPositionProvider();
		if (tracker != null) {
			tracker.addListener(listener);
		}
	}

	public void removePositionListener(TrackListener listener) {
		PositionTrackRegistry tracker = ApplicationState.getPositionProvider();
		if (tracker != null) {
			tracker.removeListener(listener);
		}
	}

	public void startSensor(SensorType sensorType, String myId) {
		boolean log_samples = ConfigRegistry.getConfig("General").getBoolean("log_samples_to_file", false);

		// The barometer starts alongside every sensor type except NETWORK_POSITIONS when the
		// config flag is true, which is also its default.
		if (ConfigRegistry.getConfig("General").getBoolean("use_internal_barometer_data", true) && !sensorType.equals(SensorType.NETWORK_POSITIONS)) {
			sensorHub.start(log_samples, "Internal Barometer", SensorType.BAROMETER);
		}
		// A sensor type with no case here, such as BAROMETER, starts nothing beyond the barometer
		// above.
		switch (sensorType) {
		case ANDROID: {
			sensorHub.start(log_samples, "Android Internal IMU",SensorType.ANDROID);
			break;
		}
		case YEI_3SPACE_BT: {

			sensorHub.startSensor(log_samples, "YEI BT IMU",
					SensorType.YEI_3SPACE_BT, myId);
			break;
		}
		case LPMS_B_BT: {

			sensorHub
					.startSensor(log_samples, "LPMS BT IMU",SensorType.LPMS_B_BT, myId);
			break;
		}

		case MEMSENSE: {
			sensorHub.startSensor(log_samples, "MemSense BT IMU",
					SensorType.MEMSENSE, myId);
			break;
		}
		case MEMSENSE_W2: {
			sensorHub.startSensor(log_samples, "MemSense W2 BT IMU",
					SensorType.MEMSENSE_W2, myId);
			break;
		}
		case BELTAVIO_ISU_BLE: {
			// This sensor is always started with sample logging off, whatever log_samples says.
			sensorHub.startSensor(false, "BELTAVIO BLE ISU",SensorType.BELTAVIO_ISU_BLE, myId);
			break;
		}	
		case NETWORK_POSITIONS: {
			startNetworkPositions();
			break;
		}
		}
	}

	private LocationListener locationListener = null;
	
	private synchronized void startNetworkPositions() {
		// Removing any earlier listener first means a repeated call never leaves an old listener
		// registered with the LocationManager.
		stopLocationUpdates();
		 LocationManager locationManager =AppHelper.getLocationManager();
		
		if (locationManager != null) {
			// With GPS off, only the settings screen is opened; registration still goes ahead, so
			// network positions can arrive.
			if(!AppHelper.isGpsEnabled())
				AppHelper.openLocationSettings();

			locationListener = new LocationListener() {
				// candidateFix is overwritten on every callback, and bestFix changes only when
				// updateIfBetter accepts the candidate; only then is a position converted and
				// dispatched.
				private final LocationFix candidateFix = new LocationFix(null,
						0);
				private final LocationFix bestFix = new LocationFix(null, 0);

			
				@Override
				public void onLocationChanged(Location loc) {
					candidateFix.setLocation(loc);
					candidateFix.setTimeMillis(System.currentTimeMillis());
					Log.d("location received", "Lat: " + loc.getLatitude()
							+ ", Long: " + loc.getLongitude() + ", Alt: "
							+ loc.getAltitude() + "Acc: " + loc.getAccuracy()
							+ ", Provider: " + loc.getProvider());
					if (bestFix.updateIfBetter(candidateFix)) {
						Log.d("updateWithBetterLocation", "Lat: "
								+ loc.getLatitude() + ", Long: "
								+ loc.getLongitude() + ", Alt: "
								+ loc.getAltitude() + "Acc: "
								+ loc.getAccuracy() + ", Provider: "
								+ loc.getProvider());
						UtmCoordinate utmPosition = new UtmCoordinate(
								loc.getLatitude(), loc.getLongitude(),
								loc.getAltitude());
						// The UTM fix is mapped into the local frame through the inverse of the
						// local-to-global transform.
						Vector3D posLocal = ApplicationState.getLocalToGlobal()
								.inverseTransform(utmPosition);
						// The timestamp here is in milliseconds, while updatePosition stores
						// seconds.
						lastPosition = new TimestampedPosition(
								candidateFix.getTimeMillis(), posLocal);
						lastPosition.setGlobal(new UtmCoordinate(utmPosition));
						positionHistory.add(lastPosition.getGlobal());
						listeners.dispatch(SensorStatusEvent.POSITION_CHANGED, instance, lastPosition.getGlobal());
					}
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};

			if (LocationManager.GPS_PROVIDER != null) {
				// Each provider reports at most every 10 s (10 * 1000 ms) and only after 5 m of
				// movement; both feed the same listener, so bestFix chooses between GPS and
				// network fixes.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 10 * 1000, 5,
						locationListener);
			}

			if (LocationManager.NETWORK_PROVIDER != null) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 10 * 1000, 5,
						locationListener);
			}

			// Records network positioning as the started sensor in the preferences.
			AppHelper.setStringPref(Keys.STARTED_SENSOR_NAME, AppHelper.getStringRes(StringResources.google_network_positions));
		}

	}

	/** Stop receiving location updates */
	public synchronized void stopLocationUpdates() {
		if (locationListener != null) {
			LocationManager locationManager =  (LocationManager) AppHelper.getContext().getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
	}

	public boolean isNetworkPositioning() {
		// Counts as network positioning only while a listener is registered and GPS or network
		// location is enabled.
		return locationListener != null
				&& (AppHelper.isGpsEnabled() || AppHelper.isNetworkLocationEnabled());
	}

	public synchronized void stopSensors(){
		sensorHub.restart();
	}

	/**
	 * After the hub's enabled flag changes, notifyAll wakes any thread waiting on this object's
	 * monitor.
	 */
	public void setActive(boolean b) {
		sensorHub.setEnabled(b);
		synchronized (this) {
			notifyAll();
		}
	}

	public TimestampedPosition getLastPosition() {
		return lastPosition;
	}

	public void updatePosition(UtmCoordinate c) {
		// A null coordinate changes nothing, not even the initial position.
		if (c != null) {
			if (initialPosition == null) {
				initialPosition = c;
				Log.d("set initial Position", "E" + c.getEasting() + ", N"
						+ c.getNorthing());
			}
			// A missing altitude is set to 0 on the caller's own coordinate object before the
			// conversion.
			if (!c.hasAltitude()) {
				c.setAltitude(0);
			}

			Vector3D posLocal = ApplicationState.getLocalToGlobal().inverseTransform(c);
			// Time is stored in seconds, for example 1500 ms becomes 1.5.
			lastPosition = new TimestampedPosition(System.currentTimeMillis()/1000.0, posLocal);
			lastPosition.setGlobal(new UtmCoordinate(c));			
		}
	}

	public void reset() {
		
		// Stops the hub, disables it, drops location updates and clears both positions, but
		// positionHistory stays as it is.
		sensorHub.stop();
		setActive(false);
		stopLocationUpdates();
		initialPosition = null;
		lastPosition = null;	
		TrackingThread.stopTracking();
	}

	public void startCalibration(TrackingState state,
			HeadingCorrection corrector, UtmCoordinate initPose, RegionNode root) {
		// Blocks the calling thread, sleeping one second per round, until stopAll returns true,
		// state.active turns false or the hub reports it is no longer started.
		try {
			if (sensorHub.startPositioning(this,root)) {
				// Location updates stop so that only the hub feeds positions, and
				// updatePosition(initPose) sets the initial position that onPosition needs.
				stopLocationUpdates();
				updatePosition(initPose);
				if (corrector != null) {
					Log.d("startExtensiveCorrection","startExtensiveCorrection");
					sensorHub.getPositionTracker().startUserHeadingCorrection(initPose,corrector);
				}

				AppHelper.showToast("Start sensors calibration...");
				int count = 0;
				while (sensorHub != null &&!sensorHub.stopAll()&& state.active) {
					String dots="";
					for (int i = 0; i < count; i++) {
						dots+=".";
					}		
					Thread.sleep(1000);
					count = (count+1)%4;
					if (!sensorHub.isStarted())
						break;
				}

				// After a short pause, stopAll is checked once more: true marks the system ready
				// with state.active true; any other exit from the loop counts as stopped.
				Thread.sleep(100);
				if (sensorHub != null && sensorHub.stopAll()) {
					AppHelper.showToast("Sensors calibrated. System ready. Go.");
					state.active = true;
				} else {
					AppHelper.showToast("Sensors system-start stopped.");
					state.active = false;
				}
			} else {
				// When startPositioning fails, nothing is started and the state is only marked
				// inactive.
				state.active = false;
			}
		} catch (InterruptedException e) {
			AppHelper.showToast("Sensors system-start aborted.");
			state.active = false;
		}
	}

	@Override
	public void onPosition(TrackOwner owner, TimestampedPosition position) {
		// Positions are also dropped while the hub's tracker reports that it is still positioning.
		if (initialPosition != null) {
			if (!sensorHub.getPositionTracker().isPositioning()) {
				lastPosition = position;
				UtmCoordinate newPosition = lastPosition.getGlobal();
				positionHistory.add(newPosition);
				Log.d("New Position arrived in BeltavioSensorAccess", position.toString() + " from "+owner.getId());
				
				listeners.dispatch(SensorStatusEvent.POSITION_CHANGED, this, newPosition);
			}
		}
	}

	public List<UtmCoordinate> getPositionHistory() {
		return positionHistory;
	}

	public void clearPositionHistory() {
		positionHistory.clear();
	}

	public boolean hasPositions() {
		return positionHistory != null&& positionHistory.size() > 0;
	}

	public SensorPackage getSensorHub() {
		return sensorHub;
	}

	/**
	 * The new heading angle is set first and then applied through alignHeading.
	 */
	public void changeHeading(double alpha) {
		Log.d("Change Heading Finished", "Changed Heading by " + alpha + " deg.");
		sensorHub.getPositionTracker().setHeadingAngle(alpha);
		alignHeading();
	}

	public void alignHeading() {
		sensorHub.getPositionTracker().alignHeading();
	}

	public void applyCorrection(UtmCoordinate utmCoordinate,
			HeadingCorrection correction) {
		sensorHub.getPositionTracker().startUserHeadingCorrection(utmCoordinate, correction);
	}

	public boolean isCalibrated() {
		return sensorHub.isReady();
	}

	/**
	 * Only clears the static reference; sensors and location updates keep running unless reset was
	 * called.
	 */
	public void releaseInstance() {
		Log.d("BELTAVIOService stopRunning", "sensorAccess finished");

		instance = null;
		
	}

	public static enum SensorStatusEvent {
		POSITION_CHANGED
	}
	
	public void showCalibrationDialog() {
		new BluetoothSensorDialog(AppHelper.getContext()).show();
	}


}
