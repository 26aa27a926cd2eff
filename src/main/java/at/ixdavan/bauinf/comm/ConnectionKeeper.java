/*
 * Runs one daemon thread per peer that repeatedly checks the service, calls connect when needed
 * and waits between rounds. keepConnected creates the keeper and starts its thread. stop ends the
 * loop, and onConnectionLost, when the keeper is registered as a listener, wakes the waiting
 * thread early for its peer. Waiting and waking both synchronize on the worker thread object,
 * which run stores before its first wait.
 */
package at.ixdavan.bauinf.comm;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Tries to keep a connection to some specific peer alive.
 */
class ConnectionKeeper implements ConnectionStatusListener, Runnable
{
	/**
	 * The thread waits 10 s after a failed connect and 10 s after disconnect reports true. It
	 * waits 300 ms after a successful connect, and also before the first round when waitFirst is
	 * set.
	 */
	private static final long RETRY_INTERVAL_MS = 10 * 1000;
	private static final long CHECK_INTERVAL_MS = 10 * 1000;
	private static final long SHORT_WAIT_MS = 300;
	
	private static final Logger LOG = Logger.getLogger(ConnectionKeeper.class);
	
	/**
	 * Makes tryConnect single-entry, so a second caller fails at once instead of blocking.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private boolean stopped = false;
	private Thread thread = null;
	private final ConnectionService service;
	private final PeerAddress peer;
	private final boolean waitFirst;
	
	private ConnectionKeeper(
		ConnectionService service, PeerAddress peer, boolean waitFirst)
	{
		this.service = service;
		this.peer = peer;
		this.waitFirst = waitFirst;
	}
	
	public static ConnectionKeeper keepConnected(
		ConnectionService service, PeerAddress peer, boolean waitFirst)
	{
		ConnectionKeeper c = new ConnectionKeeper(service, peer, waitFirst);
		Thread thread = new Thread(c, "stay connected to " + peer.name);
		thread.setDaemon(true);
		thread.start();
		return c;
	}
	
	@Override
	public void run()
	{
		// Has to be set before any sleepFor, since sleepFor, stop and onConnectionLost lock on
		// this object. Until then, stop can only set the flag.
		thread = Thread.currentThread();
		if (waitFirst)
			sleepFor(SHORT_WAIT_MS);
		while (!stopped)
		{
			try
			{
				// When disconnect reports true, the round skips connecting and waits the check
				// interval.
				if (service.disconnect(peer))
				{
					sleepFor(CHECK_INTERVAL_MS);
					continue;
				}
				
				boolean connected = tryConnect();
				logResult(connected);
				// For example, after a failed connect the next attempt comes 10 000 ms later,
				// unless stop or onConnectionLost wakes the thread sooner.
				sleepFor(connected ? SHORT_WAIT_MS : RETRY_INTERVAL_MS);
			}
			catch (Exception e)
			{
				LOG.error("error while keeping connection alive: ", e);
			}
			
		}
	}
	
	private void sleepFor(long millis)
	{
		// wait releases the monitor, which lets stop or onConnectionLost call notifyAll on the
		// same object to end the wait early. An interrupt is logged and also ends the wait.
		synchronized (thread)
		{
			try
			{
				thread.wait(millis);
			}
			catch (InterruptedException ex)
			{
				LOG.debug("just interrupted");
			}
		}
	}
	
	private void logResult(boolean connected)
	{
		if (connected)
			LOG.debug("established connection to " + peer.name);
		else
			LOG.debug("failed to connect to " + peer.name);
	}

	public void stop()
	{
		stopped = true;
		// to awake the thread immediately
		if (thread != null)
		{
			synchronized (thread)
			{
				thread.notifyAll();
			}
		}
	}
	
	private boolean tryConnect()
	{
		// tryLock returns immediately instead of waiting, so concurrent use becomes an
		// IllegalStateException, which run's catch logs.
		if (!lock.tryLock())
			throw new IllegalStateException(
				"a second thread is calling connect()");
		
		try
		{
			boolean disconnected = service.disconnect(peer);
			// Calls connect with the default timeout only when disconnect reports false. Otherwise
			// it returns true without connecting.
			return !disconnected ? service.connect(
				peer.socketAddress, NetworkManager.DEFAULT_TIMEOUT) : disconnected;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void onConnectionLost(PeerAddress address, ConnectionControl control)
	{
		// Events for other peers are ignored, and nothing happens before run has recorded its
		// thread.
		if (address.equals(peer) && thread != null)
		{
			// awake the thread again
			synchronized (thread)
			{
				thread.notifyAll();
			}
		}
	}

	@Override
	public void onConnected(
		PeerAddress peer, ConnectionControl connection) { }
}
