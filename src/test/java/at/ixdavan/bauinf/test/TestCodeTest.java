/*
 * Checks how TestCode recognises and parses scanned code strings: location, direction, web URL and
 * FTP download descriptions, with their port, password and coordinates. It also checks that main
 * prints the regex groups of its FTP sample.
 */
package at.ixdavan.bauinf.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestCodeTest {

    @Test
    public void mainPrintsTheFtpGroups() {
        // System.out is swapped for a buffer and restored in finally, so later tests print
        // normally even if main throws; autoflush sends every println to the buffer.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            TestCode.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String printed = out.toString();
        // Each printed line is "Group n:" followed by that group's text; groups 1, 2, 5 and 8 are
        // checked.
        assertTrue(printed.contains("Group 1:ftp://192.168.1.19"));
        assertTrue(printed.contains("Group 2:21"));
        assertTrue(printed.contains("Group 5:1 Gosau .h2.db"));
        assertTrue(printed.contains("Group 8:PASSWORD"));
    }

    @Test
    public void recognisesEachCodeType() {
        assertEquals(CodeType.LOCATION, TestCode.getCodeType("geo:48.2,16.37?q=b1"));
        assertEquals(CodeType.DIRECTION, TestCode.getCodeType("dir:48.2,16.37,3;48.3,16.38?q=b1"));
        assertTrue(TestCode.isWebUrl("https://example.org/plan"));
        // An FTP description with no pass field: the port comes from port=, and the password is
        // null.
        String ftp = "db: server=ftp://127.0.0.1, port=2121, file=a.h2.db, user=me";
        assertTrue(TestCode.isFtpDownload(ftp));
        assertEquals(2121, TestCode.getFtpPort(ftp));
        assertNull(TestCode.getFtpPass(ftp));
        // Text with no known prefix has no code type.
        assertNull(TestCode.getCodeType("hello"));

        // A direction string holds two points as lat,lon[,alt] separated by ';'. parseLocation
        // reads the first point with altitude 3, and parseDirection reads the second.
        UtmCoordinate start = TestCode.parseLocation("dir:48.2,16.37,3;48.3,16.38?q=b1");
        UtmCoordinate end = TestCode.parseDirection("dir:48.2,16.37,3;48.3,16.38?q=b1");
        assertEquals(48.2, start.getLatitude(), 1e-9);
        assertEquals(3.0, start.getAltitude(), 0);
        assertEquals(16.38, end.getLongitude(), 1e-9);
    }
}
