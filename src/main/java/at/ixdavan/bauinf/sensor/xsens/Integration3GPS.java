/*
 * Detects footsteps in a stream of foot-mounted inertial samples and turns each step into
 * positions. For every sample, integrate does several things: it moves a look-ahead window forward
 * one sample and, if enabled, reads a GPS offset from the first GPS fix and a stack of barometer
 * values. It then tests for standstill and integrates acceleration into velocity and displacement.
 * When a standstill closes a step that is long enough, the step's displacement is split into
 * sub-intervals and rotated by an initial and a permanent heading matrix. Per-step GPS comparisons
 * fill ring buffers that can snap the position to GPS or schedule a heading correction for later
 * steps. All this state lives in fields and carries over between integrate calls.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class Integration3GPS extends Integration{
	
	/**
	 * Returned by getFilter. Its start values decide hasResult, and setInitialSamples calibrates
	 * it only while those start values are still absent.
	 */
	private XsensCalibrator fHeading;
	
	/**
	 * Time since the last standstill. It grows by timeStep per sample in the moving branch and is
	 * reset at each standstill or once it reaches stepTimeMax.
	 */
	private double tStep=0;
	private double z;
	private double zSumme=0;
	private int stepNumberCurrent=0, stepNumberPrevious=0;
	/**
	 * fIop counts GPS-compared steps since the last permanent heading estimate. That estimate
	 * needs at least angleCalibrationValueCount of them, so the ring buffers hold only fresh
	 * entries.
	 */
	private int stepNumberValid, stepCounter=0, fIop=0;
	/**
	 * Passed into every RawPosition. It is set when the initial GPS angle estimation has run, or
	 * at once in integrate when that estimation is disabled.
	 */
	private boolean fIopGPS=false;
	/**
	 * Cleared when a permanent heading estimate is accepted. After the step is stored, the
	 * correction matrix is then updated and the flag set again.
	 */
	private boolean headingUpToDate=true;
	/**
	 * summand holds the displacement accumulated since the last standstill. displacement holds the
	 * last sample's share of it. velocity is shared by the look-ahead test and the main
	 * integration.
	 */
	private double summand[] = {0,0,0}, displacement[] = {0,0,0}, velocity[] = {0,0,0};
	private double norm2, norm;
	private double minNorm, minNorm2, maxSpeed, initialSpeed, u2max;
	private double v;
	private double meanFirst, meanPrevious, minMean;
	private double stepLengthHorizontal, totalTraveledPath;
	private double traveledPath=0;
	private double integratedX, integratedY;
	private double positionX, positionY, height, previousPositionX, previousPositionY;
	private double startPositionX=0, startPositionY=0;
	private double startRes, startRes2;
	/**
	 * Counts sample pairs that carried GPS. The first pair fixes the GPS origin in
	 * startRes/startRes2.
	 */
	private int GPSValue=0;
	private double gpsPathLength=0;
	/**
	 * GPS position relative to the GPS origin (x, y). It keeps its last value when a pair has no
	 * GPS or no movement on both axes.
	 */
	private double position[] = {0,0,0};
	/**
	 * Reused scratch row of IMU x, IMU y, GPS x, GPS y. shiftRows copies its values into
	 * dstreckeIMU.
	 */
	private double positionPair[] = new double[4];
	private double xRes, yRes;
	private double phiStep, phiGPS, deltaPhi;
	private double prevGpsX, prevGpsY;
	private double stepLengthImu, stepLengthGps, lengthMatching;
	private double prevDeltaGP, deltaGP;
	private double abK, prevAbK, curve;
	private double meanCurvature, meanAngleDiff, angleDeviation;
	private double QF, qualityAngle, qualityCurvature;
	/**
	 * Number of consecutive steps whose direction and length agree with GPS. It scales the catch
	 * radius.
	 */
	private int stand=0;
	private double minAngleDif, radiusGPS;
	private double startKrx, startKry, endKrx, endKry;
	private double gpsDirX, gpsDirY, imuDirX, imuDirY;
	private double sinThetaTest;
	// Rotationsmatrix der initialen Winkelschätzung
	private double rotXX=1, rotXY=0, rotYX=0, rotYY=1;
	// Rotationsmatrix der permanenten Winkelschätzung
	private double corrXX=1, corrXY=0, corrYX=0, corrYY=1;
	private double firstAltitude;
	private double lastAltitude=0;
	private double altitudeOffset;
	/**
	 * Ring buffers with the newest value at index 0. The first three are sized by
	 * angleCalibrationValueCount, altitude by barometerStackSize and verticalSteps by
	 * verticalStepStackSize.
	 */
	private double phiArray[];
	private double krmArray[];
	private double dstreckeIMU[][];
	private double altitude[];
	private double verticalSteps[];
	
	
	/**
	 * Tuning values read once in the constructor, with the defaults given there.
	 */
	public final double velocityPrecision;
	public final double amplitudePrecision;
	public final double stepTimeMin;
	public final double stepTimeMax;
	public final double minWalkDistance;
	public final double minIntegration;
	public final int zeroValueCount;
	public final int lookAhead;
	public final double speedFactorA;
	public final double speedFactorB;
	public final double speedFactorC;
	public final boolean ifStairs;
	public final double stepHeight;
	public final double stepWidth;
	public final double verticalPrecision;
	public final boolean logZupt;
	public final boolean logStep;
	public final boolean logParameters;	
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
	public final int angleCalibrationValueCount;	
	public final boolean storeOnlyBaroData;
	public final boolean doBaroDataFusion;
	public final int barometerStackSize;
	public final int verticalStepStackSize;	
	public final double initialHeight;	
	public final boolean doPlausibilityCheck;
	public final boolean performInitialAngleEstimation;
	public final double initialAngleTestDistance;	
	
	
	
	/**
	 * Reads every threshold from the given configuration and two flags from the "General" registry
	 * configuration, then sizes the ring buffers from the configured counts.
	 * angleCalibrationValueCount must be at least 3 because the mean over phiArray reads three
	 * entries. A stack size of zero makes mean divide by zero and return NaN.
	 */
	public Integration3GPS(Configuration config) {
		
		super(config);
		
		// load constants from configuration
		velocityPrecision = config.getDouble("V_PRECISION", 0.3);
		amplitudePrecision = config.getDouble("AM_PRECISION", 0.5);
		stepTimeMin = config.getDouble("T_STEP_MIN", 0.5);
		stepTimeMax = config.getDouble("T_STEP_MAX", 2.0);
		minWalkDistance = config.getDouble("MIN_WEG", 0.3);
		minIntegration = config.getDouble("MIN_INT", 0.1);
		zeroValueCount = config.getInt("ANZ_NULLWERTE", 5);
		lookAhead = config.getInt("LOOK_AHEAD", 20);
		speedFactorA = config.getDouble("SPEED_FACTOR_A", 0.06);
		speedFactorB = config.getDouble("SPEED_FACTOR_B", -0.2);
		speedFactorC = config.getDouble("SPEED_FACTOR_C", 1.2);
		ifStairs = config.getBoolean("IF_STAIRS", true);
		stepHeight = config.getDouble("STEP_HEIGHT", 0.15);
		stepWidth = config.getDouble("STUFEN_BREITE", 0.3);
		verticalPrecision = config.getDouble("T_PRECISION", 0.12);
		logZupt = config.getBoolean("LOG_ZUPT", false);
		logStep = config.getBoolean("LOG_STEP", false);
		logParameters = config.getBoolean("LOG_PARAMETERS", true);

		
		storeOnlyGpsData = config.getBoolean("store_only_GPS_data", false);
		gpsDataAvailable = config.getBoolean("GPS_data_are_available", true);
		gpsInitialAngleEstimation = config.getBoolean("GPS_initial_angle_estimation", true);	
		gpsPositionCatching = config.getBoolean("GPS_position_catching", true);	
		gpsPermanentAngleEstimation = config.getBoolean("GPS_permanent_angle_estimation", true);	
		initialAngleGpsDistance = config.getDouble("initial_angle_GPS_distance", 5D);
		catchRadiusForGps = config.getDouble("catch_radius_for_GPS", 1D);
		maximumCatchForGps = config.getDouble("maximum_catch_for_GPS", 7D);
		gpsQualityParameter = config.getDouble("GPS_quality_parameter", 1.3);	
		angleMatchingImuGps = config.getDouble("angle_matching_between_IMU_and_GPS", 0.1500);	
		minimumAverageAngles = config.getDouble("minimum_average_angles", 0.14);
		maximumAverageAngles = config.getDouble("maximum_average_angles", 0.25);	
		standardDeviationThreshold = config.getDouble("standard_deviation_threshold", 0.15);	
		minimumHeadingThreshold = config.getDouble("minimum_heading_threshold", 18D);
		maximumHeadingDifferenceThreshold = config.getDouble("maximum_heading_difference_threshold", 0.05);	
		stepLengthThresholdForGps = config.getDouble("step_length_threshold_for_GPS", 0.55);	
		curvatureThresholdForGps = config.getDouble("curvature_threshold_for_GPS", 0.02);	
		angleCalibrationValueCount = config.getInt("number_of_values_for_angle_calibrations", 5);
		
		storeOnlyBaroData = config.getBoolean("store_only_baro_data", true);
		doBaroDataFusion = config.getBoolean("do_Baro_data_fusion", false);
		barometerStackSize = config.getInt("size_of_barometer_stack", 5);	
		verticalStepStackSize = config.getInt("size_of_vertical_step_stack", 3);			
		initialHeight = config.getDouble("initial_height", 2.6);
		
		doPlausibilityCheck = config.getBoolean("do_plausibility_check", false);
		
		performInitialAngleEstimation = ConfigRegistry.getConfig("General").getBoolean("perform_initial_angle_estimation", false);	
		initialAngleTestDistance = ConfigRegistry.getConfig("General").getDouble("initial_angle_test_distance", 3D);
		
		fHeading= new XsensCalibrator(true, config);
		phiArray = new double[angleCalibrationValueCount];
		krmArray = new double[angleCalibrationValueCount];
		dstreckeIMU = new double[angleCalibrationValueCount][4];
		altitude = new double[barometerStackSize];
		verticalSteps = new double[verticalStepStackSize];
	}
	
	@Override
	public int getWindowSize() {
		// The standstill test reads samples up to index lookAhead + zeroValueCount - 3. With
		// defaults the window is 25 and the highest index read is 22.
		return lookAhead + zeroValueCount;
	}
	

	@Override
	protected XsensCalibrator getFilter() {
		return fHeading;
	}
	

	@Override
	public boolean hasResult() {
		return fHeading.getStartValues() != null;
	}

	
	@Override
	public void setInitialSamples(ArrayList<double[]> samples) {
		// Calibration runs only while no start values exist, so later calls are ignored.
		if(!hasResult()) {
			fHeading.calibrate(samples);
		}
	}

	
	@Override
	public boolean usesGps() {
		return true;
	}	
	
	
	/**
	 * Consumes sampleData until it is empty and returns only the positions produced during this
	 * call. Steps that are still open continue in the next call through the fields.
	 */
	@Override
	public ArrayList<RawPosition> integrate(List<double[]> sampleData, List<double[]> rawData) {
		
		// prepare the data buffers
		ArrayList<double[]> memory = prepareSamples(sampleData, rawData);
		ArrayList<RawPosition> positions = new ArrayList<RawPosition>();
		// With initial GPS angle estimation off, every position is flagged from the start.
		if(gpsInitialAngleEstimation == false){
			fIopGPS=true;
		}		
		// Each pass relies on shiftSample moving one sample out of sampleData into the window.
		// Index 0 and 1 are the two oldest samples, and index 0 of each sample is its timestamp.
		while (sampleData.size() > 0) {
			shiftSample(sampleData, samples);
			double timeStep = samples.get(1)[0] - samples.get(0)[0];
			
			// kleinste Werte für jedes Fenster zurücksetzen
			minMean=1E10;
			// Reset to a large value so the first value of this window replaces both minima.
			minNorm=1E10;
			
			//kopiere kleinste norm um sie später zu testen
			meanPrevious=meanFirst;
			
			if (gpsDataAvailable){
				double[] tmpGPS1 = samples.get(0);
				double[] tmpGPS2 = samples.get(1);
				// Index 17 must be nonzero in both samples. Otherwise the GPS position and
				// counters stay unchanged for this pass.
				if(		tmpGPS1[17]!=0 			//GPS-Daten nur verwenden, wenn beide Samples
					&&	tmpGPS2[17]!=0)			//einen GPS-Wert enthalten
				{		
					//ist es der erste GPS-Wert
					if(GPSValue==0){
						//setze einen neuen Nullpunkt für GPS
						startRes=tmpGPS1[18];
						// Only the first GPS pair sets the origin, and every later offset is
						// measured from it.
						startRes2=tmpGPS1[19];
					}
					
					UtmCoordinate gps1 = new UtmCoordinate(tmpGPS1[18],tmpGPS1[19]);
					UtmCoordinate gps2 = new UtmCoordinate(tmpGPS2[18],tmpGPS2[19]);
					Vector2D gChange = gps1.offsetTo(gps2);
					UtmCoordinate start = new UtmCoordinate(startRes, startRes2);
					Vector2D dis1 = start.offsetTo(gps1);
					Vector2D dis2 = start.offsetTo(gps2);


					GPSValue=GPSValue+1;
					gpsPathLength = gpsPathLength + gChange.length();
					
					// The position is updated only if both east and north changed. Movement along
					// exactly one axis keeps the previous position.
					if(		gChange.x!=0
						&&	gChange.y!=0)
					{
						// Extrapolates linearly from dis2 by the time between sample 1 and the GPS
						// sample. Because tmpGPS2 is samples.get(1), that time is zero, so
						// position equals dis2. For example, dis2 = (3, 4) gives (3, 4).
						position[0]=((samples.get(1)[0]-tmpGPS2[0])*((dis2.x) - (dis1.x))/(timeStep)+dis2.x);
						position[1]=((samples.get(1)[0]-tmpGPS2[0])*((dis2.y) - (dis1.y))/(timeStep)+dis2.y);
					}
				}
			}
			//barometerdaten fusionieren
			
			if(doBaroDataFusion || storeOnlyBaroData){
				// Until the first standstill, the barometer stack is filled each pass with
				// firstAltitude, taken from index 20 of sample 0 when nonzero, and height starts
				// at initialHeight.
				if(stepNumberCurrent==0){
					if(						samples.get(0)[20]!=0){
						firstAltitude = 		samples.get(0)[20];
					}
					lastAltitude=firstAltitude;
					for(int i = 0; i<barometerStackSize; i++){
						altitude[i] = lastAltitude;
					}
					height=initialHeight;
				}
				// Only readings above 80000 are accepted. The first accepted reading becomes
				// firstAltitude. Stack entries below 80000 are replaced by the latest reading so
				// they do not pull the mean down.
				if(	samples.get(1)[20]>80000){
					if(	lastAltitude==0){			
						firstAltitude = samples.get(1)[20];
					}
					lastAltitude=samples.get(1)[20];
					shiftIn(altitude, barometerStackSize, samples.get(1)[20]);
					for(int i = 0; i<barometerStackSize; i++){
						if(			altitude[i] < 80000){
							altitude[i] = lastAltitude;
						}
					}
				}
				else{
					// Without a new reading the last accepted value is pushed, so the stack still
					// advances once per sample.
					shiftIn(altitude, barometerStackSize, lastAltitude);
				}
			}
			
			
			// Stillstandserkennung über die nächsten {lookAhead} Werte
			for (int i = 0; i < lookAhead-1; i++) {
				// Berechnung des Mittelwert-Vector der nächsten {zeroValueCount} Messwerte
				double[] mean = { 0.0, 0.0, 0.0 };
				// Mean acceleration (indices 1–3) over zeroValueCount samples starting at window
				// position i.
				for (int h = i; h < zeroValueCount + i; h++) {
					for (int j = 0; j < 3; j++) {
						mean[j] += samples.get(h)[j+1] / zeroValueCount;
					}
				}
				
				// Berechnung Betrag des Beschleunigungs-Mittelvektors
				norm2 = (mean[0] * mean[0] + mean[1] * mean[1] + mean[2] * mean[2]);
				norm = Math.sqrt(norm2);

				// ist der Betrag des Mittelvektors kleiner wird er in minMean gespeichert
				minMean = Math.min(minMean, norm);


				// Berechnung der Geschwindigkeit
				for (int j = 1; j < 4; j++) {
					// Trapezoidal integration continues from the velocity left by the previous
					// pass, so the look-ahead speeds are extrapolations of the current motion.
					double differenzZeit = samples.get(i + 1)[0] - samples.get(i)[0];
					double differenzBeschl = 	(samples.get(i + 1)[j]
					                   + samples.get(i)[j]) / 2.0;
					velocity[j - 1] = differenzZeit * differenzBeschl
							+ velocity[j - 1];
				}
				
				// kleinsten Geschwindigkeitsbetrag ermitteln
				u2max = velocity[0] * velocity[0] + velocity[1] * velocity[1] + velocity[2] * velocity[2];
				// Speed at each look-ahead position. minNorm keeps the smallest speed in the
				// window.
				minNorm2 = Math.sqrt(u2max);
				minNorm = Math.min(minNorm, minNorm2);
				
				
				// jeder erste Wert wird in meanFirst gespeichert
				if (i == 0) {
					// The values at window position 0 describe the current sample. maxSpeed keeps
					// the highest such speed since the last standstill and feeds v.
					meanFirst = norm;
					initialSpeed = minNorm2;
					maxSpeed = Math.max(maxSpeed, minNorm2);		
				}
			}
			
			//Formel zur Ermittlung der aktuellen Geschwindigkeit
			v = speedFactorA *  Math.pow(maxSpeed, 3) + speedFactorB * maxSpeed + speedFactorC;
			
			//testwert um evtl calRes länger zu halten, nach schritt beginn
			double tTemp = tStep;
			
			//vor dem ersten Schritt bleibt die Schrittzeit unberücksichtigt
			if (stepNumberCurrent == 0) {
				// Before the first standstill the thresholds ignore step time. After it, a longer
				// open step widens them.
				tTemp = 0;
			}
			
			//Schwellwerte aus v und der Schrittzeit
			double calRes1 = velocityPrecision * v * (1+tTemp);
			double calRes2 = amplitudePrecision * v * (1+tTemp);
			double testRes = Math.abs(initialSpeed - minNorm);
			//print all test data to console
			if(logZupt){
				double stepStarted = 0;
				// stepStarted is 0.1 only on the first pass after the step counter increased. The
				// logged booleans are the single terms of the standstill test below, in order.
				if (stepNumberCurrent > stepNumberPrevious) {
					stepStarted = 0.1;
				}
				stepNumberPrevious = stepNumberCurrent;
							printState(stepNumberCurrent, samples.get(1), initialSpeed, meanFirst, v, minNorm, minMean, tStep,
					traveledPath, maxSpeed, summand, integratedX, integratedY, z, calRes1, calRes2, !isPaused(), stepStarted, 
					(meanFirst == minMean),
					(testRes < velocityPrecision * v),
					(initialSpeed < calRes1),
					(meanPrevious > meanFirst),
					(initialSpeed == minNorm),
					(meanFirst < calRes2));
			}
			
			//Stillstand erkannt: Schritt abschließen
			if 	
				(		(meanFirst==minMean 
								&& initialSpeed < calRes1 
								&& testRes < velocityPrecision * v 
								&& meanPrevious > meanFirst)		
				||(		initialSpeed == minNorm 
								&& meanFirst < calRes2 
								&& Math.abs(samples.get(1)[3]) < amplitudePrecision * calRes2)   
				)
				{	

				// Standstill is accepted on either of two tests. In the first, the current mean
				// acceleration is the window minimum, has fallen since the previous pass, and the
				// speed is small and close to the window's minimum speed. In the second, the
				// current speed is the window minimum with small acceleration and a small third
				// axis. Zeroing the velocity in previousSample restarts integration from rest, so
				// drift does not carry into the next step.
				for (int i = 1; i < 4; i++) {
					previousSample[i] = 0;
				}
				
				// The next step's speed estimate starts from zero.
				maxSpeed = 0;

				double timeIMUFixationTest = samples.get(1)[15];
				
				
				// horizontale Schrittlänge; vertikal wird bei Treppen um 2*Stufenhöhe transportiert
				stepLengthHorizontal = Math.hypot(summand[0], summand[1]);
				
				// zSumme keeps the raw vertical sum, while summand[2] is quantized below.
				zSumme += summand[2];
				
					double zTest = Math.abs(summand[2]);
				
				// With stairs enabled, any vertical movement of at least verticalPrecision becomes
				// exactly ±2·stepHeight, and smaller movement becomes 0. For example, 0.25 becomes
				// 0.3 and 0.1 becomes 0 with defaults.
				if (ifStairs && !(zTest < verticalPrecision)) {
					double zNeu = 0;
					zNeu = summand[2] / zTest * 2 * stepHeight;
					summand[2] = zNeu;
				}
				else {
					summand[2] = 0;
				}
				
				// Counts every standstill's horizontal length, including steps rejected just
				// below.
				totalTraveledPath += stepLengthHorizontal;
				
				
				// Schritt ist abgeschlossen
				stepNumberPrevious = stepNumberCurrent;
				// stepNumberCurrent counts all standstills. stepNumberValid counts only accepted
				// steps.
				stepNumberCurrent += 1;

				
				//wenn Parameter stimmen, betrachte den Schritt
				
				if (		tStep > stepTimeMin
								&& traveledPath > minWalkDistance
								) 
				{
				
					// Reached only if the step lasted longer than stepTimeMin and its path
					// exceeded minWalkDistance. A rejected step's displacement is dropped by the
					// reset after this block.
					stepCounter++;
					stepNumberValid++;

					
					// The previous values are kept before the position changes, because step
					// direction, length and curvature are differences against them.
					previousPositionX=positionX;
					previousPositionY=positionY;
					prevDeltaGP=deltaGP;
					prevAbK=abK;

					
					if((doBaroDataFusion || storeOnlyBaroData) && lastAltitude!=0){
						
							// The barometer offset is the stack mean's change from firstAltitude
							// scaled by -0.08. It is then smoothed as the mean of the last
							// verticalStepStackSize offsets.
							altitudeOffset = -(mean(altitude, barometerStackSize)-firstAltitude)*0.08; 	
							shiftIn(verticalSteps, verticalStepStackSize, altitudeOffset);
							altitudeOffset=mean(verticalSteps, verticalStepStackSize);
						
					}
						
					// Zeitintervall wird für Neuberechnung in n Teile geteilt
					int n = (int) Math.max(1, tStep / minIntegration);
					double diffZeit = tStep / n;
					// Sub-interval times start at the step's beginning, so the last one equals the
					// current sample time.
					double aktuelleZeit = samples.get(1)[0] - tStep;

					double neueDaten[] = { summand[0]/n, summand[1]/n, summand[2]/n };
					
					// calculate position and height for each interval
					for (int i = 0; i < n; i++) {
						
						// The permanent correction rotates each new increment before it is added.
						// A new correction therefore bends only the path that follows, not the
						// path already integrated.
						if (gpsPermanentAngleEstimation && gpsDataAvailable){
							double correctedX = corrXX*neueDaten[0]+corrXY*neueDaten[1];
							double correctedY = corrYX*neueDaten[0]+corrYY*neueDaten[1];
							integratedX = correctedX + integratedX;
							integratedY += correctedY;
						}
						else {
							integratedX += neueDaten[0];
							integratedY += neueDaten[1];
						}
						
						// The initial rotation acts on the whole integrated sum, so a new initial
						// angle turns the entire trajectory about the origin.
						positionX=(rotXX*integratedX+rotXY*integratedY);
						positionY=(rotYX*integratedX+rotYY*integratedY);
						z = z + neueDaten[2];
						
						
						aktuelleZeit += diffZeit;
						
						// Height has three modes: initialHeight plus the integrated z, the
						// barometer offset only on steps with vertical movement, or the barometer
						// offset on every step once a reading was accepted. Without any accepted
						// reading in barometer mode, height keeps its last value.
						if(doBaroDataFusion == false && storeOnlyBaroData == false){
							height=initialHeight + z;
						}			
						
						if(doBaroDataFusion == true && lastAltitude!=0 && summand[2]!=0){
							height=initialHeight + altitudeOffset;
						}					
						
						if(storeOnlyBaroData == true && lastAltitude!=0){
							height=initialHeight + altitudeOffset;
						}
	
						if (storeOnlyGpsData == false){
							// Every sub-interval except the last is stored here. The last one is
							// stored after GPS corrections below. Output coordinates are
							// (-positionY, positionX).
							if (i!=n-1){
									positions.add(new RawPosition(
									aktuelleZeit,
									-positionY
									,positionX
									,		height
									,fIopGPS
									) );
								}
						}
					}
					
					// GPS comparison starts only after twice initialAngleGpsDistance has been
					// walked, which is 10 with defaults, and only once some GPS was seen.
					if (	gpsDataAvailable
								&&	GPSValue!=0
								&& 	totalTraveledPath>2*initialAngleGpsDistance
								){
						// The IMU step is expressed in output coordinates (dx = prevY - Y, dy = X
						// - prevX), so phiStep and phiGPS follow the same atan2(y, x) convention.
						phiStep = Math.atan2(		(positionX-previousPositionX)
																			,(previousPositionY-positionY)
																			);		
										
						stepLengthImu = Math.hypot(	(positionX-previousPositionX)
																				,(previousPositionY-positionY)
																				);		
						
						phiGPS = Math.atan2(  (position[1]-prevGpsY)
																,(position[0]-prevGpsX)
																);
						
						stepLengthGps = Math.hypot(	(position[1]-prevGpsY)
																	,(position[0]-prevGpsX)
																	);
						
						// The difference is wrapped to [0, π]. For example, phiGPS 3.0 and phiStep
						// -3.0 give 6.0, which becomes 2π - 6.0 ≈ 0.283.
						deltaPhi=Math.abs(phiGPS-phiStep);
						if(deltaPhi>Math.PI){
							deltaPhi=2*Math.PI-deltaPhi;
						}
						
						lengthMatching=Math.abs(stepLengthImu-stepLengthGps);
						
						// GPS minus IMU position in output coordinates, since output x is
						// -positionY and output y is positionX.
						xRes=(position[0]+positionY);
						yRes=(position[1]-positionX);
						
						deltaGP=Math.hypot(xRes, yRes);
						// abK is the change of the GPS deviation per metre of this step, and curve
						// is the change of abK per metre. Both rely on the values saved before the
						// update.
						abK=(deltaGP-prevDeltaGP)/stepLengthHorizontal;
						
						//krümmungswerte
						curve=(abK-prevAbK)/stepLengthHorizontal;
						
						positionPair[0] = positionX;
						positionPair[1] = positionY;
						positionPair[2] = position[0];
						positionPair[3] = position[1];
						
						// Each comparison pushes the step's position pair, angle difference and
						// curvature, with the newest at index 0.
						fIop++;
						shiftRows(dstreckeIMU, angleCalibrationValueCount, positionPair);
						shiftIn(phiArray, angleCalibrationValueCount, deltaPhi);

						// meanAngleDiff averages only the three newest angle differences.
						// angleDeviation is the sample deviation over the whole buffer.
						meanAngleDiff = mean(phiArray, 3);
						angleDeviation = standardDeviation(phiArray, angleCalibrationValueCount);
						
						//Krümmung der IMU Daten gesamt
						shiftIn(krmArray, angleCalibrationValueCount, curve);
						meanCurvature = mean(krmArray, angleCalibrationValueCount);
					
						QF=gpsQualityParameter;
						
						// The quality factor falls linearly from QF at zero deviation to 1 at the
						// threshold and stays 1 beyond it. For example, QF 1.3 and deviation 0.075
						// give 1.3 - 0.3·0.5 = 1.15.
						if(angleDeviation<=standardDeviationThreshold){
							qualityAngle=QF+(1-QF)*angleDeviation/standardDeviationThreshold;
						}
						else{
							qualityAngle=1;
						}
						
						// Same scaling for the mean curvature against curvatureThresholdForGps.
						if(Math.abs(meanCurvature)<=curvatureThresholdForGps){
							qualityCurvature=QF+(1-QF)*Math.abs(meanCurvature)/curvatureThresholdForGps;
						}
						else{
							qualityCurvature=1;
						}
						
						// The GPS point is stored for the next step's GPS direction and length.
						prevGpsX =position[0];		
						prevGpsY =position[1];	
						
						// The run grows while direction and length both agree with GPS, and any
						// mismatch resets it to 0.
						if(deltaPhi<=angleMatchingImuGps && lengthMatching<stepLengthThresholdForGps){
							stand=stand+1;
						}
						else{
							stand=0;
						}
						
						minAngleDif = stand;
						
						
						// The radius grows by catchRadiusForGps per agreeing step up to
						// maximumCatchForGps. For example, a run of 3 gives min(7, 3) = 3. A run
						// of 0 gives radius 0.
						radiusGPS = Math.min(	maximumCatchForGps
																,catchRadiusForGps*minAngleDif);
						
						//positionskorrektur per GPS nach Matching aller Kriterien
						if(gpsPositionCatching && deltaPhi<=angleMatchingImuGps && deltaGP<=radiusGPS){
							stand=0;
							
							positionX=position[1];
							positionY=-position[0];
							
							integratedX=rotXX*positionX+rotYX*positionY;
							integratedY=rotXY*positionX+rotYY*positionY;
						}
						//2. Richtungsschätzung, um evtl sreckengleichheit wiederherzustellen
						else if(	gpsPermanentAngleEstimation
									&&	Math.abs(meanCurvature)<=curvatureThresholdForGps
									&&	fIop>=angleCalibrationValueCount
									&&	deltaGP<maximumCatchForGps*qualityAngle*qualityCurvature
									&& 	angleDeviation<standardDeviationThreshold  
									&& 	meanAngleDiff<maximumAverageAngles 
									&& 	meanAngleDiff>minimumAverageAngles
																										)
							{
							// Reached when no catch happened but curvature is low, the buffers are
							// refilled, the deviation lies inside the quality-scaled radius,
							// angles are steady and the mean angle difference is inside its band.
							// It snaps like a catch and then estimates a heading change over the
							// buffered stretch.
							stand=0;
							fIop=0;
						
							positionX=position[1];
							positionY=-position[0];
						
							integratedX=rotXX*positionX+rotYX*positionY;
							integratedY=rotXY*positionX+rotYY*positionY;
						
						
							// The oldest buffered pair is the start and the newest is the end, so
							// the estimate spans angleCalibrationValueCount steps.
							startKrx=dstreckeIMU[angleCalibrationValueCount-1][0];
							startKry=dstreckeIMU[angleCalibrationValueCount-1][1];
							startPositionX=dstreckeIMU[angleCalibrationValueCount-1][2];
							startPositionY=dstreckeIMU[angleCalibrationValueCount-1][3];
							endKrx=dstreckeIMU[0][0];
							endKry=dstreckeIMU[0][1];

							double gpsDeltaX = position[0]-startPositionX;
							double gpsDeltaY = position[1]-startPositionY;
							// Unit GPS direction from the oldest buffered GPS point to the current
							// one.
							gpsDirX = gpsDeltaX/Math.hypot(gpsDeltaX, gpsDeltaY);
							gpsDirY = gpsDeltaY/Math.hypot(gpsDeltaX, gpsDeltaY);

							// Unit IMU direction over the same stretch, turned into output
							// coordinates as (-dy, dx).
							double imuDeltaX = endKrx-startKrx;
							double imuDeltaY = startKry-endKry;
							imuDirX = imuDeltaY/Math.hypot(imuDeltaX, imuDeltaY);
							imuDirY = imuDeltaX/Math.hypot(imuDeltaX, imuDeltaY);

							//Drehung um Theta und Rest auf neuen Richtungswinkel
							sinThetaTest = -(gpsDirY-imuDirY*gpsDirX/imuDirX)/(imuDirX+imuDirY*imuDirY/imuDirX);	//sinus theta
							// sinThetaTest solves gps = [[c, s], [-s, c]]·imu for s, with c
							// eliminated, as the initial estimate also does. The correction is
							// scheduled only when its change from rotXY, less deltaPhi, stays
							// under maximumHeadingDifferenceThreshold.
							if(Math.abs(sinThetaTest-rotXY)-deltaPhi<maximumHeadingDifferenceThreshold){
								headingUpToDate=false;
							}
						}
					}
					
					// Stores the step's last point after any snap. In GPS-only mode the GPS
					// position and current sample time are stored instead, and the sub-interval
					// points above are skipped.
					if (storeOnlyGpsData == false){
						positions.add(new RawPosition(
							aktuelleZeit,
							-positionY
							,positionX
							,		height,
							fIopGPS
							) );
					}
					else{
						positions.add(new RawPosition(
							samples.get(1)[0],
							position[0]
							,position[1],
							height,
							fIopGPS
							) );
					}
					
					if (gpsDataAvailable){
						// Runs once, after initialAngleGpsDistance has been walked. It compares
						// the direction from the origin to the whole integrated IMU vector with
						// the direction from the GPS origin to the current fix. If no GPS was seen
						// yet, the flag is still set and the initial rotation stays the identity.
						if(gpsInitialAngleEstimation && !fIopGPS && totalTraveledPath>=initialAngleGpsDistance){
							fIopGPS=true;
						
							if(GPSValue!=0){
								gpsDirX=position[0]/Math.hypot(position[0], position[1]);
								gpsDirY=position[1]/Math.hypot(position[0], position[1]);
								imuDirX=-integratedY/Math.hypot(integratedX, integratedY);
								imuDirY=integratedX/Math.hypot(integratedX, integratedY);
								rotXY=-(gpsDirY-imuDirY*gpsDirX/imuDirX)/(imuDirX+imuDirY*imuDirY/imuDirX);	// sinus theta
								rotYX=-rotXY;
								// The cosine follows from the first row of the same equation, gx =
								// c·ix + s·iy, once the sine is known.
								rotXX=(gpsDirX-imuDirY*rotXY)/imuDirX;				//cosinus theta
								rotYY=rotXX;
							}
						}
						// Applies a scheduled estimate once. It takes effect if the angle in
						// degrees reaches minimumHeadingThreshold minus the GPS deviation, or the
						// mean angle difference exceeds its maximum. For example, sin 0.34 ≈ 19.9°
						// passes 18 - 1 = 17. A sine outside [-1, 1] makes asin NaN, which fails
						// the angle test.
						if(gpsPermanentAngleEstimation && !headingUpToDate){
							headingUpToDate=true;
							if(		GPSValue!=0
								&&	(Math.abs(Math.toDegrees(Math.asin(sinThetaTest)))>=minimumHeadingThreshold-deltaGP	|| meanAngleDiff>maximumAverageAngles )
								)											{
								corrXY=sinThetaTest;
								corrYX=-corrXY;
								corrXX = (gpsDirX-imuDirY*corrXY)/imuDirX;		//cosinus theta
								corrYY = corrXX;
							}
						}
					}
					
					
					// rotXX and corrXX are passed as cosines and turned back into angles by
					// printStep.
					if (logStep){
						printStep(	samples.get(1)[0],
										stepNumberValid
										,tStep
										,totalTraveledPath
										,positionX
										,positionY
										,height
										,initialHeight + z,
										deltaGP,			//abstand zu gps
										position[0],  //gps x
										position[1],	//gps y
										phiStep,					//winkel zu imu
										phiGPS,						//winkel zu gps
										deltaPhi,				//winkeldifferenz
										radiusGPS,				//GPS - uncertainty
										stepLengthImu,
										stepLengthGps,
										lengthMatching,
										angleDeviation,
										rotXX,
										corrXX,
										meanCurvature,
										meanAngleDiff,
										maximumCatchForGps*qualityAngle*qualityCurvature
										); 
	
						}
					}
					
					
					// Runs after every standstill, valid or not, so the next step integrates from
					// zero.
					for (int i = 0; i < 3; i++) {
						summand[i] = 0;
					}
					tStep = 0;
					traveledPath = 0;
				} 
				else {
					// An open step longer than stepTimeMax loses its displacement and restarts its
					// timer, while traveledPath keeps growing.
					if (tStep < stepTimeMax) {
						tStep +=  timeStep;
					} else {
						// Zurücksetzen
						for (int i = 0; i < 3; i++) {
							summand[i] = 0;
						}
						tStep = 0;
					}
				}
				
				//Integration: aktuelle Geschwindigkeit und Differenzen werden berechnet
				
				
				double currentData[] = { samples.get(1)[0], 0.0, 0.0, 0.0 };
				// The mean acceleration of the two oldest samples times timeStep is added to the
				// previous velocity. The mean of old and new velocity times timeStep then gives
				// the displacement. For example, accelerations 1 and 3 with timeStep 0.01 from
				// rest give velocity 0.02 and displacement 0.0001.
				for (int i = 1; i < 4; i++) {
					currentData[i] = (samples.get(1)[i] + samples.get(0)[i])
							/ 2.0 * timeStep + previousSample[i];
					velocity[i - 1] = currentData[i];
					double meanHalfVelocity = (currentData[i] + previousSample[i]) / 2.0;
					displacement[i - 1] = meanHalfVelocity * timeStep;
					summand[i - 1] = summand[i-1]+displacement[i - 1];
				}
				traveledPath += Math.sqrt(displacement[0] * displacement[0] + displacement[1] * displacement[1] + displacement[2] * displacement[2]);
				
				// Each record of time and three velocities goes into the buffer from
				// prepareSamples, and the next pass integrates from it.
				memory.add(currentData);
				previousSample = currentData;
				
				//parameter ausgeben
				if (logParameters && stepNumberCurrent == 1) {
					// Printed on every sample while exactly one standstill has been seen.
					printParameters(velocityPrecision, amplitudePrecision, stepTimeMin, stepTimeMax, minWalkDistance, minIntegration,
							zeroValueCount, lookAhead, speedFactorA, speedFactorB, speedFactorC, ifStairs, stepHeight, stepWidth, verticalPrecision,	storeOnlyGpsData,
							gpsDataAvailable, gpsInitialAngleEstimation, gpsPositionCatching, gpsPermanentAngleEstimation, initialAngleGpsDistance,
							catchRadiusForGps, maximumCatchForGps, angleMatchingImuGps, standardDeviationThreshold, minimumHeadingThreshold, stepLengthThresholdForGps,
							curvatureThresholdForGps, angleCalibrationValueCount, maximumHeadingDifferenceThreshold, minimumAverageAngles, maximumAverageAngles, 
							gpsQualityParameter, storeOnlyBaroData, doBaroDataFusion, barometerStackSize, verticalStepStackSize, initialHeight,
							doPlausibilityCheck, performInitialAngleEstimation, initialAngleTestDistance);
				}		
			}
		return positions;
		}
	
	/**
	 * Pushes value to the front and drops the last of length entries. For example, [a, b, c] with
	 * v becomes [v, a, b].
	 */
	private static void shiftIn(double[] array, int length, double value){
		for(int i = length-1; i>=1; i--){
			array[i] = array[i-1];
		}
		array[0] = value;
	}
	
	/**
	 * Same push for rows of four values. Values are copied, so later changes to row do not alter
	 * the buffer.
	 */
	private static void shiftRows(double[][] array, int length, double[] row){
		for(int j= 0; j<4; j++){
			for (int i = length-1; i>=1; i--){
				array[i][j] = array[i-1][j];
			}
			array[0][j] = row[j];
		}
	}

	/**
	 * Sample standard deviation of the first N entries, dividing by N - 1. N = 1 gives 0/0, which
	 * is NaN.
	 */
	public static double standardDeviation(double[] vector, int N) {
		double average = mean(vector, N);
		double sum = 0;
		for (int i = 0; i < N; i++) {
			sum += Math.pow(vector[i] - average, 2);
		}
		double standardDeviation = Math.sqrt(sum / (N - 1));
		return standardDeviation;
	}

	/**
	 * Arithmetic mean of the first N entries. N = 0 gives NaN.
	 */
	public static double mean(double[] vector, int N) {
		double sum = 0;
		for (int i = 0; i < N; i++) {
			sum += vector[i];
		}
		double mean = sum / N;
		return mean;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// One line per log entry
	
	public void printStep(	double actualTime,
							int stepNumber,
							double tStep,
							double totalDistanceTraveled,
							double positionX,
							double positionY,
							double height,
							double integratedHeight,
							double distanceToGPS,
							double gpsX,
							double gpsY,
							double phiStep,
							double phiGPS,
							double deltaPhi,
							double catchRadius,
							double lengthIMU,
							double lengthGPS,
							double lengthMatching,
							double standardDeviation,
							double cosTheta,
							double cosThetaCorrection,
							double curvature,
							double meanAngle,
							double uFactor
							) {
		// Writes one tab-separated line starting with "Step". The position is in output
		// coordinates, the two angles are in degrees, and the two cosines are turned back into
		// degrees with acos.
		System.out.println(
						"Step"
						+ "\t" + actualTime
						+ "\t" + stepNumber
						+ "\t" + tStep
						+ "\t" + totalDistanceTraveled	
						+ "\t" + -positionY
						+ "\t" + positionX
						+ "\t" + height
						+ "\t" + integratedHeight
						+ "\t"+ distanceToGPS
						+ "\t"+ gpsX
						+ "\t"+ gpsY
						+ "\t"+Math.toDegrees(phiStep)
						+ "\t"+Math.toDegrees(phiGPS)
						+ "\t"+ deltaPhi
						+ "\t"+catchRadius
						+ "\t"+lengthIMU
						+ "\t"+lengthGPS
						+ "\t"+lengthMatching
						+ "\t"+standardDeviation
						+ "\t"+ Math.toDegrees(Math.acos(cosTheta))
						+ "\t"+ Math.toDegrees(Math.acos(cosThetaCorrection))
						+ "\t"+ curvature
						+ "\t"+ meanAngle
						+ "\t"+ uFactor
					  );
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	// One line per log entry
	
	public void printState(	int stepNumber,
							double[] currentSample,
							double speedUmatch,
							double meanFirst,
							double v,
							double minNorm,
							double minMean,
							double tStep,
							double traveledPath,
							double maxSpeed,
							double[] summand,
							double positionX,
							double positionY,
							double z,
							double calRes1,
							double calRes2,
							boolean longitudinalDriftCorrection,
							double PI,
							boolean xxx,
							boolean yyy,
							boolean zzz,
							boolean rrr,
							boolean iii,
							boolean kkk
							) {
		// Writes one tab-separated line per sample. The trailing booleans are the standstill test
		// terms in the order integrate passes them.
		System.out.println(stepNumber
						+ "\t" + currentSample[0]
						+ "\t" + currentSample[1]
						+ "\t" + currentSample[2]
						+ "\t" + currentSample[3]
						+ "\t" + speedUmatch
						+ "\t" + meanFirst
						+ "\t" + v
						+ "\t" + minNorm
						+ "\t" + minMean
						+ "\t" + tStep
						+ "\t" + traveledPath
						+ "\t" + maxSpeed
						+ "\t" + summand[0]
						+ "\t" + summand[1]
						+ "\t" + summand[2]
						+ "\t" + positionX
						+ "\t" + positionY
						+ "\t" + z
						+ "\t" + calRes1
						+ "\t" + calRes2
						+ "\t" + longitudinalDriftCorrection
						+ "\t" + PI
						+ "\t" + xxx
						+ "\t" + yyy
						+ "\t" + zzz
						+ "\t" + rrr
						+ "\t" + iii
						+ "\t" + kkk 
					  );
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Configuration parameters

	private void printParameters(	double velocityPrecision,			// stepping algorithm
											double amplitudePrecision,			// stepping algorithm
											double stepTimeMin,					// stepping algorithm					
											double stepTimeMax,					// stepping algorithm
											double minWalkDistance,				// stepping algorithm
											double minIntegration,				// stepping algorithm
											int zeroValueCount,					// stepping algorithm
											int lookAhead,						// stepping algorithm
											double speedFactorA,				// stepping algorithm
											double speedFactorB,				// stepping algorithm
											double speedFactorC,				// stepping algorithm
											boolean ifStairs,					// stair integration
											double stepHeight,					// stair integration
											double stepWidth,					// stair integration
											double verticalPrecision,			// stair integration
											boolean storeOnlyGpsData,			// GPS fusion
											boolean gpsDataAvailable,			// GPS fusion 
											boolean gpsInitialAngleEstimation,	// GPS fusion
											boolean gpsPositionCatching,		// GPS fusion
											boolean gpsPermanentAngleEstimation,// GPS fusion
											double initialAngleGpsDistance,		// GPS fusion
											double catchRadiusForGps,			// GPS fusion 
											double maximumCatchForGps,			// GPS fusion 
											double angleMatchingImuGps,			// GPS fusion 
											double standardDeviationThreshold,	// GPS fusion 
											double minimumHeadingThreshold,		// GPS fusion 
											double stepLengthThresholdForGps,	// GPS fusion 
											double curvatureThresholdForGps,	// GPS fusion 
											int angleCalibrationValueCount,		// GPS fusion 
											double maximumHeadingDifferenceThreshold,	// GPS fusion 
											double minimumAverageAngles,		// GPS fusion 
											double maximumAverageAngles,		// GPS fusion 
											double gpsQualityParameter,			// GPS fusion														
											boolean storeOnlyBaroData,			// barometer fusion
											boolean doBaroDataFusion,			// barometer fusion
											int barometerStackSize,				// barometer fusion
											int verticalStepStackSize,			// barometer fusion
											double initialHeight,				// barometer fusion
											boolean doPlausibilityCheck,		// general
											boolean performInitialAngleEstimation,	// general
											double initialAngleTestDistance					// general
											)		
												

	{
		// Prints four labelled groups of settings. The printed labels do not always match the
		// configuration keys they were read from.
		System.out.println(
				"General Parameters\n"+
				"BIM_INTERACTION\t"+doPlausibilityCheck+"\t"+
				"ANGLE_ESTIMATION\t"+performInitialAngleEstimation+"\t"+  
				"START_DISTANCE\t"+   initialAngleTestDistance			
				);

		System.out.println(
				"Integration3Foot Parameters\n"+
				"V_PRECISION\t"+ velocityPrecision +"\t"+ 			
				"AM_PRECISION\t"+amplitudePrecision+"\t"+ 			
				"T_STEP_MIN\t"+stepTimeMin+"\t"+ 					
				"T_STEP_MAX\t"+ stepTimeMax+"\t"+ 
				"MIN_WEG\t"+minWalkDistance+"\t"+ 
				"MIN_INT\t"+minIntegration+"\n"+	
				"ANZ_NULLWERTE\t"+ zeroValueCount+"\t"+				
				"LOOK_AHEAD\t"+lookAhead+"\t"+					
				"SPEED_FACTOR_A\t"+speedFactorA+"\t"+				
				"SPEED_FACTOR_B\t"+speedFactorB+"\t"+ 				
				"SPEED_FACTOR_C\t"+speedFactorC+"\t"+ 				
				"IF_TREPPE\t"+ ifStairs+"\n"+ 						
				"STUFEN_HOEHE\t"+ stepHeight+"\t"+ 				
				"STUFEN_BREITE\t"+stepWidth+"\t"+				
				"T_PRECISION\t"+ verticalPrecision
				);

		System.out.println(
				"GPS Fusion Parameters\n"+
				"GPS_ONLY\t"+ storeOnlyGpsData+"\t"+ 						
				"GPS_DATA\t"+ gpsDataAvailable+"\t"+						
				"INIT_GPS_ANGLE\t"+ gpsInitialAngleEstimation+"\t"+
				"GPS_CATCH\t"+ gpsPositionCatching+"\t"+ 					
				"GPS_RESTART\t"+ gpsPermanentAngleEstimation+"\t"+
				"INIT_ANGLE_DIST\t"+ initialAngleGpsDistance+"\n"	+
				"GPS_CATCH_RADIUS\t"+catchRadiusForGps+"\t"+	
				"MAX_CATCH_RADIUS\t"+ maximumCatchForGps+"\t"+					
				"GPS_CATCH_ANGLE\t"+angleMatchingImuGps+"\t"+				
				"GPS_STAND_DEV\t"+standardDeviationThreshold+"\t"+					
				"GPS_MIN_HEADING\t"+minimumHeadingThreshold+"\t"+					
				"GPS_STEP_DIFF\t"+stepLengthThresholdForGps+"\n"	+
				"GPS_CURV\t"+curvatureThresholdForGps+"\t"+
				"GPS_ANGLES\t"+ angleCalibrationValueCount+"\t"+					
				"GPS_MAX_HEAD_DIF\t"+ maximumHeadingDifferenceThreshold+"\t"+			
				"GPS_MIN_AV_ANGLE\t"+ minimumAverageAngles+"\t"+					
				"GPS_MIN_AV_ANGLE\t"+ maximumAverageAngles+"\t"+				
				"GPS_QUAL_FUNCT\t"+ gpsQualityParameter
				);

		System.out.println(
				"Barometer Fusion Parameters\n"+
				"BARO_ONLY\t"+ storeOnlyBaroData+"\t"+ 					
				"BARO_DATA_FUSION\t"+doBaroDataFusion+"\t"+					
				"BSTACK\t"+barometerStackSize+"\t"+						
				"BSTEPSTACK\t"+verticalStepStackSize+"\t"+						
				"INITIAL_HEIGHT\t"+initialHeight
				);
	}

	
}
