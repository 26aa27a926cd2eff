package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorFactory;

public class MicroStrainSample extends MicrostrainSample implements SensorFactory {

	public static final int SHORT_LENGTH = 12;
	public static final int FULL_LENGTH = 31;
	
	
	public static final int INDEX_0 = 0;
	public static final int INDEX_1 = 1;
	public static final int INDEX_2 = 2;
	public static final int INDEX_3 = 3;
	public static final int INDEX_4 = 4;
	public static final int INDEX_5 = 5;
	public static final int INDEX_6 = 6;
	public static final int INDEX_7 = 7;
	public static final int INDEX_8 = 8;
	public static final int INDEX_9 = 9;
	public static final int INDEX_10 = 10;
	public static final int INDEX_11 = 11;
	public static final int INDEX_12 = 12;
	public static final int INDEX_13 = 13;	//TIME
 

	@Override
	public SensorCommand create(double[] values) {
		// Returns null for any array whose length is not 14.
		return parseSample(values);
	}
	  
	@Override
	public int commandCode() {
		return 0xC;
	}

	@Override     
	protected int responseLength() {
		return FULL_LENGTH;
	}
	
	@Override
	public SensorCommand copy() {
		// Returns a new, empty sample; the current values are not carried over.
		return new MicroStrainSample();
	}
	
	@Override
	public int timeIndex() {
		return INDEX_13;
	}
	
	@Override
	protected void roundValues() {
		// Indices 0..3 use angle scaling, 4..6 quaternion scaling, 7..9 acceleration scaling and
		// 10..12 gyro scaling. The time at INDEX_13 is left unscaled.
		scaleAngle(INDEX_0);
		scaleAngle(INDEX_1);
		scaleAngle(INDEX_2);
		scaleAngle(INDEX_3);
		
		scaleQuat(INDEX_4);
		scaleQuat(INDEX_5);
		scaleQuat(INDEX_6);
		
		scaleAccel(INDEX_7);
		scaleAccel(INDEX_8);
		scaleAccel(INDEX_9);
		
		scaleGyro(INDEX_10);
		scaleGyro(INDEX_11);
		scaleGyro(INDEX_12);
	}
	
	public MicroStrainSample parseSample(double[] values) {
		MicroStrainSample sample = new MicroStrainSample();
		
		if(values.length == 14) {
			//the input order differs from the sample layout
			sample.values[INDEX_13] = values[0];
			sample.values[INDEX_7] = values[1];
			sample.values[INDEX_8] = values[2];
			sample.values[INDEX_9] = values[3];
			sample.values[INDEX_10] = values[4];
			sample.values[INDEX_11] = values[5];
			sample.values[INDEX_12] = values[6];
			sample.values[INDEX_4] = values[7];
			sample.values[INDEX_5] = values[8];
			sample.values[INDEX_6] = values[9];
			sample.values[INDEX_0] = values[10];
			sample.values[INDEX_1] = values[11];
			sample.values[INDEX_2] = values[12];
			sample.values[INDEX_3] = values[13];
		} else {
			sample = null;
		}
		
		return sample;
	}
}
