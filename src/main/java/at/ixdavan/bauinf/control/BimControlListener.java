package at.ixdavan.bauinf.control;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;

/**
 * Listener interface for BimControl. Listeners implement this interface to receive updates from the control.
 */
public interface BimControlListener {

	/**
	 * The selected floor has been changed.
	 * @param oldFloor Old floor
	 * @param newFloor New floor
	 */
	void onFloorChanged(Floor oldFloor, Floor newFloor);

	/**
	 * The selected area has been changed.
	 * @param oldArea Old area (nullable)
	 * @param newArea New area (nullable)
	 */
	void onAreaChanged(Area oldArea, Area newArea);
}
