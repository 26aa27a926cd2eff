/*
 * Configures CalibrationBase for the Memsense sample layout. The constructor picks the channels
 * used for calibration (acceleration and gyro, not time or magnetometer) and for trend tracking
 * (every channel except time). It also sets the sample-count limits and seeds the cached values.
 * Both matrix methods return null, so this class supplies no matrices of its own.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.algorithmFeatures.AlgorithmVariables;
import at.ixdavan.bauinf.sensor.algorithmFeatures.CalibrationBase;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd.MEMSENSE_DATA;
import at.ixdavan.bauinf.sensor.memsense.algorithmFeatures.MemSenseAlgorithmVariables;
import at.ixdavan.bauinf.utils.Configuration;

public class MemsenseAlgorithmFeatures extends CalibrationBase {

    public MemsenseAlgorithmFeatures(AlgorithmVariables variables, boolean computeYaw, Configuration config) {
        super(variables, computeYaw, config);

        // Both masks are sized by MEMSENSE_DATA.count() so they line up index for index with a
        // sample array; each named index must be below that count.
        calibrationMask = new boolean[MEMSENSE_DATA.count()];
        calibrationMask[MemSenseAlgorithmVariables.TIME_INDEX] = false;
        calibrationMask[MemSenseAlgorithmVariables.ACCX_INDEX] = true;
        calibrationMask[MemSenseAlgorithmVariables.ACCY_INDEX] = true;
        calibrationMask[MemSenseAlgorithmVariables.ACCZ_INDEX] = true;
        calibrationMask[MemSenseAlgorithmVariables.GYROX_INDEX] = true;
        calibrationMask[MemSenseAlgorithmVariables.GYROY_INDEX] = true;
        calibrationMask[MemSenseAlgorithmVariables.GYROZ_INDEX] = true;
        calibrationMask[MemSenseAlgorithmVariables.MAGNX_INDEX] = false;
        calibrationMask[MemSenseAlgorithmVariables.MAGNY_INDEX] = false;
        calibrationMask[MemSenseAlgorithmVariables.MAGNZ_INDEX] = false;

        // A sample offset of zero means no leading samples are skipped by the base class before
        // masking.
        sampleOffset = 0;
        trendMask = new boolean[MEMSENSE_DATA.count()];
        trendMask[MemSenseAlgorithmVariables.TIME_INDEX] = false;
        trendMask[MemSenseAlgorithmVariables.ACCX_INDEX] = true;
        trendMask[MemSenseAlgorithmVariables.ACCY_INDEX] = true;
        trendMask[MemSenseAlgorithmVariables.ACCZ_INDEX] = true;
        trendMask[MemSenseAlgorithmVariables.GYROX_INDEX] = true;
        trendMask[MemSenseAlgorithmVariables.GYROY_INDEX] = true;
        trendMask[MemSenseAlgorithmVariables.GYROZ_INDEX] = true;
        trendMask[MemSenseAlgorithmVariables.MAGNX_INDEX] = true;
        trendMask[MemSenseAlgorithmVariables.MAGNY_INDEX] = true;
        trendMask[MemSenseAlgorithmVariables.MAGNZ_INDEX] = true;

        // The calibration minimum is derived from the clean-sample minimum: 80 * 2 = 160 samples,
        // with at most 500.
        MIN_CLEAN_SAMPLES = 80;
        MIN_CALIB_SAMPLES = MIN_CLEAN_SAMPLES * 2;
        MAX_CALIB_SAMPLES = 500;


        // cachedValues has one slot per mask entry; positions 1 to 6 start at 10 and every other
        // position keeps Java's default of 0.
        cachedValues = new double[calibrationMask.length];
        cachedValues[4] = cachedValues[5] = cachedValues[6] = 10;
        cachedValues[1] = cachedValues[2] = cachedValues[3] = 10;
    }

    @Override
    public double[][] computeMatrices(double[] sample) {
        return null;
    }

    @Override
    public double[][] getCalibrationMatrices() {
        return null;
    }

}
