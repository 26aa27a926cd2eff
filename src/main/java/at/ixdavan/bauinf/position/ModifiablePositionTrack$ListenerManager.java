package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverList;

/**
 * The dispatch methods are synchronized, so events from different threads reach listeners one at a
 * time.
 */
class ModifiablePositionTrack$ListenerManager extends ObserverList<PositionTrackUpdater>{

    public ModifiablePositionTrack$ListenerManager()
    {
        super(new TrackUpdateNotifier());
    }

    public synchronized void firePositionUpdate(ModifiablePositionTrack track, TimestampedPosition p){
        super.dispatch(ModifiablePositionTrack$ListenerManager$Event.POSITION_UPDATE, track, p);
    }

    public synchronized void fireTrackChanged(ModifiablePositionTrack track, double timestamp){
        // The timestamp is that of the first changed position; earlier samples are unchanged.
        super.dispatch(ModifiablePositionTrack$ListenerManager$Event.TRACK_CHANGED, track, timestamp);
    }

    public synchronized void fireGlobalizationChanged(ModifiablePositionTrack track,
        CoordinateTransform transform){
        // The track passes null as the transform.
        super.dispatch(ModifiablePositionTrack$ListenerManager$Event.GLOBALIZATION_CHANGED, track, transform);
    }

}
