package at.ixdavan.bauinf.forwarder;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.comm.NetTestSupport;
import at.ixdavan.bauinf.comm.PacketCodec;
import at.ixdavan.bauinf.forwarder.updates.DataUpdate;
import at.ixdavan.bauinf.forwarder.updates.XsensDataPayload;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.xsens.DataConfiguration;
import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.utils.ApplicationState;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordingForwarderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Raw samples received from the network are written to the recording file. */
	@Test(timeout = 20000)
	public void recordsReceivedRawData() throws Exception {
		NetTestSupport.general();
		ApplicationState.setDeviceId(UUID.randomUUID());
		File file = tmp.newFile("remote.log");
		RecordingForwarder forwarder = new RecordingForwarder(file, SensorType.XSENS_MTI);
		try {
			DataConfiguration config = DataConfiguration.standardConfig;
			PacketCodec receiver = new PacketCodec();
			// the file writer writes in batches of 50 lines
			for (int i = 0; i < 60; i++) {
				double[] values = new double[config.totalSize];
				values[config.sampleCountOffset] = i;
				MeasurementMessage sample = new MeasurementMessage(config).withValues(values);
				sample.setRunning(true);
				List<DataUpdate> decoded = receiver.decode(PacketCodec.encode(new XsensDataPayload(sample)));
				forwarder.handleContext(decoded.get(0));
			}
			// data lines of the recorded sensor "A": #A <time written> <sample values>
			List<String> lines = Files.readAllLines(file.toPath());
			while (lines.stream().filter(line -> line.startsWith("#A\t")).count() < 49) {
				Thread.sleep(50);
				lines = Files.readAllLines(file.toPath());
			}
			String first = lines.stream().filter(line -> line.startsWith("#A\t")).findFirst().get();
			assertEquals(first, config.totalSize + 2, first.split("\t").length);
		} finally {
			forwarder.dispose();
		}
	}
}
