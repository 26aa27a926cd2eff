/*
 * Hands out batch queues to consumers, takes them back, and stops or resumes delivery.
 */
package at.ixdavan.bauinf.sensor;

import java.util.concurrent.BlockingQueue;

public interface ChannelProvider {
	BlockingQueue<SensorCommand[]> createQueue();

	void removeQueue(BlockingQueue<SensorCommand[]> channel);

	void stop();

	void resume();
}
