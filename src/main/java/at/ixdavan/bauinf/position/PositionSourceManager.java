/*
 * Creates, registers and runs sensor-specific position providers. Each create method builds the
 * matching transform and registers it through addProvider, which also dispatches it to the
 * PositionHandlers via a TrackEventDispatcher. The transform then runs on its own daemon thread.
 * createProviders picks the create method from each sensor's type. Providers are held in a
 * synchronized Vector, and shutdown stops all of them before emptying both lists.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.android.AndroidDataTransform;
import at.ixdavan.bauinf.sensor.drm.HoneywellDrm4000Sensor;
import at.ixdavan.bauinf.sensor.lpms.LpmsBaseIntegration;
import at.ixdavan.bauinf.sensor.lpms.LpmsDataTransform;
import at.ixdavan.bauinf.sensor.memsense.MemsenseWirelessImuTransform;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2PositionProvider;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainDataTransform;
import at.ixdavan.bauinf.sensor.nmea.NmeaLocator;
import at.ixdavan.bauinf.sensor.pressure.BarometerSensor;
import at.ixdavan.bauinf.sensor.ublox.UbloxPositionConverter;
import at.ixdavan.bauinf.sensor.xsens.Integration;
import at.ixdavan.bauinf.sensor.xsens.XsensDataTransform;
import at.ixdavan.bauinf.sensor.yei.YeiBaseIntegration;
import at.ixdavan.bauinf.sensor.yei.YeiDataTransform;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.ObserverList;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PositionSourceManager
{
    private static final Logger
            LOGGER = Logger.getLogger(PositionSourceManager.class);

    /**
     * Handlers told about each newly added provider; their dispatcher is given a back reference to
     * this manager.
     */
    private final ObserverList<PositionHandler> listeners;

    /**
     * Registered providers in insertion order; the same provider may be listed twice.
     */
    private final Vector<PositionProvider> providers;

    public PositionSourceManager()
    {
        final TrackEventDispatcher internal = new TrackEventDispatcher(this);
        listeners = new ObserverList<PositionHandler>(internal);
        providers = new Vector<PositionProvider>();
    }

    public void addProvider(final PositionProvider provider)
    {
        providers.add(provider);
        // Handlers added later are not told about providers registered before them, since
        // notification happens only here.
        listeners.dispatch(provider);
    }

    /**
     * Only unlists the first equal entry; the provider is neither stopped nor announced to
     * handlers. Returns false if it was not listed.
     */
    public boolean removeProvider(final PositionProvider provider)
    {
        return providers.remove(provider);
    }

    public List<PositionProvider> getProviders()
    {
        // A copy, so callers can iterate while providers are added or removed.
        return new ArrayList<PositionProvider>(providers);
    }

    /**
     * Stops every provider but keeps them listed; shutdown also clears the lists.
     */
    public void stopAll()
    {
        // Iterates a snapshot, so a stop that adds or removes providers cannot disturb the loop.
        for (final PositionProvider provider : getProviders())
        {
            provider.stop();
        }
    }


    /**
     * Stops first, then forgets providers and handlers. Providers added afterwards notify nobody
     * until handlers are added again.
     */
    public void shutdown()
    {
        stopAll();
        providers.clear();
        listeners.clear();
    }

    public boolean addListener(final PositionHandler listener)
    {
        return listeners.add(listener);
    }

    public boolean removeListener(final PositionHandler listener)
    {
        return this.listeners.remove(listener);
    }


    /**
     * The integration may be null, as createProvider passes it.
     */
    public PositionProvider createXsensProvider(
            final SensorSource sensor,
            final Integration integration)
    {
        // Checked only with assertions enabled; otherwise a sensor of any type is accepted.
        assert (sensor.getInfo().type == SensorType.XSENS_MTG
                || sensor.getInfo().type == SensorType.XSENS_MTI
                || sensor.getInfo().type == SensorType.XSENS_MTW
                || sensor.getInfo().type == SensorType.XSENS_MTI300);
        final XsensDataTransform transform =
                new XsensDataTransform(sensor, integration);
        // Registered before its thread starts, so it is listed before its run method begins.
        addProvider(transform);
        // startThread takes a Runnable, so every transform type created here must implement it.
        startThread(transform);
        return transform;
    }


    /**
     * Creates an LPMS provider for the given sensor and base integration,
     * registers it and starts its thread.
     *
     * @param sensor      LPMS sensor source
     * @param integration base integration, may be null
     * @return the created provider
     */
    public PositionProvider createLpmsProvider(
            final SensorSource sensor,
            final LpmsBaseIntegration integration)
    {
        assert (sensor.getInfo().type == SensorType.LPMS_B_BT);
        final LpmsDataTransform transform =
                new LpmsDataTransform(sensor, integration);
        addProvider(transform);
        startThread(transform);
        return transform;
    }


    /**
     * Creates a YEI provider for the given sensor and base integration,
     * registers it and starts its thread.
     *
     * @param sensor      YEI sensor source
     * @param integration base integration, may be null
     * @return the created provider
     */
    public PositionProvider createYeiProvider(
            final SensorSource sensor,
            final YeiBaseIntegration integration)
    {
        assert (sensor.getInfo().type == SensorType.YEI_3SPACE_BT);
        final YeiDataTransform transform =
                new YeiDataTransform(sensor, integration);
        addProvider(transform);
        startThread(transform);
        return transform;
    }

    public PositionProvider createDrm4000Provider(
            final SensorSource source)
    {
        assert (source.getInfo().type == SensorType.DRM4000);

        // The sensor object built from the source is both the provider and the thread body.
        final HoneywellDrm4000Sensor sensor
                = new HoneywellDrm4000Sensor(source);

        addProvider(sensor);
        startThread(sensor);
        return sensor;
    }


    /**
     * No type assertion here; createProvider uses this for three GPS sensor types.
     */
    public PositionProvider createGpsProvider(final SensorSource source)
    {
        final NmeaLocator locator = new NmeaLocator(source);
        addProvider(locator);
        startThread(locator);
        return locator;
    }

    public PositionProvider createUbloxProvider(final SensorSource source)
    {
        assert (source.getInfo().type == SensorType.UBLOX_MAX7);
        final UbloxPositionConverter transform
                = new UbloxPositionConverter(source);
        addProvider(transform);
        startThread(transform);
        return transform;
    }


    /**
     * No type assertion; any source is wrapped as a barometer.
     */
    public PositionProvider createBarometerProvider(final SensorSource source)
    {
        final BarometerSensor barometer
                = new BarometerSensor(source);
        addProvider(barometer);
        startThread(barometer);
        return barometer;
    }


    /**
     * Same steps as createYeiProvider; createProvider calls this one for YEI sensors.
     */
    public PositionProvider createYeiSensorProvider(
            final SensorSource sensor,
            final YeiBaseIntegration integration)
    {
        assert (sensor.getInfo().type == SensorType.YEI_3SPACE_BT);
        final YeiDataTransform transform =
                new YeiDataTransform(sensor, integration);
        addProvider(transform);
        startThread(transform);
        return transform;
    }

    public PositionProvider createMemsenseProvider(
            final SensorSource sensor)
    {
        assert (sensor.getInfo().type == SensorType.MEMSENSE);
        final MemsenseWirelessImuTransform transform =
                new MemsenseWirelessImuTransform(sensor);

        addProvider(transform);
        startThread(transform);
        return transform;
    }

    public PositionProvider createMemsenseW2Provider(
            final SensorSource sensor)
    {
        assert (sensor.getInfo().type == SensorType.MEMSENSE_W2);
        final MemsenseW2PositionProvider transform
                = new MemsenseW2PositionProvider(sensor);

        addProvider(transform);
        startThread(transform);
        return transform;
    }


    public PositionProvider createAndroidProvider(final SensorSource sensor)
    {
        assert (sensor.getInfo().type == SensorType.ANDROID);
        final AndroidDataTransform providerImpl
                = new AndroidDataTransform(sensor);

        addProvider(providerImpl);
        startThread(providerImpl);
        return providerImpl;
    }


    public PositionProvider createMicrostrainProvider(
            final SensorSource sensor)
    {
        assert (sensor.getInfo().type == SensorType.MICROSTRAIN);
        final MicroStrainDataTransform transform
                = new MicroStrainDataTransform(sensor);
        addProvider(transform);
        startThread(transform);
        return transform;
    }

    /**
     * Returns providers in argument order, one entry per sensor, with null for unknown types;
     * passing no sensors gives an empty list. Example: a barometer and an unknown sensor give a
     * list holding the barometer provider, then null.
     */
    public List<PositionProvider> createProviders(
            final SensorSource... sensors)
    {
        final List<PositionProvider> result
                = new ArrayList<PositionProvider>();
        for (final SensorSource sensor : sensors)
        {
            // A null sensor element fails with a NullPointerException inside createProvider.
            result.add(createProvider(sensor));
        }
        return result;
    }

    // returns null for unknown sensor types
    private PositionProvider createProvider(
            final SensorSource sensor)
    {
        PositionProvider provider = null;
        // A null sensor type makes this enum switch throw a NullPointerException.
        switch (sensor.getInfo().type)
        {
            case MICROSTRAIN:
                provider = createMicrostrainProvider(sensor);
                break;
            case XSENS_MTG:
            case XSENS_MTI:
            case XSENS_MTI300:
            case XSENS_MTW:
                // Generic creation passes no integration for Xsens, YEI and LPMS sensors.
                provider = createXsensProvider(sensor, null);
                break;
            case YEI_3SPACE_BT:
                provider = createYeiSensorProvider(sensor, null);
                break;
            case LPMS_B_BT:
                provider = createLpmsProvider(sensor, null);
                break;
            case ANDROID:
                provider = createAndroidProvider(sensor);
                break;
            case BAROMETER:
                provider = createBarometerProvider(sensor);
                break;
            case GT750GPS:
            case VILIV_GPS:
            case EKING_MI15_GPS:
                provider = createGpsProvider(sensor);
                break;
            case MEMSENSE:
                provider = createMemsenseProvider(sensor);
                break;
            case MEMSENSE_W2:
                provider = createMemsenseW2Provider(sensor);
                break;
            case UBLOX_MAX7:
                provider = createUbloxProvider(sensor);
                break;
            case DRM4000:
                provider = createDrm4000Provider(sensor);
                break;
            // Unknown types are only logged; nothing is registered or started.
            default:
                LOGGER.error("unknown sensor: " + sensor.getInfo().type);
                break;
        }
        return provider;
    }


    /**
     * Each provider gets its own new thread.
     */
    private static void startThread(final Runnable runnable)
    {
        // All these threads share one name, so thread dumps cannot tell them apart by name.
        final Thread thread = new Thread(runnable, "Data Transformation Thread");
        // Daemon threads do not keep the JVM alive after the last non-daemon thread ends.
        thread.setDaemon(true);
        thread.start();
    }
}
