/*
 * Pairs a DataUpdate with two flags; UpdateForwarder fills isNew from whether its history already
 * held the update.
 */
package at.ixdavan.bauinf.forwarder;

import at.ixdavan.bauinf.forwarder.updates.DataUpdate;

public class UpdateEvent {
	public final DataUpdate update;
	public final boolean isNew;
	public final boolean isLocal;

	public UpdateEvent( DataUpdate update, boolean isNew, boolean isLocal ) {
		this.update = update;
		this.isNew = isNew;
		this.isLocal = isLocal;
	}
}
