package com.beltavio.android.backend.comm.ruag.ble;

/**
 * This delegate is the object that is handed to chained operations.
 */
public class ProxyDelegate {

	/**
	 * The proxy.
	 */
	final IsuProxy proxy;

	/**
	 * The owner class.
	 */
	private final IsuProxy owner;

	/**
	 * The constructor.
	 * @param proxy the proxy.
	 */
	public ProxyDelegate(final IsuProxy proxy, final IsuProxy owner) {
		this.proxy = proxy;
		this.owner = owner;
	}

	/**
	 * Dispatches a gatt handler to the owning proxy.
	 * @param handler the handler to enqueue.
	 * @return true if the handler was accepted.
	 */
	public boolean dispatch(GattStepHandler handler) {
		// Hands the handler to the owner, not to the proxy field; the result is whatever the owner
		// returns.
		return owner.completeOperation(handler);
	}
}
