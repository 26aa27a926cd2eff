/*
 * Describes the layout of one sensor sample as a set of DataElement types. The constructor creates
 * one element per class and sorts them into a canonical order and into file order. It then walks
 * the file order to give each type its offset and the sample its total size. A bit mask with one
 * bit per type ordinal identifies the layout, and equals and hashCode use only that mask. Static
 * setup builds the full and sample-file layouts, and loadDefault reads the class list from the
 * General configuration.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.yei.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.yei.data.DataElement;
import at.ixdavan.bauinf.sensor.yei.data.GPS;
import at.ixdavan.bauinf.sensor.yei.data.Position;
import at.ixdavan.bauinf.sensor.yei.data.Pressure;
import at.ixdavan.bauinf.sensor.yei.data.Quaternion;
import at.ixdavan.bauinf.sensor.yei.data.SampleCount;
import at.ixdavan.bauinf.sensor.yei.data.Status;
import at.ixdavan.bauinf.sensor.yei.data.Temperature;
import at.ixdavan.bauinf.sensor.yei.data.Velocity;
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

public class DataConfig {

    public static final int DEFAULT_CAPACITY = 100;
    private static final Logger LOGGER = Logger.getLogger(DataConfig.class);
    private static final String DATA_PACKAGE = "at.ixdavan.bauinf.sensor.yei.data";
    public static final String CONFIG_KEY = "yei_data_config";
    /**
     * Total size of the layout that holds all nine element types, not the size of the sample file
     * layout.
     */
    public static final int DEFAULT_SAMPLE_SIZE;
    public static final DataConfig SAMPLE_FILE_CONFIG;
    /**
     * Flag mask of the sample file layout.
     */
    public static final int DEFAULT_CONFIG;
    /**
     * Flag mask of the layout the sensor streams: the sample file layout, so that its logs replay.
     */
    public static final int MINIMAL_CONFIG;

    static {
        // The full nine-element layout is built only to read its size. SAMPLE_FILE_CONFIG and both
        // masks come from the sample file layout below.
        List<Class<? extends DataElement>> defaultClasses = new ArrayList<>();
        defaultClasses.add(AccGyroMag.class);
        defaultClasses.add(GPS.class);
        defaultClasses.add(Position.class);
        defaultClasses.add(Quaternion.class);
        defaultClasses.add(SampleCount.class);
        defaultClasses.add(Status.class);
        defaultClasses.add(Temperature.class);
        defaultClasses.add(Velocity.class);
        defaultClasses.add(Pressure.class);
        DataConfig defaultConfig = new DataConfig(defaultClasses);
        DEFAULT_SAMPLE_SIZE = defaultConfig.sampleSize;
        List<Class<? extends DataElement>> sampleFileClasses = new ArrayList<>();
        sampleFileClasses.add(AccGyroMag.class);
        sampleFileClasses.add(Quaternion.class);
        sampleFileClasses.add(SampleCount.class);
        sampleFileClasses.add(Pressure.class);
        // In file order this layout is SampleCount, AccGyroMag, Quaternion, Pressure, so
        // SampleCount sits at offset 0.
        SAMPLE_FILE_CONFIG = new DataConfig(sampleFileClasses);
        DEFAULT_CONFIG = SAMPLE_FILE_CONFIG.flagMask;
        MINIMAL_CONFIG = SAMPLE_FILE_CONFIG.flagMask;
    }

    /**
     * Elements sorted by {@link ElementSortComparator}
     */
    public final List<DataElement> sortedElements;
    /**
     * How the elements appear in a sample file. This order may not be compatible with {@link #sortedElements}.
     */
    public final List<DataElement> fileOrderElements;

    /**
     * Sum of getSize over all elements, equal to the offset just past the last file-order element.
     */
    public final int sampleSize;

    /* ======= offset of data types (-1 indicates that the type is not enabled) ======= */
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
     * The data package has no label element, so no layout holds a label.
     */
    public final int labelOffset = -1;

    /**
     * Flag mask of included {@link DataElement}s
     */
    public final int flagMask;

    /**
     * Rebuilds the class list from the set bits of flagMask. Bits that match no DataElement.Type
     * ordinal are ignored.
     */
    public DataConfig(int flagMask) {
        this(classesFromMask(flagMask));
    }

    /**
     * Copies by class, so the new config holds fresh element instances and does not share the
     * other config's objects.
     */
    public DataConfig(DataConfig dataConfig) {
        this(classesOf(dataConfig.sortedElements));
    }

    public DataConfig(Class<? extends DataElement>... elementClasses) {
        this(Arrays.asList(elementClasses));
    }

    /**
     * Every other constructor ends here. Each class must appear in both comparator tables, or
     * sorting throws.
     */
    public DataConfig(Collection<Class<? extends DataElement>> elementClasses) {
        List<DataElement> newElements = createElements(elementClasses);
        Collections.sort(newElements, new ElementSortComparator());
        this.sortedElements = Collections.unmodifiableList(newElements);
        ArrayList<DataElement> fileOrderElements = new ArrayList<>(sortedElements);  // new copy of sorted elements
        // Offsets come from file order, so a type's offset does not follow its position in
        // sortedElements.
        Collections.sort(fileOrderElements, new FileOrderComparator());
        this.fileOrderElements = Collections.unmodifiableList(fileOrderElements);

        /* ======= compute element's offset ======= */
        Map<Class<? extends DataElement>, Integer> offsetMap = new HashMap<>();
        int offset = 0;
        // Each element starts where the previous one ended. For the sample file layout,
        // SampleCount gets 0 and AccGyroMag gets the size of SampleCount. Quaternion gets that
        // plus the size of AccGyroMag, and Pressure the sum of the first three.
        for (DataElement element : this.fileOrderElements) {
            offsetMap.put(element.getClass(), offset);
            offset += element.getSize();
        }
        this.sampleSize = offset;
        // A missing map entry yields null, which becomes the -1 marker for a type not in this
        // layout.
        Integer idx = offsetMap.get(AccGyroMag.class);
        this.accGyroMagOffset = idx == null ? -1 : idx.intValue();
        idx = offsetMap.get(GPS.class);
        this.gpsOffset = idx == null ? -1 : idx.intValue();
        idx = offsetMap.get(Position.class);
        this.positionOffset = idx == null ? -1 : idx.intValue();
        idx = offsetMap.get(Quaternion.class);
        this.quaternionOffset = idx == null ? -1 : idx.intValue();
        idx = offsetMap.get(SampleCount.class);
        this.sampleCountOffset = idx == null ? -1 : idx.intValue();
        idx = offsetMap.get(Status.class);
        this.statusOffset = idx == null ? -1 : idx.intValue();
        idx = offsetMap.get(Temperature.class);
        this.temperatureOffset = idx == null ? -1 : idx.intValue();
        idx = offsetMap.get(Velocity.class);
        this.velocityOffset = idx == null ? -1 : idx.intValue();
        idx = offsetMap.get(Pressure.class);
        this.pressureOffset = idx == null ? -1 : idx.intValue();

        // Any element with a size of zero or less aborts construction with a RuntimeException. Its
        // message lists the file-order layout.
        for (DataElement element : sortedElements) {
            if (element.getSize() <= 0) {
                String message = "Unable to perform any sample file IO with the current data configuration. "
                        + element.getSimpleName() + " does not provide appropriate information. " + toString();
                throw new RuntimeException(message);
            }
        }

        this.flagMask = maskOf(elementClasses);
    }

    /**
     * Reads a comma-separated list of simple class names from the General configuration under
     * CONFIG_KEY. A name that fails to load stops parsing, so only the names before it are kept.
     */
    public static DataConfig loadDefault() {
        Set<Class<? extends DataElement>> classes = parseClasses(ConfigRegistry.getConfig("General").getProperty(CONFIG_KEY, ""));
        return new DataConfig(classes);
    }

    public static int totalSize(Collection<? extends DataElement> collection) {
        int totalSize = 0;
        for (DataElement element : collection) {
            totalSize += element.getSize();
        }
        return totalSize;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("Data Configuration: ");
        for (DataElement element : fileOrderElements) {
            out.append(element.getSimpleName());
            out.append(", ");
        }
        // Drops the trailing separator. With no elements this removes the ': ' of the prefix
        // instead.
        out.delete(out.length() - 2, out.length());    // remove last comma
        return out.toString();
    }

    @Override
    public boolean equals(Object otherObj) {
        // Only the flag masks are compared, so configs built from the same element types in any
        // order are equal.
        return otherObj instanceof DataConfig && ((DataConfig) otherObj).flagMask == flagMask;
    }

    @Override
    public int hashCode() {
        return flagMask;
    }

    /**
     * Sets the bit at each element type's ordinal: types with ordinals 0 and 3 give 1 + 8 = 9.
     * When assertions are enabled, the assert keeps ordinals within the 32 bits of an int.
     */
    private static int maskOf(Collection<Class<? extends DataElement>> elementClasses) {
        List<DataElement> elements = createElements(elementClasses);
        int flagMask = 0;
        for (DataElement element : elements) {
            int ordinal = element.getType().ordinal();
            assert ordinal >= 0 && ordinal <= 31;
            flagMask += 1 << ordinal;
        }
        return flagMask;
    }

    /**
     * Walks DataElement.Type in ordinal order and maps each set bit back to that type's element
     * class, the inverse of maskOf.
     */
    private static Collection<Class<? extends DataElement>> classesFromMask(int flags) {
        Collection<Class<? extends DataElement>> classes = new ArrayList<>();
        for (DataElement.Type type : DataElement.Type.values()) {
            if ((flags & (1 << type.ordinal())) != 0) {
                classes.add(type.getElementClass());
            }
        }
        return classes;
    }

    private static Collection<Class<? extends DataElement>> classesOf(Collection<DataElement> elements) {
        Collection<Class<? extends DataElement>> elementClasses = new ArrayList<>();
        for (DataElement element : elements) {
            elementClasses.add(element.getClass());
        }
        return elementClasses;
    }

    /**
     * Each entry is trimmed and resolved inside DATA_PACKAGE, so "GPS, Pressure" works, and
     * duplicates collapse in the set. On ClassNotFoundException the error is logged and the
     * classes found so far are returned.
     */
    public static Set<Class<? extends DataElement>> parseClasses(String elementString) {
        Set<Class<? extends DataElement>> classes = new HashSet<>();
        String[] elementNameArray = elementString.split(",");
        try {
            for (int i = 0; i < elementNameArray.length; i++) {
                classes.add((Class<? extends DataElement>) Class.forName(DATA_PACKAGE + "." + elementNameArray[i].trim()));
            }
        } catch (ClassNotFoundException e) {
            LOGGER.error("Could not configure data configuration", e);
        }
        return classes;
    }

    /**
     * Uses each class's no-argument constructor. The first failure is logged and ends the loop, so
     * the list holds only the elements created before it.
     */
    private static List<DataElement> createElements(Collection<Class<? extends DataElement>> elementClasses) {
        List<DataElement> newElements = new ArrayList<>();
        try {
            for (Class<? extends DataElement> elementClass : elementClasses) {
                newElements.add(elementClass.newInstance());
            }
        } catch (Exception e) {
            LOGGER.error("Could not create new element instance", e);
        }
        return newElements;
    }
}
