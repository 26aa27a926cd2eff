package at.ixdavan.bauinf.position;

/** Provider of position data */
public interface TrackOwner
{
    /** connect the source to received current positions from now on */
    void setSource(PositionListener listener);

    /** @return the name of the owner */
    String getName();

    /**
     * Used by detach() to stop the owner from feeding the track.
     */
    void unregisterTrack(PositionListener positionTrack);

    /** @return identifier of the source that created the data */
    String getId();
}
