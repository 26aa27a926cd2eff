/*
 * Once GPS data exists and the walked distance exceeds twice initialAngleGpsDistance, compares the
 * step's IMU displacement with the GPS displacement since the previous call. It keeps running
 * histories of the angle difference and of a curvature value. It then either snaps the IMU
 * position onto GPS or estimates a new GPS rotation. gravityVector is read as the GPS position.
 * gpsNorth, cosLat and stepDetectedFlag feed ConstraintApplier. accelBiasX and accelBiasY hold the
 * previous GPS position between calls.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public class TurnDetector extends AlgorithmFeatureBase {

    public TurnDetector() {
        super(null);
    }

    @Override
    public void finishStep( List<double[]> outsamples, List<double[]> samples ) {

        if (!variables.gpsDataAvailable || variables.stepBufferCount==0) return;
        if (!(variables.stepLength>(2*variables.initialAngleGpsDistance))) return;


        //compute current step curvature (algorithm depending) and GPS curvature
        variables.gyroBiasY = Math.atan2(variables.magnitudeB-variables.headingRate,variables.pitchRate-variables.timestep);
        variables.velocityNorth = Math.hypot(variables.magnitudeB-variables.headingRate,variables.pitchRate-variables.timestep);
        variables.gyroBiasX = Math.atan2(variables.gravityVector[1]-variables.accelBiasY,variables.gravityVector[0]-variables.accelBiasX);
        variables.velocityEast = Math.hypot(variables.gravityVector[1]-variables.accelBiasY,variables.gravityVector[0]-variables.accelBiasX);
        // The angle difference is folded into [0, π]. For example, directions 3.0 and -3.0 give
        // 6.0, which becomes 2π - 6.0 ≈ 0.283.
        variables.gyroBiasZ = Math.abs(variables.gyroBiasY-variables.gyroBiasX);
        if (variables.gyroBiasZ>Math.PI)
            variables.gyroBiasZ = 2*Math.PI-variables.gyroBiasZ;
        variables.velocityUp = Math.abs(variables.velocityNorth-variables.velocityEast);

        // Measures the distance between the GPS position and the IMU position (-timestep,
        // magnitudeB). For example, gravityVector (2, 5), timestep 1 and magnitudeB 1 give (3, 4)
        // and a distance of 5.
        variables.positionNorth=(variables.gravityVector[0]+variables.timestep);
        variables.positionUp=(variables.gravityVector[1]-variables.magnitudeB);
        variables.accelBiasZ = Math.hypot(variables.positionNorth,variables.positionUp);

        // Divides by lastYaw, so a zero there gives infinite or NaN values.
        variables.roll = (variables.accelBiasZ-variables.magDriftX)/variables.lastYaw;
        variables.yaw = (variables.roll-variables.pitch)/variables.lastYaw;

        // Stores this step's IMU and GPS positions as one history row.
        variables.quaternion[0]=(variables.magnitudeB);
        variables.quaternion[1]=(variables.timestep);
        variables.quaternion[2]=(variables.gravityVector[0]);
        variables.quaternion[3]=(variables.gravityVector[1]);

        variables.barometerCount = variables.barometerCount+1;
        // The branch below reads rows 0 and angleCalibrationCount-1 of this history as the two
        // ends of a segment.
        shiftInRow(variables.angleHistoryMatrix,variables.angleCalibrationCount, variables.quaternion);

        //compute statistics
        shiftIn(variables.angleHistoryA, variables.angleCalibrationCount,variables.gyroBiasZ);
        // gpsNorth averages over a window of 3, while the other statistics use
        // angleCalibrationCount.
        variables.gpsNorth = mean(variables.angleHistoryA,3);
        variables.positionEast = standardDeviation(variables.angleHistoryA,variables.angleCalibrationCount);

        shiftIn(variables.angleHistoryB, variables.angleCalibrationCount, variables.yaw);
        variables.gpsEast = mean(variables.angleHistoryB,variables.angleCalibrationCount);


        //compute threshold values, starting with exact meaning by uncertainty, decrease confidence if noise gets too large
        variables.accelNorm = variables.gpsQualityParameter;
        // Each confidence factor scales linearly from gpsQualityParameter at zero up to 1 at its
        // threshold, and stays 1 above it. For example, quality 0.2 and deviation 0.5 with
        // threshold 1 give 0.2 + 0.8 × 0.5 = 0.6.
        if (variables.positionEast<=variables.standardDeviationThreshold)
            variables.zuptThreshold = variables.accelNorm+(1-variables.accelNorm)*variables.positionEast/variables.standardDeviationThreshold;
        else variables.zuptThreshold = 1;

        //decrease confidence in case of curvature
        if (Math.abs(variables.gpsEast)<=variables.curvatureThresholdForGps)
            variables.zuptVariance = variables.accelNorm+(1-variables.accelNorm)*Math.abs(variables.gpsEast)/variables.curvatureThresholdForGps;
        else variables.zuptVariance = 1;

        //set current position as new tracking base
        variables.accelBiasX = variables.gravityVector[0];
        // The base must be replaced only after the GPS direction above has used the old one.
        variables.accelBiasY = variables.gravityVector[1];

        //count consecutive steps matching in angle and length
        if ((variables.gyroBiasZ <= variables.angleMatchingImuGps) && (variables.velocityUp < variables.stepLengthThresholdForGps)) {
            // Counts consecutive steps where both angle and length agree; any mismatch resets the
            // count to zero.
            variables.zuptCount = variables.zuptCount+1;
        }
        else
            variables.zuptCount = 0;

        //compute catch radius, start with minimum, increase up to maximum catch radius for GPS position drift
        variables.lastAltitude = variables.zuptCount;
        // The catch radius grows by catchRadiusForGps per matching step, up to maximumCatchForGps.
        // For example, 0.5 per step with a maximum of 2 gives 1.5 after 3 steps.
        variables.rollRate = Math.min(variables.maximumCatchForGps,variables.catchRadiusForGps*variables.lastAltitude);

        if (variables.gpsPositionCatching && variables.gyroBiasZ <=variables.angleMatchingImuGps && variables.accelBiasZ <=variables.rollRate) {
            // The snap sets the IMU position equal to the GPS position, so the distance computed
            // above would be zero. lastPitch and pressureOffset are then mapped through the scale
            // parameters solved in ConstraintApplier.
            variables.zuptCount=0;
            variables.magnitudeB = variables.gravityVector[1];
            variables.timestep=-variables.gravityVector[0];
            variables.lastPitch = variables.scaleX*variables.magnitudeB+variables.scaleZ*variables.timestep;
            variables.pressureOffset = variables.scaleY*variables.magnitudeB+variables.scaleA*variables.timestep;
        }

        else if (variables.gpsPermanentAngleEstimation && Math.abs(variables.gpsEast)<=variables.curvatureThresholdForGps && variables.barometerCount>=variables.angleCalibrationCount && variables.accelBiasZ <variables.maximumCatchForGps*variables.zuptThreshold*variables.zuptVariance && variables.positionEast <variables.standardDeviationThreshold && variables.gpsNorth <variables.maximumAverageAngles && variables.gpsNorth >variables.minimumAverageAngles) {
            //reset quality variables
            variables.zuptCount=0;
            // This branch needs a full window (barometerCount at least angleCalibrationCount), low
            // curvature and noise, and an average angle between its limits. Resetting both
            // counters makes the next estimate wait for a fresh window.
            variables.barometerCount=0;
            variables.magnitudeB = variables.gravityVector[1];
            variables.timestep=-variables.gravityVector[0];
            variables.lastPitch = variables.scaleX*variables.magnitudeB+variables.scaleZ*variables.timestep;
            variables.pressureOffset = variables.scaleY*variables.magnitudeB+variables.scaleA*variables.timestep;

            //get GPS positions from FIFO
            variables.stepTimeLeft = variables.angleHistoryMatrix[variables.angleCalibrationCount-1][0];
            variables.stepTimeRight = variables.angleHistoryMatrix[variables.angleCalibrationCount-1][1];
            variables.gpsLatOffset = variables.angleHistoryMatrix[variables.angleCalibrationCount-1][2];
            variables.gpsLonOffset = variables.angleHistoryMatrix[variables.angleCalibrationCount-1][3];

            variables.swingTime = variables.angleHistoryMatrix[0][0];
            variables.stanceTime = variables.angleHistoryMatrix[0][1];

            //calculate rotation angle of GPS
            variables.gpsDriftY = (variables.gravityVector[0]-variables.gpsLatOffset)/Math.hypot(variables.gravityVector[0]-variables.gpsLatOffset,variables.gravityVector[1]-variables.gpsLonOffset);
            variables.gpsDriftZ = (variables.gravityVector[1]-variables.gpsLonOffset)/Math.hypot(variables.gravityVector[0]-variables.gpsLatOffset,variables.gravityVector[1]-variables.gpsLonOffset);
            variables.sinLat = (variables.stepTimeRight-variables.stanceTime)/Math.hypot((variables.swingTime-variables.stepTimeLeft),(variables.stepTimeRight-variables.stanceTime));
            variables.gpsDriftX = (variables.swingTime- variables.stepTimeLeft)/Math.hypot((variables.swingTime-variables.stepTimeLeft),(variables.stepTimeRight-variables.stanceTime));

            //calculate rotation matrix and shear - get parameters by solving a set of linear equations
            variables.cosLat = -(variables.gpsDriftZ-variables.gpsDriftX*variables.gpsDriftY/ variables.sinLat)/(variables.sinLat+variables.gpsDriftX* variables.gpsDriftX/ variables.sinLat);

            //check condition for permanent heading correction
            if (Math.abs(variables.cosLat-variables.scaleY)-variables.gyroBiasZ<variables.maximumHeadingDifferenceThreshold) {
                // Clearing the flag lets ConstraintApplier apply the permanent correction on its
                // next finishStep.
                variables.stepDetectedFlag = false;
            }
        }
    }
}
