/*
 * Turns batches of Android sensor samples into positions. The constructor builds an Integration by
 * reflection from the class named under "default_android_integration_class" in the "General"
 * config (default Integration2Body) and registers it as the application's sensor device. transform
 * copies each command's values into the shared samples buffer and feeds the buffer to the
 * integration until it reports a step. After that, the buffer is calibrated, processed, converted
 * and filtered into positions. If construction fails, the exception is logged and integration
 * stays null.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.Configuration;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AndroidDataTransform extends PositionTransformer {

    private static final String DEFAULT_INTEGRATION_CLASS = "at.ixdavan.bauinf.sensor.android.Integration2Body";
    private static final Logger LOG = Logger.getLogger(AndroidDataTransform.class);

    private PositionFilter positioner = PositionFilter.fromConfig();
    private final ArrayList<double[]> samples = new ArrayList<double[]>();
    private Integration integration;


    public AndroidDataTransform(final SensorSource sensorSource) {
        super(sensorSource);
        final String sensorType = sensorSource.getInfo().type.toString();
        final String integrationClass = ConfigRegistry.getConfig("General").getProperty("default_android_integration_class", DEFAULT_INTEGRATION_CLASS );
        try {
            // The configuration is loaded by sensor type and the class's simple name, for example
            // "Integration2Body" for the default.
            final Configuration conf = loadProperties( sensorType, integrationClass.substring(integrationClass.lastIndexOf('.')+1 ) );
            // The named class must implement Integration and have a public constructor taking a
            // Configuration; any failure is caught below.
            this.integration = (Integration) Class.forName( integrationClass ).getConstructor( Configuration.class ).newInstance(conf);
            ApplicationState.setSensorDevice( this.integration );
            LOG.trace( "changed integration version to: " + integrationClass );
        } catch ( Exception ex ) {
            LOG.error( "could not set integration version: " + integrationClass, ex );
        }
        LOG.debug( "created new AndroidDataTransform instance" );
    }

    @Override
    public String getName() {
        return getId();
    }

    @Override
    public String getId() {
        return "Android: " + integration.getClass().getSimpleName();
    }

    private List<RawPosition> integrate(final ArrayList<double[]> samples) {
        LOG.trace( "start integrating " + samples.size() + " samples" );
        final ArrayList<double[]> measurements = this.integration.getDetector().calibrate(samples);
        final List states = this.integration.process(measurements);
        final List<RawPosition> positions = toRawPositions( states );
        return this.positioner.filter(positions);
    }

    @Override
    protected List<RawPosition> transform(final SensorCommand[] commands) {
        LOG.trace("enter computePositionsFromSensorData");
        for(final SensorCommand command : commands){
            // Every command must be a SensorSample, or the cast throws. Values are copied before
            // clearValues nulls the sample's array.
            final double[] data = extractValues( (SensorSample) command );
            ((SensorSample) command).clearValues();
            this.samples.add( data );
        }
        List<RawPosition> poss = new ArrayList<RawPosition>();
        // Until a step is detected, the whole buffer is handed to feed.
        if(!integration.hasStep() && !samples.isEmpty()) {
            // The first buffered sample's field 0 is read before feeding, to timestamp the start
            // position.
            final double time = samples.get( 0 )[0];
            integration.feed( samples );
            if ( integration.hasStep() ) {
                // On the call that first detects a step, a zero position marks the start at that
                // time.
                poss.add(new RawPosition(time, 0.0, 0.0, 0.0 ));
            }
        }
        // This can run in the same call right after feed detected the step, so new samples are
        // integrated at once.
        if(integration.hasStep() && samples.size() > 0) {
            final List<RawPosition> integrated = integrate( samples );
            // keep the start position in front of the integrated positions
            if ( poss.isEmpty() ) {
                poss = integrated;
            } else {
                poss.addAll( integrated );
            }
            // The filter may drop all positions, leaving an empty result.
            if ( poss.isEmpty() ) {
                LOG.debug( "movement to small, no new position available" );
            }
        }
        LOG.trace("leave computePositionsFromSensorData");
        return poss;
    }

    /**
     * Returns a separate copy, so clearing or replacing the sample's array leaves the buffered
     * data intact; the sample must still hold values.
     */
    public static final double[] extractValues(final SensorSample sample) {
        final double[] copy = new double[sample.values.length];
        System.arraycopy( sample.values, 0, copy, 0, copy.length);
        return copy;
    }


    @Override
    public boolean isAvailable() {
    	// Reports availability only once the integration has found its step.
    	return this.integration.hasStep();
    }
}
