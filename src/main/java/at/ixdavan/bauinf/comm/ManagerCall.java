package at.ixdavan.bauinf.comm;

/**
 * Runs one service call either on the current loop or on a local fallback, while being counted so
 * that shutdown waits for it.
 */
abstract class ManagerCall<R>
{
	final ThreadedConnectionManager manager;
	
	ManagerCall(ThreadedConnectionManager manager)
	{
		this.manager = manager;
	}

	/**
	 * Returns null when the call throws, so unboxing the result to boolean in ThreadedConnectionManager
	 * then throws NullPointerException.
	 */
	public R execute(Object... args)
	{
		R result = null;
		manager.enterCall();
		try
		{
			// The volatile field is read twice, so the loop can change between the null check and
			// the call; the counter from enterCall keeps shutdown from clearing it then.
			return
			(manager.connectionLoop != null) ?
				invokeOn(manager.connectionLoop, args) : invokeLocal(args);
		}
		catch (Throwable e)
		{
			// log and return null
			ThreadedConnectionManager.logger.error("error while calling connection manager", e);
		}
		finally
		{
			// Must run on every path, or shutdown would wait forever.
			manager.exitCall();
		}
		return result;
	}
	
	/** Called while the connection manager loop is running */
	protected abstract R invokeOn(ConnectionService connection, Object... args);
	/** Called while no connection manager loop is running */
	protected abstract R invokeLocal(Object... args);
}
