package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Finds a resting window to estimate start values, then rotates samples and subtracts those
 * values.
 */
public class Calibration {
    
    public static final int MIN_VALID_SAMPLES = 50;
    public static final int MAX_SAMPLES = 300;
    public static final double MAX_DEVIATION = 0.8;
    private static final Logger LOG = Logger.getLogger( Calibration.class );
    
    /**
     * Marks the fields averaged into the start values: indices 1..6 and 13; the others stay 0 and
     * are not subtracted.
     */
    public static final boolean[] calibrationMask={false,true,true,true,true,true,true,false,false,false,false,false,false,true};
    private double[] startValues;
    
    public void setStartValues(double[] values){
        this.startValues = values;
    }
    
    public double[] getStartValues(){
        return this.startValues;
    }

    /**
     * rotates input samples and subtracts the start values
     * @param samples input samples, removed from the list while processed
     * @return ArrayList with calibrated data
     */
    public ArrayList<double[]> calibrate(List<double[]> samples ){
        ArrayList<double[]> result;
        if(startValues == null){
            LOG.error("startwerte has to be set before calib_int(..) can be called");
            result = new ArrayList<double[]>();
        }else{
            result = new ArrayList<double[]>();
            while(samples.size()>0){
                double[] vc = applyRotation(samples.remove(0));
                // Assumes every sample is at least as long as startValues, which is 14 after
                // initialize().
                for(int i=0;i<startValues.length;i++){
                    vc[i]-=startValues[i];
                }
                result.add(vc);
            }
        }
        return result;
    }

    /**
     * search for begin of calibration window and set startValues
     * calibration window: >=MIN_VALID_SAMPLES with small deviation
     * small: length -9.81 <= MAX_DEVIATION
     * @param samples input samples, leading entries are removed
     * @return true if startvalues could be set
     */
    public boolean initialize(ArrayList<double[]> samples){
        boolean result;
        ArrayList<double[]> win=new ArrayList<double[]>();
        int ds_offset=0;
        int bp = 0;
        // Collects up to MAX_SAMPLES-1 = 299 consecutive rotated samples whose acceleration
        // magnitude is at most 9.81 + 0.8; the loop stops there, so win never reaches 300.
        for(int i=0;i<samples.size() && win.size() < MAX_SAMPLES-1;i++){
            double[] vc = applyRotation(samples.get(i));
            Vector3D vec=new Vector3D(vc[1],vc[2],vc[3]);
            // Both bounds are checked, so only magnitudes between 9.01 and 10.61 count as resting.
            if(Math.abs(vec.length()-9.81) <= MAX_DEVIATION){
                win.add(vc);
                bp = i;
            }else{
                if(win.size() >= MIN_VALID_SAMPLES){
                    break;
                }else{
                    // A short window that breaks is discarded, and later removal drops everything
                    // up to and including the breaking sample.
                    ds_offset = i+1;
                    win.clear();
                }
            }
        }
        // Accepts the window only if the last valid sample is not the final buffered one, so a
        // window still growing at the end waits for more data.
        if(win.size() >= MIN_VALID_SAMPLES && (win.size() >= 300 || bp != samples.size()-1)){
            // Removes bp leading entries, which keeps the last window sample as the first entry
            // for calibrate().
            for(int i=0;i < bp;i++){
                samples.remove(0);
            }
            /* remove first entwrites from measurement-vect */
            LOG.info("set initial value, samples used: "+win.size());
            // Consumes win while averaging; e.g. 60 samples each contribute value / 60 to every
            // masked field.
            startValues = average(win, win.size());
            result = true;
        }else{
            if(win.size() < MIN_VALID_SAMPLES){
                LOG.debug("not enough valid samples: " + win.size() +" (needed: " + MIN_VALID_SAMPLES + ")");
            }
            for(int i=0;i<ds_offset;i++){
                samples.remove(0); /* remove entries from measurementqueue which can not be used for calibration window */
            }
            result = false;
        }
        return result;
        
    }

    /**
     *
     * AVERAGE - Funktion: bildet Durchschnitt über diejenigen Messfelder welche die calibration_mask
     * mit true belegt hat
     *
     * @param win samples to average, removed from the list
     * @param size number of samples to average
     * @return averaged values
     */
    private double[] average(List<double[]> win, int size){
        // A length mismatch is only logged; a shorter sample then throws
        // ArrayIndexOutOfBoundsException.
        if(win.get(0).length != calibrationMask.length){
            LOG.error("number of fields in sample does not match length of calibration mask.");  
        }
        double[] average = new double[calibrationMask.length];
        Arrays.fill(average, 0.0);
        double[] tempArr;
        for(int j=0;j < size;j++){
            tempArr=win.remove(0);
            for(int i=0;i<average.length;i++){
                if(Calibration.calibrationMask[i]){
                    average[i] += tempArr[i] / size;
                }
            }
        }
        return average;
    }
    
    /**
     *
     * dreht die Beschleunigungswerte (Felder 1..3) mit yaw (10), roll (11) und pitch (12)
     *
     * @param in  array einzelner sensorwerte
     * @return gedrehte werte
     */
    private final double[] applyRotation(double[] in) {
        // Works on a copy so the caller's sample is not changed; angles in fields 10..12 are in
        // degrees.
        double [] temp = new double[in.length];
        System.arraycopy(in, 0, temp, 0, in.length);
        double yaw=Math.toRadians(in[10]);
        double sin_psi=Math.sin(yaw);
        double cos_psi=Math.cos(yaw);

        double roll=Math.toRadians(in[11]);
        double sin_phi=Math.sin(roll);
        double cos_phi=Math.cos(roll);

        double pitch=Math.toRadians(in[12]);
        double sin_theta=Math.sin(pitch);
        double cos_theta=Math.cos(pitch);

        temp[1] = (cos_theta * cos_phi - sin_theta * sin_psi * sin_phi) * in[1] + -sin_theta * cos_psi * in[2]
                + (-cos_phi * sin_psi * sin_theta + sin_phi * cos_theta) * in[3];

        temp[2] = (sin_psi * sin_phi * cos_theta - cos_phi * sin_theta) * in[1] + cos_theta * cos_psi * in[2]
                + (cos_theta * sin_psi * cos_phi + sin_theta * sin_phi) * in[3];

        //neue z-werte
        temp[3] = sin_phi * cos_psi * in[1] + -sin_psi * in[2] + cos_psi * cos_phi * in[3];

        return temp;
    }

}
