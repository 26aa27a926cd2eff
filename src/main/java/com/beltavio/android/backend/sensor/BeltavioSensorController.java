package com.beltavio.android.backend.sensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import at.ixdavan.bauinf.position.CorrectionPipe;
import at.ixdavan.bauinf.position.PositionListener;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.StringResources;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.comm.ruag.ble.BatteryState;
import com.beltavio.android.backend.comm.ruag.ble.Error;
import com.beltavio.android.backend.comm.ruag.ble.EventListener;
import com.beltavio.android.backend.comm.ruag.ble.IsuConnectionListener;
import com.beltavio.android.backend.comm.ruag.ble.IsuConnectionListener.ConnectionState;
import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.comm.ruag.ble.LibEvent;
import com.beltavio.android.backend.comm.ruag.ble.LibState;
import com.beltavio.android.backend.utils.AppHelper;

/**
 *  This class handles all Connections to the used BELTAVIO sensor systems (backend and ISU)
 * 
 */
public class BeltavioSensorController implements IsuConnectionListener, EventListener{
	
	private static final String TAG = BeltavioSensorController.class
			.getSimpleName();
	
	private CorrectionPipe sensorBackend = null;
	
	private IsuProxy isuProxy = null;

	private boolean userInteractionDone = false; 
	private boolean initWalkCompleted = false;
	
	/**
	 * Replacing the backend with a different one shuts the old one down first; setting the same
	 * one again keeps it running.
	 */
	public void setSensorBackend(CorrectionPipe sensorBackend){
		if(this.sensorBackend != null && !this.sensorBackend.equals(sensorBackend)){
			this.sensorBackend.getId();
		}
		this.sensorBackend = sensorBackend;
	}
	
	/**
	 * A different proxy disconnects the old one and resets initWalkCompleted. This controller then
	 * registers as event and connection listener on the new proxy, so passing null throws.
	 */
	public void setIsuProxy(IsuProxy isuProxy) {
		if(this.isuProxy != null && !this.isuProxy.equals(isuProxy)){
			disconnectIsu();
		}
		this.initWalkCompleted = false;
		this.isuProxy = isuProxy;
		this.isuProxy.addEventListener((EventListener)this);
		this.isuProxy.addConnectionListener((IsuConnectionListener)this);
	}

	/**
	 * this indicates if the user made any interaction or selection before
	 * connecting to the sensor
	 * 
	 * @return
	 */
	public boolean isUserInteractionDone() {
		return userInteractionDone;
	}

	public void setUserInteractionDone(boolean userInteractionDone) {
		this.userInteractionDone = userInteractionDone;
	}
	
	/**
	 * The consumer is added to every sensor that is present; if neither is set, nothing happens
	 * and nothing is logged.
	 */
	public void addPositionConsumer(PositionListener pc){
		if(sensorBackend != null){
			sensorBackend.getLastSource().setSource(pc);
			Log.d(TAG, "added PositionConsumer " + pc + " to BELTAVIO backend");
		}
		
		if(isuProxy != null) {
			isuProxy.setSource(pc);
			Log.d(TAG, "added PositionConsumer " + pc + " to BELTAVIO ISU System");
		}
	}
	
	/**
	 * sets a position of the BeltavioSensor, independent on which implementation (only backend, only ISU or both) is used
	 * 
	 * @param pos position which should be used by the BeltavioSensor(s)
	 */
	public void setManualPosition(UtmCoordinate pos) {
		Log.d("Set manual Position", "E" + pos.getEasting() + ", N" + pos.getNorthing()); 
		
		if(sensorBackend != null)
		{
			// The backend works in local coordinates while the ISU takes the UTM position
			// directly, so only the backend call converts.
			Vector2D l = ApplicationState.getLocalToGlobal().toLocal(pos);
			sensorBackend.setPosition3D(l.x, l.y, pos.getAltitude());
		}
		
		if(isuProxy != null)
		{
			isuProxy.setCurrentPosition(pos);
		}
	}

	/**
	 * Starts a correction-walk: stops a running correction, waits until the user has interacted,
	 * then sets the start position and registers the heading correction
	 * 
	 * @param pos
	 * @param headingCorrection
	 */
	public void startUserHeadingCorrection(UtmCoordinate pos, HeadingCorrection headingCorrection) {
		Log.d(TAG, "startUserHeadingCorrection()");
		
		if(sensorBackend != null)
		{
			if(sensorBackend.isActive()){
				sensorBackend.reset();
			}
			
			// Blocks the calling thread, polling once a second, until setUserInteractionDone(true)
			// is called from elsewhere. Interrupts are swallowed, so the wait cannot be cancelled
			// this way. Must not run on the UI thread.
			while (!isUserInteractionDone()) {
				try {
					Log.d("Waiting for UserSensorInteraction",
							"sleeping(1000)");
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
				}
			}
			
			// The start position is set only after the user interaction, so the correction starts
			// from the position the user confirmed.
			setManualPosition(pos);
			
			
		sensorBackend.setSource(headingCorrection);
		}
		
		if(isuProxy != null)
		{
			// The ISU path sets no position and does not wait; the heading correction only listens
			// for the init-walk-completed event.
			isuProxy.addEventListener((EventListener) headingCorrection);
		}
	}
	
	public boolean isPositioning() {
		boolean isPositioning = false;

		if (sensorBackend != null) {
			// Positioning if either sensor is positioning.
			isPositioning |= sensorBackend.isActive();
		}
		
		if(isuProxy != null) {
			isPositioning |= isuProxy.getLibState().equals(LibState.INIT_WALK_POSITIONING);
		}
		
		return isPositioning;
	}
	
	/**
	 * Checks that all components are no longer sending position updates.
	 */
	public boolean isIdle() {
		boolean isIdle = true;

		isIdle &= !BELTAVIOSensorAccess.getInstance().getSensorHub().isStarted();
		
		if (isuProxy != null) {
			// Non-short-circuit &, so the lib state is read even when isPositioning() is already
			// true. WAIT_FOR_USER_EVENT counts as busy.
			isIdle &= !isPositioning() &
					!isuProxy.getLibState().equals(LibState.WAIT_FOR_USER_EVENT);
		}
		
		return isIdle;
	}
	
	public void setHeadingAngle(double angle){
		if(sensorBackend != null){
			sensorBackend.setThreshold(angle);
		}
	}

	/**
	 * Ends the correction walk once the heading is set, so the positions held back by the
	 * correction backend reach the position consumers again.
	 */
	public void alignHeading(){
		if(sensorBackend != null && sensorBackend.isActive()){
			sensorBackend.reset();
		}
	}

	/**
	 * Call to cleanly stop the current correction-walk. Use this instead of disconnectAll()
	 */
	public void stopCorrection() {
		if (sensorBackend != null) {
			// The backend correction is stopped only when everything is idle; otherwise it keeps
			// running.
			if (isIdle() && (sensorBackend.isActive())) {
					sensorBackend.reset();
					Log.d(TAG,
							"Extensive Correction Finished for sensor "
							+ sensorBackend.getLastSource()
									.getName());
				}
		}
		
		if (isuProxy != null) {
			Log.d(TAG, "Attention: Init walk can not be cancelled for BELTAVIO ISU, so disconnecting from sensor now.");
			
			// An ISU init walk cannot be cancelled, so while it is busy the user can only be
			// offered a restart of the sensor service.
			if (!isIdle()) {
				showRestartDialog(AppHelper.getStringRes(StringResources.positioning_stop));
			}
		}
	}
	
	public void startInitWalk(UtmCoordinate startPos, UtmCoordinate headingPos){
		if(isuProxy != null) {
			Log.d(TAG, "Preparing for init walk with BELTAVIO ISU System");
			isuProxy.startPositioning(startPos, headingPos);
		}
	}
	
	/**
	 * Stops any walks and disconnects the sensors
	 */
	public void disconnectAll() {
		disposeSensorBackend();
		disconnectIsu();
	}

	/**
	 * Tells the ISU to shut down gracefully, destroy the communicator and set
	 * it to null.
	 */
	private synchronized void disconnectIsu() {
		if (isuProxy != null) {
			isuProxy.removeEventListener((EventListener) this);
			isuProxy.removeConnectionListener((IsuConnectionListener) this);
			isuProxy.shutdown();
			isuProxy = null;
		}
	}

	/**
	 * Stop the sensor backend and release it.
	 */
	private synchronized void disposeSensorBackend() {
		if (sensorBackend != null) {
			sensorBackend.getId();
			sensorBackend = null;
		}
	}

	
	/**
	 * Uses the stored context, so it must run on a thread that may show dialogs. OK restarts the
	 * whole sensor service; Cancel and dismiss do nothing.
	 */
	public void showRestartDialog(String stringId) {
		final BELTAVIOSensorAccess service = BELTAVIOSensorAccess.getInstance();
		AlertDialog.Builder restartDialogBuilder = new AlertDialog.Builder(AppHelper.getContext());
		restartDialogBuilder.setTitle(stringId);
		restartDialogBuilder.setMessage(AppHelper.getStringRes(StringResources.do_you_want_to_restart_the_sensor));
		restartDialogBuilder.setPositiveButton(StringResources.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// stop and restart the service
						BELTAVIOSensorAccess.getInstance().stopSensors();
						service.showCalibrationDialog();
					}
				});
		restartDialogBuilder.setNegativeButton(
				StringResources.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog restartDialog = restartDialogBuilder.create();
		restartDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		restartDialog.show();
	}

	// EventListener & IsuConnectionListener implementation
	@Override
	public void onLibEvent(IsuProxy proxy, LibEvent event) {
		Log.i(TAG, "BELTAVIO ISU Event received: " + event.toString());
		
		if(event.equals(LibEvent.INIT_WALK_COMPLETED)){
			initWalkCompleted = true;
		}
	}
	
	@Override
	public void onError(IsuProxy proxy, Error error) {
		Log.i(TAG, "BELTAVIO ISU Error received: " + error.toString());
	}

	@Override
	public void onBatteryState(IsuProxy proxy, BatteryState state) {
		Log.i(TAG, "BELTAVIO ISU BatteryState received: " + state.toString());
	}

	@Override
	public void onConnectionStateChanged(IsuProxy proxy,
			ConnectionState connectionState) {
		
		Log.i(TAG, "BELTAVIO ISU connectionStateUpdate received: " + connectionState.toString());
		
		// Any disconnect not requested through disconnectIsu() stops the service and asks the user
		// whether to restart.
		if(connectionState.equals(ConnectionState.DISCONNECTED)) {
			BELTAVIOSensorAccess.getInstance().stopSensors();
			showRestartDialog(AppHelper.getStringRes(StringResources.could_not_connect_to_sensor));
		}
	}
}
