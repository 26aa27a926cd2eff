/*
 * A fifteen-state strapdown Kalman filter: the state holds roll, pitch and yaw, north/east/down
 * velocity and position, and gyro and accelerometer biases, in that order. propagate is called per
 * IMU sample; it integrates bias-corrected gyro rates into attitude and accelerations into
 * velocity and position, then grows the covariance. Each update method builds a measurement,
 * matrix and noise and hands them to applyGatedUpdate, which corrects state and covariance in
 * place. Every block is kept twice, as its own 3x1 matrix and as a slice of the 15x1 state, and
 * only the private setters keep the two copies in step. The step updates return null until
 * updateVelocity has stored its reference values.
 */
package at.ixdavan.bauinf.sensor.strapdown;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import at.ixdavan.bauinf.io.TextFileWriter;
import at.ixdavan.bauinf.sensor.ResultHandler;
import at.ixdavan.bauinf.sensor.SampleSource;
import at.ixdavan.bauinf.sensor.math.GeodeticMath;
import at.ixdavan.bauinf.utils.Configuration;

import org.apache.log4j.Logger;

/**
 * Core class for the position estimation.<br>
 * Fifteen state position and attitude estimation. The accelerometer is used as the model input.
 * 
 * Measurement updates for velocity, magnetometer and static phases 
 */
public class StrapdownKalmanFilter2 implements ResultHandler 
{

	// Finals
	private static final int DEFAULT_RATE = 100;
	/**
	 * Receives the timestamp warning from propagate and the bias message from handle.
	 */
	public static final Logger LOGGER = Logger.getLogger( StrapdownKalmanFilter2.class );
	/**
	 * lastRollPitch actually holds the 1x1 yaw saved by updateVelocity, while lastStepRollPitch
	 * holds the roll and pitch from that same moment; both stay null until the first velocity
	 * update.
	 */
	private Matrix state, covariance, lastRollPitch, lastSensorYaw, lastStepRollPitch; 
	private final double invalidValue = -1.0;
	private final Matrix measurementBuffer = new Matrix(6,1);
	/**
	 * Never written after construction, so the velocity update always fuses a zero-velocity
	 * measurement.
	 */
	private final Matrix velocityInput = new Matrix(3,1);
	/**
	 * Returned as the innovation when a gate rejects a measurement, so a -1 row in the innovation
	 * CSV marks a skipped update.
	 */
	private final Matrix invalidInnovation = new Matrix(new double[][] {{invalidValue}});
	
	//imu State	Indices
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
	
	// Not final: may change as samples arrive
	private double lastTimestamp = 0;
	private boolean qFlag = true;
	private final Matrix velocity=new Matrix(3,1);
	private boolean velocityFlag=true;
	private final Matrix position=new Matrix(3,1);
	private boolean positionFlag=true;
	private final Matrix attitude=new Matrix(3,1);
    private boolean attitudeFlag=true;
    private final Matrix gyroBias=new Matrix(3,1);
    private boolean gyroBiasFlag=true;
    private final Matrix accBias=new Matrix(3,1);
    /**
     * Shared by all update methods; a skipped update returns whatever the previous update left
     * here, which is three nulls before any update has run.
     */
    private Matrix[] outputs = new Matrix[3];
    
    private Configuration settings;
    /**
     * Read in handle: true writes the received gyro bias straight into the state, false fuses it
     * as a measurement.
     */
    private final boolean recalcGyroBias;
    
    // File headers and outputs
  	private final String fileBase, outputDir, velocityHeaders[], magneticYawHeaders[], stepYawHeaders[], sensorYawHeaders[], gyroBiasHeaders[], accBiasHeaders[], attitudeHeaders[], stateHeaders[], covarianceHeaders[];
  	private final boolean csvLogging, stationary;
  	/**
  	 * updatePeriod is used as a rate: 100 gives defaultDt = 0.01 s, and that step is used only for
  	 * the first propagate call.
  	 */
  	private final double updatePeriod, defaultDt; // assuming constant update rate
		
  	// Noises
  	private Matrix velocityNoise, staticRollPitchNoise, sensorRollPitchNoise, stepRollPitchNoise;
	private double magneticYawThreshold;
	private final double stepYawGate = Math.toRadians(10);
	private Matrix magneticYawNoise, stepYawNoise, sensorYawNoiseTight, sensorYawNoise, staticGyroNoise, staticAccNoise;
	private final Matrix processNoise, gravity, velocityMeasurementMatrix, gyroBiasMeasurementMatrix, accBiasMeasurementMatrix, rollPitchMeasurementMatrix, yawMeasurementMatrix, sensorYawMeasurementMatrix;
	
	/**
     * Constructor for {@link StrapdownKalmanFilter2}
     * @param fileBase
     * @param csvLogging
     * @param stationary
     * @param initAtt
     * @param initVel
     * @param initPos
     * @param initGB
     * @param initAB
     * @param updatePeriod update rate
     * @param settings
     */
	public StrapdownKalmanFilter2(String fileBase, boolean csvLogging, boolean stationary, double[] initAtt, double[] initVel, double[] initPos, double[] initGB, double[] initAB, double updatePeriod, Configuration settings)
	{
		// Must be assigned before initState, which reads the initial noise settings from it.
		this.settings = settings;
		recalcGyroBias = settings.getBoolean( "force_recalculated_gyro_bias_in_kalman_filter", true );
		this.fileBase = fileBase;
		outputDir = "output/strapdownKalman/";
		velocityHeaders = new String[] {"time [s]", "velXInnovation", "velYInnovation", "velZInnovation"};
		magneticYawHeaders = new String[] {"time [s]", "magnYawInnovation"};
		stepYawHeaders = new String[] {"time [s]", "stepYawInnovation"};
		sensorYawHeaders = new String[] {"time [s]", "sensorYawInnovation"};
		gyroBiasHeaders = new String[] {"time [s]", "gyroBiasXInnovation", "gyroBiasYInnovation", "gyroBiasZInnovation" };
		accBiasHeaders = new String[] {"time [s]", "accBiasXInnovation", "accBiasYInnovation", "accBiasZInnovation" };
		attitudeHeaders = new String[] {"time [s]", "rollInnovation", "pitchInnovation"};
		stateHeaders = new String[] {"time [s]", "rollX [rad]", "pitchY [rad]", "yawZ [rad]", "velNorth [m/s]", "velEast [m/s]", "velDown [m/s]", "posNorth [m]", "posEast [m]", "posDown [m]", "gyroBiasX [rad/s]", "gyroBiasY [rad/s]", "gyroBiasZ [rad/s]", "accBiasX [m/s2]", "accBiasY [m/s2]", "accBiasZ [m/s2]"};
		covarianceHeaders = new String[] {"time [s]", "P1|1_rollX [rad]", "P2|2_pitchY [rad]", "P3|3_yawZ [rad]", "P4|4_vNorth [m/s]", "P5|5_vEast [m/s]", "P6|6_vDown [m/s]", "P7|7_posNorth [m]", "P8|8_posEast [m]", "P9|9_posDown [m]", "P10|10_gyroBiasX [rad/s]", "P11|11_gyroBiasY [rad/s]", "P12|12_gyroBiasZ [rad/s]", "P13|13_accBiasX [m/s2]", "P14|14_accBiasY [m/s2]", "P15|15_accBiasZ [m/s2]"};
		this.csvLogging = csvLogging;
		this.stationary = stationary;
		this.updatePeriod = updatePeriod;
		// A rate of zero or below would divide by zero, so it falls back to DEFAULT_RATE, giving
		// the same 0.01 s.
		if (this.updatePeriod > 0) {
			defaultDt = 1/this.updatePeriod;
		} else {
			defaultDt = 1.0 / DEFAULT_RATE;
		}
		
		// The state and covariance must exist before the measurement matrices below are built
		// against their 15-column layout.
		initState(initAtt, initVel, initPos, initGB, initAB);

		// Initialize fixed variables
		
		// Velocity noise
		double s = Math.pow(settings.getDouble("strapdown_kalman_filter_velocity_measurement_noise_m_s", 0.01) , 2);
		velocityNoise = new Matrix(new double[][] { {s, 0, 0}, {0, s, 0}, {0, 0, s} });
				
		// Static roll pitch noise
		double rollAngle = Math.toRadians(1);
		double pitchAngle = Math.toRadians(1);
		double rollTmp = Math.pow(rollAngle, 2);
		double pitchTmp = Math.pow(pitchAngle, 2);
		// One degree is about 0.01745 rad, so each diagonal entry is about 3.05e-4 rad².
		staticRollPitchNoise = new Matrix(new double[][] { {rollTmp, 0}, {0, pitchTmp} });
		
		// Sensor roll pitch noise
		double rollSensorAngle = Math.toRadians(5);
		double pitchSensorAngle = Math.toRadians(5);
		double rollSensorTmp = Math.pow(rollSensorAngle, 2);
		double pitchSensorTmp = Math.pow(pitchSensorAngle, 2);
		sensorRollPitchNoise = new Matrix(new double[][] { {rollSensorTmp, 0}, {0, pitchSensorTmp} });
		
		// Step roll pitch noise
		double rollStep = Math.toRadians(0.3);
		double pitchStep = Math.toRadians(0.3);
		double rollStepTmp = Math.pow(rollStep, 2);
		double pitchStepTmp = Math.pow(pitchStep, 2);
		stepRollPitchNoise = new Matrix(new double[][] { {rollStepTmp, 0}, {0, pitchStepTmp} });
		
		//Magnetic Yaw Noise
		magneticYawThreshold = Math.toRadians(settings.getDouble("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 10.0));
		double magneticYawAngle = Math.toRadians(settings.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 15.0));
		double magneticYawTmp = Math.pow(magneticYawAngle, 2);
		magneticYawNoise = new Matrix(new double[][] { {magneticYawTmp} });
		
		// Step Yaw Noise
		double stepyaw = Math.toRadians(0.85);
		double stepyawTmp = Math.pow(stepyaw, 2);
		stepYawNoise = new Matrix(new double[][] { {stepyawTmp} });
		
		//Sensor Yaw Noise			
		double sensorYawNoiseTightAngle = Math.toRadians(1);
		double sensorYawNoiseTightTmp = Math.pow(sensorYawNoiseTightAngle, 2);
		// The tight 1° yaw noise is used by updateYawDifference, and the 10° noise below is used
		// by updateSensorYaw.
		sensorYawNoiseTight = new Matrix(new double[][] { {sensorYawNoiseTightTmp} });
		
		double sensorYawNoiseAngle = Math.toRadians(10);
		double sensorYawNoiseTmp = Math.pow(sensorYawNoiseAngle, 2);
		sensorYawNoise = new Matrix(new double[][] { {sensorYawNoiseTmp} });

		
		// Static gyro bias noise
		double gAng = 0.01;
		double gyroTmp = Math.pow(gAng, 2);
		staticGyroNoise = new Matrix(new double[][] { {gyroTmp, 0, 0}, {0, gyroTmp, 0}, {0, 0, gyroTmp} });
		
		// Static acc bias noise
		double aAng = 0.02;
		double accTmp = Math.pow(aAng, 2);
		staticAccNoise = new Matrix(new double[][] { {accTmp, 0, 0}, {0, accTmp, 0}, {0, 0, accTmp} });
		
		// Process noise - how much the model deviates from the physical system (constant)
		processNoise = new Matrix(15,15);
		double gyroNoise = Math.pow(0.001,2);
		double accNoise = Math.pow(0.01,2);
		double positionNoise = Math.pow(0,2);
		double gyroBiasNoise = Math.pow(0,2);
		double accBiasNoise = Math.pow(0,2);
		
		Matrix gyroT = Matrix.identity(3,3).timesEquals(gyroNoise);
		Matrix accT = Matrix.identity(3,3).timesEquals(accNoise);
		Matrix positionT = Matrix.identity(3,3).timesEquals(positionNoise);
		Matrix gyroBiasT = Matrix.identity(3,3).timesEquals(gyroBiasNoise);
		Matrix  accBiasT = Matrix.identity(3,3).timesEquals(accBiasNoise);

		
		processNoise.setMatrix(0, 2, 0, 2, gyroT);
		processNoise.setMatrix(3, 5, 3, 5, accT);
		processNoise.setMatrix(6, 8, 6, 8, positionT);
		processNoise.setMatrix(9, 11, 9,11, gyroBiasT);
		processNoise.setMatrix(12, 14, 12, 14, accBiasT);

		
		// Added to velocity in the down direction at every step. Stationary mode zeroes it, so
		// velocity then changes only through the rotated specific force.
		gravity = new Matrix(new double[][] { {0}, {0}, {this.stationary? 0 : 9.81} });
		
		// Velocity measurement matrix
		velocityMeasurementMatrix = new Matrix(3,15);
		// H picks states 3–5 with +I, so the innovation is simply the estimated velocity minus the
		// measurement.
		velocityMeasurementMatrix.setMatrix(0, 2, 3, 5, Matrix.identity(3,3));
		
		// Gyro bias measurement matrix
		gyroBiasMeasurementMatrix = new Matrix(3,15);
		// The bias and attitude matrices carry -I. Their gain rows therefore have the opposite
		// sign, and applyGatedUpdate adds rather than subtracts the bias correction. With P = p, R
		// = r and H = -1, K = -p/(p+r), and b + K(b-m) moves b toward m.
		gyroBiasMeasurementMatrix.setMatrix(0, 2, 9, 11 , Matrix.identity(3,3).uminus());
		
		// Acc bias measurement matrix
		accBiasMeasurementMatrix = new Matrix(3,15);
		accBiasMeasurementMatrix.setMatrix(0, 2, 12, 14 , Matrix.identity(3,3).uminus());
		
		// Roll pitch measurement matrix
		rollPitchMeasurementMatrix = new Matrix(2,15);
		rollPitchMeasurementMatrix.setMatrix(0,1,0,1, Matrix.identity(2,2).uminus());
		
		// Yaw measurement matrix: corresponds to yaw only
		yawMeasurementMatrix = new Matrix(1,15);
		// Both yaw matrices select only column 2 with -1; they are separate objects but have equal
		// contents.
		yawMeasurementMatrix.set(0,2,-1);
		
		//Sensor Yaw measurement matrix
		sensorYawMeasurementMatrix = new Matrix(1,15);
		sensorYawMeasurementMatrix.set(0,2,-1);
	}
	
	/**
     * Constructor for default update frequency
     * @param fileBase
     * @param csvLogging
     * @param stationary
     * @param initAtt
     * @param initVel
     * @param initPos
     * @param initGB
     * @param initAB 
     * @param settings settings to get input parameters
     */
	public StrapdownKalmanFilter2(String fileBase, boolean csvLogging, boolean stationary, double[] initAtt, double[] initVel, double[] initPos, double[] initGB, double[] initAB, Configuration settings)
	{
		// Uses DEFAULT_RATE, so the first propagate step is 0.01 s.
		this(fileBase, csvLogging, stationary, initAtt, initVel, initPos, initGB, initAB, DEFAULT_RATE, settings);
	}
	
	private void initState(double[] initAtt, double[] initVel, double[] initPos, double[] initGB, double[] initAB)
	{
		//Init state vector
		state = new Matrix(15,1);
		// Each initial array is laid out as one row and transposed into a 3x1 column; setMatrix
		// reads three values from it.
		setAttitude(new Matrix(new double[][] {initAtt}).transpose());
		setVelocity(new Matrix(new double[][] {initVel}).transpose());
		setPosition(new Matrix(new double[][] {initPos}).transpose());
		setGyroBias(new Matrix(new double[][] {initGB}).transpose());
		setAccBias(new Matrix(new double[][] {initAB}).transpose());
		
		//Init covariance
		covariance = new Matrix(15,15);
		//The angles are converted into Radiant and then to power(2) because that is the unit for covariances
		double rollVar = Math.pow(Math.toRadians(settings.getDouble("strapdown_kalman_filter_initial_roll_state_noise_deg", 4.0)),2);
	    double pitchVar = Math.pow(Math.toRadians(settings.getDouble("strapdown_kalman_filter_initial_pitch_state_noise_deg", 4.0)),2);
	    double yawVar = Math.pow(Math.toRadians(settings.getDouble("strapdown_kalman_filter_initial_yaw_state_noise_deg", 15.0)),2);
	    double velVar = Math.pow(settings.getDouble("strapdown_kalman_filter_initial_velocity_state_noise_m_s", 0.1), 2);
		double posVar = Math.pow(settings.getDouble("strapdown_kalman_filter_initial_position_state_noise_m", 0.5) , 2);
		double gyroBiasVar = Math.pow(settings.getDouble("strapdown_kalman_filter_initial_gyro_bias_state_noise_rad_s", 0.00005), 2);
		double accBiasVar = Math.pow(settings.getDouble("strapdown_kalman_filter_initial_acc_bias_state_noise_m_s2", 0.010000000000000002)	, 2);
		Matrix attiT = new Matrix(3,3);
		attiT.set(0,0, rollVar);
		attiT.set(1,1, pitchVar);
		attiT.set(2,2, yawVar);
		Matrix velT = Matrix.identity(3,3).timesEquals(velVar);
		Matrix posT = Matrix.identity(3,3).timesEquals(posVar);
		Matrix gbT = Matrix.identity(3,3).timesEquals(gyroBiasVar);
		Matrix abT = Matrix.identity(3,3).timesEquals(accBiasVar);
		
		covariance.setMatrix(0, 2, 0, 2, attiT);
		covariance.setMatrix(3, 5, 3, 5, velT);
		covariance.setMatrix(6, 8, 6, 8, posT);
		covariance.setMatrix(9,11,9,11, gbT);
		covariance.setMatrix(12,14, 12,14, abT);
	}

	/**
	 * Call this on every accelerometer/gyro step to attempt to update the state and covariance
	 * 
	 * @param meas IMU measurement
	 * @param time IMU measurement time
	 * @param g Optional rotation matrix; computed from the gyro rates if null
	 * @return internal matrices [state; covariance; transition matrix], or null for an outdated timestamp
	 */
	public Matrix[] propagate(Matrix meas, double time, Matrix g)
	{
		// Update pred dt
		if (time <= lastTimestamp) {
			// lastTimestamp starts at 0, so any first time of zero or less is also rejected here
			// and the state is left untouched.
			LOGGER.warn("New Timestamp older than last one!");
			return null;
		}
		// Once a valid sample has been seen, dt is the real gap: 10.00 s then 10.02 s gives dt =
		// 0.02.
		double dt = (lastTimestamp > 0) ? time - lastTimestamp : defaultDt;
		
		lastTimestamp = time;
		
		Matrix[] ret = new Matrix[3];
		
		// These are the live field matrices, not copies, so the in-place plusEquals further down
		// changes them directly before the setters mirror them into state.
		Matrix oldVelocity = getVelocity();
		Matrix oldPosition = getPosition();
		Matrix oldAttitude = getAttitude();
			
		// Gyro and acc measurements corrected by the biases
		Matrix wm = meas.getMatrix(0,2,0,0).minus(getGyroBias());
		Matrix f = meas.getMatrix(3,5,0,0).minus(getAccBias());
		
		//Extract rotation matrix
		Matrix c = null; // local output variable
		
		// A supplied rotation replaces the gyro-integrated one completely, though the gyro rates
		// are still bias-corrected above.
		if (g != null) {
		
			// Case 1: rotation matrix provided
			c = g;
			
		} else {
			
			// Case 2: rotate the old attitude by the gyro rates
			Matrix dR = deltaRotation(GeodeticMath.eulerToDcm(oldAttitude), dt, wm);
				
			// Re-orthogonalise - nearest neighbour calculation
			SingularValueDecomposition svd = dR.svd();
			// U·Vᵀ from the SVD is the orthogonal matrix nearest to dR, which removes the scale
			// and shear that numerical integration lets creep in.
			Matrix U = svd.getU();
			Matrix VT = svd.getV().transpose();
			c = U.times(VT);
		}
		
		// Convert to Euler as per convention	
		Matrix euler = GeodeticMath.dcmToEuler(c);

		// Update velocity (n/e/d frame) and position
		Matrix velocity = oldVelocity.plusEquals( c.times(f).times(dt) ).plusEquals( gravity.times(dt) );
		Matrix position = oldPosition.plusEquals( velocity.times(dt) ); // uses the updated velocity
		
		// Update state
		setAttitude(euler);
		setVelocity(velocity);
		setPosition(position);
		ret[0] = state;
		
		// Update covariance
		Matrix rf = skew( c.times(f) );
	
		// A is the continuous error model. Attitude error is driven by -C times gyro bias,
		// velocity error by skew(C·f) times attitude error and by C times accel bias, and position
		// error by velocity.
		Matrix A = new Matrix(15,15);
		A.setMatrix(0, 2, 9, 11, c.uminus());
		A.setMatrix(3, 5, 0, 2, rf);
		A.setMatrix(3, 5, 12, 14, c);
		A.setMatrix(6, 8, 3, 5, Matrix.identity(3,3));
		
		A = Matrix.identity(A.getRowDimension(),A.getColumnDimension()).plus(A.times(dt)); // first-order approximation of the matrix exponential
		ret[2] = A;
		
		
		// G maps Q onto the state: gyro noise through -C onto attitude, accel noise through C onto
		// velocity, and the bias noises onto the bias blocks directly.
		Matrix G = new Matrix(15,15);
		G.setMatrix(0, 2, 0, 2, c.uminus());
		G.setMatrix(3, 5, 3, 5, c);
		G.setMatrix(9, 11, 9, 11, Matrix.identity(3,3));
		G.setMatrix(12, 14, 12, 14, Matrix.identity(3,3));
		
		// Q is scaled by dt, so a longer gap between samples adds proportionally more process
		// uncertainty.
		covariance = ( A.times(covariance).times(A.transpose()) ).plus( (G.times(processNoise).times(dt).times(G.transpose())) );
		
		// Symmetrize by averaging with the transpose
		covariance = (covariance.plus(covariance.transpose())).times(0.5);
		ret[1] = covariance;

		return ret;
	}
	
	/**
	 * Rotates a rotation matrix by an angular rate over a time step
	 * @param dcm Rotation matrix
	 * @param h (seconds)
	 * @param w angular rate vector (rad/second)
	 * @return rotated matrix
	 */
	public Matrix deltaRotation(Matrix dcm, double h, Matrix w) 
	{
		// The rotation angle is |w|*h; a zero rate gives n = 0 and returns the rotation unchanged.
		Matrix wh = w.timesEquals(h);
		
		// Example: w = (0,0,1) rad/s with h = 0.01 gives n = 0.01, a 0.01 rad rotation about z
		// applied on the right of dcm.
		double n = wh.norm2();
		if (n == 0) {
			return dcm.copy();
		}
		Matrix S = skew(wh); // hat map
		
		// Rodrigues formula: I + sin(n)/n * S + (1-cos(n))/n^2 * S^2
		Matrix b = Matrix.identity(3,3).plusEquals( S.times( Math.sin(n)/n ) ).plusEquals( S.times(S).timesEquals( (1-Math.cos(n)) / Math.pow(n,2)));
		
		return dcm.times(b);
	}

	public Matrix[] updateVelocity(double time)
	{
		
		// out[2] is the velocity innovation, which is logged; out[0] and out[1] are the live state
		// and covariance.
		Matrix[] out = applyUpdate(getVelocity(), velocityInput, velocityMeasurementMatrix, velocityNoise, time);
		
		// Values after the velocity update, used by the step updates
		lastRollPitch = getYaw();
		lastStepRollPitch = getAttitude().getMatrix(0,1,0,0);
		
		if (csvLogging) TextFileWriter.writeMatrix(velocityHeaders, lastTimestamp, out[2], outputDir,  fileBase + "_velocityInnovation.csv");
		return out;
	}
	
	public Matrix[] updateStepYaw(double time) 
	{
		if (lastRollPitch == null) 
		{
			return null;
		}
		
		// The measurement is the yaw saved at the last velocity update, gated at 10°. An
		// innovation of 0.2 rad exceeds 0.1745 rad, so that update is skipped.
		outputs = applyGatedUpdate(getYaw(), lastRollPitch, yawMeasurementMatrix, stepYawNoise, time, stepYawGate);
		if (csvLogging)
		{
			TextFileWriter.writeMatrix(stepYawHeaders, lastTimestamp, outputs[2], outputDir,  fileBase + "_stepYawInnovation.csv");
		}
		return outputs;
	}
	
	public Matrix[] updateStepRollPitch(double time)
	{
		if (lastStepRollPitch == null) 
		{
			return null;
		}
		
		// Pulls roll and pitch back toward their values at the last velocity update, with 0.3°
		// noise and no gate.
		outputs = applyUpdate(getAttitude().getMatrix(0,1,0,0), lastStepRollPitch, rollPitchMeasurementMatrix, stepRollPitchNoise, time);

		if (csvLogging) 
		{
			TextFileWriter.writeMatrix(attitudeHeaders, lastTimestamp, outputs[2], outputDir,  fileBase + "_stepRollPitchAttitudeInnovation.csv");
		}
		return outputs;
	}
	
	public Matrix[] updateMagneticYaw(double time, double heading)
	{
		// With the threshold at zero or below, no update happens and the previous outputs are
		// returned unchanged.
		if (magneticYawThreshold > 0) 
		{
			outputs = applyGatedUpdate(getYaw(), new Matrix(new double[][] {{heading}}), yawMeasurementMatrix, magneticYawNoise, time, magneticYawThreshold);
			if (csvLogging) 
			{
				TextFileWriter.writeMatrix(magneticYawHeaders, lastTimestamp, outputs[2], outputDir,  fileBase + "_magneticYawInnovation.csv");
			}
		}
		return outputs;
	}
	
	// Updates sensorYaw with little noise
	public Matrix[] updateSensorYaw(double time, double sensorYaw)
	{
		// signum gives -1, 0 or 1. Yaw 3.1 and a sensor yaw of -3.1 differ, so they are skipped; a
		// yaw of exactly 0 matches only a sensor yaw of 0.
		double ll=Math.signum(getYaw().get(0, 0));
		double ll2=Math.signum(sensorYaw);
		
		if(ll==ll2 )
		{	
			
			// Gated at 45°, so the sign check and the gate must both pass before this 10° noise
			// measurement is fused.
			outputs = applyGatedUpdate(getYaw(), new Matrix( new double[][] {{sensorYaw}} ), sensorYawMeasurementMatrix, sensorYawNoise, time, Math.toRadians(45.0));
			if (csvLogging) 
			{
				TextFileWriter.writeMatrix(sensorYawHeaders, lastTimestamp, outputs[2], outputDir,  fileBase + "_sensorYawInnovation.csv");
			}
		}
		return outputs;
	}
	
	// Calculates heading from pitch roll and accelerometer
	public Matrix[] updateAttitudeFromAccel(double time, double rawAccX, double rawAccY, double rawAccZ)
	{
		Matrix mat = getAttitude();
		return updateYawDifference(time, GeodeticMath.computeHeading( (mat.get(0, 0)), (mat.get(1, 0)), rawAccX, rawAccY,rawAccZ ));
	}

	// Updates yaw only with difference of yaw between same step
	public Matrix[] updateYawDifference(double time, double sensorYaw)
	{
		// Requires a previous sensor yaw with the same sign and a stored velocity-update yaw;
		// otherwise only lastSensorYaw is refreshed below.
		if(lastSensorYaw!=null&&lastRollPitch!=null&&Math.signum(lastSensorYaw.get(0, 0))==Math.signum(sensorYaw))
		{
			
			double yawdiff=sensorYaw-lastSensorYaw.get(0, 0);
			// diff compares the filter's yaw change since the velocity update with the sensor's
			// yaw change. A filter change of 0.05 against a sensor change of 0.03 gives diff =
			// 0.02.
			double diff=getYaw().get(0,0)-lastRollPitch.get(0, 0)-yawdiff;
			
			// The measurement is yaw − diff, so the innovation out − gt equals diff exactly, fused
			// with the tight 1° noise.
			outputs = applyUpdate(getYaw(), getYaw().minus(new Matrix(new double[][] {{diff}})), sensorYawMeasurementMatrix, sensorYawNoiseTight, time);
			if (csvLogging) 
			{
				TextFileWriter.writeMatrix(sensorYawHeaders, lastTimestamp, outputs[2], outputDir,  fileBase + "_sensorYawInnovation.csv");
			}
		}
		
		// Stored even when the update was skipped, so the next call always differences against
		// this sample.
		lastSensorYaw=new Matrix( new double[][] {{sensorYaw}} );
		
		return outputs;
	}
	
	// Calculates heading from pitch roll and accelerometer
	public Matrix[] updateSensorAttitude(double time, double rawAccX, double rawAccY, double rawAccZ)
	{
		Matrix mat = getAttitude();
		// The heading from current roll, pitch and raw accel goes through the magnetic-yaw path,
		// so it uses that threshold and noise.
		return updateMagneticYaw(time, GeodeticMath.computeHeading( (mat.get(0, 0)), (mat.get(1, 0)), rawAccX, rawAccY,rawAccZ ));
	}
	
	public Matrix[] updateStaticRollPitch(double time, double[] rollPitch)
	{
		// rollPitch must hold roll then pitch; it becomes a 2x1 measurement compared against state
		// rows 0–1.
		outputs = applyUpdate(getAttitude().getMatrix(0,1,0,0), new Matrix(new double[][] {rollPitch}).transpose(), rollPitchMeasurementMatrix, staticRollPitchNoise, time);
		if (csvLogging) 
		{
			TextFileWriter.writeMatrix(attitudeHeaders, lastTimestamp, outputs[2], outputDir,  fileBase + "_staticRollPitchAttitudeInnovation.csv");
		}
		return outputs;
	}
	
	public Matrix[] updateSensorRollPitch(double time, double[] rollPitch)
	{
		outputs = applyUpdate(getAttitude().getMatrix(0,1,0,0), new Matrix(new double[][] {rollPitch}).transpose(), rollPitchMeasurementMatrix, sensorRollPitchNoise, time);
		if (csvLogging) 
		{
			TextFileWriter.writeMatrix(attitudeHeaders, lastTimestamp, outputs[2], outputDir,  fileBase + "_sensorRollPitchAttitudeInnovation.csv");
		}
		return outputs;
	}
	
	public Matrix[] updateStaticGyroBias(double time, double[] gyroBias) 
	{
		// staticGyroNoise may have been replaced in handle by per-axis variances taken from the
		// sample source.
		outputs = applyUpdate(getGyroBias(), new Matrix(new double[][] {gyroBias}).transpose(), gyroBiasMeasurementMatrix, staticGyroNoise, time);
		if (csvLogging) 
		{
			TextFileWriter.writeMatrix(gyroBiasHeaders, lastTimestamp, outputs[2], outputDir, fileBase + "_staticGyroBiasInnovation.csv");
		}
		return outputs;
	}
	
	public Matrix[] updateStaticAccBias(double time, double[] accBias) 
	{
		outputs = applyUpdate(getAccBias(), new Matrix(new double[][] {accBias}).transpose(), accBiasMeasurementMatrix, staticAccNoise, time);
		if (csvLogging) 
		{
			TextFileWriter.writeMatrix(accBiasHeaders, lastTimestamp, outputs[2], outputDir, fileBase + "_staticAccBiasInnovation.csv");
		}
		return outputs;
	}
	
	public Matrix[] applyUpdate(Matrix out, Matrix gt, Matrix H, Matrix R, double time) 
	{
		// -1 is the no-gate value tested inside applyGatedUpdate; a real gate of exactly -1 would
		// therefore also mean no gate.
		return applyGatedUpdate(out, gt, H, R, time, -1);
	}
	
	/**
	 * out is the predicted value, gt the measurement, and H and R must match out's row count. Only
	 * element (0,0) of the innovation is tested against limit.
	 */
	public Matrix[] applyGatedUpdate(Matrix out, Matrix gt, Matrix H, Matrix R, double time, double limit) 
	{
		// outputs starts as the current state and covariance with the invalid innovation, which is
		// what a rejected measurement returns.
		outputs = new Matrix[3];
		outputs[0] = this.state;
		outputs[1] = this.covariance;
		outputs[2] = invalidInnovation;
		
		// Previous values
		Matrix euler = getAttitude();
		Matrix velocity = getVelocity();
		Matrix position = getPosition();
		Matrix gyroBias = getGyroBias();
		Matrix accBias = getAccBias();
		
		//Compute Innovation
		Matrix invCov = H.times(covariance).times(H.transpose()).plusEquals(R); // Innovation covariance
		// innovation is prediction minus measurement, the opposite of the usual sign, which is why
		// corrections below are subtracted for +H blocks and added for -H blocks.
		Matrix innovation = out.minus(gt);
		// Skip the update if the innovation exceeds the gate (-1: no gate)
		if (limit == -1 || Math.abs(innovation.get(0,0)) <= limit)
		{
			// Apply gain, complement with value
			Matrix K = covariance.times(H.transpose()).times(invCov.inverse()); // Kalman gain
			Matrix Ktimesinova = K.times(innovation);
			
			// 1. Orientation
			Matrix da = Matrix.identity(3,3).minusEquals(skew(K.times(innovation).getMatrix(0, 2, 0, 0)).uminus()); // Skew-symmetric correction

			euler = da.times(GeodeticMath.eulerToDcm(euler));
			
			setAttitude( GeodeticMath.dcmToEuler(euler) );
			
			// 2. Velocity/position/biases

			setVelocity(velocity.minusEquals(Ktimesinova.getMatrix(3, 5, 0, 0) ));
			setPosition(position.minusEquals(Ktimesinova.getMatrix(6, 8, 0, 0 )));
			setGyroBias(gyroBias.plusEquals(Ktimesinova.getMatrix(9, 11, 0, 0)) );
			setAccBias(accBias.plusEquals(Ktimesinova.getMatrix(12, 14, 0, 0)));

			outputs[0] = this.state;
			
			// 3. Covariances			
			Matrix nI = Matrix.identity(covariance.getRowDimension(), covariance.getColumnDimension()).minusEquals(K.times(H));
			// The Joseph form keeps P symmetric positive semidefinite even when K is not the exact
			// optimal gain. The averaging that follows removes rounding asymmetry.
			covariance = (nI.times(covariance).times(nI.transpose())).plusEquals( K.times(R).times(K.transpose()) ); // Joseph form
			covariance = (covariance.plus(covariance.transpose())).times(.5);
			
			outputs[1] = this.covariance;
			// Return innovation
			outputs[2] = innovation;
		}
		
		if (csvLogging) 
		{
			TextFileWriter.writeMatrix(stateHeaders, lastTimestamp, outputs[0], outputDir, fileBase + "_Xstate.csv");
			// Logs only the 15 diagonal variances. When the gate rejects, this is the unchanged
			// prior covariance.
			Matrix P =  new Matrix(new double[][] {{outputs[1].get(0, 0)},{outputs[1].get(1, 1)},{outputs[1].get(2, 2)},{outputs[1].get(3, 3)},{outputs[1].get(4, 4)},{outputs[1].get(5, 5)},{outputs[1].get(6, 6)},{outputs[1].get(7, 7)},{outputs[1].get(8, 8)},{outputs[1].get(9, 9)},{outputs[1].get(10, 10)},{outputs[1].get(11, 11)},{outputs[1].get(12, 12)},{outputs[1].get(13, 13)},{outputs[1].get(14, 14)}});
			TextFileWriter.writeMatrix(covarianceHeaders, lastTimestamp, P, outputDir, fileBase + "_PstateCovariancesDiag.csv");
		}
		
		return outputs;
	}
	
	private void printRollPitchYaw()
	{
		System.out.println("new rollPitchYaw [deg]: " + Math.toDegrees(state.get(0,0)) + "|" + Math.toDegrees(state.get(1,0)) +  "|" + Math.toDegrees(state.get(2,0)));
	}

	/* Bean getter and setters */
	public Matrix getAttitude() {
		return attitude;
	}
	private void setAttitude(Matrix attitude) {
		// Every setter writes both the separate vector and its slice of state; writing only one
		// would let getAttitude and getPosNorth-style readers disagree.
		this.attitude.setMatrix(0, 2, 0, 0, attitude);
		this.state.setMatrix(0, 2, 0, 0, attitude);
	}
	// Sets only the yaw
	public void setYaw(double yaw) {
		this.attitude.set(2,0,yaw);
		this.state.set(2,0,yaw);
	}
	// Returns 1x1 yaw matrix
	private Matrix getYaw() {
		// getMatrix returns a new 1x1 matrix, so changing it does not affect state.
		return state.getMatrix(yawIndex, yawIndex, 0,0);
	}

	private Matrix getVelocity() {
		return velocity;
	}
	private void setVelocity(Matrix velocity) {
		this.velocity.setMatrix(0, 2, 0, 0, velocity);
		this.state.setMatrix(velNorthIndex, velDownIndex, 0, 0, velocity );
	}
	private Matrix getPosition() {
		return position;
	}
	private void setPosition(Matrix position) {
		this.position.setMatrix(0, 2, 0, 0, position); 
		this.state.setMatrix(posNorthIndex, posDownIndex, 0, 0, position);
	}
	public Matrix getGyroBias() {
		return gyroBias;
	}
	private void setGyroBias(Matrix gyroBias) {
		this.gyroBias.setMatrix(0, 2, 0, 0, gyroBias); 
		this.state.setMatrix(gyroBiasXIndex, gyroBiasZIndex, 0, 0, gyroBias);
	}
	private Matrix getAccBias() {
		return accBias;
	}
	private void setAccBias(Matrix accBias) {
		this.accBias.setMatrix(0, 2, 0, 0, accBias); 
		this.state.setMatrix(accBiasXIndex, accBiasZIndex, 0, 0, accBias);
	}

	/**
	 * Skew-symmetric (hat) matrix of a 3x1 vector
	 */
	private static Matrix skew(Matrix vector)
	{
		// skew(a)·b equals the cross product a × b; propagate and applyGatedUpdate rely on this to
		// build rotation corrections.
		return new Matrix(new double[][] {
		    { 0          , -vector.get(2,0), vector.get(1,0)},
		    { vector.get(2,0), 0           ,-vector.get(0,0)},
		    {-vector.get(1,0), vector.get(0,0), 0}
		});
	}

	// support methods
	public void setRotation(Matrix att)
	{
		// The matrix is converted with GeodeticMath.flippedDcmToEuler, unlike propagate, which
		// uses dcmToEuler.
		setAttitude(GeodeticMath.flippedDcmToEuler(att));
	}
	public double getTimestamp()
	{
		return lastTimestamp;
	}
	public double getPosNorth()
	{
		return this.state.get(posNorthIndex,0);
	}
	public double getPosEast()
	{
		return this.state.get(posEastIndex,0);
	}
	public double getPosDown()
	{
		return this.state.get(posDownIndex,0);
	}

	public Matrix rotate(Matrix x)
	{
		// Builds the DCM from the current Euler angles on each call rather than caching it.
		return GeodeticMath.eulerToDcm(getAttitude()).times(x);
	}
	
	public Matrix getRotationMatrix()
	{
		return GeodeticMath.eulerToDcm(getAttitude());
	}

	public Matrix getInverseRotation()
	{
		return GeodeticMath.flipAxesInverse(getRotationMatrix());
	}
	
	public void setMagneticYawThreshold(double degrees)
	{
		// Example: 10 gives 0.1745 rad; zero or a negative value disables magnetic yaw updates.
		magneticYawThreshold = Math.toRadians(degrees);
	}
	
	public void setMagneticYawNoise(double degrees)
	{
		// Stored as a radian variance: 15° becomes about 0.0685 rad².
		magneticYawNoise = new Matrix(new double[][] { {Math.pow(Math.toRadians(degrees), 2)} });
	}
	
	
	
	@Override
	public void handle( SampleSource ss )
	{
		// getChannel2 is taken as the gyro bias in rad/s and must hold three values.
		double[] bias = ss.getChannel2();
				
		// Either fuse the new bias as a measurement or force it directly
		if( !recalcGyroBias )
		{
			// The three entries of getChannel4 are squared into per-axis variances, so they are
			// treated as standard deviations.
			double tmpB = Math.pow(ss.getChannel4()[0], 2);
			double tmpB1 = Math.pow(ss.getChannel4()[1], 2);
			double tmpB2 = Math.pow(ss.getChannel4()[2], 2);
			this.staticGyroNoise = new Matrix(new double[][] { {tmpB, 0, 0}, {0, tmpB1, 0}, {0, 0, tmpB2} });
				
			updateStaticGyroBias(getTimestamp(), bias);
		}
		else  
		{
			// This overwrites the bias without touching the covariance, so the filter's bias
			// uncertainty does not reflect the new value.
			setGyroBias(new Matrix(new double[][] {bias}).transpose());
		}	
		
		LOGGER.info( "\nSet new Gyro Bias [rad/s] @"+ getTimestamp() +"\n\t" + getGyroBias().get(0,0) + " | " + getGyroBias().get(1,0) +  " | " + getGyroBias().get(2,0));
	}
}
