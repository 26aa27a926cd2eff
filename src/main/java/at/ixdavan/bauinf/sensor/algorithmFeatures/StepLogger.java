/*
 * At each step end, subtracts half of velocityBuffer times headingOffset from the two horizontal
 * accelBuffer entries. When logDrift is set, it also prints one tab-separated line of step state
 * to standard output. Because this class edits accelBuffer, and YawDriftCompensator rotates the
 * same buffer, the order in which these features run changes the result.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public class StepLogger extends AlgorithmFeatureBase {

    public StepLogger() {
        super(null);
    }

    @Override
    public void finishStep(List<double[]> outsamples, List<double[]> samples) {
        //compensate for systematic drift
        variables.accelBuffer[0] += -variables.velocityBuffer[0]* variables.headingOffset/2;
        variables.accelBuffer[1] += -variables.velocityBuffer[1]* variables.headingOffset/2;

        // Needs at least two outsamples; the one at index 1 supplies the time at gpsIndex and the
        // raw values in columns 4 to 9. The arguments map to parameters by position, so, for
        // example, timeOffset receives headingOffset and baroFilterGain receives magDriftY.
        if (variables.logDrift)
            this.logStep(outsamples.get(1)[variables.gpsIndex],variables.stepCount, variables.headingOffset, variables.stepLength,-variables.axisFactors[1],variables.axisFactors[0],-variables.timestep,variables.magnitudeB,variables.heightEstimate,variables.baroHeightDelta,outsamples.get(1)[7],outsamples.get(1)[8],outsamples.get(1)[9],outsamples.get(1)[4],outsamples.get(1)[5],outsamples.get(1)[6],variables.biasUpdateC,variables.biasUpdateA,variables.biasUpdateB,variables.filterStateA,variables.filterStateB,variables.filterStateC,variables.lastYaw,variables.headingLowerLimit,variables.doAbsoluteCorrection,variables.gpsAltitude,variables.magDriftY);
    }


    /**
     * Prints the literal Step and then 27 fields in the order of the concatenation below, not the
     * parameter order. gpsAltitude comes before headingLowerLimit and absoluteCorrection, so
     * columns 24 to 26 are gpsAltitude, headingLowerLimit and the boolean. Doubles use Java's
     * default string form, so a parser must accept exponent notation, Infinity and NaN.
     */
    private void logStep(double time, int stepCount, double timeOffset, double stepLength,
                         double timestep, double stepTimeSwing, double stepTimeStance,
                         double length, double midSwing,
                         double lastTimestep,
                         double yaw,
                         double pitch,
                         double roll,
                         double yawRate,
                         double pitchRate,
                         double rollRate,
                         double gyroBiasZ,
                         double cosLat,
                         double positionEast,
                         double filterStateA,
                         double filterStateB,
                         double filterStateC,
                         double lastYaw,
                         double headingLowerLimit,
                         boolean absoluteCorrection,
                         double gpsAltitude,
                         double baroFilterGain
    ) {
        //log end of step
        System.out.println("Step\t"
                + time + "\t"
                + stepCount + "\t"
                + timeOffset + "\t"
                + stepLength + "\t"
                + timestep + "\t"
                + stepTimeSwing + "\t"
                + stepTimeStance + "\t"
                + length + "\t"
                + midSwing + "\t"
                + lastTimestep + "\t"
                + yaw + "\t"
                + pitch + "\t"
                + roll + "\t"
                + yawRate + "\t"
                + pitchRate + "\t"
                + rollRate + "\t"
                + gyroBiasZ + "\t"
                + cosLat + "\t"
                + positionEast + "\t"
                + filterStateA + "\t"
                + filterStateB + "\t"
                + filterStateC + "\t"
                + lastYaw + "\t"
                + gpsAltitude + "\t"
                + headingLowerLimit + "\t"
                + absoluteCorrection + "\t"
                + baroFilterGain
        );
    }

}
