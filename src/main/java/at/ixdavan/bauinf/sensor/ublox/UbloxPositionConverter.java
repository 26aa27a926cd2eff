/*
 * Turns position samples into local positions. Each NavPosLLHCmd becomes a global coordinate from
 * its latitude and longitude, is mapped into local coordinates through the transform held in
 * ApplicationState, and keeps its time of week as the timestamp. Other sample types are logged and
 * left out, so the result can be shorter than the input but keeps its order. The first position
 * seen picks the shared transform for its zone.
 */
package at.ixdavan.bauinf.sensor.ublox;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.sensor.PositionTransformer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorCommand;
import at.ixdavan.bauinf.sensor.SensorSource;
import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UbloxPositionConverter extends PositionTransformer {
    private static final Logger LOG = Logger.getLogger(UbloxPositionConverter.class);

    public UbloxPositionConverter(final SensorSource source) {
        super(source);
    }

    @Override
    protected List<RawPosition> transform(SensorCommand[] data) {
        final List<RawPosition> result = new ArrayList<RawPosition>();
        for (final SensorCommand sc : data) {
            if (sc instanceof NavPosLLHCmd) {
                final NavPosLLHCmd posSample = (NavPosLLHCmd) sc;
                // Height is set to 0, so the height stored in the sample is not used.
                final UtmCoordinate importedPoint = new UtmCoordinate(posSample.getX(), posSample.getY(), 0);
                final RawPosition pos = toRawPosition(importedPoint, sc.getZ());
                result.add(pos);
            } else {
                LOG.warn("unknown data of type " + sc.getClass().getName());
            }
        }
        return result;
    }

    private static RawPosition toRawPosition(final UtmCoordinate position, final double timestamp) {
        final CoordinateTransform lsys = resolveModel(position);
        final Vector3D local = lsys.inverseTransform(position);
        final RawPosition pos = new RawPosition(timestamp, local.x, local.y, local.z);
        // The global coordinate is kept next to the local one.
        pos.setCoordinate(position);
        return pos;
    }

    private static CoordinateTransform resolveModel(final UtmCoordinate position) {
        CoordinateTransform lsys = ApplicationState.getLocalToGlobal();
        if (lsys == null) {
            lsys = CoordinateTransform.fromZone(position);
            boolean success;
            // If setLocalToGlobal throws IllegalStateException, the transform stored by then is
            // used instead of the one just built, so every position shares one transform.
            try {
                ApplicationState.setLocalToGlobal(lsys);
                success = true;
            } catch (final IllegalStateException ex) {
                success = false;
            }
            if (!success) {
                lsys = ApplicationState.getLocalToGlobal();
                assert lsys != null;
            }
        }
        return lsys;
    }

    @Override
    public String getName() {
        return getId();
    }

    @Override
    public String getId() {
        return "uBlox data";
    }
}
