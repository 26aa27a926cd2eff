/*
 * Applies a one-time heading correction from a short walk between two reference points. Positions
 * arrive through onPosition(). Once both points are set, each position's distance from the first
 * point is checked against a configured minimum. When that distance is reached, the angle is
 * passed to the sensor access and stop() ends the correction. ISU library events run alongside
 * this: INIT_WALK_COMPLETED also finishes the correction and unregisters this listener.
 */
package com.beltavio.android.backend.sensor;

import android.util.Log;

import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.position.TrackOwner;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.comm.ruag.ble.BatteryState;
import com.beltavio.android.backend.comm.ruag.ble.Error;
import com.beltavio.android.backend.comm.ruag.ble.EventListener;
import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.comm.ruag.ble.LibEvent;

public class HeadingCorrection implements PositionListener, EventListener{

	private static final String TAG = HeadingCorrection.class.getSimpleName();
	
	private UtmCoordinate firstPoint = null;
	private UtmCoordinate secondPoint = null;
	
	/**
	 * Volatile so that a stop() on one thread is seen by onPosition() callbacks running on
	 * another.
	 */
	private volatile boolean stopped = false;
	
	
	/**
	 * Marks the correction as finished so any later position takes the early-return branch in
	 * onPosition(), which repeats both finish calls.
	 */
	public void stop(){
		stopped = true;
		BackgroundService.getActivity().finishHeadingCorrection();
		BackgroundService.getSensorAccess().getSensorHub().getPositionTracker().stopCorrection();
	}
	
	/**
	 * Either point may be null; onPosition() ignores positions until both are set. (The sensor
	 * manager keeps no reference points, so only this correction uses them.)
	 */
	public void setReferencePoints(UtmCoordinate firstPoint, UtmCoordinate secondPoint){
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
	}
	
	@Override
	public void onPosition(TrackOwner source, TimestampedPosition pos) {
		// After stop(), every further position again calls stopCorrection() and
		// finishHeadingCorrection() instead of correcting.
		if(stopped)
		{
			BackgroundService.getSensorAccess().getSensorHub().getPositionTracker().stopCorrection();
			BackgroundService.getActivity().finishHeadingCorrection();
			return;
		}
		
		Log.d(TAG, "New Position in HeadingCorrection: " + pos.toString());
		
		if(firstPoint == null || secondPoint == null)
		{
			// Do nothing
		} else {
			correctHeading(pos);
		}
	}
	
	private void correctHeading(TimestampedPosition pos){
		if(pos == null){
			return;
		}
		
		// Minimum walked distance, in local units, before an angle is computed; 3.0 if the
		// "General" config has no value.
		double initialAngleTestMinDistance = ConfigRegistry.getConfig("General")
				.getDouble("initial_angle_test_distance", 3.0);

		// Transformations of utms to local coordinates
		Vector2D firstPointLocal = ApplicationState.getLocalToGlobal().toLocal(
				firstPoint);
		// Both reference points are converted to local coordinates so they share a frame with
		// pos.toVector2D().
		Vector2D secondPointLocal = ApplicationState.getLocalToGlobal()
				.toLocal(secondPoint);

		
		double walkedDistance = pos.toVector2D().distanceTo(firstPointLocal);
		
		Log.d(TAG, "New Position in HeadingCorrection: " + pos.toString() + ", walkedDistance: " + walkedDistance);

		// With the default 3.0, a position 2.5 from the first point changes nothing, while one 3.2
		// away triggers the correction.
		if(walkedDistance >= initialAngleTestMinDistance)
		{
			// Correct heading
			double angle = GeometryUtils.normalizeAngle(GeometryUtils.angleBetween(firstPointLocal, pos.toVector2D(), firstPointLocal, secondPointLocal));
			Log.d("HeadingCorrection Angle", "" + angle);
			
			BackgroundService.getSensorAccess().changeHeading(angle);
			// Stopping right after changeHeading() applies the correction only once.
			stop();
		}
	}
	
	@Override
	public void onLibEvent(IsuProxy proxy, LibEvent event) {
		Log.i(TAG, "BELTAVIO ISU LibEvent received " + event.toString());
		
		if(event == LibEvent.INIT_WALK_COMPLETED){
			BackgroundService.getActivity().finishHeadingCorrection();
			proxy.removeEventListener((EventListener) this); // HeadingCorrection does not need further LibEvents
		}

		// Runs for every library event, including the completing one.
		BackgroundService.getActivity().onPositioningChanged();
	}

	@Override
	public void onError(IsuProxy proxy, Error error) {
		Log.e(TAG, "BELTAVIO ISU Error received " + error.toString());
	}

	@Override
	public void onBatteryState(IsuProxy proxy, BatteryState state) {
		Log.i(TAG, "BELTAVIO ISU BatteryState received: " + state.toString());
	}
	
}
