/*
 * Callbacks receiving connection status and reports of latency, beacon timing, throughput and
 * bytes sent.
 */
package at.ixdavan.bauinf.comm;

public interface TelemetryListener
{
	void onStatus(boolean isConnected, int peerS);
	void onReport(long latencyMillis, long beaconMillis, int telemetryBps, int peerS, int bytesSent);
}
