/*
 * Resends one payload through a mobile device proxy on a daemon thread until stop() is called.
 * start() is the only way to create one: it builds and starts the thread, names it after the
 * payload's protocol type, and returns the repeater so the caller can stop it later.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.comm.merlin.PacketCodec;
import at.ixdavan.bauinf.network.payload.types.Payload;

class MessageRepeater 
	implements Runnable
{
	private final MobileDeviceProxy proxy;
	private final Payload           message;
	private boolean             stopped = false;
	
	private MessageRepeater(MobileDeviceProxy proxy, Payload message) 
	{
		this.proxy   = proxy;
		this.message = message;
	}
	
	public static MessageRepeater start(MobileDeviceProxy proxy, Payload message) 
	{
		MessageRepeater repeater = new MessageRepeater(proxy, message);
		Thread repeaterThread = new Thread(
				repeater, 
				"Repeat sending data with protocol ID " + (int) PacketCodec.typeOf(message));
		// As a daemon, a repeater left running does not keep the JVM alive.
		repeaterThread.setDaemon(true);
		repeaterThread.start();
		return repeater;
	}

	@Override
	public void run() 
	{
		// 4000 ms base plus up to 2000 jitter.
		long baseDelay = MobileDeviceProxy.SEND_INTERVAL_MS - 1000;  // base delay; random jitter is added on top
		
		while (!stopped) {			
			proxy.sendMessage(message);
			try {
				Thread.sleep(baseDelay + (long)(Math.random() * MobileDeviceProxy.JITTER_MS));
			} catch (InterruptedException ie) {
				// An interrupt only ends the current sleep; sending continues until stop() sets
				// the flag.
				MobileDeviceProxy.LOGGER.debug("interrupted");
			}
		}
	};
	
	public void stop() 
	{
	    stopped = true;
	}
}
