/*
 * Holds the mutable state shared by all algorithm features for one run: sensor readings, derived
 * step, heading, drift and height values, rolling buffers, sample column indices, and tuning
 * parameters read from a Configuration. The constructor reads every parameter by key with a
 * default, sizes the history buffers from the configured counts and builds a Kalman model from the
 * configured noise figures. The nested ALGORITHM_FEATURE enum binds each named feature to one
 * implementation object. apply hands that object this state, and each lifecycle call is forwarded
 * only while the constant is marked for use.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.math.MovingAverage;
import at.ixdavan.bauinf.sensor.strapdown.KalmanFilter;
import at.ixdavan.bauinf.sensor.strapdown.MotionFilter;
import at.ixdavan.bauinf.sensor.strapdown.StrapdownKalmanFilter2;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class AlgorithmVariables {

    /**
     * Fields declared without an initializer start at 0, false or null and are written by the
     * features, not by the constructor. BarometerFeature.finishStep takes heightEstimate from
     * baroHeightDelta or lastBaroHeight and always adds initialHeight last, so a delta of 1.0 with
     * the default 2.6 gives 3.6.
     */
    public double heightEstimate;
    public double timestep;
    public double magnitudeA;
    public double magnitudeB;
    public double gyroNorm;
    public double accelNorm;
    public double zuptVariance;
    public double zuptThreshold;
    public double stanceTime;
    public double swingTime;
    public double stepTimeRight;
    public double stepTimeLeft;
    public double kalmanCovariance;
    public double kalmanGain;
    public double sinHeading;
    public double cosHeading;
    /**
     * BarometerFeature computes -(mean of baroStack - baroHeight) * 0.08 and then replaces it with
     * the mean of verticalStepStack; e.g. a stack mean 12.5 below baroHeight gives 1.0 before that
     * smoothing.
     */
    public double baroHeightDelta;
    /**
     * BarometerFeature stores a pressure here, not a height: first the nonzero first reading, then
     * the mean of baroStack once sampleCounter reaches barometerStackSize-1. It serves as the
     * reference for baroHeightDelta.
     */
    public double baroHeight;
    public double gpsNorth;
    public double gpsEast;
    public double yaw;
    public double roll;
    public double pitch;
    public boolean gpsFixValid;
    public boolean stairsDetected;
    public boolean zuptActive;
    public double heightResidual;
    /**
     * Last baro delta taken by the fused update; finishStep reuses it on steps where stairCounter
     * has not reached stepsForBaroUpdate, and whenever fusion and store-only are both off.
     */
    public double lastBaroHeight;
    public int stepCount;
    public CalibrationBase calibration;
    public double posX;
    public double posY;
    public double posZ;
    public double velX;
    public double velY;
    public double velZ;
    public double accX;
    public double accY;
    public double accZ;
    public double gyroX;
    public double gyroY;
    public double gyroZ;
    public double magX;
    public double magY;
    public double magZ;
    public double stepLength;
    public double stepHeightDelta;
    public double stepDuration;
    public double stepFrequency;
    public double stepStartTime;
    public double stepEndTime;
    public double heading;
    public double headingDelta;
    public double headingDrift;
    public double yawDrift;
    public double lastYaw;
    public double lastRoll;
    public double lastPitch;
    public double gpsLat;
    public double gpsLon;
    public double gpsAltitude;
    public double gpsAccuracy;
    public double gpsDistance;
    public double gpsStartHeading;
    public double imuHeading;
    public double imuDistance;
    public double horizontalDrift;
    public double verticalDrift;
    public double driftRateX;
    public double driftRateY;
    public double driftRateZ;
    public double startX;
    public double startY;
    public double startZ;
    public double lastX;
    public double lastY;
    public double lastZ;
    public double curvature;
    public double turnAngle;
    public double pathLength;
    public double sampleRate;
    public double lastTimestamp;
    public double pressure;
    public double temperature;
    public double angleOffset;

    // state shared by the turn, constraint, drift and attitude features
    public double accelBiasX;
    public double accelBiasY;
    public double accelBiasZ;
    public double gyroBiasX;
    public double gyroBiasY;
    public double gyroBiasZ;
    public double biasUpdateA;
    public double biasUpdateB;
    public double biasUpdateC;
    public double filterStateA;
    public double filterStateB;
    public double filterStateC;
    public double filterStateD;
    public double filterStateE;
    public double gpsDriftX;
    public double gpsDriftY;
    public double gpsDriftZ;
    public double magDriftX;
    public double magDriftY;
    public double magDriftZ;
    public double sinLat;
    public double cosLat;
    public double headingRotation;
    public double headingRate;
    public double pitchRate;
    public double rollRate;
    public double pressureOffset;
    public double positionNorth;
    public double positionEast;
    public double positionUp;
    public double velocityNorth;
    public double velocityEast;
    public double velocityUp;
    public double processNoise;
    public double measurementNoise;
    public double positionDelta;
    public double dampingA;
    public double dampingB;
    public double dampingC;
    public double lastAltitude;
    public boolean logSamples;

    /**
     * Each constant holds one implementation created when the enum class loads, so that object and
     * any state it keeps are shared by every user of the constant.
     */
    public enum ALGORITHM_FEATURE implements AlgorithmFeature{
        /**
         * Implementations are built with no-argument constructors; BarometerFeature's passes null
         * to the base, leaving it disabled until apply attaches variables.
         */
        ZUPTDetection(new ZuptDetector()),
        GPSProcessing(new HeadingEstimator()),
        BarometerProcessing(new BarometerFeature()),
        GPSStartHeadingCorrection(new ConstraintApplier()),
        HeadingCorrection(new YawDriftCompensator()),
        HorizontalDriftCorrection(new StepLogger()),
        VerticalDriftCorrection(new VerticalDriftCorrector()),
        KalmanIMUStrapdown(new StrapdownFilterStep()),
        KalmanIMUFusionGPS(new PositionRotator()),
        ManualIMUFusionIMUStrapdownKalman(new AttitudeDeltaTracker()),
        ManualIMUFusionGPS(new TurnDetector());

        private AlgorithmFeatureBase featureImplementation = null;
        /**
         * Starts false, so every hook is a no-op and shouldRun returns false until
         * setToBeUsed(true).
         */
        private boolean toBeUsed = false;

        private ALGORITHM_FEATURE(AlgorithmFeatureBase featureImplementation){
            this.featureImplementation = featureImplementation;
        }
        /**
         * Only flips the gate; apply attaches variables only while this flag is true, so call this
         * first.
         */
        public void setToBeUsed(boolean used){
            toBeUsed = used;
        }

        /**
         * When the constant is not in use, the implementation keeps whatever variables it had;
         * calling again with another instance rebinds the single shared implementation.
         */
        public void apply(AlgorithmVariables av){
            if (toBeUsed){
                featureImplementation.setVariables(av);
            }
        }

        /**
         * Skips the implementation entirely when not in use.
         */
        @Override
        public boolean shouldRun(List<double[]> stepSamples, List<double[]> intervalSamples) {
            if (!toBeUsed){
                return false;
            }else{
                return featureImplementation.shouldRun(stepSamples,intervalSamples);
            }
        }

        /**
         * This and the following forwarders share one rule: the call reaches the implementation
         * only while toBeUsed is true and is dropped silently otherwise.
         */
        @Override
        public void beforeStep(List<double[]> stepSamples, List<double[]> intervalSamples) {
            if(toBeUsed){
                featureImplementation.beforeStep(stepSamples,intervalSamples);
            }
        }

        @Override
        public void computeStep(List<double[]> stepSamples, List<double[]> intervalSamples) {
            if(toBeUsed){
                featureImplementation.computeStep(stepSamples,intervalSamples);
            }
        }

        @Override
        public void afterStep(List<double[]> stepSamples, List<double[]> intervalSamples) {
            if(toBeUsed){
                featureImplementation.afterStep(stepSamples,intervalSamples);
            }
        }

        @Override
        public void finishStep(List<double[]> stepSamples, List<double[]> intervalSamples) {
            if(toBeUsed){
                featureImplementation.finishStep(stepSamples,intervalSamples);
            }
        }

        /**
         * The SampleProcessor callbacks use the same gate.
         */
        @Override
        public void onStop(List<double[]> stepSamples, List<double[]> intervalSamples) {
            if(toBeUsed){
                featureImplementation.onStop(stepSamples,intervalSamples);
            }
        }

        @Override
        public void onStart(List<double[]> stepSamples, List<double[]> intervalSamples) {
            if(toBeUsed){
                featureImplementation.onStart(stepSamples,intervalSamples);
            }
        }

        @Override
        public void onSample(List<double[]> stepSamples, List<double[]> intervalSamples) {
            if(toBeUsed){
                featureImplementation.onSample(stepSamples,intervalSamples);
            }
        }
    }

    /**
     * Shared formatter with a comma as decimal separator and at most four fraction digits. The
     * pattern defines no grouping, so the dot grouping symbol is not printed, and 1234.56789
     * formats as 1234,5679.
     */
    public static final DecimalFormat NUMBER_FORMAT;

    static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        NUMBER_FORMAT = new DecimalFormat("#.####", symbols);
    }

    /**
     * Sentinels for an unassigned path or column. An index left at -1 throws
     * ArrayIndexOutOfBoundsException when a feature reads a sample with it, as BarometerFeature
     * does with pressureIndex.
     */
    private static final String NOT_SET_PATH = "algorithm path not set";
    private static final int NOT_SET_INDEX = -1;

    public final boolean debugMode = false;

    public enum SensorCoordinateSystem {
        xNORTH_yEAST_zDOWN, xNORTH_yWEST_zUP
    }

    /**
     * Axes default to north, west, up; the only alternative is north, east, down.
     */
    public SensorCoordinateSystem coordinateSystem = SensorCoordinateSystem.xNORTH_yWEST_zUP;

    // Sample column indices, -1 while not set
    public int gpsIndex = NOT_SET_INDEX;
    public int accelIndexX = NOT_SET_INDEX;
    public int accelIndexY = NOT_SET_INDEX;
    public int accelIndexZ = NOT_SET_INDEX;
    public int gyroIndexX = NOT_SET_INDEX;
    public int gyroIndexY = NOT_SET_INDEX;
    public int gyroIndexZ = NOT_SET_INDEX;
    public int magIndexX = NOT_SET_INDEX;
    public int magIndexY = NOT_SET_INDEX;
    public int magIndexZ = NOT_SET_INDEX;
    public int baroIndex = NOT_SET_INDEX;
    public int timeIndex = NOT_SET_INDEX;
    public int pitchIndex = NOT_SET_INDEX;
    public int rollIndex = NOT_SET_INDEX;
    public int yawIndex = NOT_SET_INDEX;
    public int headingIndex = NOT_SET_INDEX;
    public int altitudeIndex = NOT_SET_INDEX;
    public int speedIndex = NOT_SET_INDEX;
    public int distanceIndex = NOT_SET_INDEX;
    public int stepIndex = NOT_SET_INDEX;
    public int pressureIndex = NOT_SET_INDEX;
    public int tempIndex = NOT_SET_INDEX;
    public int quatWIndex = NOT_SET_INDEX;
    public int quatXIndex = NOT_SET_INDEX;
    public int quatYIndex = NOT_SET_INDEX;
    public int quatZIndex = NOT_SET_INDEX;
    public int localAccZIndex = NOT_SET_INDEX;

    public String algorithmPath = NOT_SET_PATH;

    public final boolean calibrated = false;

    public final boolean initialized = false;

    public boolean zuptEnabled = false;

    public double headingOffset = 0;

    //Counter welcher zum aktuellen Array position springt
    public int sampleCounter = 0;
    //Counter für Sample-Anzahl
    public int sampleIndex = 0;

    /**
     * Three-element x, y, z working vectors, all zero at start.
     */
    public double[] accelBuffer = {0, 0, 0};
    public double[] gyroBuffer = {0, 0, 0};
    public double[] magBuffer = {0, 0, 0};

    public double[] velocityBuffer = {0, 0, 0};
    public double[] positionBuffer = {0, 0, 0};

    // Nullgeschwindigkeitsbedingung

    public boolean zuptFlag = false;

    // Schrittdetektion

    //Schritt wurde erkannt
    public boolean stepDetectedFlag = true;

    public int stepBufferCount = 0;

    //Zählt wie oft eine Nullgeschwindigkeitsbedingung erkannt wurde
    public int zuptCount = 0;

    //Zählt wieviele Barometerwerte seit dem letzten Schritt gemessen wurden
    public int barometerCount;

    public double gpsLatOffset;
    public double gpsLonOffset;

    public double lastRollDelta;
    public double lastSpeed;

    /**
     * Only scaleX, scaleA, scaleB and scaleC start at 1; scaleY, scaleZ, biasA and biasB start at
     * 0.
     */
    public double scaleX = 1;
    public double scaleY;
    public double scaleZ;
    public double scaleA = 1;
    public double scaleB = 1;
    public double biasA;
    public double biasB;
    public double scaleC = 1;

    /**
     * Zero vectors until a feature writes them.
     */
    public double[] gravityVector = {0, 0, 0};
    public double[] magnetVector = {0, 0, 0};

    public double[] axisFactors = {0, 0};

    public double[] quaternion = new double[4];

    /**
     * BarometerFeature.finishStep applies a new baro height when this equals stepsForBaroUpdate
     * and then resets it to 0.
     */
    public int stairCounter = 0;

    /**
     * Last accepted pressure reading. While it is 0, BarometerFeature computes no baroHeightDelta
     * and skips the fused and store-only height updates.
     */
    public double baroReference = 0;

    public double gpsSpeed = 0;
    public double gpsHeading = 0;
    public double gpsTime = 0;

    public StrapdownKalmanFilter2 sensorSource = null;
    public List<Double> timeSeries = new ArrayList<>();
    /**
     * Moving average constructed with 10.
     */
    public MovingAverage sampleBuffer = new MovingAverage(10);
    /**
     * rawPositions and imuSamples stay null until assigned, so they must be checked before use.
     */
    public ArrayList<RawPosition> rawPositions = null;
    public ArrayList<double[]> imuSamples = null;
    public double totalDistance = 0;

    /**
     * Must not be null, since the constructor reads from it at once.
     */
    protected Configuration configuration;
    public double sensitivity;
    public double velocityPrecision;
    public double amplitudePrecision;
    public double minStepTime;
    public double maxStepTime;
    public double minDistance;
    public double minInterval;
    public int zeroValueCount;
    public int lookAhead;
    public double speedFactorA;
    public double speedFactorB;
    public double speedFactorC;
    public boolean useStairs;
    public double stepHeight;
    public double stepWidth;
    public double timePrecision;
    public boolean logZupt;
    public boolean logStep;
    public boolean logParameters;
    public boolean logDrift;
    /**
     * Final settings are assigned exactly once in the constructor and cannot be changed by
     * features afterwards; the non-final ones above can.
     */
    public final boolean useExternalGpsForIntegration;
    public final boolean useInternalGpsForIntegration;
    public final boolean storeOnlyGpsData;
    public final boolean gpsDataAvailable;
    public final boolean gpsInitialAngleEstimation;
    public final boolean gpsPositionCatching;
    public final boolean gpsPermanentAngleEstimation;
    public final double initialAngleGpsDistance;
    public final double catchRadiusForGps;
    public final double maximumCatchForGps;
    public final double gpsQualityParameter;
    public final double angleMatchingImuGps;
    public final double minimumAverageAngles;
    public final double maximumAverageAngles;
    public final double standardDeviationThreshold;
    public final double minimumHeadingThreshold;
    public final double maximumHeadingDifferenceThreshold;
    public final double stepLengthThresholdForGps;
    public final double curvatureThresholdForGps;
    public final int angleCalibrationCount;

    public final boolean baroDataAvailable;
    public final boolean storeOnlyBaroData;
    public final boolean doBaroDataFusion;
    public final int barometerStackSize;
    public final int verticalStepStackSize;
    public final int stepsForBaroUpdate;

    public final boolean doHeadingCorrection;
    public final boolean doAbsoluteCorrection;
    public final double headingLowerLimit;
    public final int yawCalibrationCount;
    public final boolean useKalmanFilter;
    public final boolean useGpsInKalman;
    public final boolean useImuInKalman;
    public final double systemAccelMs2;
    public final double gpsXMeters;
    public final double gpsYMeters;
    public final double compassDeg;
    public final double speedMs;
    public final boolean useStrapdownKalmanFilter;
    public boolean useSensorInternalAlignment;
    final boolean useSensorInternalAlignmentAlt;
    public final double manualClockwiseHeadingCorrectionDeg;
    public final boolean logPositionsForMatlab;
    public final boolean mergePositionsWithImu;
    public final int strapdownKalmanFrequencyHz;
    public final boolean withGyroZupt;
    public final boolean doGyroZuptOnly;
    public final double initialHeight;
    public final boolean doPlausibilityCheck;
    public final boolean performInitialAngleEstimation;
    public final double initialAngleTestDistance;
    /**
     * History and stack arrays are allocated in the constructor from the configured counts.
     */
    public double[] angleHistoryA;

    public double[] angleHistoryB;
    public double[][] angleHistoryMatrix;
    public double[] baroStack;
    public double[] verticalStepStack;
    public double[] yawStackA;
    public double[] yawStackB;
    public final KalmanFilter kalmanModel;

    /**
     * Reads every setting by key with an accompanying default value, then allocates the buffers,
     * so the counts must be read before the arrays are created. A negative count makes array
     * creation throw NegativeArraySizeException.
     */
    public AlgorithmVariables(String path, Configuration config){
        configuration = config;
        algorithmPath = path;

        // Step detection settings; by default minStepTime is 0.5 and maxStepTime is 2.
        sensitivity = configuration.getDouble("SENSITIVITY", 2.0);
        velocityPrecision = configuration.getDouble("V_PRECISION", 0.3);
        amplitudePrecision = configuration.getDouble("AM_PRECISION", 0.5);
        minStepTime = configuration.getDouble("T_STEP_MIN", 0.5);
        maxStepTime = configuration.getDouble("T_STEP_MAX", 2);
        minDistance = configuration.getDouble("MIN_WEG", 0.3);
        minInterval = configuration.getDouble("MIN_INT", 5);
        zeroValueCount = configuration.getInt("ANZ_NULLWERTE", 5);
        lookAhead = configuration.getInt("LOOK_AHEAD", 20);
        speedFactorA = configuration.getDouble("SPEED_FACTOR_A", 0.06);
        speedFactorB = configuration.getDouble("SPEED_FACTOR_B", -0.2);
        speedFactorC = configuration.getDouble("SPEED_FACTOR_C", 1.2);
        useStairs = configuration.getBoolean("IF_STAIRS", true);
        stepHeight = configuration.getDouble("STEP_HEIGHT", 0.15);
        stepWidth = configuration.getDouble("STUFEN_BREITE", 0.3);
        timePrecision = configuration.getDouble("T_PRECISION", 0.12);
        logZupt = configuration.getBoolean("LOG_ZUPT", false);
        logStep = configuration.getBoolean("LOG_STEP", false);
        logParameters = configuration.getBoolean("LOG_PARAMETERS", true);
        logDrift = configuration.getBoolean("LOG_DRIFT", false);
        // GPS settings: using GPS data for integration is off by default, while GPS availability
        // and the angle estimation and position catching options default to on.
        useExternalGpsForIntegration = configuration.getBoolean("use_external_GPS_data_for_integration", false);
        useInternalGpsForIntegration = configuration.getBoolean("use_internal_GPS_data_for_integration", false);
        storeOnlyGpsData = configuration.getBoolean("store_only_GPS_data", false);
        gpsDataAvailable = configuration.getBoolean("GPS_data_are_available", true);
        gpsInitialAngleEstimation = configuration.getBoolean("GPS_initial_angle_estimation", true);
        gpsPositionCatching = configuration.getBoolean("GPS_position_catching", true);
        gpsPermanentAngleEstimation = configuration.getBoolean("GPS_permanent_angle_estimation", true);
        initialAngleGpsDistance = configuration.getDouble("initial_angle_GPS_distance", 5);
        catchRadiusForGps = configuration.getDouble("catch_radius_for_GPS", 1);
        maximumCatchForGps = configuration.getDouble("maximum_catch_for_GPS", 7);
        gpsQualityParameter = configuration.getDouble("GPS_quality_parameter", 1.3);
        angleMatchingImuGps = configuration.getDouble("angle_matching_between_IMU_and_GPS", 0.15);
        minimumAverageAngles = configuration.getDouble("minimum_average_angles", 0.14);
        maximumAverageAngles = configuration.getDouble("maximum_average_angles", 0.25);
        standardDeviationThreshold = configuration.getDouble("standard_deviation_threshold", 0.15);
        minimumHeadingThreshold = configuration.getDouble("minimum_heading_threshold", 18);
        maximumHeadingDifferenceThreshold = configuration.getDouble("maximum_heading_difference_threshold", 0.05);
        stepLengthThresholdForGps = configuration.getDouble("step_length_threshold_for_GPS", 0.55);
        curvatureThresholdForGps = configuration.getDouble("curvature_threshold_for_GPS", 0.02);
        angleCalibrationCount = configuration.getInt("number_of_values_for_angle_calibrations", 5);

        // Barometer settings. barometerStackSize and verticalStepStackSize size the stacks
        // BarometerFeature fills with shiftIn, so a size of 0 gives empty arrays on which shiftIn
        // throws and mean returns NaN.
        baroDataAvailable = configuration.getBoolean("baro_data_are_available", true);
        storeOnlyBaroData = configuration.getBoolean("store_only_baro_data", false);
        doBaroDataFusion = configuration.getBoolean("do_Baro_data_fusion", true);
        barometerStackSize = configuration.getInt("size_of_barometer_stack", 5);
        verticalStepStackSize = configuration.getInt("size_of_vertical_step_stack", 3);
        // Default 1: when stairCounter equals 1, BarometerFeature takes the new baro delta and
        // resets stairCounter to 0.
        stepsForBaroUpdate = configuration.getInt("number_of_steps_for_baro_update", 1);

        doHeadingCorrection = configuration.getBoolean("do_heading_correction", true);
        doAbsoluteCorrection = configuration.getBoolean("do_absolut_correction", true);
        headingLowerLimit = configuration.getDouble("heading_lower_limit", 0.4);
        yawCalibrationCount = configuration.getInt("number_of_values_for_yaw_calibrations", 5);

        // Kalman switches, all on by default.
        useKalmanFilter = configuration.getBoolean("use_kalman_filter", true);
        useGpsInKalman = configuration.getBoolean("use_GPS_in_kalman", true);
        useImuInKalman = configuration.getBoolean("use_IMU_in_kalman", true);

        // systemAccelMs2 is passed twice to the MotionFilter, followed by gpsXMeters, gpsYMeters,
        // speedMs and compassDeg in that order.
        systemAccelMs2 = configuration.getDouble("system_m_s2", 1.01);
        gpsXMeters = configuration.getDouble("GPS_X_m", 5.1);
        gpsYMeters = configuration.getDouble("GPS_Y_m", 5.1);
        speedMs = configuration.getDouble("speed_m_s", 2.11);
        compassDeg = configuration.getDouble("compass_deg", 0.2);

        useStrapdownKalmanFilter = configuration.getBoolean("use_strapdown_Kalman_filter", true);
        useSensorInternalAlignment = configuration.getBoolean("use_sensor_internal_alignment", true);
        useSensorInternalAlignmentAlt = configuration.getBoolean("use_sensor_internal_alignment", false);

        manualClockwiseHeadingCorrectionDeg = configuration.getDouble("manual_clockwise_heading_correction_deg", 0);

        logPositionsForMatlab = configuration.getBoolean("log_positions_for_matlab", false);
        mergePositionsWithImu = configuration.getBoolean("merge_positions_with_IMU", true);
        strapdownKalmanFrequencyHz = configuration.getInt("strapdown_kalman_filter_processing_frequency_Hz", -1);
        withGyroZupt = configuration.getBoolean("with_gyro_ZUPT", false);
        doGyroZuptOnly = configuration.getBoolean("do_gyro_ZUPT_only", false);
        // Added to every height estimate at the end of BarometerFeature.finishStep;
        // BarometerFeature also seeds heightEstimate with it on the first step.
        initialHeight = configuration.getDouble("initial_height", 2.6);
        doPlausibilityCheck = configuration.getBoolean("do_plausibility_check", false);

        // These two are read from ConfigRegistry's General configuration rather than from config.
        performInitialAngleEstimation = ConfigRegistry.getConfig("General").getBoolean("perform_initial_angle_estimation", false);
        initialAngleTestDistance = ConfigRegistry.getConfig("General").getDouble("initial_angle_test_distance", 3);

        angleHistoryA = new double[angleCalibrationCount];
        angleHistoryB = new double[angleCalibrationCount];
        // Four columns per row, matching the fixed four columns shiftInRow copies.
        angleHistoryMatrix = new double[angleCalibrationCount][4];
        baroStack = new double[barometerStackSize];
        // Except for baroStack, which BarometerFeature fills with the first pressure on the first
        // step, these buffers start at 0. A mean over them leans toward 0 until they are full;
        // e.g. with verticalStepStackSize 3, a first delta of 1.5 averages to 0.5.
        verticalStepStack = new double[verticalStepStackSize];
        // yawStackA and yawStackB each hold yawCalibrationCount values, 5 by default.
        yawStackA = new double[yawCalibrationCount];
        yawStackB = new double[yawCalibrationCount];

        // create Kalman filter
        kalmanModel = new MotionFilter("BELTAVIO-KalmanFilter", systemAccelMs2, systemAccelMs2, gpsXMeters, gpsYMeters, speedMs, compassDeg);
    }
}
