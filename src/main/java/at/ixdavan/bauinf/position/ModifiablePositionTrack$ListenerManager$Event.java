package at.ixdavan.bauinf.position;

/**
 * Event kinds passed from the listener manager to TrackUpdateNotifier.
 */
enum ModifiablePositionTrack$ListenerManager$Event {
    POSITION_UPDATE, TRACK_CHANGED, GLOBALIZATION_CHANGED;
}
