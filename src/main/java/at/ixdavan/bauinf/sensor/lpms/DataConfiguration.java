/*
 * Describes which DataElement kinds a sample holds and where each kind's values lie in the flat
 * value array. The main constructor instantiates the element classes and sorts them twice, once by
 * priority and once by sample order. It then walks the sample order to give each element an offset
 * and to sum the sample size; kinds that are absent get offset -1. A bit mask of element type
 * ordinals drives equals and hashCode and lets a configuration be rebuilt from an int. Static
 * setup builds the full and minimal configurations, and fromSettings builds one from a
 * comma-separated class list in the General config.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.lpms.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.lpms.data.DataElement;
import at.ixdavan.bauinf.sensor.lpms.data.GPS;
import at.ixdavan.bauinf.sensor.lpms.data.Position;
import at.ixdavan.bauinf.sensor.lpms.data.Pressure;
import at.ixdavan.bauinf.sensor.lpms.data.Quaternion;
import at.ixdavan.bauinf.sensor.lpms.data.SampleCount;
import at.ixdavan.bauinf.sensor.lpms.data.Status;
import at.ixdavan.bauinf.sensor.lpms.data.Temperature;
import at.ixdavan.bauinf.sensor.lpms.data.Velocity;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DataConfiguration {

    public static final int DEFAULT_RATE = 100;

    public static final String DEFAULT_CONFIG_KEY = "lpms_data_config";

    private static final Logger log = Logger.getLogger(DataConfiguration.class);

    /**
     * Number of values in a sample holding all nine element kinds, taken from the full
     * configuration built in the static block.
     */
    public static final int FULL_SAMPLE_SIZE;
    /**
     * Prefix that parseElementList puts before each listed simple class name.
     */
    private static final String DATA_PACKAGE = "at.ixdavan.bauinf.sensor.lpms.data";

    /**
     * Holds only AccGyroMag, Quaternion, SampleCount and Pressure.
     */
    public static final DataConfiguration MINIMAL_CONFIG;
    static {
        ArrayList<Class<? extends DataElement>> fullConfig = new ArrayList<Class<? extends DataElement>>();

        fullConfig.add(AccGyroMag.class);
        fullConfig.add(GPS.class);
        fullConfig.add(Position.class);
        fullConfig.add(Quaternion.class);
        fullConfig.add(SampleCount.class);
        fullConfig.add(Status.class);
        fullConfig.add(Temperature.class);
        fullConfig.add(Velocity.class);
        fullConfig.add(Pressure.class);

        // Built only so its sampleSize can be read; the full configuration object itself is not
        // kept.
        DataConfiguration config = new DataConfiguration(fullConfig);
        FULL_SAMPLE_SIZE = config.sampleSize;

        ArrayList<Class<? extends DataElement>> minConfig = new ArrayList<Class<? extends DataElement>>();
        minConfig.add(AccGyroMag.class);
        minConfig.add(Quaternion.class);
        minConfig.add(SampleCount.class);
        minConfig.add(Pressure.class);

        MINIMAL_CONFIG = new DataConfiguration(minConfig);
    }

    /**
     * Element instances in PriorityOrderComparator order, wrapped as unmodifiable.
     */
    public final List<DataElement> sortedElements;
    /**
     * The same instances in SampleOrderComparator order, which is the order of values inside one
     * sample; every offset below follows this list.
     */
    public final List<DataElement> serializedElements;

    /**
     * Sum of getValueCount over all elements, which is the length of one sample.
     */
    public final int sampleSize;
    /**
     * Each offset is the index of that kind's first value within a sample, or -1 when the kind is
     * not configured.
     */
    public final int accGyroMagOffset;
    public final int gpsOffset;
    public final int positionOffset;
    public final int quaternionOffset;
    public final int sampleCountOffset;
    public final int statusOffset;
    public final int temperatureOffset;
    public final int velocityOffset;
    public final int pressureOffset;

    /**
     * Bit i is set when an element whose type ordinal is i is present; equals and hashCode look
     * only at this value.
     */
    public final int typeMask;


    /**
     * Bits that match no Type ordinal are ignored.
     */
    public DataConfiguration(int typeMask) {
        this(classesFromMask(typeMask));
    }

    /**
     * Builds fresh instances from the element classes of old and recomputes all offsets.
     */
    public DataConfiguration(DataConfiguration old) {
        this(classesOf(old.sortedElements));
    }

    public DataConfiguration(Class<? extends DataElement>... classes) {
        this(Arrays.asList(classes));
    }


    public DataConfiguration(Collection<Class<? extends DataElement>> elementClasses) {
        int offset;
        // instantiate logs a failure and stops at it, so the lists can hold fewer elements than
        // the classes passed in.
        List<DataElement> instances = instantiate(elementClasses);
        Collections.sort(instances, new PriorityOrderComparator());
        sortedElements = Collections.unmodifiableList(instances);

        // Sorting a separate copy keeps sortedElements in priority order.
        instances = new ArrayList<DataElement>(sortedElements);
        Collections.sort(instances, new SampleOrderComparator());
        serializedElements = Collections.unmodifiableList(instances);

        Map<Class<? extends DataElement>, Integer> offsetMap = new HashMap<Class<? extends DataElement>, Integer>();
        offset = 0;
        // Each element starts where the previous one ended. For example, with value counts 1, 1
        // and 9, the offsets are 0, 1 and 2, and a fourth element starts at 11.
        for (DataElement element : serializedElements) {
            // A class given twice adds both of its elements to sampleSize, but the map keeps only
            // the later offset.
            offsetMap.put(element.getClass(), offset);
            offset += element.getValueCount();
        }
        sampleSize = offset;

        Integer o = offsetMap.get(AccGyroMag.class);
        accGyroMagOffset = o == null ? -1 : o.intValue();
        o = offsetMap.get(GPS.class);
        gpsOffset = o == null ? -1 : o.intValue();
        o = offsetMap.get(Position.class);
        positionOffset = o == null ? -1 : o.intValue();
        o = offsetMap.get(Quaternion.class);
        quaternionOffset = o == null ? -1 : o.intValue();
        o = offsetMap.get(SampleCount.class);
        sampleCountOffset = o == null ? -1 : o.intValue();
        o = offsetMap.get(Status.class);
        statusOffset = o == null ? -1 : o.intValue();
        o = offsetMap.get(Temperature.class);
        temperatureOffset = o == null ? -1 : o.intValue();
        o = offsetMap.get(Velocity.class);
        velocityOffset = o == null ? -1 : o.intValue();
        o = offsetMap.get(Pressure.class);
        pressureOffset = (o != null) ? o.intValue() : -1;

        // An element with zero or fewer values rejects the whole configuration, even though the
        // offsets are already computed; the message lists the elements through toString.
        for (DataElement element : sortedElements) {
            if (element.getValueCount() <= 0) {
                throw new RuntimeException(
                        "Unable to perform any sample file IO with the current data configuration. "
                                + element.getSimpleName() + " does not provide appropriate information. " + toString()
                );
            }
        }

        // The mask is computed from the classes passed in, which are instantiated again for this,
        // not from sortedElements.
        typeMask = computeTypeMask(elementClasses);
    }

    /**
     * parseElementList resolves the names, and any name that fails is logged there.
     */
    public static DataConfiguration fromSettings() {
        String listString = ConfigRegistry.getConfig("General").getProperty(DEFAULT_CONFIG_KEY, "");
        Set<Class<? extends DataElement>> elementClasses = parseElementList(listString);
        return new DataConfiguration(elementClasses);
    }

    /**
     * Sums value counts in the same way the constructor computes sampleSize.
     */
    public static int sizeOf(Collection<? extends DataElement> elements) {
        int sum = 0;
        for (DataElement e : elements) {
            sum += e.getValueCount();
        }
        return sum;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Data Configuration: ");
        for (DataElement e : serializedElements) {
            result.append(e.getSimpleName()).append(", ");
        }
        // Removes the trailing ", "; when there are no elements it removes the ": " of the prefix
        // instead.
        result.delete(result.length() - 2, result.length());
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on which types are present, not on the order of the source
        // collection.
        return (o instanceof DataConfiguration) && ((DataConfiguration) o).typeMask == this.typeMask;
    }

    @Override
    public int hashCode() {
        return typeMask;
    }

    /**
     * Each element adds 1 shifted left by its type ordinal; ordinals 0 and 3 give 1 + 8 = 9.
     * Because the bits are added, a type listed twice carries into the next bit. The assert runs
     * only when assertions are enabled.
     */
    private static int computeTypeMask(Collection<Class<? extends DataElement>> classes) {
        int result = 0;

        List<DataElement> instances = instantiate(classes);
        for (DataElement i : instances) {
            int o = i.getType().ordinal();
            assert (o >= 0 && o <= 31);
            result += 1 << o;
        }

        return result;
    }

    private static Collection<Class<? extends DataElement>> classesFromMask(int mask) {
        Collection<Class<? extends DataElement>> result = new ArrayList<Class<? extends DataElement>>();

        // The result follows Type declaration order, and the constructor re-sorts it.
        for (DataElement.Type type : DataElement.Type.values()) {
            int mappedValue = 1 << type.ordinal();
            if ((mappedValue & mask) != 0) {
                result.add(type.getElementClass());
            }
        }

        return result;
    }

    private static Collection<Class<? extends DataElement>> classesOf(Collection<DataElement> elementList) {
        Collection<Class<? extends DataElement>> result = new ArrayList<Class<? extends DataElement>>();
        for (DataElement e : elementList) {
            result.add(e.getClass());
        }
        return result;
    }

    /**
     * Each name is trimmed and prefixed with the data package. The first name that fails to
     * resolve is logged and ends parsing, so only the names before it are returned. The result is
     * a set, so repeated names collapse. The cast is unchecked, so a class outside the DataElement
     * hierarchy is not rejected here.
     */
    public static Set<Class<? extends DataElement>> parseElementList(String list) {
        Set<Class<? extends DataElement>> result = new HashSet<Class<? extends DataElement>>();
        String[] elements = list.split(",");
        try {
            for (String e : elements) {
                result.add((Class<? extends DataElement>) Class.forName(DATA_PACKAGE + "." + e.trim()));
            }
        } catch (ClassNotFoundException e) {
            log.error("Could not configure data configuration", e);
        }
        return result;
    }

    /**
     * Uses each class's no-argument constructor; the first failure is logged and ends the loop,
     * returning the instances made so far.
     */
    private static List<DataElement> instantiate(Collection<Class<? extends DataElement>> classes) {
        List<DataElement> instances = new ArrayList<DataElement>();
        try {
            for (Class<? extends DataElement> c : classes) {
                instances.add(c.newInstance());
            }
        } catch (Exception e) {
            log.error("Could not create new element instance", e);
        }
        return instances;
    }
}
