/*
 * Estimates position from inertial samples by dead reckoning in three buffered stages. First, each
 * filtered sample is judged in a 19-sample window and gets a motion flag (column 4) and a peak
 * flag (column 5). Once more than 20 flagged rows exist, a validity flag (column 6) is derived
 * from flag transitions. Once more than 200 processed rows exist, velocity (columns 7–9) and
 * position (columns 10–12) are integrated at row 100 and returned as RawPosition. Flagged and
 * processed rows are kept between calls, so each batch continues the previous ones.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

public class IntegrationWalkAndRun extends Integration {
  private final double accelThreshold;
  private final double stepThreshold;
  private final double gyroThreshold;
  /**
   * Multiplies each velocity axis when position is integrated; the y axis is negated.
   */
  private final double[] axisSigns;
  private ArrayList<double[]> pendingSamples;
  private ArrayList<double[]> processedSamples;
  private XsensCalibrator motionFilter;


  public IntegrationWalkAndRun(Configuration config) {
    super(config);
    accelThreshold = 2.5;
    stepThreshold = 0.75;
    gyroThreshold = 3.0;
    axisSigns = new double[] { 1, -1, 1 };
    pendingSamples = new ArrayList<double[]>();
    processedSamples = new ArrayList<double[]>();
    motionFilter = new XsensCalibrator(false, config);
  }


  @Override
  public int getWindowSize() {
    return 19;
  }


  @Override
  public void setInitialSamples(ArrayList<double[]> samples) {
    // The incoming samples are ignored. The filter starts from a fixed 14-column row with 9.81 in
    // column 3 and a second row of zeros.
    double[] columns = new double[14];
    columns[3] = 9.81;
    motionFilter.setStartValues(new double[][] { columns, new double[columns.length] });
  }


  @Override
  public boolean hasResult() {
    return motionFilter.getStartValues() != null;
  }


  @Override
  public boolean usesGps() {
    return false;
  }


  @Override
  protected XsensCalibrator getFilter() {
    return motionFilter;
  }


  @Override
  public ArrayList<RawPosition> integrate(List<double[]> filtered, List<double[]> gps) {
    prepareSamples(filtered, gps);
    ArrayList<RawPosition> tmp = new ArrayList<RawPosition>();
    while (filtered.size() > 0) {
      shiftSample(filtered, samples);
      // Row 9 is the centre of the 19-row window, so the row 0–9 and row 9–18 statistics below
      // both include it.
      double[] current = samples.get(9);
      double[] extracted = new double[] { current[0], current[1], current[2], current[3],
          0, 0, 0, 0, 0, 0, 0, 0, 0 };
      // mean and standard deviation of column 3 over the first and the second ten samples
      double startMean = mean(samples, 3, 0, 10);
      // The two windows overlap at row 9 and together cover all 19 rows that getWindowSize
      // provides.
      double endMean = mean(samples, 3, 9, 10);
      double startDeviation = deviation(samples, 3, 0, 10, startMean);
      double endDeviation = deviation(samples, 3, 9, 10, endMean);
      boolean lowDeviation = startDeviation < stepThreshold || endDeviation < stepThreshold;
      boolean lowMean = Math.abs(startMean) < accelThreshold
          && Math.abs(endMean) < accelThreshold;
      boolean belowPeak = Math.abs(samples.get(7)[3]) < gyroThreshold
          && Math.abs(samples.get(8)[3]) < gyroThreshold
          && Math.abs(samples.get(9)[3]) < gyroThreshold
          && Math.abs(samples.get(10)[3]) < gyroThreshold
          && Math.abs(samples.get(11)[3]) < gyroThreshold;
      // Column 4 is 0 only when at least one half-window is below stepThreshold in deviation and
      // both half-window means are below accelThreshold in magnitude. Otherwise it is 1.
      extracted[4] = lowDeviation && lowMean ? 0 : 1;
      // Column 5 is 1 when any of rows 7–11 reaches gyroThreshold in column 3 magnitude.
      extracted[5] = !belowPeak ? 1 : 0;
      pendingSamples.add(extracted);
    }
    // Each pass handles row 9 and drops row 0, so 20 rows stay buffered to give the next call its
    // look-ahead.
    while (pendingSamples.size() > 0 && pendingSamples.size() > 20) {
      double[] current2 = pendingSamples.get(9);
      double[] extracted2 = new double[] { current2[0], current2[1], current2[2], current2[3],
          current2[4], current2[5], 0, 0, 0, 0, 0, 0, 0 };
      // A 1 in column 5 followed directly by a 0, anywhere among rows 0–10, makes the row invalid.
      // So do rows 0–10 all being 1 but for a falling edge at rows 4 to 5.
      boolean invalid = pendingSamples.get(0)[5] == 1 && pendingSamples.get(1)[5] == 0
          || pendingSamples.get(1)[5] == 1 && pendingSamples.get(2)[5] == 0
          || pendingSamples.get(2)[5] == 1 && pendingSamples.get(3)[5] == 0
          || pendingSamples.get(3)[5] == 1 && pendingSamples.get(4)[5] == 0
          || pendingSamples.get(4)[5] == 1 && pendingSamples.get(5)[5] == 0
          || pendingSamples.get(5)[5] == 1 && pendingSamples.get(6)[5] == 0
          || pendingSamples.get(6)[5] == 1 && pendingSamples.get(7)[5] == 0
          || pendingSamples.get(7)[5] == 1 && pendingSamples.get(8)[5] == 0
          || pendingSamples.get(8)[5] == 1 && pendingSamples.get(9)[5] == 0
          || pendingSamples.get(9)[5] == 1 && pendingSamples.get(10)[5] == 0;
      // A 0 in column 5 at row 0 also makes the row invalid, so column 6 is 1 only when rows 0–10
      // show no falling edge and row 0 is 1.
      invalid = invalid || pendingSamples.get(0)[5] == 0;
      extracted2[6] = !invalid ? 1 : 0;
      processedSamples.add(extracted2);
      pendingSamples.remove(0);
    }
    // Each pass writes row 100 and drops row 0, so the row just written becomes row 99 and serves
    // as prev on the next pass. Velocity and position therefore build up from row to row, and 200
    // rows stay buffered.
    while (processedSamples.size() > 200) {
      double[] current3 = processedSamples.get(100);
      double[] prev = processedSamples.get(99);
      boolean stationary = processedSamples.get(50)[4] != 0 && processedSamples.get(60)[4] != 0
          && processedSamples.get(70)[4] != 0 && processedSamples.get(80)[4] != 0
          && processedSamples.get(90)[4] != 0 && processedSamples.get(100)[4] != 0
          && processedSamples.get(110)[4] != 0 && processedSamples.get(120)[4] != 0
          && processedSamples.get(130)[4] != 0 && processedSamples.get(140)[4] != 0
          && processedSamples.get(150)[4] != 0;
      // When column 4 is non-zero at every tenth row from 50 to 150, column 6 of row 100 decides.
      // Otherwise isStationaryAt is checked at rows 89, 100 and 111.
      stationary = stationary ? processedSamples.get(100)[6] == 1
          : isStationaryAt(processedSamples, 89) && !isStationaryAt(processedSamples, 100)
              && isStationaryAt(processedSamples, 111)
              || isStationaryAt(processedSamples, 100)
              || !isStationaryAt(processedSamples, 100) && isStationaryAt(processedSamples, 111)
              && isStationaryAt(processedSamples, 89) && isStationaryAt(processedSamples, 100);
      double dt = current3[0] - prev[0];
      // When true, velocity grows by columns 1–3 times dt; for example a previous velocity of 0.2,
      // a value of 1.0 and dt 0.01 give 0.21. When false, velocity is set to zero.
      if (stationary) {
        for (int i = 0; i < 3; i++)
          current3[(i + 7)] = (prev[(i + 7)] + current3[(i + 1)] * dt);
      } else {
        current3[7] = 0.0D;
        current3[8] = 0.0D;
        current3[9] = 0.0D;
      }
      double[] coords = { current3[0], 0.0D, 0.0D, 0.0D };
      for (int i = 0; i < 3; i++) {
        // Position adds velocity times dt times the axis sign. For example, y velocity 0.5, dt
        // 0.01 and sign -1 move y by -0.005. The result is stored back in columns 10–12 so the
        // next row can build on it.
        coords[(i + 1)] = (prev[(i + 10)] + current3[(i + 7)] * dt * axisSigns[i]);
        current3[(i + 10)] = coords[(i + 1)];
      }
      // The second and third arguments take coords[2] then coords[1], so the y and x values are
      // swapped in the RawPosition.
      tmp.add(new RawPosition(coords[0], coords[2], coords[1], coords[3]));
      processedSamples.remove(0);
    }
    return tmp;
  }


  /**
   * The condition reduces to: flag 1 at the index, or flag 1 at both index-5 and index+5. For
   * example, flags 1, 0, 1 at 84, 89, 94 give true for index 89. The index must be between 5 and
   * the list size minus 6.
   */
  private boolean isStationaryAt(List<double[]> samples, int sampleIndex) {
    boolean prevMoving = samples.get(sampleIndex - 5)[4] == 1;
    boolean currMoving = samples.get(sampleIndex)[4] == 1;
    boolean nextMoving = samples.get(sampleIndex + 5)[4] == 1;
    boolean stationary = true;
    if ((currMoving || !nextMoving || !prevMoving) && !currMoving
        && (currMoving || !nextMoving || !prevMoving || !currMoving)) {
      stationary = false;
    }
    return stationary;
  }


  /**
   * Averages one column over count rows starting at start.
   */
  private double mean(List<double[]> samples, int column, int start, int count) {
    double sum = 0.0;
    for (int i = 0; i < count; i++) {
      sum += samples.get(start + i)[column];
    }
    return sum / count;
  }


  /**
   * Returns the population standard deviation, dividing by count rather than count - 1.
   */
  private double deviation(List<double[]> samples, int column, int start, int count,
      double mean) {
    double sum = 0.0;
    for (int i = 0; i < count; i++) {
      double diff = samples.get(start + i)[column] - mean;
      sum += diff * diff;
    }
    return Math.sqrt(sum / count);
  }
}
