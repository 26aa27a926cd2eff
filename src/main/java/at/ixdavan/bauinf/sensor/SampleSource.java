/*
 * Gives thirteen channels, each as a double array, and lets callers register ResultHandler
 * listeners; when handlers are called is up to implementations.
 */
package at.ixdavan.bauinf.sensor;

/**
 * The source of ApDatas.
 * 
 */
public interface SampleSource {
    void addListener(ResultHandler handler);

    double[] getChannel1();
    double[] getChannel2();
    double[] getChannel3();
    double[] getChannel4();
    double[] getChannel5();
    double[] getChannel6();
    double[] getChannel7();
    double[] getChannel8();
    double[] getChannel9();
    double[] getChannel10();
    double[] getChannel11();
    double[] getChannel12();
    double[] getChannel13();
}
