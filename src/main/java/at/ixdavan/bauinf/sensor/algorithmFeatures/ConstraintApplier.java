/*
 * Applies GPS-derived heading corrections at the end of each step, using zuptFlag and
 * stepDetectedFlag as one-shot latches. The first block solves the rotation parameters scaleX,
 * scaleY, scaleZ and scaleA once, after the walked distance reaches initialAngleGpsDistance. The
 * second block runs whenever stepDetectedFlag is false, which TurnDetector sets after a matching
 * heading check, and sets biasA, biasB, scaleB and scaleC.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public class ConstraintApplier extends AlgorithmFeatureBase {

    public ConstraintApplier() {
        super(null);
    }

    @Override
    public void onStart( List<double[]> outSamples, List<double[]> inSamples ) {
        // With initial GPS angle estimation off, the latch is pre-set, so the one-time block in
        // finishStep never runs.
        if (!variables.gpsInitialAngleEstimation )
            variables.zuptFlag = true;
    }

    @Override
    public void finishStep( List<double[]> outSamples, List<double[]> inSamples ) {
        if ( !variables.gpsDataAvailable ) return;

        if (variables.gpsInitialAngleEstimation && !variables.zuptFlag
                && variables.stepLength >= variables.initialAngleGpsDistance) {
            variables.zuptFlag = true;
            // stepBufferCount counts GPS sample pairs processed by the heading estimator. Zero
            // means gravityVector holds no GPS offset yet.
            if (variables.stepBufferCount!=0) {
                //calculate rotation angle of GPS
                variables.gpsDriftY = variables.gravityVector[0] / Math.hypot(variables.gravityVector[0], variables.gravityVector[1]);
                // gpsDriftY and gpsDriftZ form the unit direction of the GPS offset, and gpsDriftX
                // and sinLat form the unit direction of (lastPitch, -pressureOffset). For example,
                // an offset of (3, 4) gives 0.6 and 0.8. A zero-length vector yields NaN.
                variables.gpsDriftZ = variables.gravityVector[1] / Math.hypot(variables.gravityVector[0], variables.gravityVector[1]);
                variables.sinLat = -variables.pressureOffset / Math.hypot(variables.lastPitch, variables.pressureOffset);
                variables.gpsDriftX = variables.lastPitch / Math.hypot(variables.lastPitch, variables.pressureOffset);

                //calculate rotation matrix and shear - get parameters by solving a set of linear equations
                variables.scaleY = -(variables.gpsDriftZ - variables.gpsDriftX * variables.gpsDriftY / variables.sinLat) / (variables.sinLat + variables.gpsDriftX * variables.gpsDriftX / variables.sinLat);
                // The solved values form a rotation with scaleZ = -scaleY and scaleA = scaleX.
                // Both expressions divide by sinLat, so a sinLat of zero gives infinite or NaN
                // values.
                variables.scaleZ = -variables.scaleY;
                variables.scaleX = (variables.gpsDriftY - variables.gpsDriftX * variables.scaleY) / variables.sinLat;
                variables.scaleA = variables.scaleX;
            }
        }

        if (variables.gpsPermanentAngleEstimation && !variables.stepDetectedFlag) {
            variables.stepDetectedFlag = true;
            if (variables.stepBufferCount!=0) {
                // Applies the permanent correction when asin(cosLat) in degrees reaches
                // minimumHeadingThreshold minus accelBiasZ, or when gpsNorth exceeds
                // maximumAverageAngles. cosLat comes from TurnDetector; a value outside [-1, 1]
                // makes asin NaN, so only the second test can pass.
                if ((Math.abs(Math.toDegrees(Math.asin(variables.cosLat))) >= variables.minimumHeadingThreshold - variables.accelBiasZ) || (variables.gpsNorth > variables.maximumAverageAngles)) {
                    //calculate rotation matrix and shear - get parameters by solving a set of linear equations
                    variables.biasA = variables.cosLat;
                    variables.biasB = -variables.biasA;
                    variables.scaleB = (variables.gpsDriftY - variables.gpsDriftX * variables.biasA) / variables.sinLat;
                    variables.scaleC = variables.scaleB;
                }
            }
        }
    }
}
