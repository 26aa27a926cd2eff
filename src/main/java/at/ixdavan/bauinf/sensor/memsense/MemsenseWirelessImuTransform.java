/*
 * Turns batches of Memsense IMU commands into filtered positions. The constructor loads an
 * integration class named in the "General" configuration by reflection. Each transform call
 * appends the commands' data arrays to one growing sample list. That list goes to the integration
 * until it reports initialized, after which it is integrated and passed through a PositionFilter.
 * The list is kept between calls and handed over by reference.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MemsenseWirelessImuTransform extends PositionTransformer {

    private final static Logger LOG = Logger.getLogger(MemsenseWirelessImuTransform.class);
    private PositionFilter filter = PositionFilter.fromConfig();
    private final ArrayList<double[]> samples = new ArrayList<double[]>();
    private MemsenseBaseIntegration integration;

    public MemsenseWirelessImuTransform(SensorSource src) {
        super(src);
        String device = src.getInfo().type.toString();
        Configuration config = ConfigRegistry.getConfig("General");
        // The simple class name after the last dot selects the device-specific properties; for
        // example, the default gives MemsenseIntegration4GpsImuKalman.
        String integrationName = config.getProperty("default_memsense_integration_class", "at.ixdavan.bauinf.sensor.memsense.MemsenseIntegration4GpsImuKalman");
        final String integrationVersion = integrationName.substring(integrationName.lastIndexOf('.') + 1);
        try {
            final Configuration localConfig = loadProperties(device, integrationVersion);
            // The class needs a public constructor taking a Configuration. Any failure is only
            // logged, and integration then stays null.
            integration = (MemsenseBaseIntegration) Class.forName(integrationName).getConstructor(Configuration.class).newInstance(localConfig);
            ApplicationState.setSensorDevice(integration);
            LOG.trace("changed integration version to: " + integrationName);
        } catch (Exception e) {
            LOG.error("could not set integration version: " + integrationName, e);
        }

        LOG.debug("created new MemsSenseWirelessIMUDataTransform instance");
    }

    private List<RawPosition> integrate(ArrayList<double[]> samples) {
        LOG.trace("start integrating " + samples.size() + " samples");
        // The integration receives null as its first argument, and its positions are passed
        // through the configured filter before being returned.
        final ArrayList<RawPosition> buffer = integration.computePositions(null, samples);
        final List<RawPosition> finalPositions = filter.filter(buffer);
        return finalPositions;
    }

    @Override
    protected List<RawPosition> transform(SensorCommand[] commands) {
        LOG.trace("enter computePositionsFromSensorData");

        for (int length = commands.length, i = 0; i < length; i++) {
            MemSenseWirelessIMUCmd command = (MemSenseWirelessIMUCmd) commands[i];
            // Data arrays are stored by reference, so later changes to a command's data show up in
            // the list.
            samples.add(command.data);
        }

        // While not initialized, the integration gets the same list object; if that makes it
        // initialized, integration runs on the list in the same call.
        if (!integration.isInitialized()) {
            integration.setSamples(this.samples);
        }

        List<RawPosition> finalPositions = new ArrayList<RawPosition>();
        if (integration.isInitialized() && samples.size() > 0) {
            finalPositions = integrate(this.samples);
            if (finalPositions.isEmpty()) {
                LOG.debug("movement to small, no new position available");
            }
        } else {
            LOG.debug("not yet initialized or no samples left after initialization");
        }

        LOG.trace("leave computePositionsFromSensorData");
        return finalPositions;

    }

    @Override
    public String getName() {
        return getId();
    }

    @Override
    public String getId() {
        // The fixed identifier also serves as the display name via getName.
        return "MemSense BT IMU";
    }

    @Override
    public boolean isAvailable() {
        // Availability follows the integration's readiness, so the transform reports available
        // only once setSamples has made the integration initialized.
        return integration.isInitialized();
    }
}
