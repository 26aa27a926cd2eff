package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.forwarder.updates.TimestampUpdate;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * Gives out channels for sending instances of {@link at.ixdavan.bauinf.forwarder.updates.DataUpdate}
 * to remote devices. A "heartbeat" message is sent when a connection is established.
 *
 */
public class SocketConnector {

    private static final long RETRY_DELAY_MS = 100;
    private static final long WRITE_RETRY_DELAY_MS = 10;

    private static final Logger LOG = Logger.getLogger(SocketConnector.class);

    /**
     * A message of this type will be sent (by {@link #connect(SocketAddress, long)}) onto each new
     * channel. This "heartbeat" lets the receiving side know that a new connection has been
     * established and also which id the remote device is identified by.
     */
    private static final TimestampUpdate HEARTBEAT_MESSAGE =
            new TimestampUpdate(ApplicationState.getDeviceId());

    /**
     * Connects to a given remote device given by it's address.
     *
     * @param host address of the remote device to connect with.
     * @param timeout the time in milliseconds to wait for the connection to be established. When
     * the timeout elapses, in contrast to the behavior of
     * {@link java.net.Socket#connect(SocketAddress, int) Socket.connect(SocketAddress, int)} the
     * attempt fails and the channel is closed.
     * @return a channel object already connected with host, if the connection was successfully
     * established within the limit or <code>null</code> otherwise.
     * @throws IOException if an I/O error occurs while creating or connecting the channel
     */
    public static SocketChannel connect(SocketAddress host, long timeout) throws IOException {
        SocketChannel result = null;
        if (timeout <= 0) {
            throw new IllegalArgumentException("illegal timeout: " + timeout);
        }

        // The deadline is wall-clock based, so a clock change can shorten or extend the wait.
        long limit = System.currentTimeMillis() + timeout;
        SocketChannel channel = SocketChannel.open();
        try {
        channel.configureBlocking(false);
        channel.connect(host);

        // A non-blocking connect is polled every 100 ms until it finishes or the deadline passes.
        boolean success = channel.finishConnect();
        while (!success && (System.currentTimeMillis() < limit)) {
            // in non-blocking mode, the finish is incomplete when we get here
            success = channel.finishConnect();
            if (!success) {
                // wait before retrying until the timeout elapses
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // .. and keep on waiting until the channel is connected.
                    // just log that the interruption happened
                    LOG.warn("interruption ignored while waiting for connection process finish", e);
                }
            }
        }
        // The channel is also accepted if time is still left when the loop exits; the loop only
        // ends early on success.
        if (channel.finishConnect() || (System.currentTimeMillis() < limit)) {

            // The heartbeat sent first tells the remote side this device's id.
            ByteBuffer handshake = PacketCodec.encode(HEARTBEAT_MESSAGE);

            int wsh = channel.write(handshake);

            // The heartbeat is retried only once after 10 ms; any bytes still unsent are dropped,
            // with only a warning.
            if (handshake.hasRemaining()) {
                LOG.debug("only " + wsh + " of the heartbeat have been written to channel. Retry...");
                try {
                    Thread.sleep(WRITE_RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    LOG.warn("interrupted while waiting to finish writing initial heartbeat to " +
                            "channel", e);
                }
                wsh += channel.write(handshake);

                LOG.debug("after retry: " + wsh + " bytes written to channel");
            }

            // A channel that took no heartbeat bytes at all is closed and null is returned.
            if (wsh == 0) {
                LOG.error("could not write any byte of the initinal heartbeat to the channel");
                channel.close();
            } else {
                if (handshake.hasRemaining()) {
                    LOG.warn("could not write all bytes of the initinal heartbeat to the channel");
                }
                result = channel;
            }

        } else {
            channel.close();
            LOG.debug("timeout when connecting to " + host);
        }
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        return result;
    }

}
