/*
 * Drives VibroTac against a fake belt that captures every byte a command writes and feeds those
 * bytes back as the belt's answer. The fake can instead answer with garbage. The test checks the
 * exact command text, that null arguments reuse the previous values, and that a command without a
 * matching echo is refused and leaves the stored command unchanged.
 */
package at.ixdavan.bauinf.io.vibroTac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorDataFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class VibroTacTest {

    /** A belt on a byte stream that echoes what it receives, or answers garbage. */
    private static class Belt implements SensorDataFilter {
        /**
         * Collects the bytes of every command across calls, so the test can compare the whole
         * sequence at the end.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * When false, every byte read back is replaced by 'x'. The command then sees an answer
         * that differs from what it sent.
         */
        boolean echo = true;

        @Override
        public void reset() {
        }

        @Override
        public boolean accept(SensorCommand command) {
            int before = written.size();
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            // The stream wraps an empty array only to reuse ByteArrayInputStream. Its read() is
            // overridden to serve the bytes the command has written to sent so far, using the
            // inherited pos field, which starts at 0.
            command.execute(sent, new ByteArrayInputStream(new byte[0]) {
                @Override
                public synchronized int read() {
                    byte[] out = sent.toByteArray();
                    // Returns end of stream once every byte written so far has been read back.
                    if (pos >= out.length) {
                        return -1;
                    }
                    byte b = out[pos++];
                    return echo ? b : 'x';
                }
            });
            written.write(sent.toByteArray(), 0, sent.size());
            // A command counts as accepted only if it reports itself running and wrote at least
            // one byte in this call. The byte count is compared with its value from before the
            // call.
            return command.getRunning() && written.size() > before;
        }
    }

    @Test
    public void commandsAreWrittenAndAcknowledged() {
        Belt belt = new Belt();
        VibroTac vibroTac = new VibroTac(belt);
        assertTrue(vibroTac.sendCommand(VibroTac.Direction.RIGHT, 10, 5, 50));
        assertTrue(vibroTac.sendCommand(VibroTac.Direction.LEFT, null, null, null));
        // The arguments 10, 5 and 50 appear as S10, P05 and I050 after the direction flags L0R1.
        // The second command passes nulls yet repeats P05S10I050 with L1R0, so null means the
        // previous value is kept.
        assertEquals("L0R1P05S10I050L1R0P05S10I050", belt.written.toString());

        belt.echo = false;
        assertFalse(vibroTac.sendCommand(VibroTac.Direction.STRAIGHT_AHEAD, null, null, 7));
        // The refused command carried intensity 7, but the stored command still has 50, so a
        // failed send does not replace it.
        assertEquals(50, vibroTac.getCommand().getIntensity());
    }
}
