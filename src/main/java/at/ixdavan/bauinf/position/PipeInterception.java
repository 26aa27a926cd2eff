/*
 * Sits between two neighbouring pipeline elements as a listener of the upstream source. Normally
 * it hands each position to the downstream sink; while intercepting, it passes positions to an
 * optional interceptor and, when recording, keeps them so that release can replay them to the sink
 * in arrival order. Delivery runs under the pipeline's monitor, so it cannot interleave with the
 * pipeline's synchronized operations.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * intercepts a running connection and adds logical splitter and recoder
 *
 */
class PipeInterception implements PositionListener {

	private boolean recording;

	private PositionListener interceptor;
	
	final Pipeline pipeline;
	
	private boolean intercepting;
	
	public final PositionProviderComponent source;
	
	public final PositionObserver sink;
	
	private List<PendingPosition> captured;

	public PipeInterception(
			final Pipeline pipeline,
			PositionProviderComponent source, 
			PositionObserver sink) 
	{
		this.pipeline = pipeline;
		this.intercepting = false;
		this.source = source;
		this.sink = sink;
		// Registering in the constructor makes the link live as soon as the object exists; stop
		// undoes it.
		this.source.setSource(this);
		this.captured = new ArrayList<PendingPosition>();
	}
	
	public synchronized void stop()
	{
		this.source.unregisterTrack(this);
		if (this.intercepting) {
			this.intercepting = false;
			this.interceptor = null;
			this.captured.clear();
		}
	}

	@Override
	public void onPosition(TrackOwner provider,
			TimestampedPosition position)
	{			
		synchronized (this.pipeline) {

			// Positions must not arrive on a thread that is propagating transformation changes in
			// Pipeline.reset.
			assert (!this.pipeline.lock.isHeldByCurrentThread());
	
			if (intercepting) {
				if (this.recording)
					captured.add(new PendingPosition(this, provider, position));
	
				if (this.interceptor != null) {
					this.interceptor.onPosition(provider, position);
				}
			}
			else {
				sink.onPosition(provider, position);
			}
		}
	}
	
	public synchronized void start(boolean recording, PositionListener interceptor)
	{
		if (intercepting) {
			// Only one interception per link; Pipeline.startInterception releases any other link's
			// interception first.
			throw new IllegalStateException("Multiple interception is not allowed.");
		}
		else {
			intercepting = true;
			this.recording = recording;
			this.interceptor = interceptor;
			Pipeline.LOG.debug("started interception of pipe");
		}
	}
	
	/**
	 * stops interception and dispatches all captured values to the listeners
	 * 	(the sink of the pipe element) in the correct order
	 */
	public synchronized void release()
	{
		// Without recording, captured is empty and nothing is replayed.
		for (PendingPosition pos : this.captured) {
			sink.onPosition(pos.provider, pos.position);
		}	
		this.intercepting = false;
		this.captured.clear();
		this.interceptor = null;
		Pipeline.LOG.debug("finished interception of pipe");
	}
}
