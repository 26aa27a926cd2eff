/*
 * Dead-reckons a walking position by finding steps as peaks in column 3 and moving a north/east
 * position by a step length along the heading in column 15. Each integrate call slides the shared
 * window one row at a time. The row at index 1 is a step when it exceeds every look-ahead row,
 * stands out from one of them by more than accelDiffThreshold, and enough time has passed since
 * the last step. Between steps, columns 1 to 3 minus a bias averaged over still periods are
 * integrated twice, and columns 5 and 6 are integrated as well. These sums set the next step's
 * vertical change, backward check and stair handling. Positions are returned only when a step is
 * found.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Integration2Body extends Integration {
    private static final Logger logger3 = Logger.getLogger(Integration2Body.class);
    /**
     * Steps emitted so far. The first step skips velocity differencing and restarts the
     * integrators, and backward detection needs more than two steps.
     */
    private int stepCount;
    /**
     * Rows since the last step or interval reset. It stops counting at nStepVHigh and gates the
     * vertical integration.
     */
    private int samplesSinceStep;
    /**
     * Still rows since the last step. It is reset only when a step is emitted.
     */
    private int stillCount;
    private int stillCountAbove;
    private double posNorth;
    private double posEast;
    private double totalLength;
    private double heading;
    private double stepTime;
    private double timeSinceStep;
    private double stepDx;
    private double stepDy;
    private double stepDz;
    private double vertOffset;
    private double prevVertOffset;
    /**
     * Integral of vertOffset over the gated rows. Its growth compared with the previous step
     * drives the backward-step check.
     */
    private double travelAcc;
    private double prevTravelAcc;
    private double prevHeading = 0.0;
    private double currentHeading = 0.0;
    /**
     * Running second integral of columns 1 to 3. It is differenced at each step to estimate
     * direction and height change.
     */
    private double[] velocity = new double[]{0.0, 0.0, 0.0};
    private double[] prevVelocity = new double[]{0.0, 0.0, 0.0};
    private double[] velocityDelta = new double[]{0.0, 0.0, 0.0};
    private double speedAcc = 0.0;
    /**
     * Running average of columns 1 to 3 over still rows. At a step it is copied to meanBefore once
     * more than 10 still rows were seen, and meanBefore is subtracted as bias during integration.
     */
    private double[] meanAcc = new double[]{0.0, 0.0, 0.0};
    private double[] meanBefore = new double[]{0.0, 0.0, 0.0};
    private boolean moving = false;
    private ArrayList<double[]> debugStates = new ArrayList<double[]>();
    private ArrayList<double[]> debugSamples = new ArrayList<double[]>();
    private double[] lastDebugState = new double[]{0.0, 0.0, 0.0, 0.0};
    public final int sensorPosition;
    public final double accelDiffThreshold;
    public final double timeDiffThreshold, timeDiffThresholdGps;
    public final double mPrecision;
    public final double stepTimeInterval;
    public final double angleInterval;
    public final int lookAhead;
    public final int nStepVLow;
    public final int nStepVHigh;
    public final double checkV;
    public final boolean checkDirection;
    public final boolean ifStairs;
    public double stepHeight;
    public double stairWidth;
    public final double stepLength;
    public final double stepLengthBackward;
    public final double stairRedFactor;
    public final double stairMultFactor;
    public double stockwerkNiveau;
    private double floorHeight;
    private XsensCalibrator filter2;
    private double currentStepLength;
    private double activeThreshold;

    public Integration2Body(Configuration settings) {
        super(settings);
        // Each tuning value comes from the configuration with the default shown. T_DIFF is read
        // twice, so the paused threshold differs (0.5 versus 0.6) only when the key is absent.
        sensorPosition = settings.getInt("SENSOR_POSITION", 3);
        accelDiffThreshold = settings.getDouble("A_DIFF", 3.0);
        timeDiffThreshold = settings.getDouble("T_DIFF", 0.6);
        timeDiffThresholdGps = settings.getDouble("T_DIFF", 0.5);
        mPrecision = settings.getDouble("M_PRECISION", 0.3);
        stepTimeInterval = settings.getDouble("STEP_TIMEINTERVAL", 1.2);
        angleInterval = settings.getDouble("ANGLE_INTERVAL", 2.3);
        lookAhead = settings.getInt("LOOK_AHEAD_FOR_EXTREMAL", 7);
        nStepVLow = settings.getInt("NSTEPV_LOW", 5);
        nStepVHigh = settings.getInt("NSTEPV_HIGH", 30);
        checkV = settings.getDouble("CHECK_V", 0.1);
        checkDirection = settings.getBoolean("CHECK_DIRECTION", false);
        ifStairs = settings.getBoolean("IF_STAIRS", true);
        stepHeight = settings.getDouble("STEP_HEIGHT", 0.15);
        stairWidth = settings.getDouble("STUFEN_BREITE", 0.3);
        stepLength = settings.getDouble("L_STEP", 0.9);
        stepLengthBackward = settings.getDouble("L_STEP_BACKWARD", 0.6);
        stairRedFactor = settings.getDouble("STUFEN_RED_FAKTOR", 0.8);
        stairMultFactor = settings.getDouble("STUFEN_MULT_FAKTOR", 1.2);
        stockwerkNiveau = settings.getDouble("STOCKWERKS_NIVEAU", 0.0);
        // Starts at the same configured level as stockwerkNiveau, then accumulates the vertical
        // displacement of each step.
        floorHeight = settings.getDouble("STOCKWERKS_NIVEAU", 0.0);
        filter2 = new XsensCalibrator(true, settings);

        currentStepLength = stepLength;
        activeThreshold = timeDiffThreshold;
    }

    @Override
    public int getWindowSize() {
        // Index 1 is the candidate peak and indices 2 to lookAhead + 1 are the look-ahead, so with
        // the default of 7 the window holds 9 rows.
        return (lookAhead + 2);
    }

    @Override
    protected XsensCalibrator getFilter() {
        return filter2;
    }

    @Override
    public boolean hasResult() {
        return (filter2.getStartValues() != null);
    }

    @Override
    public void setInitialSamples(ArrayList<double[]> calibrationSamples) {
        // Calibration runs only while no start values are present.
        if (!hasResult()) {
            filter2.calibrate(calibrationSamples);
        }
    }

    @Override
    public boolean usesGps() {
        return false;
    }

    /**
     * locates the extremal points in the accelerations and performs the integration and
     * position calculation on that points
     * @param accelerations the acceleration data in [m/(s^2)]
     * @param originalSamples the samples that are the origin for the giving acceleration data
     * @return a list of all calculated positions
     */
    @Override
    public ArrayList<RawPosition> integrate(List<double[]> accelerations, List<double[]> originalSamples) {
        // initialize "samples" and internal state
        prepareSamples(accelerations, originalSamples);

        ArrayList<RawPosition> result = new ArrayList<RawPosition>();
        while (accelerations.size() > 0) {
            // add the new sample at i+1 and compare it with i=0 (delta)
            shiftSample(accelerations, samples);

            // Time step between the two oldest rows; every integration in this iteration uses it.
            double deltaT = samples.get(1)[0] - samples.get(0)[0];

            // TODO pass in stepping or at least a better description of the step (which sensor, etc.)
            boolean stepping = samples.get(1)[3] > 0;
            // Largest difference between the candidate at index 1 and any look-ahead row checked
            // so far.
            double maxAz = 0.0;

            // principal stepping detection
            for (int offset = 2; (stepping && offset < lookAhead + 2/*window size*/); offset++) {
                // The loop stops at the first larger row ahead, so a step needs index 1 to be the
                // maximum over the whole look-ahead. Example: with accelDiffThreshold 3.0, a
                // candidate of 12 followed by 8, 5 and 7 gives maxAz 7 and passes the height test.
                if (samples.get(offset)[3] > samples.get(1)[3]) {
                    // detected a bigger value further ahead
                    stepping = false;
                }
                maxAz = Math.max(maxAz, Math.abs(samples.get(1)[3] - samples.get(offset)[3]));
            }
            // end of the principal stepping detection
            
            activeThreshold = timeDiffThreshold;
            // While paused, timeDiffThresholdGps sets the minimum stepTime a step needs.
            if (isPaused()) {
                activeThreshold = timeDiffThresholdGps;
            }

            // evaluate step, reset calculations if a step was found
            if (stepping && (maxAz > accelDiffThreshold) && (stepTime > activeThreshold)) {
                // Direction beschleunigung
                if (stepCount > 0) {
                    // velocityDelta is the change of the running integral since the last step or
                    // interval reset. Before the first step it keeps its initial zero values.
                    for (int i = 0; i < 3; i++) {
                        // mit diesen Daten wird die Richtung geschaetzt
                        velocityDelta[i] = velocity[i] - prevVelocity[i];
                    }
                }
                double deltaGPortion = Math.sqrt(velocityDelta[0] * velocityDelta[0] + velocityDelta[1] * velocityDelta[1]);

                // The heading comes from column 15 of the oldest row, and the trig calls below
                // treat it as radians.
                heading = samples.get(0)[15];
                currentHeading = heading;

                // On the first step the integrators restart from zero.
                if (stepCount < 1) {
                    for (int i = 0; i < 3; i++) {
                        velocity[i] = 0.0;
                    }
                    vertOffset = 0.0;
                    prevVertOffset = 0.0;
                    travelAcc = 0.0;
                    prevTravelAcc = 0.0;
                }

                // The bias used for integration is refreshed only when more than 10 still rows
                // occurred since the last step.
                if (stillCountAbove > 0) {
                    for (int i = 0; i < 3; i++) {
                        meanBefore[i] = meanAcc[i];
                    }
                }

                double absVel = Math.abs(velocityDelta[2]);
                currentStepLength = stepLength;

                // A rise of travelAcc since the previous step above checkV marks a backward step,
                // which uses the negative backward length.
                if (checkDirection && (travelAcc - prevTravelAcc) > checkV && (stepCount > 2)) {
                    currentStepLength = -stepLengthBackward;
                }
                if (stepCount > 0) {
                    // Turning shortens the step. A heading change of pi/2 gives |cos(pi/4)| ≈
                    // 0.707, so the default 0.9 m becomes about 0.64 m.
                    currentStepLength *= Math.abs(Math.cos((heading - prevHeading) / 2.0));
                }

                stepDx = Math.cos(currentHeading) * currentStepLength;
                stepDy = Math.sin(currentHeading) * currentStepLength;
                stepDz = 0.0;

                if (ifStairs) {
                    // With defaults, the vertical change must exceed 0.15 * 1.2 = 0.18 to be taken
                    // as the height step.
                    if (absVel > stepHeight * stairMultFactor) {
                        stepDz = velocityDelta[2];
                    }
                }

                // While paused, a stair needs horizontal change below 1.2 * 0.3 = 0.36 and
                // vertical change above 0.8 * 0.15 = 0.12. The stair width then becomes the step
                // length and the height is plus or minus stepHeight. The absVel test keeps the
                // division away from zero.
                if (isPaused() && deltaGPortion < stairMultFactor * stairWidth && absVel > stairRedFactor * stepHeight) {
                    // on stairs use the stair width as step length
                    currentStepLength = stairWidth;
                    stepDx = Math.cos(currentHeading) * currentStepLength;
                    stepDy = Math.sin(currentHeading) * currentStepLength;
                    stepDz = velocityDelta[2] / absVel * stepHeight;
                }

                posNorth += stepDx;
                posEast += stepDy;
                floorHeight += stepDz;
                // Sums signed step lengths, so backward steps reduce it.
                totalLength += currentStepLength;

                ++stepCount;

                // Only sensor positions 1, 2 and 3 add output. Each maps east/north to the second
                // and third RawPosition arguments with different signs, stamped with the oldest
                // row's time. Other values still advance all counters and positions.
                if (sensorPosition == 1) {
                    result.add(new RawPosition(samples.get(0)[0], posEast, -posNorth, floorHeight));
                }
                if (sensorPosition == 2) {
                    result.add(new RawPosition(samples.get(0)[0], -posEast, posNorth, floorHeight));
                }
                if (sensorPosition == 3) {
                    result.add(new RawPosition(samples.get(0)[0], -posEast, -posNorth, floorHeight));
                }

                // After a step, the timers, still statistics and speed integral restart, and the
                // current integral becomes the baseline for the next velocityDelta.
                prevHeading = heading;
                stillCount = 0;
                stillCountAbove = 0;
                speedAcc = 0.0;
                for (int i = 0; i < 3; i++) {
                    prevVelocity[i] = velocity[i];
                }
                timeSinceStep = 0.0;
                stepDx = 0.0;
                stepDy = 0.0;
                stepDz = 0.0;

                prevTravelAcc = travelAcc;
                travelAcc = 0.0;
                samplesSinceStep = 0;
                stepTime = 0.0;

            } else {
                //  KEIN SCHRITT; kritisch: wie lang aktualisieren
                timeSinceStep += deltaT;
                // stepTime counts up to stepTimeInterval. Reaching it triggers the reset branch
                // below, which rebases prevVelocity and restarts stepTime at zero, so a step then
                // again needs activeThreshold seconds of accumulation.
                if (stepTime < stepTimeInterval) {
                    stepTime += deltaT;
                    // A fresh still average starts after each step. The interval reset does not
                    // clear stillCount, so averaging continues across it.
                    if (stillCount == 0) {
                        for (int i = 0; i < 3; i++) {
                            meanAcc[i] = 0.0;
                        }
                    }
                    // Zustand stehen OK
                    if (!(stepCount <= 0)) {
                        moving = false;
                        // A row is still when all of columns 1 to 3 stay within mPrecision
                        // (default 0.3).
                        for (int i = 1; i < 4; i++) {
                            if (Math.abs(samples.get(1)[i]) > mPrecision) {
                                moving = true;
                            }
                        }
                        if (!moving) {
                            stillCount++;
                            if (stillCount > 10) {
                                stillCountAbove++;
                            }
                            for (int i = 0; i < 3/*3 erstmal*/; i++) {
                                // Incremental mean: with values 0.2 then 0.4, the mean goes to
                                // 0.2, then (0.2 * 1 + 0.4) / 2 = 0.3.
                                meanAcc[i] = (meanAcc[i] * (stillCount - 1) + samples.get(1)[i + 1]) / stillCount;

                            }
                        }
                    }
                } else {
                    // Reset - Processing
                    speedAcc = 0.0;
                    for (int i = 0; i < 3; i++) {
                        prevVelocity[i] = velocity[i];
                    }

                    prevTravelAcc = travelAcc;
                    travelAcc = 0.0;
                    samplesSinceStep = 0;
                    stepTime = 0.0;
                }
            }

            // dataWin1 becomes the new previousSample. Its columns 1 to 3 are the trapezoidal
            // integral of columns 1 to 3 minus the still-period bias, carried on from
            // previousSample without a reset at steps.
            double[] dataWin1 = new double[]{samples.get(1)[0], 0.0, 0.0, 0.0};
            double[] dataLog = null;
            if (logger3.isDebugEnabled()) {
                dataLog = new double[dataWin1.length];
                System.arraycopy(dataWin1, 0, dataLog, 0, dataWin1.length);
            }

            for (int i = 1; i < 4; i++) {
                dataWin1[i] = previousSample[i] + ((samples.get(1)[i] + samples.get(0)[i]) / 2.0 - meanBefore[i - 1]) * deltaT;
                // newMid is the midpoint of the old and new first integrals; times deltaT it
                // advances velocity, the second integral.
                double newMid = (dataWin1[i] + previousSample[i]) / 2.0;
                if (logger3.isDebugEnabled()) {
                    // The debug copy integrates separately, starting from lastDebugState.
                    dataLog[i] = lastDebugState[i] + newMid * deltaT;
                }
                velocity[i - 1] += newMid * deltaT;
            }

            if (logger3.isDebugEnabled()) {
                double[] tmp = new double[dataWin1.length];
                System.arraycopy(dataWin1, 0, tmp, 0, dataWin1.length);
                // Both debug lists grow by one row per processed sample while debug logging is on,
                // and this class does not clear them.
                debugStates.add(tmp);
                debugSamples.add(dataLog);
                lastDebugState = dataLog;
            }
            double oldSpeedAcc = speedAcc;
            double tmpAccX = samples.get(1)[6];
            // Trapezoidal integral of column 6 since the last step or interval reset.
            speedAcc = oldSpeedAcc + (samples.get(0)[6] + tmpAccX) * deltaT / 2.0;

            // Schritte verstreichen

            if (samplesSinceStep < nStepVHigh) {
                // With defaults (nStepVLow 5, nStepVHigh 30), vertical integration runs only for
                // rows 6 to 29 after a reset. Column 5 is integrated into vertOffset, and
                // vertOffset again into travelAcc. Once the counter reaches nStepVHigh it stops
                // growing and this block is skipped until the next reset.
                if (samplesSinceStep > nStepVLow) {
                    double oldVertOffset = vertOffset;
                    double tmpAccZ = samples.get(1)[5]; // TODO use multiplier for 2nd filter type
                    vertOffset = oldVertOffset + (samples.get(0)[5] + tmpAccZ) * deltaT / 2.0;
                    travelAcc += (vertOffset + prevVertOffset) * deltaT / 2.0;
                    prevVertOffset = vertOffset;
                }
                samplesSinceStep++;
            }

            // The next row integrates onward from this state.
            previousSample = dataWin1;
        }
        return result;
    }

    public ArrayList<double[]> getDebugStates() {
        return debugStates;
    }

    public ArrayList<double[]> getDebugSamples() {
        return debugSamples;
    }

}
