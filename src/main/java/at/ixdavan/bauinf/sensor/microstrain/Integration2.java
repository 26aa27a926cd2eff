/*
 * Estimates a walking path from timestamped sample rows by detecting steps as sharp minima in
 * column 3. At each step it adds a fixed stride along the current column 4 angle to a 2-D
 * position, and stair steps also shift a storey offset. Between steps it integrates columns 1 to 3
 * twice with the trapezoidal rule, minus a learned resting offset. It also integrates columns 5
 * and 6 and folds leftover displacement into a bias averaged over three contributions. Each
 * detected step emits one row of time, x, y and the negated storey offset.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Integration2 extends Integration {

    private static final Logger LOG4 = Logger.getLogger(Integration2.class);

    /**
     * Selects the output orientation: 1 negates y, 2 keeps x and y, 3 negates both, and any other
     * value emits no row although the position still advances.
     */
    public final int sensorPosition;

    /** Threshold for step detection */
    public final double accelDiff;
    /** Minimum step durations and motion threshold */
    public final double tDiff, tDiffLow, precision;
    /** Maximal step duration for integration */
    public final double stepTimeInterval;
    /** Maximal curve during integration */
    public final double angleInterval;
    /**Schrittlaenge*/
    public final double stepLength, stepLengthBackward, stairReduction, stairMultiplier;
    /** Get height of step */
    public double stepHeight;
    /** Width of one stair */
    public double stairWidth;
    /** Number of samples for searching maxima */
    public final int lookAhead;
    /** Minimum ramp time for additional distance covered */
    public final int nstepLow;
    /** Maximum ramp time for additional distance covered */
    public final int nstepHigh;
    /** Threshold on the distance difference for detecting backward steps */
    public final double checkV;
    /** Flag for enabling probing the walkin direction */
    public final boolean checkDirection;
    /** Flag for stair-mode */
    public final boolean ifStairs;
    /** Height of one floor level */
    public double storeyLevel;
    /**
     * Starts at the configured floor level and gathers the vertical component of each stair step.
     */
    private double storeyOffset;

    /** Step length of last step taken */
    private double currentStepLength;
    private double currentThreshold;


    /** Phase of bias calculation */
    private int phase = 0;
    /** Integral of sample column 6 since the last reset */
    private double heightSum = 0;
    /** Current position and velocity estimates */
    private double posX, posY, vertVel, prevVertVel;
    /** Additional distance covered while ramping */
    private double distance, prevDistance;

    /**
     * Second integral of columns 1 to 3 since the last step or timeout: each sample's trapezoidal
     * result p is integrated again into it.
     */
    private double[] velocity = new double[]{0, 0, 0};
    private double[] velocityAcc = new double[]{0, 0, 0};
    private double[] prevVelocity = new double[]{0, 0, 0};
    private double[] bias = new double[]{0, 0, 0};
    /**
     * restOffset is a running mean of columns 1 to 3 over still samples. prevRestOffset takes its
     * value at a step that follows a quiet phase and is subtracted during integration.
     */
    private double[] restOffset = new double[]{0, 0, 0};
    private double[] prevRestOffset = new double[]{0, 0, 0};

    private double prevAngle = 0;

    /**
     * Sum of column 4 between steps; at a step it is replaced by the candidate's column 4, which
     * sets the stride direction, and is then saved in prevAngle.
     */
    private double angleAccum;
    private double horizDist = 0;
    private double heading = 0;

    /**
     * stillCount counts still samples since the last step; quietCount counts those beyond the
     * tenth and gates the hand-over of restOffset.
     */
    private int stillCount, quietCount;

    private double stepTime, elapsedTime;

    /** x, y and z step-lenghts */
    private double stepX, stepY, stepZ;
    /** Number of steps taken */
    private int stepCount;
    /** Total step length */
    private double totalStride;
    /** Counters and stuff */
    private int windowIndex, sampleCount;
    /** Flag for moving/standstill */
    private boolean moving = false;

    private Calibration accelRange = new Calibration(2);

    /**
     * Grow by one entry per sample only while debug logging is enabled; the getters return these
     * same lists.
     */
    private ArrayList<double[]> debugSamples = new ArrayList<>();
    private ArrayList<double[]> debugResults = new ArrayList<>();
    private double[] debugLast = new double[]{0, 0, 0, 0};


    public Integration2(Configuration settings) {
        super(settings);
        this.sensorPosition = settings.getInt("SENSOR_POSITION", 2);
        this.accelDiff = settings.getDouble("A_DIFF", 3);
        this.tDiff = settings.getDouble("T_DIFF", 0.6);
        this.tDiffLow = settings.getDouble("T_DIFF", 0.5);
        this.precision = settings.getDouble("M_PRECISION", 0.3);
        this.stepTimeInterval = settings.getDouble("STEP_TIMEINTERVAL", 1.2);
        this.angleInterval = settings.getDouble("ANGLE_INTERVAL", 2.3);
        this.lookAhead = settings.getInt("LOOK_AHEAD_FOR_EXTREMAL", 7);
        this.nstepLow = settings.getInt("NSTEPV_LOW", 5);
        this.nstepHigh = settings.getInt("NSTEPV_HIGH", 30);
        this.checkV = settings.getDouble("CHECK_V", 0.1);
        this.checkDirection = settings.getBoolean("CHECK_DIRECTION", false);
        this.ifStairs = settings.getBoolean("IF_STAIRS", false);
        this.stepHeight = settings.getDouble("STEP_HEIGHT", 0.15);
        this.stairWidth = settings.getDouble("STUFEN_BREITE", 0.3);
        this.stepLength = settings.getDouble("L_STEP", 0.9);
        this.stepLengthBackward = settings.getDouble("L_STEP_BACKWARD", 0.6);
        this.stairReduction = settings.getDouble("STUFEN_RED_FAKTOR", 0.66);
        this.stairMultiplier = settings.getDouble("STUFEN_MULT_FAKTOR", 1.2);
        this.storeyLevel = settings.getDouble("STOCKWERKS_NIVEAU", 0);
        this.storeyOffset = settings.getDouble("STOCKWERKS_NIVEAU", 0);

        currentStepLength = this.stepLength;
        currentThreshold = tDiff;
    }

    @Override
    protected Calibration getAccelRange() {
        return accelRange;
    }

    @Override
    public int getWindowSize() {
        // Index 0 is the previous sample, 1 the step candidate, and 2 through lookAhead + 1 the
        // samples ahead; the default lookAhead of 7 gives a window of 9.
        return lookAhead + 2;
    }

    @Override
    public ArrayList<double[]> integrate(ArrayList<double[]> inputSamples) {

        prepareSamples(inputSamples);

        ArrayList<double[]> outputQ = new ArrayList<>();

        while (inputSamples.size() > 0) {
            shiftSample(inputSamples);

            double h = samples.get(1)[0] - samples.get(0)[0];

            // Check for detected step
            boolean found = samples.get(1)[3] < 0;
            // A step candidate needs a negative column 3 that no sample ahead undercuts, and delta
            // is its largest gap to them. For example, -5 followed by values up to -1 gives delta
            // 4, which beats the default accelDiff of 3.
            double delta = 0;
            for(int i=2; i < lookAhead + 2 && found; i++) {
                found = samples.get(i)[3] < samples.get(1)[3] ? false : found;
                delta = Math.max(delta, Math.abs(samples.get(1)[3] - samples.get(i)[3]));
            }
            // Besides a deep minimum, a step needs stepTime above this gate, which is tDiff
            // normally and tDiffLow while initialized is set.
            currentThreshold = tDiff;
            if(isInitialized()) {
                currentThreshold = tDiffLow;
            }

            // Detect beginning of integration phase
            if(found && delta > accelDiff && stepTime > currentThreshold) {

                // Scale integrated x-y-angles for averaging, switch state to displacement
                angleAccum /= sampleCount;

                // Backup velocity, correct for bias
                for(int i=0; i < 3; i++) {
                    // velocity is backed up, then the bias rate scaled by stepTime is removed; for
                    // example, a bias of 0.1 over a stepTime of 0.8 removes 0.08.
                    prevVelocity[i] = velocity[i];
                    velocity[i] -= bias[i] * stepTime;
                }

                horizDist = Math.sqrt(Math.pow(velocity[0], 2) + Math.pow(velocity[1], 2));
                if (horizDist > 0) {
                    heading = Math.atan2(velocity[1]/horizDist, velocity[0]/horizDist);
                }

                angleAccum = samples.get(1)[4];

                // On the first step all integrated quantities restart at zero, so hVel is 0 and
                // the level branch is taken as long as stairReduction times stepHeight is
                // positive.
                if(stepCount < 1) {
                    for(int i=0; i < 3; i++) {
                        velocity[i] = 0;
                    }
                    vertVel = 0;
                    prevVertVel = 0;
                    distance = 0;
                    prevDistance = 0;
                }

                // Update resting biases
                if(quietCount > 0) {
                    // Only a step after more than ten still samples adopts the learned resting
                    // offset for the integration that follows.
                    for(int i=0; i < 3; i++) {
                        prevRestOffset[i] = restOffset[i];
                    }
                }


                // Integrate x and y coordinates of one step
                double hVel = Math.abs(velocity[2]);
                // Parsed as (!ifStairs && !isInitialized()) || below the threshold. The step is
                // level unless stair mode or initialized is on and |velocity[2]| reaches
                // stairReduction times stepHeight, which is 0.099 with defaults.
                if(!ifStairs && !isInitialized() || hVel < stairReduction * stepHeight) {
                    currentStepLength = stepLength;
                    // From the fourth step on, a ramp distance that grew by more than checkV over
                    // the previous one turns the stride into a backward step.
                    if(checkDirection && distance - prevDistance > checkV && stepCount > 2) {
                        currentStepLength = -stepLengthBackward;
                    }
                    if(stepCount > 0) {
                        // A turn shortens the stride: a 90-degree change from prevAngle gives
                        // |cos(pi/4)|, about 0.707, so the default 0.9 becomes about 0.64.
                        currentStepLength *= Math.abs(Math.cos((angleAccum - prevAngle) / 2));
                    }
                    stepX = Math.cos(angleAccum) * currentStepLength;
                    stepY = Math.sin(angleAccum) * currentStepLength;
                    stepZ = 0;
                } else {
                    // Stair steps use stairWidth horizontally and one stepHeight vertically,
                    // signed by velocity[2]; hVel is non-zero here whenever the threshold is
                    // positive.
                    currentStepLength = stairWidth;
                    stepX = Math.cos(angleAccum) * currentStepLength;
                    stepY = Math.sin(angleAccum) * currentStepLength;
                    stepZ = velocity[2] / hVel * stepHeight;
                }

                // Add to total coordinates
                posX += stepX;
                posY += stepY;
                storeyOffset += stepZ;
                totalStride += currentStepLength;
                stepCount++;

                if(sensorPosition == 1) {
                    outputQ.add(new double[]{samples.get(0)[0], posX, -posY, -storeyOffset});
                }
                if(sensorPosition == 2) {
                    outputQ.add(new double[]{samples.get(0)[0], posX, posY, -storeyOffset});
                }
                if(sensorPosition == 3) {
                    outputQ.add(new double[]{samples.get(0)[0], -posX, -posY, -storeyOffset});
                }

                // Reset variables to new initial values
                prevAngle = angleAccum;
                angleAccum = 0;
                sampleCount = 0;
                stillCount = 0;
                quietCount = 0;
                heightSum = 0;
                // Update averaged bias
                if(phase == 3) {
                    // phase counts contributions to velocityAcc; once three are in, bias becomes
                    // their mean and counting restarts, so phase runs 1, 2, 3, then averages and
                    // returns to 1.
                    for(int i=0; i < 3; i++) {
                        bias[i] = velocityAcc[i] / phase;
                        velocityAcc[i] = 0;
                    }
                    phase = 0;
                }
                phase++;
                // The displacement left after subtracting the assumed stride, divided by stepTime,
                // becomes this step's drift rate; stepTime exceeds the gate here, so it is
                // non-zero.
                velocityAcc[0] += (velocity[0] - stepX) / stepTime;
                velocityAcc[1] += (velocity[1] - stepY) / stepTime;
                velocityAcc[2] += (velocity[2] - stepZ) / stepTime;
                for(int i=0; i < 3; i++) {
                    velocity[i] = 0.0;
                }
                elapsedTime = 0;
                stepX = 0;
                stepY = 0;
                stepZ = 0;
                prevDistance = distance;
                distance = 0;
                windowIndex = 0;
                stepTime = 0;

            } else {
                elapsedTime += h;
                // If not moving, integrate angle and biases
                if(stepTime < stepTimeInterval){
                    stepTime += h;
                    sampleCount++;

                    // Integrate angle
                    angleAccum += samples.get(1)[4];

                    if(stillCount == 0) {
                        // Reset bias and accumulation variables if ramp starts
                        for(int i=0; i < 3; i++) {
                            restOffset[i] = 0;
                        }
                    }
                    // Stillness is judged only after the first step: any of columns 1 to 3 above
                    // precision in magnitude marks motion.
                    if(stepCount > 0) {
                        moving = false;
                        for(int i=1; i < 4; i++) {
                            if(Math.abs(samples.get(1)[i]) > precision) {
                                moving = true;
                            }
                        }
                        if(!moving) {
                            stillCount++;
                            if(stillCount > 10) {
                                quietCount++;
                            }
                            for(int i=0; i < 3; i++) {
                                // Incremental mean: with stillCount 2, the stored first value and
                                // the new one are weighted equally.
                                restOffset[i] = ((restOffset[i] * (stillCount - 1)) + samples.get(1)[i+1])/stillCount;
                            }
                        }
                    }
                } else { // Sum up biases for finally averaged value
                    // Timeout without a step: the angle is discarded, and the whole displacement
                    // counts as drift over a stepTime of at least stepTimeInterval before the
                    // window restarts.
                    angleAccum = 0;
                    sampleCount = 0;
                    heightSum = 0;
                    if(phase == 3) {
                        for(int i=0; i < 3; i++) {
                            bias[i] = velocityAcc[i] / phase;
                            velocityAcc[i] = 0;
                        }
                        phase = 0;
                    }
                    phase++;
                    for(int i=0; i < 3; i++) {
                        velocityAcc[i] += velocity[i] / stepTime;
                        velocity[i] = 0;
                    }
                    prevDistance = distance;
                    distance = 0;
                    windowIndex = 0;
                    stepTime = 0;
                }
            }

            // Get new sample and do trapezoidal integration
            double[] p = new double[]{samples.get(1)[0], 0, 0, 0};
            double[] debug = null;
            // The debug row integrates a second time through debugLast rather than velocity, so
            // steps and timeouts never reset it.
            if(LOG4.isDebugEnabled()) {
                debug = new double[p.length];
                System.arraycopy(p, 0, debug, 0, p.length);
            }
            // p becomes the running trapezoidal integral of columns 1 to 3 minus prevRestOffset,
            // continuing from lastSample; its midpoint with lastSample is integrated again into
            // velocity.
            for(int i=1; i < 4; i++) {
                // This is the sample with the offset removed...
                p[i] = ((samples.get(1)[i] + samples.get(0)[i]) / 2) - prevRestOffset[i-1];

                p[i] *= h;
                p[i] += lastSample[i];
                double mittelwert = (p[i] + lastSample[i]) / 2;

                //debug
                if(LOG4.isDebugEnabled()) {
                    debug[i] = debugLast[i] + mittelwert * h;
                }


                velocity[i-1] += mittelwert * h;
            }

            if(LOG4.isDebugEnabled()) {
                double[] copy = new double[p.length];
                System.arraycopy(p, 0, copy, 0, p.length);
                debugSamples.add(copy);
                debugResults.add(debug);
                debugLast = debug;
            }

            heightSum += h * (samples.get(1)[6] + samples.get(0)[6]) / 2;

            // Integrate vertical velocity and distance between nstepLow and nstepHigh samples after a step
            if(windowIndex < nstepHigh) {
                // windowIndex counts samples since the last reset up to nstepHigh. Columns 5 is
                // integrated twice only for indices nstepLow + 1 to nstepHigh - 1, which is 6 to
                // 29 with defaults, and the result feeds distance for the backward check.
                if(windowIndex > nstepLow) {
                    vertVel += h * (samples.get(1)[5] + samples.get(0)[5]) / 2;
                    distance += h * (vertVel + prevVertVel) / 2;
                    prevVertVel = vertVel;
                }
                windowIndex++;
            }

            // The next trapezoid continues from this integral, which steps and timeouts leave
            // untouched.
            lastSample = p;
        }

        return outputQ;

    }

    public ArrayList<double[]> getDebugSamples() {
        return debugSamples;
    }

    public ArrayList<double[]> getDebugResults() {
        return debugResults;
    }
}
