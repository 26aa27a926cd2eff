/*
 * Sets up the shared algorithm settings for the MemSense sensor. The constructor points the base
 * class's sample-column index fields at the positions defined by
 * MemSenseWirelessIMUCmd.MEMSENSE_DATA. It turns on zero-velocity updates, selects a
 * north-east-down axis frame and attaches a MemsenseAlgorithmFeatures calibration object. Finally
 * it switches the ALGORITHM_FEATURE flags. Those flags are enum constants, so they are
 * process-wide, and whichever instance is constructed last decides them for everyone.
 */
package at.ixdavan.bauinf.sensor.memsense.algorithmFeatures;

import at.ixdavan.bauinf.sensor.algorithmFeatures.AlgorithmVariables;
import at.ixdavan.bauinf.sensor.algorithmFeatures.AlgorithmVariables.ALGORITHM_FEATURE;
import at.ixdavan.bauinf.sensor.algorithmFeatures.AlgorithmVariables.SensorCoordinateSystem;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.memsense.MemsenseAlgorithmFeatures;
import at.ixdavan.bauinf.utils.Configuration;

public class MemSenseAlgorithmVariables extends AlgorithmVariables {

	/**
	 * Resolved once, when the class loads, from the data positions of the MemSense command enum.
	 */
	public static final int TIME_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.TIME.getDataIndex();
	public static final int ACCX_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCX.getDataIndex();
	public static final int ACCY_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCY.getDataIndex();
	public static final int ACCZ_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCZ.getDataIndex();
	public static final int GYROX_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROX.getDataIndex();
	public static final int GYROY_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROY.getDataIndex();
	public static final int GYROZ_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROZ.getDataIndex();
	public static final int MAGNX_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNX.getDataIndex();
	public static final int MAGNY_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNY.getDataIndex();
	public static final int MAGNZ_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNZ.getDataIndex(); 
	public static final int TEMP_INDEX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.TEMP.getDataIndex();

	public MemSenseAlgorithmVariables(Configuration config) {
		super("memsense.MemSenseIntegration", config);

		// The base class's gpsIndex field is pointed at the time column.
		gpsIndex = TIME_INDEX;

		accelIndexX = ACCX_INDEX;
		accelIndexY = ACCY_INDEX;
		accelIndexZ = ACCZ_INDEX;
		gyroIndexX = GYROX_INDEX;
		gyroIndexY = GYROY_INDEX;
		gyroIndexZ = GYROZ_INDEX;
		magIndexX = MAGNX_INDEX;
		magIndexY = MAGNY_INDEX;
		magIndexZ = MAGNZ_INDEX;
		
		zuptEnabled = true;

		coordinateSystem = AlgorithmVariables.SensorCoordinateSystem.xNORTH_yEAST_zDOWN;
	
		// The calibration object receives this while the constructor is still running, so
		// useSensorInternalAlignment and the feature flags below are not yet set at that moment.
		calibration = new MemsenseAlgorithmFeatures(this, false, config);	
		useSensorInternalAlignment = false;

		// enabled algorithm features
		AlgorithmVariables.ALGORITHM_FEATURE.ZUPTDetection.setToBeUsed(true);
		// Only ZUPT detection, the strapdown Kalman filter and its manual fusion stay enabled;
		// every GPS, barometer, heading and drift feature is off.
		AlgorithmVariables.ALGORITHM_FEATURE.GPSProcessing.setToBeUsed(false);
		AlgorithmVariables.ALGORITHM_FEATURE.BarometerProcessing.setToBeUsed(false);

		AlgorithmVariables.ALGORITHM_FEATURE.GPSStartHeadingCorrection.setToBeUsed(false);
		AlgorithmVariables.ALGORITHM_FEATURE.HeadingCorrection.setToBeUsed(false);
		AlgorithmVariables.ALGORITHM_FEATURE.HorizontalDriftCorrection.setToBeUsed(false);
		AlgorithmVariables.ALGORITHM_FEATURE.VerticalDriftCorrection.setToBeUsed(false);

		AlgorithmVariables.ALGORITHM_FEATURE.KalmanIMUStrapdown.setToBeUsed(true);
		AlgorithmVariables.ALGORITHM_FEATURE.KalmanIMUFusionGPS.setToBeUsed(false);

		AlgorithmVariables.ALGORITHM_FEATURE.ManualIMUFusionIMUStrapdownKalman.setToBeUsed(true);
		AlgorithmVariables.ALGORITHM_FEATURE.ManualIMUFusionGPS.setToBeUsed(false);
	}
}
