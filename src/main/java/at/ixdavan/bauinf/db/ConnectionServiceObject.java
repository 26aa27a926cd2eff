/*
 * Serializable holder for a server port, a server address and a service name. A random UUID is
 * assigned when the object is created and serves as the connection id. Only the address can be
 * changed after construction. isComplete reports whether the port, address and id are all present.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.UUID;

public class ConnectionServiceObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer serverPort 					= null;
	private InetAddress serverIpAddress 	= null;
	private String service 							= null;
	private UUID connectionId 					= UUID.randomUUID();

	public ConnectionServiceObject(Integer serverPort, InetAddress serverAddress, String service)  {
		this.serverPort 		= serverPort;
		this.serverIpAddress 	= serverAddress;
		this.service 			= service;
	}

	public InetAddress getServerIpAddress() {
		return serverIpAddress;
	}

	public void setServerIpAddress(InetAddress serverIpAddress) {
		this.serverIpAddress = serverIpAddress;
	}
	
	public Integer getServerPort() {
		return serverPort;
	}

	public String getService() {
		return service;
	}

	public UUID getConnectionId() {
		return connectionId;
	}
	
	/**
	 * The service is not checked, so an object whose service is null still counts as complete.
	 */
	public boolean isComplete() {
		if(serverPort == null) return false;
		if(serverIpAddress == null) return false;
		if(connectionId == null) return false;
		return true;			
	}

}
