/*
 * Pairs a sensor source with its sink; equality and hash code use only the source's SensorId, so
 * the writer is ignored and each sensor counts once in a set.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.SensorDataSink;

class AgentOutput {
	public final SensorSource agent;
	public final SensorDataSink writer;

	public AgentOutput(final SensorSource device, final SensorDataSink writer) {
		this.agent = device;
		this.writer = writer;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof AgentOutput)) {
			return false;
		} else {
			AgentOutput device = (AgentOutput) o;
			return agent.getInfo().equals(device.agent.getInfo());
		}
	}

	@Override
	public int hashCode() {
		return agent.getInfo().hashCode();
	}
}
