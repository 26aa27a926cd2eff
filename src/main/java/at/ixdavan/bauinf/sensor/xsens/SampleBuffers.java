/*
 * Holds four parallel double arrays, all sized to the same count at construction.
 */
package at.ixdavan.bauinf.sensor.xsens;

class SampleBuffers {
  public final double[] xs;
  public final double[] ys;
  public final double[] zs;
  public final double[] ws;


  public SampleBuffers(int count) {
    this.xs = new double[count];
    this.ys = new double[count];
    this.zs = new double[count];
    this.ws = new double[count];
  }
}
