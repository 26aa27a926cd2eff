/*
 * Pairs an arbitrary object with a caller-supplied type string and a random identifier, so it can
 * be serialized and imported later.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stores objects that should be serialized for later import.
 */
public class SerializedObjectContainer implements Serializable {

	private static final long serialVersionUID = -4285497031077020817L;
	private Object object = null;
	private String objectType = null;
	/**
	 * Drawn once per new instance; deserializing restores the stored id rather than drawing a new
	 * one.
	 */
	private UUID containerId = UUID.randomUUID();

	public SerializedObjectContainer(String objectType, Object object) {
		this.object = object;
		this.objectType = objectType;
	}

	protected Object getObject() {
		return this.object;
	}

	protected String getObjectType() {
		return this.objectType;
	}

	protected UUID getContainerId() {
		return this.containerId;
	}

}
