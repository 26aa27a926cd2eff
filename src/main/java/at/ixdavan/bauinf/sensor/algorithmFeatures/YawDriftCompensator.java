/*
 * Runs when heading correction is on and the walked distance exceeds twice the larger of the two
 * initial distances. It keeps rolling statistics of the drift magDriftY - magDriftZ and takes a
 * yaw rate from the second outsample. If that rate's magnitude exceeds headingLowerLimit, it adds
 * rate times headingOffset to headingRotation and rotates the first two accelBuffer entries by the
 * accumulated angle.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public class YawDriftCompensator extends AlgorithmFeatureBase {

    public YawDriftCompensator() {
        super(null);
    }

    @Override
    public void finishStep( List<double[]> outsamples, List<double[]> samples ) {
        if (!variables.doHeadingCorrection) return;
        if (variables.stepLength > (2*Math.max(variables.initialAngleGpsDistance,variables.initialAngleTestDistance))) {
            //determine average speed
            variables.gpsHeading = variables.gpsHeading + outsamples.get(1)[6];
            // gpsHeading sums column 6 of the second outsample, and gpsSpeed is that sum divided
            // by stepCount. A stepCount of zero gives infinite or NaN values.
            variables.gpsSpeed = variables.gpsHeading / variables.stepCount;

            //estimate drift, which is approximately the difference of both headings
            double yawDrift = variables.magDriftY-variables.magDriftZ;
            shiftIn(variables.yawStackA, variables.yawCalibrationCount, yawDrift);
            variables.biasUpdateA = mean(variables.yawStackA, variables.yawCalibrationCount);
            variables.biasUpdateB = standardDeviation(variables.yawStackA, variables.yawCalibrationCount);

            // Also divides by lastYaw, so a zero there gives infinite or NaN values.
            variables.filterStateA = yawDrift/variables.lastYaw;
            shiftIn(variables.yawStackB, variables.yawCalibrationCount, variables.filterStateA);
            variables.filterStateB = mean(variables.yawStackB, variables.yawCalibrationCount);
            variables.filterStateC = standardDeviation(variables.yawStackB, variables.yawCalibrationCount);

            //magneticHeading difference
            variables.filterStateD = Math.atan2(outsamples.get(1)[variables.magIndexX],outsamples.get(1)[variables.magIndexY]);
            double magneticHeadingDiff = Math.abs(variables.filterStateD-variables.filterStateE);

            //select absolute or relative yaw rate
            if (variables.doAbsoluteCorrection) variables.biasUpdateC = outsamples.get(1)[variables.gyroIndexZ];
            else variables.biasUpdateC = outsamples.get(1)[variables.gyroIndexZ]-variables.gpsSpeed;

            //only correct if yaw rate is above the lower limit for accepted gyro bias/drift
            if (Math.abs(variables.biasUpdateC)>variables.headingLowerLimit) {
                // headingRotation is cumulative, so the rotation below uses the total angle since
                // the start, not only this step's increment. For example, rate 0.02 with
                // headingOffset 0.5 adds 0.01 rad.
                variables.headingRotation = variables.headingRotation + variables.biasUpdateC*variables.headingOffset;

                //rotate horizontal vector in user's frame
                double x = variables.accelBuffer[0] * Math.cos(variables.headingRotation) + variables.accelBuffer[1] * Math.sin(variables.headingRotation);
                double y = -variables.accelBuffer[0] * Math.sin(variables.headingRotation) + variables.accelBuffer[1] * Math.cos(variables.headingRotation);
                variables.accelBuffer[0] = x;
                variables.accelBuffer[1] = y;
            }
        }
    }

}
