/*
 * Callback that is handed a SampleSource to process.
 */
package at.ixdavan.bauinf.sensor;

public interface ResultHandler {

	void handle(final SampleSource sampler);
}
