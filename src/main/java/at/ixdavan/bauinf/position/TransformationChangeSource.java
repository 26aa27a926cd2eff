package at.ixdavan.bauinf.position;

/**
 * a component that propagates changes of heading and location to registered change listeners
 */
public interface TransformationChangeSource extends PositionProvider {

	/** 
	 * registers a new listener
	 */
	void registerListener(TransformationChangeListener listener);
}
