/*
 * Keeps an ordered list of timestamped positions that a TrackOwner feeds through onPosition, and
 * lets callers rotate, translate, rescale or globalize it. Each edit replaces stored samples with
 * transformed copies. Rotations and translations are also folded into accumulatedTransform, which
 * onPosition applies to every later accepted sample so new data lines up with the edited track.
 * Once globalize sets a coordinate transform, stored, transformed and incoming positions get their
 * global coordinates recomputed. Listeners hear of appended samples, track edits and globalization
 * through ListenerManager, and the editing methods hold the track's lock, which indexAt asserts.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.utils.ObserverList;

/**
 * Track with transformations.
 */
public class ModifiablePositionTrack implements PositionListener
{

    private static final Logger logger = Logger.getLogger(ModifiablePositionTrack.class);

    /**
     * indexAt binary-searches positions with this comparator, which finds samples only while the
     * vector stays sorted in this order.
     */
    private static final Comparator<TimestampedPosition>      TIMESTAMP_ORDER = new TimestampComparator();

    private final UUID   uuid;

    /** readonly after details have been set */
    private TrackOwner     owner;
    /**
     * Never null: a null argument becomes PASS_THROUGH, and isRootGlobalized tests for that exact
     * instance.
     */
    private final PositionFilter filter;

    private final ListenerManager listeners;

    private boolean                 enabled         = true;
    /**
     * Compound reads and edits synchronize on the track, not on the vector.
     */
    private final Vector<TimestampedPosition> positions;
    private CoordinateTransform globalization     = null;
    /**
     * Stays null until the first rotateTrack or translateTrack, so hasAccumulatedTransform tells
     * whether such an edit happened.
     */
    private Matrix3x3           accumulatedTransform = null;

    private String customName = null;

    /**
     * @param owner   of track
     * @param uuid  as identifier
     * @param filter to apply
     * @param reassignOwner if false, this track registers itself at the owner
     */
    private ModifiablePositionTrack(final TrackOwner owner, final UUID uuid,
                                    final PositionFilter filter, boolean reassignOwner)
    {
        this.uuid = uuid;
        this.positions = new Vector<TimestampedPosition>();
        this.filter = filter == null ? PositionFilter.PASS_THROUGH : filter;
        this.listeners = new ListenerManager();
        this.owner = owner;
        // With reassignOwner false the track registers itself with the owner, which may then
        // deliver positions to onPosition right away.
        if( !reassignOwner )
        {
            // not needed if we reuse the original instance
            owner.setSource(this);
        }
    }

    /**
     * Reuse the given track as new instance that can manage its own data.
     *
     * @param origin that supplies the positions
     * @param forwardedTrack else preserve origin and copy positions to this new track
     */
    public ModifiablePositionTrack(final PositionTrack origin, PositionFilter filter, boolean forwardedTrack)
    {
        // Either way the origin ends up with this track registered: with forwardedTrack false the
        // private constructor calls setSource, with true the block below does and also copies the
        // origin's existing positions.
        this(origin, origin.getDeviceId(), filter, forwardedTrack);
        this.enabled = origin.isActive();
        if(forwardedTrack){
            origin.setSource(this);
            // Existing positions are filtered and put in front, because samples arriving through
            // onPosition after setSource are already appended and are newer.
            prependPositions(this.filter.filterList(origin.getPositions()));
        }
    }

    public ModifiablePositionTrack(List<TimestampedPosition> positions, UUID uuid, String label)
    {
        // reassignOwner is true, so nothing registers with the label source; the given list is
        // stored unfiltered and without globals recomputed.
        this(new LabeledPositionSource(label), uuid, null, true);

        this.positions.addAll(positions);
    }



    /**
     * Puts the given positions before the current ones: current [c, d] plus given [a, b] becomes
     * [a, b, c, d]. The lock keeps onPosition from appending between the clear and the re-add.
     */
    private void prependPositions(final List<TimestampedPosition> positions)
    {
        synchronized (this)
        {
            if( this.positions.isEmpty())
            {
                this.positions.addAll(positions);
            }else
            {
                final ArrayList<TimestampedPosition> newPositions
                    = new ArrayList<TimestampedPosition>(this.positions);

                this.positions.clear();
                this.positions.addAll(positions);
                this.positions.addAll(newPositions);
            }
        }
    }

    public synchronized void rotateTrack(final Double timestamp, final double rad, final boolean rotateFromBeginning)
    {
        logger.trace("rotateTrack(..)");
        // A null or unknown timestamp makes indexAt return 0, so the first sample becomes the
        // rotation center.
        final int centerIdx = indexAt(timestamp);
        final int indexAt;
        if (rotateFromBeginning)
            indexAt = 0;
        else
            indexAt = centerIdx + 1; //the first position shouldn't be changed.

        // False when the track is empty, or when the center is the last sample and rotation starts
        // after it; then nothing is changed or accumulated.
        if (indexAt < positions.size())
        {
            final Vector2D rotationCenter = positions.get(centerIdx).toVector2D();
            final Matrix3x3 t = Matrix3x3
                .rotation(GeometryUtils.toRadians(rad), rotationCenter.x, rotationCenter.y);
            transformFrom(indexAt, t);
        }
    }

    /**
     * Rescales the part of the track after the sample stamped exactly t about that sample: each
     * later point p becomes start + degrees * (p - start) in x and y. With start (0,0), points
     * (10,0) and (20,0) and degrees 2, they move to (20,0) and (40,0). Unlike rotateTrack and
     * translateTrack, this edit is not added to accumulatedTransform.
     */
    public synchronized boolean rotateFrom(final double t, final double degrees)
    {
        int startIdx = indexAt(t);
        // indexAt maps misses to 0, so index 0 counts as found only when its timestamp equals t
        // exactly; any index above 0 is an exact match.
        final boolean foundTrackStart = (startIdx > 0)
            || (!positions.isEmpty() && positions.get(startIdx).timestamp == t);
        startIdx++; //don't change the position at timestamp start.
        if (foundTrackStart && (positions.size() > startIdx))
        {
            final List<TimestampedPosition> changedPositions = new ArrayList<TimestampedPosition>(
                positions.size() - startIdx);
            Vector3D lastTranslation = new Vector3D();
            Matrix3x3 m = new Matrix3x3();
            Vector3D diff = new Vector3D();
            // Reads the unmodified samples: each step adds (degrees - 1) times the segment to the
            // next sample to a running translation, which then moves that next sample.
            for (int i = startIdx - 1; i < positions.size()-1; ++i)
            {
                final TimestampedPosition t1 = positions.get(i);
                final TimestampedPosition t2 = positions.get(i+1);
                diff.set(t2);
                diff.subtract(t1);
                diff.scale(degrees);
                diff.add(t1);
                diff.subtract(t2);
                lastTranslation.add(diff);
                m.setTranslation(lastTranslation.x, lastTranslation.y);
                changedPositions.add(transformPosition(t2, m));
            }

            positions.subList(startIdx, positions.size()).clear();
            positions.addAll(changedPositions);

            listeners.fireTrackChanged(this, positions.get(startIdx).timestamp);
        }
        // True whenever the start sample exists, even if it is the last one and nothing changed.
        return foundTrackStart;
    }


    /** find a position sample at given time point */
    public synchronized TimestampedPosition positionAt(final double t)
    {
        // Returns a sample only on an exact timestamp match, otherwise null.
        int i = indexAt(t);
        return (i > 0) || (!positions.isEmpty() && positions.get(i).timestamp == t) ? positions
            .get(i) : null;
    }



    public synchronized void translateTrack(final Vector2D vector2D)
    {
        final Matrix3x3 t = Matrix3x3.translation( vector2D.x, vector2D.y );
        // Also accumulated, so positions arriving later are shifted by the same vector.
        transformFrom(0, t);
    }

    /**
     * New objects replace the samples from indexAt to the end, so lists returned earlier by
     * copyPositions keep the old coordinates.
     */
    private void transformFrom(int indexAt, final Matrix3x3 t)
    {
        final List<TimestampedPosition> changedPositions = new ArrayList<TimestampedPosition>();
        for (int i = indexAt; i < positions.size(); i++)
        {
            changedPositions.add(transformPosition(positions.get(i), t));
        }
        positions.subList(indexAt, positions.size()).clear();
        positions.addAll(changedPositions);

        // Accumulated even when only a tail was edited, so every later incoming sample gets the
        // full transform.
        accumulate(t);

        // No change event when no position was changed; the transform is still accumulated.
        if (indexAt < positions.size())
            listeners.fireTrackChanged(this, positions.get(indexAt).timestamp);
    }

    private void accumulate(final Matrix3x3 m)
    {
        // Created lazily on the first edit; each further transform is folded in with
        // preMultiplyBy.
        if( null == accumulatedTransform )
        {
            accumulatedTransform = new Matrix3x3();
        }
        accumulatedTransform.preMultiplyBy( m );
    }

    public void globalize(final CoordinateTransform globalization)
    {
        assert globalization.isReady();
        // A track is globalized at most once; the transform then stays for the track's life.
        if (this.globalization != null)
        {
            throw new IllegalStateException(getLabel() + " is already globalized");
        }
        this.globalization = globalization;
        // Recomputes the stored samples' globals, then notifies listeners with a null transform
        // argument.
        reglobalize();
        listeners.fireGlobalizationChanged(this, null);
    }

    private synchronized void reglobalize()
    {
        // Only logs when no transform is set: an error if some samples already carry globals that
        // are now stale, a warning otherwise.
        if (null == globalization)
        {
            boolean hasGlobals = false;
            for (TimestampedPosition p : positions)
            {
                if (p.hasGlobal())
                {
                    hasGlobals = true;
                    break;
                }
            }
            if (hasGlobals)
            {
                logger.error(
                    "no mapping available, globalized position cannot be correctly re-globalized after transformation!");
            } else
            {
                logger.warn("no mapping available to update position globalization");
            }
        } else
        {
            globalizePositions(globalization, positions);
        }
    }

    public boolean isGlobalized()
    {
        return globalization != null;
    }

    public CoordinateTransform getGlobalization()
    {
        return globalization;
    }

    public synchronized boolean hasAccumulatedTransform(){
        return null != accumulatedTransform;
    }

    private int indexAt(final Double t)
    {
        // Callers must hold the track's lock, since onPosition may append while the vector is
        // searched.
        assert Thread.holdsLock(this);
        int indexAt = 0;
        // Returns 0 for a null timestamp and for any miss, so callers check the timestamp at index
        // 0 to tell a match from not found.
        if (t != null)
        {
            final TimestampedPosition tt = new TimestampedPosition(t, 0, 0, 0);
            indexAt = Collections.binarySearch(positions, tt, TIMESTAMP_ORDER);
            if ((indexAt < 0) || (indexAt >= positions.size()))
                indexAt = 0;
        }
        return indexAt;
    }


    /**
     * Listens to TrackOwner if this track is an augmented version.
     * @param source maybe null
     */
    @Override
    public synchronized void onPosition(TrackOwner source, final TimestampedPosition orgP)
    {
        // Accepts calls without a source or from this track's owner only.
        assert source == null || source == owner;
        // Filtered samples are dropped without any listener event.
        if(!filter.isFiltered(orgP)){
            TimestampedPosition p = orgP;
            if (accumulatedTransform != null) {
                // The transformed sample is a copy, leaving the owner's object untouched; without
                // a transform the owner's own object is stored and gets its global set.
                p = transformPosition(p, accumulatedTransform);
            }

            if (globalization != null) { //update global position
                UtmCoordinate newGlob = globalization.transformPoint(p);
                UtmCoordinate glob = p.getGlobal();
                if (glob != null)
                {
                    // A differing global already on the sample is reported, then overwritten with
                    // the recomputed one.
                    if (!newGlob.equals(glob)) {
                        String msg = "position is globalized but differently: " + newGlob
                            .toLatLonString();
                        msg += " vs. " + glob.toLatLonString();
                        logger.warn(msg);
                    }
                }
                p.setGlobal(newGlob);
            }
            // Appended without sorting, so indexAt depends on samples arriving in timestamp order.
            positions.add(p);
            listeners.firePositionUpdate(this, p);
        }
    }

    private TimestampedPosition transformPosition(final TimestampedPosition p, final Matrix3x3 m)
    {
        // Copies only timestamp and x, y, z; the global is recomputed only when a globalization
        // exists, otherwise the copy has none.
        final TimestampedPosition pp = new TimestampedPosition(p.timestamp, p.x, p.y, p.z);
        m.transformAffine(pp);
        if (globalization != null)
        {
            pp.setGlobal(globalization.transformPoint(pp));
        } else if (p.hasGlobal())
        {
            logger.error(
                "no mapping available, globalized position cannot be correctly re-globalized after transformation!");
        } else
        {
            logger.warn("no mapping available to update position globalization");
        }
        return pp;
    }

    public void addListener(PositionTrackUpdater listener)
    {
        listeners.add( listener );
    }

    /**
     * Add the listener. Optionally returns an un-modifiable snapshot of the current positions to avoid missing positions due to delay between getPositions()
     * and addListener().
     * @param l listener to add
     * @param snapshot whether a copy of the current positions is taken
     * @return the copy of the positions or {@code null} if no snapshot was requested
     */
    public List<TimestampedPosition> listenAndCopy( final PositionTrackUpdater l, boolean snapshot)
    {
        List<TimestampedPosition> snap = null;
        if(snapshot)
        {
            // Copy and registration share the lock that onPosition holds while appending and
            // notifying, so a sample appended by onPosition is either in the snapshot or reported
            // to the listener, not both or neither.
            synchronized (this)
            {
                snap = copyPositions();
                this.addListener( l );
            }
        }else
            addListener( l );
        return snap;
    }

    public void removeListener(PositionTrackUpdater listener)
    {
        listeners.remove( listener );
    }


    public String getOwnerName(){
        return owner.getName();
    }

    /** @return track name or if not available owner id as string. */
    public String getLabel(){
        return customName != null ? customName
            : owner.getId();
    }

    @Override
    public boolean equals(Object other)
    {
        boolean result = true;
        if (other != this)
        {
            if (other instanceof ModifiablePositionTrack)
            {
                ModifiablePositionTrack otherTrack = (ModifiablePositionTrack) other;
                // Equal tracks need the same uuid, the same owner instance, an equal filter and
                // equal sample counts, with every sample of this track present in the other
                // regardless of order.
                result &= (otherTrack.uuid.equals(uuid) && otherTrack.owner == owner);
                result &= otherTrack.filter.equals( filter );
                result &= (otherTrack.positions.size() == positions.size());
                if (result) {
                    result &= otherTrack.positions.containsAll(positions);
                }
            }else
                result = false;
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Uses only the owner, which equal tracks share as the same instance, so it agrees with
        // equals.
        return owner.hashCode();
    }

    @Override
    public String toString(){
        return getLabel();
    }

    public void setName(String customName)
    {
        this.customName = customName;
    }

    public List<TimestampedPosition> copyPositions()
    {
        // The copy holds the same position objects, not clones.
        ArrayList<TimestampedPosition> list = new ArrayList<TimestampedPosition>( positions.size() );
        synchronized (this)
        {
            list.addAll( positions );
            return list;
        }
    }

    public TimestampedPosition lastPosition()
    {
        TimestampedPosition last = null;
        synchronized (this)
        {
            if( positions.size() > 0 )
            {
                last = positions.lastElement();
            }
            return last;
        }
    }

    public UUID getUuid()
    {
        return uuid;
    }

    /** User hint only as this track can be disabled without touching its listeners: */
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void detach()
    {
        // Stops deliveries from the owner first, then drops all listeners.
        owner.unregisterTrack( this );
        listeners.clear();
    }

    public boolean isRootGlobalized()
    {
        // True if this track filters positions; otherwise asks the owner when it is itself a
        // ModifiablePositionTrack, walking up until a filtering track or a non-track owner.
        boolean globalized = (filter != PositionFilter.PASS_THROUGH);
        if (!globalized && owner instanceof ModifiablePositionTrack)
            globalized |= ((ModifiablePositionTrack) owner).isRootGlobalized();
        return globalized;
    }




	/*=================================================
        Utils.
     ================================================*/

    public static final void globalizePositions(final CoordinateTransform globalization, final List<TimestampedPosition> positions){
        // Overwrites each sample's global coordinate in place.
        for (TimestampedPosition p : positions) {
            p.setGlobal(globalization.transformPoint(p));
        }
    }

    static class ListenerManager extends ObserverList<PositionTrackUpdater>{

        public ListenerManager()
        {
            // Events reach TrackUpdaterDispatcher as the event kind followed by the track and its
            // payload.
            super(new TrackUpdaterDispatcher());
        }

        public synchronized void firePositionUpdate(ModifiablePositionTrack track, TimestampedPosition p){
            super.dispatch(Event.POSITION_UPDATE, track, p);
        }

        public synchronized void fireTrackChanged(ModifiablePositionTrack track, double timestamp){
            super.dispatch(Event.TRACK_CHANGED, track, timestamp);
        }

        public synchronized void fireGlobalizationChanged(ModifiablePositionTrack track,
            CoordinateTransform transform){
            super.dispatch(Event.GLOBALIZATION_CHANGED, track, transform);
        }

        /**
         * Event kinds passed from the listener manager to TrackUpdaterDispatcher.
         */
        enum Event {
            POSITION_UPDATE, TRACK_CHANGED, GLOBALIZATION_CHANGED;
        }
    }
}
