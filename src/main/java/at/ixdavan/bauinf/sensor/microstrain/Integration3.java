package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;

public class Integration3 extends Integration {

    public final int sensorPosition;

    /** Step length used for level walking */
    public final double stepLength;
    /** Get height of step */
    public final double stepHeight;
    /** Width of one stair */
    public final double stairWidth;
    /** Threshold for standstill detection */
    public final double precision;
    /** Number of nullValues for detecting a standstill */
    public final int nullValueCount;
    /** Foot angle subtracted from the heading */
    public final double footAngle;


    /** Step length of last step taken */
    private double currentStepLength;

    private double[] bias = new double[]{0, 0, 0};

    /** Integrated current position */
    private double posX, posY, posZ;

    /** Time in motion since the last reset, and horizontal speed */
    private double stillTime, horizSpeed;

    private double[] velocityAcc = new double[3];

    /** Total step length */
    private double stepLengthCur, totalStride;
    /** Number of steps taken */
    private int stepCount;

    private Calibration accelRange = new Calibration(3);

    public Integration3(Configuration settings) {
        super(settings);
        this.sensorPosition = settings.getInt("SENSOR_POSITION", 2);
        this.stepLength = settings.getDouble("L_STEP", 0.3);
        this.stepHeight = settings.getDouble("STEP_HEIGHT", 0.15);
        this.stairWidth = settings.getDouble("STUFEN_BREITE", 0.3);
        this.precision = settings.getDouble("M_PRECISION", 0.3);
        this.nullValueCount = settings.getInt("ANZ_NULLWERTE", 3);
        this.footAngle = settings.getDouble("FOOT_ANGLE", 0.0);

        this.currentStepLength = stepLength;
    }

    @Override
    protected Calibration getAccelRange() {
        return accelRange;
    }

    @Override
    public int getWindowSize() {
        // The window is exactly nullValueCount entries long, so the mean below covers the whole
        // window.
        return nullValueCount;
    }

    @Override
    public ArrayList<double[]> integrate(ArrayList<double[]> inputSamples) {

        ArrayList<double[]> prepared = prepareSamples(inputSamples);

        ArrayList<double[]> outputQ = new ArrayList<>();

        while(inputSamples.size() > 0) {
            shiftSample(inputSamples);

            double h = samples.get(1)[0] - samples.get(0)[0];

            // Substract estimated bias
            for(int i=0; i < 3; i++) {
                // Only the newest entry is corrected, so each sample has the bias removed exactly
                // once.
                samples.get(samples.size() - 1)[i+1] -= bias[i];
            }

            // Calculate dummy mean to check for standstill
            double[] mean = new double[]{0, 0, 0};
            for(int i=0; i < nullValueCount; i++) {
                for(int j=0; j < 3; j++) {
                    mean[j] += samples.get(i)[j+1] / nullValueCount;
                }
            }
            // Standstill requires every column-3 value in the window to lie within precision of
            // its mean.
            boolean standstillDetected = true;
            for(int i=0; i < nullValueCount; i++) {
                standstillDetected = Math.abs(samples.get(i)[3] - mean[2]) > precision ? false : standstillDetected;
            }

            // If there is a standstill
            if(standstillDetected) {
                // Remove VerticalMean of integrated Data and add it to Bias
                for(int i=0; i < samples.size(); i++) {
                    for(int j=0; j < 3; j++) {
                        samples.get(i)[j+1] -= mean[j];
                    }
                }
                for(int i=0; i < 3; i++) {
                    bias[i] += mean[i];
                }
                // CASE FOLLOWING STEP
                if(Math.abs(samples.get(0)[1]) < precision && Math.abs(samples.get(0)[2]) < precision) {
                    // Reset velocities to zero
                    for(int i=1; i < 4; i++) {
                        lastSample[i] = 0;
                    }
                    // A step is emitted only after more than 0.7 time units of accumulated motion.
                    if(stillTime > 0.7) {
                        double angle = samples.get(1)[4] - footAngle;
                        // Calculate horizontal speed (integrated), needed for case detection in stair mode
                        horizSpeed = Math.sqrt(Math.pow(velocityAcc[0],2) + Math.pow(velocityAcc[1],2));

                        double stepX, stepY, stepZ;

                        // Case factor: 1 if the stair width exceeds half the step length, else 2
                        double stepLengthFactor = 2;
                        if(stairWidth > currentStepLength / 2d) {
                            stepLengthFactor = 1;
                        }

                        // Stair if the integrated z-component lies between one and 1.65 step heights (times the case factor)
                        // and the horizontal speed is at most 3.3 stair widths
                        if((isInitialized() ? false : true) && !(Math.abs(velocityAcc[2]) < stepLengthFactor *stepHeight)
                                && !(Math.abs(velocityAcc[2]) > 1.65 * stepLengthFactor *stepHeight)
                                && !(horizSpeed > 3.3 * stairWidth)) {

                            stepLengthCur = stairWidth;
                             stepX = -Math.cos(angle) * stepLengthCur;
                             stepY = -Math.sin(angle) * stepLengthCur;
                             // Vertical step of stepLengthFactor * stepHeight, taking the opposite
                             // sign of velocityAcc[2].
                             stepZ = -velocityAcc[2] / Math.abs(velocityAcc[2]) * stepLengthFactor * stepHeight;
                        } else { // Otherwise no stair
                            stepLengthCur = currentStepLength;
                             stepX = -Math.cos(angle) * stepLengthCur;
                             stepY = -Math.sin(angle) * stepLengthCur;
                             stepZ = 0;
                        }

                        // Add to total coordinates
                        posX += stepX;
                        posY += stepY;
                        posZ += stepZ;
                        totalStride += currentStepLength;
                        stepCount++;

                        // Position 1 swaps and negates the axes. Every other position negates x
                        // and y.
                        if(sensorPosition == 1) {
                            outputQ.add(new double[]{samples.get(0)[0], posY, -posX, posZ});
                        } else {
                            outputQ.add(new double[]{samples.get(0)[0], -posX, -posY, posZ});
                        }

                        // Reset velocityIntegration
                        for(int j=0; j < 3; j++) {
                            velocityAcc[j] = 0;
                        }

                        stillTime = 0;

                    }
                }
            } else if(stillTime < 1) {
                stillTime += h;
            } else {
                for(int i=0; i < 3; i++) {
                    velocityAcc[i] = 0;
                }
                stillTime = 0;
            }

            // Trapez
            double[] p = new double[]{samples.get(1)[0], 0, 0, 0};
            for(int i=1; i < 4; i++) {
                // Double trapezoidal integration: the sample becomes a velocity, and its mean with
                // the previous value is added into velocityAcc.
                p[i] = ((samples.get(1)[i] + samples.get(0)[i]) / 2 * h) + lastSample[i];
                double mittelwert = (p[i] + lastSample[i]) / 2;
                velocityAcc[i - 1] += mittelwert * h;
            }

            prepared.add(p);

            lastSample = p;
        }

        return outputQ;
    }


}
