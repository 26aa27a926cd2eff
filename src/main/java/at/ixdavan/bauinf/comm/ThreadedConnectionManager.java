/*
 * Wraps a ConnectionManager that runs on its own daemon thread behind the ConnectionService
 * interface, forwarding each method to a call object built with this manager. enterCall and
 * exitCall keep a count of calls in progress in monitor. shutdown waits for that count to reach
 * zero while holding the lock that enterCall also needs, so the loop is never dropped while a call
 * uses it. Listener registrations are kept in the two vectors so that startLoop can hand them to
 * each new loop. Only startLoop sets connectionLoop; before that, and after shutdown, it is null.
 */
package at.ixdavan.bauinf.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Offers the interface for running a connection manager in a thread and
 * interrupting it at any point
 */
public class ThreadedConnectionManager implements ConnectionService
{
	/**
	 * Shared by ManagerCall, which logs through it when a forwarded call throws.
	 */
	static final Logger logger = Logger.getLogger(ThreadedConnectionManager.class);
	
	/**
	 * Volatile so that calls on any thread see the loop being set or cleared; null means no loop
	 * is running and calls fall back to their local variant.
	 */
	volatile ConnectionManager connectionLoop;
	/**
	 * One call object per service method, each built with this manager and reused for every call.
	 */
	private final ConnectCall connectCall = new ConnectCall(this);
	private final GetConnectionsCall getConnectionsCall = new GetConnectionsCall(this);
	private final ConnectToAddressCall connectAddressCall = new ConnectToAddressCall(this);
	private final AddListenerCall addListenerCall = new AddListenerCall(this);
	private final RemoveListenerCall removeListenerCall = new RemoveListenerCall(this);
	private final IsConnectedCall isConnectedCall = new IsConnectedCall(this);
	private final SendBufferCall sendCall = new SendBufferCall(this);
	private final AddConnectionListenerCall addConnectionListenerCall =
		new AddConnectionListenerCall(this);
	private final RemoveConnectionListenerCall removeConnectionListenerCall =
		new RemoveConnectionListenerCall(this);
	
	/**
	 * Held by startLoop, shutdown and enterCall, so a new call cannot register while the loop is
	 * being replaced.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Holds one placeholder entry per call in progress; only its size matters, and shutdown waits
	 * until it is empty.
	 */
	private final Vector<Object> monitor = new Vector<Object>();
	/**
	 * Remembered here so that a loop created later by startLoop gets every listener registered
	 * before it existed.
	 */
	final Vector<UpdateListener> listeners = new Vector<UpdateListener>();
	final Vector<ConnectionStatusListener> connectionListeners =
		new Vector<ConnectionStatusListener>();
	
	private final InetSocketAddress address;
	
	/**
	 * The address is only stored here; every loop that startLoop creates is built on it.
	 */
	public ThreadedConnectionManager(InetSocketAddress address)
	{
		this.address = address;
	}
	
	/**
	 * Adds a listener
	 * @return true if added
	 */
	@Override
	public boolean addListener(UpdateListener listener)
	{
		// The Object returned by execute is cast and unboxed, so it must be a non-null Boolean.
		return (Boolean) addListenerCall.execute(listener);
	}
	
	/**
	 * Removes a listener
	 * @return true if removed
	 */
	@Override
	public boolean removeListener(UpdateListener listener)
	{
		return (Boolean) removeListenerCall.execute(listener);
	}
	
	/**
	 * Connects to an host address with a timeout in ms
	 * @return true if connection successful
	 */
	@Override
	public boolean connect(InetSocketAddress address, long timeout)
	{
		return (Boolean) connectAddressCall.execute(address, timeout);
	}
	
	/**
	 * Returns a list of currently connected remote hosts
	 * @return the list, might not be modified
	 */
	@Override
	public Set<PeerAddress> getConnections()
	{
		return (Set<PeerAddress>) getConnectionsCall.execute();
	}
	
	@Override
	public boolean disconnect(PeerAddress address)
	{
		return (Boolean) connectCall.execute(address);
	}
	
	/**
	 * Returns true if still connected to server
	 */
	@Override
	public boolean isConnected()
	{
		return (Boolean) isConnectedCall.execute();
	}
	
	/**
	 * Sends a message
	 * @return true if sending successful
	 */
	@Override
	public boolean send(PeerAddress host, ByteBuffer message)
	{
		return (Boolean) sendCall.execute(host, message);
	}
	
	/**
	 * Add a connection status listener
	 * @return true if added
	 */
	@Override
	public boolean addConnectionListener(ConnectionStatusListener listener)
	{
		return (Boolean) addConnectionListenerCall.execute(listener);
	}
	
	/**
	 * Remove a connection status listener
	 * @return true if removed, false if it wasn't registered
	 */
	@Override
	public boolean removeConnectionListener(ConnectionStatusListener listener)
	{
		return (Boolean) removeConnectionListenerCall.execute(listener);
	}
	
	@Override
	public void start()
	{
		// Drains running calls, drops the loop and clears both listener lists.
		shutdown(true);
	}
	
	public void stop()
	{
		// Same as start but keeps the listeners, so a later startLoop registers them again.
		shutdown(false);
	}
	
	public boolean isRunning()
	{
		// Only tells whether a loop object exists; it does not say whether its thread has started.
		return connectionLoop != null;
	}
	
	/**
	 * Starts the connection manager loop in a separate thread
	 * @return true if no error has occurred
	 */
	public boolean startLoop()
	{
		// Serialises creation against shutdown and enterCall, so two callers can never create two
		// loops.
		lock.lock();
		try
		{
			if (connectionLoop == null)
			{
				// If the constructor throws, connectionLoop is never assigned and stays null.
				connectionLoop = new ConnectionManager(address);
				
				// Replays the listeners collected while no loop ran; the lock on the vector keeps
				// add and remove calls from changing it during the loop.
				synchronized (connectionListeners)
				{
					for (ConnectionStatusListener listener : connectionListeners)
						connectionLoop.addConnectionListener(listener);
				}
				
				synchronized (listeners)
				{
					for (UpdateListener listener : listeners)
						connectionLoop.addListener(listener);
				}
				
				// No reference to the thread is kept; from here on the loop is reached only
				// through connectionLoop.
				Thread thread = new Thread(
					connectionLoop, "Connection Manager Thread");
				// Daemon, so a running loop never keeps the JVM alive on its own.
				thread.setDaemon(true);
				thread.start();
			}
		}
		catch (IOException ex)
		{
			logger.error("error while setting put connection manager", ex);
			// The loop stays set if the failure happened after it was assigned, so isRunning can
			// still return true.
			return false;
		}
		finally
		{
			lock.unlock();
		}
		// Also returned when a loop was already running, in which case nothing is done.
		return true;
	}
	
	/**
	 * Waits until no call is in progress, then drops the loop, so no call forwards to a loop that
	 * has been cleared.
	 */
	private void shutdown(boolean clearListeners)
	{
		// Taking the lock first stops new calls from entering while the counter drains.
		lock.lock();
		try
		{
			synchronized (monitor)
			{
				// Rechecked after each wakeup, since exitCall wakes this for every finished call
				// and only the last one brings the size to zero; spurious wakeups are covered too.
				while (monitor.size() > 0)
				{
					try
					{
						// Woken by exitCall; enterCall cannot add entries now because it needs the
						// lock held here.
						monitor.wait();
					}
					catch (InterruptedException ex)
					{
						// cant do anything about it, wait again
					}
				}
			}
			// Reached only with no call in progress and with new calls blocked by the lock.
			if (connectionLoop != null)
			{
				connectionLoop.start();
				// Cleared after the loop is handled, so later calls take the local path.
				connectionLoop = null;
			}
			if (clearListeners)
			{
				listeners.clear();
				connectionListeners.clear();
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Registers a call in progress; it blocks while shutdown holds the lock, so calls made during
	 * shutdown wait until it finishes.
	 */
	final void enterCall()
	{
		// Blocks while startLoop or shutdown holds the lock, so a call never registers during a
		// change of loop.
		lock.lock();
		try
		{
			synchronized (monitor)
			{
				monitor.add(new Object());
				// Wakes any thread waiting on monitor; shutdown cannot be one of them now, because
				// it would be holding the lock taken above.
				monitor.notifyAll();
			}
		}
		catch (Exception ex)
		{
			// shouldn't happen
			logger.fatal("this should never happend", ex);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Takes no lock, so a finishing call can always wake a shutdown that is waiting for it.
	 */
	final void exitCall()
	{
		// Each exitCall must follow a matching enterCall; on an empty vector, size() - 1 is -1 and
		// remove throws ArrayIndexOutOfBoundsException.
		synchronized (monitor)
		{
			// Every entry is the same kind of placeholder, so removing the last one just lowers
			// the count by one.
			monitor.remove(monitor.size() - 1);
			// Wakes shutdown so it checks again whether this was the last call.
			monitor.notifyAll();
		}
	}
}
