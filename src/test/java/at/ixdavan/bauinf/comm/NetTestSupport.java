/*
 * Helpers shared by the network tests. general() makes sure a General configuration is registered
 * and returns the one in the registry. freePort() binds a loopback socket to port 0 to learn a
 * port the system picks, then releases it.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/** Settings for the network tests: the "General" configuration and free local ports. */
public final class NetTestSupport {
	private NetTestSupport() {
	}

	/** @return the registered "General" configuration, registering an empty one if none exists */
	public static synchronized Configuration general() {
		Configuration config = ConfigRegistry.getConfig(ConfigRegistry.GENERAL_SECTION);
		if (config == null) {
			config = new Configuration(new Properties());
			ConfigRegistry.registerConfig(ConfigRegistry.GENERAL_SECTION, config);
		}
		return config;
	}

	/** @return a TCP port on 127.0.0.1 that is free at the moment */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
