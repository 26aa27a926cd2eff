/*
 * Detects steps as rest moments in a look-ahead window and returns the displacement integrated
 * since the previous step, split into evenly timed intermediate positions. For each incoming row
 * it computes a smoothed acceleration magnitude over nullCount rows and a speed projected through
 * the look-ahead rows from the current integrated state. It compares both against thresholds that
 * grow with the largest recent speed and the time since the last step. Between detections, columns
 * 1 to 3 are integrated twice into stepDisplacement. A detection zeroes the first integral in
 * previousSample, emits the displacement and clears it. positionState links each row's integration
 * to the next row's projection.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * implementation of the integration from the 2nd crdiagram update
 */
public class Integration3Foot extends Integration {
    private double horizontalDisp;
    private double offsetX, offsetY, offsetZ;
    private double totalHorizontal;
    /**
     * maxSpeed holds the largest projected speed seen since the last step and shapes the step
     * threshold.
     */
    private double sqSpeed, speed, minSpeed, maxSpeed, firstSpeed;
    private double stepThreshold;
    private double sqMagnitude, magnitude, minMagnitude, firstMagnitude, prevFirstMagnitude;
    /**
     * Time since the last step, or since an overlong step was discarded; it stays around tStepMax
     * at most.
     */
    private double stepTime = 0.0;
    private double distanceAccum = 0.0;
    private int stepCount = 0;
    private int pauseCount = 0;
    private int lastStepCount = 0;
    /**
     * Second integral of columns 1 to 3 since the last step; it is emitted and cleared at a step.
     */
    private double[] stepDisplacement = new double[]{0.0, 0.0, 0.0};

    private double[] velocityDelta = new double[]{0.0, 0.0, 0.0};
    /**
     * Set to the latest first integral after each row, then advanced through the look-ahead rows,
     * so the projected speed starts from the current state.
     */
    private double[] positionState = new double[]{0.0, 0.0, 0.0};

    public final double vPrecision;
    public final double amPrecision;
    public final double tStepMin;
    public final double tStepMax;
    public final double minWeg;
    public final double minInt;
    public final int nullCount;
    public final int lookAheadSamples;
    public final double speedFactorA;
    public final double speedFactorB;
    public final double speedFactorC;
    public final boolean ifStairs;
    public final double stepHeight;
    public final double stairWidth;
    public final double tPrecision;

    private XsensCalibrator filter3;

    public Integration3Foot(Configuration settings) {
        super(settings);
        vPrecision = settings.getDouble("V_PRECISION", 0.3);
        amPrecision = settings.getDouble("AM_PRECISION", 0.5);
        tStepMin = settings.getDouble("T_STEP_MIN", 0.5);
        tStepMax = settings.getDouble("T_STEP_MAX", 2.0);
        minWeg = settings.getDouble("MIN_WEG", 0.3);
        minInt = settings.getDouble("MIN_INT", 0.1);
        nullCount = settings.getInt("ANZ_NULLWERTE", 5);
        lookAheadSamples = settings.getInt("LOOK_AHEAD", 20);
        speedFactorA = settings.getDouble("SPEED_FACTOR_A", 0.06);
        speedFactorB = settings.getDouble("SPEED_FACTOR_B", -0.2);
        speedFactorC = settings.getDouble("SPEED_FACTOR_C", 1.2);
        ifStairs = settings.getBoolean("IF_STAIRS", true);
        stepHeight = settings.getDouble("STEP_HEIGHT", 0.15);
        stairWidth = settings.getDouble("STUFEN_BREITE", 0.3);
        tPrecision = settings.getDouble("T_PRECISION", 0.12);
        filter3 = new XsensCalibrator(true, settings);
    }

    @Override
    public int getWindowSize() {
        // Look-ahead starts plus the nullCount rows each average needs: defaults give 20 + 5 = 25
        // rows, and the highest index read is lookAheadSamples + nullCount - 3.
        return lookAheadSamples + nullCount;
    }

    @Override
    protected XsensCalibrator getFilter() {
        return filter3;
    }

    @Override
    public boolean hasResult() {
        return (filter3.getStartValues() != null);
    }

    @Override
    public void setInitialSamples(ArrayList<double[]> calibrationSamples) {
        if (!hasResult()) {
            filter3.calibrate(calibrationSamples);
        }
    }

    @Override
    public boolean usesGps() {
        return false;
    }

    @Override
    public ArrayList<RawPosition> integrate(List<double[]> accelerations, List<double[]> originalSamples) {
        // initialize "samples" and internal state
        ArrayList<double[]> dataWin1List = prepareSamples(accelerations, originalSamples);

        ArrayList<RawPosition> result = new ArrayList<RawPosition>();
        while (accelerations.size() > 0) {
            // add the new sample at i+1 and compare it with i=0 (delta)
            shiftSample(accelerations, samples);
            // Time step between the two oldest rows, used for this row's integration.
            double deltaT = samples.get(1)[0] - samples.get(0)[0];
            // START SchrittDetektion

            minMagnitude = 10E9; // mediumBig
            minSpeed = 10E9; // mediumBig
            // Keeps the previous row's first magnitude, which the first step condition needs to
            // show a falling magnitude.
            prevFirstMagnitude = firstMagnitude;
            // For each look-ahead start k, the average of columns 1 to 3 over nullCount rows gives
            // a smoothed magnitude, while positionState is integrated forward one row to project
            // the speed.
            for (int k = 0; k < lookAheadSamples - 1; k++) {
                double[] sTemp = {0.0, 0.0, 0.0};
                for (int i = k; i < nullCount + k; i++) {
                    for (int a = 0; a < 3; a++) {
                        sTemp[a] += samples.get(i)[a + 1] / nullCount; // TODO filter type
                    }
                }
                sqMagnitude = sTemp[0] * sTemp[0] + sTemp[1] * sTemp[1] + sTemp[2] * sTemp[2];
                magnitude = Math.sqrt(sqMagnitude);
                minMagnitude = Math.min(minMagnitude, magnitude);

                for (int a = 1; a < 4; a++) {
                    double h = samples.get(k + 1)[0] - samples.get(k)[0];
                    double interm = (samples.get(k + 1)[a] + samples.get(k)[a]) / 2.0;
                    positionState[a - 1] += h * interm;
                }
                sqSpeed = positionState[0] * positionState[0] + positionState[1] * positionState[1] + positionState[2] * positionState[2];
                speed = Math.sqrt(sqSpeed);
                minSpeed = Math.min(minSpeed, speed);

                if (k == 0) {
                    firstMagnitude = magnitude;
                    firstSpeed = speed;
                    // maxSpeed takes only the k = 0 speed, so it tracks the current projected
                    // speed across rows until a step resets it.
                    maxSpeed = Math.max(maxSpeed, speed);
                }
            }
            // Cubic threshold in maxSpeed: with defaults, maxSpeed 1.0 gives 0.06 - 0.2 + 1.2 =
            // 1.06, and maxSpeed 0 gives 1.2.
            stepThreshold = speedFactorA * Math.pow(maxSpeed, 3) + speedFactorB * maxSpeed + speedFactorC;

            double tForThres = stepTime;
            // Before the first step the thresholds do not grow with time.
            if (stepCount == 0) {
                tForThres = 0.0;
            }

            // With threshold 1.06 and stepTime 0.5, vThres = 0.3 * 1.06 * 1.5 ≈ 0.477 and aThres =
            // 0.5 * 1.06 * 1.5 = 0.795.
            double vThres = vPrecision * stepThreshold * (1 + tForThres);
            double aThres = amPrecision * stepThreshold * (1 + tForThres);

            // The first case needs the current smoothed magnitude to be the look-ahead minimum and
            // falling, with speed low and close to the minimum speed. The second needs the current
            // speed to be the minimum, with low magnitude and a low column 3 at index 1. The
            // equalities hold when the k = 0 value itself was the minimum.
            if ((firstMagnitude == minMagnitude && firstSpeed < vThres &&
                    Math.abs(firstSpeed - minSpeed) < vPrecision * stepThreshold &&
                    prevFirstMagnitude > firstMagnitude) ||
                    (firstSpeed == minSpeed && firstMagnitude < aThres &&
                            Math.abs(samples.get(1)[3]) < amPrecision * aThres)) {
                // Ergebnis und Reaktion des Integrationsverfahens

                for (int a = 1; a < 4; a++) {
                    // Zeroing the first integral in place makes the integration below restart from
                    // rest.
                    previousSample[a] = 0.0;
                }

                maxSpeed = 0.0; // reset

                double heading = samples.get(1)[15];
                horizontalDisp = Math.sqrt(Math.pow(stepDisplacement[0], 2) + Math.pow(stepDisplacement[1], 2));
                // Below tPrecision, or with stairs off, no height change is kept. Otherwise the
                // height snaps to twice stepHeight in the measured direction, 0.3 m with defaults.
                double absZ = Math.abs(stepDisplacement[2]);

                // prevent up/down
                if (!ifStairs || (absZ < tPrecision)) {
                    stepDisplacement[2] = 0.0;
                } else {
                    stepDisplacement[2] = stepDisplacement[2] / absZ * 2.0 * stepHeight;
                }
                totalHorizontal += horizontalDisp;

                lastStepCount = stepCount;
                stepCount += 1;

                // DRAW-processing
                int dl = (int) Math.max(1, stepTime / minInt);
                double dt = stepTime / dl;
                double timestamp = samples.get(1)[0] - stepTime;
                double dxDrawn = stepDisplacement[0] / dl;
                double dyDrawn = stepDisplacement[1] / dl;
                double dzDrawn = stepDisplacement[2] / dl;
                for (int a = 0; a < dl; a++) {
                    offsetX += dxDrawn;
                    offsetY += dyDrawn;
                    offsetZ += dzDrawn;
                    timestamp += dt;

                    // Output axes: the second argument is -offsetY, the third offsetX, the fourth
                    // the height.
                    result.add(new RawPosition(timestamp, -offsetY, offsetX, offsetZ));
                }

                // reset after step detected
                for (int a = 0; a < 3; a++) {
                    stepDisplacement[a] = 0.0;
                }
                stepTime = 0.0;
                distanceAccum = 0.0;
            } else {
                // Without a step, time accumulates up to tStepMax. Past it, the partial
                // displacement is discarded and timing restarts, while the first integral in
                // previousSample is kept.
                if (stepTime < tStepMax) {
                    stepTime += deltaT;
                } else {
                    // NegativInitialisierung aktueller Schritt
                    for (int a = 0; a < 3; a++) {
                        stepDisplacement[a] = 0.0;
                    }
                    stepTime = 0.0;
                }
            }

            // START Integrationsverfahren
            double[] firstData = new double[]{samples.get(1)[0], 0.0, 0.0, 0.0};
            for (int a = 1; a < 4; a++) { // Für alle Integrierten Richtungen
                // firstData columns 1 to 3 are the trapezoidal integral of columns 1 to 3 carried
                // on from previousSample; they also seed positionState for the next projection.
                firstData[a] = (samples.get(1)[a] + samples.get(0)[a]) / 2.0 * deltaT + previousSample[a]; // TODO filter type
                positionState[a - 1] = firstData[a];
                double interm = (firstData[a] + previousSample[a]) / 2.0;// TODO filter type
                // The mean of the old and new first integrals times deltaT is the second-integral
                // increment added to stepDisplacement.
                velocityDelta[a - 1] = deltaT * interm;
                stepDisplacement[a - 1] += velocityDelta[a - 1];
            }
            double velTot = Math.sqrt(velocityDelta[0] * velocityDelta[0] + velocityDelta[1] * velocityDelta[1] + velocityDelta[2] * velocityDelta[2]);
            // Sums the length of each increment and is cleared at each step.
            distanceAccum += velTot;

            // MODIFIZIERUNG DER DATEN FÜR ZUKÜNFTIGE ITERATIONEN
            dataWin1List.add(firstData);
            // The next row integrates from this array, and a step zeroes it in place.
            previousSample = firstData;
        }
        return result;
    }
}
