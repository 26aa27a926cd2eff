/*
 * Callback that receives the manager together with a newly available position provider.
 */
package at.ixdavan.bauinf.position;

public interface PositionHandler {
	void handle(PositionSourceManager manager, PositionProvider newSource);
}
