/*
 * Wires the application's services together at startup, publishes each through ApplicationState,
 * and shuts them down again. start creates the database first, because createDatabase also sets
 * the device id that the track listener below compares against. The forwarder listens to the
 * message registry and is handed this device's position track, and the forwarder and
 * NetworkManager are linked both ways. loadModel separately parses a building model and keeps
 * every globalized model on one shared local-to-global mapping.
 */
package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.LocalIdentifier;
import at.ixdavan.bauinf.forwarder.UpdateForwarder;
import at.ixdavan.bauinf.i14y.CoordinateSystem;
import at.ixdavan.bauinf.i14y.DocumentValidator;
import at.ixdavan.bauinf.io.CadmsFileFilter;
import at.ixdavan.bauinf.io.IpsParser;
import at.ixdavan.bauinf.message.MessageRegistry;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.LobsterTrackListener;
import at.ixdavan.bauinf.position.PositionSourceManager;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.PositionTrackRegistry;
import at.ixdavan.bauinf.position.TrackListener;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Assertions;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class ApplicationModel {

    private static final Logger logger = Logger.getLogger(ApplicationModel.class);

    public void start(final File databaseFile) {
        ApplicationState.setModel(this);
        final Configuration generalConfig = ConfigRegistry.getConfig("General");

        /* object that instantiates the databases */
        CadmsDB db = createDatabase(databaseFile);
        // A null database is published as well; the track-saving step below checks for it.
        ApplicationState.setDatabase(db);

        /* device that manages sensor connections */
        final SensorManager sensorManager = new SensorManager();
        ApplicationState.setSensorManager(sensorManager);

        /* object that maintains position tracks and supports listeners for position updates */
        final PositionTrackRegistry positionTrackRegistry = new PositionTrackRegistry();
        ApplicationState.setPositionProvider(positionTrackRegistry);

        final MessageRegistry registry = new MessageRegistry();
        ApplicationState.setMessageBus(registry);

        final UpdateForwarder forwarder = new UpdateForwarder();
        registry.addListener(forwarder);
        // The forwarder also serves as storage. It must be published before NetworkManager is
        // built, because that constructor is given ApplicationState.getStorage().
        ApplicationState.setStorage(forwarder);

        positionTrackRegistry.addListener(new TrackListener() {

            @Override
            public void onTrackAdded(final PositionTrack track) {
                // only the track of this device is forwarded
                if(track.getDeviceId().equals(ApplicationState.getDeviceId())) {
                    forwarder.replacePositionProvider(track, true);
                }
            }
        });

        // post to lobster
        if(generalConfig.getBoolean("lobster_http_post_active", false)) {
            final LobsterTrackListener lobster = new LobsterTrackListener();
            if(lobster.isConfigured()) {
                positionTrackRegistry.addListener(lobster);
                logger.info("activated lobster http position posting");
            } else {
                logger.error("could activate lobster http position posting due to erroneous configuration");
            }
        }

        final NetworkManager communication = new NetworkManager(ApplicationState.getStorage());
        // The link runs both ways: the network manager holds the storage, and the storage gets the
        // network manager as its distributor.
        ApplicationState.getStorage().setDistributor(communication);
        ApplicationState.setCommunication(communication);
        // startNetwork is called here only when network_autostart is true.
        if(generalConfig.getBoolean("network_autostart", false)) {
            communication.startNetwork();
        }
        final PositionSourceManager manager = new PositionSourceManager();
        ApplicationState.setPositionSource(manager);

        // Track saving needs both save_track_to_db and a database. The error below is logged
        // whenever the database is null, even when saving was not requested.
        if(generalConfig.getBoolean("save_track_to_db", false) && (ApplicationState.getDatabase() != null)) {
            // This is checked only with assertions enabled. is_draeger_system defaults to true, so
            // a configuration that lacks the key fails the assertion.
            assert !generalConfig.getBoolean("is_draeger_system", true);
            positionTrackRegistry.addListener(new TrackListener() {

                @Override
                public void onTrackAdded(final PositionTrack track) {
                    // Only active tracks are written.
                    if(track.isActive()) {
                        ApplicationState.getDatabase().saveTrackData(track, false);
                    }
                }
            });
        } else if(ApplicationState.getDatabase() == null) {
            logger.error("cannot save track, database is null");
        }

    }

    /**
     * With no file given, createDatabase builds the path from the configuration.
     */
    public void start() {
        start(null);
    }

    /**
     * Requires db_install_dir. Without an explicit file, the path is install dir plus db_file_name
     * (default "beltavio") plus ".h2.db", e.g. "beltavio.h2.db". Returns null if opening fails; the
     * device id is set even then.
     */
    public static CadmsDB createDatabase(File databaseFile) {
        final Configuration generalConfig = ConfigRegistry.getConfig("General");
        CadmsDB db = null;
        if(!generalConfig.hasProperty("db_install_dir")) {
            throw new IllegalStateException("Database path not defined in config file");
        }
        if(databaseFile == null) {
            if(!generalConfig.hasProperty("db_file_name")) {
                // The default is written into the configuration, so later reads of db_file_name
                // see it.
                generalConfig.setProperty("db_file_name", "beltavio");
            }
            String installPath = generalConfig.getProperty("db_install_dir", "");
            String dbName = generalConfig.getProperty("db_file_name", "") + ".h2.db";
            databaseFile = new File(installPath, dbName);
        }
        final LocalIdentifier id = new LocalIdentifier(generalConfig.getProperty("db_install_dir", ""));
        ApplicationState.setDeviceId(id.getUuid());
        try {
            db = CadmsDB.open(databaseFile, id.getUuid());
        } catch(Exception e) {
            logger.fatal("creating database failed", e);
        }
        return db;
    }

    /**
     * Each step has its own try block, so a failing or never-created component, such as a null
     * database, does not stop the later steps. The database connection is closed last.
     */
    public void shutdown() {
        try {
            ApplicationState.getPositionSource().shutdown();
        } catch(Exception e) {
            logger.error("while shutting down: ", e);
        }
        try {
            ApplicationState.getSensorManager().stopAllSensors();
        } catch(Exception e) {
            logger.error("while shutting down: ", e);
        }
        try {
            ApplicationState.getStorage().dispose();
        } catch(Exception e) {
            logger.error("while shutting down: ", e);
        }
        try {
            ApplicationState.getCommunication().resetPool();
        } catch(Exception e) {
            logger.error("while shutting down: ", e);
        }
        try {
            ApplicationState.getDatabase().closeConnection();
        } catch(Exception e) {
            logger.error("while shutting down: ", e);
        }
    }

    public static RegionNode loadModel(final InputStream stream, final File sourceFile, final boolean allowUnidentified)
            throws IOException, ParserConfigurationException, SAXException {
        // Exactly one of stream and sourceFile must be given; the check is an exclusive or of the
        // two null tests.
        Assertions.check((stream == null) != (sourceFile == null));
        // Files that CadmsFileFilter matches are rejected before any parsing.
        if((sourceFile != null) && new CadmsFileFilter().accept(sourceFile)) {
            throw new IllegalArgumentException("speedikon based file format not supported anymore");
        }
        final DocumentValidator i14yValidator = CoordinateSystem.createValidator();
        RegionNode region;
        if(sourceFile != null) {
            region = IpsParser.parse(sourceFile, i14yValidator);
        } else {
            region = IpsParser.parse(stream, i14yValidator);
        }
        // The first transforming model loaded sets the global mapping. Each later one is moved
        // onto that mapping, so all loaded models share one coordinate frame.
        if(region.isTransforming()) {
            if(ApplicationState.getLocalToGlobal() == null) {
                ApplicationState.setLocalToGlobal(region.getMapping());
            } else {
                region.changeMapping(ApplicationState.getLocalToGlobal());
            }
        } else if(!allowUnidentified) {
            throw new RuntimeException("model is not globalized");
        }
        return region;
    }
}
