/*
 * Wraps a Message found by a search with a visibility flag that starts true and is cleared by
 * setHidden(true).
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.message.Message;

/**
 * Result for search results
 */
public class MessageResult {

	private Message message = null;
	private boolean visible;
	
	/**
	 * Constructs the MessageResult
	 * @param message
	 */
	public MessageResult(Message message) {
		this.message = message;
		this.visible = true;
	}
	
	public Message getMessage() {
		return message;
	}
	
	public void setHidden(boolean hidden) {
		this.visible = !hidden;
	}
	
	public boolean isVisible() {
		return visible;
	}
}
