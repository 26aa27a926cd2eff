/*
 * Runs a 15-state Kalman filter for strapdown inertial navigation: roll/pitch/yaw, NED velocity,
 * NED position, gyro bias and accelerometer bias. predict integrates bias-corrected gyro and
 * accelerometer samples into attitude, velocity and position and propagates the covariance. Each
 * update method builds a measurement, picks a mapping matrix and a noise matrix, and passes them
 * to correctGated, which applies the gain, the Joseph covariance update and an optional innovation
 * gate. Private setters keep the state column and five 3x1 mirror matrices in step, and
 * lastResults carries the newest state, covariance and innovation. Step yaw and step roll/pitch
 * updates need a prior zero-velocity update to set their references; when logEnabled, states,
 * covariance diagonals and innovations are written to CSV files.
 */
package at.ixdavan.bauinf.sensor.strapdown;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import at.ixdavan.bauinf.sensor.ResultHandler;
import at.ixdavan.bauinf.sensor.SampleSource;
import at.ixdavan.bauinf.utils.Configuration;

import org.apache.log4j.Logger;

import static at.ixdavan.bauinf.io.TextFileWriter.writeMatrix;
import static at.ixdavan.bauinf.sensor.math.GeodeticMath.computeHeading;
import static at.ixdavan.bauinf.sensor.math.GeodeticMath.dcmToEuler;
import static at.ixdavan.bauinf.sensor.math.GeodeticMath.eulerToDcm;
import static at.ixdavan.bauinf.sensor.math.GeodeticMath.flipAxesInverse;
import static at.ixdavan.bauinf.sensor.math.GeodeticMath.flippedDcmToEuler;
import static at.ixdavan.bauinf.sensor.math.GeodeticMath.rotateZ;
import static at.ixdavan.bauinf.sensor.math.GeodeticMath.safeAtan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * Also receives gyro bias samples through ResultHandler.handle, which either overwrites the bias
 * state or feeds the bias in as a measurement.
 */
public class StrapdownKalmanFilter implements ResultHandler {

    /**
     * Rate in Hz used when the given sampleRate is not positive; 100 Hz gives a first-step dt of
     * 0.01 s.
     */
    private static final int DEFAULT_RATE = 100;

    public static final Logger LOG = Logger.getLogger(StrapdownKalmanFilter.class);

    /**
     * Entries 0..2 hold attitude [rad], 3..5 NED velocity, 6..8 NED position, 9..11 gyro bias and
     * 12..14 accelerometer bias, matching the index constants below; the private setters write
     * each slice here and into its mirror matrix together.
     */
    private Matrix state; // 15 x 1

    /**
     * Sensor yaw from the previous updateSensorYawDelta call; null until the first call, which
     * only stores it.
     */
    private Matrix prevSensorYaw;
    /**
     * Null until the first updateVelocity; while it is null, updateStepRollPitch returns null.
     */
    private Matrix lastRollPitch; // roll/pitch reference from the last velocity update
    /**
     * Yaw held just before a sensor or accelerometer yaw update, used only to report jumps larger
     * than 100 degrees.
     */
    private double yawBeforeUpdate;
    /**
     * Replaced rather than modified by predict and by each accepted correction, so earlier result
     * arrays keep the older matrix.
     */
    private Matrix covariance; // 15 x 15
    /**
     * Yaw taken at the last zero-velocity update as a 1x1 copy from getMatrix, so later state
     * changes do not move it; while null, updateStepYaw and updateSensorYawDelta do nothing.
     */
    private Matrix stepYawRef;

    /**
     * Gate value that disables gating.
     */
    private final double noGate = -1;
    private final Matrix unusedState = new Matrix(6, 1);
    /**
     * All-zero measurement for the zero-velocity update; it is only read through model.minus(z),
     * so one instance serves every call.
     */
    private final Matrix zeroVelocity = new Matrix(3, 1);
    /**
     * Put into lastResults[2] when the gate rejects a measurement, so logged innovations show -1
     * for skipped updates.
     */
    private final Matrix noInnovation = new Matrix(new double[][]{{-1}});

    // state vector indexes
    public final int rollIndex = 0;
    public final int pitchIndex = 1;
    public final int yawIndex = 2;
    public final int velNorthIndex = 3;
    public final int velEastIndex = 4;
    public final int velDownIndex = 5;
    public final int posNorthIndex = 6;
    public final int posEastIndex = 7;
    public final int posDownIndex = 8;
    public final int gyroBiasXIndex = 9;
    public final int gyroBiasYIndex = 10;
    public final int gyroBiasZIndex = 11;
    public final int accBiasXIndex = 12;
    public final int accBiasYIndex = 13;
    public final int accBiasZIndex = 14;

    /**
     * Zero means no sample yet: predict then uses defaultDt, and any timestamp at or below zero is
     * rejected.
     */
    private double lastTimestamp = 0;

    private boolean rollPitchYawInit = true;
    /**
     * Mirror of state rows 3..5; getVelocity returns this object itself, so predict's plusEquals
     * writes into it directly before setVelocityState copies it into state.
     */
    private final Matrix velocity = new Matrix(3, 1);
    private boolean velocityInit = true;
    /**
     * Mirror of state rows 6..8; handed out live by getPosition and changed in place by predict
     * and correctGated.
     */
    private final Matrix position = new Matrix(3, 1);
    private boolean positionInit = true;
    /**
     * Mirror of state rows 0..2, returned live by getAttitude, so holders of the reference see
     * later updates.
     */
    private final Matrix attitude = new Matrix(3, 1);
    private boolean attitudeInit = true;
    /**
     * Mirror of state rows 9..11; subtracted from gyro samples in predict.
     */
    private final Matrix gyroBias = new Matrix(3, 1);
    private boolean gyroBiasInit = true;
    /**
     * Mirror of state rows 12..14; subtracted from accelerometer samples in predict.
     */
    private final Matrix accBias = new Matrix(3, 1);
    /**
     * Result of the most recent update as [state, covariance, innovation]. It starts as three
     * nulls, so updateMagneticYaw with a non-positive threshold returns that array if no other
     * update has run yet.
     */
    private Matrix[] lastResults = new Matrix[3];

    /**
     * previousGyro and currentGyro are shifted on every propagateAttitude call; gyroRate is
     * overwritten with the bias-corrected rate and then scaled in place by dt.
     */
    private Matrix previousGyro = new Matrix(3, 1);
    private Matrix currentGyro = new Matrix(3, 1);
    private Matrix gyroRate = new Matrix(3, 1);
    private Configuration config;

    /**
     * When true (the config default), handle overwrites the gyro bias state; when false it runs a
     * weighted bias measurement update.
     */
    private final boolean forceGyroBiasRecalc;

    private final String filePrefix;
    private final String outputDir = "output/strapdownKalman/";
    private final String[] posInnovationHeader = {"time [s]", "posXInnovation", "posYInnovation", "posZInnovation"};
    private final String[] velInnovationHeader = {"time [s]", "velXInnovation", "velYInnovation", "velZInnovation"};
    private final String[] magYawHeader = {"time [s]", "magnYawInnovation"};
    private final String[] stepYawHeader = {"time [s]", "stepYawInnovation"};
    private final String[] sensorYawHeader = {"time [s]", "sensorYawInnovation"};
    private final String[] gyroBiasHeader = {"time [s]", "gyroBiasXInnovation", "gyroBiasYInnovation", "gyroBiasZInnovation"};
    private final String[] accBiasHeader = {"time [s]", "accBiasXInnovation", "accBiasYInnovation", "accBiasZInnovation"};
    private final String[] rollPitchHeader = {"time [s]", "rollInnovation", "pitchInnovation"};
    private final String[] stateHeader = {
            "time [s]",
            "rollX [rad]",
            "pitchY [rad]",
            "yawZ [rad]",
            "velNorth [m/s]",
            "velEast [m/s]",
            "velDown [m/s]",
            "posNorth [m]",
            "posEast [m]",
            "posDown [m]",
            "gyroBiasX [rad/s]",
            "gyroBiasY [rad/s]",
            "gyroBiasZ [rad/s]",
            "accBiasX [m/s2]",
            "accBiasY [m/s2]",
            "accBiasZ [m/s2]"
    };
    private final String[] covarianceHeader = {
            "time [s]",
            "P1|1_rollX [rad]",
            "P2|2_pitchY [rad]",
            "P3|3_yawZ [rad]",
            "P4|4_vNorth [m/s]",
            "P5|5_vEast [m/s]",
            "P6|6_vDown [m/s]",
            "P7|7_posNorth [m]",
            "P8|8_posEast [m]",
            "P9|9_posDown [m]",
            "P10|10_gyroBiasX [rad/s]",
            "P11|11_gyroBiasY [rad/s]",
            "P12|12_gyroBiasZ [rad/s]",
            "P13|13_accBiasX [m/s2]",
            "P14|14_accBiasY [m/s2]",
            "P15|15_accBiasZ [m/s2]"
    };
    private final boolean logEnabled;
    private final boolean gravityFree;

    private final double sampleRate;
    /**
     * 1/sampleRate, e.g. 0.01 s at 100 Hz; used only for the first predict step.
     */
    private final double defaultDt;

    //Kalman Filter Parameters

    // measurement noise
    private Matrix accelNoise; //3x3
    private Matrix velocityNoise; //3x3
    private Matrix staticRollPitchNoise; //2x2
    private Matrix sensorRollPitchNoise; //2x2
    private Matrix rollPitchNoise; //2x2
    /**
     * Gate in radians for magnetic and accelerometer-heading yaw; a value of zero or below
     * switches those updates off entirely instead of disabling the gate.
     */
    private double magYawThreshold;
    /**
     * Fixed at 10 degrees, about 0.1745 rad; unlike magYawThreshold it has no setter.
     */
    private final double stepYawThreshold;
    private Matrix magYawNoise; //1x1
    private Matrix stepYawNoise; //1x1
    private Matrix sensorYawNoise; //1x1 variance for the sensor yaw delta measurement
    private Matrix yawNoise; //1x1 variance for the sensor yaw measurement
    private Matrix provenYawNoise; //1x1 variance for the proven yaw measurement

    private Matrix gyroBiasNoise; //3x3
    private Matrix accBiasNoise; //3x3

    // process noise
    private final Matrix processNoise; //15 x 15
    /**
     * NED gravity column; predict adds its down component times dt to velocity on each step.
     */
    private final Matrix gravity; //3x1

    // Measurement Mappings:

    // maps the position states
    private final Matrix velocityMeasMap; //3 x 15

    // maps the velocity states
    private final Matrix positionMeasMap; //3 x 15

    // maps the gyro bias states
    private final Matrix accBiasMeasMap; //3 x 15

    // maps the acceleration bias states
    private final Matrix gyroBiasMeasMap; //3 x 15

    // roll pitch measurements
    private final Matrix rollPitchMeasMap; //2 x 15

    // Step yaw measurements
    private final Matrix stepYawMeasMap; //1 x 15

    // Sensor yaw measurements
    private final Matrix sensorYawMeasMap; //1 x 15

    // Proven-heading yaw measurements
    private final Matrix provenYawMeasMap; //1 x 15

    /**
     * Assigns config first because initState reads it, then builds the measurement noises, process
     * noise, gravity and mapping matrices. Of these, only the magnetic yaw threshold and noise
     * (through setters) and the gyro bias noise (in handle) are replaced later.
     */
    public StrapdownKalmanFilter(String filePrefix, boolean logEnabled, boolean gravityFree, double[] initRollPitchYaw,
                                 double[] initVelocity, double[] initPosition,
                                 double[] initGyroBias, double[] initAccBias, double sampleRate, Configuration config) {

        // Must be assigned before initState, which reads the initial covariance settings from
        // config.
        this.config = config;
        forceGyroBiasRecalc = config.getBoolean("force_recalculated_gyro_bias_in_kalman_filter", true);
        this.filePrefix = filePrefix;
        this.logEnabled = logEnabled;
        this.gravityFree = gravityFree;

        this.sampleRate = sampleRate;
        // A non-positive rate falls back to 100 Hz, so defaultDt is never infinite or negative.
        if (this.sampleRate > 0) {
            defaultDt = 1 / this.sampleRate;
        } else {
            defaultDt = 1 / (double) DEFAULT_RATE;
        }


        initState(initRollPitchYaw, initVelocity, initPosition, initGyroBias, initAccBias);

        /*
         PROCESS NOISE AND INITIAL STATE COVARIANCE
         ------------------------------------------
         P and Q are diagonal with the following layout (values are variances ie std^2):
          blockdiag(
             attitude:  roll[rad^2], pitch[rad^2], yaw[rad^2],
             vel:       vN[(m/s)^2], vE[(m/s)^2], vD[(m/s)^2],
             pos:       N[m^2],      E[m^2],      D[m^2],
             gyroBias:  bx,by,bz [(rad/s)^2],
             accBias:   bx,by,bz [(m/s^2)^2]
          )
        */

        // --- Measurement noise R (per channel) ---
        final double accelVar = pow(0.5, 2);
        accelNoise = new Matrix(new double[][]{
                {accelVar, 0, 0},
                {0, accelVar, 0},
                {0, 0, accelVar}});
        // Configured in m/s and squared into a variance; the 0.01 default gives 1e-4 (m/s)^2.
        final double velVar = pow(config.getDouble("strapdown_kalman_filter_velocity_measurement_noise_m_s", 0.01), 2);
        velocityNoise = new Matrix(new double[][]{
                {velVar, 0, 0},
                {0, velVar, 0},
                {0, 0, velVar}});
        // 1 degree std gives about 3.05e-4 rad^2, used by updateStaticRollPitch and
        // updateRollPitchFromAccel.
        final double staticRollVar = pow(toRadians(1), 2);
        final double staticPitchVar = pow(toRadians(1), 2);
        staticRollPitchNoise = new Matrix(new double[][]{{staticRollVar, 0}, {0, staticPitchVar}});
        // 5 degree std gives about 7.62e-3 rad^2, used by updateSensorRollPitch.
        final double sensorRollVar = pow(toRadians(5), 2);
        final double sensorPitchVar = pow(toRadians(5), 2);
        sensorRollPitchNoise = new Matrix(new double[][]{{sensorRollVar, 0}, {0, sensorPitchVar}});
        // 0.3 degree std gives about 2.74e-5 rad^2, the tight pull toward the zero-velocity
        // roll/pitch reference in updateStepRollPitch.
        final double rollPitchVar = pow(toRadians(0.3), 2);
        final double rollPitchVar2 = pow(toRadians(0.3), 2);
        rollPitchNoise = new Matrix(new double[][]{{rollPitchVar, 0}, {0, rollPitchVar2}});

        // magnetic yaw gating & noise
        magYawThreshold = toRadians(config.getDouble("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 10));
        stepYawThreshold = toRadians(10d);
        // The 15 degree default gives about 0.0685 rad^2.
        final double magYawVar = pow(toRadians(config.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 15)), 2);
        magYawNoise = new Matrix(new double[][]{{magYawVar}});
        final double stepYawVar = pow(toRadians(0.85), 2);
        stepYawNoise = new Matrix(new double[][]{{stepYawVar}});
        // sensorYawNoise (1 deg) serves the delta update, yawNoise (10 deg) updateSensorYaw and
        // provenYawNoise (3 deg) updateProvenYaw.
        final double sensorYawVar = pow(toRadians(1), 2);
        sensorYawNoise = new Matrix(new double[][]{{sensorYawVar}});
        final double yawVar = pow(toRadians(10), 2);
        yawNoise = new Matrix(new double[][]{{yawVar}});
        final double provenYawVar = pow(toRadians(3), 2);
        provenYawNoise = new Matrix(new double[][]{{provenYawVar}});

        // Default 1e-4 (rad/s)^2, which handle replaces with per-axis variances when recalculation
        // is not forced.
        final double gyroBiasVar = pow(0.01, 2);
        gyroBiasNoise = new Matrix(new double[][]{
                {gyroBiasVar, 0, 0},
                {0, gyroBiasVar, 0},
                {0, 0, gyroBiasVar}});
        final double accBiasVar = pow(0.02, 2);
        accBiasNoise = new Matrix(new double[][]{
                {accBiasVar, 0, 0},
                {0, accBiasVar, 0},
                {0, 0, accBiasVar}});

        // Process noise Q (variances, blockdiag) ---
        processNoise = new Matrix(15, 15);
        // Only the diagonal blocks for rows 0..2 (1e-6) and 3..5 (1e-4) are nonzero; rows 6..14
        // get variance zero, so their uncertainty grows only through the transition matrix in
        // predict.
        final double posPn = pow(0.001, 2);
        final double velPn = pow(0.01, 2);
        final double yawPn = pow(0d, 2);
        final double gyroPn = pow(0d, 2);
        final double accPn = pow(0d, 2);
        final Matrix Qposition = Matrix.identity(3, 3).timesEquals(posPn);
        final Matrix Qvelocity = Matrix.identity(3, 3).timesEquals(velPn);
        final Matrix Qyaw = Matrix.identity(3, 3).timesEquals(yawPn);
        final Matrix Qgyro = Matrix.identity(3, 3).timesEquals(gyroPn);
        final Matrix Qacc = Matrix.identity(3, 3).timesEquals(accPn);
        processNoise.setMatrix(0, 2, 0, 2, Qposition);
        processNoise.setMatrix(3, 5, 3, 5, Qvelocity);
        processNoise.setMatrix(6, 8, 6, 8, Qyaw);
        processNoise.setMatrix(9, 11, 9, 11, Qgyro);
        processNoise.setMatrix(12, 14, 12, 14, Qacc);

        // Gravity in NED navigation frame
        gravity = new Matrix(new double[][]{{0},
                {0},
                {(gravityFree ? 0 : 9.81)}});

        // ---- Measurement mappings H (z = H * x) ----
        velocityMeasMap = new Matrix(3, 15);
        // Identity over state columns 6..8, the position entries; updatePositionXY uses this map.
        velocityMeasMap.setMatrix(0, 2, 6, 8, Matrix.identity(3, 3));

        positionMeasMap = new Matrix(3, 15);
        // Identity over columns 3..5, the velocity entries; updateVelocity uses this map.
        positionMeasMap.setMatrix(0, 2, 3, 5, Matrix.identity(3, 3));

        accBiasMeasMap = new Matrix(3, 15);
        // Negated identity over columns 9..11, the gyro bias entries; updateStaticGyroBias uses
        // this map.
        accBiasMeasMap.setMatrix(0, 2, 9, 11, Matrix.identity(3, 3).uminus());

        gyroBiasMeasMap = new Matrix(3, 15);
        // Negated identity over columns 12..14, the accelerometer bias entries;
        // updateStaticAccBias uses this map.
        gyroBiasMeasMap.setMatrix(0, 2, 12, 14, Matrix.identity(3, 3).uminus());

        rollPitchMeasMap = new Matrix(2, 15);
        // Negated identity over roll and pitch (columns 0 and 1), shared by every roll/pitch
        // update.
        rollPitchMeasMap.setMatrix(0, 1, 0, 1, Matrix.identity(2, 2).uminus());

        stepYawMeasMap = new Matrix(1, 15);
        // -1 at yaw column 2; the magnetic yaw update also uses this map.
        stepYawMeasMap.set(0, 2, -1);

        sensorYawMeasMap = new Matrix(1, 15);
        sensorYawMeasMap.set(0, 2, -1);

        provenYawMeasMap = new Matrix(1, 15);
        provenYawMeasMap.set(0, 2, -1);
    }

    /**
     * Same as the full constructor with the 100 Hz default rate.
     */
    public StrapdownKalmanFilter(String filePrefix, boolean logEnabled, boolean gravityFree, double[] initRollPitchYaw,
                                 double[] initVelocity, double[] initPosition,
                                 double[] initGyroBias, double[] initAccBias, Configuration config) {
        this(filePrefix, logEnabled, gravityFree, initRollPitchYaw, initVelocity, initPosition,
                initGyroBias, initAccBias, DEFAULT_RATE, config);
    }

    /**
     * Each input array needs three entries; it becomes a 3x1 column that the setters copy into
     * state and its mirror. Covariance is diagonal, e.g. the default 4 degree roll gives about
     * 0.00487 rad^2 and the 0.5 m position default gives 0.25 m^2.
     */
    private void initState(double[] initRollPitchYaw, double[] initVelocity,
                           double[] initPosition,
                           double[] initGyroBias, double[] initAccBias) {
        state = new Matrix(15, 1);
        setAttitudeState(new Matrix((new double[][]{initRollPitchYaw})).transpose());
        setVelocityState(new Matrix((new double[][]{initVelocity})).transpose());
        setPositionState(new Matrix((new double[][]{initPosition})).transpose());
        setGyroBiasState(new Matrix((new double[][]{initGyroBias})).transpose());
        setAccBiasState(new Matrix((new double[][]{initAccBias})).transpose());

        covariance = new Matrix(15, 15);
        final double initRollVar = pow(toRadians(config.getDouble("strapdown_kalman_filter_initial_roll_state_noise_deg", 4)), 2);
        final double initPitchVar = pow(toRadians(config.getDouble("strapdown_kalman_filter_initial_pitch_state_noise_deg", 4)), 2);
        final double initYawVar = pow(toRadians(config.getDouble("strapdown_kalman_filter_initial_yaw_state_noise_deg", 15)), 2);
        final double initVelVar = pow(config.getDouble("strapdown_kalman_filter_initial_velocity_state_noise_m_s", 0.1), 2);
        final double initPosVar = pow(config.getDouble("strapdown_kalman_filter_initial_position_state_noise_m", 0.5), 2);
        final double initGyroVar = pow(config.getDouble("strapdown_kalman_filter_initial_gyro_bias_state_noise_rad_s", 0.00005), 2);
        final double initAccVar = pow(config.getDouble("strapdown_kalman_filter_initial_acc_bias_state_noise_m_s2", 0.010000000000000002), 2);
        final Matrix ini_rpy = new Matrix(3, 3);
        ini_rpy.set(0, 0, initRollVar);
        ini_rpy.set(1, 1, initPitchVar);
        ini_rpy.set(2, 2, initYawVar);
        final Matrix ini_velocity = Matrix.identity(3, 3).timesEquals(initVelVar);
        final Matrix ini_position = Matrix.identity(3, 3).timesEquals(initPosVar);
        final Matrix ini_gyroBias = Matrix.identity(3, 3).timesEquals(initGyroVar);
        final Matrix ini_accBias = Matrix.identity(3, 3).timesEquals(initAccVar);
        covariance.setMatrix(0, 2, 0, 2, ini_rpy);
        covariance.setMatrix(3, 5, 3, 5, ini_velocity);
        covariance.setMatrix(6, 8, 6, 8, ini_position);
        covariance.setMatrix(9, 11, 9, 11, ini_gyroBias);
        covariance.setMatrix(12, 14, 12, 14, ini_accBias);
    }

    /**
     * Advances the filter one sample: accGyroFused rows 0..2 are gyro rates and rows 3..5
     * accelerations, both bias-corrected here. If lastDcm is null the attitude comes from
     * integrating the gyro; otherwise the given rotation becomes the attitude. Returns [state,
     * covariance, transition matrix], or null when the timestamp does not increase.
     */
    public Matrix[] predict(Matrix accGyroFused, double timestamp, Matrix lastDcm) {
        // Rejecting equal or older times keeps dt positive; lastTimestamp stays unchanged on
        // rejection.
        if (timestamp <= lastTimestamp) {
            LOG.warn("New Timestamp older than last one!");
            return null;
        }

        double dt;
        // Example: previous 2.00 s and new 2.01 s give dt 0.01; the first call uses defaultDt
        // because lastTimestamp is still 0.
        if (lastTimestamp > 0) {
            dt = timestamp - lastTimestamp;
        } else {
            dt = defaultDt;
        }

        lastTimestamp = timestamp;
        Matrix[] ypfk = new Matrix[3];

        // previous state
        Matrix previousVelocity = getVelocity();
        Matrix previousPosition = getPosition();
        Matrix previousAttitude = getAttitude();

        // getMatrix copies the rows and minus returns a new matrix, so the bias mirrors stay
        // untouched.
        Matrix usedGyro = accGyroFused.getMatrix(0, 2, 0, 0).minus(getGyroBias());
        Matrix usedAcc = accGyroFused.getMatrix(3, 5, 0, 0).minus(getAccBias());

        if (lastDcm == null) {
            // we get absolute attitude from integrating gyros (drifts)
            Matrix dcm_pre = propagateAttitude(eulerToDcm(previousAttitude), dt, usedGyro);

            dcmToEuler(dcm_pre);

            // reorthonormalize the DCM
            SingularValueDecomposition svd = dcm_pre.svd();
            // U*V^T from the SVD is the orthonormal matrix nearest the integrated DCM, which
            // removes the scale and skew that repeated multiplication builds up.
            Matrix u = svd.getU();
            Matrix v = svd.getV();
            lastDcm = u.times(v.transpose());
        }

        Matrix lastEulerAngles = dcmToEuler(lastDcm);

        // change in heading
        double headingDiff = angleDiff(toDegrees(previousAttitude.get(yawIndex, 0)), toDegrees(lastEulerAngles.get(yawIndex, 0)));

        // Integrated velocity and position in NED frame
        Matrix currentVelocity = previousVelocity.plusEquals(lastDcm.times(usedAcc).times(dt)).plusEquals(gravity.times(dt));
        Matrix currentPosition = previousPosition.plusEquals(currentVelocity.times(dt));

        setAttitudeState(lastEulerAngles);
        setVelocityState(currentVelocity);
        setPositionState(currentPosition);

        // Holds the live state matrix rather than a copy, so later updates show through this
        // reference.
        ypfk[0] = state;

        // jacobian matrix, with respect to velocity state vector
        Matrix ss = skewSymmetric(lastDcm.times(usedAcc));

        // f[0:3,9:11] = -DCM
        Matrix jacob = new Matrix(15, 15);
        jacob.setMatrix(0, 2, 9, 11, lastDcm.uminus());

        // f[3:6,0:3] = skew(DCM*accel)
        jacob.setMatrix(3, 5, 0, 2, ss);

        // f[3:6,12:14] = DCM
        jacob.setMatrix(3, 5, 12, 14, lastDcm);

        // f[6:9,3:6] = eye(3)
        jacob.setMatrix(6, 8, 3, 5, Matrix.identity(3, 3));

        // f = eye + f * dt
        Matrix eyeF = Matrix.identity(jacob.getRowDimension(), jacob.getColumnDimension()).plus(jacob.times(dt));

        ypfk[2] = eyeF;

        // Compute process mapping
        Matrix jacob2 = new Matrix(15, 15);

        // fun[0:3,0:3] = -DCM
        jacob2.setMatrix(0, 2, 0, 2, lastDcm.uminus());

        // fun[3:6,3:6] = DCM
        jacob2.setMatrix(3, 5, 3, 5, lastDcm);

        // fun[9:12,9:12] = eye(3)
        jacob2.setMatrix(9, 11, 9, 11, Matrix.identity(3, 3));

        // fun[12:15,12:15] = eye(3)
        jacob2.setMatrix(12, 14, 12, 14, Matrix.identity(3, 3));

        // Kalman predicts
        Matrix pK = eyeF.times(covariance).times(eyeF.transpose()).plus(jacob2.times(processNoise).times(dt).times(jacob2.transpose()));

        // symmetrize
        pK = pK.plus(pK.transpose()).times(0.5);
        covariance = pK;

        ypfk[1] = pK;

        return ypfk;
    }

    /**
     * Rotates lastDcm by the rotation vector w*dt using Rodrigues' formula R = I + sin(t)/t K + (1
     * - cos t)/t^2 K^2, with t the vector's norm and K its skew matrix, and returns lastDcm*R.
     * Example: w = (0,0,1) rad/s and dt = 0.1 give a 0.1 rad turn about z. Also shifts the gyro
     * history fields.
     */
    public Matrix propagateAttitude(Matrix lastDcm, double dt, Matrix gyroUsed) {

        Matrix lastEuler = dcmToEuler(lastDcm);

        this.gyroRate.set(0, 0, gyroUsed.get(0, 0));
        this.gyroRate.set(1, 0, gyroUsed.get(1, 0));
        this.gyroRate.set(2, 0, gyroUsed.get(2, 0));

        previousGyro.set(0, 0, currentGyro.get(0, 0));
        previousGyro.set(1, 0, currentGyro.get(1, 0));
        previousGyro.set(2, 0, currentGyro.get(2, 0));

        currentGyro.set(0, 0, gyroUsed.get(0, 0));
        currentGyro.set(1, 0, gyroUsed.get(1, 0));
        currentGyro.set(2, 0, gyroUsed.get(2, 0));

        // timesEquals scales gyroRate itself, so after this call gyroRate holds the rotation
        // vector, not the rate.
        Matrix rotationVector = gyroRate.timesEquals(dt);
        double rotationNorm = rotationVector.norm2();

        Matrix skewRot = skewSymmetric(rotationVector);
        Matrix diffDcm = Matrix.identity(3, 3);
        // without rotation the increment stays the identity
        if (rotationNorm != 0) {
            // The t = 0 guard avoids 0/0 in both coefficients.
            diffDcm = diffDcm.plusEquals(skewRot.times(sin(rotationNorm) / rotationNorm));
            diffDcm = diffDcm.plusEquals(skewRot.times(skewRot).timesEquals((1 - cos(rotationNorm)) / pow(rotationNorm, 2)));
        }
        dcmToEuler(diffDcm);

        // Right-multiplying applies the increment in the body frame.
        Matrix newDcm = lastDcm.times(diffDcm);
        dcmToEuler(newDcm);

        return newDcm;
    }

    /**
     * Apply a position update in north and east; down is taken from the current state.
     */
    public Matrix[] updatePositionXY(double timestamp, double posNorth, double posEast) {

        // Down is copied from the state, so its innovation is zero and only north and east drive
        // the update, though down can still shift through covariance correlations.
        Matrix positionMeas = new Matrix(3, 1);
        positionMeas.set(0, 0, posNorth);
        positionMeas.set(1, 0, posEast);
        positionMeas.set(2, 0, getPosition().get(2, 0));

        // accelNoise serves as the position noise here: 0.5 std, 0.25 variance per axis.
        Matrix ypfk[] = correct(getPosition(), positionMeas, velocityMeasMap, accelNoise, timestamp);

        if (logEnabled) {
            writeMatrix(velInnovationHeader, lastTimestamp, ypfk[2], outputDir, filePrefix + "_positionInnovation.csv");

        }

        return ypfk;
    }

    /**
     * Zero-velocity update. Afterwards the current yaw and roll/pitch are kept as
     * references for the step updates.
     */
    public Matrix[] updateVelocity(double timestamp) {

        // With a zero measurement the innovation equals the current velocity estimate.
        Matrix velocityMeas = zeroVelocity;

        Matrix ypfk[] = correct(getVelocity(), velocityMeas, positionMeasMap, velocityNoise, timestamp);

        // Taken after the correction; these references feed updateStepYaw, updateStepRollPitch and
        // updateSensorYawDelta until the next zero-velocity update.
        stepYawRef = getYawState();
        lastRollPitch = getAttitude().getMatrix(0, pitchIndex, 0, 0);

        if (logEnabled) {
            writeMatrix(velInnovationHeader, lastTimestamp, ypfk[2], outputDir, filePrefix + "_velocityInnovation.csv");
        }

        return ypfk;
    }

    /**
     * Step yaw update; innovations above 10 deg are rejected.
     */
    public Matrix[] updateStepYaw(double timestamp) {
        // No reference exists before the first zero-velocity update, so nothing is done.
        if (stepYawRef == null) {
            return null;
        } else {
            // Innovation is current yaw minus the reference; above 10 degrees the update is
            // skipped and the innovation slot holds -1.
            lastResults = correctGated(getYawState(), stepYawRef, stepYawMeasMap, stepYawNoise, timestamp, stepYawThreshold);
            if (logEnabled) {
                writeMatrix(stepYawHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_stepYawInnovation.csv");
            }
            return lastResults;
        }
    }

    public Matrix[] updateStepRollPitch(double timestamp) {
        if (lastRollPitch == null) {
            return null;
        } else {
            // Ungated; pulls roll and pitch toward the values held at the last zero-velocity
            // update.
            lastResults = correct(getAttitude().getMatrix(0, pitchIndex, 0, 0), lastRollPitch, rollPitchMeasMap,
                    rollPitchNoise, timestamp);
            if (logEnabled) {
                writeMatrix(rollPitchHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_stepRollPitchAttitudeInnovation.csv");
            }
            return lastResults;
        }
    }

    public Matrix[] updateMagneticYaw(double timestamp, double yaw) {
        // A threshold of zero or below skips the update and returns whatever lastResults already
        // holds.
        if (magYawThreshold > 0.0) {
            // apply yaw update only if the innovation is within the threshold
            Matrix ypfk[] = correctGated(getYawState(), new Matrix((new double[][]{{yaw}})), stepYawMeasMap, magYawNoise, timestamp, magYawThreshold);

            lastResults = ypfk;

            if (logEnabled) {
                writeMatrix(magYawHeader, lastTimestamp, ypfk[2], outputDir, filePrefix + "_magneticYawInnovation.csv");
            }
        }
        return lastResults;
    }

    /**
     * Ungated yaw update with the sensor yaw measurement.
     */
    public Matrix[] updateSensorYaw(double timestamp, double yaw) {
        // Stored only for the jump report below.
        yawBeforeUpdate = getYawState().get(0, 0);

        lastResults = correctGated(getYawState(), new Matrix((new double[][]{{yaw}})), sensorYawMeasMap, yawNoise, timestamp, noGate);

        // Reports a yaw change above 100 degrees from this update; the state is not reverted.
        if (Math.abs(angleDiff(toDegrees(yawBeforeUpdate), toDegrees(getYawState().get(0, 0)))) > 100) {
            System.out.println(("hohe drehrate @" + timestamp + "\t") + "yaw was\t" + toDegrees(yawBeforeUpdate) + "\tis\t" + toDegrees(getYawState().get(0, 0)));
        }

        if (logEnabled) {
            writeMatrix(sensorYawHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_sensorYawInnovation.csv");
        }
        return lastResults;
    }

    /**
     * Ungated yaw update with a proven heading, aligned to the current attitude first.
     *
     * @param timestamp     epoch of the measurement
     * @param provenYaw     proven heading angle [rad]
     * @return result matrices from correctGated()
     */
    public Matrix[] updateProvenYaw(double timestamp, double provenYaw) {
        // The heading is first turned into a yaw in the filter's own Euler convention through
        // computeAlignedYaw.
        double alignedYaw = computeAlignedYaw(provenYaw);

        lastResults = correctGated(getYawState(), new Matrix((new double[][]{{alignedYaw}})), provenYawMeasMap, provenYawNoise, timestamp, noGate);

        if (logEnabled) {
            writeMatrix(sensorYawHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_provenYawInnovation.csv");
        }
        return lastResults;
    }

    /**
     * Returns, in degrees, whichever of a-b-360, a-b and b-a-360 has the smallest magnitude, the
     * later one winning ties; callers use only its absolute value. Example: 350 and 10 give -20;
     * 10 and 20 give -10. Any NaN input yields Double.MAX_VALUE.
     */
    private double angleDiff(double ang1, double ang2) {
        double angDiff = ang1 - ang2 - 360;
        double angDiff2 = ang1 - ang2;
        double angDiff3 = ang2 - ang1 - 360;

        // NaN and infinity fail this comparison and are replaced by the largest double.
        if (!(Math.abs(angDiff) <= Math.abs(Double.MAX_VALUE))) {
            angDiff = Double.MAX_VALUE;
        }

        if (Math.abs(angDiff2) <= Math.abs(angDiff)) {
            angDiff = angDiff2;
        }

        if (Math.abs(angDiff3) <= Math.abs(angDiff)) {
            angDiff = angDiff3;
        }

        return angDiff;
    }

    /**
     * Roll comes from safeAtan2(ay, az), pitch from atan(ax / sqrt(ay^2 + az^2)); e.g. ax = 1, ay
     * = 0, az = 1 gives pitch 45 degrees. With ay = az = 0 and nonzero ax the division yields
     * infinity and pitch becomes 90 degrees. Applied as a static roll/pitch measurement.
     */
    public Matrix[] updateRollPitchFromAccel(double timestamp, double ax, double ay, double az) {
        // roll and pitch of the gravity vector, as GeodeticMath.computeEulerAngles derives them
        return updateStaticRollPitch(timestamp, new double[]{safeAtan2(ay, az), Math.atan(ax / Math.sqrt(ay * ay + az * az))});
    }

    /**
     * Compares the filter's yaw change since the zero-velocity reference with the sensor yaw
     * change since the previous call, and corrects yaw by the difference. prevSensorYaw is stored
     * on every call, so the first call only primes it. If the sign differs from the previous
     * reading, with zero counting as its own sign, the sample is skipped.
     */
    public Matrix[] updateSensorYawDelta(double timestamp, double currentSensorYaw) {
        if (prevSensorYaw != null && stepYawRef != null) {
            if (Math.signum(prevSensorYaw.get(0, 0)) != Math.signum(currentSensorYaw)) {
                // we just switched angle sign (we do not know about the offset)
            } else {
                // change of the sensor yaw since the last call
                double dYawMap = currentSensorYaw - prevSensorYaw.get(0, 0);
                // compare the yaw change since the step yaw reference with the sensor yaw change
                double encodeYaw = getYawState().get(0, 0) - stepYawRef.get(0, 0) - dYawMap;

                // use encoded yaw for sensor update
                lastResults = correct(getYawState(), getYawState().minus(new Matrix((new double[][]{{encodeYaw}}))), sensorYawMeasMap, sensorYawNoise, timestamp);

                if (logEnabled) {
                    writeMatrix(sensorYawHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_sensorYawInnovation.csv");
                }
            }
        }
        prevSensorYaw = new Matrix((new double[][]{{currentSensorYaw}}));
        return lastResults;
    }

    /**
     * Turns the current roll/pitch and the accelerometer readings into a heading with
     * computeHeading and applies it through updateMagneticYaw, so the magnetic threshold and noise
     * govern it.
     */
    public Matrix[] updateYawFromAccel(double timestamp, double ax, double ay, double az) {
        Matrix nAtt = getAttitude();
        double heading = computeHeading(nAtt.get(rollIndex, 0), nAtt.get(pitchIndex, 0), ax, ay, az);
        yawBeforeUpdate = getYawState().get(0, 0);

        lastResults = updateMagneticYaw(timestamp, heading);

        if (Math.abs(angleDiff(toDegrees(yawBeforeUpdate), toDegrees(getYawState().get(0, 0)))) > 100) {
            double dYaw = angleDiff(yawBeforeUpdate, getYawState().get(0, 0));
            System.out.println(("hohe drehrate @" + timestamp + "\t") + "yaw was\t" + toDegrees(yawBeforeUpdate) + "\tis\t" + toDegrees(getYawState().get(0, 0)));
        }

        return lastResults;
    }

    /**
     * rollPitch needs two entries, roll then pitch; ungated with 1 degree std.
     */
    public Matrix[] updateStaticRollPitch(double timestamp, double[] rollPitch) {
        lastResults = correct(getAttitude().getMatrix(0, pitchIndex, 0, 0), (new Matrix(new double[][]{rollPitch})).transpose(),
                rollPitchMeasMap, staticRollPitchNoise, timestamp);

        if (logEnabled) {
            writeMatrix(rollPitchHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_staticRollPitchAttitudeInnovation.csv");
        }

        return lastResults;
    }

    /**
     * Same as the static update but with 5 degree std.
     */
    public Matrix[] updateSensorRollPitch(double timestamp, double[] rollPitch) {
        lastResults = correct(getAttitude().getMatrix(0, pitchIndex, 0, 0), (new Matrix(new double[][]{rollPitch})).transpose(),
                rollPitchMeasMap, sensorRollPitchNoise, timestamp);

        if (logEnabled) {
            writeMatrix(rollPitchHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_sensorRollPitchAttitudeInnovation.csv");
        }

        return lastResults;
    }

    /**
     * gyroBias needs three entries; the noise is gyroBiasNoise, which handle may have replaced
     * with per-axis variances.
     */
    public Matrix[] updateStaticGyroBias(double timestamp, double[] gyroBias) {
        lastResults = correct(getGyroBias(), (new Matrix(new double[][]{gyroBias})).transpose(),
                accBiasMeasMap, gyroBiasNoise, timestamp);

        if (logEnabled) {
            writeMatrix(gyroBiasHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_staticGyroBiasInnovation.csv");
        }

        return lastResults;
    }

    /**
     * accBias needs three entries; noise is 0.02 std per axis.
     */
    public Matrix[] updateStaticAccBias(double timestamp, double[] accBias) {
        lastResults = correct(getAccBias(), (new Matrix(new double[][]{accBias})).transpose(),
                gyroBiasMeasMap, accBiasNoise, timestamp);

        if (logEnabled) {
            writeMatrix(accBiasHeader, lastTimestamp, lastResults[2], outputDir, filePrefix + "_staticAccBiasInnovation.csv");
        }

        return lastResults;
    }

    /**
     * Ungated form of correctGated.
     */
    public Matrix[] correct(Matrix model, Matrix z, Matrix h, Matrix sensor_noise, double timestamp) {
        return correctGated(model, z, h, sensor_noise, timestamp, noGate);
    }

    /**
     * Kalman correction with innovation y = model - z, S = H P H^T + R, K = P H^T S^-1 and
     * correction d = K y; model must be the state slice that z measures, with rows matching h. The
     * attitude part of d becomes a small rotation, velocity and position subtract their parts, and
     * the biases add theirs. The returned array is also stored in lastResults.
     */
    public Matrix[] correctGated(Matrix model, Matrix z, Matrix h, Matrix sensor_noise, double timestamp, double gate) {
        // Defaults report the unchanged state and covariance with a -1 innovation in case the gate
        // rejects.
        lastResults = new Matrix[3];

        lastResults[0] = state;
        lastResults[1] = covariance;
        lastResults[2] = noInnovation;

        // start things off with most recent MEMS estimates
        Matrix lastAtt = getAttitude();
        Matrix lastVel = getVelocity();
        Matrix lastPos = getPosition();
        Matrix lastGyroBias = getGyroBias();
        Matrix lastAccBias = getAccBias();

        Matrix sVec = h.times(covariance).times(h.transpose()).plusEquals(sensor_noise);
        Matrix yres = model.minus(z);

        // update if no gate is set or the first innovation is within the gate
        boolean apply_measurement_update = gate == noGate ? true : Math.abs(yres.get(0, 0)) <= gate;

        if (apply_measurement_update) {

            // kalman gain
            Matrix kokoloko = covariance.times(h.transpose()).times(sVec.inverse());

            // state correction
            Matrix bigState = kokoloko.times(yres);

            // apply the attitude correction to the DCM
            setAttitudeState(dcmToEuler(
                            Matrix.identity(3, 3).minusEquals(skewSymmetric(bigState.getMatrix(0, 2, 0, 0)).uminus()).times(eulerToDcm(lastAtt)))
            );

            // lastVel and the others are the mirror objects, so minusEquals and plusEquals change
            // them in place before the setters copy them into state.
            setVelocityState(lastVel.minusEquals(bigState.getMatrix(3, 5, 0, 0)));
            setPositionState(lastPos.minusEquals(bigState.getMatrix(6, 8, 0, 0)));
            setGyroBiasState(lastGyroBias.plusEquals(bigState.getMatrix(9, 11, 0, 0)));
            setAccBiasState(lastAccBias.plusEquals(bigState.getMatrix(12, 14, 0, 0)));

            lastResults[0] = state;

            // KH is 15x15; I - KH is used on both sides of the Joseph update below.
            Matrix kh = kokoloko.times(h);
            Matrix ikh = Matrix.identity(covariance.getRowDimension(), covariance.getColumnDimension()).minusEquals(kh);

            // Joseph form - keeps positive semi-definiteness
            Matrix iKH = ikh.times(covariance).times(ikh.transpose()).plusEquals(kokoloko.times(sensor_noise).times(kokoloko.transpose()));

            // symmetrize
            Matrix mPlus = iKH.plus(iKH.transpose()).times(0.5);
            covariance = mPlus;
            lastResults[1] = covariance;

            // The innovation is recorded only when the update ran.
            lastResults[2] = yres;
        }

        // Logging also runs when the gate rejected, writing the unchanged state and covariance.
        if (logEnabled) {
            writeMatrix(stateHeader, lastTimestamp, lastResults[0], outputDir, filePrefix + "_Xstate.csv");

            // diag(covariance)
            Matrix cov = new Matrix(new double[][]{
                    {lastResults[1].get(0, 0)},
                    {lastResults[1].get(1, 1)},
                    {lastResults[1].get(2, 2)},
                    {lastResults[1].get(3, 3)},
                    {lastResults[1].get(4, 4)},
                    {lastResults[1].get(5, 5)},
                    {lastResults[1].get(6, 6)},
                    {lastResults[1].get(7, 7)},
                    {lastResults[1].get(8, 8)},
                    {lastResults[1].get(9, 9)},
                    {lastResults[1].get(10, 10)},
                    {lastResults[1].get(11, 11)},
                    {lastResults[1].get(12, 12)},
                    {lastResults[1].get(13, 13)},
                    {lastResults[1].get(14, 14)}
            });

            writeMatrix(covarianceHeader, lastTimestamp, cov, outputDir, filePrefix + "_PstateCovariancesDiag.csv");
        }

        return lastResults;
    }

    private void printRollPitchYaw() {
        System.out.println("new rollPitchYaw [deg]: " + toDegrees(state.get(0, 0)) + "|" +
                toDegrees(state.get(1, 0)) + "|" + toDegrees(state.get(2, 0)));
    }


    /**
     * Returns the mirror itself; changing it alters attitude without touching state.
     */
    public Matrix getAttitude() {
        return attitude;
    }

    /**
     * Keeps the attitude mirror and state rows 0..2 equal; other attitude writes must set both, as
     * setYaw does.
     */
    private void setAttitudeState(Matrix v) {
        attitude.setMatrix(0, 2, 0, 0, v);
        state.setMatrix(0, 2, 0, 0, v);
    }

    /**
     * Overwrites yaw after aligning it with computeAlignedYaw, leaving the covariance as is.
     */
    public void setYaw(double yaw) {
        double alignedYaw = computeAlignedYaw(yaw);
        attitude.set(yawIndex, 0, alignedYaw);
        state.set(yawIndex, 0, alignedYaw);
    }

    /**
     * Builds a DCM from the current attitude, applies rotateZ with the filter yaw minus the given
     * yaw, and returns the yaw of the result, printing the intermediate angles to stdout. The roll
     * and pitch of the rotated matrix are not used.
     */
    private double computeAlignedYaw(double yaw) {
        double kalmanYaw = state.get(yawIndex, 0);

        System.out.println("proven yaw: " + toDegrees(yaw) + " current kalmanYaw: " + toDegrees(kalmanYaw));

        // rotate the current attitude about z by the yaw difference
        Matrix att = getAttitude();
        Matrix eulerA = att.copy();

        System.out.println("current rpy: " + toDegrees(eulerA.get(0, 0)) + "|" +
                toDegrees(eulerA.get(1, 0)) + "|" + toDegrees(eulerA.get(2, 0)));

        Matrix mutatedEuler = rotateZ(eulerToDcm(eulerA), kalmanYaw - yaw);

        Matrix eulerB = dcmToEuler(mutatedEuler);
        System.out.println("new rpy: " + toDegrees(eulerB.get(0, 0)) + "|" +
                toDegrees(eulerB.get(1, 0)) + "|" + toDegrees(eulerB.get(2, 0)));

        double kalmanYawAligned = eulerB.get(yawIndex, 0);

        System.out.print("-> new kalmanYawAligned: " + toDegrees(kalmanYawAligned) + "\n");
        return kalmanYawAligned;
    }

    /**
     * Returns a new 1x1 copy of state row 2, so callers cannot change the state through it.
     */
    private Matrix getYawState() {
        return state.getMatrix(yawIndex, yawIndex, 0, 0);
    }

    private Matrix getVelocity() {
        return velocity;
    }

    private void setVelocityState(Matrix v) {
        velocity.setMatrix(0, 2, 0, 0, v);
        state.setMatrix(3, 5, 0, 0, v);
    }

    private Matrix getPosition() {
        return position;
    }

    /**
     * Writes north and east into the mirror in place, keeps down, then syncs state; the covariance
     * stays as is.
     */
    public void setPositionNorthEast(double posNorth, double posEast) {
        this.position.set(0, 0, posNorth);
        this.position.set(1, 0, posEast);
        setPositionState(position);
    }

    /**
     * Same result as setPositionNorthEast, but built in a fresh matrix, so the mirror changes only
     * when setPositionState copies it in.
     */
    public void setPositionKeepDown(double posNorth, double posEast) {
        Matrix v = new Matrix(3, 1);
        v.set(0, 0, posNorth);
        v.set(1, 0, posEast);
        v.set(2, 0, getPosition().get(2, 0));
        setPositionState(v);
    }

    private void setPositionState(Matrix v) {
        position.setMatrix(0, 2, 0, 0, v);
        state.setMatrix(6, 8, 0, 0, v);
    }

    public Matrix getGyroBias() {
        return gyroBias;
    }

    private void setGyroBiasState(Matrix v) {
        gyroBias.setMatrix(0, 2, 0, 0, v);
        state.setMatrix(9, 11, 0, 0, v);
    }

    private Matrix getAccBias() {
        return accBias;
    }

    private void setAccBiasState(Matrix v) {
        accBias.setMatrix(0, 2, 0, 0, v);
        state.setMatrix(12, 14, 0, 0, v);
    }

    /**
     * Cross-product matrix, so skew(v)*u = v x u for a 3x1 v. Example: v = (1,0,0) gives rows
     * (0,0,0), (0,0,-1), (0,1,0).
     */
    private static Matrix skewSymmetric(Matrix v) {
        return new Matrix(new double[][]{
                {0, -v.get(2, 0), v.get(1, 0)},
                {v.get(2, 0), 0, -v.get(0, 0)},
                {-v.get(1, 0), v.get(0, 0), 0}
        });
    }

    /**
     * Converts with flippedDcmToEuler, not dcmToEuler, and overwrites attitude without changing
     * the covariance.
     */
    public void setAttitude(Matrix dcm) {
        Matrix eulerState = flippedDcmToEuler(dcm);
        setAttitudeState(eulerState);
    }

    public double getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Read from state rather than the mirror; both agree as long as writes go through the setters.
     */
    public double getPositionNorth() {
        return state.get(posNorthIndex, 0);
    }

    public double getPositionEast() {
        return state.get(posEastIndex, 0);
    }

    public double getPositionDown() {
        return state.get(posDownIndex, 0);
    }

    public Matrix rotateByAttitude(Matrix v) {
        return eulerToDcm(getAttitude()).times(v);
    }

    public Matrix getRotationMatrix() {
        return eulerToDcm(getAttitude());
    }

    public Matrix getInverseRotationMatrix() {
        return flipAxesInverse(getRotationMatrix());
    }

    /**
     * Dynamically adjust the magnetic yaw gating threshold (degrees).
     */
    public void setMagYawThresholdDeg(double deg) {
        // Takes effect on the next magnetic or accelerometer-heading yaw update; zero or below
        // turns those updates off.
        this.magYawThreshold = toRadians(deg);
    }

    /**
     * Dynamically adjust the magnetic yaw measurement std (degrees -> rad variance).
     */
    public void setMagYawNoiseDeg(double deg) {
        // The std in degrees becomes a radian variance, e.g. 15 degrees gives about 0.0685.
        this.magYawNoise = new Matrix((new double[][]{{pow(toRadians(deg), 2)}}));
    }

    /**
     * Takes a new gyro bias, either directly or as a static gyro bias measurement.
     */
    @Override
    public void handle(SampleSource source) {
        // Channel 2 is read as a three-axis gyro bias in rad/s, channel 4 as its per-axis std.
        double[] gyro = source.getChannel2();

        // Without forced recalculation the bias enters as a measurement weighted by the squared
        // per-axis std; otherwise the state is overwritten and the covariance stays as is.
        if (!forceGyroBiasRecalc) {
            gyroBiasNoise = new Matrix(new double[][]{
                    {pow(source.getChannel4()[0], 2), 0, 0},
                    {0, pow(source.getChannel4()[1], 2), 0},
                    {0, 0, pow(source.getChannel4()[2], 2)}});

            // Stamped with the last predict time for logging.
            updateStaticGyroBias(getLastTimestamp(), gyro);
        } else {
            setGyroBiasState(new Matrix((new double[][]{gyro})).transpose());
        }

        LOG.info("\nSet new Gyro Bias [rad/s]\n\t" + getGyroBias().get(0, 0) + " | " + getGyroBias().get(1, 0) + " | " + getGyroBias().get(2, 0));
    }

}
