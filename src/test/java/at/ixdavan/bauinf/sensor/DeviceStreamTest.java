/*
 * Builds raw device frames byte by byte and feeds each through a ByteArrayInputStream to the
 * matching driver's execute or parse. The formats covered are u-blox, NMEA, YEI, LPMS, Xsens,
 * MemSense, DRM4000, MicroStrain and tab-separated log lines. Each test checks the decoded values,
 * the running flag, and that a corrupted checksum or truncated input is rejected. Every frame
 * helper computes the same checksum its driver verifies, so a change to a frame layout must move
 * the checksum range with it. Drivers always get null as their first argument.
 */
package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.io.TabSeparatedSensorLineParser;
import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.sensor.android.SensorSample;
import at.ixdavan.bauinf.sensor.drm.DrmPacket;
import at.ixdavan.bauinf.sensor.lpms.DataConfiguration;
import at.ixdavan.bauinf.sensor.lpms.LpmsTimeTickFilter;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainSample;
import at.ixdavan.bauinf.sensor.pressure.BarometerSample;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2IMUCmd;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2IMUCmd.MEMSENSE_W2_DATA;
import at.ixdavan.bauinf.sensor.xsens.command.MeasurementMessage;
import at.ixdavan.bauinf.sensor.lpms.stream.LpmsSample;
import at.ixdavan.bauinf.sensor.nmea.GgaSentence;
import at.ixdavan.bauinf.sensor.nmea.GsvSentence;
import at.ixdavan.bauinf.sensor.nmea.NmeaReader;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.sensor.yei.DataConfig;
import at.ixdavan.bauinf.sensor.yei.protocol.YeiSample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device drivers decode frames built here byte by byte, as the devices send them.
 */
public class DeviceStreamTest {

    /**
     * Runs once before all tests so every driver finds a registered General and Additional
     * configuration.
     */
    @BeforeClass
    public static void settings() {
        SensorTestSupport.general();
    }

    private static ByteArrayInputStream in(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    /** u-blox NAV-POSLLH: little-endian payload, Fletcher checksum over class..payload. */
    static byte[] ubloxFrame(int towMs, int lon, int lat, int hMsl, int hAccMm) {
        // 36 bytes: sync 0xB5 0x62, class 0x01, id 0x02, 2-byte length 28, a payload of seven
        // little-endian ints, then 2 checksum bytes.
        ByteBuffer b = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xB5).put((byte) 0x62).put((byte) 0x01).put((byte) 0x02).putShort((short) 28);
        // Payload order is iTOW, lon, lat, height above ellipsoid, hMSL, hAcc, vAcc. Height is set
        // 48000 mm above hMSL and vAcc is fixed at 3000 mm, so only hAcc varies between tests.
        b.putInt(towMs).putInt(lon).putInt(lat).putInt(hMsl + 48000).putInt(hMsl).putInt(hAccMm).putInt(3000);
        byte[] a = b.array();
        int ckA = 0, ckB = 0;
        // Fletcher-8 over indices 2..33 (class, id, length, payload), leaving out the sync bytes;
        // both running sums are kept mod 256.
        for (int i = 2; i < 34; i++) {
            ckA = (ckA + (a[i] & 0xff)) & 0xff;
            ckB = (ckB + ckA) & 0xff;
        }
        a[34] = (byte) ckA;
        a[35] = (byte) ckB;
        return a;
    }

    @Test
    public void ubloxDecodesPositionAndDropsInaccurateFix() {
        // towMs 123456 gives 123.456 s; lat 470682000 × 1e-7 gives 47.0682° and lon 154495000 ×
        // 1e-7 gives 15.4495°; hMSL 350000 mm gives 350 m. hAcc of 2500 mm passes the accuracy
        // check.
        byte[] good = ubloxFrame(123456, 154495000, 470682000, 350000, 2500);
        // Leading junk the parser must skip while it searches for the sync pair; the lone 0x62
        // must not start a frame.
        byte[] noise = {0x01, 0x62, 0x00};
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(noise, 0, noise.length);
        all.write(good, 0, good.length);
        NavPosLLHCmd cmd = new NavPosLLHCmd();
        assertEquals(NavPosLLHCmd.ParseFlag.OK, cmd.parse(null, in(all.toByteArray())));
        assertTrue(cmd.getRunning());
        // getZ is the time of week in seconds, getX the latitude and getY the longitude.
        assertEquals(123.456, cmd.getZ(), 1e-9);
        assertEquals(47.0682, cmd.getX(), 1e-9);
        assertEquals(15.4495, cmd.getY(), 1e-9);
        assertEquals(350.0, NavPosLLHCmd.valuesOf(cmd)[NavPosLLHCmd.FIELD_HEIGHT_MSL], 1e-9);

        // hAcc of 150000 mm is rejected with its own flag and leaves the command not running.
        NavPosLLHCmd far = new NavPosLLHCmd();
        assertEquals(NavPosLLHCmd.ParseFlag.LOW_HORIZONTAL_ACCURACY,
                far.parse(null, in(ubloxFrame(1, 1, 1, 1, 150000))));
        assertFalse(far.getRunning());

        byte[] broken = ubloxFrame(1, 1, 1, 1, 1);
        // The payload starts at 6 (tow 6–9, lon 10–13, lat 14–17, height 18–21), so byte 20 is in
        // the height and only the checksum reveals the flip.
        broken[20] ^= 0x10;
        NavPosLLHCmd bad = new NavPosLLHCmd();
        assertEquals(NavPosLLHCmd.ParseFlag.CHECKSUM_ERROR, bad.parse(null, in(broken)));
    }

    @Test
    public void nmeaGgaLineIsConvertedFromDegreesAndMinutes() {
        // 4807.038 N is 48° + 7.038′/60 = 48.1173°; 01131.000 W is −(11° + 31′/60) = −11.5166667°.
        // The seventh field gives 8 satellites and the ninth the altitude 545.4 m.
        String line = "$GPGGA,123519,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,0.0,0000*47\r\n";
        NmeaReader reader = new NmeaReader();
        reader.execute(null, in(line.getBytes()));
        assertTrue(reader.getRunning());
        GgaSentence gga = (GgaSentence) reader.getSentence();
        assertEquals(48.1173, gga.latitude, 1e-4);
        assertEquals(-11.5166667, gga.longitude, 1e-4);
        assertEquals(8, gga.satellites, 0);
        assertEquals(545.4, gga.altitude, 1e-9);
    }

    @Test
    public void nmeaSatelliteLinesInterruptedByAnotherSentenceAreNotMixed() {
        // reading starts at the last line of a satellite cycle, so the next line is a fix
        String lines = "$GPGSV,3,3,11,22,42,067,42,24,14,311,43,27,05,244,00*4B\r\n"
                + "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
        NmeaReader reader = new NmeaReader();
        // One execute yields the first line's GSV sentence; the GGA after it must not be merged
        // into that sentence's satellite list.
        reader.execute(null, in(lines.getBytes()));
        assertTrue(reader.getSentence() instanceof GsvSentence);
        assertEquals(1, ((GsvSentence) reader.getSentence()).getSatellites().size());
    }

    @Test
    public void nmeaReaderReturnsAtEndOfStream() {
        NmeaReader reader = new NmeaReader();
        // A sentence cut off with no line end: execute must return at end of stream with running
        // false instead of blocking.
        reader.execute(null, in("$GPGGA,1".getBytes()));
        assertFalse(reader.getRunning());
    }

    @Test
    public void yeiFrameIsStoredInFileOrder() {
        // MINIMAL_CONFIG yields 15 values: 1 pressure, 9 acc/gyro/magnet, 4 quaternion and 1
        // sample count, each at its configured offset.
        DataConfig config = new DataConfig(DataConfig.MINIMAL_CONFIG);
        // stream order: Pressure (unsigned short), AccGyroMag (9 floats), Quaternion (4 floats),
        // SampleCount (unsigned short)
        ByteBuffer b = ByteBuffer.allocate(2 + 9 * 4 + 4 * 4 + 2);
        // The frame is 56 bytes, big-endian as ByteBuffer's default.
        b.putShort((short) 1000);
        for (int i = 0; i < 9; i++) b.putFloat(i + 1);
        b.putFloat(1).putFloat(0).putFloat(0).putFloat(0);
        b.putShort((short) 513);
        YeiSample driver = new YeiSample(config);
        // The offset is set on the driver and reaches its copies. The stream value 4.0 at
        // accGyroMagOffset + 3 minus 0.5 gives 3.5, while the value at + 0 stays 1.0.
        driver.setGyroOffset(new float[]{0.5f, 0.5f, 0.5f});
        // Each sample is a driver.copy(). The first copy to decode reports isReset and a later
        // copy from the same driver does not, so that state is shared across copies rather than
        // held per sample.
        YeiSample sample = (YeiSample) driver.copy();
        sample.execute(null, in(b.array()));
        assertTrue(sample.getRunning());
        assertTrue(sample.isReset());
        assertEquals(15, sample.values.length);
        assertEquals(1000, sample.values[config.pressureOffset], 0);
        // The trailing sample count 513 is exposed as getZ.
        assertEquals(513, sample.getZ(), 0);
        assertEquals(1.0, sample.values[config.accGyroMagOffset], 0);
        assertEquals(3.5, sample.values[config.accGyroMagOffset + 3], 0);
        assertEquals(1.0, sample.values[config.quaternionOffset], 0);

        YeiSample next = (YeiSample) driver.copy();
        next.execute(null, in(b.array()));
        assertFalse(next.isReset());

        YeiSample truncated = (YeiSample) driver.copy();
        // 10 bytes is shorter than the 56-byte frame, so decoding ends with running false.
        truncated.execute(null, in(new byte[10]));
        assertFalse(truncated.getRunning());
    }

    @Test
    public void lpmsMessageWithChecksumIsDecoded() {
        // 107 bytes: 0x3A start, three little-endian shorts, 96 data bytes at 7..102, a 16-bit sum
        // at 103–104, and two trailing bytes left zero.
        ByteBuffer b = ByteBuffer.allocate(107).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x3A).putShort((short) 1).putShort((short) 9).putShort((short) 96);
        b.position(7);
        b.putFloat(42f);                                 // counter
        b.putFloat(0.1f).putFloat(0.2f).putFloat(0.3f);   // gyro
        b.putFloat(0f).putFloat(0f).putFloat(1f);         // acceleration in g
        b.putFloat(100f).putFloat(200f).putFloat(300f);   // angles
        b.position(59);
        b.putFloat(1f).putFloat(0f).putFloat(0f).putFloat(0f);  // quaternion
        b.position(99);
        b.putFloat(950f);                                // pressure in hPa
        byte[] a = b.array();
        int sum = 0;
        // The checksum sums bytes 1..102, everything after 0x3A up to the data end, and is stored
        // low byte first.
        for (int i = 1; i < 103; i++) sum += a[i] & 0xff;
        a[103] = (byte) sum;
        a[104] = (byte) (sum >> 8);
        LpmsSample sample = new LpmsSample(DataConfiguration.MINIMAL_CONFIG);
        sample.execute(null, in(a));
        assertTrue(sample.getRunning());
        int acc = DataConfiguration.MINIMAL_CONFIG.accGyroMagOffset;
        assertEquals(42, sample.getZ(), 0);
        // 1 g in the stream becomes −9.81 at acc + 2. Gyro values keep their units, so 0.2 appears
        // at acc + 4. Pressure of 950 hPa becomes 95000 Pa.
        assertEquals(-9.81, sample.values[acc + 2], 1e-6);
        assertEquals(0.2, sample.values[acc + 4], 1e-6);
        assertEquals(95000, sample.values[DataConfiguration.MINIMAL_CONFIG.pressureOffset], 1e-3);

        // Byte 50 lies in the unused gap between the angles and the quaternion, so only the
        // checksum catches the change.
        a[50] ^= 1;
        LpmsSample broken = new LpmsSample(DataConfiguration.MINIMAL_CONFIG);
        broken.execute(null, in(a));
        assertFalse(broken.getRunning());
    }

    @Test
    public void xsensMeasurementMessageIsDecodedInProcessingOrder() {
        // payload in storage order: pressure, acc/gyro/magnet, quaternion, sample count
        ByteBuffer payload = ByteBuffer.allocate(56);
        // Storage order is pressure, 9 floats, quaternion, sample count. The driver puts the
        // floats at values[1..9] and the pressure last at values[14], so value indices differ from
        // byte order.
        payload.putShort((short) 1013);
        for (int i = 0; i < 9; i++) payload.putFloat(i + 1);
        payload.putFloat(1).putFloat(0).putFloat(0).putFloat(0);
        payload.putShort((short) 4711);
        // Frame: 0xFA preamble, 0xFF, message id 0x32, length 56, payload, one checksum byte.
        byte[] frame = new byte[4 + 56 + 1];
        frame[0] = (byte) 0xFA;
        frame[1] = (byte) 0xFF;
        frame[2] = 0x32;
        frame[3] = 56;
        System.arraycopy(payload.array(), 0, frame, 4, 56);
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) sum += frame[i] & 0xff;
        // Makes bytes 1..end sum to 0 mod 256; if the low byte is already 0, the 256 casts to byte
        // 0, which still holds.
        frame[frame.length - 1] = (byte) (256 - (sum & 0xff));
        MeasurementMessage msg = new MeasurementMessage(
                at.ixdavan.bauinf.sensor.xsens.DataConfiguration.standardConfig);
        msg.execute(null, in(frame));
        assertTrue(msg.getRunning());
        assertEquals(4711, msg.getZ(), 0);
        assertEquals(15, msg.values.length);
        assertEquals(1.0, msg.values[1], 0);
        assertEquals(9.0, msg.values[9], 0);
        assertEquals(1013, msg.values[14], 0);

        // Byte 10 is inside the second float; the copy decodes the altered frame and must fail the
        // checksum.
        frame[10] ^= 4;
        MeasurementMessage broken = (MeasurementMessage) msg.copy();
        broken.execute(null, in(frame));
        assertFalse(broken.getRunning());
    }

    /** MemSense packet: four 0xFF, total length, big-endian words, sum of all bytes last */
    private static byte[] memsensePacket(int length) {
        // Bytes are built as ints so the sum has no sign issues; the cast to byte at the end keeps
        // the low 8 bits.
        int[] p = new int[length];
        p[0] = p[1] = p[2] = p[3] = 0xFF;
        // p[4] holds the total length, so a 34-byte and a 38-byte packet differ in payload extent
        // and checksum position.
        p[4] = length;
        p[7] = 0x01;                 // time
        p[23] = 0x08;                // ACCZ raw 2048
        // Only longer packets carry pressure bytes; in a 34-byte packet index 34 would be out of
        // range.
        if (length > 36) {
            p[34] = 0x06;            // pressure raw 409600 (resolution 0.0244 Pa)
            p[35] = 0x40;
        }
        int sum = 0;
        // Sum of every byte before the last, sync bytes included, mod 256.
        for (int i = 0; i < length - 1; i++) sum += p[i];
        p[length - 1] = sum & 0xff;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) p[i];
        return bytes;
    }

    @Test
    public void memsensePacketIsConvertedPerChannel() {
        MemSenseWirelessIMUCmd cmd = new MemSenseWirelessIMUCmd();
        cmd.execute(null, in(memsensePacket(34)));
        assertTrue(cmd.getRunning());
        assertEquals(MemSenseWirelessIMUCmd.MEMSENSE_DATA.count(), cmd.data.length);
        assertTrue(cmd.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCZ.getDataIndex()] != 0);
        // Raw ACCX of 0 must decode to about 0, while ACCZ's raw 2048 must give a nonzero value.
        assertEquals(0, cmd.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCX.getDataIndex()], 1e-3);
        byte[] broken = memsensePacket(34);
        // Byte 20 is in the payload; the flip breaks the sum.
        broken[20] ^= 1;
        MemSenseWirelessIMUCmd bad = new MemSenseWirelessIMUCmd();
        bad.execute(null, in(broken));
        assertFalse(bad.getRunning());
    }

    @Test
    public void memsenseW2PacketIsScaledByRange() {
        // 38 bytes: pressure at 34–36 and the checksum at 37.
        byte[] bytes = memsensePacket(38);
        MemsenseW2IMUCmd cmd = new MemsenseW2IMUCmd();
        cmd.execute(null, in(bytes));
        assertTrue(cmd.getRunning());
        double[] data = MemsenseW2IMUCmd.getData(cmd);
        assertEquals(MEMSENSE_W2_DATA.count(), data.length);
        assertTrue(data[MEMSENSE_W2_DATA.ACCZ.getDataIndex()] < 0);
        assertEquals(0, data[MEMSENSE_W2_DATA.ACCX.getDataIndex()], 0);
        // An exact 10000 Pa means raw 409600 × 0.0244140625 (1/40.96 Pa per step).
        assertEquals(10000.0, data[MEMSENSE_W2_DATA.PRESSURE.getDataIndex()], 1e-9);
        // describe lists the channel names.
        assertTrue(MEMSENSE_W2_DATA.describe().contains("PRESSURE"));
    }

    @Test
    public void drm4000PacketDataFollowsTheHeader() {
        DrmPacket packet = new DrmPacket();
        packet.execute(null, in(drmFrame()));
        assertTrue(packet.getRunning());
        // x bytes E8 03 00 00 little-endian give 1000, and y bytes 0C FE FF FF give −500 as a
        // signed int; the flags byte 0x10 reads as 16 through getZ.
        assertEquals(1000, packet.getRawX());
        assertEquals(-500, packet.getRawY());
        assertEquals(16, packet.getZ(), 0);
    }

    /** a DRM4000 frame: flags byte 0x10, x 1000, y -500 */
    private static byte[] drmFrame() {
        // 86 bytes: CR, LF, 126, packet id, length, 80 data bytes at 5..84, checksum at 85.
        int[] f = new int[86];
        f[0] = 13;
        f[1] = 10;
        f[2] = 126;
        f[3] = DrmPacket.PACKET_ID;
        f[4] = DrmPacket.LENGTH;
        // data starts at 5: z (flags offset 1), x at 53 and y at 57, little-endian
        f[5 + 1] = 0x10;
        f[5 + 53] = 0xE8;
        f[5 + 54] = 0x03;
        f[5 + 57] = 0x0C;
        f[5 + 58] = 0xFE;
        f[5 + 59] = 0xFF;
        f[5 + 60] = 0xFF;
        int sum = 0;
        // Checksum is the sum of bytes 0..84 mod 256, CR LF prefix included.
        for (int i = 0; i < 85; i++) sum += f[i];
        f[85] = sum % 256;
        byte[] bytes = new byte[86];
        for (int i = 0; i < 86; i++) bytes[i] = (byte) f[i];
        return bytes;
    }

    @Test
    public void drm4000FrameAfterAStrayCarriageReturnIsRead() {
        byte[] frame = drmFrame();
        // A lone 13 before the frame makes the reader see 13, 13, 10; it must resynchronise on the
        // real start and still decode x = 1000.
        byte[] stream = new byte[frame.length + 1];
        stream[0] = 13;
        System.arraycopy(frame, 0, stream, 1, frame.length);
        DrmPacket packet = new DrmPacket();
        packet.execute(null, in(stream));
        assertTrue(packet.getRunning());
        assertEquals(1000, packet.getRawX());
    }

    @Test
    public void drm4000FrameWithWrongChecksumIsRejected() {
        byte[] frame = drmFrame();
        // Turns x from 1000 into 1001 without changing the checksum.
        frame[5 + 53] ^= 0x01;
        DrmPacket packet = new DrmPacket();
        packet.execute(null, in(frame));
        assertFalse(packet.getRunning());
    }

    @Test
    public void lpmsTimesGoOnAfterTheSensorCounterRestarts() {
        // Ticks mimic the LPMS counter: five zeros, steps of 0.015 from 1.0, a restart at 0.0,
        // then 0.015.
        DataConfiguration config = DataConfiguration.MINIMAL_CONFIG;
        LpmsSample factory = new LpmsSample(config);
        LpmsTimeTickFilter filter = new LpmsTimeTickFilter();
        double[] ticks = {0, 0, 0, 0, 0, 1.0, 1.015, 1.03, 0.0, 0.015};
        double[] times = new double[ticks.length];
        for (int i = 0; i < ticks.length; i++) {
            double[] values = new double[config.sampleSize];
            values[config.sampleCountOffset] = ticks[i];
            // create builds a sample holding the given values and it is marked running as a
            // decoded one would be. The filter then rewrites the count slot in place, and that
            // slot is read back as the time.
            LpmsSample sample = (LpmsSample) factory.create(values);
            sample.setRunning(true);
            filter.convert(sample);
            times[i] = sample.values[config.sampleCountOffset];
        }
        // The step from 1.03 to 0.0 is a counter restart; the filter must keep the 0.015 spacing
        // across it instead of jumping back by 1.03.
        assertEquals(0.015, times[6] - times[5], 1e-6);
        assertEquals(0.015, times[8] - times[7], 1e-6);
        assertEquals(0.015, times[9] - times[8], 1e-6);
    }

    @Test
    public void phoneAndBarometerLogLinesBecomeSamples() {
        TabSeparatedSensorLineParser phone = new TabSeparatedSensorLineParser(new SensorSample(), DataConsumer.NO_OP);
        // Time 1.25 s becomes timestamp 1250 ms; the fourth tab field, 9.8, is values[3].
        PlayEntry entry = phone.find("1.25\t0.1\t0.2\t9.8\t0\t0\t0.5\t20\t0\t-40\t90\t1\t2\t0");
        assertEquals(1250, entry.getTimestamp());
        assertEquals(9.8, ((SensorSample) entry.getPayload()).values[3], 0);
        // Too few fields and a comment line both yield null rather than an entry.
        assertEquals(null, phone.find("1.25\t0.1"));
        assertEquals(null, phone.find("# header"));

        // A barometer line has one field, the pressure, and its sample is marked running.
        PlayEntry baro = new TabSeparatedSensorLineParser(new BarometerSample(), DataConsumer.NO_OP).find("96512.5");
        assertEquals(96512.5, ((BarometerSample) baro.getPayload()).getPressure(), 0);
        assertTrue(((BarometerSample) baro.getPayload()).getRunning());
    }

    @Test
    public void microStrainContinuousReplyIsScaled() {
        // command byte 0x0C, 14 big-endian words, then the 16-bit sum of the command byte and words
        int[] words = new int[14];
        // Index 7 is acceleration x and index 10 angular rate x; the decoded values keep the word
        // indices.
        words[7] = 4681;   // acceleration x: about 1 g
        words[10] = 3277;  // angular rate x: about 1 rad/s
        words[13] = 500;   // timer ticks
        ByteBuffer b = ByteBuffer.allocate(31);
        b.put((byte) 0x0C);
        // The sum starts with the command byte; putShort keeps only its low 16 bits.
        int sum = 0x0C;
        for (int w : words) {
            b.putShort((short) w);
            sum += w;
        }
        b.putShort((short) sum);
        MicroStrainSample sample = new MicroStrainSample();
        sample.execute(null, in(b.array()));
        assertTrue(sample.getRunning());
        // Word 4681 must scale to 9.81 m/s² and 3277 to 1.0 rad/s; timer word 500 is getZ.
        assertEquals(9.81, sample.values[7], 1e-3);
        assertEquals(1.0, sample.values[10], 1e-3);
        assertEquals(500, sample.getZ(), 0);
    }
}
