package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ServerTestRunner and ClientTestRunner mains, each in its own JVM and folder, synchronise
 * their databases over TCP on this machine, in both directions.
 */
public class SyncRunnersTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static Process start(Class<?> main, File workDir, File log) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName())
                .directory(workDir).redirectErrorStream(true).redirectOutput(log).start();
    }

    @Test(timeout = 180000)
    public void eachSideReceivesTheOthersData() throws Exception {
        File serverDir = dir.newFolder("server");
        File clientDir = dir.newFolder("client");
        File serverLog = new File(serverDir, "out.txt");
        Process server = start(ServerTestRunner.class, serverDir, serverLog);
        try {
            // the server main prints "Stop Server" once its accept thread runs
            while (!new String(Files.readAllBytes(serverLog.toPath())).contains("Stop Server")) {
                assertTrue(server.isAlive());
                Thread.sleep(200);
            }
            Process client = start(ClientTestRunner.class, clientDir, new File(clientDir, "out.txt"));
            assertTrue(client.waitFor(120, TimeUnit.SECONDS));
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        } finally {
            server.destroyForcibly();
        }
        CadmsDB db = CadmsDB.open(new File(clientDir, "testDB").getAbsolutePath(), UUID.randomUUID());
        try {
            boolean found = false;
            for (Location location : db.loadAllLocations().getLocations()) {
                found |= "Haupt-Location am Server".equals(location.getLabel());
            }
            assertTrue(found);
            // the client's own pictures keep their labels next to the ones received
            assertEquals("label1 (TestTesttestTestTest)", db.getPictureInfo(1).getLabel());
        } finally {
            db.close();
            CadmsDB.clearCaches();
        }
        // the client's picture of its location without maps reaches the server
        db = CadmsDB.open(new File(serverDir, "testDB").getAbsolutePath(), UUID.randomUUID());
        try {
            boolean found = false;
            for (Location location : db.loadAllLocations().getLocations()) {
                for (PictureInfo picture : db.getPicturesOfLocation(location.getId(), true)) {
                    found |= "label3 (TestTesttestTestTest)".equals(picture.getLabel());
                }
            }
            assertTrue(found);
        } finally {
            db.close();
            CadmsDB.clearCaches();
        }
    }
}
