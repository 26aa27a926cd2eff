/*
 * Turns a stream of sensor rows into a walking track of timestamped position and height rows by
 * step-based dead reckoning, with optional GPS and barometer support. A step is accepted when
 * column 3 peaks above 2.0 and then drops by more than a threshold within a look-ahead window.
 * Between steps, columns 1–3 are integrated twice into a displacement. At each step that
 * displacement is split into sub-points and accumulated through a heading-correction matrix, then
 * rotated into the output frame. When GPS fixes are present, the GPS and IMU tracks are compared
 * so the position can snap to GPS and the rotation can be estimated or corrected. Height comes
 * from the integrated vertical displacement or from a smoothed pressure stack. All of this state
 * lives in fields and carries over between calls to process.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Step based dead reckoning with optional GPS position catching, GPS heading
 * calibration and barometric height estimation.
 */
public class Integration2GPS extends Integration{

	
	/**
	 * Checked only to decide whether the debug tracks are filled.
	 */
	private final static Logger logger = Logger.getLogger(Integration2GPS.class);
	
    /**
     * Heading at the previous accepted step, in radians. The level-step length is shortened by the
     * cosine of half the change from this value.
     */
    private double prevHeading = 0.0;
    /**
     * Starts at 1.0 so the very first detected peak can already pass the elapsed-time test, since
     * 1.0 exceeds the default threshold of 0.6.
     */
    private double stepElapsed = 1.0;
    /**
     * Sum of per-sample headings in radians since the last step. It is cleared after every step,
     * and when stepTimeInterval is exceeded.
     */
    private double headingSum;
    private double currentHeading = 0.0;
    private double rotationYaw = 0.0;
    /**
     * Chooses the output frame: 1 writes (posY, posX), 2 writes (-posY, posX). Any other value,
     * including the default 3, adds no IMU rows unless storeOnlyGps is set.
     */
    private final int sensorPosition;
	/**
	 * Minimum for extrem3, the largest absolute difference between the peak in column 3 and the
	 * samples after it in the look-ahead.
	 */
	private final double angleDiffThreshold;
	/**
	 * Elapsed-time threshold used before isInitialized() is true. tDiffSmall is used afterwards.
	 * Both read the key T_DIFF, so when that key is set they are equal.
	 */
	private final double tDiffLarge;
	private final double tDiffSmall;

	public final double tStepMin; // minimum time between two steps
	/**
	 * Minimum horizontal integrated displacement, in the units of stepDisplacement, before a
	 * detected step moves the position.
	 */
	public final double minWeg;
	/**
	 * Minimum time between epochs for integration
	 */
	public final double minIntegration;
	/**
	 * Upper bound for stepElapsed. Once it is reached without a step, the heading and vertical
	 * accumulators start over.
	 */
	private final double stepTimeInterval;
	/**
	 * Number of samples after the candidate peak that must all stay at or below it.
	 */
	private final int lookAhead;
	/**
	 * Vertical speed is integrated only while the per-step sample counter lies strictly between
	 * nstepvLow and nstepvHigh.
	 */
	private final int nstepvLow;
	private final int nstepvHigh;

	/**
	 * With checkDirection on, a per-step vertical offset rise above this value (after the third
	 * step) makes the step count as backward.
	 */
	private final double checkVelocity;
	private final boolean checkDirection;
	private final boolean ifStairs;
	private final double stepHeight; // vertical height of a stair step
	/**
	 * Horizontal length assigned to a stair step, used instead of maxStepLength.
	 */
	private final double stairWidth;
	/**
	 * Reassigned on every loop iteration, so the constructor value only matters until the first
	 * sample.
	 */
	private double stepLengthThreshold;
	private final double maxStepLength;
	private final double stepLengthBackward;
	/**
	 * Fraction of stepHeight the vertical step displacement must reach to count as stairs. With
	 * the defaults that is 0.8 * 0.15 = 0.12.
	 */
	private final double stairReductionFactor;
	public final boolean logZupt;
	public final boolean logStep;
	public final boolean logPressure;
	private double stepLength;
	/**
	 * The detector returned by getDetector(). Rows are fed to it until it reports start values.
	 */
	private Calibration dataSource = new Calibration();
	
	
	// Calculation parameters
	private double unitX; 
	/**
	 * unitX/unitY hold the latest unit GPS direction. They are reused when corr00 is derived later
	 * in the same step.
	 */
	private double unitY; 
    /**
     * Normalised IMU direction components. They are shared between the rotation and
     * heading-correction formulas, and dirA must be nonzero for them.
     */
    private double dirA;
    private double dirB;
    /**
     * Sine term of a correction rotation computed at recalibration. It is applied to corr01/corr10
     * only once the checks after output pass.
     */
    private double headingCorrection;
    
	// GPS variables
	private double[] gpsPosition = {0.0, 0.0, 0.0};
	/**
	 * When set, output rows carry the interpolated GPS position instead of the IMU position.
	 */
	public final boolean storeOnlyGps;
	public final boolean gpsDataAvailable;
	/**
	 * When false, process marks the angle as already set, so rot stays the identity.
	 */
	public final boolean gpsInitialAngle;
	public final boolean gpsPositionCatching;
	public final boolean gpsPermanentAngle;
	/**
	 * Travelled distance after which the initial rotation is estimated. GPS plausibility checks
	 * start only after twice this distance.
	 */
	public final double initialAngleDistance;
	/**
	 * Catch limit grows by this amount per consecutive matching step and is capped by
	 * maximumCatch. For example, 3 matches with the defaults give min(7, 1 * 3) = 3.
	 */
	public final double catchRadius;
	public final double maximumCatch;
	/**
	 * Quality factor used at zero spread. It falls linearly to 1 at the threshold. For example, a
	 * standard deviation of 0.075 against a threshold of 0.15 gives 1.3 + (1 - 1.3) * 0.5 = 1.15.
	 */
	public final double gpsQualityParameter;
	/**
	 * Largest heading difference, in radians, for IMU and GPS directions to count as matching.
	 */
	public final double angleMatchingThreshold;
	public final double minAverageAngle;
	public final double maxAverageAngle;
	public final double stdDevThreshold;
	/**
	 * Compared in degrees against the correction angle, lowered by the current GPS distance before
	 * comparing.
	 */
	public final double minHeadingThreshold;
	public final double maxHeadingDifference;
	public final double stepLengthThresholdGps;
	public final double curvatureThresholdGps;
	/**
	 * Reused buffer of (posX, posY, gpsX, gpsY). pushRow copies its values into pointHistory.
	 */
	private double[] stepSample = new double[4]; 
	/**
	 * Length of all GPS history stacks. It is also the number of plausibility samples needed
	 * before a permanent correction, and must be at least 3 because averageImuAngle reads three
	 * entries.
	 */
	public final int angleCalibrationCount;
	public final double initialAngleTestDistance;
	
	//Baro
	public final boolean storeOnlyBaro;
	/**
	 * Fusion uses the barometer height only on steps with nonzero vertical displacement.
	 * storeOnlyBaro uses it whenever pressure is present.
	 */
	public final boolean doBaroFusion;
	public final int baroStackSize;
	public final int verticalStepStackSize;
	public final double initialHeight;
	public final boolean doPlausibilityCheck;
    /**
     * Pressure taken as zero height. It is set from the first valid reading.
     */
    private double baroReference;
    /**
     * Latest valid pressure. Zero means no reading has arrived yet.
     */
    private double baroCurrent = 0.0;
    private double heightCorrection;
    private double heightEstimate;
    /**
     * Pressure stack with the newest value at index 0. It is averaged before converting to height.
     */
    private double[] baroHistory;
    private double[] verticalStepHistory;
	
	/**
	 * Reads every tuning value with its default and sizes the history arrays from the configured
	 * counts. The arrays must exist before process runs, and the stack sizes must be positive.
	 */
	public Integration2GPS(Configuration config) {
		super(config);
		
		// config parameters needed for processing
		sensorPosition = config.getInt("SENSOR_POSITION", 3);
		
		angleDiffThreshold = config.getDouble("A_DIFF", 3.);
		tDiffLarge = config.getDouble("T_DIFF", 0.6);
		tDiffSmall = config.getDouble("T_DIFF", 0.5);
		tStepMin = config.getDouble("T_STEP_MIN", 0.5);  

		minWeg = config.getDouble("MIN_WEG", 0.3); 
		minIntegration = config.getDouble(
				"xsens.Integration3Foot.MIN_INT", 0.1);
		stepTimeInterval = config.getDouble("STEP_TIMEINTERVAL", 1.2); 
		lookAhead = config.getInt("LOOK_AHEAD_FOR_EXTREMAL", 7);
		nstepvLow = config.getInt("NSTEPV_LOW", 5);
		nstepvHigh = config.getInt("NSTEPV_HIGH", 30);
		checkVelocity = config.getDouble("CHECK_V", 0.1);   
		checkDirection = config.getBoolean("CHECK_DIRECTION", false);  
		ifStairs = config.getBoolean("IF_STAIRS", true); 
		
		stepHeight = config.getDouble("STEP_HEIGHT", 0.15); 			
		stairWidth = config.getDouble("STUFEN_BREITE", 0.3); 
		
		maxStepLength = config.getDouble("L_STEP", 0.9); 
		stepLengthBackward = config.getDouble("L_STEP_BACKWARD", 0.6);  
		stairReductionFactor = config.getDouble("STUFEN_RED_FAKTOR", 0.8);
		logZupt = config.getBoolean("xsens.Integration3Foot.LOG_ZUPT", false);
		logStep = config.getBoolean("xsens.Integration3Foot.LOG_STEP", false);
		logPressure = config.getBoolean("xsens.Integration3Foot.LOG_PRESSURE", true);
		
		// GPS variables
	    storeOnlyGps = config.getBoolean("store_only_GPS_data", false); 
		gpsDataAvailable = config.getBoolean("GPS_data_are_available", true);	
		gpsInitialAngle = config.getBoolean("GPS_initial_angle_estimation", true); 
		gpsPositionCatching = config.getBoolean("GPS_position_catching", true); 
		gpsPermanentAngle = config.getBoolean("GPS_permanent_angle_estimation", true);
		initialAngleDistance = config.getDouble("initial_angle_GPS_distance", 5.);      
		catchRadius = config.getDouble("catch_radius_for_GPS", 1.);			
		maximumCatch = config.getDouble("maximum_catch_for_GPS", 7.);
	 	gpsQualityParameter = config.getDouble("GPS_quality_parameter", 1.3);		
		angleMatchingThreshold = config.getDouble("angle_matching_between_IMU_and_GPS", 0.15);			
		minAverageAngle = config.getDouble("minimum_average_angles", 0.14);			
		maxAverageAngle = config.getDouble("maximum_average_angles", 0.25);		
		stdDevThreshold = config.getDouble("standard_deviation_threshold", 0.15);		
		minHeadingThreshold = config.getDouble("minimum_heading_threshold", 18.);				
		maxHeadingDifference = config.getDouble("maximum_heading_difference_threshold", 0.05);			
		stepLengthThresholdGps = config.getDouble("step_length_threshold_for_GPS", 0.55);			
		curvatureThresholdGps = config.getDouble("curvature_threshold_for_GPS", 0.02);		
		angleCalibrationCount = config.getInt("number_of_values_for_angle_calibrations", 5);
		
		//Baro variables
		storeOnlyBaro = config.getBoolean("store_only_baro_data", true); 
		doBaroFusion = config.getBoolean("do_Baro_data_fusion", false); 
		baroStackSize = config.getInt("size_of_barometer_stack", 5); 
		verticalStepStackSize = config.getInt("size_of_vertical_step_stack", 3);		
		initialHeight = config.getDouble("initial_height", 2.6);
		doPlausibilityCheck = config.getBoolean("do_plausibility_check", false);
		// Read from the separate "General" configuration rather than from the configuration passed
		// in.
		initialAngleTestDistance = ConfigRegistry.getConfig("General").getDouble("initial_angle_test_distance", 3.);
		
		// Starting value of the accumulated vertical displacement that feeds the IMU-only height.
		heightOffset = config.getDouble("STOCKWERKS_NIVEAU", 0);
		stepLength = maxStepLength;
		stepLengthThreshold = tDiffLarge;
		// All GPS histories share one length, so index angleCalibrationCount-1 is always the
		// oldest entry.
		angleHistory = new double [angleCalibrationCount];
		turnRateHistory = new double [angleCalibrationCount];
		pointHistory = new double [angleCalibrationCount][4];
		baroHistory = new double[baroStackSize];
		verticalStepHistory = new double[verticalStepStackSize];	
		
	
	}

	/**
	 * One sample before the candidate, the candidate at index 1, and lookAhead samples after it.
	 * With the default of 7 the window holds 9 rows, and the look-ahead loop covers indices 2 to
	 * 8.
	 */
	@Override
	public int getWindowSize() {
		return lookAhead + 2; // data objects in window
	}

	@Override
	protected Calibration getDetector() {
		return dataSource;
	}

	/**
	 * Step processing counts as ready once the calibration has start values.
	 */
	@Override
	public boolean hasStep() {
		return dataSource.getStartValues() != null;
	}

	/**
	 * Rows go to the calibration only until it reports start values. Later rows are ignored here.
	 */
	@Override
	public void feed(ArrayList<double[]> row) {
		if (!hasStep()) {
			dataSource.initialize(row);
		}
	}

	/**
	 * Prints one tab-separated step line. Position is printed as (-posY, posX), angles in degrees,
	 * and rot00/corr00 as acos angles, which are NaN if a value leaves [-1, 1].
	 */
	public void printStep(double timestamp, int thisStep, double stepElapsed,
			double stepLength, double posX, double posY, double height, double heightIMU, double distance, double gpsX, double gpsY, double gpsAngle, double imuAngle, double imuDifference, double catchLimit, double gpsLength, double imuLength, double lengthDifference, double stdDeviation, double rot00, double corr00, double turnRate, double averageImuAngle, double catchThreshold) {
		System.out.println( "Step\t"+ timestamp  +"\t"+ thisStep +"\t"+ stepElapsed +"\t"+stepLength+"\t"+ -posY+"\t"+posX+"\t"+height+ "\t" +heightIMU + "\t"+distance+ "\t"+gpsX+"\t"+gpsY+"\t"+Math.toDegrees(gpsAngle)+"\t"+Math.toDegrees(imuAngle)+"\t"+
				  imuDifference+"\t"+catchLimit+"\t"+gpsLength+"\t"+imuLength+"\t"+lengthDifference+"\t"+stdDeviation+"\t"+Math.toDegrees(Math.acos(rot00))+"\t"+Math.toDegrees(Math.acos(corr00))+"\t"+turnRate+"\t"+averageImuAngle+"\t"+catchThreshold);
		
	}

	/**
	 * Prints one tab-separated debug line. It reads sample[0..3] and gpsPosition[0..2].
	 */
	public void printSample(int thisEpoch, double[] sample,  double  bAccX, double bAccY, double bAccZ, double bZ, double velZ, double stepDisplacement, double ruler, double stepLength, double [] gpsPosition, double imuAngle, double gpsAngle, double gpsDifference, double rot11, double corr11, boolean doStepDetection, double checkValue, boolean magnetometerChange, boolean accVerticalChange,  boolean posCheck, boolean acceleration, boolean yawCheck, boolean gyroVerticalChange){// for debugging
	    System.out.println(thisEpoch +"\t"+ sample[0]+"\t"+ sample[1]+"\t"+ sample[2] +"\t"+ sample[3] +"\t"+ bAccX+"\t"+ bAccY+"\t"+ bAccZ+"\t"+ bZ+"\t"+velZ +"\t"+ stepDisplacement
				+"\t"+ruler+"\t"+stepLength+"\t"+gpsPosition[0]+"\t"+gpsPosition[1]+"\t"+gpsPosition[2]+"\t"+ imuAngle +"\t"+ gpsAngle +"\t"+ gpsDifference +"\t"+ rot11 +"\t"+ corr11+"\t"+ doStepDetection + "\t"+checkValue + "\t" + magnetometerChange + "\t" + accVerticalChange + "\t"+posCheck+ "\t"+ acceleration+"\t" + yawCheck + "\t" +gyroVerticalChange);
	}

	/**
	 * Prints heading in degrees, position as (-posY, posX), both heights, and columns 20 and 21 of
	 * the sample, so the sample must hold at least 22 values.
	 */
	public void logHeight(double[] sample, int thisStep,
			double stepElapsed, double heading, double posX, double posY, double heightIMU,
			double height) {
		
		System.out.println( "Height\t"+sample[0]+"\t"+thisStep +"\t"+ stepElapsed +"\t"+Math.toDegrees(heading)+"\t"+ -posY +"\t"+posX+"\t"+heightIMU+ "\t" +height+ "\t"+sample[20]+ "\t"+sample[21] );
	}

	
	/**
	 * Runs one pass of the state machine per window shift and returns the position rows produced.
	 * Column 0 is time, 3 drives step detection, 5 vertical acceleration, 12 heading in degrees,
	 * 17 a GPS marker, 18/19 UTM coordinates, and 20 pressure.
	 */
	@Override
	public ArrayList<double[]> process(ArrayList<double[]> data) {
		prepareSamples(data);

		ArrayList<double[]> result = new ArrayList<double[]>();
		   		
		   		if (gpsDataAvailable && !gpsInitialAngle ){
		   			gpsAngleSet = true;// angle set when no initial GPS angle estimation desired
                }
		   		// Each pass handles the pair at window indices 0 and 1. The loop ends only when
		   		// data is empty, so shiftWindow must consume it.
		   		while (data.size() > 0) {
					shiftWindow(data); 	
					// Time step between the previous and current sample. It is used for every
					// integration in this pass.
					double dt = samples.get(1)[0] - samples.get(0)[0];			
		   		// GPS data integration
					if  (gpsDataAvailable){
						double[] a = samples.get(0);
						double[] b = samples.get(1);
						// A nonzero column 17 in both rows marks a GPS fix. The first fix becomes
						// the local origin for gpsPosition.
						if (a[17] != 0 && b[17] !=0) {		
							if (gpsSampleCount == 0)	{
								startX = a[18];
				                startY = a[19];
							}
							
                            UtmCoordinate pos0 = new UtmCoordinate(a[18],a[19]);			
                            UtmCoordinate pos1 = new UtmCoordinate(b[18],b[19]);			
                            Vector2D distance01 = pos0.offsetTo(pos1);
				        			
							UtmCoordinate pos = new UtmCoordinate(startX, startY);			
							Vector2D distance0 = pos.offsetTo(pos0);		
                            Vector2D distance1 = pos.offsetTo(pos1);		
								        
							gpsSampleCount = gpsSampleCount+1;			
			                gpsPathLength += distance01.length(); 
							// The position is updated only when both components of the move are
							// nonzero.
							if(distance01.x != 0 && distance01.y != 0){  
							    // b is samples.get(1), so the time factor is zero and each
							    // coordinate equals the current fix's offset from the origin.
							    gpsPosition[0] = (distance1.x - distance0.x) * (samples.get(1)[0] - b[0]) / dt + distance1.x;  
								gpsPosition[1] = (samples.get(1)[0] - b[0]) * (distance1.y - distance0.y) / dt + distance1.y;	
							}			
						}			
					}
					
			if (doBaroFusion || storeOnlyBaro){				// Barometer data integration
				// Until the first step, every pass re-seeds the reference, refills the stack with
				// it, and resets heightEstimate.
				if (stepIndex == 0){
				if(samples.get(0)[20]!=0){
					baroReference = samples.get(0)[20];
				}
				baroCurrent = baroReference; // set baro reference at first baro data
				for (int index =0; index<baroStackSize; index++){ // fill stack with reference values
					baroHistory[index] = baroCurrent ;
				}
				heightEstimate = initialHeight;
				  }	
									   
				// Readings above 80000 count as valid pressure. Anything else repeats the last
				// valid value.
				if (samples.get(1)[20] >80000){     // barometer data available
					// The first valid reading becomes the reference if none was set at the start.
					if (baroCurrent == 0){
						baroReference = samples.get(1)[20];
					}    
					baroCurrent = samples.get(1)[20];
				    pushValue(baroHistory, baroStackSize, samples.get(1)[20]);   // add new element to pressure stack						
				    for (int index =0; index<baroStackSize; index++){
					   // Older stack entries still holding invalid values are replaced by the
					   // current reading, so they do not distort the mean.
					   if (baroHistory[index]<80000){   // change old pressure data within stack to most actual data
								baroHistory[index] =  baroCurrent;
						 }
					  }
				}
				else{
					pushValue(baroHistory, baroStackSize, baroCurrent);   // add baroCurrent to stack											
					}													
		 	  
				}
		   		
				// Candidate step when column 3 at the current sample exceeds 2.0. The loop clears
				// it if any look-ahead sample is larger.
				boolean detected = samples.get(1)[3] > 2.0;

				double extrem3 = 0;
                    // Also adds a trapezoid integral of column 3 and tracks the largest drop from
                    // the peak. For example, a peak of 5 with a later value of 1.5 gives extrem3 =
                    // 3.5, which exceeds the default 3.
                    for (int x = 2; detected && x < lookAhead + 2; x++) {  
					 	if (samples.get(x)[3] > samples.get(1)[3]) {
					 		detected = false;
					 	}
						 verticalIntegral += ((samples.get(x)[3] + samples.get(x-1)[3]) / 2) * (samples.get(x)[0] - samples.get(x-1)[0]);	
		 	 	    	minSquaredIntegral = Math.min(minSquaredIntegral, verticalIntegral* verticalIntegral);
			 	    	extrem3 = Math.max(extrem3, Math.abs(samples.get(1)[3] - samples.get(x)[3]));
		 	 	}
		   		
		      	// defined value for threshold
		   		stepLengthThreshold = tDiffLarge;
		   
		   		if (isInitialized()) {
		   			stepLengthThreshold = tDiffSmall; 
		    	   	}  

            	// A step needs a confirmed peak, a drop larger than angleDiffThreshold, and enough
            	// time since the last step.
            	if (detected && extrem3 > angleDiffThreshold  && stepElapsed > stepLengthThreshold) {
		    	   				// Makes the next integration zero column 3 and the vertical step
		    	   				// displacement once.
		    	   				resetHeight = true;
				headingSum /= sampleCount;
			    // Uses the heading of the previous sample. For example, 90 degrees gives PI/2.
			    currentHeading = samples.get(0)[12] * Math.PI / 180;
	           	// Overwrites the mean just computed, so prevHeading becomes this step's heading.
	           	headingSum = currentHeading;
		   
		   
			// Before the first counted step, stale integration from start-up is discarded.
			if (stepIndex < 1) {
			 	stepDisplacement[0] = 0; 
			   	stepDisplacement[1] = 0;
                stepDisplacement[2] = 0;
                vertikalSpeed = 0;			
                prevVertikalSpeed = 0;			 
                vertikalOffset = 0;
				prevVertikalOffset = 0;
			}			
			
		  double dz = Math.abs(stepDisplacement[2]);

		   // Parsed as (!ifStairs && !isInitialized()) || dz < 0.12 with the defaults. Any other
		   // case is treated as stairs.
		   if ( !ifStairs && !isInitialized() || dz < stairReductionFactor * stepHeight) { // on level
					stepLength = maxStepLength;
					
					// A rising vertical offset with checkDirection on marks a backward step, but
					// only after the third step.
					if (checkDirection && (vertikalOffset - prevVertikalOffset) > checkVelocity) {
		    			if (stepIndex > 2) { 
			    			stepLength = -stepLengthBackward;
                       }
                    }
				if (stepIndex > 0) {
					// Shortens the step by the cosine of half the heading change. For example, a
					// 60-degree turn gives 0.9 * cos(30°) ≈ 0.78.
					stepLength *= Math.abs(Math.cos((headingSum - prevHeading)/2.));
                  }
                  					
				    stepDeltaX = Math.cos(currentHeading) * stepLength;
					stepDeltaY = Math.sin(currentHeading) * stepLength;
					stepDeltaZ = 0;
		        } else { // on stairs
		    		stepLength = stairWidth ;			  	  
			    	stepDeltaX = Math.cos(currentHeading) * stepLength;
			    	stepDeltaY = Math.sin(currentHeading) * stepLength;			

                    // Keeps only the sign of the vertical displacement. For example, -0.14 gives
                    // -(-0.14) / 0.14 * 0.15 = +0.15.
                    stepDeltaZ = -stepDisplacement[2] / dz * stepHeight;
					}
            // Total distance travelled by the walker
							travelled += stepLength;
		  
						// stepIndex counts every accepted peak. step and stepPoint count only
						// steps that also pass the time and distance gate.
						stepIndex++;
						
						// distHori is the horizontal displacement integrated over this step; the
						// branch runs only when it exceeds minWeg.
						distHori = Math.hypot(stepDisplacement[0], stepDisplacement[1]);
						if (stepElapsed > tStepMin && distHori > minWeg) {
							stepPoint++; 
							step++; 
				// Old coordinates are saved for trajectory forming
							oldPositionX = posX;
							oldPositionY = posY;
						
							oldGpsDistance = gpsDistance;
							oldSpeed = speed;
               // Vertical displacement estimation

			if ((doBaroFusion || storeOnlyBaro)&&(baroCurrent != 0) ){  // when barodata fusion desired and pressure currently nonzero
		   			// Uses the smoothed pressure difference from the reference. For example, a
		   			// mean 12.5 above the reference gives -1.0. The result is then averaged again
		   			// over verticalStepHistory.
		   			heightCorrection = -((mean(baroHistory, baroStackSize)-baroReference)* 0.08);  // height correction from smoothed pressure data
                    pushValue(verticalStepHistory, verticalStepStackSize, heightCorrection); // adds height correction to stack																						
					heightCorrection = mean(verticalStepHistory, verticalStepStackSize)  ;// smoothes height corrections with moving average
				}
			
			// For example, stepElapsed 0.55 with minIntegration 0.1 gives 5 points at 0.11
			// intervals. A very short step still gets one point.
			int stepPoints = (int) Math.max(1, stepElapsed / minIntegration); // at least one integration point per step
            double stepPointInterval = stepElapsed / stepPoints;  
			double currentTime = samples.get(1)[0] - stepElapsed; 
			double[] stepPointDisplacement = {
								stepDisplacement[0] / stepPoints,
								stepDisplacement[1] / stepPoints,
								stepDisplacement[2] / stepPoints};
			         
			for (int i = 0; i < stepPoints; i++) {
				if (gpsPermanentAngle && gpsDataAvailable){
				  // corr rotates each increment before accumulation, so a new correction affects
				  // only later steps. rot below rotates the whole accumulated track.
				  offsetX += corr00 * stepPointDisplacement[0] + corr01 * stepPointDisplacement[1]; 
				  offsetY += corr10 * stepPointDisplacement[0] + corr11 * stepPointDisplacement[1]; 
				} else {
				offsetX += stepPointDisplacement[0];
				offsetY += stepPointDisplacement[1];
				}
				posX = rot00*offsetX +rot01*offsetY; 	
				posY = rot10*offsetX +rot11*offsetY; 		
				
				// The IMU height uses the integrated vertical displacement, not stepDeltaZ.
				heightOffset += stepPointDisplacement[2]; 				
				currentTime += stepPointInterval;
				
				// Later branches win. With storeOnlyBaro and a valid pressure, the barometer
				// height is used even when fusion is off.
				if (!doBaroFusion && !storeOnlyBaro) {
					heightEstimate = initialHeight + heightOffset;
				}
				if (doBaroFusion && baroCurrent != 0 && stepDisplacement[2] != 0) {
					heightEstimate = initialHeight + heightCorrection;
				}
				if (storeOnlyBaro && baroCurrent != 0) {
					heightEstimate = initialHeight + heightCorrection;
				}
				
				// The last sub-point is not written here. It is written after the GPS block so it
				// can carry a snapped position.
				if (!storeOnlyGps && i != stepPoints - 1) {			

                    if (sensorPosition == 1) {
						result.add(new double[] {samples.get(0)[0], posY, posX, heightEstimate});
					}
	
					if (sensorPosition == 2) {                              
						result.add(new double[] {samples.get(0)[0], -posY, posX, heightEstimate});      
					}
				}
						} // end for loop

			// GPS plausibility check
        if (gpsDataAvailable && gpsSampleCount != 0 && travelled > 2 * initialAngleDistance) {
			// Despite the names, gpsAngle and gpsLength describe this step's IMU move, while
			// imuAngle and imuLength describe the GPS move since the last check.
			gpsAngle = Math.atan2(posX-oldPositionX,oldPositionY-posY);        
		    gpsLength = Math.hypot(posX-oldPositionX,oldPositionY-posY); 
				imuAngle = Math.atan2(gpsPosition[1]-LastY,gpsPosition[0]-LastX);      
		    imuLength = Math.hypot(gpsPosition[1]-LastY,gpsPosition[0]-LastX); 
				imuDifference = Math.abs(gpsAngle - imuAngle); 
		    // Wraps the difference into [0, PI]. For example, 350° against 10° gives 340°, which
		    // becomes 20°.
		    if (imuDifference > Math.PI)   imuDifference = 2*Math.PI-imuDifference; 
				lengthDifference = Math.abs(gpsLength - imuLength);
                // Distance between the GPS point and the IMU position in the (-posY, posX) output
                // frame.
                dx = gpsPosition[0]+posY;  
                dy = gpsPosition[1]-posX;	
		        gpsDistance = Math.hypot(dx,dy);				
			    // Change in GPS-to-IMU distance per unit of step length, and the change of that
			    // rate. A zero stepLength makes both non-finite.
			    speed = (gpsDistance-oldGpsDistance)/stepLength; // change in distance to gps signal
		        acceleration = (speed-oldSpeed)/stepLength;					
				 stepSample[0] = posX;
				 stepSample[1] = posY;
				 stepSample[2] = gpsPosition[0];
				 stepSample[3] = gpsPosition[1];						
                 // Counts plausibility samples since the last recalibration. Recalibration
                 // requires at least angleCalibrationCount of them.
                 gpsSample += 1;
                 pushRow(pointHistory, angleCalibrationCount, stepSample); 	
					
			     pushValue(angleHistory, angleCalibrationCount, imuDifference);   
			     // Averages only the three newest differences, while the spread uses the whole
			     // stack with an n-1 divisor.
			     averageImuAngle = mean(angleHistory, 3);
			     stdDeviation = stdDev(angleHistory, angleCalibrationCount);			
					
				 pushValue(turnRateHistory, angleCalibrationCount, acceleration);   // add new element to turnRate stack																							    
				 turnRate = mean(turnRateHistory, angleCalibrationCount);
                 // Both quality factors scale the allowed GPS distance for recalibration, from 1
                 // at the thresholds up to iMax when perfectly consistent.
                 iMax = gpsQualityParameter;
                 if (stdDeviation <= stdDevThreshold)
			 			     imuQuality = iMax + (1.- iMax) * stdDeviation / stdDevThreshold;
			 			else 
			 			     imuQuality = 1.;
                 
				 if (Math.abs(turnRate) <= curvatureThresholdGps)
					 curvatureQuality1 = iMax + (1.- iMax) * Math.abs(turnRate) / curvatureThresholdGps;
				 else 
					 curvatureQuality1 = 1.;
			
                  LastX = gpsPosition[0]; 
  		          LastY = gpsPosition[1]; 
 	            
		        //Update Catch Radius
	            if(imuDifference <= angleMatchingThreshold && lengthDifference < stepLengthThresholdGps )
			 			       gpsMatch += 1;
				else
                    gpsMatch = 0;				 			

		        iGpsMatch = gpsMatch; 
		        catchLimit = Math.min(maximumCatch, catchRadius * iGpsMatch); 
		        
                // Snaps to GPS when directions match and the IMU position lies within the grown
                // catch limit. The match count then restarts.
                if (gpsPositionCatching && imuDifference <= angleMatchingThreshold && gpsDistance <= catchLimit){			       
	                // GPS position catch in case imu and gps headings are parallel and imu position lies inside
                    // the catch radius
						gpsMatch = 0;					 
                    //GPS position overwrite			
						posX = gpsPosition[1]; posY=-gpsPosition[0];
                        // Inverts rot by its transpose, valid because rot is a rotation, so rot
                        // applied to the new offsets reproduces the snapped position.
                        offsetX = rot00*posX + rot10*posY;
                        offsetY = rot01*posX + rot11*posY;				
				} 
			     else if (gpsPermanentAngle && Math.abs(turnRate) <= curvatureThresholdGps && gpsSample >= angleCalibrationCount && gpsDistance < maximumCatch*imuQuality*curvatureQuality1 
			                 && stdDeviation < stdDevThreshold && averageImuAngle < maxAverageAngle && averageImuAngle > minAverageAngle){
				// if the standard deviation of the angle does not exceed stdDevThreshold,
				// turning rate does not exceed the curvature threshold and
				// the average differences in angle lie between maximum and minimum,
				// then a new angle is computed
							gpsMatch = 0;					 
							// Restarting the sample count forces angleCalibrationCount fresh
							// samples before the next recalibration.
							gpsSample = 0; 					 
	                    //GPS position overwrite			
							posX = gpsPosition[1]; posY=-gpsPosition[0];
	                        offsetX = rot00*posX + rot10*posY;
	                        offsetY = rot01*posX + rot11*posY;	                        
	                        
							// The oldest stored row supplies the start points, and the newest row
							// the IMU end point.
							angle1XStart = pointHistory[angleCalibrationCount-1][0];
						    angle1YStart = pointHistory[angleCalibrationCount-1][1];
					        angle1XStop = pointHistory[angleCalibrationCount-1][2];
					        angle1YStop = pointHistory[angleCalibrationCount-1][3];
					        angle2XStop = pointHistory[0][0];
					        angle2YStop = pointHistory[0][1];					        			
							
							// unit vector from the oldest stored GPS point to the current GPS position,
							// compared with the unit direction between the oldest and newest stored positions
	                        
	                        double averageDirectionX = gpsPosition[0]-angle1XStop;
	        				double averageDirectionY = gpsPosition[1]-angle1YStop;
							unitX = averageDirectionX / Math.hypot(averageDirectionX, averageDirectionY);
		                    unitY = averageDirectionY / Math.hypot(averageDirectionX, averageDirectionY);
		                    
		                    double insDirectionX = angle2XStop-angle1XStart; 
		                    double insDirectionY = angle1YStart-angle2YStop;
		                    dirA = insDirectionY/Math.hypot(insDirectionX, insDirectionY); 
				            dirB = insDirectionX/Math.hypot(insDirectionX, insDirectionY);
		                    
				            // Solves for s in the rotation [[c, s], [-s, c]] that maps (dirA,
				            // dirB) onto (unitX, unitY), with c = (unitX - s*dirB) / dirA.
				            headingCorrection = -(unitY - (dirB*unitX)/dirA) /  (dirA + (dirB*dirB / dirA));				
				            // A small enough difference from the current rot01 clears the flag, so
				            // the correction is considered after output below.
				            if (Math.abs(headingCorrection-rot01) -imuDifference < maxHeadingDifference)
				            {
				            	angle_matching_check = false;
				            }	        				
				           
						}
					}			

			// Writes the final sub-point with any snapped position. Its layout matches the rows
			// written inside the loop.
			if (!storeOnlyGps) {	
                   if (sensorPosition == 1) {
						result.add(new double[] {samples.get(0)[0], posY, posX, heightEstimate});
					}
	
					if (sensorPosition == 2) {
						result.add(new double[] {samples.get(0)[0], -posY, posX, heightEstimate});
					}
			} else {
					result.add(new double[] {samples.get(0)[0], gpsPosition[0], gpsPosition[1], heightEstimate});
			}
		
			if (gpsDataAvailable){		 
				// Initial GPS angle estimation
           	    if (gpsInitialAngle && !gpsAngleSet && travelled >= initialAngleDistance) { 
				gpsAngleSet = true; 
                if (gpsSampleCount != 0) {
		   			    double averageDirectionX = gpsPosition[0];        
		   			    double averageDirectionY = gpsPosition[1];	
				        unitX = averageDirectionX / Math.hypot(averageDirectionX, averageDirectionY);
				        unitY = averageDirectionY / Math.hypot(averageDirectionX, averageDirectionY);
				        
				        double insDirectionX = offsetX; 
				        double insDirectionY = offsetY;
		                // The minus sign on offsetY matches the frame used for the IMU direction
		                // in the recalibration formulas.
		                dirA = -insDirectionY/Math.hypot(insDirectionX, insDirectionY); 
				        dirB = insDirectionX/Math.hypot(insDirectionX, insDirectionY);
				        // The same rotation solution as headingCorrection. It is stored so that
				        // rot10 = -rot01 and rot11 = rot00.
				        rot01 =  -(unitY - (dirB*unitX)/dirA) /   (dirA + (dirB*dirB / dirA));
				        rot10 = -rot01; 
				        rot00 = (unitX - rot01*dirB) / dirA; 
				        rot11 = rot00;  			  
					}
				}
				
                // A pending correction is handled once and the flag restored, whether or not it is
                // applied.
                if (gpsPermanentAngle && !angle_matching_check){
                    angle_matching_check = true;                    
                    // Applies when the correction angle is large enough, with the limit lowered by
                    // the GPS distance (for example, 18 - 3 gives 15 degrees), or when the average
                    // difference is above the maximum.
                    if (gpsSampleCount != 0 && (Math.abs(Math.toDegrees(Math.asin(headingCorrection))) >= minHeadingThreshold-gpsDistance 
                    		|| averageImuAngle > maxAverageAngle) )  {
 
			            corr01 = headingCorrection;
			            corr10 = -corr01; 
			            // Uses unitX, dirA and dirB from the same recalibration, so it must follow
			            // that block within the same step.
			            corr00 = (unitX - corr01*dirB) / dirA; 
			            corr11 = corr00;   	    	
					}
				}    }
			if (logStep) {
				   	printStep(samples.get(1)[0], step, stepElapsed,
								travelled, posX, posY, heightEstimate, initialHeight + heightOffset, gpsDistance, gpsPosition[0], gpsPosition[1],gpsAngle,imuAngle,imuDifference,catchLimit,gpsLength,imuLength,lengthDifference,stdDeviation,rot00,corr00,turnRate,averageImuAngle, maximumCatch*imuQuality*curvatureQuality1);
			 }

			if (logPressure)
				   	logHeight(samples.get(1), step, stepElapsed,
					currentHeading, posX, posY, initialHeight + heightOffset, heightEstimate);
				   }
				   
			// Clears all per-step accumulators so the next step starts from zero displacement and
			// elapsed time.
			prevHeading = headingSum;
			headingSum = 0;
			sampleCount = 0;
			timer = 0;
			stepDeltaX = 0;
			stepDeltaY = 0;
			stepDeltaZ = 0;

			prevVertikalOffset = vertikalOffset;
			vertikalOffset = 0; // for next step, vertikalOffset is zero
			vertikalNum = 0;
			stepElapsed = 0;			

                   for (int j = 0; j < 3; j++) {
		   				stepDisplacement[j] = 0;
				   }
	} else {
		timer += dt;
		// Below the cap, time and heading keep accumulating. At the cap, accumulators reset, so
		// the next peak must again wait out the elapsed-time threshold.
		if (stepElapsed < stepTimeInterval) {
		  stepElapsed += dt;
		  sampleCount++;  
          headingSum += samples.get(1)[12] * Math.PI / 180; 
        } else { // step time can not exceed stepTimeInterval
                        headingSum = 0;
			sampleCount = 0;
			prevVertikalOffset = vertikalOffset;
            vertikalOffset = 0; //for next step, vertikalOffset is zero
            vertikalNum = 0;
			stepElapsed = 0;

		    }
	}	
            double[] thisSample = new double[] { samples.get(1)[0], 0, 0, 0 };
            double[] debugNext = null;
            if(logger.isDebugEnabled()) {
            	debugNext = new double[thisSample.length];
            	System.arraycopy(thisSample, 0, debugNext, 0, thisSample.length);
            }
			for (int i = 1; i < 4; i++) {
				// Trapezoid integration of columns 1–3 added to the previous running value. It is
				// integrated again below into stepDisplacement.
				thisSample[i] = (samples.get(1)[i] + samples.get(0)[i]) / 2 * dt + lastSample[i];
				// Applies once per accepted step, zeroing the running column-3 integral and the
				// vertical displacement.
				if (resetHeight && i == 3) {
					thisSample[3] = 0.;
                    stepDisplacement[2] = 0;
					resetHeight = false;
				    }
				/* 
				 * The velocity is integrated throughout the entire movement,
				 * while stepDisplacement[] is reset when a step is detected.
                 */			
				double a = (thisSample[i] + lastSample[i]) / 2;
				if(logger.isDebugEnabled())
					debugNext[i] = lastDebugState[i] + a * dt;
				stepDisplacement[i - 1] += a * dt; // integrated displacement in 3 directions
               }
			if(logger.isDebugEnabled()) {
				double[] integration2 = new double[thisSample.length];
	        	System.arraycopy(thisSample, 0, integration2, 0, thisSample.length);
				debugTrackA.add(integration2);
				debugTrackB.add(debugNext);
				lastDebugState = debugNext;
			}
			// Integrates column 5 twice only for the middle samples of a step. With the defaults,
			// counter values 6 to 29 contribute, which is 24 samples.
			if (vertikalNum < nstepvHigh) {
				if (vertikalNum > nstepvLow) {
					double v3 = vertikalSpeed;
					vertikalSpeed = v3 + (samples.get(1)[5] + samples.get(0)[5]) * dt/ 2;

					// Z-direction speed
					vertikalOffset += (vertikalSpeed + prevVertikalSpeed) * dt / 2;
					prevVertikalSpeed = vertikalSpeed;
				}
				vertikalNum++;
			}
			lastSample = thisSample;
			// The next look-ahead integral starts from the current running value of column 3.
			verticalIntegral = lastSample[3];
		}
                
        return result;
    }
	/**
	 * Filled only when debug logging is on: copies of each integrated sample, and a second,
	 * continuously integrated state.
	 */
	private ArrayList<double[]> debugTrackA = new ArrayList<double[]>();
	private ArrayList<double[]> debugTrackB = new ArrayList<double[]>();
	private double[] lastDebugState = new double[] {0,0,0,0};

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<double[]> getDebugTrackA() {
		return debugTrackA;
	}
	
	public ArrayList<double[]> getDebugTrackB() {
		return debugTrackB;
	}
/**
 * Shifts the first size entries one place, drops the oldest, and puts the new value at index 0.
 * For example, [a, b, c] with d becomes [d, a, b].
 */
private static void pushValue(double[] values, int size, double value) {			
		for (int i = size-1; i >= 1; i--) {
			values[i] = values[i-1];
		}			
		values[0] = value;	
	}
	/**
	 * Same shift for the first four columns of each row. Values are copied, so the caller may
	 * reuse its row buffer.
	 */
	private static void pushRow(double[][] values, int size, double[] row) {			
		for (int j = 0; j < 4; j++) {	
		   for (int i = size-1; i >= 1; i--) {	
			    values[i][j] = values[i-1][j];
			    }
		   values[0][j] = row[j];
		   }	
				
	}
	/**
	 * Sample standard deviation with an n-1 divisor. A length of 1 divides by zero.
	 */
	public static  double stdDev(double[] v, int length) {
		double yx = mean(v, length);
		double s = 0;
		for (int k = 0; k < length; k++) {
			s += Math.pow((v[k]-yx), 2);
	    }		
		double stdDev = Math.sqrt(s/(length-1));
		return stdDev;	    
    }    
	/**
	 * Arithmetic mean of the first length entries. A length of 0 gives NaN.
	 */
	public static double mean(double[] v , int length) {
	  double yx = 0;
	  for (int k = 0; k < length; k++)  {
		  yx += v[k];
	    }
	  yx = yx / length;
	  return yx;
       }




	private double dx;
	private double dy;

	private double imuAngle;
	private double gpsAngle;
	private double imuDifference;

	private double        imuLength;
	private double         gpsLength;
	private double       lengthDifference;
	private double       stdDeviation;
	/**
	 * Plausibility samples since the last recalibration.
	 */
	private 		int gpsSample = 0; 	
	private 		int gpsMatch = 0; 	
	private double iGpsMatch;
	private double speed;
	private double oldSpeed;
	private double acceleration;
	private double turnRate;
	private double averageImuAngle;

	private double catchLimit;

	/**
	 * Number of accepted peaks, including those that did not move the position.
	 */
	private int stepIndex;

	private int sampleCount;

	private double heightOffset;

	private int vertikalNum;
	private boolean resetHeight = false;

	/**
	 * Accumulated track before rotation. rot maps it to posX/posY, and snapping writes it back
	 * through the transpose.
	 */
	private double offsetX;

	private double offsetY;

    //  GPS start point
	private double startX;
	private double startY;

	private double gpsPathLength = 0.0;
	 
	private double verticalIntegral;
	/**
	 * Starts large so the first squared integral becomes the minimum.
	 */
	private double minSquaredIntegral = 100000.0;
	private double travelled;
	private double distHori = 0.0;

	private double oldPositionX;
	private double oldPositionY;
	
	private double gpsDistance;
	
	private double oldGpsDistance;

	private  double [] angleHistory;

	// rotation applied to the integrated offsets to obtain the position
	private double rot00 = 1.0;
	private double rot01 = 0.0;
	private double rot10 = 0.0;
	private double rot11 = 1.0;

	// heading correction applied to each step displacement
	private double corr00 = 1.0;
	private double corr01 = 0.0;
	private double corr10 = 0.0;
	private double corr11 = 1.0;

	private int stepPoint = 0;
	/**
	 * Interval versus starting epoch to NZPT epoch
	 */
	private double timer;
	private double vertikalSpeed;

	private double prevVertikalSpeed;
	
	
	private int step;
	private double vertikalOffset;
	private double prevVertikalOffset;

    /**
     * Double-integrated displacement since the last step. It is split into sub-points and cleared
     * at each step.
     */
    private double [] stepDisplacement = {0,0,0}; // displacement

	// per-step displacement increments
	private double stepDeltaX;
	private double stepDeltaY;
	private double stepDeltaZ;
	
	private double posX;
	private double posY;

	private double angle1XStart;

	/**
	 * Ensures the initial angle estimation runs at most once.
	 */
	private boolean gpsAngleSet = false;
	/**
	 * True when no correction is pending. It is cleared by a passing recalibration check.
	 */
	private boolean angle_matching_check = true;
	/**
	 * Number of GPS fix pairs seen. Zero disables all GPS calculations that need an origin.
	 */
	private int gpsSampleCount = 0;

    private double angle1YStart;
	private double angle1XStop = 0.0;
	private double angle1YStop = 0.0;
	
    private double angle2XStop;
	private double angle2YStop;
	private double iMax;
	private double LastX;

	private double LastY;
	
	private double imuQuality;

	private double curvatureQuality1;

	/**
	 * Rows of (posX, posY, gpsX, gpsY) with the newest at row 0.
	 */
	private double[][] pointHistory;

	private double[] turnRateHistory;
	
	

}
