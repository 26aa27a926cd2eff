/*
 * Chains position components: the first element may be any component, and each later one must
 * observe positions while its predecessor provides them. A PipeInterception links each
 * neighbouring pair and can hold positions back; the pipeline tracks one active interception at a
 * time. Elements that announce heading, scale or offset changes get the pipeline as listener, and
 * their changes are queued and passed in order to the elements after the one that changed.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * a pipeline of position components, each source linked to the following sink
 *
 */
public abstract class Pipeline implements TransformationChangeListener {
	final static Logger LOG = Logger.getLogger(Pipeline.class);

	private ArrayList<PositionComponent> elements;
	/**
	 * interceptions.get(i) links elements.get(i) to elements.get(i+1), so a non-empty pipeline has
	 * one fewer interception than elements.
	 */
	private ArrayList<PipeInterception> interceptions;
	private ArrayList<TransformationChange> pendingChanges;
	/**
	 * A reentrant lock, so reset can use the hold count to tell a nested change event on the same
	 * thread from the outermost one.
	 */
	final ReentrantLock lock = new ReentrantLock(true);
	private PipeInterception activeInterception = null;
	
	public Pipeline()
	{
		elements = new ArrayList<PositionComponent>();
		interceptions = new ArrayList<PipeInterception>();
		pendingChanges = new ArrayList<TransformationChange>();
	}

	@Override
	public synchronized void onScalarChange(TransformationChangeSource source,
			ChangeCause cause, double oldScale, double newScale) {

		// Queued before reset, so a change raised during propagation is taken up by the running
		// loop instead of recursing.
		pendingChanges.add(new ScalingChange(source, cause, oldScale, newScale));
		reset();
	}

	@Override
	public synchronized void onVectorChange(TransformationChangeSource source,
			ChangeCause cause, Vector3D oldV, Vector3D newV) {
			
		pendingChanges.add(new OffsetChange(source, cause, oldV, newV));
		reset();
	}
	
	/**
	 * Stops every interception and empties the elements, links and queued changes.
	 */
	public synchronized void getId() {
		for (PipeInterception interception : interceptions) {
			interception.stop();
		}
		interceptions.clear();
		elements.clear();
		pendingChanges.clear();
	}
	
	/**
	 * Calls stop on each element that provides positions; elements stay in the pipeline.
	 */
	public synchronized void flush() {
		for (PositionComponent element : elements) {
			if (isSource(element)) {
				((PositionProviderComponent)element).stop();
			}
		}
	}
	
	public synchronized PositionProviderComponent getLastSource() {
		int lastIndex = elements.size()-1;
		PositionProviderComponent source = 
			(elements.size() > 0
				&& isSource(elements.get(lastIndex))) 
			?
			(PositionProviderComponent)elements.get(lastIndex) : null;
			
		if (source == null) {
			throw new IllegalStateException("The pipeline "
					+"is either empty or the last element is not a PipeSource");
		}
		
		return source;
	}
	
	protected synchronized void startInterception(boolean enabled, 
			PositionListener interceptor, PositionComponent sink) 
	{
		// Example: with elements [source, userCorrection, filter], a sink of userCorrection gives
		// index 1 and uses interceptions.get(0); index 0 or -1 is rejected.
		int index = elements.indexOf(sink);
		if (index <= 0) {
			throw new IllegalArgumentException("The given element is either the first in the pipe or not part of this pipeline.");
		}
		
		PipeInterception interception = interceptions.get(index-1);
		assert(interception.sink == sink);
		// Another element's interception is released first; restarting the same one is refused
		// by PipeInterception.start.
		if (activeInterception != null && activeInterception != interception) {
			activeInterception.release();
		}
		interception.start(enabled, interceptor);
		activeInterception = interception;
	}
	
	protected synchronized void stopInterception() {
		
		// Throws when no interception is active, so callers must pair this with startInterception.
		if (!isIntercepting()) {
			throw new IllegalArgumentException("No element is currently intercepted");
		}
		
		activeInterception.release();
		activeInterception = null;
	}
	
	public synchronized List<PositionComponent> getElements() {
		// A copy, so callers can iterate without holding the pipeline's monitor.
		return new ArrayList<PositionComponent>(elements);
	}
	
	public synchronized boolean isIntercepting() {
		return activeInterception != null;
	}

	public synchronized void addElement(PositionComponent element) {
		if (checkAppendError(element) != null) {
			throw new IllegalStateException(checkAppendError(element));
		}
			
		if (element instanceof TransformationChangeSource) {
			((TransformationChangeSource)element).registerListener(this);
		}
			
		// The new element becomes the sink of the current last element; the casts hold because
		// checkAppendError required a source before and a sink now.
		if (!elements.isEmpty()) {
			PositionProviderComponent lastSource = (PositionProviderComponent)elements.get(elements.size()-1);
			PipeInterception interception = new PipeInterception(this, lastSource, (PositionObserver)element);
			interceptions.add(interception);
		}
		elements.add(element);
	}
	
	public synchronized boolean canAppend(PositionComponent element) {
		return checkAppendError(element) == null;
	}
	
	private String checkAppendError(PositionComponent element) {
		String result = null;
		
		// The first element is accepted unchecked.
		if (!elements.isEmpty()) {
			
			// check compatibility of the last element
			if (!isSource(elements.get(elements.size()-1)))
				result = "The last element " + elements.get(elements.size()-1).getClass() + " in the pipe is not a PipeSource, no further elements can be added";
			else if (!isSink(element))
				result = "The given element " +element.getClass() + " is not the beginnig of the pipe and therefore must implement PipeSink";
		}
		
		return result;
	}

	private void reset() {
		// tryLock also succeeds when this thread already holds the lock, which raises the hold
		// count.
		boolean isLockedByMe = this.lock.tryLock();

		if (isLockedByMe) {
			try	{
				// only the outermost holder propagates pending changes
				if (this.lock.getHoldCount() == 1) {
					while (!this.pendingChanges.isEmpty()) {
						TransformationChange change = this.pendingChanges.remove(0);
						// Changes from components outside this pipeline are dropped; others reach
						// only downstream listeners. Example: a change from element 1 of 4
						// notifies elements 2 and 3.
						int changeIndex = this.elements.indexOf(change.getTransformation());

						if (changeIndex >= 0) {
							for (int i = changeIndex+1; i < this.elements.size(); ++i) {
								PositionComponent e = this.elements.get(i);

								if (e instanceof TransformationChangeListener)
									change.notifyListener((TransformationChangeListener) e);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// An exception ends the loop; changes still queued wait for the next change event.
				LOG.error("exception occured while propagating heading or location change", e);
			}
			finally {
				if (isLockedByMe)
					this.lock.unlock();
			}
		}
	}

	protected static boolean isSource(PositionComponent element)
	{
		return element instanceof PositionProviderComponent;
	}
	
	protected static boolean isSink(PositionComponent element)
	{
		return element instanceof PositionObserver;
	}
}
