/*
 * Resends one UUID payload, built from the proxy listener's UUID, to the modem in a loop until
 * stop() is called. It is meant to run on its own thread, and the loop checks the flag once per
 * round.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.network.payload.types.UuidPayload;

class ControlDeviceRepeater implements Runnable
{
	final ControlDeviceProxy     proxy;
	
	private UuidPayload message;
	private boolean             stopped;

	ControlDeviceRepeater(ControlDeviceProxy proxy) {
		this.proxy    = proxy;
		this.message  = new UuidPayload(proxy.listener.getUuid());
		this.stopped  = false;
	}
	
	@Override
	public void run() 
	{
		long interval = MobileDeviceProxy.SEND_INTERVAL_MS - 1000;  // base delay; random jitter is added on top
		while (!stopped) {			
			proxy.sendToModem(message);
			try {
				// Sleeps 4000 ms plus a random part of 2000 ms, so consecutive sends are 4000 to
				// 5999 ms apart.
				Thread.sleep(interval + (long)(Math.random() * MobileDeviceProxy.JITTER_MS));
			} catch (InterruptedException ie) {
				// An interrupt only cuts the current sleep short; the loop keeps going until
				// stop() is called.
				ControlDeviceProxy.logger.debug("interrupted");
			}
		}
	}
	
	public void stop() 
	{
	    stopped = true;
	}
	
}
