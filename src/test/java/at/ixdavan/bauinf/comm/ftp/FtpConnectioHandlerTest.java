/*
 * Tests FtpConnectioHandler against an embedded Apache FtpServer. Before each test a server starts
 * on a free loopback port with one user whose home folder holds an empty dbs folder, and it is
 * stopped after the test. A Listener records the last progress percent and the final status from
 * the handler's callbacks. The tests cover a download named by a parsed QR string, an upload
 * followed by a round trip of the PIN string, an abort during a large download, and a batch upload
 * that includes a missing file.
 */
package at.ixdavan.bauinf.comm.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.NetTestSupport;
import at.ixdavan.bauinf.comm.TelemetryListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpConnectioHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private int port;
	private File folder;

	/** Records progress and the final status of one transfer; can abort at the first report. */
	static class Listener implements TelemetryListener {
		final BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
		/**
		 * Volatile because the callbacks and the test may run on different threads; -1 until the
		 * first report.
		 */
		volatile int lastPercent = -1;
		volatile FtpConnectioHandler abortAtFirstReport;

		@Override
		public void onStatus(boolean success, int code) {
			// Success keeps the code; a failure code c becomes -c - 100, so failure 1 gives -101
			// and failure 7 gives -107.
			status.add(success ? code : -code - 100);
		}

		@Override
		public void onReport(long bytes, long total, int percent, int fileCount, int fileIndex) {
			lastPercent = percent;
			// Read into a local and cleared before abort(), so only the first report aborts.
			FtpConnectioHandler handler = abortAtFirstReport;
			if (handler != null) {
				abortAtFirstReport = null;
				handler.abort();
				try {
					Thread.sleep(300); // let the abort close the streams while this transfer waits
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		int awaitStatus() throws InterruptedException {
			Integer code = status.poll(20, TimeUnit.SECONDS);
			// MIN_VALUE stands for no status within 20 seconds, so a timeout shows as an assertion
			// mismatch.
			return code == null ? Integer.MIN_VALUE : code;
		}
	}

	@Before
	public void startServer() throws Exception {
		NetTestSupport.general();
		File home = tmp.newFolder("home");
		folder = new File(home, "dbs");
		assertTrue(folder.mkdir());
		port = NetTestSupport.freePort();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("beltavio");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets the user store files under the home folder.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private byte[] remoteFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the content the same on every run for a given size.
		new Random(size).nextBytes(data);
		Files.write(new File(folder, name).toPath(), data);
		return data;
	}

	/** The QR string of a database is parsed and the file it names is downloaded. */
	@Test(timeout = 30000)
	public void downloadsFileNamedInQrString() throws Exception {
		byte[] data = remoteFile("campus.h2.db", 300000);
		// The password is left null in the QR string and given to the handler constructor instead.
		String qr = FtpConnectioHandler.buildDbString("127.0.0.1", port, "beltavio", null, "dbs") + ","
				+ FtpConnectioHandler.buildFileInfoString("campus.h2.db");
		FtpConnectionInfo info = FtpConnectioHandler.parseConnectionInfo(qr);
		assertEquals("campus.h2.db", info.getFileName());

		File target = tmp.newFile("campus.h2.db");
		Listener listener = new Listener();
		FtpConnectioHandler handler = new FtpConnectioHandler(info, "secret");
		assertTrue(handler.startDownload(info.getFileName(), target, listener));
		assertEquals(0, listener.awaitStatus());
		// 100 shows the reports reached the end of the file.
		assertEquals(100, listener.lastPercent);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	/** An upload stores the file; the PIN built afterwards names it and carries the password. */
	@Test(timeout = 30000)
	public void uploadsFileAndBuildsPin() throws Exception {
		File upload = tmp.newFile("mine.h2.db");
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		Files.write(upload.toPath(), data);

		Listener listener = new Listener();
		FtpConnectioHandler handler = new FtpConnectioHandler("127.0.0.1", port, "dbs", "beltavio", "secret");
		assertTrue(handler.startUpload(upload, listener));
		assertEquals(0, listener.awaitStatus());
		assertEquals(100, listener.lastPercent);
		assertArrayEquals(data, Files.readAllBytes(new File(folder, "mine.h2.db").toPath()));

		// buildInfoString(true) must carry the password, as the assertion on getPassword shows.
		FtpConnectionInfo pin = FtpConnectioHandler.parseConnectionInfo(handler.buildInfoString(true));
		assertEquals("127.0.0.1", pin.getHost());
		assertEquals(port, pin.getPort());
		assertEquals("dbs", pin.getFolder());
		assertEquals("mine.h2.db", pin.getFileName());
		assertEquals("beltavio", pin.getUsername());
		assertEquals("secret", pin.getPassword());
	}

	/** A download aborted while it runs reports status 1 (aborted). */
	@Test(timeout = 30000)
	public void abortStopsRunningDownload() throws Exception {
		// 20 MiB, so the download is still running when the first report aborts it.
		remoteFile("big.h2.db", 20 * 1024 * 1024);
		Listener listener = new Listener();
		FtpConnectioHandler handler = new FtpConnectioHandler("127.0.0.1", port, "dbs", "beltavio", "secret");
		listener.abortAtFirstReport = handler;
		File target = tmp.newFile("big.h2.db");
		assertTrue(handler.startDownload("big.h2.db", target, listener));
		assertEquals(-101, listener.awaitStatus());
		// A shorter target file shows the transfer stopped early.
		assertTrue(target.length() < 20 * 1024 * 1024);
	}

	/** A batch in which one file fails to upload is reported as failed (7), though the last file is stored. */
	@Test(timeout = 30000)
	public void batchWithAFailedFileIsReportedFailed() throws Exception {
		// Never created, so its upload fails while the second file still uploads.
		File missing = new File(tmp.getRoot(), "gone.h2.db");
		File upload = tmp.newFile("mine.h2.db");
		Files.write(upload.toPath(), new byte[1000]);

		Listener listener = new Listener();
		FtpConnectioHandler handler = new FtpConnectioHandler("127.0.0.1", port, "dbs", "beltavio", "secret");
		assertTrue(handler.startUpload(Arrays.asList(missing, upload), listener));
		assertEquals(-107, listener.awaitStatus());
		// The file after the failed one is stored, so the batch goes on after a failure.
		assertTrue(new File(folder, "mine.h2.db").exists());
	}
}
