/*
 * Turns a generic observer notification into a SensorPositionListener callback by unpacking the
 * event, the sensor access and the UTM position.
 */
package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.utils.ObserverNotifier;
import at.ixdavan.bauinf.utils.UtmCoordinate;

class SensorStatusHandler implements ObserverNotifier<SensorPositionListener>
{

    @Override
    public void dispatch(SensorPositionListener observer,
                         Object... arguments)
    {
        // Arguments must come as event, sensor access and position, in that order. The assert
        // checks this only when assertions are enabled.
        assert arguments.length == 3;
        BELTAVIOSensorAccess.SensorStatusEvent event = (BELTAVIOSensorAccess.SensorStatusEvent) arguments[0];
        BELTAVIOSensorAccess sensorAccess = (BELTAVIOSensorAccess) arguments[1];
        UtmCoordinate position = (UtmCoordinate) arguments[2];

        switch (event)
        {
            case POSITION_CHANGED:
                observer.onPositionChanged(sensorAccess, position);
                return;
            default:
                // Only POSITION_CHANGED is forwarded; any other event is rejected.
                throw new IllegalArgumentException();
        }
    }

}
