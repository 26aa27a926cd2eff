/*
 * Checks that HttpPositionSender posts a track as XML. A JDK HttpServer on a loopback port queues
 * the method and body of each request. A two-position track with a random device id is built, and
 * the sender is pointed at the server's /positions URL. Nothing is called on the sender after
 * construction, so the test relies on it posting by itself.
 */
package at.ixdavan.bauinf.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpPositionSenderTest {

	@Test(timeout = 20000)
	public void postsTrackPositionsAsXml() throws Exception {
		NetTestSupport.general();
		BlockingQueue<String> posts = new LinkedBlockingQueue<>();
		// Port 0 lets the system choose a free port, which is read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/positions", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			// A length of -1 means the reply has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			posts.add(exchange.getRequestMethod() + " " + body.toString(StandardCharsets.UTF_8.name()));
		});
		server.start();

		UUID device = UUID.randomUUID();
		TimestampedPosition first = new TimestampedPosition(10.0, 1, 2, 0);
		first.setGlobal(new UtmCoordinate(47.07, 15.43, 350));
		TimestampedPosition second = new TimestampedPosition(11.0, 2, 2, 0);
		second.setGlobal(new UtmCoordinate(47.08, 15.44, 351));
		PositionTrack track = new PositionTrack(Arrays.asList(first, second), device, "walk");

		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/positions");
		HttpPositionSender sender = new HttpPositionSender(track, url);
		try {
			String post = posts.poll(10, TimeUnit.SECONDS);
			assertTrue(post, post.startsWith("POST "));
			assertTrue(post, post.contains("device=\"" + device + "\""));
			// Splitting on "<position " yields one piece more than there are elements, so 3 pieces
			// mean 2 positions.
			assertEquals(post, 2, post.split("<position ").length - 1);
			assertTrue(post, post.contains("latitude=\"47.08\""));
		} finally {
			sender.stop();
			server.stop(0);
		}
	}
}
