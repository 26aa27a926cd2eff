/*
 * Merges two TrackStores both ways, so that afterwards each holds every track of the other. Tracks
 * count as the same when both trackTimestamp and createdFrom are equal. The counters record how
 * many tracks were added to each store.
 */
package at.ixdavan.bauinf.db;

public class TrackStoreMerger {

	private int addedCount = 0;
	private int firstAdded = 0;
	private int secondAdded = 0;
	private TrackStore target;
	private TrackStore nonEmptyStore;

	public TrackStoreMerger(TrackStore stOne, TrackStore stTwo){
		
        target = stOne;
        addMissingTracks(stOne, stTwo);
        // nonEmptyStore ends as stTwo if that store is non-empty, otherwise stOne if non-empty,
        // otherwise null.
        if(!target.getTracks().isEmpty()){
        	nonEmptyStore = target;
        }
        firstAdded = addedCount;
        addedCount = 0;
        target = stTwo;
        addMissingTracks(stTwo, stOne);
        if(!target.getTracks().isEmpty()){
        	nonEmptyStore = target;
        }
        secondAdded = addedCount;
	}
	
    private void addMissingTracks(TrackStore source, TrackStore exclude){
        for(Track trackO: exclude.getTracks()) {
            boolean exists = false;
            for(Track trackT: source.getTracks()){
                // The inner loop has no break: once a match is found, exists stays true. A null
                // timestamp or createdFrom on the first operand would throw.
                exists = (trackO.getTrackTimestamp().equals(trackT.getTrackTimestamp()) &&
                        trackO.getCreatedFrom().equals(trackT.getCreatedFrom())) ? true : exists;
            }
            if(!exists){
                target.addTrack(trackO);
                addedCount++;
            }
        }
    }

	protected int getTotalAdded() {
		return firstAdded + secondAdded;
	}
	protected int getFirstAdded() {
		return firstAdded;
	}
	
	protected int getSecondAdded() {
		return secondAdded;
	}

	protected TrackStore getNonEmptyStore() {
		return nonEmptyStore;
	}
}
